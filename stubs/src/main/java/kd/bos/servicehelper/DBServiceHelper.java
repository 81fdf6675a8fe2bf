// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.DBServiceHelper: generated ids.
package kd.bos.servicehelper;

import kd.bos.standin.Db;

public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(Db.newId());
    }
}
