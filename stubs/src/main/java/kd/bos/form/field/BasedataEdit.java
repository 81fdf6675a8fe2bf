// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.BasedataEdit: a base-data field editor (F7 select, quick add).
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        addListener(listener);
    }
}
