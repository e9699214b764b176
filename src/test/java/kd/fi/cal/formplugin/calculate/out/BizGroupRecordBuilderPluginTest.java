/*
 * Exercises the cal_bizgrouprecord_query form. The setup registers im_ospurinbill as an entity
 * object and saves bills PI-1 to PI-3. Its group records cover account 11 (materials 21 and 22,
 * groups 100 and 101) and account 12 (material 21, group 200). Each test sets the query fields,
 * runs query and reads the bill numbers shown in recordentry.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.fi.cal.formplugin.CalTestBase;

class BizGroupRecordBuilderPluginTest extends CalTestBase {

    @BeforeEach
    void recordsOfTwoAccounts() {
        save("bos_entityobject", 0L, "id", "im_ospurinbill");
        for (long bill = 501L; bill <= 503L; bill++) {
            save("im_ospurinbill", bill, "billno", "PI-" + (bill - 500));
        }
        record(1L, 11L, 21L, 501L, "PI-1", 100L);
        record(2L, 11L, 22L, 502L, "PI-2", 101L);
        record(3L, 12L, 21L, 503L, "PI-3", 200L);
    }

    @Test
    void queryByAccountShowsOnlyItsRecords() {
        FormView view = FormHost.open("cal_bizgrouprecord_query");
        view.setValue("mulcostaccount", List.of(11L));
        view.invokeOperation("query");
        assertEquals(List.of("PI-1", "PI-2"), billnos(view));
        view.setValue("mulmaterial", List.of(22L));
        view.invokeOperation("query");
        assertEquals(List.of("PI-2"), billnos(view));
    }

    @Test
    void queryByBillNumbersShowsTheirGroupsAndAnEmptyResultKeepsTheGrid() {
        save("cal_costrecord_subentity", 1L, "billno", "CR-1", "bizentityobject", "im_ospurinbill", "bizbillid", 503L);
        FormView view = FormHost.open("cal_bizgrouprecord_query");
        view.setValue("mulbillno", " CR-1;CR-9");
        view.setValue("replacesrcbill", true);
        view.invokeOperation("query");
        assertEquals(List.of("PI-3"), billnos(view));

        view.setValue("mulbillno", null);
        view.getModel().createNewEntryRow("billnoentry");
        view.setValue("entityobject", "im_ospurinbill", 0);
        view.setValue("billnos", "PI-2", 0);
        view.invokeOperation("query");
        assertEquals(List.of("PI-2"), billnos(view));

        view.setValue("billnos", "PI-0", 0);
        view.invokeOperation("query");
        assertEquals(List.of("PI-2"), billnos(view));
    }

    private static List<String> billnos(FormView view) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("recordentry")) {
            nos.add(row.getString("bizbillno"));
        }
        return nos;
    }

    /**
     * The entry id is bill times 10, so bill 501 gets 5010.
     */
    private static void record(long id, long account, long material, long bill, String billno, long group) {
        save("cal_bizgrouprecord", id, "costaccount", account, "material", material, "bizentityobject", "im_ospurinbill",
            "bizbillid", bill, "bizbillno", billno, "bizbillentryid", bill * 10, "groupid", group);
    }
}
