// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.ListSelectedRow: one selected row of a list (its pk).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
