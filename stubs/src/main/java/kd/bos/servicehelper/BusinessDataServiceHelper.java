// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole objects (base data as objects, entries as collections).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/** The select lists only name what the caller reads: the stand-in checks them, then loads every property. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Query.checkSelect(entityName, selectProperties);
        return load(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        Query.checkSelect(entityName, selectProperties);
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> list = load(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        Query.checkSelect(entityName, selectProperties);
        return loadSingle(pk, entityName);
    }

    /**
     * Never reads a cache: the platform looks in its cache first, while this one queries the store
     * like loadSingle.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    private static List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy, int top) {
        return Store.load(EntityMetadataCache.getDataEntityType(entityName), Query.ids(entityName, filters, orderBy, top));
    }
}
