// Stand-in for the Kingdee Cosmic platform class kd.bos.filter.FilterColumn: a column of a filter container.
package kd.bos.filter;

public class FilterColumn {
    private String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
