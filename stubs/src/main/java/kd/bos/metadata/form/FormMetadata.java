// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.FormMetadata: a form's key, name and entity.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private final String key;
    private final LocaleString name;
    private final String entityId;

    public FormMetadata(String key, LocaleString name, String entityId) {
        this.key = key;
        this.name = name;
        this.entityId = entityId;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }
}
