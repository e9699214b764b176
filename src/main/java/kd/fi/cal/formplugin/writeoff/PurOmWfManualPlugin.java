/*
 * Configures a manual write-off form and supplies bill query filters to the write-off service
 * through addBillFilter. When a new page is created, it defaults the org to one of the user's
 * permitted orgs and fills the date range with the current month. The org selector is limited to
 * that same permitted-org list. The toolbar buttons set the model flag "single" before an
 * operation runs, and the flag is reset after the "wfmanual" operation. addBillFilter reads org,
 * dates and supplier from the page model to build one combined filter.
 */
package kd.fi.cal.formplugin.writeoff;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

public class PurOmWfManualPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes beforeF7Select fire for "org" and beforeItemClick fire
        // for toolbar buttons.
        this.addF7Listener(this, "org");
        this.addItemClickListeners("toolbarap");
    }

    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            // A name with no matching control on the form returns null and is skipped without
            // error.
            BasedataEdit f7 = this.getControl(name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCalOrg();
        setDateRange();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        // Only "org" is handled; selectors for any other property open without extra filtering.
        switch (proName) {
            case "org": {
                beforeF7Org(e);
                break;
            }
        }
    }

    /**
     * 工具栏按钮点击事件中，对单独核销时的必填校验
     * @param evt 按钮点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("btnmanualwf".equals(key)) {
            // 校验单据类型
            DynamicObject writeOffType = (DynamicObject) getModel().getValue("writeofftype");
            // Only the first row of the write-off type's bill entry is checked, so the bill type
            // in that row alone decides whether the click is blocked.
            DynamicObjectCollection coll = writeOffType.getDynamicObjectCollection("writeoffbillentry");
            String billEntityNum = coll.get(0).getDynamicObject("writeoffbilltype").getString("number");
            if ("im_osmaterialreqoutbill".equals(billEntityNum)) {
                throw new KDBizException(ResManager.loadKDString("不允许单向核销委外采购领料单。", "PurOmWfManualPlugin_0", "fi-cal-formplugin"));
            }
            // 获取选中行
            int[] selectRows = ((EntryGrid) getView().getControl("entry_a")).getSelectRows();
            // 未选中行处理
            if (selectRows.length <= 0) {
                // Throwing here stops the button click, so "single" is left unchanged when no row
                // of entry_a is selected.
                throw new KDBizException(ResManager.loadKDString("请选择需要单向核销的委外采购入库单。", "PurOmWfManualPlugin_1", "fi-cal-formplugin"));
            }
            // 设置为是否单独核销，true单独核销，false自动核销
            getModel().beginInit();
            // Setting the flag between beginInit and endInit marks it as initialization data
            // rather than a user edit.
            getModel().setValue("single", Boolean.TRUE);
            getModel().endInit();
        } else if ("btnautowf".equals(key)) {
            // 设置为是否单独核销，true单独核销，false自动核销
            getModel().beginInit();
            // Auto write-off always clears the flag, so a leftover true from an earlier manual
            // click does not carry over.
            getModel().setValue("single", Boolean.FALSE);
            getModel().endInit();
        }
    }

    /**
     * 执行单向核销后重新初始化是否单独核销
     * @param e 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Clearing "single" after the manual operation means the next operation is not treated as
        // single unless btnmanualwf is clicked again.
        if ("wfmanual".equals(key)) {
            getModel().beginInit();
            getModel().setValue("single", Boolean.FALSE);
            getModel().endInit();
        }
    }

    private void beforeF7Org(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_puromwfmanual", "47150e89000000ac");
		// When the helper returns null, no filter is set and the org list opens unfiltered.
		if (list != null) {
            QFilter q = new QFilter("id", "in", list);// 控制可选组织的范围
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
    }

    // 获取默认成本核算组织
    private void setCalOrg() {
        // 获取当前用户
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_puromwfmanual");
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_puromwfmanual", "47150e89000000ac");
        // With no permitted orgs, the org field is left empty.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Example: a default org of 100 with permitted orgs [200, 100] selects 100; a default of
        // 300 or 0 selects 200, the first in the list.
        if (calOrgId != null && calOrgId != 0) {
            // 默认组织在有权限的组织中则使用，否则取列表第一个
            if (list.contains(calOrgId)) {
                getModel().setValue("org", calOrgId);
            } else {
                getModel().setValue("org", list.get(0));
            }
        } else {
            getModel().setValue("org", list.get(0));
        }
    }

    // 设置单据日期区间
    private void setDateRange() {
        // 日期格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 获取日期
        Calendar startDate = Calendar.getInstance();
        Calendar endDate =  Calendar.getInstance();
        // Both calendars start at the current moment and differ only in day of month; formatting
        // to yyyy-MM-dd drops the time of day.
        startDate.set(Calendar.DAY_OF_MONTH,1);
        // getActualMaximum follows the real month length, so in a 30-day month enddate is the
        // 30th, and February gives 28 or 29.
        endDate.set(Calendar.DAY_OF_MONTH,endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        getModel().setValue("startdate", sdf.format(startDate.getTime()));
        getModel().setValue("enddate", sdf.format(endDate.getTime()));
    }

    // 委外采购入库单按分录结算组织过滤，其他单据按结算组织过滤
    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // The page model arrives in pageDataMap under "model", so these values come from the page
        // that requested the filter.
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        String orgName = "";
        if ("im_ospurinbill".equals(entityNumber)) {
            // For im_ospurinbill the org is matched on the entry's settlement org; every other
            // bill type is matched on the header settleorg.
            orgName = "billentry.entrysettleorg";// 委外采购入库单分录上还有一个结算组织
        } else {
            orgName = "settleorg";
        }
        QFilter billQ = new QFilter(orgName, QCP.equals, org.getLong("id"));
        billQ.and("billstatus", QCP.equals, "C");// 已审核的单据才可以进行核销
        // The start bound is inclusive, while the end bound is exclusive and uses
        // DateUtils.getDayEndTime on enddate rather than enddate itself.
        billQ.and("bookdate", QCP.large_equals, startDate);
        billQ.and("bookdate", QCP.less_than, DateUtils.getDayEndTime(endDate));
        billQ.and("supplier", QCP.equals, supplier.getLong("id"));
        // All conditions are joined with and, so a bill must pass each of them, and the single
        // combined filter is appended to the caller's list.
        billFilters.add(billQ);
    }
}
