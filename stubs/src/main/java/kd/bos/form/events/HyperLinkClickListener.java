// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.HyperLinkClickListener: listener of hyperlink clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
