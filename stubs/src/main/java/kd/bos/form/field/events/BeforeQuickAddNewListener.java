// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BeforeQuickAddNewListener: listener of the quick-add-new of a base-data field.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
