/*
 * Exercises the cal_bd_costaccount form. The setup saves system 10, whose bizorgentry row lists
 * org 101 with parent org 100, plus one book type with group cost type "B" and dividing basis 5.
 * The open helper sets org, then system, then book type, because a book type needs a system. Tests
 * check how the org decides the book's cost type, which fields are cleared on change, and what the
 * pickers offer. Others check the range list opened by a save that changes the dividing basis, and
 * how book type quick-add is shown.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class CostAccountPluginTest extends CalTestBase {

    private static final long GROUP_BOOK = 1976906326638655488L;

    @BeforeEach
    void orgsInOneSystem() {
        save("bos_org", 100L, "number", "G01", "name", "Group");
        save("bos_org", 101L, "number", "C01", "name", "Company");
        DynamicObject sys = save("bd_accountingsys", 10L, "number", "SYS", "name", "System");
        // The row is added to the collection after save has returned, so the system must be saved
        // a second time to persist it.
        DynamicObject row = sys.getDynamicObjectCollection("bizorgentry").addNew();
        row.set("bizacctorg", 101L);
        row.set("parentorg", 100L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{sys});
        save("cal_bd_costaccounttype", GROUP_BOOK, "number", "GRP", "name", "Group book", "groupcosttype", "B");
        save("cal_bd_dividebasis", 5L, "number", "05", "name", "Basis 5");
    }

    @Test
    void bookTypeSetsGroupCostTypeByOrgLevel() {
        FormView group = open(100L);
        assertEquals("B", group.getModel().getValue("accountcosttype"));
        assertEquals(5L, ((DynamicObject) group.getModel().getValue("dividebasis")).getLong("id"));

        FormView leaf = open(101L);
        assertEquals("D", leaf.getModel().getValue("accountcosttype"));
        assertNull(leaf.getModel().getValue("dividebasis"));
    }

    @Test
    void bookTypeNeedsSystemAndChangesClearDependentFields() {
        FormView view = FormHost.open("cal_bd_costaccount");
        view.setValue("calorg", 100L);
        KDBizException ex = assertThrows(KDBizException.class, () -> view.setValue("booktype", GROUP_BOOK));
        assertEquals("请先选择核算体系。", ex.getMessage());

        save("cal_bd_calpolicy", 3L, "number", "P", "name", "Policy");
        save("cal_bd_costtype", 21L, "number", "T1", "name", "Own");
        FormView group = open(100L);
        group.setValue("costtype", 21L);
        group.setValue("calpolicy", 3L);
        assertNull(group.getModel().getValue("costtype"));
        group.setValue("calorg", 101L);
        assertNull(group.getModel().getValue("calsystem"));
        assertNull(group.getModel().getValue("booktype"));
        assertEquals("", group.getModel().getValue("accountcosttype"));
    }

    @Test
    void pickersFollowOrgSystemPolicyAndGroupType() {
        // With no org chosen, the system picker lists nothing.
        assertEquals(List.of(), FormHost.listIds(FormHost.open("cal_bd_costaccount").f7("calsystem")));
        DynamicObject sys = save("bd_accountingsys", 11L, "number", "S2", "name", "S2", "enable", true, "status", "C");
        sys.getDynamicObjectCollection("bizorgentry").addNew().set("bizacctorg", 100L);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{sys});
        save("cal_bd_costaccounttype", 2L, "number", "CO", "name", "Company book", "groupcosttype", "A");
        save("cal_bd_dividebasis", 6L, "number", "06", "name", "Basis 6");
        save("bd_currency", 1L, "number", "CNY", "name", "CNY");
        save("cal_bd_calpolicy", 3L, "number", "P", "name", "Policy", "currency", 1L);
        // Like 21 this cost type has type "0" and currency 1, yet the picker below does not offer
        // it.
        save("cal_bd_costtype", 957770985921275904L, "number", "T0", "name", "Fixed", "type", "0", "currency", 1L);
        save("cal_bd_costtype", 21L, "number", "T1", "name", "Own", "type", "0", "currency", 1L);
        save("cal_bd_costtype", 22L, "number", "T2", "name", "Other", "type", "1", "currency", 1L);

        // For org 100 with policy 3, the system picker keeps enabled audited system 11, which
        // lists org 100. Cost type 21 is offered but 22 (type "1") is not. The basis and book type
        // pickers keep only 5 and the "B" book type. Org 101 is offered both book types and both
        // bases.
        FormView group = open(100L);
        group.setValue("calpolicy", 3L);
        assertEquals(List.of(11L), FormHost.listIds(group.f7("calsystem")));
        assertEquals(List.of(21L), FormHost.listIds(group.f7("costtype")));
        assertEquals(List.of(5L), FormHost.listIds(group.f7("dividebasis")));
        assertEquals(List.of(GROUP_BOOK), FormHost.listIds(group.f7("booktype")));
        FormView leaf = open(101L);
        assertEquals(2, FormHost.listIds(leaf.f7("booktype")).size());
        assertEquals(2, FormHost.listIds(leaf.f7("dividebasis")).size());
    }

    @Test
    void saveThatChangesDivisionOpensRangesUntilAudited() {
        save("cal_bd_dividebasis", 6L, "number", "06", "name", "Basis 6");
        FormView view = open(101L);
        view.setValue("dividebasis", 5L);
        view.setValue("number", "A01");
        view.invokeOperation("save");
        Object account = view.getModel().getDataEntity().getPkValue();
        save("cal_bd_calrange", 31L, "number", "R1", "name", "R1", "costaccount", account, "status", "C");
        save("cal_bd_calrange", 32L, "number", "R2", "name", "R2", "costaccount", account, "status", "C");
        save("cal_bd_calrange", 33L, "number", "R3", "name", "R3", "status", "C");
        view.invokeOperation("save");
        assertNull(view.getChild());

        view.setValue("dividebasis", 6L);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("A", "A", "C"), List.of(status(31L), status(32L), status(33L)));
        FormView list = view.getChild();
        ListShowParameter p = (ListShowParameter) list.getFormShowParameter();
        assertEquals("31,32", view.getPageCache().get("calrangeids"));
        assertEquals(List.of(31L, 32L), FormHost.listIds(p));
        assertEquals(101L, p.getCustomParam("headcalorgid"));
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("核算范围（请逐个重新维护划分依据后审核）", p.getCaption());

        // Closing while ranges 31 and 32 are still unaudited throws.
        assertThrows(KDBizException.class, list::close);
        ((ListView) list).selectRows(31L, 32L);
        list.invokeOperation("audit");
        list.close();
        assertTrue(list.isClosed());
    }

    @Test
    void bookTypeQuickAddOpensModal() {
        // Quick-adding a book type returns show parameters with a modal open style.
        FormShowParameter p = FormHost.open("cal_bd_costaccount").quickAddNew("booktype");
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
    }

    private static String status(long range) {
        // Reloads the range so the status reflects what the save operations wrote.
        return BusinessDataServiceHelper.loadSingle(range, "cal_bd_calrange").getString("status");
    }

    /**
     * Sets org, system 10 and the setup's book type in that order, so plug-ins that fill fields
     * from the book type see the org and system already set.
     */
    private static FormView open(long org) {
        FormView view = FormHost.open("cal_bd_costaccount");
        view.setValue("calorg", org);
        view.setValue("calsystem", 10L);
        view.setValue("booktype", GROUP_BOOK);
        return view;
    }
}
