// Host stand-in internals: the scheduler. A dispatched task runs at once, in the caller's request
// context; its end state (completed or failed, with what it fed back) is kept under its task id.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Jobs {

    private static final Map<String, TaskInfo> TASKS = new HashMap<>();

    private Jobs() {
    }

    public static String dispatch(String taskClassName, Map<String, Object> params) {
        String taskId = "task" + (TASKS.size() + 1);
        String status = "COMPLETED";
        Map<String, Object> data = null;
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).newInstance();
            task.execute(RequestContext.get(), params);
            data = task.getCustomData();
        } catch (Exception e) {
            LogFactory.getLog(Jobs.class).error("task " + taskClassName + " failed", e);
            status = "FAILED";
        }
        TASKS.put(taskId, new TaskInfo(taskId, true, status, data));
        return taskId;
    }

    public static TaskInfo get(String taskId) {
        return TASKS.get(taskId);
    }
}
