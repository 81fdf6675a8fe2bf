// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.TreeNodeQueryListener: listener asked for the children of an expanded tree node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
