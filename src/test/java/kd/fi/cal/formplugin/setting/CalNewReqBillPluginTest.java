/*
 * Tests the requisition-picking dialog that the out-verification adjustment form opens through its
 * addbill operation. Before each test an in-bill verified against two requisitions is prepared,
 * plus a second order with another supplier, and the dialog is opened from the queried adjustment
 * form. The tests check the conditions preset from the parent, the limits put on the pickers, the
 * clamping of the end date to the in-bill's period, and what OK and Cancel hand back to the
 * parent.
 */
package kd.fi.cal.formplugin.setting;

import static kd.fi.cal.formplugin.writeoff.CalOutVerificationAdjPluginTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.fi.cal.formplugin.CalTestBase;
import kd.fi.cal.formplugin.writeoff.CalOutVerificationAdjPluginTest;

class CalNewReqBillPluginTest extends CalTestBase {

    /**
     * Parent and dialog are kept in fields so each test can reopen or read the child of the same
     * adjustment form.
     */
    private FormView parent;
    private FormView dialog;

    /** The dialog as the adjustment form opens it (op addbill) on a queried in-bill. */
    @BeforeEach
    void openedFromTheAdjustmentForm() {
        CalOutVerificationAdjPluginTest.inBillVerifiedAgainstTwoRequisitions();
        // Order 51 has supplier 8, not the preset supplier 7, so it must stay out of the order
        // picker.
        save("sctm_scpo", 51L, "billno", "PO-2", "providersupplier", 8L, "biztime", day(3));
        parent = CalOutVerificationAdjPluginTest.queried();
        parent.invokeOperation("addbill");
        dialog = parent.getChild();
    }

    @Test
    void conditionsArePresetFromTheAdjustmentForm() {
        IDataModel model = dialog.getModel();
        assertEquals(7L, ((DynamicObject) model.getValue("supplier")).getLong("id"));
        assertEquals(List.of(50L), ((List<?>) model.getValue("orderbills")).stream()
            .map(o -> ((DynamicObject) o).getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        assertEquals(day(1), model.getValue("startdate"));
        assertEquals(day(31), model.getValue("enddate"));
        // Without a period for the in-bill, the preset end date also serves as the upper bound of
        // the date range.
        assertEquals(day(31), ((DateRangeEdit) dialog.<Control>getControl("bookdate")).getMaxDate());
    }

    @Test
    void materialAndOrderPickersAreLimited() {
        assertEquals(List.of(21L, 22L), FormHost.listIds(dialog.f7("materials")).stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(50L), FormHost.listIds(dialog.f7("orderbills")));
    }

    @Test
    void endDateAfterTheInBillPeriodEndIsCleared() {
        save("bd_period", 97L, "number", "P20", "name", "P20", "begindate", day(1), "enddate", day(20));
        // Links in-bill 60 and cost account 90 to a period ending on the 20th, so that period
        // becomes the in-bill's current one.
        save("cal_costrecord_subentity", 98L, "bizbillid", 60L, "costaccount", 90L, "period", 97L);
        // The dialog is reopened so that the new period limit is applied when it opens.
        parent.invokeOperation("addbill");
        dialog = parent.getChild();
        assertEquals(day(20), ((DateRangeEdit) dialog.<Control>getControl("bookdate")).getMaxDate());
        // The preset end (31st) lies past the 20th, so it is dropped on open.
        assertNull(dialog.getModel().getValue("enddate"), "the preset end (31st) is past the limit");
        dialog.setValue("enddate", day(25));
        assertEquals("截止记账日期不能大于入库单当前期间最后一天[2026-12-20]。", last(dialog));
        assertNull(dialog.getModel().getValue("enddate"));
        // The cleared value must be pushed back to the client, so the key has to be among the
        // updated ones.
        assertTrue(dialog.getUpdatedKeys().contains("enddate"), "the cleared date is shown");
        // The last day of the period is accepted, since only dates after it are refused.
        dialog.setValue("enddate", day(20));
        assertEquals(day(20), dialog.getModel().getValue("enddate"));
    }

    @Test
    void okReturnsUnheldOpenEntriesOrStaysOpenWhenNoneMatch() {
        // Material 22 alone matches no open entry, so OK shows a tip and keeps the dialog open for
        // another try.
        dialog.setValue("materials", new Long[]{22L});
        dialog.click("btnok");
        assertEquals("未查询到符合条件的委外采购领料单。", last(dialog));
        assertFalse(dialog.isClosed());

        dialog.setValue("materials", null);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Return data is a JSON map of header ids and entry ids; one entry, 721 on requisition 72,
        // is expected.
        Map<?, ?> data = SerializationUtils.fromJsonString((String) dialog.getReturnData(), Map.class);
        assertEquals("[72]", String.valueOf(data.get("id")));
        assertEquals("[721]", String.valueOf(data.get("entryid")));

        parent.invokeOperation("addbill");
        parent.getChild().click("btncancel");
        assertTrue(parent.getChild().isClosed());
        // Cancelling returns nothing, so the parent's sub-entry still has its 3 rows.
        assertEquals(3, parent.getModel().getEntryRowCount("subentryentity"));
    }

    /**
     * Returns the newest notification; the list must not be empty.
     */
    private static String last(FormView view) {
        List<String> n = view.getNotifications();
        return n.get(n.size() - 1);
    }
}
