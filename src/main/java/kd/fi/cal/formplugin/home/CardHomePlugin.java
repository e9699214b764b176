package kd.fi.cal.formplugin.home;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Base of the module's home-page cards. A card works on one cost account and its cost org: the ones
 * the home page passes as custom params "costaccount" / "calorg", else those filled on the card.
 */
public abstract class CardHomePlugin extends AbstractFormPlugin {

    protected static final String COSTACCOUNT = "costaccount";
    protected static final String CALORG = "calorg";

    /** The card's cost account, or null when none is given. */
    protected DynamicObject getCostAccount() {
        Object param = getView().getFormShowParameter().getCustomParam(COSTACCOUNT);
        if (param != null && !param.toString().isEmpty()) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(param.toString()), "cal_bd_costaccount");
        }
        return (DynamicObject) getModel().getValue(COSTACCOUNT);
    }

    /** The id of the card's cost org: the given one, else the cost account's org; null without both. */
    protected Long getCalorg() {
        Object param = getView().getFormShowParameter().getCustomParam(CALORG);
        if (param != null && !param.toString().isEmpty()) {
            return Long.valueOf(param.toString());
        }
        DynamicObject calOrg = (DynamicObject) getModel().getValue(CALORG);
        if (calOrg != null) {
            return calOrg.getLong("id");
        }
        DynamicObject costAccount = getCostAccount();
        return costAccount == null ? null : costAccount.getLong("calorg.id");
    }
}
