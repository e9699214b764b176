/*
 * Loads the existing group records into a set of known entries (account#entity#bill#entry) and a
 * map from bill (account#entity#bill) to group id. Then each audited cost-record entry that has a
 * business bill and is not yet known gets a new record in its bill's group; a bill seen for the
 * first time gets a fresh group id. The bill numbers are then looked up with one query per
 * business entity and filled in before the batch insert.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Group records of the old group model: every business bill behind the audited cost records of a
 * cost account is one group, one record per cost-record entry (with the bill's number). A refresh
 * adds what appeared since the last one (entries without a record).
 */
public class CostAccountGroupRecordHelper {

    public void refreshGroupRecordByTime() {
        Set<String> known = new HashSet<>();
        Map<String, Long> groups = new HashMap<>();
        try (DataSet records = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bizgrouprecord",
                "costaccount,bizentityobject,bizbillid,bizbillentryid,groupid", null, null)) {
            for (Row row : records) {
                String bill = row.getLong("costaccount") + "#" + row.getString("bizentityobject") + "#" + row.getLong("bizbillid");
                known.add(bill + "#" + row.getLong("bizbillentryid"));
                groups.put(bill, row.getLong("groupid"));
            }
        }
        List<Object[]> inserts = new ArrayList<>();
        try (DataSet costRecords = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "costaccount,bizentityobject,bizbillid,entry.bizbillentryid as bizbillentryid,entry.material as material",
                new QFilter("billstatus", "=", "C").toArray(), null)) {
            for (Row row : costRecords) {
                // A cost record without a business bill (its fields left empty: "" or "0", and 0) has no group.
                String entity = row.getString("bizentityobject");
                Long billId = row.getLong("bizbillid");
                // A cost record without a business bill is skipped: an empty or "0" entity, or a
                // null or 0 bill id.
                if (StringUtils.isEmpty(entity) || "0".equals(entity) || billId == null || billId == 0L) {
                    continue;
                }
                String bill = row.getLong("costaccount") + "#" + entity + "#" + billId;
                // add returns false for an entry that is already known, which also drops
                // duplicates within this run.
                if (!known.add(bill + "#" + row.getLong("bizbillentryid"))) {
                    continue;
                }
                // Every entry of the same bill shares one group id, and a bill that already has
                // records keeps its existing group.
                Long groupId = groups.computeIfAbsent(bill, k -> DB.genLongId("t_cal_bizgrouprecord"));
                inserts.add(new Object[]{DB.genLongId("t_cal_bizgrouprecord"), row.getLong("costaccount"),
                    row.getLong("material"), entity, billId,
                    row.getLong("bizbillentryid"), groupId, null});
            }
        }
        Map<String, Set<Long>> billIds = new HashMap<>();
        // Bill ids are grouped by entity (index 3), so each entity is queried once for its
        // numbers.
        inserts.forEach(r -> billIds.computeIfAbsent((String) r[3], k -> new HashSet<>()).add((Long) r[4]));
        Map<String, String> billnos = new HashMap<>();
        billIds.forEach((entity, ids) -> QueryServiceHelper.query(entity, "id,billno", new QFilter("id", "in", ids).toArray())
                .forEach(b -> billnos.put(entity + "#" + b.getLong("id"), b.getString("billno"))));
        // A bill that the lookup does not return keeps a null bill number.
        inserts.forEach(r -> r[7] = billnos.get(r[3] + "#" + r[4]));
        if (!inserts.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_bizgrouprecord (fid,fcostaccountid,"
                    + "fmaterialid,fbizentityobject,fbizbillid,fbizbillentryid,fgroupid,fbizbillno) values (?,?,?,?,?,?,?,?)", inserts);
        }
    }
}
