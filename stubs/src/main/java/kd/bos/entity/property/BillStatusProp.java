// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.BillStatusProp: a bill status field with its items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillStatusProp extends DynamicProperty {
    private final List<StatusItemPro> statusItems;

    public BillStatusProp(String name, String alias, LocaleString displayName, List<StatusItemPro> statusItems) {
        super(name, String.class, alias, displayName);
        this.statusItems = statusItems;
    }

    public List<StatusItemPro> getStatusItems() {
        return statusItems;
    }

    public static class StatusItemPro {
        private final String statusKey;
        private final LocaleString statusName;

        public StatusItemPro(String statusKey, LocaleString statusName) {
            this.statusKey = statusKey;
            this.statusName = statusName;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public LocaleString getStatusName() {
            return statusName;
        }
    }
}
