// Stand-in for the host platform's TreeNodeQueryListener: asked for the children of a node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
