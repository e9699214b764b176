/*
 * Runs a cost-account form: when the accounting organization, accounting system, book type or
 * pricing policy changes, it clears or recomputes the fields that depend on it. Before each
 * base-data picker opens, it narrows the list by the current form values. The account cost type is
 * copied from the book type's group cost type and becomes D when that value is B and the
 * organization is a leaf in the chosen system; the result then sets the divide basis and limits
 * its picker. Saving spans two hooks: beforeDoOperation puts a generated key on the operation, and
 * afterDoOperation uses that key to read range ids from the app cache and open a range list. That
 * list's close callback throws while any listed range is not in status C.
 */
package kd.fi.cal.formplugin.base;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.OrgHelper;

public class CostAccountPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeQuickAddNewListener {
    public static final String COSTTYPE_KEY = "costtype";
    public static final String CALPOLICY_KEY = "calpolicy";
    private static final String BOOK_TYPE = "booktype";
    private static final String DIVIDE_BASIS = "dividebasis";
    private static final String ACCOUNT_COSTTYPE = "accountcosttype";

    /**
     * Group cost type value that triggers the leaf check, the forced divide basis and the
     * restricted divide-basis picker; reSetGroupType may replace it with D.
     */
    private static final String ACCOUNT_COST_TYPEVALUE = "B";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            // 核算组织
            this.calOrgChanged();
        } else if (CALPOLICY_KEY.equals(key)) {
            // 计价政策
            this.calEnableCalPolicyChanged();
        } else if (BOOK_TYPE.equals(key)) {
            bookTypeChanged();
        } else if ("calsystem".equals(key)) {
            // The book type is cleared between beginInit and endInit, so it is set as
            // initialization rather than as a user edit, and the view is then refreshed by hand.
            // reSetGroupType then finds no book type and leaves the account cost type empty.
            getModel().beginInit();
            getModel().setValue(BOOK_TYPE, null);
            getView().updateView(BOOK_TYPE);
            getModel().endInit();
            reSetGroupType();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Presets the book type on a new record only when both organization and system are already
        // filled.
        setBookTypeByCalOrgId();
        Object groupType = getModel().getValue(ACCOUNT_COSTTYPE);
        // The account cost type is derived only when it is still empty, so a value already set
        // when the record was created is kept.
        if (groupType == null || StringUtils.isEmpty((String) groupType)) {
            reSetGroupType();
        }
    }

    /**
     * 根据账簿类型的账簿组成本类型带回成本组织类型；为B且核算组织在核算体系中为叶子节点时，改为D
     **/
    private void reSetGroupType() {
        // Clearing first means every early return below leaves the field empty rather than holding
        // a value from an earlier book type.
        getModel().setValue(ACCOUNT_COSTTYPE, "");
        Object bookTypeObj = getModel().getValue(BOOK_TYPE);
        if (bookTypeObj == null) {
            return;
        }
        String groupType = ((DynamicObject) bookTypeObj).getString("groupcosttype");
        // Trace: group cost type B and a leaf organization gives D; B and a non-leaf organization
        // stays B; any other value such as A is copied unchanged; B with organization or system
        // missing returns early and stays empty.
        if (ACCOUNT_COST_TYPEVALUE.equals(groupType)) {
            Object calOrgObj = getModel().getValue("calorg");
            Object calSystemObj = getModel().getValue("calsystem");
            if (calOrgObj == null || calSystemObj == null) {
                return;
            }
            Boolean isLeaf = OrgHelper.isOrgLeafNode(((DynamicObject) calOrgObj).getLong("id"),
                ((DynamicObject) calSystemObj).getLong("id"));
            if (isLeaf) {
                groupType = "D";
            }
        }
        getModel().setValue(ACCOUNT_COSTTYPE, groupType);

    }

    private void bookTypeChanged() {
        // The leaf check in reSetGroupType needs the system, so editing the book type without one
        // raises a business error asking to choose it first.
        if (getModel().getValue("calsystem") == null) {
            throw new KDBizException(
                ResManager.loadKDString("请先选择核算体系。", "CostAccountPlugin_2", "fi-cal-formplugin", new Object[0]));
        }
        reSetGroupType();

        // After reSetGroupType, the field holds a string that may be empty.
        Object accountcosttypeObj = getModel().getValue(ACCOUNT_COSTTYPE);
        if (accountcosttypeObj == null) {
            return;
        }
        String accountcosttype = String.valueOf(accountcosttypeObj);
        // Only B, which reSetGroupType keeps only for non-leaf organizations, sets the divide
        // basis to 5; D or an empty value leaves it unchanged.
        if (!StringUtils.isEmpty(accountcosttype) && ACCOUNT_COST_TYPEVALUE.equals(accountcosttype)) {
            getModel().setValue(DIVIDE_BASIS, 5);
        }

    }

    private void calOrgChanged() {
        // With the system now null, setBookTypeByCalOrgId returns without changing anything, and
        // reSetGroupType cannot run the leaf check, so a B group type gives an empty account cost
        // type.
        getModel().setValue("calsystem", null);
        setBookTypeByCalOrgId();
        reSetGroupType();
    }

    /**
     * Both organization and system are required; a leaf organization leaves the book type as it
     * is, and only a non-leaf one is given the fixed book type id.
     */
    private void setBookTypeByCalOrgId() {
        Object calOrgObj = getModel().getValue("calorg");
        Object calSystemObj = getModel().getValue("calsystem");
        if (calOrgObj == null || calSystemObj == null) {
            return;
        }
        Boolean isLeaf = OrgHelper.isOrgLeafNode(((DynamicObject) calOrgObj).getLong("id"),
            ((DynamicObject) calSystemObj).getLong("id"));

        if (!isLeaf) {
            getModel().setValue(BOOK_TYPE, 1976906326638655488L);
        }
    }

    private void calEnableCalPolicyChanged() {
        // The cost type picker filters by the policy's currency, so a new policy clears the cost
        // type chosen under the old one.
        getModel().setValue(COSTTYPE_KEY, null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Picker filtering is attached to six fields, and quick add-new handling to the book type
        // field.
        addF7Listener(this, "calorg", "calsystem", COSTTYPE_KEY, CALPOLICY_KEY, DIVIDE_BASIS, BOOK_TYPE);
        BasedataEdit edit = this.getControl(BOOK_TYPE);
        edit.addBeforeQuickAddNewListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calsystem".equals(key)) {
            beforeF7Select4CalSystem(e);
        } else if (COSTTYPE_KEY.equals(key)) {
            beforeF7Select4CostType(e);
        } else if (DIVIDE_BASIS.equals(key)) {
            beforeF7SelectDividebasis(e);
        } else if (BOOK_TYPE.equals(key)) {
            // The book type list is narrowed only when both organization and system are set and
            // the organization is not a leaf; it then shows only group cost type B, the value
            // reSetGroupType keeps for such organizations.
            Object calOrgObj = getModel().getValue("calorg");
            Object calSystemObj = getModel().getValue("calsystem");
            if (calOrgObj == null || calSystemObj == null) {
                return;
            }
            Boolean isLeaf = OrgHelper.isOrgLeafNode(((DynamicObject) calOrgObj).getLong("id"),
                ((DynamicObject) calSystemObj).getLong("id"));

            if (!isLeaf) {
                QFilter q = new QFilter("groupcosttype", "=", "B");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            }
        }

    }

    private void beforeF7SelectDividebasis(BeforeF7SelectEvent e) {
        Object accountcosttypeObj = getModel().getValue(ACCOUNT_COSTTYPE);
        if (accountcosttypeObj == null) {
            return;
        }
        String accountcosttype = String.valueOf(accountcosttypeObj);
        if (!StringUtils.isEmpty(accountcosttype) && ACCOUNT_COST_TYPEVALUE.equals(accountcosttype)) {
            // With account cost type B, the divide basis list is reduced to id 5, the same value
            // bookTypeChanged writes.
            QFilter q = new QFilter("id", "=", 5);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    private void beforeF7Select4CalSystem(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        // Filter used when no organization is chosen: it selects by id -1.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            // Finds accounting systems that list this organization in bizorgentry.bizacctorg and
            // have enable "1" and status "C". Their ids become an "in" filter; if none match, the
            // set is empty.
            q = new QFilter("bizorgentry.bizacctorg", "=", calOrg.get("id"));
            q.and("enable", "=", "1");
            q.and("status", "=", "C");
            DynamicObjectCollection accountSyses =
                QueryServiceHelper.query("bd_accountingsys", "id", q.toArray());
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject accountSys : accountSyses) {
                ids.add(accountSys.getLong("id"));
            }
            q = new QFilter("id", "in", ids);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    private void beforeF7Select4CostType(BeforeF7SelectEvent e) {
        DynamicObject calPolicy = (DynamicObject) this.getModel().getValue(CALPOLICY_KEY);
        // Lists only cost types of type "0", limits them to the policy's currency when a policy is
        // chosen, and always excludes one fixed id.
        QFilter q = new QFilter("type", "=", "0");
        if (calPolicy != null) {
            q.and(new QFilter("currency.id", "=", calPolicy.getDynamicObject("currency").get("id")));
        }
        q.and("id", "<>", 957770985921275904L);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 为指定的F7字段注册选择前监听
     *
     * @param form 监听者
     * @param f7Name F7字段标识
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Fields with no control on the form are skipped.
        for (String name : f7Name) {
            BasedataEdit f7 = this.getControl(name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }

        }

    }

    public String getMainEntityName() {
        return "cal_bd_costaccount";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String op = e.getOperateKey();
        if ("save".equals(op) && e.getOperationResult().isSuccess()) {
            // The key was set by beforeDoOperation on the same operation, and the cal app cache
            // holds a comma-separated id string under it.
            String randomid = ((FormOperate)e.getSource()).getOption().getVariableValue("randomid");
            String calRangeIds = AppCache.get("cal").get(randomid, String.class);
            if (!StringUtils.isEmpty(calRangeIds)) {
                // The ids are kept in the page cache so closedCallBack can check them again after
                // the range list closes.
                this.getPageCache().put("calrangeids", calRangeIds);
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cal_bd_calrange");
                String[] idArray = calRangeIds.split(",");
                Set<Long> rangeIdSet = new HashSet<>(idArray.length);
                // Example: "101,,102" gives {101, 102}; empty pieces are skipped, and a
                // non-numeric piece makes parseLong throw.
                for (String id : idArray) {
                    if (StringUtils.isEmpty(id)) {
                        continue;
                    }
                    rangeIdSet.add(Long.parseLong(id));
                }
                // 获取主单据的核算组织
                DynamicObject calOrgObj = (DynamicObject)getModel().getValue("calorg");
                if (calOrgObj != null) {
                    showParameter.getShowParameter().setCustomParam("headcalorgid", calOrgObj.getPkValue());
                }
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", rangeIdSet));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCloseCallBack(new CloseCallBack(this, "save_calrange"));
                showParameter.getShowParameter().setShowTitle(false);
                showParameter.getShowParameter().setCustomParam("calrange_ids", calRangeIds);
                showParameter.getShowParameter()
                    .setCaption(ResManager.loadKDString("核算范围（请逐个重新维护划分依据后审核）", "CostAccountPlugin_0",
                        "fi-cal-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
            }
            // The cache entry is removed after every successful save, whether or not any ids were
            // found.
            AppCache.get("cal").remove(randomid);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opName = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equals(opName)) {
            // A new id from the database sequence, turned into a string, acts as the cache key for
            // this save.
            String randomid = String.valueOf(DB.genLongId("t_cal_costaccount"));
            ((FormOperate)args.getSource()).getOption().setVariableValue("randomid", randomid);

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Parses the saved ids the same way and throws a business error while any of those ranges
        // is not in status C, asking the user to finish editing and auditing them before leaving.
        if ("save_calrange".equals(e.getActionId())) {
            String calRangeIds = this.getPageCache().get("calrangeids");
            if (!StringUtils.isEmpty(calRangeIds)) {
                String[] idArray = calRangeIds.split(",");
                Set<Long> rangeIdSet = new HashSet<>(idArray.length);
                for (String id : idArray) {
                    if (StringUtils.isEmpty(id)) {
                        continue;
                    }
                    rangeIdSet.add(Long.parseLong(id));
                }

                QFilter q = new QFilter("id", "in", rangeIdSet);
                q.and("status", "<>", "C");
                if (QueryServiceHelper.exists("cal_bd_calrange", q.toArray())) {
                    throw new KDBizException(ResManager.loadKDString(
                        "该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出。", "CostAccountPlugin_1", "fi-cal-formplugin",
                        new Object[0]));
                }
            }

        }

    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        Control c = (Control)e.getSource();
        // 账簿类型快速新增以模态窗口打开
        if (BOOK_TYPE.equals(c.getKey())) {
            // Quick add-new on the book type opens as a modal window.
            e.getShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        }
    }

}
