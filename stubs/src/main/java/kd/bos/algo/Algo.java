// Stand-in for the Kingdee Cosmic platform class kd.bos.algo.Algo: makes in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.MemDataSet;

public abstract class Algo {
    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            public DataSetBuilder append(Object[] row) {
                rows.add(row);
                return this;
            }

            public DataSet build() {
                return new MemDataSet(rowMeta, rows);
            }
        };
    }
}
