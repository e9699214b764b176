/*
 * Tests the form plugin of cal_billgroup_setting, where a target bill ("bill") and a relation bill
 * ("relationbill") are chosen. Rows of entryentity map fields between the two bills, filter grids
 * restrict each bill, and a toolbar item starts a manual group build. Each test opens a fresh form
 * through FormHost and drives it by setting values, clicking and invoking operations. It then
 * checks model values, control states, child forms and dispatched jobs. reopen, entities and
 * condition are package-level helpers that BuildGroupHelperTest and CalBillRulePluginTest reuse.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.formplugin.CalTestBase;

class BillGroupSettingPluginTest extends CalTestBase {

    @BeforeEach
    void bills() {
        // cal_initbill is registered too, so the pickers must leave it out by their own filter.
        entities("cal_incalbill", "cal_outcalbill", "cal_initbill");
        save("bos_org", 7L, "number", "O7", "name", "Org 7");
        // Account 70 belongs to org 7, the value costAccountFillsAndClearsOrg expects to be copied
        // into calorg.
        save("cal_bd_costaccount", 70L, "number", "A70", "name", "Account", "calorg", 7L);
    }

    @Test
    void billPickersOfferOnlyCalBillsAndPluginPickerNoPreset() {
        FormView view = FormHost.open("cal_billgroup_setting");
        for (String f : new String[] {"bill", "relationbill"}) {
            // Both pickers list exactly the in and out calculation bills, leaving out the
            // registered cal_initbill.
            assertEquals(List.of("cal_incalbill", "cal_outcalbill"), FormHost.listIds(view.f7(f)));
        }
        ListShowParameter plugin = view.f7("bizplugin");
        assertTrue(plugin.getListFilterParameter().getQFilters().isEmpty());
        // The plugin picker has no preset filters and is not limited to approved or used items.
        assertFalse(plugin.isShowApproved() || plugin.isShowUsed());
    }

    @Test
    void changedBillDropsRowsResetsItsGridAndListsNumericFieldsForWeight() {
        FormView view = FormHost.open("cal_billgroup_setting");
        view.setValue("relationbill", "cal_outcalbill");
        view.setValue("rbillfield", "qty", 0);
        FilterGrid grid = view.getControl("billfiltergrid");
        grid.SetValue(condition("billno", "=", "X"));
        // Changing the target bill follows a relation bill, a row-0 mapping and a grid condition
        // that were all set beforehand.
        view.setValue("bill", "cal_incalbill");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // One row remains, and even its relation-side field is blanked, so a bill change resets
        // whole mapping rows.
        assertEquals("", view.getModel().getValue("rbillfield", 0));
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        // The grid loses its old condition and is rebound to the newly chosen bill.
        assertEquals("cal_incalbill", grid.getEntityNumber());
        assertTrue(view.isEnabled("billfiltergrid"));
        // The weight combo offers only numeric fields of the target bill. Values are sorted
        // because item order is not asserted.
        List<String> weights = ((ComboEdit) view.getControl("tarweightfield")).getComboItems().stream()
                .map(ComboItem::getValue).sorted().collect(Collectors.toList());
        assertEquals(List.of("bizbillid", "entry.amount", "entry.bizbillentryid", "entry.qty"), weights);
        // Clearing the target bill leaves no mapping rows at all.
        view.setValue("bill", null);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void costAccountFillsAndClearsOrg() {
        FormView view = FormHost.open("cal_billgroup_setting");
        view.setValue("costaccount", 70L);
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("calorg")).getLong("id"));
        view.setValue("costaccount", null);
        assertNull(view.getModel().getValue("calorg"));
    }

    @Test
    void fieldTreePickWritesKeyAndFullCaptionOnCurrentRow() {
        FormView view = FormHost.open("cal_billgroup_setting");
        view.click("billfieldname");
        view.click("rbillfieldname");
        // Before any bill is chosen, each caption click gives one prompt: first for the target
        // bill, then for the source bill. No tree opens.
        assertEquals(List.of("请先选择目标单据。", "请选择来源单据。"), view.getNotifications());
        view.setValue("bill", "cal_incalbill");
        view.click("billfieldname");
        FormView tree = view.getChild();
        FormShowParameter p = tree.getFormShowParameter();
        assertEquals("cal_bd_selectfield", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        String nodes = (String) p.getCustomParams().get("treenodes");
        // The tree nodes reach the child form as a JSON string in the treenodes custom parameter.
        assertTrue(nodes.contains("\"id\":\"qty\"") && nodes.contains("\"id\":\"id\""), nodes);
        tree.returnDataToParent("qty");
        tree.close();
        assertEquals("qty", view.getModel().getValue("billfield", 0));
        // The key is stored as picked, but the caption is the full path "entry.Qty" built from the
        // tree.
        assertEquals("entry.Qty", view.getModel().getValue("billfieldname", 0));
        view.click("billfieldname");
        // A blank return leaves the earlier key "qty" in place.
        view.getChild().returnDataToParent(" ");
        view.getChild().close();
        assertEquals("qty", view.getModel().getValue("billfield", 0));
    }

    @Test
    void emptiedCaptionEmptiesKeyAndClearEmptiesRow() {
        FormView view = FormHost.open("cal_billgroup_setting");
        view.setValue("bill", "cal_incalbill");
        view.setValue("billfield", "qty", 0);
        view.setValue("billfieldname", "Qty", 0);
        // Emptying the caption also empties the key behind it.
        view.setValue("billfieldname", "", 0);
        assertEquals("", view.getModel().getValue("billfield", 0));
        String[] fields = {"billfield", "billfieldname", "rbillfield", "rbillfieldname"};
        for (String f : fields) {
            view.setValue(f, "x", 0);
        }
        // The clear operation empties all four field columns of row 0.
        view.invokeOperation("clear");
        for (String f : fields) {
            assertEquals("", view.getModel().getValue(f, 0));
        }
    }

    @Test
    void savedSettingReopensWithGridsConditionsAndCaptions() {
        FormView view = FormHost.open("cal_billgroup_setting");
        view.setValue("bill", "cal_incalbill");
        view.setValue("relationbill", "cal_outcalbill");
        view.setValue("billfield", "material", 0);
        view.setValue("rbillfield", "costaccount", 0);
        ((FilterGrid) view.getControl("billfiltergrid")).SetValue(condition("billno", "like", "IN%"));
        assertTrue(view.invokeOperation("save").isSuccess());
        // After save, billfilterstr holds a single space, while the condition itself is restored
        // on reopen.
        assertEquals(" ", view.getModel().getValue("billfilterstr"));

        // Reopening in EDIT status by primary key runs the load path that rebuilds grids and
        // captions.
        FormView again = reopen("cal_billgroup_setting", view.getModel().getDataEntity().getPkValue());
        FilterGrid billGrid = again.getControl("billfiltergrid");
        FilterCondition.Row row = billGrid.getFilterGridState().getFilterCondition().getFilterRow().get(0);
        assertEquals("billno like [IN%]", row.getFieldName() + " " + row.getCompareType() + " " + row.getValue());
        assertEquals("cal_outcalbill", ((FilterGrid) again.getControl("relationbillfiltergrid")).getEntityNumber());
        assertTrue(again.isEnabled("billfiltergrid") && again.isEnabled("relationbillfiltergrid"));
        assertEquals("entry.Material", again.getModel().getValue("billfieldname", 0));
        // A header field's caption has no "entry." prefix.
        assertEquals("Cost account", again.getModel().getValue("rbillfieldname", 0));
        // On load the weight combo is rebuilt with the same four numeric fields as after a bill is
        // chosen.
        assertEquals(4, ((ComboEdit) again.getControl("tarweightfield")).getComboItems().size());
    }

    @Test
    void manualCreateAsksDatesAndDispatchesTheGroupBuild() {
        FormView view = FormHost.open("cal_billgroup_setting");
        view.itemClick("tbmain", "manualcreate");
        FormView dialog = view.getChild();
        assertEquals("cal_billgroupstartdate", dialog.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        // Closing the date dialog without returned data dispatches no job.
        dialog.close();
        assertTrue(JobClient.getDispatchedJobs().isEmpty());
        view.itemClick("tbmain", "manualcreate");
        // Returning a startdate dispatches BillGroupSettingHandleTask and shows the
        // background-processing message.
        view.getChild().returnDataToParent(Map.of("startdate", "2026-01-01"));
        view.getChild().close();
        assertEquals("kd.fi.cal.formplugin.account.BillGroupSettingHandleTask",
                JobClient.getDispatchedJobs().get(0).getTaskClassname());
        assertEquals(List.of("手工生成正在后台处理中，结果请到“后台监控>成组关系记录”中查看。"), view.getMessages());
    }

    /**
     * Opens a saved record in EDIT status by its primary key.
     */
    static FormView reopen(String form, Object pk) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(form);
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(pk);
        return FormHost.open(p);
    }

    /**
     * Registers each entity number as a bos_entityobject whose id, number and name are all that
     * number. FormHost.listIds therefore yields the entity numbers.
     */
    static void entities(String... numbers) {
        for (String n : numbers) {
            save("bos_entityobject", 0L, "id", n, "number", n, "name", n);
        }
    }

    /**
     * Builds a filter condition with one row of field, comparison and value.
     */
    static FilterCondition condition(String field, String op, Object value) {
        FilterCondition c = new FilterCondition();
        c.getFilterRow().add(new FilterCondition.Row(field, op, value));
        return c;
    }
}
