// Stand-in of the platform type kd.bos.mvc.list.ListView, written from this module's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListSelectedRow;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An open list of one entity: list plug-ins, the bill list "billlistap", the filter container
 * (common filter columns with their combo items, chosen values, search) and the selected rows.
 */
public class ListView extends FormView {
    private final List<String> columnNames;
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private Map<String, List<Object>> searchValues = new LinkedHashMap<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Object> selectedPks = new ArrayList<>();
    private List<CommonFilterColumn> columns = new ArrayList<>();
    private boolean newFilter;

    public ListView(ListShowParameter parameter, FormMeta meta, FormView parent, List<String> columnNames) {
        super(parameter, meta, parent, false);
        this.columnNames = columnNames.isEmpty() && meta != null ? meta.getFilterColumns() : columnNames;
    }

    @Override
    public void open() {
        act(() -> {
            EventObject e = new EventObject(this);
            SetFilterContainerFlatEvent flat = new SetFilterContainerFlatEvent(this);
            listPlugins().forEach(p -> p.filterContainerSetFlat(flat));
            newFilter = flat.isNewFilter();
            plugins.forEach(p -> p.afterCreateNewData(e));
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
            initFilterContainer();
            return null;
        });
    }

    @Override
    protected List<String> pluginNames() {
        return meta == null ? List.of() : meta.getListPlugins();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** Builds the common filter columns (filterColumnSetFilter, combo items) and fires filterContainerInit. */
    private void initFilterContainer() {
        List<CommonFilterColumn> cols = new ArrayList<>();
        for (String name : columnNames) {
            CommonFilterColumn col = new CommonFilterColumn(name);
            FilterColumnSetFilterEvent ev = new FilterColumnSetFilterEvent(this, name, filterValues);
            listPlugins().forEach(p -> p.filterColumnSetFilter(ev));
            String root = name.split("\\.")[0];
            if (meta != null && "basedata".equals(meta.getFieldType(root))) {
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query(meta.getFieldRef(root), "id,name",
                    ev.getCustomQFilters().toArray(new QFilter[0]), ev.getOrderBy())) {
                    items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
                }
                col.setComboItems(items);
            }
            cols.add(col);
        }
        columns = cols;
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, new ArrayList<FilterColumn>(cols)));
        listPlugins().forEach(p -> p.filterContainerInit(args));
        for (CommonFilterColumn col : cols) {
            if (col.getDefaultValue() != null) {
                putValue(col.getFieldName(), List.of(col.getDefaultValue()));
            }
        }
    }

    private void putValue(String field, List<Object> values) {
        filterValues.put(field, values);
        String root = field.split("\\.")[0];
        if (!root.equals(field)) {
            controlFilters.setFilter(root + ".id", values);
        }
    }

    // ---- platform side ----

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key) : super.createControl(key);
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The ids chosen in the filter column of the list entity's main org. */
    public List<Long> getSelectedMainOrgIds() {
        String mainOrg = EntityMetadataCache.getDataEntityType(getBillFormId()).getMainOrg();
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<String, List<Object>> en : filterValues.entrySet()) {
            if (mainOrg != null && en.getKey().startsWith(mainOrg + ".")) {
                en.getValue().forEach(v -> ids.add(Long.valueOf(String.valueOf(v))));
            }
        }
        return ids;
    }

    @Override
    protected DynamicObject[] operationData() {
        DynamicObject[] data = new DynamicObject[selectedPks.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = BusinessDataServiceHelper.loadSingle(selectedPks.get(i), getBillFormId());
        }
        return data;
    }

    @Override
    protected String entityNumber() {
        return getBillFormId();
    }

    // ---- the user's actions ----

    /**
     * Picks values in a filter field (ids for base-data columns). A pick in a filter column sets the
     * container up again and searches, in the same action.
     */
    public void setFilterValue(String field, Object... values) {
        act(() -> {
            putValue(field, new ArrayList<>(Arrays.asList(values)));
            if (columnNames.contains(field)) {
                initFilterContainer();
                search();
            }
            return null;
        });
    }

    /**
     * The search button: filterContainerSearchClick may drop conditions, which then leave the panel;
     * returns the ids shown.
     */
    public List<Object> search() {
        return act(() -> {
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new LinkedHashMap<>(filterValues));
            listPlugins().forEach(p -> p.filterContainerSearchClick(args));
            searchValues = args.getFilterValues();
            filterValues.keySet().retainAll(searchValues.keySet());
            return getRowIds();
        });
    }

    /** The ids of the rows the list shows: its filter parameter, link pks and the last search. */
    public List<Object> getRowIds() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> en : searchValues.entrySet()) {
            String root = en.getKey().split("\\.")[0];
            boolean column = columnNames.contains(en.getKey()) && meta != null && "basedata".equals(meta.getFieldType(root));
            List<Object> values = new ArrayList<>();
            for (Object v : en.getValue()) {
                values.add(column && String.valueOf(v).matches("-?\\d+") ? Long.valueOf(String.valueOf(v)) : v);
            }
            filters.add(new QFilter(column ? root : en.getKey(), "in", values));
        }
        return queryIds((ListShowParameter) parameter, filters);
    }

    /** The ids a list opened with this parameter shows (also what an F7 picker offers). */
    public static List<Object> queryIds(ListShowParameter p, List<QFilter> extra) {
        List<QFilter> filters = new ArrayList<>(extra);
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        filters.addAll(p.getListFilterParameter().getQFilters());
        if (!p.getLinkQueryPkIdCollection().getPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", p.getLinkQueryPkIdCollection().getPkIds()));
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(p.getBillFormId(), "id", filters.toArray(new QFilter[0]),
            p.getListFilterParameter().getOrderBy())) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public void selectRows(Object... pks) {
        selectedPks.clear();
        selectedPks.addAll(Arrays.asList(pks));
        BillList list = getControl("billlistap");
        list.setCurrentSelectedRowInfo(pks.length == 0 ? null : new ListSelectedRow(pks[0]));
    }

    /** Clicks a hyperlink cell of the row with this pk; returns the args (cancelled or not). */
    public HyperLinkClickArgs hyperlink(String field, Object pk) {
        return act(() -> {
            selectRows(pk);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), field, 0));
            listPlugins().forEach(p -> p.billListHyperLinkClick(args));
            return args;
        });
    }

    /** Opens the picker of a filter field; returns the event with the filters the plug-ins added. */
    public BeforeFilterF7SelectEvent filterF7(String field) {
        return act(() -> {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field);
            listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
            return e;
        });
    }

    /** Offers compare types for a list column; returns the ids the plug-ins kept. */
    public List<String> compareTypes(String listFieldKey, String... typeIds) {
        return act(() -> {
            List<CompareType> types = new ArrayList<>();
            for (String id : typeIds) {
                types.add(new CompareType(id));
            }
            ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(this, listFieldKey, types);
            listPlugins().forEach(p -> p.listColumnCompareTypesSet(e));
            List<String> kept = new ArrayList<>();
            e.getListColumnCompareTypes().forEach(t -> kept.add(t.getId()));
            return kept;
        });
    }

    public List<CommonFilterColumn> getFilterColumns() {
        return columns;
    }

    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getSearchValues() {
        return searchValues;
    }

    /** What filterContainerSetFlat decided (false: the plain filter panel is kept). */
    public boolean isNewFilter() {
        return newFilter;
    }
}
