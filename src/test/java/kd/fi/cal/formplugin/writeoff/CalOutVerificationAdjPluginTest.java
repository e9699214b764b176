/*
 * Tests the outsourced verification adjustment form. It looks up an outsourced purchase in-bill by
 * number and lists its verification record and the requisition rows verified against it. It lets
 * the user change each requisition's verified base quantity, then rewrites the record, the
 * requisitions' verified quantities and a new adjustment record.
 * inBillVerifiedAgainstTwoRequisitions() builds one in-bill verified against two requisitions,
 * with a third left open, and queried() opens the form and runs the query. Tests drive fields,
 * selections, confirmations and child pages through FormView, then read the model, notifications
 * and stored data.
 */
package kd.fi.cal.formplugin.writeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

public class CalOutVerificationAdjPluginTest extends CalTestBase {

    static final String FORM = "cal_outverification_adj";
    /**
     * The permission granted to user 1 for org 1 on this form; the default org and the org picker
     * both depend on it.
     */
    static final String PERM = "47150e89000000ac";
    /**
     * One head array is shared by all three requisitions: audited status, org 1 and supplier 7.
     */
    static final Object[] REQ_HEAD = {"billstatus", "C", "bookdate", day(6), "org", 1L, "supplier", 7L};

    /**
     * The deprecated Date(year-1900, zero-based month, day) constructor puts every day(d) in one
     * fixed month, which period 95 spans from day(1) to day(31).
     */
    public static Date day(int d) {
        return new Date(126, 11, d);
    }

    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    static void sql(String sql, Object... params) {
        DB.execute(new DBRoute("cal"), sql, params);
    }

    /**
     * Head and entries are flat key-value pairs, so an odd length throws
     * ArrayIndexOutOfBoundsException. Verification records keep rows under entry, other bills
     * under billentry.
     */
    static void bill(String entity, long id, String billno, Object[] head, Object[]... entries) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("billno", billno);
        for (int i = 0; i < head.length; i += 2) {
            obj.set((String) head[i], head[i + 1]);
        }
        String entryName = "im_oswfrecord".equals(entity) ? "entry" : "billentry";
        for (Object[] e : entries) {
            DynamicObject row = obj.getDynamicObjectCollection(entryName).addNew();
            for (int i = 0; i < e.length; i += 2) {
                row.set((String) e[i], e[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Unverified base quantity is derived as base minus verified, for example 40-30 = 10 for
     * REQ-2. Every requisition points at order 50, entry 501.
     */
    static Object[] reqEntry(long id, long mat, long unit, String qty, String baseQty, String verified) {
        return new Object[]{"id", id, "material", mat, "unit", unit, "baseunit", 31L, "qty", dec(qty), "baseqty", dec(baseQty),
            "osverifybaseqty", dec(verified), "osunverifybaseqty", dec(baseQty).subtract(dec(verified)),
            "mainbillid", 50L, "mainbillentryid", 501L, "mainbillnumber", "PO-1"};
    }

    @BeforeEach
    void setUp() {
        inBillVerifiedAgainstTwoRequisitions();
    }

    /** In-bill IN-001 (product P-001, base 10) verified by record 80 against REQ-1 and REQ-2; REQ-3 unverified. */
    public static void inBillVerifiedAgainstTwoRequisitions() {
        save("bos_org", 1L, "number", "O1", "name", "Org 1");
        save("bos_org", 2L, "number", "O2", "name", "Org 2");
        save("bd_supplier", 7L, "number", "S7", "name", "Supplier 7");
        save("bd_measureunits", 31L, "number", "PCS", "name", "Piece", "precision", 2);
        save("bd_measureunits", 32L, "number", "BOX", "name", "Box", "precision", 2);
        save("bd_material", 20L, "number", "P-001", "name", "Product", "masterid", 20L);
        save("bd_material", 21L, "number", "C-001", "name", "零件一号零件一号零件一号", "masterid", 21L);
        save("bd_material", 22L, "number", "C-002-LONG-NUMBER-X", "name", "Part two", "masterid", 22L);
        // Material 22 converts one box to four pieces, so REQ-2's 10 boxes are 40 base pieces.
        save("bd_measureunitconv", 1L, "material", 22L, "unit", 32L, "baseunit", 31L, "rate", dec("4"));
        save("bos_entityobject", 0L, "id", "im_ospurinbill", "number", "im_ospurinbill", "name", "In");
        save("bos_entityobject", 0L, "id", "im_osmaterialreqoutbill", "number", "im_osmaterialreqoutbill", "name", "Req");
        // The group-model value 1 lets adjust run; adjustRefusesWithout... switches it to 0 in the
        // table.
        save("im_invdbparam", 1L, "paramkey", "cal_bizgroup_model", "paramvalue", "1");
        save("cal_bd_costaccount", 90L, "number", "CA", "name", "Main", "calorg", 1L, "ismainaccount", true);
        // Period 95 is account 90's current period and gives the form its default date range.
        save("bd_period", 95L, "number", "202612", "name", "202612", "begindate", day(1), "enddate", day(31));
        DynamicObject ctrl = save("cal_sysctrlentity", 96L, "org", 1L);
        DynamicObject ctrlRow = ctrl.getDynamicObjectCollection("entry").addNew();
        ctrlRow.set("costaccount", 90L);
        ctrlRow.set("currentperiod", 95L);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        PermissionServiceHelper.grant(1L, 1L, FORM, PERM);

        DynamicObject order = save("sctm_scpo", 50L, "billno", "PO-1", "providersupplier", 7L, "biztime", day(2));
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("id", 501L);
        orderRow.set("material", 20L);
        // Each product unit needs 2 of material 21 and 3 of material 22, so the in-bill's 10 need
        // 20 and 30.
        for (Object[] sub : new Object[][]{{21L, "2"}, {22L, "3"}}) {
            DynamicObject s = orderRow.getDynamicObjectCollection("billentry_sub").addNew();
            s.set("submaterial", sub[0]);
            s.set("qtyratio", dec((String) sub[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{order});

        bill("im_ospurinbill", 60L, "IN-001", new Object[]{"billstatus", "C", "bookdate", day(5), "org", 1L, "supplier", 7L},
            new Object[]{"id", 601L, "material", 20L, "unit", 31L, "baseunit", 31L, "qty", dec("10"), "baseqty", dec("10"),
                "mainbillid", 50L, "mainbillentryid", 501L, "mainbillnumber", "PO-1", "entrysettleorg", 1L});
        bill("im_osmaterialreqoutbill", 70L, "REQ-1", REQ_HEAD, reqEntry(701L, 21L, 31L, "30", "30", "20"));
        // Quantity 10 in box unit 32 is base 40, of which 30 is verified.
        bill("im_osmaterialreqoutbill", 71L, "REQ-2", REQ_HEAD, reqEntry(711L, 22L, 32L, "10", "40", "30"));
        bill("im_osmaterialreqoutbill", 72L, "REQ-3", REQ_HEAD, reqEntry(721L, 21L, 31L, "15", "15", "0"));
        // Record 80 ties in-bill entry 601 to REQ-1 entry 701 with base 20, and to REQ-2 entry 711
        // with qty 30. REQ-2's asstbasewritqty of 7.5 is 30 divided by the box rate 4. REQ-3 has
        // no entry here.
        bill("im_oswfrecord", 80L, "WF-1", new Object[]{"org", 1L, "supply", 7L},
            new Object[]{"id", 801L, "billid", 60L, "billentryid", 601L, "billno", "IN-001", "billtype", "im_ospurinbill",
                "datefield", day(5), "asstmaterial", 20L, "qty", dec("10"), "asstbasewritqty", dec("10")},
            new Object[]{"id", 802L, "billid", 70L, "billentryid", 701L, "billno", "REQ-1", "billtype", "im_osmaterialreqoutbill",
                "datefield", day(6), "asstmaterial", 21L, "qty", dec("20"), "asstbasewritqty", dec("20")},
            new Object[]{"id", 803L, "billid", 71L, "billentryid", 711L, "billno", "REQ-2", "billtype", "im_osmaterialreqoutbill",
                "datefield", day(6), "asstmaterial", 22L, "qty", dec("30"), "asstbasewritqty", dec("7.5")});
    }

    /**
     * Most tests start from this state: record 80 loaded with its two requisition rows.
     */
    public static FormView queried() {
        FormView view = FormHost.open(FORM);
        view.setValue("purnumber", "IN-001");
        view.invokeOperation("query");
        return view;
    }

    /**
     * Reads a decimal cell. The tests compare with compareTo, which ignores scale; only the -2.50
     * check tests scale as well.
     */
    static BigDecimal sub(FormView view, String field, int row) {
        return (BigDecimal) view.getModel().getValue(field, row);
    }

    @Test
    void newFormTakesPermittedCalOrgAndItsCurrentPeriodWithPanelsHidden() {
        FormView view = FormHost.open(FORM);
        IDataModel model = view.getModel();
        // Org 1 is the only org granted on this form, and its account 90's current period 95
        // supplies the dates.
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(day(1), model.getValue("startdate"));
        assertEquals(day(31), model.getValue("enddate"));
        for (String key : new String[]{"operationadjust", "imospurinbill", "imosmaterialreqoutbill", "crtrecord"}) {
            assertFalse(view.isVisible(key), key);
        }
    }

    @Test
    void orgWithoutCostAccountClearsTheDates() {
        FormView view = FormHost.open(FORM);
        IDataModel model = view.getModel();
        view.setValue("org", 2L);
        // Org 2 has no cost account, so there is no current period to take dates from.
        assertNull(model.getValue("startdate"));
        assertNull(model.getValue("enddate"));
    }

    @Test
    void orgPickerOffersTheOrgsPermittedOnThisForm() {
        assertEquals(List.of(1L), FormHost.listIds(FormHost.open(FORM).f7("org")));
    }

    @Test
    void inBillNumberFillsSupplierAndOrder() {
        FormView view = FormHost.open(FORM);
        view.setValue("purnumber", "IN-001");
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("supplier")).getLong("id"));
        // Supplier and order come from the in-bill's head and its main bill id; an unknown number
        // clears both.
        assertEquals(50L, view.getModel().getValue("orderid"));
        view.setValue("purnumber", "NONE");
        assertNull(view.getModel().getValue("supplier"));
        assertNull(view.getModel().getValue("orderid"));
    }

    @Test
    void queryFillsInBillAndRequisitionRows() {
        FormView view = queried();
        IDataModel model = view.getModel();
        // One in-bill row with base 10, and only two requisition rows, since REQ-3 has no record
        // entry.
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(80L, model.getValue("recordid", 0));
        assertEquals(0, dec("10").compareTo(sub(view, "wfbaseqty", 0)));
        assertEquals(2, model.getEntryRowCount("subentryentity"));
        assertEquals("REQ-1", model.getValue("reqbillno", 0));
        // REQ-1 can verify 30, which equals both its base quantity and its unverified 10 plus
        // verified 20.
        assertEquals(0, dec("30").compareTo(sub(view, "subcanwfqty", 0)));
        assertEquals(0, dec("20").compareTo(sub(view, "subwfbaseqty", 0)));
        assertEquals(0, dec("2").compareTo(sub(view, "qtyratio", 0)));
        // REQ-2's record quantity 7.5 shows as current, while its adjusted base quantity starts at
        // the 30 already verified.
        assertEquals(0, dec("7.5").compareTo(sub(view, "subcurwfqty", 1)));
        assertEquals(0, dec("30").compareTo(sub(view, "adjwfbaseqty", 1)));
        assertTrue(view.isVisible("operationadjust") && view.isVisible("imospurinbill"));
    }

    @Test
    void cardsSumTheSelectedMaterialsAgainstTheInBillNeed() {
        FormView view = queried();
        IDataModel model = view.getModel();
        // Cards are built for the selected requisition rows once the in-bill row is clicked.
        view.selectRows("subentryentity", 0, 1);
        view.rowClick("entryentity", 0);
        DynamicObjectCollection cards = model.getEntryEntity("cardentryentity");
        assertEquals(2, cards.size());
        // Names longer than ten characters keep ten plus an ellipsis, while the 19-character
        // number keeps 15.
        assertEquals("零件一号零件一号零件...", cards.get(0).getString("result_matname"));
        assertEquals("C-002-LONG-NUMB...", cards.get(1).getString("result_matnum"));
        // Need is the in-bill base 10 times the order's ratio: 10*2 = 20 for material 21 and 10*3
        // = 30 for material 22.
        assertEquals(0, dec("20").compareTo(cards.get(0).getBigDecimal("result_needwf")));
        assertEquals(0, dec("30").compareTo(cards.get(1).getBigDecimal("result_needwf")));
        assertEquals(0, dec("30").compareTo(cards.get(1).getBigDecimal("result_curwf")));
    }

    @Test
    void adjustedQuantityAboveVerifiableIsRefusedElseDifferenceIsConverted() {
        FormView view = queried();
        view.setValue("adjwfbaseqty", dec("41"), 1);
        // 41 exceeds REQ-2's verifiable 40, so the value is refused and restored to 30.
        assertTrue(last(view).startsWith("调整本单核销基本数量不能超过可核销基本数量40"), last(view));
        assertEquals(0, dec("30").compareTo(sub(view, "adjwfbaseqty", 1)));
        view.setValue("adjwfbaseqty", dec("20"), 1);
        // The difference is adjusted minus verified base, 20-30 = -10. Converted to boxes at rate
        // 4 it is -2.50, kept at the unit's precision 2.
        assertEquals(0, dec("-10").compareTo(sub(view, "diffbaseqty", 1)));
        assertEquals(dec("-2.50"), sub(view, "diffqty", 1));
        // REQ-1 is in pieces, so its difference 5-20 needs no conversion.
        view.setValue("adjwfbaseqty", dec("5"), 0);
        assertEquals(0, dec("-15").compareTo(sub(view, "diffqty", 0)), "same unit: rate 1");
    }

    @Test
    void verifiedQuantityOpensTheRecordsOfThatEntry() {
        FormView view = queried();
        // The hyperlink lists the verification records holding that requisition entry, which here
        // is only record 80.
        view.hyperlink("subentryentity", "subwfbaseqty", 0);
        ListShowParameter p = (ListShowParameter) view.getChild().getFormShowParameter();
        assertEquals("im_oswfrecord", p.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(List.of(80L), FormHost.listIds(p));
    }

    @Test
    void addRequisitionThenAdjustRewritesRecordAndVerifiedQuantities() {
        FormView view = queried();
        // Confirming the cal_newmdc_bill dialog adds REQ-3, the requisition with no record entry,
        // as row 2 with can-verify 15.
        view.invokeOperation("addbill");
        FormView dialog = view.getChild();
        assertEquals("cal_newmdc_bill", dialog.getFormShowParameter().getFormId());
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        IDataModel model = view.getModel();
        assertEquals(3, model.getEntryRowCount("subentryentity"));
        assertEquals("REQ-3", model.getValue("reqbillno", 2));
        assertEquals(0, dec("15").compareTo(sub(view, "subcanwfqty", 2)));
        assertEquals("新增成功。", last(view));

        // The differences are REQ-3 +10, REQ-1 -20 and REQ-2 -10. The adjusted totals are 10 for
        // material 21 and 20 for material 22, so neither total is zero.
        view.setValue("adjwfbaseqty", dec("10"), 2);
        view.setValue("adjwfbaseqty", BigDecimal.ZERO, 0);
        view.setValue("adjwfbaseqty", dec("20"), 1);
        view.selectRows("subentryentity", 0, 1, 2);
        view.invokeOperation("adjust");
        assertEquals("确认要对成品物料“Product”进行核销调整吗？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("调整成功。", view.getNotifications().get(view.getNotifications().size() - 1));

        Map<Long, BigDecimal> verified = QueryServiceHelper.query("im_osmaterialreqoutbill",
            "billentry.id as entryid,billentry.osverifybaseqty as q", null).stream()
            .collect(Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("q")));
        // Each verified quantity moves by its difference: 20-20 = 0, 30-10 = 20 and 0+10 = 10.
        assertEquals(0, BigDecimal.ZERO.compareTo(verified.get(701L)));
        assertEquals(0, dec("20").compareTo(verified.get(711L)));
        assertEquals(0, dec("10").compareTo(verified.get(721L)));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(80L, "im_oswfrecord");
        Map<Long, DynamicObject> byReq = record.getDynamicObjectCollection("entry").stream()
            .collect(Collectors.toMap(e -> e.getLong("billentryid"), e -> e));
        // REQ-1's record line drops out at zero, REQ-3 gains one, and REQ-2's asstbasewritqty
        // becomes 20/4 = 5.
        assertEquals(List.of(601L, 711L, 721L), byReq.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(0, dec("5").compareTo(byReq.get(711L).getBigDecimal("asstbasewritqty")));
        assertEquals(0, dec("10").compareTo(byReq.get(721L).getBigDecimal("qty")));

        // The new adjustment record's id is left in the page cache, and the crtrecord button opens
        // exactly that record.
        long adjustId = Long.parseLong(view.getPageCache().get("crtadjustrecordid"));
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(adjustId, "cal_omwfadjustrecord");
        assertEquals(List.of("A", "B", "C"), adjust.getDynamicObjectCollection("entryentity").stream()
            .map(e -> e.getString("adjusttype")).sorted().collect(Collectors.toList()));
        assertTrue(view.isVisible("crtrecord"));
        assertEquals(2, model.getEntryRowCount("subentryentity"), "query ran again on the new record");
        assertEquals("REQ-3", model.getValue("reqbillno", 0));
        assertEquals(0, dec("10").compareTo(sub(view, "subwfbaseqty", 0)));

        view.itemClick("toolbarap", "crtrecord");
        ListShowParameter p = (ListShowParameter) view.getChild().getFormShowParameter();
        assertEquals("cal_omwfadjustrecord", p.getBillFormId());
        assertEquals(List.of(adjustId), FormHost.listIds(p));
    }

    @Test
    void historyButtonListsEveryAdjustmentRecord() {
        // Bare records are enough, since the history button lists them with no in-bill queried.
        save("cal_omwfadjustrecord", 801L);
        save("cal_omwfadjustrecord", 802L);
        FormView view = FormHost.open(FORM);
        view.itemClick("toolbarap", "historyrecord");
        ListShowParameter p = (ListShowParameter) view.getChild().getFormShowParameter();
        assertEquals("cal_omwfadjustrecord", p.getBillFormId());
        assertEquals(List.of(801L, 802L), FormHost.listIds(p));
    }

    @Test
    void queryRefusesMissingConditionsReturnedAndRedInBills() {
        FormView view = FormHost.open(FORM);
        view.invokeOperation("query");
        // Without an in-bill number the query stops at the required-field message.
        assertEquals(List.of("必录项不能为空。"), view.getMessages());
        view.setValue("purnumber", "IN-NONE");
        view.invokeOperation("query");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.isVisible("operationadjust"), "an empty result still opens the grids");

        // A negative base quantity with no source number makes a red in-bill, which is refused
        // when queried.
        bill("im_ospurinbill", 61L, "IN-RED", new Object[]{"billstatus", "C", "bookdate", day(7), "org", 1L},
            new Object[]{"id", 611L, "material", 20L, "baseqty", dec("-2"), "entrysettleorg", 1L});
        view.setValue("purnumber", "IN-RED");
        view.invokeOperation("query");
        assertEquals("红字委外采购入库单不支持调整。", last(view));

        // A negative bill sourced from IN-001 counts as its return, after which querying IN-001 is
        // refused and the grid is emptied.
        bill("im_ospurinbill", 62L, "IN-RET", new Object[]{"billstatus", "C", "bookdate", day(8), "org", 1L},
            new Object[]{"id", 621L, "material", 20L, "baseqty", dec("-1"), "entrysettleorg", 1L, "srcbillnumber", "IN-001"});
        view.setValue("purnumber", "IN-001");
        view.invokeOperation("query");
        assertEquals("已退货的委外采购入库单不支持调整。", last(view));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void adjustRefusesWithoutGroupModelSelectionOrDifferenceAndWhenAMaterialTotalIsZero() {
        FormView view = queried();
        // With the group-model value at 0, adjust is refused at once; restoring it lets the later
        // checks run.
        sql("update t_im_invdbparam set fvalue = ? where fkey = ?", "0", "cal_bizgroup_model");
        view.invokeOperation("adjust");
        assertEquals("请切换为业务成组关系。", last(view));
        sql("update t_im_invdbparam set fvalue = ? where fkey = ?", "1", "cal_bizgroup_model");

        // Checks run in order: an in-bill row must be selected, then a requisition row, then at
        // least one nonzero difference.
        view.selectRows("entryentity");
        view.invokeOperation("adjust");
        assertEquals("请至少选中一行委外采购入库单分录。", last(view));
        view.selectRows("entryentity", 0);
        view.invokeOperation("adjust");
        assertEquals("请至少选中一行委外采购领料单分录。", last(view));
        view.selectRows("subentryentity", 0, 1);
        view.invokeOperation("adjust");
        assertEquals("所选领料单分录调整差异数量均为0。", last(view));

        // REQ-2 is the only row of material 22, so setting it to 0 leaves that material's total at
        // zero. The message names the material number and ends with a newline, and no confirmation
        // is raised.
        view.setValue("adjwfbaseqty", BigDecimal.ZERO, 1);
        view.invokeOperation("adjust");
        assertEquals("子件物料“C-002-LONG-NUMBER-X”调整核销数量合计不能等于0，请进行修改后再调整。\n", last(view));
        assertNull(view.getConfirmMessage());
    }

    @Test
    void adjustStopsOnChangedVerifiedQuantityOrMissingRecordAndChangesNothing() {
        FormView view = queried();
        view.setValue("adjwfbaseqty", dec("25"), 1);
        view.selectRows("subentryentity", 1);
        // The confirmation is raised first. The stored verified quantity changes before it is
        // answered, so the check on Yes sees the new value.
        view.invokeOperation("adjust");
        sql("update t_im_osmaterialreqoutentry set fosverifybaseqty = ? where fentryid = ?", dec("31"), 711L);
        KDBizException ex = assertThrows(KDBizException.class, () -> view.answerConfirm(MessageBoxResult.Yes));
        // The row number is one-based: subentry row 1 is reported as [2].
        assertEquals("委外采购领料单分录第[2]行，已核销数量发生变化，请重新查询。", ex.getMessage());

        sql("update t_im_osmaterialreqoutentry set fosverifybaseqty = ? where fentryid = ?", dec("30"), 711L);
        // Deleting record entry 803 leaves REQ-2 with no record line, so adjusting rows 0 and 1
        // fails there.
        sql("delete from t_im_oswfrecordentry where fentryid = ?", 803L);
        view.setValue("adjwfbaseqty", dec("25"), 0);
        view.selectRows("subentryentity", 0, 1);
        view.invokeOperation("adjust");
        ex = assertThrows(KDBizException.class, () -> view.answerConfirm(MessageBoxResult.Yes));
        assertEquals("核销记录中没有领料单REQ-2的分录。", ex.getMessage());
        // No adjustment record is left behind after the failure.
        assertTrue(QueryServiceHelper.query("cal_omwfadjustrecord", "id", null).isEmpty());
        assertEquals(0, dec("20").compareTo(QueryServiceHelper.queryOne("im_osmaterialreqoutbill",
            "billentry.osverifybaseqty as q", new kd.bos.orm.query.QFilter("billentry.id", "=", 701L).toArray()).getBigDecimal("q")),
            "REQ-1 moved first and is rolled back");
    }

    static String last(FormView view) {
        // Returns the newest notification, and throws if none has been shown.
        List<String> n = view.getNotifications();
        return n.get(n.size() - 1);
    }
}
