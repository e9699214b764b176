/*
 * Group-reduce step that turns each group of balance rows into unsaved cost adjustment bills and
 * then persists them. For every row, reduce records the balance id and makes sure a bill exists
 * for the row's business type and bill type pair. It then calls calculateEntry to append an entry,
 * plus cost element detail rows when the cost account uses them. After all rows are read, the
 * bills and balance ids go to ExceExportOperationFunc.saveAndAudit, and each error it returns is
 * emitted as one result row.
 */
package kd.fi.cal.formplugin.summary.newplugin.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;

public class ExceCostEntryFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    private Long costaccountid;
    private String sumType;
    private Long periodId;

    private RowMeta resultMeta;

    public ExceCostEntryFunc(RowMeta rowMeta, RowMeta resultMeta, Long costaccountid, String sumType, Long periodId) {
        this.rowMeta = rowMeta;
        this.costaccountid = costaccountid;
        this.sumType = sumType;
        this.periodId = periodId;
        this.resultMeta = resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        Map<String, DynamicObject> costAdjustBillMap = new HashMap<>();

        Set<Long> balanceIds = new HashSet<>();
        for (RowX row : iterable) {
            String bizType = row.getString(rowMeta.getFieldIndex("biztype"));
            Long billType = row.getLong(rowMeta.getFieldIndex("billtype"));

            balanceIds.add(row.getLong(rowMeta.getFieldIndex("id")));

            // Bill key: business type A with bill type 100 gives "A_100", and a null business type
            // gives "null_100".
            String typeKey = bizType + "_" + billType;
            // 相同业务类型和单据类型的数据合并到同一张成本调整单里面

            if (!costAdjustBillMap.containsKey(typeKey)) {
                DynamicObject costAdjustBill;
                // When the cost account setting returns true, the bill is built as
                // cal_costadjust_subentity, otherwise as cal_costadjustbill. The same check later
                // decides whether calculateEntry adds detail rows.
                if (ExceCostHelper.getCostElementByCostAccount(this.costaccountid)) {
                    costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
                } else {
                    costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
                }
                if (!costAdjustBillMap.containsKey(typeKey)) {
                    costAdjustBillMap.put(typeKey, costAdjustBill);
                }
            }

            // Must come after the bill is put in the map, because calculateEntry fetches the bill
            // by the same key and uses it without a null check.
            calculateEntry(costAdjustBillMap, row);

        }

        // 调用成本调整单保存和审核
        ExceExportOperationFunc exceExportFunc = new ExceExportOperationFunc(costaccountid, sumType);
        // The returned map holds at most one entry, keyed by the cost account id, and only when an
        // audit reported failures. An empty map emits no rows.
        Map<String, String> errMap = exceExportFunc.saveAndAudit(new ArrayList<>(balanceIds), costAdjustBillMap.values().stream().collect(Collectors.toList()));

        for (Map.Entry<String, String> entry : errMap.entrySet()) {
            // Error rows reuse the material columns: the key (the cost account id) goes in
            // materialnumber and the message in materialname, and the other fields stay unset.
            RowX result = new RowX(resultMeta.getFieldCount());
            result.set(resultMeta.getFieldIndex("materialnumber"), entry.getKey());
            result.set(resultMeta.getFieldIndex("materialname"), entry.getValue());
            collector.collect(result);
        }
    }

    /**
     * Adds the balance's entry (its dimensions, adjustment = its share of the adjusted amount less its
     * end cost) to the bill of its type; a bill's first entry fills its header.
     */
    private void calculateEntry(Map<String, DynamicObject> costAdjustBillMap, RowX rowX) {
        Long billType = rowX.getLong(rowMeta.getFieldIndex("billtype"));
        DynamicObject bill = costAdjustBillMap.get(rowX.getString(rowMeta.getFieldIndex("biztype")) + "_" + billType);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Header fields are filled only while the bill has no entries, so the cost account query
        // and the bill number generation run once per bill.
        if (entries.isEmpty()) {
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calpolicy.currency as currency",
                    new QFilter("id", "=", costaccountid).toArray());
            bill.set("billno", "QMYE-" + new IDGenerator("cal_costadjustbill").getId());
            bill.set("billtype", billType);
            bill.set("biztype", rowX.getString(rowMeta.getFieldIndex("biztype")));
            bill.set("costaccount", costaccountid);
            bill.set("calorg", account.getLong("calorg"));
            bill.set("currency", account.getLong("currency"));
            bill.set("period", periodId);
            bill.set("bookdate", TimeServiceHelper.now());
            bill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
            bill.set("billstatus", "A");
            bill.set("calstatus", "A");
        }
        DynamicObject entry = entries.addNew();
        // Copies every input field that the entry type also defines, skipping id because ids are
        // assigned later by the save step.
        for (String field : rowMeta.getFieldNames()) {
            if (!"id".equals(field) && entry.getDataEntityType().getProperty(field) != null) {
                entry.set(field, rowX.get(rowMeta.getFieldIndex(field)));
            }
        }
        // Adjustment is the target amount minus the current end cost, with a missing cost counting
        // as zero: afteramount 150.00 with end cost 120.00 gives adjustamt 30.00. afteramount is
        // cast directly, so it must be a non-null BigDecimal.
        BigDecimal cost = (BigDecimal) DataType.BigDecimalType.convert(rowX.get(rowMeta.getFieldIndex("periodendactualcost")));
        entry.set("adjustamt", ((BigDecimal) rowX.get(rowMeta.getFieldIndex("afteramount"))).subtract(cost == null ? BigDecimal.ZERO : cost));
        if (ExceCostHelper.getCostElementByCostAccount(this.costaccountid)) {
            // Splits this entry's adjustamt across the cost elements listed for this balance in
            // the row's tag field.
            new ExceCostDetailFunc().createDetail(entry, rowX.getString(rowMeta.getFieldIndex("tag")), rowX.getLong(rowMeta.getFieldIndex("id")));
        }
    }



    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
