// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.ProgresssListener: listener polled while a progress bar runs.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
