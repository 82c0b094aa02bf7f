// Stand-in for the host platform's TaskInfo: the state of a dispatched task.
package kd.bos.schedule.api;

import java.util.Map;

public class TaskInfo {

    private final String id;
    private final boolean taskEnd;
    private final String status;
    private final Map<String, Object> data;

    public TaskInfo(String id, boolean taskEnd, String status, Map<String, Object> data) {
        this.id = id;
        this.taskEnd = taskEnd;
        this.status = status;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
