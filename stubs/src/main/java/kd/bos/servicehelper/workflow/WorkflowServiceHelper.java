// Stand-in for the host platform's WorkflowServiceHelper. No workflow engine runs here, so no bill
// is ever in a flow: showing a bill's flow chart fails as it does for a bill outside any flow.
package kd.bos.servicehelper.workflow;

import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;

public class WorkflowServiceHelper {

    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        throw new KDBizException("no process instance of bill " + businessKey);
    }
}
