// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BeforeQuickAddNewEvent: sent before a base-data field opens its quick-add form; may be cancelled.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.CancelEvent;

public class BeforeQuickAddNewEvent extends CancelEvent {
    private final FormShowParameter showParameter;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
