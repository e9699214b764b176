package kd.fi.cal.business.autosort;

import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;

/**
 * Sort results of the old group model (cal_sortresult): the cost-account group records are brought
 * up to date first, then sorted as every group record is (AutoSortServic).
 */
public class AutoSortHelperNew {

    public void rebuildAllSortResult() {
        new CostAccountGroupRecordHelper().refreshGroupRecordByTime();
        new AutoSortServic().sort();
    }
}
