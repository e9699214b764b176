/*
 * Drives StockTypeUpdateTask directly with a parameter map and checks how it resets the stock type
 * of balances, cost-record entries and diff group bills from the material's cal info. It takes the
 * most specific org level that has info: storage org first, then owner, then cost org. data()
 * builds the shared fixture, also used by StockTypeUpdateHelperTest, and stockTypes() and
 * batchMsg() read back the outcome. Each test calls data() first because it fills the static dates
 * and period number that run() and the assertions use.
 */
package kd.fi.cal.formplugin.stocktype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.CalTestBase;

class StockTypeUpdateTaskTest extends CalTestBase {

    /**
     * These org ids double as cal-info creators. 10 is the cost org, 20 an owner registered under
     * it, and 30 the storage org related to it; 11 is cost account CA01.
     */
    static final long ORG = 10L, OWNER = 20L, STORE = 30L, ACCOUNT = 11L;
    static Date begin, end;
    static int periodNo;

    /** Account CA01 of org 10 (owner 20 below it, storage org 30), periods of last and this month. */
    static void data() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; for example, year Y month 7 gives
        // Y*100+7.
        periodNo = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
        cal.set(Calendar.DAY_OF_MONTH, 1);
        begin = DateUtils.getDayEndTime(cal.getTime());
        // One millisecond past the day's end time is the next midnight, and going back one day
        // from there gives the start of day 1.
        begin.setTime(begin.getTime() + 1 - 86_400_000L);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        end = DateUtils.getDayEndTime(cal.getTime());
        // The previous period ends one millisecond before this one begins, so the two never
        // overlap.
        Date lastEnd = new Date(begin.getTime() - 1);
        save("bd_period", 1001L, "periodtype", 3L, "begindate", new Date(begin.getTime() - 86_400_000L * 28),
            "enddate", lastEnd, "periodyear", periodNo / 100, "periodnumber", periodNo % 100 - 1, "isadjustperiod", false);
        save("bd_period", 1002L, "periodtype", 3L, "begindate", begin, "enddate", end, "periodyear", periodNo / 100,
            "periodnumber", periodNo % 100, "isadjustperiod", false);
        save("cal_orgrelation", 1L, "calorg", ORG, "relorg", STORE, "reltype", "S");
        DynamicObject sys = save("bd_accountingsys", 5L, "number", "S", "name", "S", "enable", true, "status", "C");
        sys.getDynamicObjectCollection("bizorgentry").addNew().set("bizacctorg", ORG);
        DynamicObject owner = sys.getDynamicObjectCollection("bizorgentry").addNew();
        owner.set("bizacctorg", OWNER);
        owner.set("parentorg", ORG);
        SaveServiceHelper.save(new DynamicObject[] {sys});
        save("cal_bd_calpolicy", 7L, "number", "P", "periodtype", 3L);
        save("cal_bd_costaccount", ACCOUNT, "number", "CA01", "enable", true, "calorg", ORG, "calsystem", 5L, "calpolicy", 7L);
        DynamicObject ctrl = save("cal_sysctrlentity", 1L, "org", ORG);
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        // Account 11 starts at period 1001 and currently stands at 1002, so the helper plans its
        // first batch on 1002.
        for (Object[] kv : new Object[][] {{"costaccount", ACCOUNT}, {"calpolicy", 7L}, {"startperiod", 1001L},
            {"currentperiod", 1002L}, {"isenabled", true}}) {
            entry.set((String) kv[0], kv[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {ctrl});
        // Material 21: public type 1, cost org 2, owner 3, storage org 4; material 22: public type 1.
        long[][] infos = {{21, 1, 5, 1}, {21, ORG, 7, 2}, {21, OWNER, 7, 3}, {21, STORE, 7, 4}, {22, 1, 5, 1}};
        // The last column is the type a matched row ends up with; for example, a balance matched
        // at owner 20 gets 3.
        for (int i = 0; i < infos.length; i++) {
            save("bd_materialcalinfo", i + 1L, "masterid", infos[i][0], "createorg", infos[i][1],
                "ctrlstrategy", String.valueOf(infos[i][2]), "group", infos[i][3], "status", "C");
        }
        // Rows are material, owner and storage org. Balance 1 matches storage org 30 and gets 4.
        // Balance 2 has unknown storage org 31, so the owner gives 3. Balance 3 has neither 25 nor
        // 31, so the cost org gives 2. Balance 4 is material 22 and is left alone.
        long[][] balances = {{21, OWNER, STORE}, {21, OWNER, 31}, {21, 25, 31}, {22, OWNER, STORE}};
        for (int i = 0; i < balances.length; i++) {
            save("cal_balance", i + 1L, "costaccount", ACCOUNT, "calorg", ORG, "period", periodNo, "material", balances[i][0],
                "owner", balances[i][1], "storageorgunit", balances[i][2], "stocktype", 9L);
        }
        // Booked one day into the period with storage org 31 and owner 20, so its material-21
        // entry resolves at the owner level to type 3.
        DynamicObject cr = save("cal_costrecord_subentity", 1L, "costaccount", ACCOUNT, "calorg", ORG, "storageorgunit", 31L,
            "bookdate", new Date(begin.getTime() + 86_400_000L));
        for (long material : new long[] {21, 22}) {
            DynamicObject row = cr.getDynamicObjectCollection("entry").addNew();
            row.set("material", material);
            row.set("owner", OWNER);
            row.set("stocktype", 9L);
        }
        SaveServiceHelper.save(new DynamicObject[] {cr});
    }

    /** Stock types of the balances by id, then of the cost-record entries by material. */
    static List<Long> stockTypes() {
        List<Long> types = new ArrayList<>();
        QueryServiceHelper.query("cal_balance", "stocktype", null, "id").forEach(r -> types.add(r.getLong("stocktype")));
        // Ordered by material, so the first value is the material-21 entry and the second the
        // material-22 one.
        QueryServiceHelper.query("cal_costrecord_subentity", "entry.stocktype st", null, "entry.material")
            .forEach(r -> types.add(r.getLong("st")));
        return types;
    }

    static String batchMsg(String pageOpTime, String batch) {
        return AppCache.get("cal").get(pageOpTime + "#batchmsg#" + batch, String.class);
    }

    @Test
    void refetchTakesTheMostSpecificLevelForTheChosenMaterialOnly() {
        data();
        run(begin, periodNo);
        assertEquals(List.of(4L, 3L, 2L, 9L, 3L, 9L), stockTypes());
        // Four entries: balances 1 to 3 plus the material-21 cost-record entry.
        assertEquals("B1-sucess-entryCount[4]", batchMsg("op1", "B1"));
    }

    @Test
    void billsOfSeveralMonthsAreReadOnceAndALevelWithoutOrgsIsSkipped() {
        data();
        // Without org relations the storage-org level has no orgs, so it is skipped and lookup
        // goes on to the owner and cost org.
        DB.execute(CommonUtils.getCalDBRouteKey(), "delete from t_cal_orgrelation");
        // Storage org 1 created the public info; with no storage org of the cost org, its rows take the cost org's type 2.
        long day = 86_400_000L;
        // Book dates are 40 days before the period, at its start, at its end, and one day past its
        // end. run() takes dates[0] as the start and end as the upper bound, so only the last
        // record lies outside.
        long[] dates = {begin.getTime() - 40 * day, begin.getTime(), end.getTime(), end.getTime() + day};
        for (int i = 0; i < dates.length; i++) {
            DynamicObject cr = save("cal_costrecord_subentity", 2L + i, "costaccount", ACCOUNT, "calorg", ORG,
                "storageorgunit", 1L, "bookdate", new Date(dates[i]));
            DynamicObject row = cr.getDynamicObjectCollection("entry").addNew();
            row.set("material", 21L);
            row.set("owner", 25L);
            row.set("stocktype", 9L);
            SaveServiceHelper.save(new DynamicObject[] {cr});
        }
        // With no periodEq the expected count is 4: record 1's material-21 entry plus records 2 to
        // 4.
        run(new Date(dates[0]), null);
        List<Long> types = new ArrayList<>();
        QueryServiceHelper.query("cal_costrecord_subentity", "entry.stocktype st", null, "id,entry.material")
            .forEach(r -> types.add(r.getLong("st")));
        // Ordered by record id, then material. Record 1 gives 3 and 9 as before, records 2 to 4
        // fall to the cost org's 2, and record 5, past end, keeps 9.
        assertEquals(List.of(3L, 9L, 2L, 2L, 2L, 9L), types);
        assertEquals("B1-sucess-entryCount[4]", batchMsg("op1", "B1"));
    }

    @Test
    void aPeriodIdLowerBoundAloneReachesTheLaterDiffGroupBills() {
        data();
        save("cal_costdiffgroupbill", 1L, "costaccount", ACCOUNT, "period", 1002L, "material", 21L, "owner", OWNER,
            "storageorgunit", STORE, "stocktype", 9L);
        // Only the period-id bound 1001 is given, with no dates or periodEq. Bill 1 in period 1002
        // with storage org 30 still gets type 4.
        new StockTypeUpdateTask().execute(RequestContext.get(), new HashMap<>(Map.of("BATCHSTR", "B1", "pageOpTime", "op1",
            "calorg", ORG, "costAccountId", ACCOUNT, "periodIdLa", "1001", "material", Set.of(21L))));
        assertEquals(4L, QueryServiceHelper.queryOne("cal_costdiffgroupbill", "stocktype", null).getLong("stocktype"));
    }

    /**
     * Uses fixed batch B1 and page-operation key op1, for material 21 only. Dates travel as
     * millisecond strings, and the upper bound is always the period's end.
     */
    private static void run(Date from, Integer periodEq) {
        Map<String, Object> params = new HashMap<>();
        params.put("BATCHSTR", "B1");
        params.put("pageOpTime", "op1");
        params.put("calorg", ORG);
        params.put("costAccountId", ACCOUNT);
        params.put("periodEq", periodEq);
        params.put("begindate", String.valueOf(from.getTime()));
        params.put("enddate", String.valueOf(end.getTime()));
        params.put("material", Set.of(21L));
        new StockTypeUpdateTask().execute(RequestContext.get(), params);
    }
}
