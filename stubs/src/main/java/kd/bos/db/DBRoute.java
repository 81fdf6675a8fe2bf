// Stand-in for the Kingdee Cosmic platform class kd.bos.db.DBRoute: a database route; every route leads to the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
