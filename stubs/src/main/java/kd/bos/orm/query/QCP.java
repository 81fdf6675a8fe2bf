// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QCP: compare operator constants.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
