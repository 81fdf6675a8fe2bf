// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.SearchClickEvent: the filter values of a filter container search.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<Map<String, List<Object>>> fastFilterValues;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, QFilter> qFilters;

    public SearchClickEvent(Object source, List<Map<String, List<Object>>> fastFilterValues,
        Map<String, List<Map<String, List<Object>>>> filterValues, Map<String, QFilter> qFilters) {
        super(source);
        this.fastFilterValues = fastFilterValues;
        this.filterValues = filterValues;
        this.qFilters = qFilters;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public QFilter getQFilter(String fieldName) {
        return qFilters.get(fieldName);
    }

    public FilterParameter getFilterParameter() {
        return new FilterParameter(new ArrayList<>(qFilters.values()));
    }

    public static class FilterParameter {
        private final List<QFilter> qFilters;

        public FilterParameter(List<QFilter> qFilters) {
            this.qFilters = qFilters;
        }

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
