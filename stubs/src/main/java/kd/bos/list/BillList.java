// Stand-in for the Kingdee Cosmic platform class kd.bos.list.BillList: the list control of a list form: selected rows (by pk), current row.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow current;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return current == null ? null : current.getPrimaryKeyValue();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    /** Stand-in: the user selects these rows (by pk); the last one becomes the current row. */
    public void select(List<Object> pks) {
        selectedRows.clear();
        pks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
        focus(pks.isEmpty() ? null : pks.get(pks.size() - 1));
    }

    /** Stand-in: the row with this pk becomes the current row. */
    public void focus(Object pk) {
        current = pk == null ? null : new ListSelectedRow(pk);
    }
}
