package kd.fi.cal.formplugin.domain;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The messages of the batch jobs of one page operation, kept in the app cache "cal" under
 * pageOpTime + "#batchmsg#" + batch, so the page that started the batches can read them.
 */
public class MulTaskCache {

    private static final IAppCache CACHE = AppCache.get("cal");

    private final String pageOpTime;

    public MulTaskCache(String pageOpTime) {
        this.pageOpTime = pageOpTime;
    }

    /** The latest message of the batch replaces the earlier one. */
    public void setBatchMsg(String batch, String msg) {
        CACHE.put(pageOpTime + "#batchmsg#" + batch, msg);
    }
}
