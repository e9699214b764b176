package kd.fi.cal.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * Data of the end-balance export (期末余额出单): the end balances of the active balance model and
 * the cost adjustment bills already made from them (createtype END_BAL_BILL), both carrying the
 * balance dimensions they are matched on.
 */
public class ExceCostHelper {

    private static final String ALGO_KEY = ExceCostHelper.class.getName();
    private static final String ADJUST_ENTITY = "cal_costadjust_subentity";

    /** The job-based export runs unless the database parameter "cal_exce_oldplugin" is on. */
    public static boolean newPlugin() {
        return !CalDbParamServiceHelper.getBoolean("cal_exce_oldplugin");
    }

    /** Whether the cost account's policy calculates by cost element (核算要素). */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement as costelement",
                new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("costelement");
    }

    /**
     * The fields balances and adjustments are matched on: cost account and material, plus the
     * divide-basis fields (by divide basis) or the divide-basis and costing-dimension fields
     * (detailed), as far as both the balance and the adjustment entry carry them. The flag is not
     * used.
     */
    public static Set<String> getBalDimFields(String sumType, boolean flag) {
        String cols = CommonSettingHelper.getDivideBasisStr();
        if (!SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            cols = cols + "," + CommonSettingHelper.getCalDimensionStr();
        }
        return dims(cols);
    }

    /** End balances (id, dimensions, end qty and cost) matching the filter. */
    public static DataSet buildBalanceData(QFilter filter, boolean costElement) {
        return QueryServiceHelper.queryDataSet(ALGO_KEY, balanceEntity(), balanceSelect(), filter.toArray(), null);
    }

    /** The same balances, restricted to the cost account, as an input of a job session. */
    public static OrmInput buildBalanceDataX(QFilter filter, long costaccountId) {
        return new OrmInput(ALGO_KEY, balanceEntity(), balanceSelect(),
                new QFilter[]{filter, new QFilter("costaccount", "=", costaccountId)});
    }

    /**
     * End-balance adjustment lines of the account (and period, when given): the dimensions,
     * costadjustbillid, costadjustbillno, margin (the adjusted amount) and the export flags
     * exportflag / exportflagbak (C saved-not-calculated, D submitted, E audited and calculated, else B).
     */
    public static DataSet createCostAdjust_matched_BALEND(boolean costElement, Set<String> dims, QFilter[] extraFilters,
                                                          Long costAccountId, Long periodId, boolean flag) {
        DataSet adjust = QueryServiceHelper.queryDataSet(ALGO_KEY, ADJUST_ENTITY, adjustSelect(dims, costElement),
                adjustFilters(costAccountId, extraFilters, periodId), null);
        RowMeta meta = adjust.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            fields.add(meta.getField(i));
        }
        fields.add(new Field("exportflag", DataType.StringType));
        fields.add(new Field("exportflagbak", DataType.StringType));
        List<Object[]> rows = new ArrayList<>();
        for (Row row : adjust) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < meta.getFieldCount(); i++) {
                values[i] = row.get(i);
            }
            String exportFlag = exportFlag(row.getString("billstatus"), row.getString("calstatus"));
            values[meta.getFieldCount()] = exportFlag;
            values[meta.getFieldCount() + 1] = exportFlag;
            rows.add(values);
        }
        Iterator<Object[]> it = rows.iterator();
        return Algo.create(ALGO_KEY).createDataSet(it, new RowMeta(fields.toArray(new Field[0])));
    }

    /** The same adjustment lines without the export flags (with billstatus and calstatus), as a job input. */
    public static OrmInput createCostAdjustDataX_matched_BALEND(Long costAccountId, Set<String> dims, QFilter[] extraFilters,
                                                                Long periodId, boolean flag, String sumType) {
        return new OrmInput(ALGO_KEY, ADJUST_ENTITY, adjustSelect(dims, getCostElementByCostAccount(costAccountId)),
                adjustFilters(costAccountId, extraFilters, periodId));
    }

    private static String exportFlag(String billStatus, String calStatus) {
        if ("C".equals(billStatus) && "A".equals(calStatus)) {
            return "C";
        } else if ("B".equals(billStatus) && "C".equals(calStatus)) {
            return "D";
        } else if ("C".equals(billStatus) && "C".equals(calStatus)) {
            return "E";
        }
        return "B";
    }

    private static QFilter[] adjustFilters(Long costAccountId, QFilter[] extraFilters, Long periodId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
        if (periodId != null) {
            filters.add(new QFilter("period", "=", periodId));
        }
        if (extraFilters != null) {
            filters.addAll(Arrays.asList(extraFilters));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String adjustSelect(Set<String> dims, boolean costElement) {
        Map<String, IDataEntityProperty> header = EntityMetadataCache.getDataEntityType(ADJUST_ENTITY).getFields();
        StringBuilder select = new StringBuilder("id as costadjustbillid,billno as costadjustbillno,billstatus,calstatus,");
        for (String dim : dims) {
            select.append(header.containsKey(dim) ? dim : "entryentity." + dim + " as " + dim).append(',');
        }
        select.append(costElement ? "entryentity.subentryentity.sub_adjustamt as margin" : "entryentity.adjustamt as margin");
        return select.toString();
    }

    private static String balanceEntity() {
        return CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
    }

    /** id, period, every possible dimension, end qty and cost. */
    private static String balanceSelect() {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "period"));
        fields.addAll(dims(CommonSettingHelper.getDivideBasisStr() + "," + CommonSettingHelper.getCalDimensionStr()));
        fields.add("periodendqty");
        fields.add("periodendactualcost");
        return String.join(",", fields);
    }

    /** Cost account, material and the listed fields that both the balance and the adjustment carry. */
    private static Set<String> dims(String cols) {
        Set<String> dims = new LinkedHashSet<>(Arrays.asList("costaccount", "material"));
        Map<String, IDataEntityProperty> balance = EntityMetadataCache.getDataEntityType(balanceEntity()).getFields();
        EntityType adjust = EntityMetadataCache.getDataEntityType(ADJUST_ENTITY);
        EntityType adjustEntry = EntityMetadataCache.getDataEntityType(ADJUST_ENTITY).getAllEntities().get("entryentity");
        for (String col : cols.split(",")) {
            String dim = col.trim();
            if (!dim.isEmpty() && balance.containsKey(dim)
                    && (adjust.getFields().containsKey(dim) || adjustEntry.getFields().containsKey(dim))) {
                dims.add(dim);
            }
        }
        return dims;
    }
}
