// Tax-base module replacement: dispatches a background task (the host's scheduler runs it).
package kd.taxc.bdtaxr.common.utils.job;

import java.util.Map;

import host.Jobs;
import kd.bos.form.IFormView;

public class JobUtils {

    /** Returns the task id. */
    public static String dispatch(IFormView view, Map<String, Object> params, String taskName, String taskClassName) {
        return Jobs.dispatch(taskClassName, params);
    }
}
