// Stand-in for the host platform's CloseCallBack: the plug-in and action id a closed form answers to.
package kd.bos.form;

public class CloseCallBack {

    private final String controllerClassName;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.controllerClassName = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
