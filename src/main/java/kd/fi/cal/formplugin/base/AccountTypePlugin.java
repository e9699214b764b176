/*
 * Form plugin for an entry grid that assigns a valuation method ("accounttype") to each material
 * or material group under a header calculation range. propertyChanged routes each field change to
 * its handler. A range change copies the cost account's org and system into the header, clears
 * every row's method and narrows the method combo by book type; afterAddRow applies the same
 * narrowing to new rows. Material and material group lock each other per row, both on change and
 * on each grid bind. Editing a method on a saved record asks for confirmation and restores the old
 * value on No. Import rows get org and system ids looked up by range number.
 */
package kd.fi.cal.formplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.ReportF7Helper;

/**
 * Acts as its own F7 and grid-bind listener; the grid-bind listener is added in both
 * registerListener and beforeBindData.
 */
public class AccountTypePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Cost account property that checkCompanyAccountBookType reads.
     */
    private static final String ACCOUNT_COSTTYPE = "accountcosttype";
    /**
     * Only this exact value makes checkCompanyAccountBookType return true, which cuts the combo to
     * two methods.
     */
    private static final String ACCOUNT_COST_TYPEVALUE = "B";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The checks are independent, but one property name can match at most one of them.
        String key = e.getProperty().getName();
        if ("calrange".equals(key)) {
            calRangeChanged();
        }
        if ("material".equals(key)) {
            // Only the first change-set entry's row is used, so each change is handled as one row.
            materialChanged(e.getChangeSet()[0].getRowIndex());
        }
        if ("materialgroup".equals(key)) {
            materialGroupChanged(e.getChangeSet()[0].getRowIndex());
        }
        if ("accounttype".equals(key)) {
            accountTypeChanged(e);
        }
    }

    /**
     * 计价方法变更提示框
     */
    private void accountTypeChanged(PropertyChangedArgs e) {
        // New records take any method without a prompt.
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()))
            return;
        // 更新前的值
        String oldAccountType = (String) e.getChangeSet()[0].getOldValue();
        // The row index is turned into text so it can travel in the dialog's custom value.
        String rowIndex = String.valueOf(e.getChangeSet()[0].getRowIndex());
        // An empty old value means the method is being set for the first time, so there is nothing
        // to warn about or restore.
        if (StringUtils.isEmpty(oldAccountType))
            return;
        // The custom value packs row and old method as "row,old", e.g. row 3 with old value X
        // gives "3,X"; confirmCallBack splits it on the comma.
        getView().showConfirm(ResManager.loadKDString("计价方法设置后，请勿随意修改，如需修改，请删除相关业务单据；如需要在已有业务的情况下修改计价方法，建议联系您的服务工程师进行处理，否则有可能会造成核算数据不准确。确认修改计价方法？", "CalRangePlugin_3",
                "fi-cal-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("accountType", this), null, rowIndex + "," + oldAccountType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only No is handled; on Yes the new value simply stays.
        if (e.getResult().equals(MessageBoxResult.No)) {
            String[] params = e.getCustomVaule().split(",");
            // The restore runs inside beginInit/endInit so the model treats it as initialization
            // rather than a user edit.
            getModel().beginInit();
            // 设置更新前的值
            getModel().setValue("accounttype", params[1], Integer.parseInt(params[0]));
            getModel().endInit();
            // Refreshes that one cell so the restored value is shown.
            getView().updateView("accounttype", Integer.parseInt(params[0]));
        }
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = getControl("entry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * The material/group locks are view state only, so they are re-applied each time rows bind: a
     * filled material locks the row's group and a filled group locks its material.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        for (RowDataEntity row : e.getRows()) {
            int rowIndex = row.getRowIndex();
            DynamicObject materialGroup = (DynamicObject) getModel().getValue("materialgroup", rowIndex);
            DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
            if (material != null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"materialgroup"});
            }
            if (materialGroup != null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"material"});
            }
        }
    }

    /**
     * Mirror of materialChanged, without clearing the method: a set group locks material, and
     * clearing it unlocks material.
     */
    public void materialGroupChanged(int row) {
        DynamicObject materialGroup = (DynamicObject) getModel().getValue("materialgroup", row);
        if (materialGroup == null) {
            getView().setEnable(Boolean.TRUE, row, new String[] {"material"});
        } else {
            getView().setEnable(Boolean.FALSE, row, new String[] {"material"});
        }
    }

    public void materialChanged(int row) {
        // Clears the row's valuation method (getKey is "accounttype") before toggling the lock, so
        // every material change forces the method to be chosen again.
        getModel().setValue(getKey(), null, row);
        DynamicObject material = (DynamicObject) getModel().getValue("material", row);
        if (material == null) {
            getView().setEnable(Boolean.TRUE, row, new String[] {"materialgroup"});
        } else {
            getView().setEnable(Boolean.FALSE, row, new String[] {"materialgroup"});
        }
    }

    public void calRangeChanged() {
        DynamicObject calRange = getModel().getDataEntity().getDynamicObject("calrange");
        // With no range, org and system are cleared and the combo items are left as they were.
        if (calRange == null) {
            getModel().setValue("calorg", null);
            getModel().setValue("calsystem", null);
            return;
        }
        DynamicObject costaccount = calRange.getDynamicObject("costaccount");
        // Reloads the full cost account record by primary key so that its org, system and book
        // type fields can be read.
        costaccount = BusinessDataServiceHelper.loadSingle(costaccount.getPkValue(), "cal_bd_costaccount");
        DynamicObject calOrg = costaccount.getDynamicObject("calorg");
        DynamicObject calSystem = costaccount.getDynamicObject("calsystem");
        // Org and system are set by id taken from the reloaded cost account.
        getModel().setValue("calorg", calOrg.get("id"));
        getModel().setValue("calsystem", calSystem.get("id"));
        // 公司级账簿只能选择加权平均和标准成本，其他账簿类型可选择更多计价方法
        ComboEdit accounttypeEdit = this.getControl("accounttype");
        // Rows are cleared and the combo narrowed only when the method control exists.
        if (null != accounttypeEdit) {
            // 清除已有数据
            EntryGrid entryGrid = this.getControl("entry");
            // Values are cleared before the combo is narrowed, so no row keeps a method the new
            // book type does not allow.
            DynamicObject[] entryRows = entryGrid.getEntryData().getDataEntitys();
            if (null != entryRows && entryRows.length > 0) {
                // 逐行清除计价方法
                for (int i = 0; i < entryRows.length; i++) {
                    // Rows are cleared by position, 0 to count-1, matching the grid's row indexes.
                    getModel().setValue("accounttype", null, i);
                }
            }

            // 账簿类型等于公司级的逻辑
            boolean companyAccountFlag = checkCompanyAccountBookType(costaccount);
            this.setAccounttypeValue(companyAccountFlag, accounttypeEdit);
        }
    }

    /**
     * Builds the allowed value set and then walks AccountTypeEnum.values(), so the combo keeps the
     * enum's order rather than the set's order.
     */
    private void setAccounttypeValue(boolean companyAccountFlag, ComboEdit accounttypeEdit) {
        // 根据账簿类型获取计价方法的有效值
        Set<String> accountTypeSet = new HashSet<>(16);
        // Company-level books get two methods; any other book type gets six.
        if (companyAccountFlag) {
            accountTypeSet.add(AccountTypeEnum.ADD_AVERAGE.getValue());
            accountTypeSet.add(AccountTypeEnum.STANDARDCOST.getValue());
        } else {
            accountTypeSet.add(AccountTypeEnum.ADD_AVERAGE.getValue());
            accountTypeSet.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
            accountTypeSet.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
            accountTypeSet.add(AccountTypeEnum.STANDARDCOST.getValue());
            accountTypeSet.add(AccountTypeEnum.FIN_FOUT.getValue());
            accountTypeSet.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
        }

        List<ComboItem> propertyItems = new ArrayList<>(16);
        // Both branches add values, so the set is never empty here.
        if (accountTypeSet.size() > 0) {
            // 遍历计价方法枚举，筛选符合条件的下拉项
            for (AccountTypeEnum accountTypeEnum : AccountTypeEnum.values()) {
                if (accountTypeSet.contains(accountTypeEnum.getValue())) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(accountTypeEnum.getValue());
                    // Captions come from getDesEveryTime on each enum constant.
                    comboItem.setCaption(new LocaleString(accountTypeEnum.getDesEveryTime()));
                    comboItem.setItemVisible(true);
                    propertyItems.add(comboItem);
                }
            }
        }
        // Replaces the control's whole item list.
        accounttypeEdit.setComboItems(propertyItems);
    }

    /**
     * 判断账簿类型是否是公司级的
     */
    private boolean checkCompanyAccountBookType(DynamicObject costAccount) {
        // A null cost account counts as not company-level.
        boolean companyAccountFlag = false;
        if (costAccount != null) {
            String accountcosttype = costAccount.getString(ACCOUNT_COSTTYPE);
            if (!StringUtils.isEmpty(accountcosttype) && ACCOUNT_COST_TYPEVALUE.equals(accountcosttype)) {
                companyAccountFlag = true;
            }
        }
        return companyAccountFlag;
    }

    public void afterCreateNewData(EventObject e) {
        // A new record starts with no calculation org; it is filled when a range is chosen.
        getModel().setValue("calorg", null);
    }

    /**
     * Field key that materialChanged clears.
     */
    public String getKey() {
        return "accounttype";
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // addF7Listener skips names whose control is missing, so each field is optional.
        addF7Listener(this, new String[] {"calrange"});
        addF7Listener(this, new String[] {"material"});
        addF7Listener(this, new String[] {"materialgroup"});

        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addDataBindListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calrange".equals(key)) {
            beforeF7Select4CalRange(e);
        } else if ("material".equals(key)) {
            // Material and material-group lookups are filtered by ReportF7Helper; only the range
            // lookup is filtered here.
            ReportF7Helper.beforeF7Select4Material(e);
        } else if ("materialgroup".equals(key)) {
            ReportF7Helper.beforeF7Select4StandardMatGroup(e);
        }
    }

    private void beforeF7Select4CalRange(BeforeF7SelectEvent e) {
        List<Long> orgList = getAllPermOrgs();
        // A null list means the user may see all orgs, so the range list stays unfiltered;
        // otherwise ranges are limited to those whose headcalorg is in the permitted list.
        if (orgList != null) {
            QFilter q = new QFilter("headcalorg", "in", orgList);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7 = getControl(name);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    /**
     * Returns null when the user holds the permission for every org in the "cal" app for this
     * entity, and otherwise the permitted org ids.
     */
    public List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs =
            PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, getMainEntityName(), "47156aff000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    public String getMainEntityName() {
        // Entity used for the permission check in getAllPermOrgs.
        return "cal_bd_accounttype";
    }

    /**
     * 加载处理之后 通过计价范围设置组织和核算系统
     */
    public void initImportData(InitImportDataEventArgs e) {
        // 收集导入数据中的计价范围编码
        Set<String> numberSet = new HashSet<>(16);
        // Two passes over the same rows: collect range numbers, run one query, then write the ids
        // back.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            JSONObject calrange = (JSONObject) sourceData.get("calrange");
            // A row with the range left blank gets no org or system from it.
            if (calrange == null) {
                continue;
            }
            String number = (String) calrange.get("number");
            // The set collapses repeated numbers, so each range is queried once however many rows
            // use it.
            numberSet.add(number);
        }

        Map<String, Long> calorgNumberIdMap = new HashMap<>(16);
        Map<String, Long> calsystemNumberIdMap = new HashMap<>(16);
        QFilter filter = new QFilter("number", "in", numberSet);
        // One query reads each range's number with its cost account's org and system.
        DynamicObjectCollection calrangeColl = QueryServiceHelper.query("cal_bd_calrange", "number,costaccount.calorg,costaccount.calsystem", filter.toArray());
        for (DynamicObject calrange : calrangeColl) {
            String number = calrange.getString("number");
            Long calorgid = calrange.getLong("costaccount.calorg");
            // Both maps are keyed by range number; a number the query did not return has no entry.
            calorgNumberIdMap.put(number, calorgid);
            Long calsystemid = calrange.getLong("costaccount.calsystem");
            calsystemNumberIdMap.put(number, calsystemid);
        }

        // Second pass writes calorg_id and calsystem_id only where a lookup hit, so rows with
        // unknown numbers keep what they had.
        for (Map<String, Object> sourceData : sourceDataList) {
            JSONObject calrange = (JSONObject) sourceData.get("calrange");
            if (calrange == null) {
                continue;
            }
            String number = (String) calrange.get("number");
            Long calorgId = calorgNumberIdMap.get(number);
            if (calorgId != null) {
                sourceData.put("calorg_id", calorgId);
            }
            Long calsystemId = calsystemNumberIdMap.get(number);
            if (calsystemId != null) {
                sourceData.put("calsystem_id", calsystemId);
            }
        }
    }

    /**
     * Applies the same book-type narrowing as calRangeChanged to new rows, without clearing values
     * or touching org and system.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 公司级账簿只能选择加权平均和标准成本，其他账簿类型可选择更多计价方法
        ComboEdit accounttypeEdit = this.getControl("accounttype");
        if (null != accounttypeEdit) {
            DynamicObject calRange = getModel().getDataEntity().getDynamicObject("calrange");
            // With no range or no cost account, new rows keep the existing combo items.
            if (calRange != null) {
                DynamicObject costaccount = calRange.getDynamicObject("costaccount");
                if (costaccount != null) {
                    costaccount = BusinessDataServiceHelper.loadSingle(costaccount.getPkValue(), "cal_bd_costaccount");
                    // 账簿类型等于公司级的逻辑
                    boolean companyAccountFlag = checkCompanyAccountBookType(costaccount);
                    this.setAccounttypeValue(companyAccountFlag, accounttypeEdit);
                }
            }
        }

    }
}
