/*
 * Exercises the cal_bd_accounttype form through FormHost views. The setup saves two orgs, one
 * accounting system and two cost accounts in that system: account 40 for org 100 with cost type
 * "B" and account 41 for org 101 with cost type "D". It also saves one calculation range on each
 * account. Each test sets header and entry values on a FormView, then asserts on model values,
 * accounttype combo items, enabled flags, confirm prompts or picker lists. Several tests save the
 * form and look again through reopen, which loads the saved record by primary key in edit status.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class AccountTypePluginTest extends CalTestBase {

    /**
     * Range 50 points to account 40 and range 51 to account 41, so the method lists asserted below
     * depend on each account's cost type: "B" gives A and F, and "D" gives all of A to F.
     */
    @BeforeEach
    void rangesOfAGroupAndALeafBook() {
        save("bos_org", 100L, "number", "G01", "name", "Group");
        save("bos_org", 101L, "number", "C01", "name", "Company");
        save("bd_accountingsys", 10L, "number", "SYS", "name", "System");
        save("cal_bd_costaccount", 40L, "number", "A1", "name", "Group", "calorg", 100L, "calsystem", 10L, "accountcosttype", "B");
        save("cal_bd_costaccount", 41L, "number", "A2", "name", "Leaf", "calorg", 101L, "calsystem", 10L, "accountcosttype", "D");
        save("cal_bd_calrange", 50L, "number", "R1", "name", "R1", "costaccount", 40L, "headcalorg", 100L);
        save("cal_bd_calrange", 51L, "number", "R2", "name", "R2", "costaccount", 41L, "headcalorg", 101L);
    }

    @Test
    void calcRangeFillsOrgAndSystemAndNarrowsMethods() {
        FormView view = FormHost.open("cal_bd_accounttype");
        assertNull(view.getModel().getValue("calorg"));
        view.getModel().createNewEntryRow("entry");
        view.setValue("accounttype", "C", 0);
        view.setValue("calrange", 51L);
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("calorg")).getLong("id"));
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("calsystem")).getLong("id"));
        // The row's method C is cleared when the range is set, even though C is among range 51's
        // methods.
        assertNull(view.getModel().getValue("accounttype", 0));
        assertEquals(List.of("A", "B", "C", "D", "E", "F"), methods(view));
        view.setValue("calrange", 50L);
        assertEquals(List.of("A", "F"), methods(view));
        view.setValue("calrange", null);
        assertNull(view.getModel().getValue("calorg"));
        assertNull(view.getModel().getValue("calsystem"));
    }

    @Test
    void addedRowOnSavedSettingOffersTheBooksMethods() {
        FormView view = saved(50L, "A");
        assertEquals(List.of(), methods(view));
        view.getModel().createNewEntryRow("entry");
        assertEquals(List.of("A", "F"), methods(view));
    }

    @Test
    void changingASetMethodAsksAndNoRestoresIt() {
        FormView view = FormHost.open("cal_bd_accounttype");
        view.setValue("number", "S1");
        view.setValue("calrange", 51L);
        view.getModel().createNewEntryRow("entry");
        view.setValue("accounttype", "A", 0);
        // Before the first save the row has no stored method, so choosing one asks nothing.
        assertNull(view.getConfirmMessage());
        assertTrue(view.invokeOperation("save").isSuccess());

        view.setValue("accounttype", "C", 0);
        assertTrue(view.getConfirmMessage().endsWith("确认修改计价方法？"));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("A", view.getModel().getValue("accounttype", 0));
        // Updated keys take the form "field#row", so the restored value of row 0 is reported as
        // changed.
        assertTrue(view.getUpdatedKeys().contains("accounttype#0"));

        view.setValue("accounttype", "C", 0);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", view.getModel().getValue("accounttype", 0));
        view.getModel().createNewEntryRow("entry");
        view.setValue("accounttype", "B", 1);
        // Row 1 was added after the save and has no stored method, so setting it raises no prompt.
        assertNull(view.getConfirmMessage());
    }

    @Test
    void materialAndGroupLockEachOtherPerRow() {
        save("bd_material", 60L, "number", "M1", "name", "M1", "status", "C", "enable", true);
        save("bd_materialgroup", 70L, "number", "G1", "name", "G1", "status", "C", "enable", true);
        FormView view = FormHost.open("cal_bd_accounttype");
        view.setValue("number", "S1");
        view.getModel().createNewEntryRow("entry");
        view.getModel().createNewEntryRow("entry");
        view.setValue("accounttype", "A", 0);
        view.setValue("material", 60L, 0);
        // Setting a material on row 0 also clears the method that had been chosen for that row.
        assertNull(view.getModel().getValue("accounttype", 0));
        assertFalse(view.isEnabled("materialgroup", 0));
        view.setValue("materialgroup", 70L, 1);
        assertFalse(view.isEnabled("material", 1));
        view.invokeOperation("save");

        FormView reopened = reopen(view);
        assertFalse(reopened.isEnabled("materialgroup", 0));
        assertFalse(reopened.isEnabled("material", 1));
        assertTrue(reopened.isEnabled("material", 0));
        reopened.setValue("materialgroup", null, 1);
        assertTrue(reopened.isEnabled("material", 1));
        reopened.setValue("material", null, 0);
        assertTrue(reopened.isEnabled("materialgroup", 0));
    }

    @Test
    void pickersKeepPermittedRangesAndAuditedMaterials() {
        save("bd_material", 60L, "number", "M1", "name", "M1", "status", "C", "enable", true);
        save("bd_material", 61L, "number", "M2", "name", "M2", "status", "A", "enable", true);
        save("bd_materialgroup", 70L, "number", "G1", "name", "G1", "status", "C", "enable", true);
        save("bd_materialgroup", 71L, "number", "G2", "name", "G2", "status", "C", "enable", false);
        PermissionServiceHelper.grant(1L, 101L, "cal_bd_accounttype", "47156aff000000ac");
        FormView view = FormHost.open("cal_bd_accounttype");
        view.getModel().createNewEntryRow("entry");
        assertEquals(List.of(51L), FormHost.listIds(view.f7("calrange")));
        assertEquals(List.of(60L), FormHost.listIds(view.f7("material", 0)));
        assertEquals(List.of(70L), FormHost.listIds(view.f7("materialgroup", 0)));
        PermissionServiceHelper.grant(1L, 0L, "cal_bd_accounttype", "47156aff000000ac");
        assertEquals(2, FormHost.listIds(view.f7("calrange")).size());
    }

    @Test
    void importFillsOrgAndSystemFromRangeNumber() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String number : new String[] {"R2", "R9"}) {
            JSONObject range = new JSONObject();
            range.put("number", number);
            Map<String, Object> row = new HashMap<>();
            row.put("calrange", range);
            rows.add(row);
        }
        rows.add(new HashMap<>());
        FormHost.open("cal_bd_accounttype").importData(rows);
        assertEquals(101L, rows.get(0).get("calorg_id"));
        assertEquals(10L, rows.get(0).get("calsystem_id"));
        assertFalse(rows.get(1).containsKey("calorg_id"));
        assertFalse(rows.get(2).containsKey("calorg_id"), "a row with the range left blank");
    }

    /**
     * Returns the accounttype combo's item values in the order the control holds them.
     */
    private static List<String> methods(FormView view) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("accounttype")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    /**
     * Saves a setting numbered S1 with the given range and one row using the given method, then
     * returns a fresh edit view of the saved record.
     */
    private static FormView saved(long range, String method) {
        FormView view = FormHost.open("cal_bd_accounttype");
        view.setValue("number", "S1");
        view.setValue("calrange", range);
        view.getModel().createNewEntryRow("entry");
        view.setValue("accounttype", method, 0);
        view.invokeOperation("save");
        return reopen(view);
    }

    /**
     * Opening by primary key in EDIT status makes the plug-ins load the persisted data rather than
     * a new bill.
     */
    private static FormView reopen(FormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_bd_accounttype");
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(view.getModel().getDataEntity().getPkValue());
        return FormHost.open(p);
    }
}
