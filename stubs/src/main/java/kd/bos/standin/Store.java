// Stand-in internal: reads, writes and deletes whole objects (header and entry rows) in their tables.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public final class Store {
    /** The value type of a property's column (base data: the referenced id type). */
    public static Class<?> columnType(DynamicProperty p) {
        if (p instanceof DynamicComplexProperty) {
            DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
            return ref == null ? Long.class : ref.getPrimaryKey().getPropertyType();
        }
        return p.getPropertyType() == LocaleString.class ? String.class : p.getPropertyType();
    }

    /** Full objects of a persisted type, in the order of the ids (missing ids are left out). */
    public static List<DynamicObject> load(DynamicObjectType t, List<Object> ids) {
        Map<Object, List<DynamicObject>> byId = read(t, ids);
        List<DynamicObject> list = new ArrayList<>();
        ids.forEach(id -> list.addAll(byId.getOrDefault(Conv.to(id, pkType(t)), Collections.emptyList())));
        return list;
    }

    /** Fills a reference known by its id with its stored values. */
    public static void fill(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        if (t.getAlias() == null) {
            return;
        }
        for (DynamicObject stored : load(t, List.of(o.getPkValue()))) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                    rows.clear();
                    stored.getDynamicObjectCollection(p.getName()).forEach(rows::add);
                } else {
                    o.set(p, stored.get(p));
                }
            }
        }
    }

    /** Inserts or updates an object with its entry rows (a new object gets an id). */
    public static void save(DynamicObject o) {
        if (o.getDataEntityType().getAlias() == null) {
            throw Meta.noTable(o.getDataEntityType().getName());
        }
        Db.atomically(() -> write(o.getDataEntityType(), o, null));
    }

    public static int delete(DynamicObjectType t, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        List<Object> keys = new ArrayList<>();
        ids.forEach(id -> keys.add(Conv.to(id, pkType(t))));
        String in = " where fid in (" + marks(keys.size()) + ")";
        return Db.atomically(() -> {
            for (EntryProp e : entries(t)) {
                Db.exec("delete from " + e.getItemType().getAlias() + in, keys.toArray());
            }
            return Db.exec("delete from " + t.getAlias() + in, keys.toArray());
        });
    }

    private static Object write(DynamicObjectType t, DynamicObject o, Object parentId) {
        DynamicProperty pk = t.getPrimaryKey();
        Object id = o.getPkValue();
        boolean isNew = Conv.isEmptyId(id);
        if (isNew) {
            long next = Db.newId();
            o.set(pk, pk.getPropertyType() == String.class ? String.valueOf(next) : next);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            cols.add("fid");
            values.add(parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp)) {
                Object v = o.get(p);
                cols.add(((DynamicProperty) p).getAlias());
                values.add(v == null ? Conv.defaultOf(columnType((DynamicProperty) p)) : v);
            }
        }
        id = o.getPkValue();
        boolean update = !isNew && parentId == null && !Db.select("select 1 from " + t.getAlias() + " where " + pk.getAlias() + " = ?",
                List.of(id), null, null).rows().isEmpty();
        if (update) {
            values.add(id);
            Db.exec("update " + t.getAlias() + " set " + String.join(" = ?, ", cols) + " = ? where " + pk.getAlias() + " = ?", values.toArray());
        } else {
            Db.exec("insert into " + t.getAlias() + " (" + String.join(", ", cols) + ") values (" + marks(cols.size()) + ")", values.toArray());
        }
        for (EntryProp e : entries(t)) {
            Db.exec("delete from " + e.getItemType().getAlias() + " where fid = ?", id);
            int seq = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(e.getName())) {
                if (row != null) {
                    row.set("seq", ++seq);
                    write(e.getItemType(), row, id);
                }
            }
        }
        return id;
    }

    /** Objects of a type by key column fid (own id for headers, parent id for entry rows), with their entries. */
    private static Map<Object, List<DynamicObject>> read(DynamicObjectType t, List<Object> keys) {
        Map<Object, List<DynamicObject>> byKey = new LinkedHashMap<>();
        if (keys.isEmpty() || t.getAlias() == null) {
            return byKey;
        }
        boolean header = t.getParent() == null;
        List<DynamicProperty> cols = new ArrayList<>();
        List<String> labels = new ArrayList<>(List.of("fid"));
        List<Class<?>> types = new ArrayList<>(List.of(header ? pkType(t) : pkType(t.getParent())));
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp)) {
                cols.add((DynamicProperty) p);
                labels.add(((DynamicProperty) p).getAlias());
                types.add(columnType((DynamicProperty) p));
            }
        }
        List<Object> params = new ArrayList<>();
        keys.forEach(k -> params.add(Conv.to(k, types.get(0))));
        String sql = "select fid, " + String.join(", ", labels.subList(1, labels.size())) + " from " + t.getAlias()
                + " where fid in (" + marks(keys.size()) + ")" + (header ? "" : " order by fseq");
        List<Object> ids = new ArrayList<>();
        List<DynamicObject> all = new ArrayList<>();
        for (Object[] row : Db.select(sql, params, labels, types).rows()) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < cols.size(); i++) {
                o.set(cols.get(i), row[i + 1] == null ? Conv.defaultOf(types.get(i + 1)) : row[i + 1]);
            }
            byKey.computeIfAbsent(row[0], k -> new ArrayList<>()).add(o);
            ids.add(o.getPkValue());
            all.add(o);
        }
        for (EntryProp e : entries(t)) {
            Map<Object, List<DynamicObject>> rows = read(e.getItemType(), ids);
            all.forEach(o -> rows.getOrDefault(o.getPkValue(), Collections.emptyList()).forEach(o.getDynamicObjectCollection(e.getName())::add));
        }
        return byKey;
    }

    private static List<EntryProp> entries(DynamicObjectType t) {
        List<EntryProp> list = new ArrayList<>();
        t.getProperties().forEach(p -> {
            if (p instanceof EntryProp) {
                list.add((EntryProp) p);
            }
        });
        return list;
    }

    private static Class<?> pkType(DynamicObjectType t) {
        return t.getPrimaryKey().getPropertyType();
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }
}
