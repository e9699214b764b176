/*
 * When the home-page system parameter is on, this plugin counts the cost record rows that match a
 * filter and shows that count in a label. The filter is built from the card's cost account and
 * calculation organization. Clicking the label opens the cost record list in a new main tab with
 * the same filter. Both the count and the list take their conditions from getFilter, so the number
 * shown and the rows listed follow the same rules.
 */
package kd.fi.cal.formplugin.home;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 *
 * 消耗成本异常单据处理
 */
public class HandleExpCostPlugin extends CardHomePlugin {

	/**
	 * Key of the label control. It is used both to register the click listener and to write the
	 * count, so the click handler fires for this label.
	 */
	private String TOBEPROCESSEDCNT = "tobeprocessedcnt";


	@Override
	public void afterCreateNewData(EventObject e) {
		// When the parameter is off, nothing is queried and the label keeps the text it was
		// designed with.
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENABLE_HOME_PAGE)) {
			return;
		}
		DynamicObject costAccount = getCostAccount();
		// With no cost account there is nothing to filter on, so the label is left unset.
		if (costAccount != null) {
			initValue(costAccount);
		}
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		addClickListeners(TOBEPROCESSEDCNT);

	}

	private void initValue(DynamicObject costAccount) {
		QFilter filters = getFilter(costAccount);
		// Only ids are fetched. The count is the size of the returned collection, so every
		// matching row is loaded in order to count it.
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", "id", filters.toArray());
		int count = costRecords.size();
		Label label = this.getView().getControl(TOBEPROCESSEDCNT);
		label.setText(String.valueOf(count));
	}

	private QFilter getFilter(DynamicObject costAccount) {
		// The current period is looked up by the cost account id and can be null.
		DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
		// A row matches only if all of these conditions hold: calculation bill type "IN", entry
		// ispresent "0", one of three fixed bill types, unit actual cost at most zero, and not
		// split-created. For example, a cost of 0 or -5 matches, while 0.01 does not.
		QFilter q  =  new QFilter(COSTACCOUNT, "=", costAccount.getPkValue())
				.and(new QFilter(CALORG, "=", getCalorg()))
				.and(new QFilter("calbilltype", "=", "IN"))
				.and(new QFilter("entry.ispresent", "=", "0"))
				.and(new QFilter("billtype", "in", new Long[]{366348248593474560L, 366342412236234752L, 697678838297318400L}))
				.and(new QFilter("entry.unitactualcost", "<=", BigDecimal.ZERO))
				.and(new QFilter("issplitcreate","=","0"));
		// Without a current period, no period or book-date limits are added, so rows from any
		// period are counted.
		if(currPeriod!=null){
			q.and(new QFilter("period", "=", currPeriod.getPkValue()));
			q.and(new QFilter("bookdate", "<=", currPeriod.getDate("enddate")));
			q.and(new QFilter("bookdate", ">=", currPeriod.getDate("begindate")));
		}
		return q;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENABLE_HOME_PAGE)) {
			return;
		}
		// The cost account is checked again on click, because the label can be clicked while no
		// account is filled in.
		if(getCostAccount()==null){
			getView().showTipNotification(ResManager.loadKDString("请填写成本账簿。","HandleExpCostPlugin_0","fi-cal-formplugin", new Object[0]));
			return;
		}
		showCostRecordListWithFilter();
	}

	private void showCostRecordListWithFilter() {
		DynamicObject costAccountObj = getCostAccount();
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("cal_costrecord_subentity");
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		QFilter filters = getFilter(costAccountObj);
		// These custom parameters pass a source marker, the cost account, the organization and the
		// serialized filter, so the opened list can apply the same conditions as the count.
		para.setCustomParam("source","CalHandleExpCostPlugin");
		para.setCustomParam("costaccount", costAccountObj.getPkValue());
		para.setCustomParam("calorg", getCalorg());
		para.setCustomParam("filter", filters.toSerializedString());
		getView().showForm(para);
	}

}
