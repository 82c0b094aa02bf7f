// Stand-in for the host platform's FieldEdit: an edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private Boolean mustInput;
    private Boolean visible;

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setVisible(String key, boolean visible) {
        this.visible = visible;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getMustInput() {
        return mustInput;
    }
}
