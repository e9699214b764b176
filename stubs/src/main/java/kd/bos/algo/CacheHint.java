// Stand-in of the platform type kd.bos.algo.CacheHint, written from this module's calls.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMillis = unit.toMillis(timeout);
    }

    long getTimeoutMillis() {
        return timeoutMillis;
    }
}
