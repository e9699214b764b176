/*
 * The rebuild entry points (whole tables, by accounts, by bills and, through
 * CalBalReCalByMatHandle, by materials) each reduce their input to a scope map and a start period,
 * then call reCal. reCal reads the moves once from both sources and hands them to rebuildTable for
 * each known table. rebuildTable takes each key's opening figures from its latest kept row,
 * deletes the rows in scope from the start period on, and inserts one chained row per key and
 * period. The clear and zero operations run SQL directly on the tables instead. Every operation
 * finishes by writing a progress entry to CalBalReCalCache.
 */
package kd.fi.cal.business.balance.recal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Maintenance of the period balance tables (t_cal_balance of the old model, t_cal_bal of the new
 * one): clear, zero and rebuild them from the audited cost records and cost adjustment bills.
 * A rebuild keeps the rows before its start period and chains begin = previous end from there.
 * Runs that carry a start time leave a message (cal_recal_msg) and one checkpoint per table
 * (cal_recal_point) under that time; the progress goes to CalBalReCalCache.
 */
public class CalBalRecalHandle {

    /**
     * tables() keeps only these two names, so any other entry in balTBs is silently skipped.
     */
    private static final Set<String> BAL_TABLES = new HashSet<>(Arrays.asList("t_cal_balance", "t_cal_bal"));

    /** Dimension columns of a balance row, in the order of the detail rows' key. */
    private static final String[] DIM_COLS = {"fcostaccountid", "fcalorgid", "fmaterialid", "fownerid",
        "fstorageorgunitid", "fwarehouseid", "fstocktypeid", "flot", "fcalrangeid"};

    /**
     * This order matches the values built in rebuildTable: begin qty, begin cost, in qty, in cost,
     * out qty, out cost, end qty, end cost.
     */
    private static final String[] AMOUNT_COLS = {"fperiodbeginqty", "fperiodbeginactualcost", "fperiodinqty",
        "fperiodinactualcost", "fperiodoutqty", "fperiodoutactualcost", "fperiodendqty", "fperiodendactualcost"};


    /**
     * Returns the flag that periodChangeEngine writes into the database parameter.
     */
    public static boolean reLoadPeriodBalFlag() {
        return CalBalanceModelHelper.isNewBalance();
    }

    /** Switches the balance model (the database parameter read by CalBalanceModelHelper). */
    public static void periodChangeEngine(boolean useNew) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("im_invdbparam", "id,paramkey,paramvalue",
                new QFilter("paramkey", "=", CalDbParamConstant.NEW_BALANCE).toArray());
        // When the parameter row already exists it is updated in place, so repeated switches do
        // not add rows; if several exist, the first one is used.
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        row.set("paramkey", CalDbParamConstant.NEW_BALANCE);
        // "1" selects the new model and "0" the old one.
        row.set("paramvalue", useNew ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void clearBals(String[] balTBs) {
        for (String table : tables(balTBs)) {
            // There is no where clause, so every row of the table is deleted.
            DB.execute(CommonUtils.getCalDBRouteKey(), "delete from " + table);
        }
        CalBalReCalCache.setReCalPercent(100, "clear: " + String.join(",", balTBs));
    }

    public static void set0(String[] balTBs) {
        for (String table : tables(balTBs)) {
            // Only the eight amount columns are reset; the rows and their dimension values stay.
            DB.execute(CommonUtils.getCalDBRouteKey(), "update " + table + " set " + zeroSet());
        }
        CalBalReCalCache.setReCalPercent(100, "set0: " + String.join(",", balTBs));
    }

    /** The snapshots of a balance table are the re-calc checkpoints taken on it. */
    public static void clearSnapData(String[] balTBs) {
        List<Object> ids = new ArrayList<>();
        // Every checkpoint is read; a checkpoint's content starts with its normalized table name
        // and "|", as reCal writes it.
        for (DynamicObject point : QueryServiceHelper.query("cal_recal_point", "id,content", null)) {
            String content = point.getString("content");
            for (String table : tables(balTBs)) {
                if (content != null && content.startsWith(table + "|")) {
                    ids.add(point.get("id"));
                }
            }
        }
        // Skipping the delete when there are no ids avoids an empty in () list.
        if (!ids.isEmpty()) {
            DB.execute(CommonUtils.getCalDBRouteKey(), "delete from t_cal_recal_point where fid in ("
                    + marks(ids.size()) + ")", ids.toArray());
        }
        CalBalReCalCache.setReCalPercent(100, "clear snap: " + ids.size());
    }

    /** Deletes the accounts' rows from the period (yyyymm) on. */
    public static void periodClearByBalFs(String[] balTBs, List<Long> costAccountIds, int period) {
        for (String table : tables(balTBs)) {
            // The parameters are the account ids followed by the period, in the same order as the
            // placeholders.
            List<Object> params = new ArrayList<>(costAccountIds);
            params.add(period);
            DB.execute(CommonUtils.getCalDBRouteKey(), "delete from " + table + " where fcostaccountid in ("
                    + marks(costAccountIds.size()) + ") and fperiod >= ?", params.toArray());
        }
        CalBalReCalCache.setReCalPercent(100, "clear from " + period);
    }

    public static void periodSet0ByBalFs(String[] balTBs, List<Long> costAccountIds) {
        for (String table : tables(balTBs)) {
            DB.execute(CommonUtils.getCalDBRouteKey(), "update " + table + " set " + zeroSet()
                    + " where fcostaccountid in (" + marks(costAccountIds.size()) + ")", costAccountIds.toArray());
        }
        CalBalReCalCache.setReCalPercent(100, "set0 by cost account");
    }

    /** Rebuilds the whole tables. */
    public static void periodReCal(Date start, String[] balTBs) {
        // An empty scope puts no restriction on any dimension, and period 0 keeps no earlier rows,
        // so every key is rebuilt starting from zero.
        reCal(start, balTBs, scope(), 0, "periodReCal");
    }

    /** Rebuilds the accounts' rows from the period (yyyymm) on. */
    public static void periodReCalByBalFs(Date start, String[] balTBs, List<Long> costAccountIds, int period) {
        reCal(start, balTBs, scope("costaccount", costAccountIds), period, "periodReCalByBalFs");
    }

    /**
     * Rebuilds the balances the bills touch (their accounts and materials, from their earliest
     * period on). The filter applies to the bill entity (cost records when none is given); a bill
     * outside the cost records reaches the balances through the cost records made from it.
     */
    public static void reCalByBillFs(Date start, String[] balTBs, QFilter billFilter, String billEntity) {
        reCalByBills(start, balTBs, billEntity, billFilter, "reCalByBillFs");
    }

    public static void reCalByBillIds(String billEntity, String[] balTBs, Set<Object> billIds) {
        reCalByBills(null, balTBs, billEntity, new QFilter("id", "in", billIds), "reCalByBillIds");
    }

    private static void reCalByBills(Date start, String[] balTBs, String billEntity, QFilter billFilter, String operation) {
        // A null filter reads every row of the entity.
        QFilter[] filters = billFilter == null ? null : billFilter.toArray();
        String entity = "cal_costrecord_subentity";
        String entry = "entry";
        // Both adjustment entity names read the adjustment sub-entity, whose entry is called
        // entryentity instead of entry.
        if ("cal_costadjust_subentity".equals(billEntity) || "cal_costadjustbill".equals(billEntity)) {
            entity = "cal_costadjust_subentity";
            entry = "entryentity";
        } else if (billEntity != null && !"cal_costrecord_subentity".equals(billEntity) && !"cal_costrecord".equals(billEntity)) {
            // For any other bill entity, the ids of the matching bills are collected and the cost
            // records whose business bill is one of those bills are selected instead.
            Set<Long> bizIds = new HashSet<>();
            for (DynamicObject bill : QueryServiceHelper.query(billEntity, "id", filters)) {
                bizIds.add(bill.getLong("id"));
            }
            filters = new QFilter("bizentityobject", "=", billEntity).and("bizbillid", "in", bizIds).toArray();
        }
        Set<Long> accounts = new HashSet<>();
        Set<Long> materials = new HashSet<>();
        int fromPeriod = Integer.MAX_VALUE;
        String select = "costaccount,period.periodyear as py,period.periodnumber as pn," + entry + ".material as material";
        for (DynamicObject row : QueryServiceHelper.query(entity, select, filters)) {
            accounts.add(row.getLong("costaccount"));
            materials.add(row.getLong("material"));
            // The period becomes year * 100 + number, so for a year Y, period 3 gives Y * 100 + 3
            // and later periods always compare larger.
            fromPeriod = Math.min(fromPeriod, row.getInt("py") * 100 + row.getInt("pn"));
        }
        // When no row matches, nothing is rebuilt and the progress is still set to 100.
        if (accounts.isEmpty()) {
            CalBalReCalCache.setReCalPercent(100, operation + ": no bill");
            return;
        }
        // The scope is every account crossed with every material, which can cover more
        // combinations than the exact pairs found in the bills.
        reCal(start, balTBs, scope("costaccount", accounts, "material", materials), fromPeriod, operation);
    }

    /** The scope of a rebuild: dimension name, values pairs; null or empty values do not restrict. */
    public static Map<String, Collection<?>> scope(Object... dimValues) {
        // LinkedHashMap keeps the given order, and that order decides the order of the query
        // conditions, the SQL placeholders and the checkpoint text.
        Map<String, Collection<?>> scope = new LinkedHashMap<>();
        for (int i = 0; i < dimValues.length; i += 2) {
            // Every odd position must hold a Collection, otherwise the cast throws
            // ClassCastException.
            Collection<?> values = (Collection<?>) dimValues[i + 1];
            // Skipping null or empty values is why, for example, an empty lot set means every lot.
            if (values != null && !values.isEmpty()) {
                scope.put((String) dimValues[i], values);
            }
        }
        return scope;
    }

    /** Rebuilds the rows in scope (see scope) of each table from fromPeriod (0 = every period) on. */
    public static void reCal(Date start, String[] balTBs, Map<String, Collection<?>> scope, int fromPeriod, String operation) {
        List<String> tables = tables(balTBs);
        StringBuilder msg = new StringBuilder();
        boolean ok = true;
        try {
            // The moves are read once and shared by every table, so both tables are rebuilt from
            // the same figures.
            Map<List<Object>, TreeMap<Integer, BigDecimal[]>> moves = readMoves(scope, fromPeriod);
            int done = 0;
            for (String table : tables) {
                int count = rebuildTable(table, moves, scope, fromPeriod);
                msg.append(table).append(": ").append(count).append(" rows; ");
                done++;
                // With two tables, the progress reads 50 after the first table and 100 after the
                // second.
                CalBalReCalCache.setReCalPercent(done * 100 / tables.size(), operation + " " + msg);
                if (start != null) {
                    // The checkpoint content has the form table|scope|fromPeriod|count;
                    // clearSnapData matches on its leading table| part.
                    writePoint(start, table + "|" + scope + "|" + fromPeriod + "|" + count);
                }
            }
            // When no table is known, nothing is written, but readMoves has still run.
            if (tables.isEmpty()) {
                msg.append("no balance table");
                CalBalReCalCache.setReCalPercent(100, operation + ": " + msg);
            }
        } catch (RuntimeException e) {
            ok = false;
            msg.append(e.getMessage());
            CalBalReCalCache.setReCalPercent(100, operation + " failed: " + e.getMessage());
            throw e;
        } finally {
            // The finally block writes the run message whether the run succeeded or failed: status
            // A on success, B on failure, and only when a start time is given.
            if (start != null) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_recal_msg");
                log.set("start", start);
                log.set("status", ok ? "A" : "B");
                log.set("msg", operation + ": " + msg);
                SaveServiceHelper.save(new DynamicObject[]{log});
            }
        }
    }

    /** In and out quantities and costs per balance key and period, from audited detail rows. */
    private static Map<List<Object>, TreeMap<Integer, BigDecimal[]>> readMoves(Map<String, Collection<?>> scope, int fromPeriod) {
        // Maps a nine-value key (the DIM_COLS order) to a map of period to [in qty, in cost, out
        // qty, out cost], with periods in ascending order.
        Map<List<Object>, TreeMap<Integer, BigDecimal[]>> moves = new HashMap<>();
        // Holds the calc range of each eight-value key (the key without the range), taken from the
        // cost records.
        Map<List<Object>, Long> ranges = new HashMap<>();
        String recordSelect = "costaccount,calorg,period.periodyear as py,period.periodnumber as pn,calbilltype,"
            + "entry.material as material,entry.owner as owner,storageorgunit,entry.warehouse as warehouse,"
            + "entry.stocktype as stocktype,entry.lot as lot,entry.calrange as calrange,entry.baseqty as qty,"
            + "entry.actualcost as cost";
        // An adjustment changes the cost only; it counts as an in-move without quantity, in the
        // calc range of the cost records of its other dimensions.
        String adjustSelect = "costaccount,calorg,period.periodyear as py,period.periodnumber as pn,"
            + "entryentity.material as material,entryentity.owner as owner,entryentity.storageorgunit as storageorgunit,"
            + "entryentity.warehouse as warehouse,entryentity.stocktype as stocktype,entryentity.lot as lot,"
            + "entryentity.adjustamt as cost";
        // Cost records are read before adjustments, so ranges is complete by the time adjustments
        // look their range up.
        String[][] sources = {{"cal_costrecord_subentity", "entry", recordSelect},
            {"cal_costadjust_subentity", "entryentity", adjustSelect}};
        for (String[] source : sources) {
            // Only rows with bill status C are counted.
            QFilter filter = new QFilter("billstatus", "=", "C");
            boolean adjust = "entryentity".equals(source[1]);
            for (Map.Entry<String, Collection<?>> dim : scope.entrySet()) {
                // costaccount is a head field in both sources and storageorgunit is a head field
                // in cost records only; every other dimension is filtered on the entry.
                boolean head = "costaccount".equals(dim.getKey()) || !adjust && "storageorgunit".equals(dim.getKey());
                filter.and(head ? dim.getKey() : source[1] + "." + dim.getKey(), "in", dim.getValue());
            }
            try (DataSet rows = QueryServiceHelper.queryDataSet(CalBalRecalHandle.class.getName(), source[0],
                    source[2], filter.toArray(), null)) {
                for (Row row : rows) {
                    Integer year = row.getInteger("py");
                    // A row without a period year gets period 0, so it is skipped unless
                    // fromPeriod is 0.
                    int period = year == null ? 0 : year * 100 + row.getInteger("pn");
                    List<Object> key = new ArrayList<>(Arrays.asList(id(row, "costaccount"), id(row, "calorg"), id(row, "material"),
                        id(row, "owner"), id(row, "storageorgunit"), id(row, "warehouse"), id(row, "stocktype"),
                        row.getString("lot") == null ? "" : row.getString("lot")));
                    // The calc range of a dimension is known from its records of any period, also those kept.
                    if (!adjust) {
                        // A copy is stored so that adding the range to key below does not change
                        // the map's key; it is stored before the period check so rows in kept
                        // periods still supply ranges.
                        ranges.put(new ArrayList<>(key), id(row, "calrange"));
                    }
                    if (period < fromPeriod) {
                        continue;
                    }
                    // An adjustment with no matching cost record gets range 0.
                    key.add(adjust ? ranges.getOrDefault(key, 0L) : id(row, "calrange"));
                    BigDecimal[] move = moves.computeIfAbsent(key, k -> new TreeMap<>())
                        .computeIfAbsent(period, p -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                    // OUT rows fill slots 2 and 3; all other rows, including adjustments, fill
                    // slots 0 and 1. For example, an OUT row with qty 5 and cost 40 adds 5 to slot
                    // 2 and 40 to slot 3.
                    int at = !adjust && "OUT".equals(row.getString("calbilltype")) ? 2 : 0;
                    move[at] = move[at].add(adjust ? BigDecimal.ZERO : nz(row.getBigDecimal("qty")));
                    move[at + 1] = move[at + 1].add(nz(row.getBigDecimal("cost")));
                }
            }
        }
        return moves;
    }

    private static int rebuildTable(String table, Map<List<Object>, TreeMap<Integer, BigDecimal[]>> moves,
                                    Map<String, Collection<?>> scope, int fromPeriod) {
        List<Object> params = new ArrayList<>();
        // Each scope condition ends with " and ", so the fperiod condition can follow directly; an
        // empty scope gives an empty string.
        String where = where(scope, params);
        // The begin of the first rebuilt period is the end of the latest kept row of the key.
        Map<List<Object>, BigDecimal[]> begins = new HashMap<>();
        Map<List<Object>, Integer> beginPeriods = new HashMap<>();
        // The begin query and the delete each get their own copy of the parameters with the period
        // appended.
        List<Object> beginParams = new ArrayList<>(params);
        beginParams.add(fromPeriod);
        String sql = "select " + String.join(",", DIM_COLS) + ",fperiod,fperiodendqty,fperiodendactualcost from " + table
            + " where " + where + " fperiod < ?";
        try (DataSet rows = DB.queryDataSet(CalBalRecalHandle.class.getName(), CommonUtils.getCalDBRouteKey(), sql, beginParams.toArray())) {
            for (Row row : rows) {
                List<Object> key = new ArrayList<>(DIM_COLS.length);
                for (String col : DIM_COLS) {
                    // A null lot becomes "" and a null id becomes 0, the same as the keys built in
                    // readMoves, so keys from both sides compare equal.
                    key.add("flot".equals(col) ? (row.getString(col) == null ? "" : row.getString(col)) : nzId(row.getLong(col)));
                }
                int period = row.getInteger("fperiod");
                // Only the latest kept period of each key is kept; with >=, a later row of the
                // same period replaces an earlier one.
                if (period >= beginPeriods.getOrDefault(key, Integer.MIN_VALUE)) {
                    beginPeriods.put(key, period);
                    begins.put(key, new BigDecimal[]{nz(row.getBigDecimal("fperiodendqty")), nz(row.getBigDecimal("fperiodendactualcost"))});
                }
            }
        }
        params.add(fromPeriod);
        // The delete runs only after the opening figures have been read, because it removes rows
        // in scope from fromPeriod on.
        DB.execute(CommonUtils.getCalDBRouteKey(), "delete from " + table + " where " + where + " fperiod >= ?", params.toArray());

        List<Object[]> inserts = new ArrayList<>();
        for (Map.Entry<List<Object>, TreeMap<Integer, BigDecimal[]>> byKey : moves.entrySet()) {
            // A key with no kept row starts at zero. A key that had rows but has no moves gets no
            // new rows.
            BigDecimal[] end = begins.getOrDefault(byKey.getKey(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            // Periods run in ascending order, so each row opens with the previous row's close. For
            // example, begin 10/100 with in 5/60 and out 3/40 ends at 12/120, and the next period
            // opens at 12/120.
            for (Map.Entry<Integer, BigDecimal[]> byPeriod : byKey.getValue().entrySet()) {
                BigDecimal[] m = byPeriod.getValue();
                BigDecimal endQty = end[0].add(m[0]).subtract(m[2]);
                BigDecimal endCost = end[1].add(m[1]).subtract(m[3]);
                List<Object> values = new ArrayList<>(20);
                // One id, nine dimensions, the period and eight amounts make 19 values, matching
                // the column list of the insert.
                values.add(DB.genLongId(table));
                values.addAll(byKey.getKey());
                values.add(byPeriod.getKey());
                values.addAll(Arrays.asList(end[0], end[1], m[0], m[1], m[2], m[3], endQty, endCost));
                inserts.add(values.toArray());
                end = new BigDecimal[]{endQty, endCost};
            }
        }
        if (!inserts.isEmpty()) {
            // The placeholder count comes from the length of the first row, which is 19 for every
            // row.
            String insert = "insert into " + table + " (fid," + String.join(",", DIM_COLS) + ",fperiod,"
                + String.join(",", AMOUNT_COLS) + ") values (" + marks(inserts.get(0).length) + ")";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), insert, inserts);
        }
        return inserts.size();
    }

    private static String where(Map<String, Collection<?>> scope, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Collection<?>> dim : scope.entrySet()) {
            // A scope name maps to a column: lot becomes flot, and any other name becomes f + name
            // + id, so material becomes fmaterialid.
            sb.append("lot".equals(dim.getKey()) ? "flot" : "f" + dim.getKey() + "id").append(" in (")
                .append(marks(dim.getValue().size())).append(") and ");
            params.addAll(dim.getValue());
        }
        return sb.toString();
    }

    private static void writePoint(Date start, String content) {
        DynamicObject point = BusinessDataServiceHelper.newDynamicObject("cal_recal_point");
        point.set("createtime", start);
        // Each checkpoint is saved with status B and a creation time equal to the run's start
        // time.
        point.set("status", "B");
        point.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{point});
    }

    /** The known balance tables among the given names (tables or entity numbers; case and blanks ignored). */
    private static List<String> tables(String[] balTBs) {
        List<String> tables = new ArrayList<>(2);
        for (String tb : balTBs == null ? new String[0] : balTBs) {
            String table = tb.trim().toLowerCase();
            // Input is trimmed, lower-cased and given a t_ prefix when missing, so " CAL_BAL"
            // becomes t_cal_bal; repeated names are kept once.
            table = table.startsWith("t_") ? table : "t_" + table;
            if (BAL_TABLES.contains(table) && !tables.contains(table)) {
                tables.add(table);
            }
        }
        return tables.isEmpty() ? Collections.emptyList() : tables;
    }

    private static String zeroSet() {
        // Produces "fperiodbeginqty = 0, ..., fperiodendactualcost = 0", covering all eight amount
        // columns.
        return String.join(" = 0, ", AMOUNT_COLS) + " = 0";
    }

    private static String marks(int n) {
        // marks(3) gives "?,?,?" and marks(0) gives an empty string.
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static Long id(Row row, String field) {
        return nzId(row.getLong(field));
    }

    private static Long nzId(Long id) {
        // Null ids become 0 so they can be used as part of a key.
        return id == null ? 0L : id;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
