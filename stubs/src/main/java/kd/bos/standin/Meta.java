// Stand-in internal: entity and form metadata read from metadata/*.json and forms/*.json on every classpath root (files keyed by their "id").
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class Meta {
    private static final Map<String, JSONObject> ENTITIES = scan("metadata");
    private static final Map<String, JSONObject> FORMS = scan("forms");
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** metadata/<id>.json, or null. */
    public static JSONObject entity(String id) {
        return ENTITIES.get(id);
    }

    /** forms/<id>.json, or null. */
    public static JSONObject form(String id) {
        return FORMS.get(id);
    }

    public static Map<String, JSONObject> entities() {
        return Collections.unmodifiableMap(ENTITIES);
    }

    public static Map<String, JSONObject> forms() {
        return Collections.unmodifiableMap(FORMS);
    }

    /** The type of metadata/<id>.json, else of the model inline in forms/<id>.json (or of the entity it shows); null if none. */
    public static MainEntityType type(String id) {
        JSONObject j = id == null ? null : ENTITIES.get(id);
        JSONObject f = id == null ? null : FORMS.get(id);
        if (j == null && f != null && !f.containsKey("fields") && !f.containsKey("entries")) {
            String shown = f.getString("entity");
            return shown == null || shown.equals(id) ? null : type(shown);
        }
        JSONObject src = j != null ? j : f;
        return src == null ? null : TYPES.computeIfAbsent(id, k -> build(k, src));
    }

    /** The platform's error for an entity without a table. */
    public static KDException noTable(String entity) {
        return new KDException(BosErrorCode.bOS, "实体" + entity + "没有数据表");
    }

    /** The platform's error for an unknown property. */
    public static KDException noProperty(String entity, String property) {
        return new KDException(BosErrorCode.bOS, String.format("实体类型%s中不存在名为%s的属性", entity, property));
    }

    private static MainEntityType build(String id, JSONObject j) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (JSONObject op : list(j, "operations")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", op.getString("key"));
            m.put("name", new LocaleString(op.getString("name")));
            ops.add(m);
        }
        MainEntityType t = new MainEntityType(id, j.getString("table"), ops);
        t.addProperty(new PKFieldProp("id", "string".equals(j.getString("pkType")) ? String.class : Long.class, "fid"));
        addFields(t, j);
        for (JSONObject e : list(j, "entries")) {
            SubEntryType et = new SubEntryType(e.getString("key"), e.getString("table"));
            rowKeys(et);
            addFields(et, e);
            t.addProperty(new EntryProp(e.getString("key"), et, name(e)));
        }
        return t;
    }

    private static void rowKeys(DynamicObjectType t) {
        t.addProperty(new PKFieldProp("id", Long.class, "fentryid"));
        t.addProperty(new DynamicProperty("seq", Integer.class, "fseq", null));
    }

    private static void addFields(DynamicObjectType t, JSONObject j) {
        for (JSONObject f : list(j, "fields")) {
            String key = f.getString("key");
            String col = f.getString("column") != null ? f.getString("column") : "f" + key;
            String type = f.getString("type") == null ? "text" : f.getString("type");
            LocaleString name = name(f);
            switch (type) {
                case "mltext":
                    t.addProperty(new DynamicLocaleProperty(key, col, name));
                    break;
                case "basedata":
                    t.addProperty(new DynamicComplexProperty(key, col, name, f.getString("ref")));
                    break;
                case "billstatus":
                    List<BillStatusProp.StatusItemPro> items = new ArrayList<>();
                    list(f, "items").forEach(i -> items.add(new BillStatusProp.StatusItemPro(i.getString("value"), name(i))));
                    t.addProperty(new BillStatusProp(key, col, name, items));
                    break;
                case "mulbasedata":
                    EntityType rows = new EntityType(key, f.getString("table"));
                    rowKeys(rows);
                    rows.addProperty(new DynamicComplexProperty("fbasedataid", "fbasedataid", name, f.getString("ref")));
                    t.addProperty(new EntryProp(key, rows, name));
                    break;
                default:
                    t.addProperty(new DynamicProperty(key, javaType(type), col, name));
            }
        }
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "text":
            case "combo":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "date":
                return java.util.Date.class;
            case "bool":
                return Boolean.class;
            default:
                throw new IllegalArgumentException("unknown field type " + type);
        }
    }

    private static LocaleString name(JSONObject j) {
        return j.getString("name") == null ? null : new LocaleString(j.getString("name"));
    }

    /** The objects of an array member of a metadata file; none if it (or the file) is absent. */
    public static List<JSONObject> list(JSONObject j, String key) {
        JSONArray a = j == null ? null : j.getJSONArray(key);
        return a == null ? Collections.emptyList() : a.toJavaList(JSONObject.class);
    }

    private static Map<String, JSONObject> scan(String folder) {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        Classpath.jsonFiles(folder).forEach(j -> found.putIfAbsent(j.getString("id"), j));
        return found;
    }
}
