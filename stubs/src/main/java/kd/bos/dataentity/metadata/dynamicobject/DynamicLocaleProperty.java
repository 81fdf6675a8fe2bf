// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty: a multi-language text property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name, String alias, LocaleString displayName) {
        super(name, LocaleString.class, alias, displayName);
    }
}
