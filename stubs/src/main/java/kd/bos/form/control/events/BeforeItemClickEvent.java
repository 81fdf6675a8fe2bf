// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.BeforeItemClickEvent: sent before a toolbar item click; may be cancelled.
package kd.bos.form.control.events;

import kd.bos.standin.form.CancelEvent;

public class BeforeItemClickEvent extends CancelEvent {
    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
