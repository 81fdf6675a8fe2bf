// Stand-in internal: a DataSet over rows held in memory.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    /** The non-null values of the field (the code counts with distinct false only). */
    @Override
    public int count(String field, boolean distinct) {
        int i = index(field);
        return (int) rows.stream().filter(r -> r[i] != null).count();
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(r -> (Row) new MemRow(r)).iterator();
    }

    private int index(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new KDException(BosErrorCode.bOS, "DataSet has no field " + field);
        }
        return i;
    }

    private final class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        public Object get(int index) {
            return values[index];
        }

        public Object get(String field) {
            return values[index(field)];
        }

        public String getString(String field) {
            return (String) Conv.to(get(field), String.class);
        }

        public Long getLong(String field) {
            return (Long) Conv.to(get(field), Long.class);
        }

        public Date getDate(String field) {
            return (Date) Conv.to(get(field), Date.class);
        }
    }
}
