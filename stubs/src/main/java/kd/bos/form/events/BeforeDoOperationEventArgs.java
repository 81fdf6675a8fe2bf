// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.BeforeDoOperationEventArgs: sent before an operation runs; may be cancelled.
package kd.bos.form.events;

import kd.bos.form.operate.FormOperate;
import kd.bos.standin.form.CancelEvent;

public class BeforeDoOperationEventArgs extends CancelEvent {
    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }
}
