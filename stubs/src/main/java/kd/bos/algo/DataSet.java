// Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.DataSet: rows of a query.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    int count(String field, boolean distinct);

    @Override
    void close();
}
