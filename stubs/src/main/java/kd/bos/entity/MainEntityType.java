// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.MainEntityType: an entity with its entries, fields and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType implements IDataEntityType {
    private final List<Map<String, Object>> operations;

    public MainEntityType(String name, String table, List<Map<String, Object>> operations) {
        super(name, table);
        this.operations = operations;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        getProperties().forEach(p -> {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof SubEntryType) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        });
        return all;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (DynamicObjectType t : getAllEntities().values()) {
            t.getProperties().forEach(p -> all.putIfAbsent(p.getName(), p));
        }
        return all;
    }

    /** The operations, as maps {key, name: {locale: text}}. */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }
}
