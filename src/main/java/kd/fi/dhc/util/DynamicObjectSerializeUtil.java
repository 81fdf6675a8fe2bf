/*
 * Turns a DynamicObject into a JSON string and back, for keeping a data package in the page cache.
 * serialize walks the type's properties through toMap, nesting entry rows as lists of maps and
 * reducing referenced objects to their primary key. deserialize parses the JSON, and fill writes
 * it into a new object of the given type, rebuilding entries row by row, references as key-only
 * objects and dates from milliseconds. A round trip therefore keeps a reference's key but none of
 * its other fields.
 */
package kd.fi.dhc.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * @Description: 数据包序列化/反序列化（含分录、主键），用于页面缓存中保存和还原数据
 */
public class DynamicObjectSerializeUtil {

    public static String serialize(DynamicObject obj, DynamicObjectType type) {
        return JSON.toJSONString(toMap(obj, type));
    }

    public static DynamicObject deserialize(String s, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, JSON.parseObject(s));
        return obj;
    }

    private static Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only properties declared on the given type are written; a value the object holds under
        // any other name is dropped.
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = obj.get(prop.getName());
            // A collection becomes a list of row maps, e.g. two entry rows give [{...},{...}],
            // which fill later meets as a JSONArray; each row is mapped with its own row type, so
            // entries nested inside rows recurse the same way.
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, row.getDynamicObjectType()));
                }
                // Base data inside a row is also reduced to its key by the recursive call, e.g. a
                // row's currency object with key 123 is stored as "currency":123.
                value = rows;
            } else if (value instanceof DynamicObject) {
                // 基础资料只保存主键
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(prop.getName(), value);
        }
        return map;
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // prop is null for a key the type doesn't declare; the array and plain-value branches
            // don't consult it.
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(entry.getKey());
            // An array is read as entry rows, and every element must be a JSON object; rows are
            // appended with addNew to the new object's collection.
            if (entry.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
                for (Object row : (JSONArray) entry.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (prop instanceof DynamicComplexProperty && entry.getValue() != null) {
                // 基础资料按主键还原为引用
                obj.set(entry.getKey(), new DynamicObject(((DynamicComplexProperty) prop).getComplexType(), entry.getValue()));
            } else if (prop != null && Date.class.equals(prop.getPropertyType()) && entry.getValue() instanceof Number) {
                // 日期按毫秒数还原
                obj.set(entry.getKey(), new Date(((Number) entry.getValue()).longValue()));
            } else {
                // Plain values are set as parsed, so numbers keep the type the JSON parser chose
                // for them.
                obj.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
