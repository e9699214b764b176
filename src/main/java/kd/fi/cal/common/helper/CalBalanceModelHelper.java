package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which balance model is active: the new one (cal_bal, t_cal_bal) or the old one (cal_balance,
 * t_cal_balance). The switch is the database parameter "cal_newbalance", which the re-calc panel
 * changes (CalBalRecalHandle.periodChangeEngine).
 */
public class CalBalanceModelHelper {

    public static boolean isNewBalance() {
        DynamicObject row = QueryServiceHelper.queryOne("im_invdbparam", "paramvalue",
                new QFilter("paramkey", "=", "cal_newbalance").toArray());
        String value = row == null ? null : row.getString("paramvalue");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
