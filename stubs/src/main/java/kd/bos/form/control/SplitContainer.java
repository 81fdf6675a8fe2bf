// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.SplitContainer: a split panel whose sides fold.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void changeFlexStatus(SplitDirection direction, boolean fold) {
        setState(direction.name(), fold);
    }
}
