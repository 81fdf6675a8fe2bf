// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntityMetadataCache: entity types built from the JSON metadata.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.Meta;

public class EntityMetadataCache {
    /** The entity type of metadata/<number>.json (else of forms/<number>.json); KDException entityMetaDataNotExist if none. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType t = Meta.type(entityNumber);
        if (t == null) {
            throw new KDException(BosErrorCode.entityMetaDataNotExist, entityNumber);
        }
        return t;
    }

    /** The entity's operations as maps {key, name: {locale: text}}. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return getDataEntityType(entityNumber).getOperations();
    }
}
