/*
 * First reads the direction (calbilltype) of each audited cost-record entry, keyed by business
 * entity and entry id. Then every group record is read: each account and material pair becomes a
 * node, and each group collects its lines with their directions. Within a group and account, an
 * edge runs from every consumed material to every produced material. Each account's graph is then
 * ordered by order() and written over the whole sort-result table, numbered from 1 per account.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Sort results (cal_sortresult) from the group records of either model: within one group
 * (cal_bizgrouprecord.groupid) the materials consumed (the cost-record entry of the record is an
 * out) come before the materials produced (in); otherwise, and inside a cycle, by material id.
 */
public class AutoSortServic {

    public void sort() {
        Map<String, String> directions = new HashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "bizentityobject,entry.bizbillentryid as bizbillentryid,calbilltype",
                new QFilter("billstatus", "=", "C").toArray(), null)) {
            for (Row row : rows) {
                // If two rows share a key, the later row's direction wins.
                directions.put(row.getString("bizentityobject") + "#" + row.getLong("bizbillentryid"), row.getString("calbilltype"));
            }
        }
        Map<Long, Map<Long, Set<Long>>> edges = new HashMap<>();
        Map<Long, List<Object[]>> groups = new HashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bizgrouprecord",
                "costaccount,material,bizentityobject,bizbillentryid,groupid", null, null)) {
            for (Row row : rows) {
                Long account = row.getLong("costaccount");
                Long material = row.getLong("material");
                // Every material of an account becomes a node even without edges, so it still
                // receives a sort number.
                edges.computeIfAbsent(account, k -> new TreeMap<>()).computeIfAbsent(material, k -> new TreeSet<>());
                // This is null when the entry has no audited cost record; such lines take part in
                // no edge.
                String direction = directions.get(row.getString("bizentityobject") + "#" + row.getLong("bizbillentryid"));
                groups.computeIfAbsent(row.getLong("groupid"), k -> new ArrayList<>()).add(new Object[]{account, material, direction});
            }
        }
        for (List<Object[]> lines : groups.values()) {
            for (Object[] out : lines) {
                for (Object[] in : lines) {
                    // Edges need the same account and different materials, so no material ever
                    // points to itself.
                    if ("OUT".equals(out[2]) && "IN".equals(in[2]) && out[0].equals(in[0]) && !out[1].equals(in[1])) {
                        edges.get((Long) out[0]).get((Long) out[1]).add((Long) in[1]);
                    }
                }
            }
        }
        List<Object[]> inserts = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Set<Long>>> account : edges.entrySet()) {
            // Numbering restarts at 1 for each account.
            int sortNo = 0;
            for (Long material : order(account.getValue())) {
                inserts.add(new Object[]{DB.genLongId("t_cal_sortresult"), account.getKey(), material, ++sortNo});
            }
        }
        // The whole table is cleared before the insert, so it ends up empty when there are no
        // group records.
        DB.execute(CommonUtils.getCalDBRouteKey(), "delete from t_cal_sortresult");
        if (!inserts.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "insert into t_cal_sortresult (fid,fcostaccountid,fmaterialid,fsortno) values (?,?,?,?)", inserts);
        }
    }

    /** Topological order; what a cycle leaves over follows by id. */
    private List<Long> order(Map<Long, Set<Long>> after) {
        Map<Long, Integer> before = new HashMap<>();
        after.keySet().forEach(m -> before.put(m, 0));
        // Edge targets are held in a TreeSet, so a duplicate edge counts only once toward a
        // material's in-degree.
        after.values().forEach(next -> next.forEach(m -> before.merge(m, 1, Integer::sum)));
        // The priority queue hands out the smallest ready id first, which breaks ties by material
        // id.
        PriorityQueue<Long> ready = new PriorityQueue<>();
        before.forEach((m, n) -> {
            if (n == 0) {
                ready.add(m);
            }
        });
        List<Long> order = new ArrayList<>(before.size());
        while (order.size() < before.size()) {
            // When nothing is ready, only cycles remain; the smallest unplaced id is taken. For
            // example, with 7→9 and 9→7, 7 goes first, 9's count drops to 0 and 9 follows.
            if (ready.isEmpty()) {
                before.keySet().stream().filter(m -> !order.contains(m)).min(Long::compare).ifPresent(ready::add);
            }
            Long m = ready.poll();
            // A material that is already placed is skipped when it comes out of the queue again.
            if (order.contains(m)) {
                continue;
            }
            order.add(m);
            for (Long next : after.getOrDefault(m, Set.of())) {
                // A count can reach 0 for a material already placed through a cycle; the check
                // keeps it from being queued again.
                if (before.merge(next, -1, Integer::sum) == 0 && !order.contains(next)) {
                    ready.add(next);
                }
            }
        }
        return order;
    }
}
