// Stand-in for the Kingdee Cosmic platform class kd.bos.db.DB: raw SQL on the stand-in's H2 database.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.Db;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /**
     * Route is ignored here, unlike the platform, where it picks the database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Db.select(sql, Arrays.asList(params == null ? new Object[0] : params), null, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Db.batch(sql, params);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return Db.tableExists(tableName);
    }
}
