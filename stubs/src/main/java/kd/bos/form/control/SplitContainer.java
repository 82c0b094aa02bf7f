// Stand-in for the host platform's SplitContainer: panels beside each other, some hidden.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class SplitContainer extends Control {

    private final Map<SplitDirection, Boolean> hidden = new LinkedHashMap<>();

    public SplitContainer(String key) {
        super(key);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    public Map<SplitDirection, Boolean> getHidden() {
        return hidden;
    }
}
