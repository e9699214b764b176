/*
 * Checks that the helper plans stock-type update batches for each cost account, from the current
 * period onward, and that dispatching them rewrites stock types for the chosen material only. It
 * reuses StockTypeUpdateTaskTest.data() and adds two diff group bills. It then builds the batch
 * strings, dispatches the jobs, and reads back the stock types and the per-batch messages cached
 * under page-operation key op2.
 */
package kd.fi.cal.formplugin.stocktype;

import static kd.fi.cal.formplugin.stocktype.StockTypeUpdateTaskTest.ACCOUNT;
import static kd.fi.cal.formplugin.stocktype.StockTypeUpdateTaskTest.OWNER;
import static kd.fi.cal.formplugin.stocktype.StockTypeUpdateTaskTest.STORE;
import static kd.fi.cal.formplugin.stocktype.StockTypeUpdateTaskTest.batchMsg;
import static kd.fi.cal.formplugin.stocktype.StockTypeUpdateTaskTest.stockTypes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class StockTypeUpdateHelperTest extends CalTestBase {

    @Test
    void plansThisPeriodAndLaterAndDispatchesThemForTheChosenMaterial() {
        StockTypeUpdateTaskTest.data();
        // Diff group bills of this period (1002) and of a later one (1003).
        save("cal_costdiffgroupbill", 1L, "costaccount", ACCOUNT, "period", 1002L, "material", 21L, "owner", 25L,
            "storageorgunit", STORE, "stocktype", 9L);
        save("cal_costdiffgroupbill", 2L, "costaccount", ACCOUNT, "period", 1003L, "material", 21L, "owner", OWNER,
            "storageorgunit", 31L, "stocktype", 9L);
        // An account of another org not yet enabled has no periods and gets no batch.
        save("cal_bd_costaccount", 12L, "number", "CA02", "enable", true);
        DynamicObject ctrl = save("cal_sysctrlentity", 2L, "org", 40L);
        ctrl.getDynamicObjectCollection("entry").addNew().set("costaccount", 12L);
        SaveServiceHelper.save(new DynamicObject[] {ctrl});
        // Only material 21 is passed, so balance 4 and the material-22 cost-record entry keep type
        // 9 afterwards.
        StockTypeUpdateHelper helper = new StockTypeUpdateHelper(null, Set.of(21L), null, false, false, "op2");
        helper.construactTaskParams();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String begin = day.format(StockTypeUpdateTaskTest.begin);
        String end = day.format(StockTypeUpdateTaskTest.end);
        List<String> batches = helper.getBatchstrs();
        // The first batch spans current period 1002 from begin to end. The second has no period
        // and starts at end with no upper date, which is where bill 2 of period 1003 falls. CA02
        // gets neither because its control entry has no periods.
        assertEquals(List.of("[CA01]-[1/2]-[" + StockTypeUpdateTaskTest.periodNo + "]-[" + begin + "~" + end + "]-[1]",
            "[CA01]-[2/2]-[null]-[" + end + "~null]-[1]"), batches);

        helper.dispatchBatchTask();
        List<JobInfo> jobs = JobClient.getDispatchedJobs();
        assertEquals(2, jobs.size());
        assertEquals(Set.of(21L), jobs.get(1).getParams().get("material"));
        assertEquals(List.of(4L, 3L, 2L, 9L, 3L, 9L), stockTypes());
        List<Long> diffTypes = new ArrayList<>();
        QueryServiceHelper.query("cal_costdiffgroupbill", "stocktype", null, "id").forEach(r -> diffTypes.add(r.getLong("stocktype")));
        // Bill 1 (owner 25, storage org 30) takes the storage-org type 4. Bill 2 (owner 20,
        // storage org 31, which has no info) falls back to the owner's type 3.
        assertEquals(List.of(4L, 3L), diffTypes);
        // The count of five matches balances 1 to 3, the material-21 cost-record entry and bill 1.
        // Batch two holds only bill 2.
        assertEquals(batches.get(0) + "-sucess-entryCount[5]", batchMsg("op2", batches.get(0)));
        assertEquals(batches.get(1) + "-sucess-entryCount[1]", batchMsg("op2", batches.get(1)));
    }
}
