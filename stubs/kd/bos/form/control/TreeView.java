/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
        record("addNodes", treeNodes);
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(node -> nodeId != null && nodeId.equals(node.getId()));
        record("deleteNode", nodeId);
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("deleteAllNodes", null);
    }

    /**
     * This stub only records the call, while the platform control expands the node in the client's
     * tree.
     */
    public void expand(String nodeId) {
        record("expand", nodeId);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        getListeners().add(listener);
    }
}
