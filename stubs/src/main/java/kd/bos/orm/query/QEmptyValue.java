// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QEmptyValue: the "empty" filter value (null or blank).
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {
    public static final QEmptyValue value = new QEmptyValue();
}
