package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Owners of the cost-accounting orgs, from the org entries of the accounting systems
 * (bd_accountingsys.bizorgentry): a cost org owns its own stock and that of the accounting orgs
 * under it (entries whose parent org it is).
 */
public class AccountingSysHelper {

    /** The owners of the cost account's org in the cost account's accounting system. */
    public static Long[] getOwners(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calsystem",
                new QFilter("id", "=", costAccountId).toArray());
        if (account == null) {
            return new Long[0];
        }
        long calOrgId = account.getLong("calorg");
        return owners(Set.of(calOrgId), new QFilter("id", "=", account.getLong("calsystem"))).get(calOrgId).toArray(new Long[0]);
    }

    /** Every given org gets an entry (from the enabled, audited systems), empty when it has no owner. */
    public static Map<Long, Set<Long>> getOwnersByCalorgIds(Set<Long> calOrgIds) {
        return owners(calOrgIds, new QFilter("enable", "=", true).and("status", "=", "C"));
    }

    private static Map<Long, Set<Long>> owners(Set<Long> calOrgIds, QFilter systems) {
        Map<Long, Set<Long>> owners = new HashMap<>(calOrgIds.size());
        for (Long calOrgId : calOrgIds) {
            owners.put(calOrgId, new LinkedHashSet<>());
        }
        if (calOrgIds.isEmpty()) {
            return owners;
        }
        QFilter orgs = new QFilter("bizorgentry.bizacctorg", "in", calOrgIds).or("bizorgentry.parentorg", "in", calOrgIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys",
                "bizorgentry.bizacctorg as org,bizorgentry.parentorg as parent", new QFilter[] {systems, orgs})) {
            for (String key : new String[] {"org", "parent"}) {
                Set<Long> set = owners.get(row.getLong(key));
                if (set != null) {
                    set.add(row.getLong("org"));
                }
            }
        }
        return owners;
    }
}
