package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org permissions of the current module's forms.
 */
public class PermissionHelper {

    /** The orgs on which the user holds the item; null when the user holds it on all orgs. */
    public static List<Long> getUserPermOrgs(Long userId, String formId, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                AppMetadataCache.getAppInfo("cal").getId(), formId, permItemId);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /** True when the user holds the item on at least one org. */
    public static Boolean ishasPerm(Long userId, String formId, String permItemId) {
        List<Long> orgs = getUserPermOrgs(userId, formId, permItemId);
        return orgs == null || !orgs.isEmpty();
    }
}
