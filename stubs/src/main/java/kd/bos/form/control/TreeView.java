// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.TreeView: a tree: nodes added by plug-ins, focus node, click and expand listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private Map<String, Object> focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener(listener);
    }

    /** A node whose parent is in the tree goes under it, any other node is a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = find(node.getParentid());
        if (parent == null) {
            nodes.removeIf(n -> n.getId().equals(node.getId()));
            nodes.add(node);
        } else {
            parent.deleteChildNode(node.getId());
            parent.addChildren(List.of(node));
        }
    }

    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old == null) {
            addNode(node);
        } else {
            old.setText(node.getText());
            old.setParentid(node.getParentid());
            old.setChildren(node.getChildren());
        }
    }

    public void focusNode(TreeNode node) {
        TreeNode known = find(node.getId());
        TreeNode n = known == null ? node : known;
        boolean isParent = n.getChildren() != null && !n.getChildren().isEmpty();
        focusNode = new HashMap<>();
        focusNode.put("id", n.getId());
        focusNode.put("text", n.getText());
        focusNode.put("parentid", n.getParentid() == null ? "" : n.getParentid());
        focusNode.put("isParent", isParent);
        focusNode.put("leaf", !isParent);
    }

    public void showNode(String id) {
        setState("shownNode", id);
    }

    /** Fires the click listeners, as a click by the user would. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        fire(TreeNodeClickListener.class, l -> l.treeNodeClick(e));
    }

    public TreeState getTreeState() {
        return new TreeState(focusNode);
    }

    /** Stand-in: the node with the id, anywhere in the tree; null if none. */
    public TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(id, Integer.MAX_VALUE);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public static class TreeState {
        private final Map<String, Object> focusNode;

        public TreeState(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
