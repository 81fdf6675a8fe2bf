// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes objects with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(EntityMetadataCache.getDataEntityType(entityName), Query.ids(entityName, filters, null, -1));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
