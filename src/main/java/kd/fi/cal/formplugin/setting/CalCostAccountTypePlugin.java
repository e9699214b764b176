/*
 * Hides the groupcosttype field on a saved record, meaning one with a non-null, non-zero id, when
 * its cost type is null or empty; a new record keeps the field visible.
 */
package kd.fi.cal.formplugin.setting;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 已保存的成本账目未设置成本类型时，隐藏成本类型字段。
 */
public class CalCostAccountTypePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {

        // A new record has a null or zero id; the value is cast to Long.
        boolean isViewPage = (getModel().getValue("id") != null
                && Long.compare(0, ((Long)getModel().getValue("id"))) != 0);

        if (isViewPage) {
            boolean isNullCostType = false;
            Object groupCostType = getModel().getValue("groupcosttype");
            if (groupCostType != null) {
                isNullCostType = StringUtils.isEmpty((String)groupCostType);
            } else {
                isNullCostType = true;
            }
            if (isNullCostType) {
                getView().setVisible(false, new String[] {"groupcosttype"});
            }
        }
    }
}
