// Stand-in internal: background work (thread pools, one-off threads, MQ deliveries) on daemon threads, counted so callers can wait for it.
package kd.bos.standin;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Threads {
    private static final Log log = LogFactory.getLog(Threads.class);
    private static final Object LOCK = new Object();
    private static int running;

    public static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Counts the task as running from now until it ends; a failure is logged, as the platform's pools do. */
    public static Runnable track(Runnable task) {
        synchronized (LOCK) {
            running++;
        }
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                log.error("background task failed: " + t, t);
            } finally {
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        };
    }

    /** Waits (at most a minute) until no background work is left, including work that running work started. */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + 60_000;
        synchronized (LOCK) {
            while (running > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException(running + " background tasks still running after a minute");
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
