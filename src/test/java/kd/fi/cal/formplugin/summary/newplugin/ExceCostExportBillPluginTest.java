/*
 * Exercises the export-bill operation of the cal_excebalancesumlist form. The form checks the
 * selected summary rows, then dispatches a job that builds cost adjustment bills from the rows'
 * margins, audits them and reports through the message center. page() fills a form whose row
 * margin is after-amount minus cost; the dispatched job is read from JobClient and the bills from
 * cal_costadjustbill or cal_costadjust_subentity. bookWithBalances() gives each test one cost
 * account with three balances and a limit of three selected rows.
 */
package kd.fi.cal.formplugin.summary.newplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;
import kd.fi.cal.formplugin.summary.newplugin.func.ExceExportOperationFunc;

class ExceCostExportBillPluginTest extends CalTestBase {

    @BeforeEach
    void bookWithBalances() {
        save("bos_org", 1L, "number", "O1", "name", "Org");
        save("bd_currency", 7L, "number", "CNY", "amtprecision", 2);
        // Period type 1 on this policy is what picks period 31 over period 30, which shares its
        // number but has type 2.
        save("cal_bd_calpolicy", 11L, "number", "P1", "currency", 7L, "periodtype", 1L);
        save("cal_bd_costaccount", 21L, "number", "A1", "name", "Book A", "calorg", 1L, "calpolicy", 11L);
        save("bd_period", 30L, "number", "2026-11", "periodyear", 2026, "periodnumber", 11, "periodtype", 2L);
        save("bd_period", 31L, "number", "2026-11", "periodyear", 2026, "periodnumber", 11, "periodtype", 1L);
        save("bd_period", 32L, "number", "2026-12", "periodyear", 2026, "periodnumber", 12, "periodtype", 1L);
        save("bos_billtype", 41L, "number", "BT1");
        for (long m = 51; m <= 53; m++) {
            save("bd_material", m, "number", "M" + m);
        }
        balance(101L, 51L, 10, 100);
        balance(102L, 52L, 5, 50);
        balance(103L, 53L, 4, 0);
        // A limit of 3 makes the four-row selection in checkRefusesSelectionsItCannotExport too
        // many.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 1L, "maxnumberentries", 3);
        PermissionServiceHelper.grant(1L, 1L, "cal_excebalancesumlist", "08Q=15+7DA21");
    }

    @Test
    void exportBillSendsRowsThatPassAndTheJobAuditsOneBillPerType() {
        // Margins are 120-100 = 20, 40-50 = -10 and 0-0 = 0. Under sum type B the zero row is
        // dropped rather than refused.
        FormView page = page("B", row("101", 10, 100, 120, 41L), row("102", 5, 50, 40, 41L), row("103", 4, 0, 0, 41L));
        page.selectRows("entryentity", 0, 1, 2);
        page.invokeOperation("exportbill");

        Map<?, ?> input = JSON.parseObject((String) JobClient.getDispatchedJobs().get(0).getParams().get("input_params"), Map.class);
        // Three rows are selected but two entries are sent, matching the two nonzero margins.
        assertEquals(2, input.size());
        DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costadjustbill",
                "billno,billstatus,createtype,calorg,period,biztype,entryentity.material,entryentity.adjustamt", null);
        assertEquals(1, bills.length);
        assertEquals("C", bills[0].getString("billstatus"));
        assertEquals("E", bills[0].getString("createtype"));
        assertEquals(1L, bills[0].getLong("calorg.id"));
        // The bill lands in period 31, not 30, since only 31 has the policy's period type 1.
        assertEquals(31L, bills[0].getLong("period.id"));
        List<String> entries = new ArrayList<>();
        bills[0].getDynamicObjectCollection("entryentity").forEach(e ->
                entries.add(e.getLong("material.id") + ":" + plain(e.getBigDecimal("adjustamt"))));
        // Each adjustment amount is its row's margin.
        assertEquals(List.of("51:20", "52:-10"), entries.stream().sorted().toList());
        assertEquals("成本账簿“Book A”出单全部成功。", lastMessage());
        // The currency filter and cached precision come from the policy's currency 7 and its
        // amount precision 2.
        assertEquals(7L, ((DynamicObject) page.getModel().getValue("currencyfilter")).getLong("id"));
        assertEquals("2", page.getPageCache().get("amtPrecision"));

        // Exporting the same rows again is refused on the form, and no second job is dispatched.
        KDBizException again = assertThrows(KDBizException.class, () -> page.invokeOperation("exportbill"));
        assertEquals("出单失败，数据已出单请刷新后再操作。", again.getMessage());
        assertEquals(1, JobClient.getDispatchedJobs().size());

        // The next month's balance of the same material: only bills of that period count as exported.
        save("cal_balance", 104L, "costaccount", 21L, "calorg", 1L, "period", 202612, "material", 51L,
                "periodendqty", BigDecimal.TEN, "periodendactualcost", BigDecimal.valueOf(120));
        FormView december = page("B", row("104", 10, 120, 150, 41L));
        december.setValue("periodfilter", 32L);
        december.selectRows("entryentity", 0);
        december.invokeOperation("exportbill");
        assertEquals(202612, JobClient.getDispatchedJobs().get(1).getParams().get("period"));
        assertEquals("成本账簿“Book A”出单全部成功。", lastMessage());
        DynamicObject next = QueryServiceHelper.queryOne("cal_costadjustbill", "entryentity.adjustamt as adjustamt",
                new QFilter("period", "=", 32L).toArray());
        // 150-120 = 30. The earlier period's bill for material 51 does not block this one.
        assertEquals("30", plain(next.getBigDecimal("adjustamt")));
    }

    @Test
    void jobRefusesExportedBalancesAndAnyRunWhileTheLockIsHeld() {
        FormView page = page("B", row("101", 10, 100, 120, 41L));
        page.selectRows("entryentity", 0);
        page.invokeOperation("exportbill");
        Map<String, Object> params = JobClient.getDispatchedJobs().get(0).getParams();

        // Rerunning a job that already succeeded is refused as already exported.
        JobClient.dispatch(JobClient.getDispatchedJobs().get(0));
        assertTrue(lastMessage().contains("出单失败，数据已出单请刷新后再操作。"), lastMessage());
        // The lock key is the prefix, then the org id, then cost account 21. The data is already
        // exported, yet the busy message wins, so the job checks the lock before checking for
        // exported data.
        try (DLock lock = DLock.create("fi-cal-excebalancesumlist" + params.get("calorgId") + "21", "test")) {
            lock.tryLock();
            JobClient.dispatch(JobClient.getDispatchedJobs().get(0));
        }
        assertTrue(lastMessage().contains("正在进行出单操作，请稍后再试。"), lastMessage());
        assertEquals(1, QueryServiceHelper.query("cal_costadjustbill", "id", null).size());
    }

    @Test
    void checkRefusesSelectionsItCannotExport() {
        // Row 2 has margin -90 against a positive quantity, row 3 has no bill type, and row 4 has
        // zero quantity with an after-amount of 10.
        FormView page = page("B", row("101", 10, 100, 120, 41L), row("102", 5, 50, -40, 41L),
                row("103", 4, 0, 10, null), row("", 0, 0, 10, 41L));
        assertEquals("请至少选择一行进行操作。", refused(page));
        // Four rows exceed the limit, and that message comes before any bad row is reported.
        assertEquals("勾选的条数不能超过参数设置的分录数。", refused(page, 0, 1, 2, 3));
        assertEquals("第2行数量与调整后金额方向不一致不允许出单。", refused(page, 0, 1));
        // Row 3 is reported, not row 4, so rows are checked in order and the first failure ends
        // the check.
        assertEquals("第3行单据类型为空，不允许出单", refused(page, 2, 3));
        assertEquals("第4行数量=0，调整后的金额不为0，不允许出单调整", refused(page, 0, 3));
        // Sum type A refuses a zero margin that type B drops; the trailing spaces are part of the
        // message.
        assertEquals("第1行差额=0不允许出单。  ", refused(page("A", row("103", 4, 0, 0, 41L)), 0));

        // User 2 holds no grant, so the permission check refuses even a valid row.
        RequestContext.get().setUserId("2");
        assertEquals("你没有出单操作的权限。", refused(page, 0));
        RequestContext.get().setUserId("1");
        // A bill of the same org and account with calstatus C and createtype E blocks any export.
        save("cal_costadjustbill", 9L, "billno", "X", "calorg", 1L, "costaccount", 21L, "calstatus", "C", "createtype", "E");
        assertEquals("存在核算处理状态为处理中的成本调整单，不允许出单或删单。", refused(page, 0));
        assertTrue(JobClient.getDispatchedJobs().isEmpty());
    }

    @Test
    void jobSharesTheRowAmountOverItsBalancesAndCostElements() {
        // Re-saving policy 11 turns on costing by cost element, so bills go to
        // cal_costadjust_subentity with one subentry per element.
        save("cal_bd_calpolicy", 11L, "number", "P1", "currency", 7L, "periodtype", 1L, "calbycostelement", true);
        save("cal_bd_costelement", 61L, "number", "E1");
        save("cal_bd_costelement", 62L, "number", "E2");
        // The tag groups pieces per balance, each naming a balance id and a cost element. The
        // margin 300-150 = 150 equals the sum of the pieces' last fields, so each share equals its
        // own field: 60 and 40 for balance 101, 50 for balance 102.
        FormView page = page("B", row("[[\"101#61##10#60\",\"101#62##10#40\"],[\"102#61##5#50\"]]", 15, 150, 300, 41L));
        page.selectRows("entryentity", 0);
        page.invokeOperation("exportbill");

        DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costadjust_subentity", "billstatus,entryentity.material,"
                + "entryentity.adjustamt,entryentity.subentryentity.costelement,entryentity.subentryentity.sub_adjustamt", null);
        List<String> lines = new ArrayList<>();
        bills[0].getDynamicObjectCollection("entryentity").forEach(e -> {
            StringBuilder line = new StringBuilder(e.getLong("material.id") + ":" + plain(e.getBigDecimal("adjustamt")));
            e.getDynamicObjectCollection("subentryentity").forEach(d ->
                    line.append(" ").append(d.getLong("costelement.id")).append("=").append(plain(d.getBigDecimal("sub_adjustamt"))));
            lines.add(line.toString());
        });
        assertEquals(List.of("51:100 61=60 62=40", "52:50 61=50"), lines.stream().sorted().toList());
        assertEquals("C", bills[0].getString("billstatus"));
        assertEquals("成本账簿“Book A”出单全部成功。", lastMessage());
    }

    @Test
    void failedAuditRollsBackAndReportsTheError() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        bill.set("billstatus", "C");
        bill.getDynamicObjectCollection("entryentity").addNew().set("material", 51L);
        // Errors come back keyed by the cost account id as text. Audit of this minimal bill fails,
        // and the saved bill is gone afterwards.
        Map<String, String> errors = new ExceExportOperationFunc(21L, "B").saveAndAudit(List.of(101L), List.of(bill));
        assertTrue(errors.get("21").startsWith("出单失败：成本调整单审核失败"), errors.toString());
        assertTrue(QueryServiceHelper.query("cal_costadjustbill", "id", null).isEmpty());
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static String refused(FormView page, int... rows) {
        page.selectRows("entryentity", rows);
        return assertThrows(KDBizException.class, () -> page.invokeOperation("exportbill")).getMessage();
    }

    private static String lastMessage() {
        List<?> sent = MessageCenterServiceHelper.getSentMessages();
        // Casts the newest sent message, so it fails if nothing has been sent yet.
        return ((kd.bos.workflow.engine.msg.info.MessageInfo) sent.get(sent.size() - 1)).getContent();
    }

    private static void balance(long id, long material, int qty, int cost) {
        save("cal_balance", id, "costaccount", 21L, "calorg", 1L, "period", 202611, "material", material,
                "periodendqty", BigDecimal.valueOf(qty), "periodendactualcost", BigDecimal.valueOf(cost));
    }

    private static Object[] row(String tag, int qty, int cost, int after, Long billtype) {
        return new Object[]{tag, qty, cost, after, billtype};
    }

    /**
     * Every page filters on org 1, account 21 and period 31 with biz type A. The margin is
     * computed here from after-amount minus cost, not by the form.
     */
    private static FormView page(String sumType, Object[]... rows) {
        FormView page = FormHost.open("cal_excebalancesumlist");
        page.setValue("sumtype", sumType);
        page.setValue("calorgfilter", 1L);
        page.setValue("costaccountfilter", 21L);
        page.setValue("periodfilter", 31L);
        for (Object[] r : rows) {
            int i = page.getModel().createNewEntryRow("entryentity");
            page.setValue("balanceids_tag", r[0], i);
            page.setValue("periodendqty", BigDecimal.valueOf((int) r[1]), i);
            page.setValue("periodendactualcost", BigDecimal.valueOf((int) r[2]), i);
            page.setValue("afteramount", BigDecimal.valueOf((int) r[3]), i);
            page.setValue("margin", BigDecimal.valueOf((int) r[3] - (int) r[2]), i);
            page.setValue("billtype", r[4], i);
            page.setValue("biztype", "A", i);
        }
        return page;
    }
}
