// Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityType: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
