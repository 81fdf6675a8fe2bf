// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.PKFieldProp: the primary key property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public PKFieldProp(String name, Class<?> type, String alias) {
        super(name, type, alias, null);
    }
}
