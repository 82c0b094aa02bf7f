// Stand-in for the host platform's TreeListModel: the group tree of a tree list, read from the
// group entity that the list's metadata names.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel {

    private final String groupEntity;
    private final TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(String groupEntity, TreeNode root) {
        this.groupEntity = groupEntity;
        this.root = root;
        this.currentNodeId = root.getId();
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** Reads the groups that pass the tree filter, in the order of the "order" query parameter. */
    public void refresh() {
        root.getChildren().clear();
        DynamicObject[] groups = BusinessDataServiceHelper.load(groupEntity, "id,name,parent",
                treeFilter.toArray(new QFilter[0]), (String) queryParas.get("order"));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject group : groups) {
            nodes.put(group.getString("id"), new TreeNode(group.getString("id"), group.getString("name")));
        }
        for (DynamicObject group : groups) {
            TreeNode parent = nodes.get(group.getString("parent.id"));
            (parent == null ? root : parent).addChild(nodes.get(group.getString("id")));
        }
    }
}
