// Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityType: an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
