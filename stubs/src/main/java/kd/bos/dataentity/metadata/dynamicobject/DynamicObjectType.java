// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the ordered property list of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The "id" property, or null (query results without an id). */
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** The table (entities) or null. */
    public String getAlias() {
        return null;
    }

    public void addProperty(DynamicProperty p) {
        p.setOrdinal(properties.size());
        properties.add(p);
        if (p instanceof EntryProp) {
            ((EntryProp) p).getItemType().parent = this;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
