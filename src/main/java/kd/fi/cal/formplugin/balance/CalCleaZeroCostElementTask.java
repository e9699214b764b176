/*
 * Scheduled task that deletes zero-amount cost element detail rows for one cost account within a
 * booking date range. It builds a shared filter on account, status "C" and booking date. It
 * queries matching detail ids from cost records and cost adjustments, then hands each result set
 * to a helper that deletes those rows by id in batches. Without a begin date, only initial cost
 * records are processed and adjustments are skipped.
 */
package kd.fi.cal.formplugin.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalCleaZeroCostElementTask extends AbstractTask {
    /**
     * Recomputed on every execute call; true when begindate is absent or the literal string
     * "null".
     */
    private Boolean isDealInit = false;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        isDealInit = paramMap.get("begindate") == null || "null".equals(paramMap.get("begindate"));

        QFilter detailQ =new QFilter("costaccount",QCP.equals,SerializationUtils.fromJsonString((String) paramMap.get("accountid"),Long.class));
        detailQ.and("billstatus",QCP.equals,"C");
        if(!isDealInit){
            // The lower bound applies only with a begin date, while the end date is always an
            // exclusive upper bound.
            detailQ.and("bookdate",QCP.large_equals,SerializationUtils.fromJsonString((String) paramMap.get("begindate"), Date.class));
        }
        detailQ.and("bookdate",QCP.less_than,SerializationUtils.fromJsonString((String) paramMap.get("enddate"),Date.class));

        // Copied so record-only conditions do not leak into the adjustment filter, which is also
        // derived from detailQ.
        QFilter recordDetailQ = detailQ.copy();
        // A detail qualifies only when both its actual and standard cost are zero.
        recordDetailQ.and("entry.subentrycostelement.sub_actualcost", "=", BigDecimal.ZERO);
        recordDetailQ.and("entry.subentrycostelement.sub_standardcost", "=", BigDecimal.ZERO);
        if(isDealInit){
            recordDetailQ.and("isinitbill","=", Boolean.TRUE);
        }

        DataSet recordZeroCostDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord_subentity",
                "entry.subentrycostelement.id as detailid",recordDetailQ.toArray(),null);
        DBRoute route = new DBRoute("cal");
        doDeleteDetail(recordZeroCostDs,route,"t_cal_costrecord_detail");

        // Adjustments are never processed in initial-bill mode.
        if(!isDealInit){
            QFilter adjustDetailQ =detailQ.copy();
            adjustDetailQ.and("entryentity.subentryentity.sub_adjustamt", "=", BigDecimal.ZERO);
            DataSet adjustZeroCostDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costadjust_subentity",
                    "entryentity.subentryentity.id as detailid",adjustDetailQ.toArray(),null);
            doDeleteDetail(adjustZeroCostDs,route,"t_cal_costadjust_detail");
        }
    }

    private void doDeleteDetail(DataSet dataSet,DBRoute route,String tbName){
        List<Long> detailIdList = new ArrayList<>(16);
        // All ids are collected and the DataSet closed before any delete runs.
        for (Row row : dataSet) {
            detailIdList.add(row.getLong("detailid"));
        }
        dataSet.close();
        if(detailIdList.isEmpty()){
            return;
        }
        // For example, 12000 ids become batches of 5000, 5000 and 2000, each issued as one DELETE
        // with an IN list.
        List<List<Long>> splitIdList = Lists.partition(detailIdList, 5000);
        splitIdList.forEach( list ->{
            SqlBuilder deleteSql = new SqlBuilder();
            deleteSql.append("DELETE FROM ",new Object[0]);
            deleteSql.append(tbName,new Object[0]);
            deleteSql.append(" WHERE ",new Object[0]);
            deleteSql.appendIn("fdetailid",list.toArray());

            DB.execute(route, deleteSql);
        });
    }
}
