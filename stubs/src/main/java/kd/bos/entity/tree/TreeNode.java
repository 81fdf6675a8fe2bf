// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.tree.TreeNode: a tree node bean (id, parent id, text, children; isOpened is ignored).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this(parentId, id, text, false);
    }

    public TreeNode(String parentId, String id, String text, boolean isOpened) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) {
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public void addChild(int index, TreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, node);
    }

    /** This node or a descendant with the id, at most depth levels down; null if none. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteChildNode(String id) {
        if (children != null && !children.removeIf(c -> id.equals(c.getId()))) {
            children.forEach(c -> c.deleteChildNode(id));
        }
    }
}
