// Stand-in internal: base of the events a listener may cancel (setCancel stops the action).
package kd.bos.standin.form;

import java.util.EventObject;

public class CancelEvent extends EventObject {
    private boolean cancel;

    public CancelEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
