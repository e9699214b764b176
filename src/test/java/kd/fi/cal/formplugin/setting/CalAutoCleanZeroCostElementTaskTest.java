/*
 * Tests CalAutoCleanZeroCostElementTask, which deletes zero-cost detail rows of cost records for
 * enabled cost accounts. Its behaviour depends on the balance-compression switch and on the
 * iscleanall and periodrange parameters. accountWithEightPeriods seeds monthly periods 2024-01 to
 * 2024-08 with one record per month through the shared record helper. It also adds an initial
 * record dated 2023-12 and sets account 11 to start at period 201 and be current at 208. run sets
 * the switch and executes the task. detailsByMonth returns detail counts, initial record first.
 */
package kd.fi.cal.formplugin.setting;

import static kd.fi.cal.formplugin.balance.CalCleaZeroCostElementTaskTest.day;
import static kd.fi.cal.formplugin.balance.CalCleaZeroCostElementTaskTest.details;
import static kd.fi.cal.formplugin.balance.CalCleaZeroCostElementTaskTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.formplugin.CalTestBase;

class CalAutoCleanZeroCostElementTaskTest extends CalTestBase {

    /** Account 11: monthly periods 2024-01 (start) to 2024-08 (current); zero-cost rows each month. */
    @BeforeEach
    void accountWithEightPeriods() {
        save("bd_periodtype", 1L, "number", "M", "name", "Month");
        for (int m = 1; m <= 8; m++) {
            // Every period ends on day 28, and the bookdates on the 10th fall inside it.
            save("bd_period", 200L + m, "number", "2024-0" + m, "periodtype", 1L, "periodyear", 2024, "periodnumber", m,
                    "begindate", day("2024-0" + m + "-01"), "enddate", day("2024-0" + m + "-28"));
            record(m, 11, "2024-0" + m + "-10", "C", false, 0, 0, 4, 0);
        }
        // By the assertions, an untouched monthly record has 2 detail rows and a cleaned one has
        // 1. The initial record has 1 uncleaned and 0 cleaned.
        record(9, 11, "2023-12-10", "C", true, 0, 0);
        save("cal_bd_calpolicy", 3L, "number", "P", "name", "Policy", "periodtype", 1L);
        save("cal_bd_costaccount", 11L, "number", "CA01", "name", "Account", "enable", true, "calpolicy", 3L);
        DynamicObject ctrl = save("cal_sysctrlentity", 20L, "org", 1L);
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        entry.set("costaccount", 11L);
        entry.set("calpolicy", 3L);
        entry.set("startperiod", 201L);
        entry.set("currentperiod", 208L);
        entry.set("isenabled", true);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
    }

    private static void run(boolean compress, String cleanAll, String range) {
        // Writes the compression switch on the same parameter row each time, so only the latest
        // run's value counts.
        save("im_invdbparam", 30L, "paramkey", CalDbParamConstant.CAL_BAL_DATA_COMPRESSION, "paramvalue", compress ? "1" : "0");
        Map<String, Object> params = new HashMap<>();
        params.put("iscleanall", cleanAll);
        params.put("periodrange", range);
        new CalAutoCleanZeroCostElementTask().execute(null, params);
    }

    private static List<Long> detailsByMonth() {
        return List.of(details(9), details(1), details(2), details(3), details(4), details(5), details(6), details(7), details(8));
    }

    @Test
    void cleanAllDeletesZeroCostRowsOfPeriodsBeforeTheKeptOnesAndOfInitialData() {
        run(true, "true", "");
        // Clean-all empties the initial record and cleans 2024-01 to 2024-03, leaving 2024-04 to
        // 2024-08 untouched.
        assertEquals(List.of(0L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 2L), detailsByMonth());
        assertEquals(4, JobClient.getDispatchedJobs().size());
        // Four jobs are dispatched, and every sch_task row must read COMPLETED.
        assertTrue(QueryServiceHelper.query("sch_task", "status", null).stream()
                .allMatch(t -> "COMPLETED".equals(t.getString("status"))));
    }

    @Test
    void withoutCleanAllOnlyTheFirstPeriodPastTheRangeIsCleanedAndSwitchOffDoesNothing() {
        // With compression off, nothing is dispatched even when iscleanall is "true".
        run(false, "true", "");
        assertEquals(0, JobClient.getDispatchedJobs().size());
        run(true, null, "0");
        // With a null iscleanall and range "0", only 2024-03 is cleaned.
        assertEquals(List.of(1L, 2L, 2L, 1L, 2L, 2L, 2L, 2L, 2L), detailsByMonth());
        run(true, "false", "2");
        // Range "2" then cleans 2024-06. Earlier results stay as they were.
        assertEquals(List.of(1L, 2L, 2L, 1L, 2L, 2L, 1L, 2L, 2L), detailsByMonth());
        // A non-numeric periodrange escapes execute as a NumberFormatException.
        assertThrows(NumberFormatException.class, () -> run(true, null, "x"));
    }
}
