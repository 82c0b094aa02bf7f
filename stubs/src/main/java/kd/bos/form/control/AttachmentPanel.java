// Stand-in for the host platform's AttachmentPanel: an attachment control with its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

/**
 * The listeners are only stored in this stub; the host platform calls them on user actions.
 */
public class AttachmentPanel extends Control {

    private final List<Object> listeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        listeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }
}
