/*
 * Dispatches background jobs that clear zero-cost sub-elements per cost account, but only when the
 * balance-data compression parameter is on. Enabled accounts are read from the system control
 * entity, joined with all periods of their period type, and cut to the span from start period to
 * current period. They are then sorted newest first per account. The newest periodRange periods
 * are kept; by default only the next older period gets a job, while clean-all mode dispatches
 * every older period plus one job per account for data before its start period. init must run
 * before the loop because it sets periodRange and isCleanAll from the task arguments.
 */
package kd.fi.cal.formplugin.setting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 按成本账簿的期间派发零成本子要素清理任务。
 */
public class CalAutoCleanZeroCostElementTask extends AbstractTask {
    /**
     * Number of most recent periods per account that are left untouched; init replaces it on each
     * run.
     */
    private int periodRange = 5;
    private Boolean isCleanAll = false;

    /**
     * Read once when the task object is built; if false, execute returns before any query or
     * dispatch.
     */
    private boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        if (!balCompress) {
            return;
        }
        init(arg);
        QFilter filter = new QFilter("entry.isenabled", "=", true);
        DataSet accountDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
            "entry.costaccount as accountid,entry.costaccount.number as accountnum,"
                + "entry.startperiod as startperiod,entry.startperiod.begindate as startpdbegindate,entry.startperiod.periodyear as startperiodyear,entry.startperiod.periodnumber as startperiodnumber,"
                + "entry.currentperiod as currentperiod,entry.currentperiod.periodyear as crtperiodyear,entry.currentperiod.periodnumber as crtperiodnumber,entry.calpolicy.periodtype as periodtype",
                filter.toArray(), null);
        // These collections are keyed by account id, so if an account appears in several rows, the
        // last row wins.
        Set<Long> periodTypeIds = new HashSet<>(16);
        Map<Long, Date> accountBeginDateMap = new HashMap<Long, Date>(16);
        Map<Long, String> accountNumMap = new HashMap<Long, String>(16);
        // Iterates a copy so that accountDs is still available for the join below.
        for(Row row : accountDs.copy()) {
            periodTypeIds.add(row.getLong("periodtype"));
            accountBeginDateMap.put(row.getLong("accountid"), row.getDate("startpdbegindate"));
            accountNumMap.put(row.getLong("accountid"), row.getString("accountnum"));
        }
        DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "periodtype,periodyear,periodnumber,id,begindate,enddate",
            new QFilter("periodtype", "in", periodTypeIds).toArray(), null);
        // Each account row is paired with every period of its period type.
        accountDs = accountDs.leftJoin(periodDs).on("periodtype", "periodtype")
            .select(new String[]{"accountid", "accountnum", "startperiodyear", "startperiodnumber", "crtperiodyear", "crtperiodnumber"},
                new String[]{"periodyear", "periodnumber", "begindate", "enddate"}).finish();
        // Grouping on every field removes duplicate rows produced by the join.
        accountDs = accountDs.groupBy(accountDs.getRowMeta().getFieldNames()).finish();
        // Encodes year and period number as one comparable integer, e.g. year 2023 period 7 gives
        // 202307 and period 12 gives 202312, so periods order correctly across years.
        accountDs = accountDs.select("accountid,accountnum,begindate,enddate,(startperiodyear*100)+startperiodnumber as startperiodint,(crtperiodyear*100)+crtperiodnumber as endperiodint,(periodyear*100)+periodnumber as periodint");
        // Keeps periods from the start period through the current period, both inclusive.
        accountDs = accountDs.filter("startperiodint <= periodint and endperiodint >= periodint").select("accountid,accountnum,begindate,enddate,periodint");
        // Newest period first within each account, so the counter below counts back from the
        // current period.
        accountDs = accountDs.orderBy(new String[]{"accountid", "periodint desc"});
        // Starts at 0 so the first row whose id differs resets the counter for a new account
        // group.
        Long accountId = 0L;
        int periodCount = 1;
        for(Row row : accountDs) {
            Long crtAccountId = row.getLong("accountid");
            if(Long.compare(accountId, crtAccountId) != 0) {
                accountId = crtAccountId;
                periodCount = 1;
            }
            // With periodRange 5, rows 1 to 5 raise the counter to 6 and are skipped; row 6 sees 6
            // and is processed.
            if(periodCount <= periodRange) {
                periodCount++;
                continue;
            }
            String accountNum = row.getString("accountnum");
            Date beginDate = row.getDate("begindate");
            Date endDate = row.getDate("enddate");
            if("CHHS08".equals(accountNum)) {
                System.out.println(accountNum + row.getInteger("periodint"));
            }
            // 只处理超出保留期间数之外的期间
            if(isCleanAll) {
                // 所有期间一次性扫描出来
                doBatchClean(crtAccountId, accountNum, beginDate, endDate);
                // In clean-all mode every older period is dispatched, so the counter no longer
                // decides anything.
                continue;
            }
            // The counter equals periodRange + 1 only once per account, so at most one job per
            // account is dispatched in default mode.
            if(periodCount == periodRange + 1) {
                // 仅处理保留期间数之后的第一个期间
                doBatchClean(crtAccountId, accountNum, beginDate, endDate);
            }
            periodCount++;
        }
        // 清理各账簿启用期间开始日期之前的初始化数据
        if(isCleanAll) {
            for(Map.Entry<Long, Date> entry : accountBeginDateMap.entrySet()) {
                Long crtAccountId = entry.getKey();
                String crtAccountNum = accountNumMap.get(crtAccountId);
                Date beginDate = entry.getValue();
                // A null begin date makes doBatchClean use the initialisation-cleanup job name,
                // with the start period's begin date as the cutoff.
                doBatchClean(crtAccountId, crtAccountNum, null, beginDate);
            }
        }
    }

    private void init(Map<String, Object> arg) {
        if(arg.get("iscleanall") != null) {
            // Boolean.valueOf yields true only for the text "true" in any letter case; any other
            // text gives false.
            isCleanAll = Boolean.valueOf((String)arg.get("iscleanall"));
        }
        String periodRangeStr = (String)arg.get("periodrange");
        // A missing or empty value gives 5, a non-numeric value throws NumberFormatException, and
        // 0 is also turned into 5 below.
        periodRange = StringUtils.isEmpty(periodRangeStr) ? 5 : Integer.parseInt(periodRangeStr);
        if(periodRange == 0) {
            periodRange = 5;
        }
    }

    private void doBatchClean(Long accountId, String accountNum, Date beginDate, Date endDate) {
        Map<String, Object> jobParams = new HashMap<String, Object>();
        // The child job receives account id and dates as JSON strings; a null beginDate is passed
        // the same way.
        jobParams.put("accountid", SerializationUtils.toJsonString(accountId));
        jobParams.put("begindate", SerializationUtils.toJsonString(beginDate));
        jobParams.put("enddate", SerializationUtils.toJsonString(endDate));

        JobInfo job = new JobInfo();
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        // Both branches format endDate; beginDate is formatted only when present.
        if(beginDate == null) {
            dateStr = String.format(ResManager.loadKDString("截止日期【%1$s】(初始化数据清理)", "CalAutoCleanZeroCostElementTask_0", "fi-cal-formplugin")
                , sdf.format(endDate));
        } else {
            dateStr = String.format(ResManager.loadKDString("开始日期【%1$s】,截止日期【%2$s】", "CalAutoCleanZeroCostElementTask_1", "fi-cal-formplugin")
                , sdf.format(beginDate), sdf.format(endDate));
        }
        String opName = String.format(ResManager.loadKDString("成本账簿【%1$s】处理零成本子要素清空，%2$s", "CalAutoCleanZeroCostElementTask_2", "fi-cal-formplugin")
            , accountNum, dateStr);
        job.setName(opName);
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        // The actual cleanup is done by the named task class, run in real time under the current
        // user's id.
        job.setTaskClassname("kd.fi.cal.formplugin.balance.CalCleaZeroCostElementTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobClient.dispatch(job);
    }
}
