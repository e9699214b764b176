/*
 * Tests BuildGroupHelper.doManualCreate and the BillGroupSettingHandleTask job it dispatches. That
 * job pairs cal_incalbill and cal_outcalbill bills into cal_bizgrouprecord groups according to
 * setting S1. settingAndBills registers the entities and accounts 70 and 71. It saves a setting
 * that matches rows on equal material, is limited to account 70 and weighs by entry.qty, then
 * seeds one matching in/out pair. The first test checks the job and reads the groups through the
 * cal_bizgrouprecord_query form. The second adds near-miss bills, runs the build twice, and checks
 * that only the pair is grouped.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

/** The manual bill-group job and the task it dispatches (account.BillGroupSettingHandleTask). */
class BuildGroupHelperTest extends CalTestBase {

    private static final String IN = "im_ospurinbill";
    private static final String OUT = "im_osmaterialreqoutbill";
    /**
     * Kept as a field so the second test can add a bill filter and save it again.
     */
    private DynamicObject setting;

    @BeforeEach
    void settingAndBills() {
        BillGroupSettingPluginTest.entities("cal_incalbill", "cal_outcalbill", IN, OUT);
        save("cal_bd_costaccount", 70L, "number", "A70", "name", "A70");
        save("cal_bd_costaccount", 71L, "number", "A71", "name", "A71");
        setting = save("cal_billgroup_setting", 1L, "number", "S1", "bill", "cal_incalbill", "relationbill", "cal_outcalbill",
                "costaccount", 70L, "tarweightfield", "entry.qty");
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
        row.set("billfield", "material");
        row.set("rbillfield", "material");
        SaveServiceHelper.save(new DynamicObject[] {setting});
        // In 101 and out 201 match: both are on account 70 with material 5 and qty 1, and both are
        // dated in January.
        bill("cal_incalbill", 101L, "IN1", "2026-01-05", 70L, 9001L, 5L, "1");
        bill("cal_outcalbill", 201L, "OUT1", "2026-01-06", 70L, 9101L, 5L, "1");
    }

    @Test
    void manualCreateJobBuildsGroupsSeenInTheRecordLookup() {
        Map<String, Object> dates = new HashMap<>();
        dates.put("startdate", Date.valueOf("2026-01-01"));
        // The 200-character note makes the map's toString longer than 128 characters, so the
        // truncation of the job name is exercised.
        dates.put("note", "x".repeat(200));
        BuildGroupHelper.doManualCreate(dates);
        JobInfo job = JobClient.getDispatchedJobs().get(0);
        assertEquals("2TEENXPOQMPO", job.getTaskDefineId());
        assertEquals(JobType.REALTIME, job.getJobType());
        assertEquals("cal", job.getAppId());
        // The job receives the same map object that was passed in.
        assertSame(dates, job.getParams());
        // The name is a fixed prefix plus the first 128 characters of dates.toString().
        assertEquals("存货核算单据成组关系-手工生成成组关系,单据日期:" + dates.toString().substring(0, 128), job.getName());
        // The dispatched task has already finished when doManualCreate returns.
        assertEquals("COMPLETED", QueryServiceHelper.queryOne("sch_task", "status", null).getString("status"));

        FormView query = FormHost.open("cal_bizgrouprecord_query");
        query.setValue("mulcostaccount", List.of(70L));
        query.invokeOperation("query");
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : query.getModel().getEntryEntity("recordentry")) {
            rows.add(r.getString("bizentityobject") + ":" + r.getLong("bizbillid") + ":" + r.getString("bizbillno"));
        }
        // Rows show the business entity and business bill id (9101, 9001), not the calculation
        // bill ids (201, 101), with the out side listed first.
        assertEquals(List.of(OUT + ":9101:OUT1", IN + ":9001:IN1"), rows);
    }

    @Test
    void groupsNeedBothSidesEqualValuesNonZeroWeightDatesAccountAndFilter() {
        // Near misses: IN2 has zero weight, so OUT2 has no partner. IN3 falls after the end date.
        // IN4 is on account 71. XX5 fails the IN% filter. IN6's material 7 has no out bill.
        bill("cal_incalbill", 102L, "IN2", "2026-01-05", 70L, 9002L, 6L, "0");
        bill("cal_outcalbill", 202L, "OUT2", "2026-01-05", 70L, 9102L, 6L, "1");
        bill("cal_incalbill", 103L, "IN3", "2026-02-05", 70L, 9003L, 5L, "1");
        bill("cal_incalbill", 104L, "IN4", "2026-01-05", 71L, 9004L, 5L, "1");
        bill("cal_incalbill", 105L, "XX5", "2026-01-05", 70L, 9005L, 5L, "1");
        bill("cal_incalbill", 106L, "IN6", "2026-01-05", 70L, 9006L, 7L, "1");
        // The bill filter is stored as serialized JSON in billfilterstr_tag.
        setting.set("billfilterstr_tag", SerializationUtils.toJsonString(BillGroupSettingPluginTest.condition("billno", "like", "IN%")));
        SaveServiceHelper.save(new DynamicObject[] {setting});
        Map<String, Object> dates = Map.of("startdate", "2026-01-01", "enddate", "2026-01-31");
        BuildGroupHelper.doManualCreate(dates);
        // The second run must replace the first run's records. The assertNull in the loop fails if
        // any bill id appears twice.
        BuildGroupHelper.doManualCreate(dates);
        Map<Long, Long> groupOf = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("cal_bizgrouprecord", "bizbillid,groupid,material,costaccount", null)) {
            assertNull(groupOf.put(r.getLong("bizbillid"), r.getLong("groupid")), "records replaced, not added");
            assertEquals(5L, r.getLong("material"));
            assertEquals(70L, r.getLong("costaccount"));
        }
        // Only 9001 and 9101 remain, and they share one group id.
        assertEquals(2, groupOf.size(), groupOf.toString());
        assertEquals(groupOf.get(9001L), groupOf.get(9101L));
    }

    /**
     * Saves a bill with one entry row. bizentityobject is IN for cal_in* entities and OUT
     * otherwise, and bizbillentryid is bizId + 1, e.g. 9002 for 9001.
     */
    private static void bill(String entity, long id, String no, String date, long acct, long bizId, long material, String qty) {
        DynamicObject b = save(entity, id, "billno", no, "bookdate", Date.valueOf(date), "costaccount", acct,
                "bizentityobject", entity.startsWith("cal_in") ? IN : OUT, "bizbillid", bizId);
        DynamicObject e = b.getDynamicObjectCollection("entry").addNew();
        e.set("material", material);
        e.set("bizbillentryid", bizId + 1);
        e.set("qty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {b});
    }
}
