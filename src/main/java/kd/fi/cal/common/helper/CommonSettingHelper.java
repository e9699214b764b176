package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The module's common setting (cal_commonsetting, one row): the divide-basis fields and the
 * costing-dimension fields, each a comma list of field keys of the cost records.
 */
public class CommonSettingHelper {

    /** The setting row; an empty setting when none is saved. */
    public static DynamicObject getSettingObj() {
        DynamicObject[] rows = BusinessDataServiceHelper.load("cal_commonsetting", "id,dividebasiscols,caldimensioncols", null);
        return rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("cal_commonsetting");
    }

    public static String getDivideBasisStr() {
        String cols = getSettingObj().getString("dividebasiscols");
        return cols == null ? "" : cols;
    }

    public static String getCalDimensionStr() {
        String cols = getSettingObj().getString("caldimensioncols");
        return cols == null ? "" : cols;
    }
}
