// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.FilterInfo: the filter of a report query: items, fast filter, QFilters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final FastFilter fastFilter = new FastFilter();
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
