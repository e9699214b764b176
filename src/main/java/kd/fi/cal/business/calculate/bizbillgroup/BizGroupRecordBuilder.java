package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the business group records (业务成组记录, cal_bizgrouprecord): every record of each group
 * that holds one of the asked bills or accounts. The columns are those of the record query grid.
 */
public class BizGroupRecordBuilder {

    private static final String ENTITY = "cal_bizgrouprecord";
    private static final String SELECT = "costaccount,bizentityobject,bizbillid,bizbillno,bizbillentryid,material,groupid";

    /** Business entity -> bill ids. */
    public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> entityToBizBillIds) {
        QFilter filter = null;
        for (Map.Entry<String, Set<Long>> entry : entityToBizBillIds.entrySet()) {
            QFilter one = new QFilter("bizentityobject", "=", entry.getKey()).and("bizbillid", "in", entry.getValue());
            filter = filter == null ? one : filter.or(one);
        }
        return filter == null ? null : groupsOf(filter);
    }

    /** Cost account -> material ids; an empty set means every material of the account. */
    public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> costAccountToMaterialIds) {
        QFilter filter = null;
        for (Map.Entry<Long, Set<Object>> entry : costAccountToMaterialIds.entrySet()) {
            QFilter one = new QFilter("costaccount", "=", entry.getKey());
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                one.and("material", "in", entry.getValue());
            }
            filter = filter == null ? one : filter.or(one);
        }
        return filter == null ? null : groupsOf(filter);
    }

    private DataSet groupsOf(QFilter filter) {
        Set<Long> groupIds = new HashSet<>();
        try (DataSet hits = QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, "groupid", filter.toArray(), null)) {
            for (Row row : hits) {
                groupIds.add(row.getLong("groupid"));
            }
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, SELECT,
                new QFilter("groupid", "in", groupIds).toArray(), "groupid,bizentityobject,bizbillid,bizbillentryid");
    }
}
