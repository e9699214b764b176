// Stand-in of the platform type kd.bos.threads.ThreadPools, written from this module's calls.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Real executors with daemon threads; awaitIdle lets the host wait for queued work. */
public class ThreadPools {
    private static final AtomicInteger PENDING = new AtomicInteger();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return command -> {
            PENDING.incrementAndGet();
            executor.execute(() -> {
                try {
                    command.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    synchronized (PENDING) {
                        PENDING.decrementAndGet();
                        PENDING.notifyAll();
                    }
                }
            });
        };
    }

    /** Host: waits until every command given to any pool has finished; false on timeout. */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    PENDING.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }
}
