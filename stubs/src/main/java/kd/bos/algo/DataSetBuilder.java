// Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.DataSetBuilder: builds a DataSet row by row.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] row);

    DataSet build();
}
