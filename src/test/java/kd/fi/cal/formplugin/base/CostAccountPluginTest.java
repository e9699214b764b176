package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.fi.cal.formplugin.CalTestBase;

class CostAccountPluginTest extends CalTestBase {

    private static final long GROUP_BOOK = 1976906326638655488L;

    @BeforeEach
    void orgsInOneSystem() {
        save("bos_org", 100L, "number", "G01", "name", "Group");
        save("bos_org", 101L, "number", "C01", "name", "Company");
        DynamicObject sys = save("bd_accountingsys", 10L, "number", "SYS", "name", "System");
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

    private static FormView open(long org) {
        FormView view = FormHost.open("cal_bd_costaccount");
        view.setValue("calorg", org);
        view.setValue("calsystem", 10L);
        view.setValue("booktype", GROUP_BOOK);
        return view;
    }
}
