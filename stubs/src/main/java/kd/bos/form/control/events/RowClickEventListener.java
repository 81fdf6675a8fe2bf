// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.RowClickEventListener: listener of entry grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
