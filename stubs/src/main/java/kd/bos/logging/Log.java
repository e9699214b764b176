// Stand-in of the platform type kd.bos.logging.Log, written from this module's calls.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    /** The message with its arguments appended (a trailing Throwable is logged with its stack). */
    void error(String msg, Object... args);
}
