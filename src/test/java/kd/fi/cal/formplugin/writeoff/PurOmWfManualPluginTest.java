/*
 * Checks the form plugin behind cal_puromwfmanual by opening the form through FormHost and driving
 * it the way a user would. Each test starts from the same seeded data: two orgs, a main cost
 * account of org 1, suppliers 7 and 8, two bill entity types, and write-off types 41 and 42, each
 * bound to one of those bill types. The tests check the default org and date range, the org
 * picker's permission filter, the one-way write-off button and its "single" flag, and the bill
 * filter the plugin adds.
 */
package kd.fi.cal.formplugin.writeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

class PurOmWfManualPluginTest extends CalTestBase {

    private static final String FORM = "cal_puromwfmanual";
    private static final String PERM = "47150e89000000ac";

    @BeforeEach
    void orgsAndWriteOffTypes() {
        save("bos_org", 1L, "number", "O1", "name", "Org 1");
        save("bos_org", 2L, "number", "O2", "name", "Org 2");
        save("cal_bd_costaccount", 90L, "number", "CA", "name", "Main", "calorg", 1L, "ismainaccount", true);
        save("bd_supplier", 7L, "number", "S7", "name", "Supplier 7");
        save("bd_supplier", 8L, "number", "S8", "name", "Supplier 8");
        save("bos_entityobject", 0L, "id", "im_ospurinbill", "number", "im_ospurinbill", "name", "In");
        save("bos_entityobject", 0L, "id", "im_osmaterialreqoutbill", "number", "im_osmaterialreqoutbill", "name", "Req");
        // Type 41 covers in bills (im_ospurinbill) and type 42 covers requisition-out bills; the
        // one-way button test picks between them by these ids.
        writeOffType(41L, "im_ospurinbill");
        writeOffType(42L, "im_osmaterialreqoutbill");
    }

    /**
     * Builds a write-off type whose entry names the bill type it covers. The entry row is added to
     * the object that save returns, so the type is saved a second time to store that row.
     */
    private static void writeOffType(long id, String billType) {
        DynamicObject type = save("msmod_writeofftype", id, "number", "T" + id, "name", billType);
        type.getDynamicObjectCollection("writeoffbillentry").addNew().set("writeoffbilltype", billType);
        SaveServiceHelper.save(new DynamicObject[]{type});
    }

    /**
     * Gives midnight of a day in the month monthShift months away from today; a negative day means
     * the last day of that month. For example, monthDay(1, 0) and monthDay(-1, 0) bound the
     * current month, and monthDay(28, -1) is the 28th of the month before. The time is zeroed so
     * the result compares equal to the dates the form sets.
     */
    private static Date monthDay(int day, int monthShift) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, monthShift);
        c.set(Calendar.DAY_OF_MONTH, day < 0 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    void newFormTakesPermittedCalOrgAndTheCurrentMonth() {
        // Rights on the generic write-off form do not count for this one.
        PermissionServiceHelper.grant(1L, 2L, "cal_wfmanual", PERM);
        // Only this grant, on this form, is expected to decide the default org, so the form must
        // pick org 1 rather than org 2.
        PermissionServiceHelper.grant(1L, 1L, FORM, PERM);
        FormView view = FormHost.open(FORM);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(monthDay(1, 0), view.getModel().getValue("startdate"));
        assertEquals(monthDay(-1, 0), view.getModel().getValue("enddate"));
    }

    @Test
    void orgPickerOffersOrgsPermittedOnTheWriteOffForm() {
        PermissionServiceHelper.grant(1L, 2L, FORM, PERM);
        assertEquals(List.of(2L), FormHost.listIds(FormHost.open(FORM).f7("org")));
    }

    @Test
    void oneWayButtonSetsSingleOnlyForSelectedInBillsAndOtherActionsClearIt() {
        FormView view = FormHost.open(FORM);
        view.setValue("writeofftype", 42L);
        // Type 42 (requisition bills) is refused for one-way write-off before any row is checked.
        // Type 41 is then refused while no in-bill row is selected.
        KDBizException ex = assertThrows(KDBizException.class, () -> view.itemClick("toolbarap", "btnmanualwf"));
        assertEquals("不允许单向核销委外采购领料单。", ex.getMessage());
        view.setValue("writeofftype", 41L);
        ex = assertThrows(KDBizException.class, () -> view.itemClick("toolbarap", "btnmanualwf"));
        assertEquals("请选择需要单向核销的委外采购入库单。", ex.getMessage());

        // One selected row, even an empty one, is enough for the click to pass and set single to
        // true.
        view.getModel().createNewEntryRow("entry_a");
        view.selectRows("entry_a", 0);
        view.itemClick("toolbarap", "btnmanualwf");
        assertTrue((Boolean) view.getModel().getValue("single"));
        // Both the wfmanual operation and the auto write-off button must reset the flag that the
        // one-way button set.
        view.invokeOperation("wfmanual");
        assertFalse((Boolean) view.getModel().getValue("single"));
        view.itemClick("toolbarap", "btnmanualwf");
        view.itemClick("toolbarap", "btnautowf");
        assertFalse((Boolean) view.getModel().getValue("single"));
    }

    @Test
    void billFilterKeepsAuditedBillsOfOrgSupplierAndMonth() {
        PermissionServiceHelper.grant(1L, 1L, FORM, PERM);
        // Of the in bills, only 61 passes every condition: status C, a book date in the current
        // month, settle org 1 and supplier 7. Bill 62 fails on status, 63 on month, 64 on org and
        // 65 on supplier.
        inBill(61L, 1L, "C", monthDay(-1, 0), 7L);
        inBill(62L, 1L, "A", monthDay(2, 0), 7L);
        inBill(63L, 1L, "C", monthDay(28, -1), 7L);
        inBill(64L, 2L, "C", monthDay(2, 0), 7L);
        inBill(65L, 1L, "C", monthDay(2, 0), 8L);
        // Requisition bills carry settleorg on the header, while in bills carry it on each entry
        // (see inBill); 72 is left out only by its org.
        save("im_osmaterialreqoutbill", 71L, "billstatus", "C", "bookdate", monthDay(3, 0), "settleorg", 1L, "supplier", 7L);
        save("im_osmaterialreqoutbill", 72L, "billstatus", "C", "bookdate", monthDay(3, 0), "settleorg", 2L, "supplier", 7L);
        // The org and the month come from the form's defaults, which rely on the grant above; only
        // the supplier is set by hand.
        FormView view = FormHost.open(FORM);
        view.setValue("supplier", 7L);
        // The first plugin of the form is taken to be the one under test.
        IWfManualExtService ext = (IWfManualExtService) view.getPlugins().get(0);

        assertEquals(List.of(61L), ids(ext, view, "im_ospurinbill"));
        assertEquals(List.of(71L), ids(ext, view, "im_osmaterialreqoutbill"));
    }

    /**
     * Lets the plugin add its conditions for the given entity to an empty list, passing the model
     * under the key "model", then queries that entity with those conditions. The ids are made
     * distinct and sorted so that repeated rows and row order do not affect the comparison.
     */
    private static List<Long> ids(IWfManualExtService ext, FormView view, String entity) {
        List<QFilter> filters = new ArrayList<>();
        ext.addBillFilter("entry_a", entity, filters, Map.of("model", view.getModel()));
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream()
            .map(r -> r.getLong("id")).distinct().sorted().collect(Collectors.toList());
    }

    /**
     * The settle org goes on a new entry row, not on the header, so the bill is saved again after
     * that row is added.
     */
    private static void inBill(long id, long settleOrg, String status, Date bookDate, long supplier) {
        DynamicObject bill = save("im_ospurinbill", id, "billstatus", status, "bookdate", bookDate, "supplier", supplier);
        bill.getDynamicObjectCollection("billentry").addNew().set("entrysettleorg", settleOrg);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
