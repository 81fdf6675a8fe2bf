// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.ORM: DataSet queries over entities.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        return Query.dataSet(entityName, selectFields, filters, orderBys, start, limit);
    }
}
