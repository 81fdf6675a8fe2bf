// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QFilter: a condition "property cp value" with and/or-nested conditions.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** Adds "AND filter" to this filter (changing it) and returns it. */
    public QFilter and(QFilter filter) {
        return nest("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds "OR filter" to this filter (changing it) and returns it. */
    public QFilter or(QFilter filter) {
        return nest("OR", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter recombine() {
        return this;
    }

    /** The nested filters; recursive: also those nested in them. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (recursive) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(op, filter));
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> s.insert(0, "(").append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')'));
        return s.toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
