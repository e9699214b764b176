/*
 * Group-reduce step that keeps one row per balance id and spreads the group's adjusted amount over
 * those balances in proportion to end quantity. It emits the rows in the same layout it receives.
 */
package kd.fi.cal.formplugin.summary.newplugin.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ExceCostGroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    public ExceCostGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 一个余额一行（核算要素时页面行按明细重复列出余额）；页面行的调整后金额按期末数量分摊到各余额，尾差归最后一行
        Map<Object, RowX> balances = new LinkedHashMap<>();
        int idIndex = rowMeta.getFieldIndex("id");
        // putIfAbsent keeps the first row seen for each id, and the LinkedHashMap preserves
        // arrival order, which fixes which balance ends up last.
        iterable.forEach(row -> balances.putIfAbsent(row.get(idIndex), row));
        List<RowX> rows = new ArrayList<>(balances.values());
        int qtyIndex = rowMeta.getFieldIndex("periodendqty");
        int amtIndex = rowMeta.getFieldIndex("afteramount");
        BigDecimal totalQty = BigDecimal.ZERO;
        for (RowX row : rows) {
            totalQty = totalQty.add(decimal(row.get(qtyIndex)));
        }
        BigDecimal afterAmount = decimal(rows.get(0).get(amtIndex));
        BigDecimal rest = afterAmount;
        for (int i = 0; i < rows.size(); i++) {
            RowX row = rows.get(i);
            // Shares round to two places with HALF_UP: 100.00 over quantities 1, 1, 1 gives 33.33,
            // 33.33, then 33.34. A zero total quantity gives zero to all but the last row, which
            // receives the whole amount.
            BigDecimal share = i == rows.size() - 1 ? rest : totalQty.signum() == 0 ? BigDecimal.ZERO
                    : afterAmount.multiply(decimal(row.get(qtyIndex))).divide(totalQty, 2, RoundingMode.HALF_UP);
            rest = rest.subtract(share);
            row.set(amtIndex, share);
            collector.collect(row);
        }
    }

    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
