// Stand-in for the Kingdee Cosmic platform class kd.bos.algo.datatype.DateType: the date field type.
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public static final DateType DateType = new DateType();

    private DateType() {
        super(Date.class);
    }
}
