/*
 * Tests the quick-add form that creates a cost policy from a general-ledger account book. Choosing
 * a book fills the number, and the book picker needs a query permission. OK saves an audited
 * policy whose tables, period type and currency come from the chosen book, then closes the form. A
 * taken number or name keeps the form open and shows a tip that names which values clash. The
 * seeded book ties id 20 to tables 11, 12, 13 and currency 14, which the saved-policy check then
 * looks for.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class CalPolicyQuickAdditionTest extends CalTestBase {

    private static final String FORM = "cal_bd_calpolicy_quickadd";

    @BeforeEach
    void book() {
        save("bd_accounttable", 11L, "number", "AT", "name", "Accounts");
        save("bd_exratetable", 12L, "number", "ER", "name", "Rates");
        save("bd_periodtype", 13L, "number", "PT", "name", "Months");
        save("bd_currency", 14L, "number", "CNY", "name", "Yuan");
        save("gl_accountbook", 20L, "number", "B001", "name", "Book", "accounttable", 11L, "exratetable", 12L,
                "periodtype", 13L, "basecurrency", 14L);
    }

    @Test
    void numberFollowsTheChosenAccountBook() {
        FormView view = FormHost.open(FORM);
        // The number is copied from the book's own number.
        view.setValue("glaccount", 20L);
        assertEquals("B001", view.getModel().getValue("number"));
        view.setValue("glaccount", null);
        // Clearing the book empties the number to "" rather than null.
        assertEquals("", view.getModel().getValue("number"));
    }

    @Test
    void accountBookPickerNeedsTheQueryPermission() {
        FormView view = FormHost.open(FORM);
        // With no permission granted, opening the picker throws instead of showing the list.
        KDBizException e = assertThrows(KDBizException.class, () -> view.f7("glaccount"));
        assertEquals("无总账会计账簿的查询权限，不能选择总账会计账簿！", e.getMessage());
        // After the grant for the account-book entity, the picker opens that list.
        PermissionServiceHelper.grant(1L, 1L, "gl_accountbook", "47150e89000000ac");
        assertEquals("gl_accountbook", view.f7("glaccount").getBillFormId());
    }

    @Test
    void okSavesAnAuditedPolicyFromTheBookAndReturns() {
        FormView view = fill("Policy A");
        view.setValue("calbycostelement", true);
        view.click("btnok");
        // OK returns its own key as return data, while Cancel below returns null.
        assertEquals("btnok", view.getReturnData());
        assertTrue(view.isClosed());
        DynamicObject p = QueryServiceHelper.queryOne("cal_bd_calpolicy", "number,name,accounttable,exratetable,"
                + "periodtype,currency,convertmode,enable,status,creator,calbycostelement,supporttaxamt", null);
        // Reading in order: number from the book, the typed name, the book's four reference ids,
        // convert mode A, enabled, status C (audited), creator 1, the cost-element flag set above,
        // and tax amount support off.
        assertEquals("B001|Policy A|11|12|13|14|A|true|C|1|true|false", String.join("|", p.getString("number"),
                p.getString("name"), p.getString("accounttable"), p.getString("exratetable"), p.getString("periodtype"),
                p.getString("currency"), p.getString("convertmode"), p.getString("enable"), p.getString("status"),
                p.getString("creator"), p.getString("calbycostelement"), p.getString("supporttaxamt")));

        FormView cancel = fill("Policy B");
        cancel.click("btncancel");
        assertTrue(cancel.isClosed());
        assertNull(cancel.getReturnData());
    }

    @Test
    void takenNumberOrNameIsRefusedWithTheRightTip() {
        // The first policy takes number B001 and name Policy A; each later form clashes on one or
        // both.
        fill("Policy A").click("btnok");
        FormView both = fill("Policy A");
        both.click("btnok");
        FormView number = fill("Policy B");
        number.click("btnok");
        FormView name = fill("Policy A");
        name.setValue("number", "B002");
        // Name clashes alone once the number is changed to B002.
        name.click("btnok");
        assertEquals(List.of("“编码”、“名称”均已存在。"), both.getNotifications());
        assertEquals(List.of("“编码” 值 “B001” 已存在，请输入其他值。"), number.getNotifications());
        assertEquals(List.of("“名称” 值 “Policy A” 已存在，请输入其他值。"), name.getNotifications());
        // A refused save leaves each form open, and only the first policy is stored.
        assertFalse(both.isClosed() || number.isClosed() || name.isClosed());
        assertEquals(1, QueryServiceHelper.query("cal_bd_calpolicy", "id", null).size());
    }

    /**
     * Opens a new form on book 20, which also sets the number to B001, and types the name.
     */
    private static FormView fill(String name) {
        FormView view = FormHost.open(FORM);
        view.setValue("glaccount", 20L);
        view.setValue("name", name);
        return view;
    }
}
