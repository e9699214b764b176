// Stand-in of the platform type kd.bos.servicehelper.permission.PermissionServiceHelper, written from this module's calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Grants are rows of entity "perm_userorg" (user, org, entitynum, permitem); org 0 grants every
 * org. The app id and org view type of the calls do not narrow a grant.
 */
public class PermissionServiceHelper {
    private static final String GRANTS = "perm_userorg";

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : QueryServiceHelper.query(GRANTS, "org", grantFilter(userId, entityNumber, permItemId).toArray())) {
            long org = row.getLong("org");
            if (org == 0L) {
                all = true;
            } else if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** 1 when the user holds the permission item on the org (or on all orgs), else 0. */
    public static int checkPermission(Long userId, String orgViewType, Long orgId, String appId,
        String entityNumber, String permItemId) {
        QFilter filter = grantFilter(userId, entityNumber, permItemId);
        filter.and("org", "in", Arrays.asList(orgId, 0L));
        return QueryServiceHelper.exists(GRANTS, filter.toArray()) ? 1 : 0;
    }

    /** Host: grants a permission item on an entity to a user for one org (0 = all orgs). */
    public static void grant(long userId, long orgId, String entityNumber, String permItemId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(GRANTS);
        row.set("user", userId);
        row.set("org", orgId);
        row.set("entitynum", entityNumber);
        row.set("permitem", permItemId);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static QFilter grantFilter(Long userId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entitynum", "=", entityNumber);
        filter.and("permitem", "=", permItemId);
        return filter;
    }
}
