// Stand-in for the host platform's ScheduleServiceHelper: the state of a task that host.Jobs ran.
package kd.bos.servicehelper.schedule;

import host.Jobs;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return Jobs.get(taskId);
    }
}
