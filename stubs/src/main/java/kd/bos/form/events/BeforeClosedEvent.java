// Stand-in for the host platform's BeforeClosedEvent.
package kd.bos.form.events;

public class BeforeClosedEvent {

    private boolean checkDataChange = true;

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
