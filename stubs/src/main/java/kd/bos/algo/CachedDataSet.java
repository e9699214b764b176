// Stand-in of the platform type kd.bos.algo.CachedDataSet, written from this module's calls.
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A snapshot of a data set kept in the process under an id until its timeout. */
public class CachedDataSet {
    private static final Map<String, CachedDataSet> STORE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final DataSet data;
    private final long expiresAt;

    private CachedDataSet(DataSet data, long timeoutMillis) {
        this.data = data;
        this.expiresAt = System.currentTimeMillis() + timeoutMillis;
    }

    static CachedDataSet put(DataSet data, CacheHint hint) {
        CachedDataSet c = new CachedDataSet(data.copy(), hint.getTimeoutMillis());
        STORE.put(c.cacheId, c);
        return c;
    }

    /** The cached set of that id; an unknown or expired id throws. */
    static CachedDataSet get(String cacheId) {
        CachedDataSet c = cacheId == null ? null : STORE.get(cacheId);
        if (c != null && c.expiresAt < System.currentTimeMillis()) {
            STORE.remove(cacheId);
            c = null;
        }
        if (c == null) {
            throw new IllegalStateException("No cached data set with id " + cacheId);
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** A new set with the cached rows (the algo and flag change nothing here). */
    public DataSet toDataSet(Algo algo, boolean flag) {
        return data.copy();
    }
}
