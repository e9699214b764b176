package kd.fi.cal.formplugin.calculate.in;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.balance.recal.CalBalRecalHandle;
import kd.fi.cal.common.helper.BalanceReCalParams;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * One material batch of a balance re-calc (dispatched by BalanceReCalPartitionTask): rebuilds the
 * batch's balances of the active balance model within the accounts, owners, storage orgs and
 * warehouses of `param`, from its period (a bd_period id; none = every period) on.
 */
public class BalanceReCalTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        BalanceReCalParams p = SerializationUtils.fromJsonString((String) params.get("param"), BalanceReCalParams.class);
        int period = 0;
        if (p.getPeriod() != null) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(p.getPeriod(), "bd_period", "periodyear,periodnumber");
            period = row.getInt("periodyear") * 100 + row.getInt("periodnumber");
        }
        String table = CalBalanceModelHelper.isNewBalance() ? "t_cal_bal" : "t_cal_balance";
        CalBalRecalHandle.reCal(null, new String[]{table}, CalBalRecalHandle.scope("costaccount", p.getCostAccColl(),
                "owner", p.getOwner(), "storageorgunit", p.getStorageOrg(), "warehouse", p.getWarehouse(),
                "material", p.getMaterialIdSet()), period, "BalanceReCalTask " + params.get("taskid") + " " + p.getStartMatNum()
                + "-" + p.getEndMatNum());
    }
}
