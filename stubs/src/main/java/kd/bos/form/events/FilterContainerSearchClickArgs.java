// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.FilterContainerSearchClickArgs: the search button of a filter container was clicked.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(SearchClickEvent e, Map<String, List<Object>> currentCommonFilter) {
        super(e.getSource());
        this.searchClickEvent = e;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
