// Stand-in internal: turns select lists, QFilters and order-by strings over an entity into SQL on its tables.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class Query {
    private final MainEntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    private Query(String entity) {
        root = EntityMetadataCache.getDataEntityType(entity);
        if (root.getAlias() == null) {
            throw Meta.noTable(entity);
        }
    }

    /** Rows of a select list ("a, b.c alias, *"), flattened through entries; start/limit page when limit > 0. */
    public static MemDataSet dataSet(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        Query q = new Query(entity);
        List<String> labels = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        StringJoiner cols = new StringJoiner(", ");
        for (String item : items(select)) {
            String[] parts = item.split("\\s+");
            for (String path : "*".equals(parts[0]) ? q.star() : List.of(parts[0])) {
                Object[] col = q.col(path);
                cols.add((String) col[0]);
                labels.add(path.equals(parts[0]) ? parts[parts.length - 1] : path);
                types.add((Class<?>) col[1]);
            }
        }
        String order = q.order(orderBy);
        String sql = "select " + cols + q.from(filters) + order + page(start, limit);
        return Db.select(sql, q.params, labels, types);
    }

    /** The same rows as flat DynamicObjects whose properties are named by the select items (aliases). */
    public static DynamicObjectCollection objects(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        MemDataSet ds = dataSet(entity, select, filters, orderBy, start, limit);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (Field f : ds.getRowMeta().getFields()) {
            type.addProperty(new DynamicProperty(f.getName(), f.getDataType().getJavaType(), null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : ds.rows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(type.getProperties().get(i), values[i]);
            }
        }
        return rows;
    }

    /** Fails as the ORM does when a select item of a load is no property path of the entity (entries may be named whole). */
    public static void checkSelect(String entity, String select) {
        Query q = new Query(entity);
        for (String item : items(select)) {
            String path = item.split("\\s+")[0];
            if (!"*".equals(path) && !(q.root.getProperty(path) instanceof EntryProp)) {
                q.col(path);
            }
        }
    }

    /** The ids of the entity's objects matching the filters, in order, each once. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(entity);
        String order = q.order(orderBy);
        String sql = "select t0.fid" + q.from(filters) + order;
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : Db.select(sql, q.params, null, null).rows()) {
            if (top <= 0 || ids.size() < top) {
                ids.add(Conv.to(row[0], q.root.getPrimaryKey().getPropertyType()));
            }
        }
        return new ArrayList<>(ids);
    }

    private static List<String> items(String select) {
        List<String> items = new ArrayList<>();
        for (String s : (select == null ? "*" : select).split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim().replaceAll("(?i)\\s+as\\s+", " "));
            }
        }
        return items;
    }

    private static String page(int start, int limit) {
        return (start > 0 ? " offset " + start + " rows" : "") + (limit > 0 ? " fetch next " + limit + " rows only" : "");
    }

    private List<String> star() {
        List<String> all = new ArrayList<>();
        for (IDataEntityProperty p : root.getProperties()) {
            if (!(p instanceof EntryProp)) {
                all.add(p.getName());
            }
        }
        return all;
    }

    private String from(QFilter[] filters) {
        StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.add(filter(f));
            }
        }
        String w = where.toString();
        return " from " + root.getAlias() + " t0" + joins + w;
    }

    private String order(String orderBy) {
        StringJoiner order = new StringJoiner(", ", " order by ", "").setEmptyValue("");
        for (String item : items(orderBy == null ? "" : orderBy)) {
            String[] parts = item.split("\\s+");
            order.add(col(parts[0])[0] + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : ""));
        }
        return order.toString();
    }

    private String filter(QFilter f) {
        String sql = condition(f);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            sql = "(" + sql + " " + n.getOp() + " " + filter(n.getFilter()) + ")";
        }
        return sql;
    }

    private String condition(QFilter f) {
        Object[] col = col(f.getProperty());
        String expr = (String) col[0];
        Class<?> type = (Class<?>) col[1];
        String cp = f.getCP() == null ? "" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object v = f.getValue();
        switch (cp) {
            case "is null":
            case "is not null":
                return expr + " " + cp;
            case "in":
            case "not in":
                List<Object> values = values(v);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringJoiner marks = new StringJoiner(", ", expr + " " + cp + " (", ")");
                values.forEach(x -> marks.add(param(x, type)));
                return marks.toString();
            case "like":
            case "not like":
                return expr + " " + cp + " " + param(v, String.class);
            case "=":
            case "==":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                boolean eq = "=".equals(cp) || "==".equals(cp);
                boolean ne = "!=".equals(cp) || "<>".equals(cp);
                if (v == null && (eq || ne)) {
                    return expr + (eq ? " is null" : " is not null");
                }
                return expr + " " + (eq ? "=" : ne ? "<>" : cp) + " " + param(v, type);
            default:
                throw new KDException(BosErrorCode.bOS, "不支持的比较符：" + f.getCP());
        }
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return new ArrayList<>(Arrays.asList(v));
    }

    private String param(Object v, Class<?> type) {
        params.add(Conv.to(v, type));
        return "?";
    }

    /** [column expression, value type] of a property path: dotted through base data and entries, "x_id" = id of x. */
    private Object[] col(String path) {
        String[] seg = path.split("\\.");
        DynamicObjectType type = root;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < seg.length; i++) {
            boolean last = i == seg.length - 1;
            DynamicProperty p = type.getProperty(seg[i]);
            if (p == null && last && seg[i].endsWith("_id")) {
                p = type.getProperty(seg[i].substring(0, seg[i].length() - 3));
                p = p instanceof DynamicComplexProperty ? p : null;
                last = p != null;
            }
            if (p == null || last && p instanceof EntryProp) {
                throw Meta.noProperty(root.getName(), path);
            }
            if (last || p instanceof DynamicComplexProperty && i == seg.length - 2 && "id".equals(seg[i + 1])) {
                return new Object[]{alias + "." + p.getAlias(), Store.columnType(p)};
            }
            DynamicObjectType next = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
            if (next == null) {
                throw Meta.noProperty(root.getName(), path);
            }
            String on = alias + "." + (p instanceof EntryProp ? type.getPrimaryKey().getAlias() : p.getAlias());
            type = next;
            alias = join(prefix + seg[i], type.getAlias(), on);
            prefix += seg[i] + ".";
        }
        throw new IllegalStateException(path);
    }

    private String join(String key, String table, String on) {
        String a = aliases.get(key);
        if (a == null) {
            if (table == null) {
                throw Meta.noTable(key);
            }
            a = "t" + (aliases.size() + 1);
            aliases.put(key, a);
            joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append(".fid = ").append(on);
        }
        return a;
    }
}
