// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.BeforeClosedEvent: sent before a form closes; may be cancelled.
package kd.bos.form.events;

import kd.bos.standin.form.CancelEvent;

public class BeforeClosedEvent extends CancelEvent {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
