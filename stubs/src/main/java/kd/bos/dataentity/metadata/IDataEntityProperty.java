// Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();
}
