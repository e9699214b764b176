/*
 * Tests the home-page card cal_home_handleexpcost, which counts abnormal in-bills of a cost
 * account's current period and opens them in a list. costRecords seeds account 11 of org 1, whose
 * cal_sysctrlentity entry sets 2024-03 as the current period, and adds six cost records through
 * bill. card opens the form with a costaccount custom parameter, and count reads the
 * tobeprocessedcnt label. The tests cover the count, clicking with and without an account, and the
 * home-page switch kept in im_invdbparam.
 */
package kd.fi.cal.formplugin.home;

import static kd.fi.cal.formplugin.balance.CalCleaZeroCostElementTaskTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.formplugin.CalTestBase;

class HandleExpCostPluginTest extends CalTestBase {

    /**
     * Billtype shared by bills 1, 4, 5 and 6's neighbours. Bills 2 and 3 use other billtypes.
     */
    private static final long IN_TYPE = 366348248593474560L;

    /** Account 11 of org 1 in period 2024-03; in-bills of the current period, two with cost <= 0. */
    @BeforeEach
    void costRecords() {
        // Turns the home page on. homePageSwitchOffLeavesTheCardIdle overwrites this same row with
        // "0".
        save("im_invdbparam", 30L, "paramkey", CalDbParamConstant.ENABLE_HOME_PAGE, "paramvalue", "1");
        save("bos_org", 1L, "number", "O1", "name", "Org");
        save("cal_bd_costaccount", 11L, "number", "CA01", "name", "Account", "calorg", 1L);
        save("bd_period", 202L, "number", "2024-02", "begindate", day("2024-02-01"), "enddate", day("2024-02-29"));
        save("bd_period", 203L, "number", "2024-03", "begindate", day("2024-03-01"), "enddate", day("2024-03-31"));
        DynamicObject ctrl = save("cal_sysctrlentity", 20L, "org", 1L);
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        entry.set("costaccount", 11L);
        entry.set("currentperiod", 203L);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        // Only bills 1 (cost 0) and 2 (cost -5) should count, giving "2". Bill 3 has cost 8, bill
        // 4 is in period 2024-02, bill 5 is OUT, and bill 6 differs from bill 1 only in billtype
        // 1, so billtype also filters.
        bill(1, IN_TYPE, "IN", 203, "2024-03-10", 0);
        bill(2, 697678838297318400L, "IN", 203, "2024-03-20", -5);
        bill(3, 366342412236234752L, "IN", 203, "2024-03-20", 8);
        bill(4, IN_TYPE, "IN", 202, "2024-02-10", -1);
        bill(5, IN_TYPE, "OUT", 203, "2024-03-10", -1);
        bill(6, 1L, "IN", 203, "2024-03-10", -1);
    }

    /**
     * Saves the header first, then adds a single entry row holding the unit cost and saves again,
     * so each record has exactly one entry row with ispresent false.
     */
    private static void bill(long id, long billType, String calBillType, long period, String bookdate, int unitCost) {
        DynamicObject bill = save("cal_costrecord_subentity", id, "costaccount", 11L, "calorg", 1L, "billstatus", "C",
            "billtype", billType, "calbilltype", calBillType, "period", period, "bookdate", day(bookdate),
            "issplitcreate", false);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("ispresent", false);
        row.set("unitactualcost", BigDecimal.valueOf(unitCost));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static FormView card(Object costAccount) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_home_handleexpcost");
        p.setCustomParam("costaccount", costAccount);
        return FormHost.open(p);
    }

    /**
     * Returns the label text, which stays null when the plugin leaves the card unfilled.
     */
    private static String count(FormView view) {
        return ((Label) view.getControl("tobeprocessedcnt")).getText();
    }

    @Test
    void cardShowsCountOfAbnormalInBillsOfTheCurrentPeriod() {
        assertEquals("2", count(card(11L)));
    }

    @Test
    void clickOpensTheRecordsInANewTabOrAsksForTheCostAccount() {
        // With no cost account the label is not filled. A click only raises one notification and
        // opens no child view.
        FormView view = card(null);
        assertNull(count(view));
        view.click("tobeprocessedcnt");
        assertEquals(1, view.getNotifications().size());
        assertNull(view.getChild());

        // Once the account is set, the click opens the records as a child list.
        view.setValue("costaccount", 11L);
        view.click("tobeprocessedcnt");
        ListShowParameter p = (ListShowParameter) view.getChild().getFormShowParameter();
        assertEquals("cal_costrecord_subentity", p.getBillFormId());
        // The list opens in the _submaintab_ target, and org 1 is passed as calorg.
        assertEquals("_submaintab_", p.getOpenStyle().getTargetKey());
        assertEquals(1L, ((Number) p.getCustomParam("calorg")).longValue());
        // The filter travels as a serialized string. Re-running it selects bills 1 and 2, the same
        // bills the count covers.
        QFilter filter = QFilter.fromSerializedString((String) p.getCustomParam("filter"));
        List<Long> ids = QueryServiceHelper.query("cal_costrecord_subentity", "id", filter.toArray())
            .stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
        assertEquals(List.of(1L, 2L), ids);
    }

    @Test
    void homePageSwitchOffLeavesTheCardIdle() {
        save("im_invdbparam", 30L, "paramkey", CalDbParamConstant.ENABLE_HOME_PAGE, "paramvalue", "0");
        // With the switch off, the card neither fills the count nor opens a list on click.
        FormView view = card(11L);
        assertNull(count(view));
        view.click("tobeprocessedcnt");
        assertNull(view.getChild());
    }
}
