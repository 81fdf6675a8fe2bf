// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.standin.Conv;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONStringWithDateFormat(obj, Conv.DATE_FORMAT, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : JSON.parseArray(json, type);
    }
}
