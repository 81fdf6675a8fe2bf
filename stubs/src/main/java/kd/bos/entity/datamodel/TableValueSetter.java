// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.TableValueSetter: rows of values for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public TableValueSetter addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() < fields.size() - 1) {
                row.add(null);
            }
            row.add(values[i]);
        }
        return this;
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
        return this;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        List<Object> values = rows.get(row);
        int i = fields.indexOf(field);
        return i < values.size() ? values.get(i) : null;
    }
}
