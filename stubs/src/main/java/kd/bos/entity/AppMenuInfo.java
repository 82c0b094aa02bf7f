// Stand-in for the host platform's AppMenuInfo: a menu entry of an application.
package kd.bos.entity;

public class AppMenuInfo {

    private final String formId;

    public AppMenuInfo(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
