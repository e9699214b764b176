// Stand-in of the platform type kd.bos.dlock.DLock, written from this module's calls.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** In-process lock by key; not reentrant: a key held by anyone makes tryLock fail. */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    /** The description names the lock's purpose for the platform's monitor; the stand-in has none. */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public synchronized boolean tryLock() {
        if (!locked) {
            locked = HELD.add(key);
        }
        return locked;
    }

    @Override
    public synchronized void close() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
