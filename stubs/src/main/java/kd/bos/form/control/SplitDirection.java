// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.SplitDirection: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    right
}
