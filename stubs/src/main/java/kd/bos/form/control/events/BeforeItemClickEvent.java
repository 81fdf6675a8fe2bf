// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.BeforeItemClickEvent: sent before a toolbar item click; may be cancelled.
package kd.bos.form.control.events;

import kd.bos.standin.form.CancelEvent;

public class BeforeItemClickEvent extends CancelEvent {
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
