// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.PackageDataListener: listener that adjusts grid cells as they are packed for the client.
package kd.bos.form.events;

@FunctionalInterface
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
