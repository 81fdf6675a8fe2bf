// Stand-in for the Kingdee Cosmic platform class kd.bos.threads.ThreadPools: real thread pools, tracked by kd.bos.standin.Threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.standin.Threads;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService pool = Executors.newFixedThreadPool(size, Threads.factory(name));
        return task -> pool.execute(Threads.track(task));
    }

    public static void executeOnce(String name, Runnable task) {
        Threads.factory(name).newThread(Threads.track(task)).start();
    }
}
