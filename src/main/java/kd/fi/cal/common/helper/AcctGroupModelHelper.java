package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * The group model of the cost calculation: new when business groups (业务成组关系) or the new
 * cost-account group model is switched on; the old one keeps cost-account group records refreshed
 * by a scheduled task.
 */
public class AcctGroupModelHelper {

    public static Boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL)
            || CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
    }
}
