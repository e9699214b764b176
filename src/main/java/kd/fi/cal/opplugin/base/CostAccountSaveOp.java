package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Save of cal_bd_costaccount: a changed divide basis means the account's calc ranges must be divided
 * again, so they go back to unaudited and their ids are cached, comma-separated, in the "cal" app cache
 * under the option's randomid, where the form reads them after the save to open those ranges.
 */
public class CostAccountSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<String> rangeIds = new ArrayList<>();
        for (DynamicObject account : e.getDataEntities()) {
            QFilter byId = new QFilter("id", "=", account.getPkValue());
            DynamicObject saved = QueryServiceHelper.queryOne("cal_bd_costaccount", "dividebasis", byId.toArray());
            // A new account has no calc range yet.
            if (saved == null || saved.getLong("dividebasis") == account.getLong("dividebasis_id")) {
                continue;
            }
            DynamicObject[] ranges = BusinessDataServiceHelper.load("cal_bd_calrange", "id,status",
                new QFilter("costaccount", "=", account.getPkValue()).toArray());
            for (DynamicObject range : ranges) {
                range.set("status", "A");
                rangeIds.add(String.valueOf(range.getPkValue()));
            }
            SaveServiceHelper.save(ranges);
        }
        // Only the form's save passes a randomid; it opens the ranges afterwards.
        String randomid = getOption().getVariableValue("randomid");
        if (randomid != null && !rangeIds.isEmpty()) {
            AppCache.get("cal").put(randomid, String.join(",", rangeIds));
        }
    }
}
