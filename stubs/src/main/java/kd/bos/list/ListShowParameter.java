// Stand-in for the Kingdee Cosmic platform class kd.bos.list.ListShowParameter: the show parameter of a list (F7) form (multi-select is ignored).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setMultiSelect(boolean multiSelect) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
