/*
 * Drives the cal_recalbal_edit panel through FormHost and checks the balance rows its buttons
 * write. Before every test, costData saves two periods, two materials and two cost accounts,
 * audited and unaudited cost records, and one adjustment. panel opens the form with the expected
 * password and the chosen balance tables; click presses a button and waits for pool threads to go
 * idle. bal reads balance rows back as "begin in out end" quantity/cost text, compared with
 * constants such as M1_P1 and M1_P2. Runs are also tracked through cal_recal_msg and
 * cal_recal_point rows, which the checkpoint test confirms.
 */
package kd.fi.cal.formplugin.balance.recal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.balance.recal.CalBalReCalCache;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.formplugin.CalTestBase;

public class CalReCalBalEditTest extends CalTestBase {

    /**
     * M1 of account 101 in 2024-01: nothing carried in, 10/100 received, nothing issued, so the
     * end equals the receipt.
     */
    static final String M1_P1 = "0/0 10/100 0/0 10/100";
    /**
     * M1 of account 101 in 2024-02: the begin is January's end, 10/100. The adjustment adds cost 6
     * with no quantity, giving in 0/6, and out is 4/40. The end is 10+0-4 = 6 and 100+6-40 = 66.
     */
    static final String M1_P2 = "10/100 0/6 4/40 6/66";

    /** Account 101: M1 in 10/100 in 2024-01, out 4/40 and an adjustment of 6 (no calc range) in 2024-02; M2 in 5/50. Account 102: M1 in 7/70. */
    @BeforeEach
    void data() {
        costData();
    }

    /**
     * Records name periods by bd_period id (1, 2) while balances are read by yyyymm (202401,
     * 202402), so these period rows carry the year and number that link the two.
     */
    public static void costData() {
        save("bd_period", 1L, "periodyear", 2024, "periodnumber", 1);
        save("bd_period", 2L, "periodyear", 2024, "periodnumber", 2);
        save("bd_material", 11L, "number", "M1", "status", "C", "enable", true);
        save("bd_material", 12L, "number", "M2", "status", "C", "enable", true);
        save("cal_bd_costaccount", 101L, "number", "A1");
        save("cal_bd_costaccount", 102L, "number", "A2");
        for (String bill : new String[]{"cal_costrecord_subentity", "cal_costrecord"}) {
            // save first sets id 0, then the pairs overwrite it with the entity name, so each
            // bos_entityobject row is keyed by its bill entity number.
            save("bos_entityobject", 0L, "id", bill, "number", bill);
        }
        record(1, "C", 101, 1, "IN", 11, null, 10, 100);
        record(2, "C", 101, 2, "OUT", 11, null, 4, 40);
        record(3, "C", 101, 1, "IN", 12, null, 5, 50);
        record(4, "C", 102, 1, "IN", 11, null, 7, 70);
        // Record 5 stays in status A, and no expected balance includes its 99/990, so only status
        // C records feed the balances.
        record(5, "A", 101, 1, "IN", 11, null, 99, 990);
        DynamicObject adj = save("cal_costadjust_subentity", 6L, "billstatus", "C", "costaccount", 101L, "period", 2L);
        DynamicObject row = adj.getDynamicObjectCollection("entryentity").addNew();
        row.set("material", 11L);
        row.set("adjustamt", new BigDecimal(6));
        SaveServiceHelper.save(new DynamicObject[]{adj});
    }

    static void record(long id, String status, long account, long period, String type, long material, String lot, int qty, int cost) {
        DynamicObject rec = save("cal_costrecord_subentity", id, "billno", "CR" + id, "billstatus", status,
                "costaccount", account, "period", period, "calbilltype", type);
        DynamicObject row = rec.getDynamicObjectCollection("entry").addNew();
        row.set("material", material);
        row.set("lot", lot);
        // The calc range id is derived from the material: 55 for M1, 60 for M2.
        row.set("calrange", material * 5);
        row.set("baseqty", new BigDecimal(qty));
        row.set("actualcost", new BigDecimal(cost));
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }

    /** The balance rows of account, material (and lot) in the period as "begin in out end", each qty/cost. */
    public static String bal(String entity, long account, long material, String lot, int period) {
        // A null lot is matched as an empty string, so passing null reads the rows without a lot.
        QFilter fs = new QFilter("costaccount", "=", account).and("material", "=", material).and("period", "=", period)
                .and("lot", "=", lot == null ? "" : lot);
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, "periodbeginqty,periodbeginactualcost,periodinqty,"
                + "periodinactualcost,periodoutqty,periodoutactualcost,periodendqty,periodendactualcost", fs.toArray())) {
            StringBuilder sb = new StringBuilder();
            for (String f : new String[]{"periodbegin", "periodin", "periodout", "periodend"}) {
                sb.append(sb.length() == 0 ? "" : " ").append(num(r, f + "qty")).append('/').append(num(r, f + "actualcost"));
            }
            rows.add(sb.toString());
        }
        // Several matching rows are joined with ';'; no row gives null, which the clear tests
        // assert.
        return rows.isEmpty() ? null : String.join(";", rows);
    }

    private static String num(DynamicObject r, String f) {
        // stripTrailingZeros alone would print 100 as 1E+2; toPlainString gives "100", and 100.00
        // also becomes "100".
        return r.getBigDecimal(f).stripTrailingZeros().toPlainString();
    }

    static int count(String entity) {
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    private static FormView panel(String tables) {
        FormView view = FormHost.open("cal_recalbal_edit");
        // The password is the current date formatted yyddMM; a wrong one blocks most buttons, as
        // the password test shows.
        view.setValue("pwd", new SimpleDateFormat("yyddMM").format(new Date()));
        view.setValue("period_bals", tables);
        return view;
    }

    private static void click(FormView view, String key) {
        // Each click starts with an empty start value; the checkpoint test later reads the value
        // left after a run to file a message under that run.
        view.setValue("start", null);
        view.click(key);
        // The buttons' work runs on pool threads, so the test waits up to 10 seconds and fails if
        // they are still busy.
        assertTrue(ThreadPools.awaitIdle(10000));
    }

    @Test
    void panelStartsProgressShowsSharedPercentAndEngineFlag() {
        // Setting the im_invdbparam key cal_newbalance to 1 selects the new balance model, which
        // the panel shows in period_isnew.
        save("im_invdbparam", 1L, "paramkey", "cal_newbalance", "paramvalue", "1");
        FormView view = FormHost.open("cal_recalbal_edit");
        ProgressBar bar = view.getControl("progressap");
        assertTrue(bar.isStarted());
        assertEquals(Boolean.TRUE, view.getModel().getValue("period_isnew"));
        assertEquals(0, view.progress("progressap").getProgress());
        assertEquals("暂无操作执行。。。", view.getModel().getValue("resultinfo"));
        CalBalReCalCache.setReCalPercent(100, "done");
        // The shared percent is capped on display: 100 shows as 99, while the text passes through
        // unchanged.
        assertEquals(99, view.progress("progressap").getProgress());
        assertEquals("done", view.getModel().getValue("resultinfo"));
        view.close();
        // Closing the form stops the progress bar.
        assertFalse(bar.isStarted());
    }

    @Test
    void wrongPasswordBlocksEveryButtonButReCalByMaterial() {
        // A balance row that period_clear would remove if the password were accepted.
        save("cal_balance", 900L, "costaccount", 101L, "material", 11L, "period", 202401, "periodendqty", 3);
        FormView view = panel("t_cal_balance");
        view.setValue("pwd", "000000");
        click(view, "period_clear");
        assertEquals("这是专用的升级面板，请勿随意操作上面按钮，避免数据错乱。若要操作请联系系统管理员", view.getMessages().get(0));
        assertEquals(1, count("cal_balance"));
        view.setValue("material", List.of(12L));
        view.setValue("costaccounts", List.of(101L));
        // Rebuild by material ignores the password: M2 of account 101 gets its 5/50, and no second
        // message appears.
        click(view, "period_recal_bmat");
        assertEquals("0/0 5/50 0/0 5/50", bal("cal_balance", 101, 12, null, 202401));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void batchCountKeptOnlyWithin1To20000OnChangeAndOnClick() {
        FormView view = panel("t_cal_balance");
        view.setValue("batchcount", 321);
        assertEquals(321, CalBalReCalCache.getBatchCount());
        // 30000 is refused when the field changes, and again when a button reads it on click, so
        // the shared count stays 321.
        view.setValue("batchcount", 30000);
        assertEquals(321, CalBalReCalCache.getBatchCount());
        click(view, "period_set0");
        assertEquals(321, CalBalReCalCache.getBatchCount());
    }

    @Test
    void wholeTableReCalChainsPeriodsThenSet0AndClear() {
        FormView view = panel("t_cal_balance,cal_bal");
        // With both tables selected, one run rebuilds every account and material. M2 gets no
        // 2024-02 row, so cal_balance holds four rows.
        click(view, "period_recal");
        assertEquals(M1_P1, bal("cal_balance", 101, 11, null, 202401));
        assertEquals(M1_P2, bal("cal_balance", 101, 11, null, 202402));
        assertEquals("0/0 5/50 0/0 5/50", bal("cal_balance", 101, 12, null, 202401));
        assertEquals("0/0 7/70 0/0 7/70", bal("cal_balance", 102, 11, null, 202401));
        assertEquals(4, count("cal_balance"));
        assertEquals(M1_P2, bal("cal_bal", 101, 11, null, 202402));
        // The run's message row ends in status A after success.
        assertEquals("A", QueryServiceHelper.queryOne("cal_recal_msg", "status", null).getString("status"));

        view.setValue("period_bals", "cal_bal");
        click(view, "period_clear_snap");
        assertEquals(1, count("cal_recal_point"));
        // Only the tables in period_bals are touched: set0 zeroes cal_bal and leaves cal_balance
        // as rebuilt, and clear then deletes only cal_bal rows.
        click(view, "period_set0");
        assertEquals("0/0 0/0 0/0 0/0", bal("cal_bal", 101, 11, null, 202402));
        assertEquals(M1_P2, bal("cal_balance", 101, 11, null, 202402));
        click(view, "period_clear");
        assertEquals(0, count("cal_bal"));
        assertEquals(4, count("cal_balance"));

        // Blank entries between commas are dropped, leaving no table, so the panel refuses to run.
        view.setValue("period_bals", " , ");
        click(view, "period_recal");
        assertEquals("请先选择要操作的期间余额表", view.getMessages().get(0));
    }

    @Test
    void engineButtonTogglesBalanceModel() {
        FormView view = panel("t_cal_balance");
        click(view, "period_chenge_engine");
        assertEquals(Boolean.TRUE, view.getModel().getValue("period_isnew"));
        // The button flips both the form field and the model flag that CalBalanceModelHelper
        // reads.
        assertTrue(CalBalanceModelHelper.isNewBalance());
        click(view, "period_chenge_engine");
        assertEquals(Boolean.FALSE, view.getModel().getValue("period_isnew"));
        assertFalse(CalBalanceModelHelper.isNewBalance());
    }

    @Test
    void byCostAccountReCalFromPeriodKeepsEarlierRowsAndOtherAccounts() {
        FormView view = panel("t_cal_balance");
        click(view, "period_recal");
        // Record 7 adds 1/10 of M1 in 2024-02 after the first full run, so only the later rebuild
        // from 202402 shows it.
        record(7, "C", 101, 2, "IN", 11, null, 1, 10);
        // An adjustment of M2, whose only record lies before the start period, keeps M2's calc range.
        DynamicObject adj = save("cal_costadjust_subentity", 8L, "billstatus", "C", "costaccount", 101L, "period", 2L);
        DynamicObject row = adj.getDynamicObjectCollection("entryentity").addNew();
        row.set("material", 12L);
        row.set("adjustamt", new BigDecimal(3));
        SaveServiceHelper.save(new DynamicObject[]{adj});
        view.setValue("costaccounts", List.of(102L));
        // Account 102 is zeroed first, which shows that the later rebuild of 101 leaves it zero.
        click(view, "period_set0_bybalfs");
        view.setValue("costaccounts", List.of(101L));
        view.setValue("startperiod", 202402);
        click(view, "period_recal_bybalfs");
        // Begin 10/100 comes from January. In 1/16 is record 7's 1/10 plus the adjustment of 6,
        // and out is 4/40. The end is 10+1-4 = 7 and 100+16-40 = 76.
        assertEquals("10/100 1/16 4/40 7/76", bal("cal_balance", 101, 11, null, 202402));
        // M2 had no February row before; the adjustment of 3 creates one, carrying the begin 5/50
        // and ending at 5/53.
        assertEquals("5/50 0/3 0/0 5/53", bal("cal_balance", 101, 12, null, 202402));
        assertEquals("0/0 0/0 0/0 0/0", bal("cal_balance", 102, 11, null, 202401));
        // Clearing from 202402 deletes account 101's February rows and keeps January's.
        click(view, "period_clear_bybalfs");
        assertNull(bal("cal_balance", 101, 11, null, 202402));
        assertEquals(M1_P1, bal("cal_balance", 101, 11, null, 202401));

        // 201712 is refused as a start period, and an empty account list is refused before any
        // set0, each with its own message.
        view.setValue("startperiod", 201712);
        click(view, "period_recal_bybalfs");
        view.setValue("costaccounts", List.of());
        click(view, "period_set0_bybalfs");
        assertEquals(List.of("请输入合法的期间", "成本账簿数量至少选择1个，最多选择1000个。"), view.getMessages());
    }

    @Test
    void reCalByBillFilterRebuildsOnlyTheFilteredBillsBalances() {
        FormView view = panel("t_cal_balance");
        view.setValue("bill", "cal_costrecord_subentity");
        FilterGrid grid = view.getControl("bill_fs");
        // Only bill CR3 (record 3, M2 of account 101) passes the filter, so exactly one balance
        // row results.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(new FilterCondition.Row("billno", "=", "CR3"));
        click(view, "recal_bybillfs");
        assertEquals(1, count("cal_balance"));
        assertEquals("0/0 5/50 0/0 5/50", bal("cal_balance", 101, 12, null, 202401));
    }

    @Test
    void reCalByBillIdsChecksIdsAndRebuildsTheirBalances() {
        FormView view = panel("t_cal_balance");
        // With no bill entity chosen the ids are refused. "1, x" then fails parsing and a blank
        // tag is refused, each as a notification, and nothing is written.
        view.setValue("billids_tag", "1");
        click(view, "recal_bybillids");
        view.setValue("bill", "cal_costrecord");
        view.setValue("billids_tag", "1, x");
        click(view, "recal_bybillids");
        view.setValue("billids_tag", " ");
        click(view, "recal_bybillids");
        assertEquals(List.of("单据实体不能为空", "单据ID输入不合法：For input string: \"x\"", "单据ID不能为空"), view.getNotifications());
        assertEquals(0, count("cal_balance"));
        // Spaces around the ids are trimmed. Bills 2 and 1 under cal_costrecord rebuild M1's
        // January and February rows, with February including the adjustment of 6.
        view.setValue("billids_tag", "2 ,1");
        click(view, "recal_bybillids");
        assertEquals(M1_P2, bal("cal_balance", 101, 11, null, 202402));
        assertEquals(2, count("cal_balance"));
    }

    @Test
    void reCalByMaterialAndLotTouchesOnlyThatLot() {
        record(8, "C", 101, 1, "IN", 11, "L1", 2, 20);
        FormView view = panel("t_cal_balance");
        click(view, "period_recal");
        click(view, "period_set0");
        view.setValue("material", List.of(11L));
        view.setValue("costaccounts", List.of(101L));
        // The leading space is trimmed, so L1 matches record 8.
        view.setValue("lot", " L1");
        click(view, "period_recal_bmat");
        // Only M1's L1 row is rebuilt, to 2/20; M1's row without a lot and M2 stay zero from set0.
        assertEquals("0/0 2/20 0/0 2/20", bal("cal_balance", 101, 11, "L1", 202401));
        assertEquals("0/0 0/0 0/0 0/0", bal("cal_balance", 101, 11, null, 202401));
        assertEquals("0/0 0/0 0/0 0/0", bal("cal_balance", 101, 12, null, 202401));

        view.setValue("material", List.of());
        // With no material the run stops at once and reports its text through the shared percent.
        click(view, "period_recal_bmat");
        assertEquals("0%：no material", CalBalReCalCache.getReCalPercent().getString("text"));
    }

    @Test
    void savePointsOfRunConfirmsCheckpointsOnceAndOnlyAfterSuccess() {
        FormView view = panel("t_cal_balance");
        click(view, "period_recal");
        view.click("save_recal_point");
        // The first save confirms the run's one checkpoint; the second finds nothing left to save.
        view.click("save_recal_point");
        assertEquals(List.of("保存成功，共1条", "没有节点信息可保存或已保存过"), view.getMessages());
        assertEquals("A", QueryServiceHelper.queryOne("cal_recal_point", "status", null).getString("status"));
        // A failed (status B) message under the same start blocks saving. This check comes before
        // the nothing-to-save check, since the third message reports the failure.
        DynamicObject failed = BusinessDataServiceHelper.newDynamicObject("cal_recal_msg");
        failed.set("start", view.getModel().getValue("start"));
        failed.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{failed});
        view.click("save_recal_point");
        assertEquals("本次重算还有未成功的消息，请查看日志，处理完后再操作", view.getMessages().get(2));

        // The task list opens as a shown form and the checkpoint list as the child view.
        view.click("show_recal_tasks");
        view.click("show_recal_point");
        assertEquals("cal_recal_msg", ((ListView) view.getShownForms().get(0)).getBillFormId());
        assertEquals("cal_recal_point", ((ListView) view.getChild()).getBillFormId());
    }

    @Test
    void choosingBillEntitySetsFilterGridColumns() {
        FormView view = panel("t_cal_balance");
        // Choosing a bill entity binds the filter grid to it, offers that entity's fields such as
        // entry.material, and marks bill_fs for update.
        view.setValue("bill", "cal_costrecord_subentity");
        FilterGrid grid = view.getControl("bill_fs");
        assertEquals("cal_costrecord_subentity", grid.getEntityNumber());
        assertTrue(grid.getFilterColumns().stream().map(c -> c.get("fieldName")).anyMatch("entry.material"::equals));
        assertTrue(view.getUpdatedKeys().contains("bill_fs"));
        // Clearing the entity empties the filter columns.
        view.setValue("bill", null);
        assertEquals(List.<Map<String, Object>>of(), grid.getFilterColumns());
    }
}
