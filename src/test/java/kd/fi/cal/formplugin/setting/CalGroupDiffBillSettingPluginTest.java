/*
 * Exercises the group-diff-bill setting form: which grouping dimensions its combo offers, how the
 * chosen dimensions (a comma-wrapped string such as ",lot,") are mirrored as entry rows, how the
 * paired customer/supplier dimensions move together, and which saves are refused. Each test starts
 * from one business object and two orgs seeded before it. The helpers either store a setting
 * directly or fill a new form through the view, so that the view's change handling runs. They then
 * read the entry rows back as "field:caption" pairs.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class CalGroupDiffBillSettingPluginTest extends CalTestBase {

    private static final String FORM = "cal_groupdiffbill_setting";

    /**
     * The business object is saved under a string id and carries a name, because the duplicate
     * message quotes that name.
     */
    @BeforeEach
    void data() {
        save("bos_entityobject", 0L, "id", "cal_stdcostdiffbill", "number", "cal_stdcostdiffbill", "name", "Std diff");
        save("bos_org", 100L, "number", "O1", "name", "Org 1");
        save("bos_org", 101L, "number", "O2", "name", "Org 2");
    }

    @Test
    void groupDimsOfferHeaderThenEntryFieldsOfAllowedKindsWithoutHiddenOnes() {
        List<String> values = new ArrayList<>();
        for (ComboItem item : FormHost.open(FORM).<ComboEdit>getControl("groupdims").getComboItems()) {
            values.add(item.getValue());
        }
        // Header fields come before entry fields in this expected order.
        assertEquals(List.of("bizentityobject", "bizdept", "remark", "owner", "storageorgunit", "warehouse",
                "stocktype", "lot", "cstype", "custsupplier", "ispresent"), values);
    }

    @Test
    void storedDimsShowAsRowsOnOpenAndAfterEditAndSave() {
        DynamicObject setting = setting(1L, "A", ",remark,warehouse,");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(setting.getPkValue());
        FormView view = FormHost.open(p);
        assertEquals(List.of("remark:Remark", "warehouse:Warehouse"), rows(view));
        // Building the rows from the stored dims on open must not mark the model dirty.
        assertFalse(view.getModel().getDataChanged());

        // Replacing the dims rebuilds the rows from scratch, so remark and warehouse disappear.
        view.setValue("groupdims", ",lot,");
        assertEquals(List.of("lot:Lot"), rows(view));
        view.itemClick("tbmain", "bar_save");
        assertEquals(List.of("lot:Lot"), rows(view));
        // After the save the rows are still those of the saved value and nothing is left unsaved.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void cstypeAndCustsupplierAreAddedAndRemovedTogetherOnce() {
        FormView view = FormHost.open(FORM);
        // Picking cstype alone pulls in custsupplier right after it.
        view.setValue("groupdims", ",lot,cstype,");
        assertEquals(",lot,cstype,custsupplier,", view.getModel().getValue("groupdims"));
        assertEquals(List.of("lot:Lot", "cstype:Customer/supplier type", "custsupplier:Customer/supplier"), rows(view));
        // Setting the same value again drops custsupplier, and cstype goes with it, leaving
        // ",lot,".
        view.setValue("groupdims", ",lot,cstype,");
        assertEquals(",lot,", view.getModel().getValue("groupdims"));
        // With both already present, nothing is added a second time and the order is kept.
        view.setValue("groupdims", ",lot,custsupplier,cstype,");
        assertEquals(",lot,custsupplier,cstype,", view.getModel().getValue("groupdims"));
        view.setValue("groupdims", ",custsupplier,cstype,");
        // Dropping cstype from ",custsupplier,cstype," also drops custsupplier, so nothing is left
        // and the value becomes null rather than ",,".
        view.setValue("groupdims", ",custsupplier,");
        assertNull(view.getModel().getValue("groupdims"));
        view.setValue("groupdims", ",lot,");
        // Clearing the combo to null clears both the value and every row.
        view.setValue("groupdims", null);
        assertNull(view.getModel().getValue("groupdims"));
        assertTrue(rows(view).isEmpty());
    }

    @Test
    void secondSettingForSameObjectBizTypeAndOrgIsRefusedOnSave() {
        setting(1L, "A", ",lot,", 100L);
        // This setting covers orgs 101 and 100; 100 is already held by setting 1 with the same
        // biztype A, so the save fails and names O1.
        FormView view = newSetting("A", 101L, 100L);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("已存在业务对象“Std diff”下组织“O1”的配置，不允许重复配置。"), view.getNotifications());

        // A different biztype with org 100, then biztype A with only org 101, are both allowed.
        assertTrue(newSetting("B", 100L).invokeOperation("save").isSuccess());
        assertTrue(newSetting("A", 101L).invokeOperation("save").isSuccess());
        FormView noOrg = newSetting("A");
        assertTrue(noOrg.invokeOperation("save").isSuccess());
        // A setting with no org does not collide with itself when saved a second time.
        assertTrue(noOrg.invokeOperation("save").isSuccess(), "saving itself again");
        FormView second = newSetting("A");
        // A second no-org setting for the same object and biztype is refused with the "org empty"
        // message.
        assertFalse(second.invokeOperation("save").isSuccess());
        assertEquals(List.of("已存在业务对象“Std diff”下适用组织为空的配置，不允许重复配置。"), second.getNotifications());
        // Four records remain: the seeded one, B/100, A/101 and the first no-org setting.
        assertEquals(4, QueryServiceHelper.query(FORM, "id", null).size());
    }

    @Test
    void saveWithoutBusinessObjectAsksForIt() {
        FormView view = FormHost.open(FORM);
        view.setValue("biztype", "A");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("请选择业务对象。"), view.getNotifications());
    }

    /**
     * Saves the base record, adds one org row per id, then saves again; the second save happens
     * even when no orgs are given.
     */
    private static DynamicObject setting(long id, String biztype, String dims, long... orgs) {
        DynamicObject s = save(FORM, id, "bizentityobject", "cal_stdcostdiffbill", "biztype", biztype, "groupdims", dims);
        for (long org : orgs) {
            s.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s;
    }

    /**
     * Goes through the view so that the form's own change events run, unlike setting, which writes
     * to storage directly.
     */
    private static FormView newSetting(String biztype, long... orgs) {
        FormView view = FormHost.open(FORM);
        view.setValue("bizentityobject", "cal_stdcostdiffbill");
        view.setValue("biztype", biztype);
        for (long org : orgs) {
            // Each org goes into a freshly created row of the org entry.
            view.setValue("org", org, view.getModel().createNewEntryRow("orgentry"));
        }
        return view;
    }

    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entry")) {
            rows.add(row.getString("groupfield") + ":" + row.getString("groupfieldname"));
        }
        return rows;
    }
}
