// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.TreeNodeClickListener: listener of tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
