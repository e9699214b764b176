// Stand-in of the platform type kd.bos.threads.ThreadPool, written from this module's calls.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable command);
}
