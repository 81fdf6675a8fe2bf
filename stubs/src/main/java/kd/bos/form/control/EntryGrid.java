// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.EntryGrid: the grid of an entry of the model (key = entry key).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.standin.form.FormView;

public class EntryGrid extends AbstractGrid {
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    /** how many of them stay: those added at initialize/registerListener, which the platform runs on every request */
    private int kept;

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void setPageIndex(int pageIndex) {
        setState("pageIndex", pageIndex);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    /** Stand-in: a cell being packed for the client goes through the packageData listeners. */
    public void packageData(PackageDataEvent e) {
        FormView.fire(packageListeners, PackageDataListener.class, l -> l.packageData(e));
    }

    /** Stand-in: the form has initialised: the packageData listeners added so far stay for every request. */
    public void keepListeners() {
        kept = packageListeners.size();
    }

    /** Stand-in: the request ends: the packageData listeners added during it are dropped (a plug-in adds them per request). */
    public void endRequest() {
        packageListeners.subList(kept, packageListeners.size()).clear();
    }
}
