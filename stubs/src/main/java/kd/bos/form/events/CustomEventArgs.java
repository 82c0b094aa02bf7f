// Stand-in for the host platform's CustomEventArgs: a custom event a control sends to the form.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private final String key;
    private String eventName;
    private String eventArgs;

    public CustomEventArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        this(source, key);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    /** The event's arguments as JSON text. */
    public String getEventArgs() {
        return eventArgs;
    }

    public String getKey() {
        return key;
    }
}
