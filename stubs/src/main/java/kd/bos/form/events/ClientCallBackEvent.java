// Stand-in for the host platform's ClientCallBackEvent: a client callback whose delay ran out.
package kd.bos.form.events;

public class ClientCallBackEvent {

    private final String name;

    public ClientCallBackEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
