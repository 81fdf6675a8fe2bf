// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.EntryGrid: the grid of an entry of the model (key = entry key).
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends AbstractGrid {
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void setPageIndex(int pageIndex) {
        setState("pageIndex", pageIndex);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        addListener(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }
}
