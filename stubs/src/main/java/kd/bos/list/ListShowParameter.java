// Stand-in for the Kingdee Cosmic platform class kd.bos.list.ListShowParameter: the show parameter of a list (F7) form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
