// Stand-in for the Kingdee Cosmic platform class kd.bos.filter.CustomBaseDataFilterColumn: a common filter column over base data (every stand-in filter column is one).
package kd.bos.filter;

public class CustomBaseDataFilterColumn extends CommonFilterColumn {
    public CustomBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
