package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Owners of the cost-accounting orgs, as the org relations (cal_orgrelation, relation "O") hold
 * them.
 */
public class AccountingSysHelper {

    /** The owners of the cost account's org. */
    public static Long[] getOwners(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter("id", "=", costAccountId).toArray());
        if (account == null) {
            return new Long[0];
        }
        long calOrgId = account.getLong("calorg");
        Set<Long> owners = getOwnersByCalorgIds(new HashSet<>(Set.of(calOrgId))).get(calOrgId);
        return owners.toArray(new Long[0]);
    }

    /** Every given org gets an entry, empty when it has no owner. */
    public static Map<Long, Set<Long>> getOwnersByCalorgIds(Set<Long> calOrgIds) {
        Map<Long, Set<Long>> owners = new HashMap<>(calOrgIds.size());
        for (Long calOrgId : calOrgIds) {
            owners.put(calOrgId, new LinkedHashSet<>());
        }
        if (calOrgIds.isEmpty()) {
            return owners;
        }
        QFilter filter = new QFilter("calorg", "in", calOrgIds).and("reltype", "=", "O");
        for (DynamicObject row : QueryServiceHelper.query("cal_orgrelation", "calorg,relorg", filter.toArray())) {
            owners.get(row.getLong("calorg")).add(row.getLong("relorg"));
        }
        return owners;
    }
}
