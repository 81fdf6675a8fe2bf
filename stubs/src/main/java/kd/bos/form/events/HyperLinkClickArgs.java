// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.HyperLinkClickArgs: a list hyperlink click; cancelling it stops the default opening of the bill.
package kd.bos.form.events;

import kd.bos.standin.form.CancelEvent;

public class HyperLinkClickArgs extends CancelEvent {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent e) {
        super(e.getSource());
        this.hyperLinkClickEvent = e;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
