// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.OperationColumn: an operation column of an entry grid; its items per row as sent to the client.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    private List<DynamicObject> rows = List.of();
    private List<List<OperationColItem>> items = List.of();

    /** Stand-in: when the grid's rows changed, each row gets the column's items, as the grid's packageData listeners leave them. */
    public void pack(EntryGrid grid, List<String> keys) {
        List<DynamicObject> now = new ArrayList<>(grid.getModel().getEntryEntity(grid.getKey()));
        if (now.equals(rows)) {
            return;
        }
        rows = now;
        items = now.stream().map(row -> {
            List<OperationColItem> rowItems = keys.stream().map(OperationColItem::new).collect(Collectors.toList());
            grid.packageData(new PackageDataEvent(this, row, rowItems));
            return rowItems;
        }).collect(Collectors.toList());
    }

    /** Stand-in: the items of a row as the client shows them. */
    public List<OperationColItem> items(int row) {
        return items.get(row);
    }
}
