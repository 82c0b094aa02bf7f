// Stand-in for the host platform's Tab: tab pages, one current, whose selection reaches the
// listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Selects a tab page (the user's part, done by the host); the listeners hear of it. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        new ArrayList<>(listeners).forEach(listener -> listener.tabSelected(new TabSelectEvent(this, tabKey)));
    }

    /** The page current when the form opens. */
    public void setCurrentTab(String tabKey) {
        currentTab = tabKey;
    }
}
