/*
 * Scheduled task that gathers cost-accounting configuration flags into a string map and writes it
 * once through CalCollectInfoHelper for cal_settleaccount. It records the balance-table and
 * group-model parameters, the enabled account types, and the discharge type and cost-element
 * setting of one chosen organization. It also records the inventory write-off plan flag and
 * whether matching fee-sharing schemes exist. Booleans are stored as "true" or "false" text.
 */
package kd.fi.cal.formplugin.data;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.account.SettleAccountFacade;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCollectInfoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;

/**
 * 成本核算服务日志采集定时任务
 */
public class CalServiceDataCollectTask extends AbstractTask {

    /** 采集日志信息*/
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        collectLogInfo();
    }

    /**
     * 采集日志数据
     */
    private void collectLogInfo(){
        Map<String,String> collectInfo = new HashMap<>(16);
        Boolean isNewBal = CalBalanceModelHelper.isNewBalance();
        //是否是新余额表
        collectInfo.put("isNewBal",isNewBal.toString());
        //余额表是否压缩
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        collectInfo.put("isBalCompress",balCompress.toString());
        //核算类型
        QFilter calrangeFilter = new QFilter("enable","=",true);
        // Account types come from both enabled calculation ranges with status C and enabled
        // account-type entries. Union plus distinct keeps each type once, joined with "#", so two
        // types X and Y give "X#Y#" with a trailing separator, in whatever order the DataSet
        // yields.
        calrangeFilter.and("status","=","C");
        DataSet accountTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_calrange",
                "accounttype",
                calrangeFilter.toArray(),
                null).distinct();
        DataSet accountTypeDataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_accounttype",
                "entry.accounttype as accounttype",
                calrangeFilter.toArray(),
                null).distinct();
        accountTypeDataSet = accountTypeDataSet.union(accountTypeDataSet2).distinct();
        StringBuilder accountTypes = new StringBuilder();
        for (Row row : accountTypeDataSet) {
            accountTypes.append(row.getString("accounttype")).append("#");
        }
        accountTypeDataSet.close();
        accountTypeDataSet2.close();
        collectInfo.put("accountTypes",accountTypes.toString());
        Boolean accountGroup_newmodel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
        Boolean bizGroup_model = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL);
        // The business-group model takes precedence, so the account-group flag only decides the
        // label when BIZGROUP_MODEL is off.
        if (bizGroup_model){
            collectInfo.put("groupmodel","bizGroup");
        } else if (accountGroup_newmodel){
            collectInfo.put("groupmodel","newAccountGroup");
        } else {
            collectInfo.put("groupmodel","oldAccountGroup");
        }
        QFilter orgPeriodQFilter = new QFilter("entry.isenabled","=",true);
        DataSet orgPeriodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
                "org",
                orgPeriodQFilter.toArray(),
                "entry.currentperiod desc");
        // Rows are sorted by current period descending and only the first row's org is kept,
        // giving the organization with the latest current period among enabled entries. With no
        // rows, orgid stays 0, and that 0 is what the parameter lookup and the cost-account filter
        // receive.
        Long orgid = 0L;
        for (Row row : orgPeriodDataSet) {
            if (orgid == 0L){
                orgid =  row.getLong("org");
            }
        }
        orgPeriodDataSet.close();
        String dischargeType =(String) ParamsHelper.getAppParam(orgid,"dischargetype");
        // Codes A, B and C map to the descriptions of DischargeTypeEnum BILLCOMECLEAR,
        // BEGINPERIODCLEAR and UNCLEAR; a missing or other value is recorded as ###.
        if ("A".equals(dischargeType)) {
            collectInfo.put("dischargeType", DischargeTypeEnum.BILLCOMECLEAR.getDesc());
        } else  if ("B".equals(dischargeType)) {
            collectInfo.put("dischargeType", DischargeTypeEnum.BEGINPERIODCLEAR.getDesc());
        } else  if ("C".equals(dischargeType)) {
            collectInfo.put("dischargeType",DischargeTypeEnum.UNCLEAR.getDesc());
        } else {
            collectInfo.put("dischargeType", "###");
        }
        //成本核算规则是否有按成本要素核算
        QFilter costAccountQFilter = new QFilter("calpolicy.calbycostelement","=",true);
        costAccountQFilter.and("enable","=",true);
        costAccountQFilter.and("calorg.id","=",orgid);
        DataSet calpolicyDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id",
                costAccountQFilter.toArray(),
                null).distinct();
        // Only existence matters: any enabled cost account of that org whose policy calculates by
        // cost element makes the flag true.
        if (calpolicyDataSet.isEmpty()){
            collectInfo.put("isCalbycostelement",Boolean.FALSE.toString());
        } else {
            collectInfo.put("isCalbycostelement",Boolean.TRUE.toString());
        }
        calpolicyDataSet.close();
        //是否使用新的核销策略
        collectInfo.put("writeoffmodel","oldwriteoff");
        try (DataSet writeOffPlanDataSet = DB.queryDataSet(SettleAccountFacade.class.getName(), new DBRoute("scm"),
                "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = 'fiswriteoffplan'")) {
            for (Row row : writeOffPlanDataSet) {
                if (row.getInteger("FVALUE") == 1){
                    collectInfo.put("writeoffmodel","newwriteoff");
                }
            }
        }
        //是否启用新的费用分摊
        QFilter msmodSchemesetQFilter = new QFilter("enable","=",true);
        // Any enabled scheme whose write-off type is one of these two fixed ids sets isNewFeeShare
        // to true.
        msmodSchemesetQFilter.and("writeofftype.id","in", Sets.newHashSet(1560135649820937216L,1543570053495091200L));
        DataSet msmodSchemesetDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "msmod_schemeset",
                "id",
                msmodSchemesetQFilter.toArray(),
                null).distinct();
        if (msmodSchemesetDataSet.isEmpty()){
            collectInfo.put("isNewFeeShare","false");
        } else {
            collectInfo.put("isNewFeeShare","true");
        }
        msmodSchemesetDataSet.close();
        // Everything is written in this single call at the end, so an exception in any earlier
        // query means nothing is written for that run.
        CalCollectInfoHelper.writeCollectInfo(null,"SettleAccountFacade_doSettleAccount",0,0L,
                "cal_settleaccount",collectInfo);
    }
}
