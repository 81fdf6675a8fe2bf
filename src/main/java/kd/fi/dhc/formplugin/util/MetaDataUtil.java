/*
 * Turns the operations registered for an entity into combo box items, one per operation. Each item
 * uses the operation key as its value and the localized operation name as its caption.
 */
package kd.fi.dhc.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;

/**
 * @Description: 元数据相关工具
 */
public class MetaDataUtil {

    public static List<ComboItem> getEntityOperationList(String entityNumber) {
        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNumber);
        List<ComboItem> list = new ArrayList<>(16);
        for (Map<String, Object> map : operationList) {
            ComboItem item = new ComboItem();

            Map nameMap = (Map) map.get("name");
            // The raw name map is written to JSON and read back so that it becomes a LocaleString
            // the caption setter accepts.
            LocaleString name = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(nameMap), LocaleString.class);
            item.setCaption(name);
            item.setValue((String) map.get("key"));
            list.add(item);
        }
        return list;
    }
}
