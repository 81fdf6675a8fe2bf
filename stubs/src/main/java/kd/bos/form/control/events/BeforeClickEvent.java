// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.BeforeClickEvent: sent before a click; may be cancelled.
package kd.bos.form.control.events;

import kd.bos.standin.form.CancelEvent;

public class BeforeClickEvent extends CancelEvent {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
