package kd.fi.cal.common.helper;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * App parameters of the cost-accounting app.
 */
public class ParamsHelper {

    /** The parameter of the org (org 0: the all-org value); null when it is not set. */
    public static Object getAppParam(Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cal").getId(), "10",
                orgId, 0L, key);
    }
}
