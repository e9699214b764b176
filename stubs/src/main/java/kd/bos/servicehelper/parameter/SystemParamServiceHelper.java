// Stand-in of the platform type kd.bos.servicehelper.parameter.SystemParamServiceHelper, written from this module's calls.
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * App parameters are rows of entity "sys_appparam" (appid, org, paramkey, paramvalue as JSON);
 * a row for the org wins over a row for org 0 (all orgs). An unset parameter reads as null.
 * The view type and account book of the call do not narrow a parameter.
 */
public class SystemParamServiceHelper {
    private static final String PARAMS = "sys_appparam";

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long acctBookId, String paramKey) {
        DynamicObject row = orgId == null ? null
            : QueryServiceHelper.queryOne(PARAMS, "paramvalue", filter(appId, orgId, paramKey).toArray());
        if (row == null && (orgId == null || orgId != 0L)) {
            row = QueryServiceHelper.queryOne(PARAMS, "paramvalue", filter(appId, 0L, paramKey).toArray());
        }
        return row == null ? null : JSON.parse(row.getString("paramvalue"));
    }

    /** Host: sets an app parameter for one org (0 = all orgs); value is a String, number or boolean. */
    public static void setAppParameter(String appId, long orgId, String paramKey, Object value) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(PARAMS, "id,appid,org,paramkey,paramvalue",
            filter(appId, orgId, paramKey).toArray());
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject(PARAMS);
        row.set("appid", appId);
        row.set("org", orgId);
        row.set("paramkey", paramKey);
        row.set("paramvalue", JSON.toJSONString(value));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static QFilter filter(String appId, Long orgId, String paramKey) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("org", "=", orgId);
        filter.and("paramkey", "=", paramKey);
        return filter;
    }
}
