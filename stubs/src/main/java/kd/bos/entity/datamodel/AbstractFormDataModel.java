// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.AbstractFormDataModel: the model base of a form (batch rows from a TableValueSetter).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
