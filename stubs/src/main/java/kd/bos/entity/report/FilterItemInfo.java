// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.FilterItemInfo: one filter item of a report query (property, compare type, value).
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
