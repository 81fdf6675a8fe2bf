// Stand-in for the Kingdee Cosmic platform interface kd.bos.threads.ThreadPool: runs tasks on its threads.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
