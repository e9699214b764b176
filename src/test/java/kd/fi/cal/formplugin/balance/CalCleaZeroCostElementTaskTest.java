/*
 * Checks that CalCleaZeroCostElementTask deletes cost-record detail rows whose actual and standard
 * costs are both zero, and zero-amount cost-adjustment details. The deletion is limited to account
 * 11, status C bills and the date window. The helpers write bills through SaveServiceHelper, count
 * the surviving details with SQL on DbStore, and hand the task its parameters as strings. With no
 * begin date, the task touches only initial records booked before the end date and leaves
 * adjustments alone.
 */
package kd.fi.cal.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DbStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

public class CalCleaZeroCostElementTaskTest extends CalTestBase {

    public static Date day(String text) {
        // java.sql.Date.valueOf reads yyyy-mm-dd as midnight in the JVM's time zone; its millis
        // are copied into a plain java.util.Date.
        return new Date(java.sql.Date.valueOf(text).getTime());
    }

    /** A cost record with one detail row per (actual, standard) pair. */
    public static void record(long id, long account, String bookdate, String status, boolean init, int... costs) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        bill.set("id", id);
        bill.set("costaccount", account);
        bill.set("bookdate", day(bookdate));
        bill.set("billstatus", status);
        bill.set("isinitbill", init);
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        // costs is read in (actual, standard) pairs, all under one entry row; an odd count throws
        // at costs[i + 1].
        for (int i = 0; i < costs.length; i += 2) {
            DynamicObject detail = entry.getDynamicObjectCollection("subentrycostelement").addNew();
            detail.set("sub_actualcost", BigDecimal.valueOf(costs[i]));
            detail.set("sub_standardcost", BigDecimal.valueOf(costs[i + 1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** Detail rows left on the cost record. */
    public static long details(long id) {
        // Joins each detail to its entry and filters on the entry's fid, so the count is the
        // details left on that bill id.
        List<Map<String, Object>> rows = DbStore.query("SELECT COUNT(*) c FROM t_cal_costrecord_detail d "
                + "JOIN t_cal_calcostrecordentry e ON e.fentryid = d.fentryid WHERE e.fid = ?", id);
        return ((Number) rows.get(0).get("c")).longValue();
    }

    static void adjustBill(long id, String bookdate, int... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        bill.set("id", id);
        bill.set("costaccount", 11L);
        bill.set("bookdate", day(bookdate));
        bill.set("billstatus", "C");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        // One adjustment detail per amount; the account 11, status C and single entry are fixed.
        for (int amount : amounts) {
            entry.getDynamicObjectCollection("subentryentity").addNew().set("sub_adjustamt", BigDecimal.valueOf(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    static long adjustDetails(long id) {
        List<Map<String, Object>> rows = DbStore.query("SELECT COUNT(*) c FROM t_cal_costadjust_detail d "
                + "JOIN t_cal_costadjustbillentry e ON e.fentryid = d.fentryid WHERE e.fid = ?", id);
        return ((Number) rows.get(0).get("c")).longValue();
    }

    private static void run(String begin, String end) {
        Map<String, Object> params = new HashMap<>();
        params.put("accountid", "11");
        params.put("begindate", begin);
        // begindate goes through as given (a millis string, "null" or null), while enddate is
        // always the end day's millis as text.
        params.put("enddate", String.valueOf(day(end).getTime()));
        new CalCleaZeroCostElementTask().execute(null, params);
    }

    @Test
    void deletesZeroCostDetailsOfTheAccountInTheWindow() {
        // Of record 1's pairs (0,0), (5,0) and (0,3) only (0,0) goes, leaving 2. Record 2 lies
        // before the window and record 3 on the end day itself, which is outside it. Record 4 is
        // status B and record 5 belongs to account 12. Each of these keeps its one detail, and the
        // adjustment loses its 0 and keeps 7.
        record(1, 11, "2024-03-10", "C", false, 0, 0, 5, 0, 0, 3);
        record(2, 11, "2024-02-20", "C", false, 0, 0);
        record(3, 11, "2024-03-31", "C", false, 0, 0);
        record(4, 11, "2024-03-10", "B", false, 0, 0);
        record(5, 12, "2024-03-10", "C", false, 0, 0);
        adjustBill(6, "2024-03-05", 0, 7);
        run(String.valueOf(day("2024-03-01").getTime()), "2024-03-31");
        assertEquals(2, details(1));
        assertEquals(List.of(1L, 1L, 1L, 1L), List.of(details(2), details(3), details(4), details(5)));
        assertEquals(1, adjustDetails(6));
    }

    @Test
    void initModeDeletesOnlyInitialRecordsBeforeTheEndAndSkipsAdjustments() {
        record(1, 11, "2023-12-20", "C", true, 0, 0, 1, 1);
        record(2, 11, "2023-12-20", "C", false, 0, 0);
        adjustBill(3, "2023-12-20", 0);
        // The text "null" counts as no begin date: only initial record 1 loses its zero detail,
        // while non-initial record 2 and the adjustment keep theirs.
        run("null", "2024-01-01");
        assertEquals(List.of(1L, 1L, 1L), List.of(details(1), details(2), adjustDetails(3)));
        record(4, 11, "2023-11-20", "C", true, 0, 0);
        // A real null also selects init mode, so initial record 4, booked before the end, loses
        // its only detail.
        run(null, "2024-01-01");
        assertEquals(0, details(4));
    }
}
