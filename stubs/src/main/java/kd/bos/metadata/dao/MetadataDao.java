// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.dao.MetadataDao: form metadata of the forms/<id>.json
// and metadata/<id>.json files on the classpath (id = number, as in the platform's metadata tables).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.Meta;

public class MetadataDao {

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The form (or entity) with this id, or null. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        JSONObject json = Meta.form(id) != null ? Meta.form(id) : Meta.entity(id);
        if (json == null) {
            return null;
        }
        String entity = json.getString("entity");
        return new FormMetadata(id, new LocaleString(json.getString("name")), entity == null ? id : entity);
    }

    public static String getNumberById(String id) {
        return id != null && readMeta(id, MetaCategory.Form) != null ? id : null;
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return getNumberById(number);
    }
}
