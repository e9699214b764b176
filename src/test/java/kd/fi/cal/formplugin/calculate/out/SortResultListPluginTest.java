/*
 * Checks that the rebuild_all operation of the cal_sortresult list puts a component that is issued
 * ahead of the product it goes into. It covers the bill-group model and the older model, chosen by
 * the cal_bizgroup_model parameter in im_invdbparam. The test seeds cost records through the
 * shared costRecord helper, links them in the new model through cal_bizgrouprecord rows, and runs
 * the operation from a freshly opened list. It then reads the result back through sorted, which
 * orders materials by sortno for one cost account.
 */
package kd.fi.cal.formplugin.calculate.out;

import static kd.fi.cal.formplugin.calculate.out.CostAccountGroupRecordTaskTest.IN_BILL;
import static kd.fi.cal.formplugin.calculate.out.CostAccountGroupRecordTaskTest.costRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class SortResultListPluginTest extends CalTestBase {

    /**
     * Entity number of the issue-side bill. In the new model it names the component's out record
     * and its group record.
     */
    private static final String OUT_BILL = "im_osmaterialreqoutbill";

    @Test
    void rebuildAllPutsComponentBeforeItsProduct() {
        // New model: a bill group links the issue of component 23 with the receipt of product 22.
        save("im_invdbparam", 1L, "paramkey", "cal_bizgroup_model", "paramvalue", "1");
        costRecord(1L, 11L, OUT_BILL, 701L, "OUT", 23L);
        costRecord(2L, 11L, IN_BILL, 702L, "IN", 22L);
        // Both group records carry groupid 100, which is what ties the out entry of material 23 to
        // the in entry of material 22 under the new model.
        save("cal_bizgrouprecord", 1L, "costaccount", 11L, "material", 23L, "bizentityobject", OUT_BILL,
            "bizbillid", 701L, "bizbillentryid", 70123L, "groupid", 100L);
        save("cal_bizgrouprecord", 2L, "costaccount", 11L, "material", 22L, "bizentityobject", IN_BILL,
            "bizbillid", 702L, "bizbillentryid", 70222L, "groupid", 100L);
        FormHost.openList("cal_sortresult").invokeOperation("rebuild_all");
        // Expected order: component 23 first, with sortno below that of product 22.
        assertEquals(List.of(23L, 22L), sorted(11L));

        // Old model: one bill of account 12 issues component 25 and receives product 24.
        save("im_invdbparam", 1L, "paramkey", "cal_bizgroup_model", "paramvalue", "0");
        // Both records come from IN_BILL bill 703, one OUT row and one IN row, so the old model's
        // link comes from sharing a bill rather than from group records.
        costRecord(3L, 12L, IN_BILL, 703L, "OUT", 25L);
        costRecord(4L, 12L, IN_BILL, 703L, "IN", 24L);
        FormHost.openList("cal_sortresult").invokeOperation("rebuild_all");
        assertEquals(List.of(25L, 24L), sorted(12L));
        // Account 11 is checked again after the second rebuild, so rebuilding all accounts must
        // still give 23 before 22 even though the model has changed.
        assertEquals(List.of(23L, 22L), sorted(11L));
    }

    /**
     * Returns the materials of one cost account in ascending sortno order, or an empty list when
     * the account has no sort result rows.
     */
    private static List<Long> sorted(long account) {
        List<Long> materials = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sortresult", "material",
            new QFilter("costaccount", "=", account).toArray(), "sortno")) {
            materials.add(row.getLong("material"));
        }
        return materials;
    }
}
