// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BeforeF7SelectListener: listener of the F7 (selection list) of a base-data field.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
