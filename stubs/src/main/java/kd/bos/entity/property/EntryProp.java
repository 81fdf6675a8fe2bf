// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.EntryProp: an entry (or multi-select base data) collection; alias = its child table.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType, LocaleString displayName) {
        super(name, DynamicObjectCollection.class, itemType.getAlias(), displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
