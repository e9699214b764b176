package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Periods of the cost accounts, as the system control (cal_sysctrlentity) keeps them.
 */
public class PeriodHelper {

    /** The current period (bd_period) of the cost account, or null when it has none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod",
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        if (ctrl == null || ctrl.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ctrl.getLong("currentperiod"), "bd_period");
    }
}
