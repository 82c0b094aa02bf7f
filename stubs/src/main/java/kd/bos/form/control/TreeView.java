// Stand-in for the host platform's TreeView: a tree whose node clicks reach the listeners; it
// keeps the ids of the nodes added to it and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();
    private final List<String> nodes = new ArrayList<>();
    private String focused;

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    public void focusNode(TreeNode node) {
        focused = node.getId();
    }

    public String getFocused() {
        return focused;
    }

    /** A click on the node, as the user's: the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        new ArrayList<>(treeNodeClickListeners).forEach(l -> l.treeNodeClick(new TreeNodeEvent(this, nodeId)));
    }

    public void setMulti(boolean multi) {
    }

    public void addNode(TreeNode node) {
        nodes.add(node.getId());
    }

    public void addNodes(List<TreeNode> children) {
        children.forEach(this::addNode);
    }

    public List<String> getNodes() {
        return nodes;
    }

    public void setRootVisible(boolean visible) {
    }

    public void expand(String nodeId) {
    }
}
