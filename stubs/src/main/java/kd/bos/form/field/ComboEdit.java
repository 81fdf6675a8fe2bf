// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.ComboEdit: a combo field editor (its items).
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        setState("comboItems", items);
    }
}
