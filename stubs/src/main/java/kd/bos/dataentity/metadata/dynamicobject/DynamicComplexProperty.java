// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty: a base-data reference; alias = the column holding the referenced id.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;

public class DynamicComplexProperty extends DynamicProperty {
    private final String refEntity;

    public DynamicComplexProperty(String name, String alias, LocaleString displayName, String refEntity) {
        super(name, DynamicObject.class, alias, displayName);
        this.refEntity = refEntity;
    }

    /** The referenced entity type, resolved when first asked (null when it has no metadata). */
    public DynamicObjectType getComplexType() {
        return Meta.type(refEntity);
    }

    public String getRefEntity() {
        return refEntity;
    }
}
