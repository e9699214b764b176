// Stand-in: the regeneration-rule service of the application "calx" (cloud "fi"), part of the platform stand-in.
package kd.fi.calx;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;

/**
 * Answers invokeBizService("fi", "calx", "RefreshGroupRecordService", "replaceSrcBill", cacheId):
 * reads the cached group records and caches the result under a new id. The regeneration rules
 * belong to that other application and none exists in this project, so the rows stay as they were.
 */
public class RefreshGroupRecordService {

    public String replaceSrcBill(String cacheId) {
        return Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName()), false)
            .cache(new CacheHint()).getCacheId();
    }
}
