package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * The group model of the cost calculation: the new one groups by business bills (业务成组关系),
 * the old one keeps cost-account group records refreshed by a scheduled task.
 */
public class AcctGroupModelHelper {

    public static Boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL);
    }
}
