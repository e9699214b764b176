/*
 * Checks that the cost-account-type form hides the group cost type field when a saved record
 * without one is reopened, and shows it both for a saved record that has one and on a fresh,
 * unsaved form.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormHost;
import kd.fi.cal.formplugin.CalTestBase;

class CalCostAccountTypePluginTest extends CalTestBase {

    @Test
    void savedTypeWithoutCostTypeHidesIt() {
        save("cal_bd_costaccounttype", 1L, "number", "T1", "name", "No type");
        save("cal_bd_costaccounttype", 2L, "number", "T2", "name", "Group", "groupcosttype", "B");
        assertFalse(BillGroupSettingPluginTest.reopen("cal_bd_costaccounttype", 1L).isVisible("groupcosttype"));
        assertTrue(BillGroupSettingPluginTest.reopen("cal_bd_costaccounttype", 2L).isVisible("groupcosttype"));
        assertTrue(FormHost.open("cal_bd_costaccounttype").isVisible("groupcosttype"));
    }
}
