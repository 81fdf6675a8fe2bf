// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QEmptyValue: the "empty" filter value (null or blank).
package kd.bos.orm.query;

public class QEmptyValue {
}
