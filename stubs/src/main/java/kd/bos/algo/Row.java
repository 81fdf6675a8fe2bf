// Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Date getDate(String field);
}
