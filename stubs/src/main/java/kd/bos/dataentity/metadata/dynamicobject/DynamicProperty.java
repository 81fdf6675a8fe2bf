// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named, typed slot of a DynamicObject; alias = table column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private final String alias;
    private final LocaleString displayName;
    private int ordinal;

    public DynamicProperty(String name, Class<?> propertyType, String alias, LocaleString displayName) {
        this.name = name;
        this.propertyType = propertyType;
        this.alias = alias;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public String toString() {
        return name;
    }
}
