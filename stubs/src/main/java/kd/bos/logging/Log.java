// Stand-in for the Kingdee Cosmic platform interface kd.bos.logging.Log: the logger the code writes to.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void debug(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
