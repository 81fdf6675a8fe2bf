// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.TextEdit: a text field editor (its button click).
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public void addButtonClickListener(ClickListener listener) {
        addListener(listener);
    }
}
