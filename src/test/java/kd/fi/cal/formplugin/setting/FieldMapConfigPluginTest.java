/*
 * Tests the field-map config form, which maps a cost dimension to a field of a chosen bill type.
 * The dimension choices come from the common setting saved before each test. Bill fields are
 * picked from a tree of fields shown in a child dialog and come back to the row as a key plus a
 * caption. The tests also cover the checks that block the picker, the clearing of a row when its
 * bill type changes, and the wording of the unique-check error. The helpers open a form with one
 * row on the diff bill and flatten the dialog's field tree into a list of ids.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class FieldMapConfigPluginTest extends CalTestBase {

    private static final String FORM = "cal_fieldmapconfig";
    private static final String BILL = "cal_stdcostdiffbill";

    @BeforeEach
    void data() {
        save("bos_entityobject", 0L, "id", BILL, "number", BILL);
        save("bos_entityobject", 0L, "id", "cal_bal", "number", "cal_bal");
        // Warehouse is in both comma lists; baseqty is in only the first.
        save("cal_commonsetting", 1L, "dividebasiscols", "storageorgunit,warehouse,baseqty",
                "caldimensioncols", "lot,warehouse");
    }

    @Test
    void dimensionChoicesAreTheSettingsBasedataAndTextFieldsPlusMaterialAndBookdate() {
        List<String> values = new ArrayList<>();
        for (ComboItem item : FormHost.open(FORM).<ComboEdit>getControl("calfield").getComboItems()) {
            values.add(item.getValue());
        }
        // Baseqty is absent, warehouse appears once, and material and bookdate are offered though
        // neither list names them.
        assertEquals(List.of("storageorgunit", "material", "warehouse", "lot", "bookdate"), values);
    }

    @Test
    void storedFieldsShowTheirFullCaptionOnOpen() {
        // Saved straight to storage, so no caption is stored; the form has to build it on open.
        DynamicObject config = save(FORM, 5L, "calfield", "warehouse");
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("billtype", BILL);
        row.set("billfield", "warehouse");
        SaveServiceHelper.save(new DynamicObject[]{config});
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(5L);
        FormView view = FormHost.open(p);
        // The caption joins the entry key and the field's display name with a dot.
        assertEquals("entryentity.Warehouse", view.getModel().getValue("billfieldname", 0));
        // Filling in the caption on open must not mark the model dirty.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void billFieldIsPickedFromATreeOfFieldsOfTheDimensionsKind() {
        FormView view = withRow();
        view.setValue("calfield", "warehouse");
        view.click("billfieldname");
        FormView dialog = view.getChild();
        assertEquals("cal_bd_selectfield", dialog.getFormShowParameter().getFormId());
        // Ids are read from the tree sent to the dialog, including the root.
        List<String> ids = ids(dialog);
        assertTrue(ids.containsAll(List.of("id", "warehouse")), ids.toString());
        // For warehouse only fields of the same kind appear, so owner and lot are left out.
        assertFalse(ids.contains("owner") || ids.contains("lot"), ids.toString());
        // Returning a field key and closing the dialog writes both the key and its built caption
        // to row 0.
        dialog.returnDataToParent("warehouse");
        dialog.close();
        assertEquals("warehouse", view.getModel().getValue("billfield", 0));
        assertEquals("entryentity.Warehouse", view.getModel().getValue("billfieldname", 0));

        view.setValue("calfield", "bookdate");
        view.click("billfieldname");
        // Bookdate opens up other kinds as well, so owner, lot and remark appear.
        assertTrue(ids(view.getChild()).containsAll(List.of("owner", "lot", "remark")));
    }

    @Test
    void fieldPickerNeedsBillTypeAndDimensionAndSkipsDimensionsOffTheBalance() {
        FormView view = FormHost.open(FORM);
        view.getModel().createNewEntryRow("entryentity");
        view.setValue("calfield", "warehouse");
        // The bill type check comes first: the dimension is set but the row has no bill type yet.
        assertEquals("请选择单据类型。", assertThrows(KDBizException.class, () -> view.click("billfieldname")).getMessage());
        view.setValue("billtype", BILL, 0);
        view.setValue("calfield", null);
        assertEquals("请选择维度字段。", assertThrows(KDBizException.class, () -> view.click("billfieldname")).getMessage());
        // Bizbillid is not among the offered choices; clicking then opens no dialog and throws
        // nothing.
        view.setValue("calfield", "bizbillid");
        view.click("billfieldname");
        assertNull(view.getChild());
    }

    @Test
    void changingBillTypeClearsTheRowsField() {
        FormView view = withRow();
        view.getModel().setValue("billfield", "warehouse", 0);
        view.getModel().setValue("billfieldname", "entryentity.Warehouse", 0);
        view.getModel().createNewEntryRow("entryentity");
        // A second row exists, so row 0 is clicked to make it the current row before its bill type
        // changes.
        view.rowClick("entryentity", 0);
        view.setValue("billtype", "cal_bal", 0);
        // Both the caption and the key of the changed row are reset to "".
        assertEquals("", view.getModel().getValue("billfieldname", 0));
        assertEquals("", view.getModel().getValue("billfield", 0));
    }

    @Test
    void uniqueCheckErrorNamesTheDimension() {
        save(FORM, 5L, "calfield", "warehouse");
        FormView view = FormHost.open(FORM);
        view.setValue("calfield", "warehouse");
        OperationResult result = view.invokeOperation("save");
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // The error names the dimension by its caption and its value by display name, not by key.
        assertEquals(List.of("“Dimension”值“Warehouse”已存在。"), messages);
    }

    /**
     * Opens a new form with one entry row whose bill type is the diff bill, ready for the picker.
     */
    private static FormView withRow() {
        FormView view = FormHost.open(FORM);
        view.getModel().createNewEntryRow("entryentity");
        view.setValue("billtype", BILL, 0);
        return view;
    }

    private static List<String> ids(FormView dialog) {
        List<String> ids = new ArrayList<>();
        collect(SerializationUtils.fromJsonString((String) dialog.getFormShowParameter().getCustomParams()
                .get("treenodes"), TreeNode.class), ids);
        return ids;
    }

    /**
     * Depth-first walk: a node's id is added before its children's, and nodes without children end
     * the walk.
     */
    private static void collect(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, ids));
        }
    }
}
