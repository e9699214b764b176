/*
 * List plugin for accounting organizations and their linked cost accounts. It keeps the
 * cost-account filter in step with the selected org. filterContainerInit compares the current org
 * selection with values kept in the page cache ("cal_orgid", "cal_allOrg") and sets orgClick when
 * the org changes. A change, or the first init, sets the cost-account filter's default to its
 * first option, and a later search drops the "costaccount.id" custom filter. afterBindData writes
 * the first cached values. Cost account and org lookups are limited to the org chosen in the
 * filter or to the orgs the user may access.
 */
package kd.fi.cal.formplugin.base;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.constant.CalPeriodCustomCompareConst;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.FilterContainerUtil;

/**
 *
 * 核算组织关联的账簿列表插件
 *
 **/

public class CalOrgAcctLinkListPlugin extends AbstractListPlugin {

    /**
     * Set true when filterContainerInit sees a different org; once set, it is cleared only when
     * both the current and the cached selection are "all orgs".
     */
    private boolean orgClick = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Marks the first filter-container init; filterContainerInit reads it and then resets it
        // to "false".
        getPageCache().put("cal_isinit", "true");
    }

    @Override
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // true:舍弃普通过滤界面 false:不舍弃普通过滤界面
        args.setNewFilter(false);
        super.filterContainerSetFlat(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 如果是成本账簿的字段，按核算组织过滤
        if (getCostAcctFilterName().equals(args.getFieldName())) {
            args.addCustomQFilter(getCostAccountFilterByOrg(args));
            // Lists main accounts first, then enabled ones.
            args.setOrderBy("ismainaccount desc,enable desc");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (orgClick) {
            // After an org change, an old cost-account id filter would point at another org's
            // account, so it is removed before the search.
            FilterContainerUtil.deleteCustomFilter(args, "costaccount.id");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        boolean isInit = "true".equals(getPageCache().get("cal_isinit"));

        ControlFilters filters = getControlFilters();
        if (filters != null) {
            List<Object> orgValues = filters.getFilter("calorg.id");
            // 获取多组织控件的取值
            List<Object> orgIdValues = filters.getFilter("org.id");
            if (orgIdValues != null && !orgIdValues.isEmpty())
                orgValues = orgIdValues;
            boolean orgNotNull = orgValues != null && orgValues.size() > 0;
            String oldOrgId = getPageCache().get("cal_orgid");
            Object orgId = "";
            if (orgNotNull)
                orgId = orgValues.get(0);
            // On the first init the cached id is null, so any org counts as a change.
            if (!orgId.toString().equals(oldOrgId))
                orgClick = true;
            // "All orgs" means several orgs or none; e.g. [100, 200] gives orgId "100" and
            // isAllOrg true, and if the cache also says true, orgClick is cleared.
            Boolean isAllOrg = (orgValues != null && orgValues.size() > 1) ||
                StringUtils.isEmpty(orgId.toString());
            boolean oldIsAllOrg = Boolean.parseBoolean(getPageCache().get("cal_allOrg"));
            if (isAllOrg && oldIsAllOrg)
                orgClick = false;
            getPageCache().put("cal_orgid", orgId.toString());
            getPageCache().put("cal_allOrg", isAllOrg.toString());
        }

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The default is set only on the first init or after an org change, so a user's own
            // account choice otherwise stays.
            if (getCostAcctFilterName().equals(fieldName) && (isInit || orgClick)) {
                List<ComboItem> listComItem = commonFilterColumn.getComboItems();
                if ((listComItem != null) && (listComItem.size() > 0)) {
                    commonFilterColumn.setDefaultValue(listComItem.get(0).getValue());
                }
            }
        }
        getPageCache().put("cal_isinit", "false");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // Any cost-account field is limited by calorg in the permitted orgs; any org field is
        // limited by id.
        if ("costaccount.name".equals(e.getFieldName()) || "costaccount.number".equals(e.getFieldName()) ||
            "costaccount.id".equals(e.getFieldName())) {
            e.addCustomQFilter(getCostAccountFilter());
        } else if ("calorg.name".equals(e.getFieldName()) || "calorg.number".equals(e.getFieldName()) ||
            "calorg.id".equals(e.getFieldName())) {
            e.addCustomQFilter(getCalOrgFilter());
        }
    }

    public String getCostAcctFilterName() {
        return "costaccount.number";
    }

    public String getOrgFilterName() {
        // Builds the key from the list form's main org field, e.g. "calorg" gives "calorg.number".
        String mainOrg = EntityMetadataCache.getDataEntityType(((ListView) getView()).getBillFormId()).getMainOrg();
        return mainOrg + ".number";
    }

    /**
     * 过滤器设置自定义比较类型
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("bookdate".equals(args.getListFieldKey())) {
            // 屏蔽掉自定义的比较类型
            args.getListColumnCompareTypes().removeIf(type -> CalPeriodCustomCompareConst.isCustomCompare(type.getId()));
        }
    }

    /**
     * 按过滤器中的核算组织，或用户有权限的组织过滤成本账簿字段
     */
    private QFilter getCostAccountFilterByOrg(SetFilterEvent e) {
        // 先找到过滤器的核算组织的值
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent) e;
        // Only the first selected org is used.
        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue(getOrgFilterName());
        String calorg = null;
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }

        // "1 = 1" stands as a filter that matches every row when nothing narrows it.
        QFilter filter = QFilter.of("1 = 1");
        if (StringUtils.isNotEmpty(calorg)) {
            // The org value must parse as a long.
            filter.and("calorg", "=", Long.valueOf(calorg));
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // A null or empty permission list leaves the match-all filter.
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, ((ListView)getView()).getBillFormId(), "47150e89000000ac");
            if (list != null && list.size() > 0) {
                filter = new QFilter("calorg", "in", list);
            }
        }
        return filter;
    }

    private QFilter getCostAccountFilter() {
        List<Long> list = getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("calorg", "in", list);
        }
        return q;
    }

    private QFilter getCalOrgFilter() {
        List<Long> list = getAllPermOrgs();
        QFilter q = QFilter.of("1 = 1");
        if (list != null) {
            q = new QFilter("id", "in", list);
        }
        return q;
    }

    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs = PermissionServiceHelper
                .getAllPermOrgs(userId, appInnerId, "cal_costadjust_subentity", "47150e89000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 记录当前选中的组织，供过滤容器初始化时判断组织是否变化
     */
    @Override
    public void afterBindData(EventObject e) {
        // The selection is cached before super.afterBindData, so the next filterContainerInit
        // compares against it.
        List<Long> orgValues = getSelectedMainOrgIds();
        boolean orgNotNull = orgValues != null && orgValues.size() > 0;
        Object orgId = "";
        if (orgNotNull) {
            orgId = orgValues.get(0);
        }
        Boolean isAllOrg = (orgValues != null && orgValues.size() > 1) || StringUtils.isEmpty(orgId.toString());
        getPageCache().put("cal_orgid", orgId.toString());
        getPageCache().put("cal_allOrg", isAllOrg.toString());
        super.afterBindData(e);
    }
}
