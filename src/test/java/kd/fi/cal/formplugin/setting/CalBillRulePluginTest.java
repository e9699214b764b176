/*
 * Tests the form plugin of cal_billrule, which maps fields of a calculation bill ("calbill") to
 * fields of a source bill ("sourcebill") in the fieldmap entry and keeps a filter grid for the
 * source bill. bills registers three calculation bills and one business bill with dentityid
 * values. calFields reads the calfield column of fieldmap in row order, and the tests take row
 * indexes from it. The tests cover the calbill picker, filling and reloading fieldmap, resetting
 * the source side, picking source fields by kind, clearing, and saving and reopening through the
 * BillGroupSettingPluginTest helpers.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.fi.cal.formplugin.CalTestBase;

class CalBillRulePluginTest extends CalTestBase {

    @BeforeEach
    void bills() {
        // The dentityid values 1 to 4 fix the picker order. im_ospurinbill gets "4" but must still
        // be excluded.
        for (String[] b : new String[][] {{"cal_incalbill", "2"}, {"cal_outcalbill", "1"}, {"cal_initbill", "3"}, {"im_ospurinbill", "4"}}) {
            save("bos_entityobject", 0L, "id", b[0], "number", b[0], "name", b[0], "dentityid", b[1]);
        }
    }

    @Test
    void businessBillPickerOffersThreeCalBillsByDesignId() {
        ListShowParameter p = FormHost.open("cal_billrule").f7("calbill");
        assertEquals("dentityid", p.getListFilterParameter().getOrderBy());
        // Sorted by dentityid, the picker lists out (1), in (2) and init (3) only.
        assertEquals(List.of("cal_outcalbill", "cal_incalbill", "cal_initbill"), FormHost.listIds(p));
    }

    @Test
    void businessBillFillsFieldMapWithoutLinkFields() {
        FormView view = FormHost.open("cal_billrule");
        view.setValue("calbill", "cal_incalbill");
        List<String> fields = calFields(view);
        assertTrue(fields.containsAll(List.of("billno", "costaccount", "material", "qty")), fields.toString());
        // Fields that link to the business bill are left out of the map.
        assertFalse(fields.contains("bizbillid") || fields.contains("bizbillentryid") || fields.contains("bizentityobject") || fields.contains("bizdirection"));
        assertEquals("entry.Qty", view.getModel().getValue("calfieldname", fields.indexOf("qty")));
        view.setValue("calbill", null);
        // Clearing the calculation bill removes every fieldmap row.
        assertEquals(0, view.getModel().getEntryRowCount("fieldmap"));
    }

    @Test
    void reloadKeepsMappingsAddsMissingAndDropsStaleRowsIncludingAdjacentAndBlank() {
        FormView view = FormHost.open("cal_billrule");
        view.setValue("calbill", "cal_incalbill");
        int qty = calFields(view).indexOf("qty");
        view.setValue("sourcefield", "qty", qty);
        // Drops the amount row and then appends three stale rows: two adjacent "oldfield" rows and
        // one with a null field.
        view.getModel().deleteEntryRow("fieldmap", calFields(view).indexOf("amount"));
        int count = view.getModel().getEntryRowCount("fieldmap");
        for (String gone : new String[] {"oldfield", "oldfield", null}) {
            view.getModel().setValue("calfield", gone, view.getModel().createNewEntryRow("fieldmap"));
        }
        view.invokeOperation("reloadcalbill");
        List<String> fields = calFields(view);
        // Reload removes all three stale rows and appends the missing amount at the end. The count
        // is one above the count before the stale rows were added.
        assertEquals(count + 1, fields.size(), fields.toString());
        assertFalse(fields.contains("oldfield") || fields.contains(null));
        assertEquals("amount", fields.get(fields.size() - 1));
        // A mapping made before the reload survives it.
        assertEquals("qty", view.getModel().getValue("sourcefield", fields.indexOf("qty")));
    }

    @Test
    void newSourceBillClearsSourceSideAndTheGridSoSaveKeepsNoOldFilter() {
        FormView view = FormHost.open("cal_billrule");
        view.setValue("calbill", "cal_incalbill");
        // The grid stays disabled until a source bill is chosen.
        assertFalse(view.isEnabled("filtergrid"));
        view.setValue("sourcebill", "im_ospurinbill");
        view.setValue("sourcefield", "billno", 0);
        view.setValue("sourcefieldname", "Bill no", 0);
        FilterGrid grid = view.getControl("filtergrid");
        grid.SetValue(BillGroupSettingPluginTest.condition("billno", "=", "P1"));
        view.setValue("sourcebill", "cal_outcalbill");
        // Switching the source bill blanks the source field and caption of the mapping rows.
        assertEquals("", view.getModel().getValue("sourcefield", 0));
        assertEquals("", view.getModel().getValue("sourcefieldname", 0));
        assertTrue(view.isEnabled("filtergrid"));
        assertEquals("cal_outcalbill", grid.getEntityNumber());
        view.invokeOperation("save");
        // Saving after the switch stores no trace of the old P1 condition in filter_tag.
        assertFalse(((String) view.getModel().getValue("filter_tag")).contains("P1"));
    }

    @Test
    void sourceFieldPickOffersOnlyFieldsOfTheSameKind() {
        FormView view = FormHost.open("cal_billrule");
        view.setValue("calbill", "cal_incalbill");
        // Picking a source field before any source bill is chosen throws KDBizException.
        assertThrows(KDBizException.class, () -> view.click("sourcefieldname"));
        view.setValue("sourcebill", "cal_outcalbill");
        int row = calFields(view).indexOf("qty");
        // The tree is built for the current row, so that row is set to the qty row first.
        view.getModel().setEntryCurrentRowIndex("fieldmap", row);
        view.click("sourcefieldname");
        FormView tree = view.getChild();
        FormShowParameter p = tree.getFormShowParameter();
        String nodes = (String) p.getCustomParams().get("treenodes");
        // For the numeric qty row, the tree offers amount but not the text field billno.
        assertTrue(nodes.contains("\"id\":\"amount\"") && !nodes.contains("\"id\":\"billno\""), nodes);
        tree.returnDataToParent("amount");
        tree.close();
        assertEquals("amount", view.getModel().getValue("sourcefield", row));
        assertEquals("entry.Amount", view.getModel().getValue("sourcefieldname", row));

        view.getModel().setValue("calfield", "nosuchfield", row);
        view.click("sourcefieldname");
        // With an unknown calfield, no new tree opens, and the child is still the earlier one.
        assertSame(tree, view.getChild());
    }

    @Test
    void clearAndEmptiedCaptionEmptyTheSourceFieldOfCurrentRow() {
        FormView view = FormHost.open("cal_billrule");
        view.setValue("calbill", "cal_incalbill");
        // Sets the current row to 1 because clear acts on the current row.
        view.getModel().setEntryCurrentRowIndex("fieldmap", 1);
        view.setValue("sourcefield", "qty", 1);
        view.setValue("sourcefieldname", "Qty", 1);
        // Emptying the caption also empties the key behind it.
        view.setValue("sourcefieldname", "", 1);
        assertEquals("", view.getModel().getValue("sourcefield", 1));
        view.setValue("sourcefield", "qty", 1);
        view.setValue("sourcefieldname", "Qty", 1);
        view.invokeOperation("clear");
        assertEquals("", view.getModel().getValue("sourcefield", 1));
        assertEquals("", view.getModel().getValue("sourcefieldname", 1));
    }

    @Test
    void savedRuleReopensWithSourceGridConditionAndCaptions() {
        FormView view = FormHost.open("cal_billrule");
        view.setValue("calbill", "cal_incalbill");
        view.setValue("sourcebill", "cal_outcalbill");
        int row = calFields(view).indexOf("qty");
        view.setValue("sourcefield", "amount", row);
        ((FilterGrid) view.getControl("filtergrid")).SetValue(BillGroupSettingPluginTest.condition("billno", "=", "P1"));
        view.invokeOperation("save");
        FormView again = BillGroupSettingPluginTest.reopen("cal_billrule", view.getModel().getDataEntity().getPkValue());
        FilterGrid grid = again.getControl("filtergrid");
        assertEquals("cal_outcalbill", grid.getEntityNumber());
        assertTrue(again.isEnabled("filtergrid"));
        // The condition value comes back as a one-item list even though it was set as a plain
        // string.
        assertEquals(List.of("P1"), grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue());
        assertEquals("entry.Qty", again.getModel().getValue("calfieldname", row));
        assertEquals("entry.Amount", again.getModel().getValue("sourcefieldname", row));
    }

    /**
     * Returns the calfield of each fieldmap row in order, including nulls.
     */
    private static List<String> calFields(FormView view) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("fieldmap")) {
            out.add(row.getString("calfield"));
        }
        return out;
    }
}
