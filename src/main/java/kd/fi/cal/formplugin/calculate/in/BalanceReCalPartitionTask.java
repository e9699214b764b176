/*
 * Splits one background balance recalculation into material batches and runs each batch as its own
 * scheduled job, limiting how many jobs run at once. execute reads the serialized
 * BalanceReCalParams and the run timestamp, then analyseMaterialSet resolves the material range to
 * ids. partitionMaterial cuts those ids into number-ordered batches, and calBalRecalAsync
 * dispatches one BalanceReCalTask job per batch. Between dispatches execute polls sch_task for the
 * jobs it started and checks t_im_invdbparam for a stop row keyed by the timestamp. A message goes
 * to the requesting user in every case: a success text, or the error text if anything failed.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.helper.BalanceReCalParams;
import kd.fi.cal.common.helper.WriteLogHelper;

/**
 * @Desc 余额重算后台大任务 按物料分批拆分为小任务
 **/
public class BalanceReCalPartitionTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BalanceReCalPartitionTask.class);
    private static final String KEY_MATERIALIDS = "materialids";
    private static final String KEY_STARTMATNUMBER = "startmatnumber";
    private static final String KEY_ENDMATNUMBER = "endmatnumber";

    /**
     * Upper bound on dispatched jobs counted as running at once; execute replaces the default 5
     * with the value from the parameters before any job is dispatched.
     */
    private int concurrency = 5;
    /**
     * Run timestamp as text, set in execute before the first dispatch; stopMessage, the job names
     * and the stop-row query all read it.
     */
    private String timestampStr = null;


    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {

        // The message is built up front with the success text so the finally block can send it on
        // every exit path, including the early return when there are no batches.
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(ctx.getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("余额重算", "BalanceReCalPartitionTask_1", "fi-cal-formplugin", new Object[0]));
        msgInfo.setContent(ResManager.loadKDString("余额重算计算成功。", "BalanceReCalPartitionTask_4", "fi-cal-formplugin", new Object[0]));
        try {
            //参数拆分为小任务
            BalanceReCalParams reCalParams = SerializationUtils.fromJsonString((String) paramMap.get("params"), BalanceReCalParams.class);
            concurrency = reCalParams.getConcurrency();
            int batchmatsize = reCalParams.getBatchmatsize();
            // The timestamp must be present in paramMap; it keys both the stop-row check and the
            // job names.
            Long timestamp = (Long) paramMap.get("timestamp");
            timestampStr = timestamp.toString();
            // Each element covers one batch of materials with the same organisation, warehouse,
            // account and period filters as the request.
            List<BalanceReCalParams> paramsList = analyseAndPartitionParams(reCalParams, batchmatsize);
            // No matching materials means no jobs; the finally block still sends the success
            // message.
            if (paramsList.isEmpty()) return;
            int size = paramsList.size();
            int curBatch = 0;
            int runningTaskSize = 0;
            // Ids of every job dispatched by this run; the running-job query is limited to these
            // so unrelated scheduler tasks are not counted.
            Set<String> taskIds = new HashSet<>(size);
            for (BalanceReCalParams param : paramsList) {
                runningTaskSize++;
                curBatch++;
                // Dispatches first and only then waits, so with concurrency 5 the first five
                // batches go out without any polling.
                String sysTaskId = calBalRecalAsync(param, curBatch, size);
                taskIds.add(sysTaskId);
                // Waits until fewer than concurrency of this run's jobs are still counted as
                // running, rechecking the stop row on each pass.
                while (runningTaskSize >= concurrency && curBatch <= size) {
                    // A row in t_im_invdbparam whose forgid equals this run's timestamp is the
                    // stop signal; finding one ends the run with stopMessage.
                    String sql = " select fid from  t_im_invdbparam where forgid = " + timestampStr;
                    try (DataSet rs = DB.queryDataSet(this.getClass().getName() + "runningTask", new DBRoute("im"), sql)) {
                        if(!rs.isEmpty()){
                            throw new KDBizException(stopMessage());
                        }
                    }
                    //阻塞一会，防止在创建调度任务之前，发现正在运行的任务为0，而跳出循环
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt stops the run as the stop row does, and stays set.
                        WriteLogHelper.writeErrorLog(logger, "BalanceReCalPartitionTask execute", e);
                        Thread.currentThread().interrupt();
                        throw new KDBizException(stopMessage());
                    }
                    //如果发现正在运行的异步任务数小于并发数，则继续提交
                    //循环查询任务列表，更新存活任务数
                    Calendar calendar = Calendar.getInstance();
                    // Only jobs whose runtime lies within the last hour count as running. For
                    // example at 14:30 the cutoff is 13:30; at 00:30 the hour becomes -1 and the
                    // lenient Calendar rolls back to 23:30 of the previous day.
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
                    QFilter taskFilter = new QFilter("id", QCP.in, taskIds);
                    taskFilter.and("status", QCP.equals, "BEGIN");
                    taskFilter.and("runtime", QCP.large_equals, calendar.getTime());
                    DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", taskFilter.toArray());
                    //更新正在运行的任务数量
                    runningTaskSize = runningTasks.size();
                }
                //阻塞一会，防止在创建调度任务之前，发现正在运行的任务为0，而跳出循环
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    WriteLogHelper.writeErrorLog(logger, "BalanceReCalPartitionTask execute", e);
                    Thread.currentThread().interrupt();
                    throw new KDBizException(stopMessage());
                }
            }
        } catch (Throwable e) {
            // Any failure, including a stop, replaces the success text with the error message, cut
            // to its first 2000 characters when longer.
            String error = e.getLocalizedMessage();
            if (error != null && error.length() > 2000) {
                msgInfo.setContent(error.substring(0, 2000));
            } else {
                msgInfo.setContent(error);
            }
            logger.error("余额重算后台大任务出现异常", error);
            // Rethrown so the scheduler records the large task as failed; the finally block sends
            // the message first.
            throw new KDBizException(error);
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }


    }

    /**
     * The message of a run stopped by its stop row or by an interrupt.
     */
    private String stopMessage() {
        // Fills the run timestamp into the localized stop text, so the user can tell which run was
        // stopped.
        return String.format(ResManager.loadKDString("%1$s:人工强行停止", "BalanceReCalPartitionTask_5", "fi-cal-formplugin", new Object[0]), timestampStr);
    }

    /**
     * 解析入参并拆分成小任务
     */
    private List<BalanceReCalParams> analyseAndPartitionParams(BalanceReCalParams param, int batchmatsize) {

        List<BalanceReCalParams> paramList = new ArrayList<>(16);

        Set<Long> costAccColl = param.getCostAccColl();
        Set<Long> owner = param.getOwner();
        Set<Long> storageOrg = param.getStorageOrg();
        Set<Long> warehouse = param.getWarehouse();
        Set<Long> materialFrom = param.getMaterialFrom();
        Long materialTo = param.getMaterialTo();
        Long period = param.getPeriod();
        int accountnum = param.getAccountnum();

        // Turns the from/to material selection into a set of material ids; null or empty means
        // nothing to recalculate.
        Set<Object> matIds = analyseMaterialSet(materialFrom, materialTo);
        if (matIds == null || matIds.isEmpty()) {
            return paramList;
        }
        // Each map holds one batch's id set plus its first and last material number.
        List<Map<String, Object>> partition = analyseAndPartitionMaterialSet(matIds, batchmatsize);
        for (Map<String, Object> map : partition) {
            Set<Long> curmatIds = (Set<Long>) map.get(KEY_MATERIALIDS);
            String startMatNumber = (String) map.get(KEY_STARTMATNUMBER);
            String endMatNumber = (String) map.get(KEY_ENDMATNUMBER);
            // Every batch keeps the request's materialFrom and materialTo and adds its own id set
            // and start/end numbers, which the job name also shows.
            BalanceReCalParams curParam = new BalanceReCalParams();
            curParam.setCostAccColl(costAccColl);
            curParam.setOwner(owner);
            curParam.setPeriod(period);
            curParam.setStorageOrg(storageOrg);
            curParam.setWarehouse(warehouse);
            curParam.setMaterialFrom(materialFrom);
            curParam.setMaterialTo(materialTo);
            curParam.setStartMatNum(startMatNumber);
            curParam.setEndMatNum(endMatNumber);
            curParam.setMaterialIdSet(curmatIds);
            curParam.setAccountnum(accountnum);
            paramList.add(curParam);
        }
        return paramList;
    }

    /**
     * 物料按指定数量分批 并同时得各批次的起始物料和结束物料
     */
    private List<Map<String, Object>> analyseAndPartitionMaterialSet(Set<Object> matIds, int batchmatsize) {

        // Re-applies the enable and status "C" filters, so ids taken straight from materialFrom
        // still drop out if they fail them.
        QFilter matFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        matFilter.and("status", QCP.equals, "C");
        if (matIds != null && !matIds.isEmpty()) {
            matFilter.and("id", QCP.in, matIds);
        }
        // 按物料编码排序
        return partitionMaterial("bd_material", matFilter, "id,number", batchmatsize);
    }

    /**
     * 物料按指定数量分批 并同时得各批次的起始物料和结束物料
     */
    private List<Map<String, Object>> partitionMaterial(String entity, QFilter filter, String select, int batchMatSize) {

        List<Map<String, Object>> partitions = new ArrayList<>();
        Map<String, Object> part = null;
        Set<Object> materialIds = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, select, filter.toArray(), null)) {
            // Grouping on id and number removes duplicate rows; ordering by number makes each
            // batch a contiguous number range, which is what the start and end numbers describe.
            DataSet ds = dataSet.groupBy(new String[]{"id", "number"}).finish().orderBy(new String[]{"number"});
            for (Row row : ds) {
                Object materialId = row.get("id");
                String materialNum = row.getString("number");
                // A new batch opens on the first row and whenever the current one is full. For
                // example 7 materials with batchMatSize 3 give batches of 3, 3 and 1; the last
                // one's start and end number are the same.
                if (part == null) {
                    part = new HashMap<>(4);
                    partitions.add(part);
                    materialIds = new HashSet<>(batchMatSize);
                    part.put(KEY_MATERIALIDS, materialIds);
                    //批次的开始物料
                    part.put(KEY_STARTMATNUMBER, materialNum);
                } else if (materialIds != null && materialIds.size() >= batchMatSize) {
                    part = new HashMap<>(4);
                    partitions.add(part);
                    materialIds = new HashSet<>(batchMatSize);
                    part.put(KEY_MATERIALIDS, materialIds);
                    //批次的开始物料
                    part.put(KEY_STARTMATNUMBER, materialNum);
                }
                //批次的物料id集
                if (materialIds != null) {
                    materialIds.add(materialId);
                }
                //批次的结束物料
                part.put(KEY_ENDMATNUMBER, materialNum);
            }

        }

        // Empty when no material matches the filter.
        return partitions;
    }

    /**
     * 解析物料范围
     */
    private Set<Object> analyseMaterialSet(Set<Long> materialFrom, Long materialTo) {

        // Replaced by the id set of some of the branches below; stays empty when no branch
        // applies.
        Set<Object> materialSet = new HashSet<>(16);
        QFilter materialFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        materialFilter.and("status", QCP.equals, "C");
        // No material given: every material with enable true and status "C".
        if (materialTo == null && (materialFrom == null || materialFrom.isEmpty())) {
            DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", materialFilter.toArray(), null);
            if (!matDataSet.isEmpty()) {
                for (Row mat : matDataSet) {
                    materialSet.add(mat.getLong("id"));
                }
            }
            matDataSet.close();

        } else if (materialTo != null && materialFrom != null && !materialFrom.isEmpty()) {
            // Both ends given: the from bound is the first id of materialFrom in set iteration
            // order, and all filtered materials with numbers between the two numbers, inclusive,
            // are taken.
            DynamicObject materialFromOne = BusinessDataServiceHelper.loadSingle(new ArrayList<>(materialFrom).get(0), "bd_material", "id,number");
            DynamicObject materialToOne = BusinessDataServiceHelper.loadSingle(materialTo, "bd_material", "id,number");
            String fromMaterialNo = materialFromOne.getString("number");
            String toMaterialNo = materialToOne.getString("number");

            QFilter matFilterCopy = materialFilter.copy();
            matFilterCopy.and("number", QCP.large_equals, fromMaterialNo);
            matFilterCopy.and("number", QCP.less_equals, toMaterialNo);
            // The key set of the cached map holds the primary keys of the matching materials.
            materialSet = BusinessDataServiceHelper.loadFromCache("bd_material", matFilterCopy.toArray()).keySet();
        } else if (materialFrom != null && materialFrom.size() > 1) {
            // Several start materials and no end: exactly those ids, with no number range and no
            // filter at this step.
            materialSet = new HashSet<>(materialFrom);
        } else if (materialTo == null && materialFrom != null && materialFrom.size() == 1) {

            // One start material and no end: every filtered material whose number is at or after
            // its number.
            DynamicObject materialFromOne = BusinessDataServiceHelper.loadSingle(new ArrayList<>(materialFrom).get(0), "bd_material", "id,number");
            String fromMaterialNo = materialFromOne.getString("number");
            QFilter matFilterCopy = materialFilter.copy();
            matFilterCopy.and("number", QCP.large_equals, fromMaterialNo);
            DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", matFilterCopy.toArray(), null);
            if (!matDataSet.isEmpty()) {
                for (Row mat : matDataSet) {
                    materialSet.add(mat.getLong("id"));
                }
            }
            matDataSet.close();
        } else if (materialTo != null) {
            // Only an end material: every number up to and including it.
            DynamicObject materialToOne = BusinessDataServiceHelper.loadSingle(materialTo, "bd_material", "id,number");
            QFilter matFilterCopy = materialFilter.copy();
            matFilterCopy.and("number", QCP.less_equals, materialToOne.getString("number"));
            materialSet = BusinessDataServiceHelper.loadFromCache("bd_material", matFilterCopy.toArray()).keySet();
        }

        return materialSet;
    }

    /**
     * 异步重新单个计算的任务
     */
    private String calBalRecalAsync(BalanceReCalParams param, int batch, int size) {

        // The batch parameters travel as JSON; the child job also receives this task's taskId.
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("param", SerializationUtils.toJsonString(param));
        jobParams.put("taskid", taskId);
        JobInfo job = new JobInfo();
        // The job name carries trace id and timestamp, batch position such as 3/8, the batch's
        // start and end numbers, and the user, so each batch can be told apart in the scheduler.
        String opName = String.format(ResManager.loadKDString("余额重算【%1$s】第【%2$s】批，开始物料编码【%3$s】结束物料编码【%4$s】操作人:%5$s", "BalanceReCalPartitionTask_6", "fi-cal-formplugin", new Object[0]),
                RequestContext.get().getTraceId() + "/" + timestampStr, batch + "/" + size, param.getStartMatNum(), param.getEndMatNum(), RequestContext.get().getUserName());
        job.setTaskDefineId("2TEDDALLDB2J");
        job.setName(opName);
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.BalanceReCalTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // The returned scheduler task id is what execute stores and later matches against
        // sch_task.
        return JobClient.dispatch(job);
    }

}
