/*
 * Exercises ExpBillCostMoveAvgWeightFilter.inTimeCalFilter. The setup divides account 11 by
 * warehouse and saves range 40 with a warehouse 61 entry and range 41 with none. recent saves
 * recent cost rows, bill prepares a cost record model, and rows builds the input DataSet. kept
 * turns the result into sorted "billno:recentcost" strings. The tests compare which bill rows come
 * back, and with which recent cost, against the cost rows saved for each material.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormHost;
import kd.fi.cal.formplugin.CalTestBase;

class ExpBillCostMoveAvgWeightFilterTest extends CalTestBase {

    /**
     * Column order here must match the Object arrays built in rows.
     */
    private static final RowMeta META = new RowMeta(new Field[]{new Field("billno", DataType.StringType),
        new Field("entry.material.id", DataType.LongType), new Field("material", DataType.LongType),
        new Field("calrange", DataType.LongType), new Field("warehouse", DataType.LongType)});

    /** Account 11 divides by warehouse; range 40 has entries, range 41 has none. */
    @BeforeEach
    void accountAndRanges() {
        save("cal_commonsetting", 1L, "dividebasiscols", "warehouse");
        save("cal_bd_dividebasis", 5L, "number", "05", "name", "By warehouse", "dividebasis", "warehouse");
        save("cal_bd_costaccount", 11L, "number", "CA01", "name", "Account", "dividebasis", 5L);
        DynamicObject range = save("cal_bd_calrange", 40L, "number", "R1", "costaccount", 11L, "enable", true, "status", "C");
        range.getDynamicObjectCollection("entry").addNew().set("warehouse", 61L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{range});
        save("cal_bd_calrange", 41L, "number", "R2", "costaccount", 11L, "enable", true, "status", "C");
    }

    private static void recent(long id, long material, long range, int cost, int qty) {
        save("cal_recentcost", id, "costaccount", 11L, "material", material, "calrange", range, "warehouse", 61L,
            "recentcost", BigDecimal.valueOf(cost), "recentqty", BigDecimal.valueOf(qty));
    }

    private static IDataModel bill(String status, boolean lessPrice) {
        IDataModel model = FormHost.open("cal_costrecord_subentity").getModel();
        model.setValue("billstatus", status);
        model.setValue("islessprice", lessPrice);
        model.setValue("costaccount", 11L);
        return model;
    }

    /** Bill rows: material n in range 40 (range 0 for material 9), warehouse 61. */
    private static DataSet rows(long... materials) {
        List<Object[]> rows = new ArrayList<>();
        for (long m : materials) {
            // Material n gives billno "Mn" and material id n. Material 9 gets range 0 and every
            // other material gets range 40.
            rows.add(new Object[]{"M" + m, m, m, m == 9 ? 0L : 40L, 61L});
        }
        return Algo.create("test").createDataSet(rows.iterator(), META);
    }

    private static List<String> kept(DataSet ds) {
        List<String> kept = new ArrayList<>();
        for (Row row : ds) {
            // Cost is null where no recent cost joined. Trailing zeros are stripped so -10.00
            // prints as "-10".
            kept.add(row.getString("billno") + ":" + (row.get("recentcost") == null ? null
                : row.getBigDecimal("recentcost").stripTrailingZeros().toPlainString()));
        }
        kept.sort(null);
        return kept;
    }

    @Test
    void keepsRowsWithMissingOrInconsistentRecentCost() {
        recent(1, 1, 40, -10, 2);
        recent(2, 2, 40, 4, 1);
        recent(3, 2, 40, 6, 1);
        recent(4, 4, 40, 10, -2);
        recent(5, 5, 40, 5, 0);
        recent(6, 6, 40, 0, 0);
        recent(7, 7, 40, 0, 3);
        recent(8, 9, 41, 10, 2);
        recent(9, 3, 41, 10, -2);
        DataSet result = new ExpBillCostMoveAvgWeightFilter(bill("B", true)).inTimeCalFilter(rows(1, 2, 3, 4, 5, 6, 7, 9));
        assertEquals(List.of("M1:-10", "M3:null", "M4:10", "M5:5", "M6:0"), kept(result));
    }

    @Test
    void dimensionMissingOnRecentCostIsLeftOutOfQueryAndJoin() {
        save("cal_commonsetting", 1L, "dividebasiscols", "warehouse", "caldimensioncols", "project");
        recent(1, 1, 40, -10, 2);
        recent(2, 2, 40, 10, 2);
        DataSet result = new ExpBillCostMoveAvgWeightFilter(bill("B", true)).inTimeCalFilter(rows(1, 2));
        assertEquals(List.of("M1:-10"), kept(result));
    }

    @Test
    void otherBillsComeBackUnfiltered() {
        DataSet input = rows(1);
        assertSame(input, new ExpBillCostMoveAvgWeightFilter(bill("C", true)).inTimeCalFilter(input));
        assertSame(input, new ExpBillCostMoveAvgWeightFilter(bill("B", false)).inTimeCalFilter(input));
    }
}
