// Stand-in for the host platform's HyperLinkClickArgs.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String fieldName;
    private boolean cancel;
    private HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    /** A click on a list's link: its source is the list. */
    public HyperLinkClickArgs(Object list, String fieldName) {
        this(fieldName);
        this.hyperLinkClickEvent = new HyperLinkClickEvent(list, fieldName, 0);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
