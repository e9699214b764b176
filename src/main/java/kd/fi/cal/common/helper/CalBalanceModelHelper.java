package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which balance model is active: the new one (cal_bal, t_cal_bal) or the old one (cal_balance,
 * t_cal_balance). The switch is the database parameter CalDbParamConstant.NEW_BALANCE, which the
 * re-calc panel changes (CalBalRecalHandle.periodChangeEngine).
 */
public class CalBalanceModelHelper {

    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE);
    }
}
