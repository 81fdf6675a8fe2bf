// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntityType: an entity (header or entry) with its table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final String table;

    public EntityType(String name, String table) {
        super(name);
        this.table = table;
    }

    @Override
    public String getAlias() {
        return table;
    }
}
