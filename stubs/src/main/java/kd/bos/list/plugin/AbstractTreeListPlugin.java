// Stand-in for the host platform's AbstractTreeListPlugin: a list beside a tree of groups.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public TreeListModel getTreeModel() {
        return ((IListView) getView()).getTreeModel();
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Reads the tree's groups again (the platform's part). */
    public void refreshNode(RefreshNodeEvent e) {
        getTreeModel().refresh();
    }

    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
    }
}
