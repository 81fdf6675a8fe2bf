// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.ProgressBar: a progress bar; while started, the caller polls it and its listeners get onProgress.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private volatile boolean running;

    public void addProgressListener(ProgresssListener listener) {
        addListener(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Stand-in: one poll of the client; -1 when the bar is not running. */
    public int poll() {
        if (!running) {
            return -1;
        }
        ProgressEvent e = new ProgressEvent(this);
        fire(ProgresssListener.class, l -> l.onProgress(e));
        setState("progress", e.getProgress());
        return e.getProgress();
    }
}
