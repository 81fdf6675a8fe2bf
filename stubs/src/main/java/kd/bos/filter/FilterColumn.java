// Stand-in for the Kingdee Cosmic platform class kd.bos.filter.FilterColumn: a column of a filter container (its default value is ignored).
package kd.bos.filter;

public class FilterColumn {
    public void setDefaultValue(String defaultValue) {
    }
}
