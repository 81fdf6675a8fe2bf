// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.FastFilter: the fast-filter values of a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FastFilter {
    private final List<Map<String, List<Object>>> fastFilter = new ArrayList<>();

    public List<Map<String, List<Object>>> getFastFilter() {
        return fastFilter;
    }
}
