package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org look-ups of the module: the storage orgs of a cost-accounting org (cal_orgrelation, relation
 * "S"), the cost-accounting org of a user's org and the place of an org in an accounting system.
 */
public class OrgHelper {

    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> orgs = new ArrayList<>(8);
        QFilter filter = new QFilter("calorg", "=", calOrgId).and("reltype", "=", "S");
        for (DynamicObject row : QueryServiceHelper.query("cal_orgrelation", "relorg", filter.toArray())) {
            if (!orgs.contains(row.getLong("relorg"))) {
                orgs.add(row.getLong("relorg"));
            }
        }
        return orgs;
    }

    /**
     * The user's org itself when it keeps cost accounts, else the cost-accounting org its storage
     * org belongs to; null when there is none. The user and the form do not change the answer.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long userOrgId, String formId) {
        if (userOrgId == null || userOrgId == 0L) {
            return null;
        }
        if (QueryServiceHelper.exists("cal_bd_costaccount", new QFilter("calorg", "=", userOrgId).toArray())) {
            return userOrgId;
        }
        QFilter filter = new QFilter("relorg", "=", userOrgId).and("reltype", "=", "S");
        DynamicObject relation = QueryServiceHelper.queryOne("cal_orgrelation", "calorg", filter.toArray());
        return relation == null ? null : relation.getLong("calorg");
    }

    /** True when no org of the accounting system has this org as its parent. */
    public static Boolean isOrgLeafNode(long orgId, long accountingSysId) {
        QFilter filter = new QFilter("id", "=", accountingSysId).and("bizorgentry.parentorg", "=", orgId);
        return !QueryServiceHelper.exists("bd_accountingsys", filter.toArray());
    }
}
