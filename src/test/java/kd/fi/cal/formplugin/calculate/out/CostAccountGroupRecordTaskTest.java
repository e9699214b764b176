/*
 * Exercises CostAccountGroupRecordTask. costRecord saves an audited cost record with one material
 * entry on a business bill, and run dispatches the task. The test checks the group records built,
 * that a second run adds none, and that the task writes no records when either model flag in
 * im_invdbparam is set.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class CostAccountGroupRecordTaskTest extends CalTestBase {

    static final String IN_BILL = "im_ospurinbill";

    @Test
    void refreshesRecordsUnderOldModelOnly() {
        save(IN_BILL, 601L, "billno", "PI-601");
        // Records 1 and 2 share bill 601, so their rows should share a group. Record 3 is on bill
        // 602 and gets its own group.
        costRecord(1L, 11L, IN_BILL, 601L, "IN", 22L);
        costRecord(2L, 11L, IN_BILL, 601L, "OUT", 23L);
        costRecord(3L, 11L, IN_BILL, 602L, "IN", 22L);
        // A cost record without a business bill has no group and does not stop the others.
        DynamicObject noBill = save("cal_costrecord_subentity", 5L, "billno", "CR-5", "billstatus", "C", "costaccount", 11L);
        noBill.getDynamicObjectCollection("entry").addNew().set("material", 22L);
        SaveServiceHelper.save(new DynamicObject[] {noBill});
        run();
        // The task finishes as COMPLETED even though record 5 has no business bill.
        assertEquals("COMPLETED", QueryServiceHelper.queryOne("sch_task", "status", null).getString("status"));
        // Ordered by bill then material, rows 0 and 1 are bill 601 with materials 22 and 23, and
        // row 2 is bill 602.
        List<DynamicObject> rows = QueryServiceHelper.query("cal_bizgrouprecord", "bizbillid,bizbillno,groupid,material",
            null, "bizbillid,material");
        assertEquals(3, rows.size());
        assertEquals("PI-601", rows.get(0).getString("bizbillno"));
        assertEquals(rows.get(0).get("groupid"), rows.get(1).get("groupid"));
        assertNotEquals(rows.get(1).get("groupid"), rows.get(2).get("groupid"));
        // A second run over the same records adds no group rows.
        run();
        assertEquals(3, QueryServiceHelper.query("cal_bizgrouprecord", "id", null).size());

        // Either flag is the new model (the same row saved again holds only the second one).
        costRecord(4L, 11L, IN_BILL, 603L, "IN", 22L);
        for (String model : new String[] {"cal_bizgroup_model", "cal_accountgroup_newmodel"}) {
            // Both keys are saved to parameter row 1, so each pass holds only one flag. In both
            // cases record 4's bill gets no group row.
            save("im_invdbparam", 1L, "paramkey", model, "paramvalue", "1");
            run();
            assertEquals(3, QueryServiceHelper.query("cal_bizgrouprecord", "id", null).size());
        }
    }

    private static void run() {
        JobInfo job = new JobInfo();
        job.setTaskClassname(CostAccountGroupRecordTask.class.getName());
        JobClient.dispatch(job);
    }

    static void costRecord(long id, long account, String entity, long bill, String type, long material) {
        DynamicObject cr = save("cal_costrecord_subentity", id, "billno", "CR-" + id, "billstatus", "C", "costaccount", account,
            "calbilltype", type, "bizentityobject", entity, "bizbillid", bill);
        DynamicObject entry = cr.getDynamicObjectCollection("entry").addNew();
        entry.set("material", material);
        // The entry id is the bill times 100 plus the material, so bill 601 with material 22 gives
        // 60122.
        entry.set("bizbillentryid", bill * 100 + material);
        SaveServiceHelper.save(new DynamicObject[] {cr});
    }
}
