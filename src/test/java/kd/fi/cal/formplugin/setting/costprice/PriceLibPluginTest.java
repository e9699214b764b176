/*
 * Tests the price library form: formulas shown as captions, editing a formula in the expression
 * dialog, and guards on rows that a price scheme uses. Before each test a library with rows P1, P2
 * and P3 is saved, with P3 having no business object or formula. Scheme S1 refers to P1. The
 * library is then opened in edit mode. Each test works on that open view, so P1 (row 0) is always
 * the referenced row.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class PriceLibPluginTest extends CalTestBase {

    private static final String FORM = "cal_pricelib";
    private static final String RECORD = "cal_costrecord_subentity";

    private FormView view;

    @BeforeEach
    void priceLibWithThreeRowsAndASchemeUsingP1() {
        save("bos_entityobject", 0L, "id", RECORD, "number", RECORD);
        save("bos_entityobject", 0L, "id", "cal_balance", "number", "cal_balance");
        DynamicObject lib = save(FORM, 1L, "number", "L1");
        // Each pair is a price number and its stored formula; an empty formula also leaves the
        // business object null.
        for (String[] r : new String[][]{{"P1", "actualcost/baseqty"}, {"P2", "(unitactualcost+x1)*baseqty"}, {"P3", ""}}) {
            DynamicObject row = lib.getDynamicObjectCollection("entry").addNew();
            row.set("pricenum", r[0]);
            row.set("entityobject", r[1].isEmpty() ? null : RECORD);
            row.set("priceexp_tag", r[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{lib});
        DynamicObject scheme = save("cal_pricescheme", 2L, "number", "S1");
        // The scheme's destination price points at P1, which makes row 0 the referenced one.
        scheme.getDynamicObjectCollection("entry").addNew().set("destprice", "P1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(1L);
        view = FormHost.open(p);
    }

    @Test
    void formulasShowFieldCaptionsOnOpen() {
        assertEquals("Actual cost/Base qty", view.getModel().getValue("pricetranexpr", 0));
        // Field keys become their captions, while an unknown token such as x1 is kept as it is.
        assertEquals("(Unit actual cost+x1)*Base qty", view.getModel().getValue("pricetranexpr", 1));
    }

    @Test
    void formulaEditedInTheDialogComesBackToTheRow() {
        view.rowClick("entry", 1);
        // Row 1 is clicked first so the dialog edits that row's formula.
        view.click("pricetranexpr");
        FormView dialog = view.getChild();
        assertEquals("cal_expression", dialog.getFormShowParameter().getFormId());
        // The dialog gets the formula as JSON in its custom params, holding the caption form,
        // while its own model holds the key form.
        CRFormula sent = SerializationUtils.fromJsonString((String) dialog.getFormShowParameter().getCustomParams()
                .get("formula"), CRFormula.class);
        assertEquals("(Unit actual cost+x1)*Base qty", sent.getExprTran());
        assertEquals("(unitactualcost+x1)*baseqty", dialog.getModel().getValue("expression"));
        dialog.setValue("expression", "actualcost*2");
        dialog.click("btnok");
        assertEquals("actualcost*2", view.getModel().getValue("priceexp_tag", 1));
        // OK writes the keys to the hidden tag and rebuilds the caption shown in the row.
        assertEquals("Actual cost*2", view.getModel().getValue("pricetranexpr", 1));

        view.rowClick("entry", 2);
        // Row 2 has no business object, so the dialog cannot open.
        assertEquals("请选择业务对象。", assertThrows(KDBizException.class, () -> view.click("pricetranexpr")).getMessage());
    }

    @Test
    void referencedRowsCannotBeDeleted() {
        view.selectRows("entry", 0, 1);
        // The selection includes P1, so the whole delete is refused, and the message names scheme
        // S1.
        KDBizException e = assertThrows(KDBizException.class, () -> view.itemClick("advcontoolbarap", "deleteentry"));
        assertEquals("成本取价配置：S1引用了该单价类别，不允许删除。", e.getMessage());
        view.selectRows("entry", 1, 2);
        // Rows 1 and 2 are not referenced, so they are deleted.
        assertTrue(view.itemClick("advcontoolbarap", "deleteentry"));
    }

    @Test
    void referencedOrDuplicatePriceNumbersAreRefused() {
        // Row 0 is referenced, so even a new, unused number is refused.
        assertFalse(view.setValue("pricenum", "P9", 0));
        assertFalse(view.setValue("pricenum", "P3", 1));
        // Rows are named 1-based in the tips: P3 sits in row 3 and P1 in row 1.
        assertFalse(view.setValue("pricenum", "P1", 1));
        assertEquals(List.of("成本取价配置：S1引用了该单价类别，不允许修改编码。",
                "该单价类别与第3行的单价类别编码重复，请修改。", "该单价类别与第1行的单价类别编码重复，请修改。"),
                view.getNotifications());
        // Each refusal restores the old value.
        assertEquals("P2", view.getModel().getValue("pricenum", 1));
        // An unused number is accepted on a row that no scheme references.
        assertTrue(view.setValue("pricenum", "P9", 1));
        assertEquals("P9", view.getModel().getValue("pricenum", 1));
    }

    @Test
    void businessObjectOfAReferencedRowCannotChange() {
        // Changing the business object of a referenced row throws instead of only showing a tip.
        KDBizException e = assertThrows(KDBizException.class, () -> view.setValue("entityobject", "cal_balance", 0));
        assertEquals("成本取价配置：S1引用了该单价类别，不允许修改业务对象。", e.getMessage());
        view.setValue("entityobject", "cal_balance", 1);
        assertEquals("cal_balance", ((DynamicObject) view.getModel().getValue("entityobject", 1)).getString("number"));
    }
}
