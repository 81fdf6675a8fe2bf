// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs: sent before entry rows are deleted; may be cancelled.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.standin.form.CancelEvent;

public class BeforeDeleteRowEventArgs extends CancelEvent {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
