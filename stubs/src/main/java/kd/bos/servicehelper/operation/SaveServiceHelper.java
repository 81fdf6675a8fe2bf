// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.SaveServiceHelper: insert-or-update of objects with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Db;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    /** Saves the non-null objects in one transaction; new objects get their ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        DynamicObject[] saved = Arrays.stream(dataEntities).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        return Db.atomically(() -> {
            Arrays.stream(saved).forEach(Store::save);
            return saved;
        });
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }
}
