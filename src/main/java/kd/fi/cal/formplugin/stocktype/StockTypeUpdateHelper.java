/*
 * Builds and dispatches realtime background jobs that re-fetch stock types, one job per cost
 * account and period slice. construactTaskParams drives the setup. initParam reads the enabled
 * cost accounts of the selected cost centers, loads their non-adjustment periods, and turns each
 * period into parameter maps through addTaskContainsPre or addTaskNotContainsPre and addParams.
 * cacheAllMaterialCalInfo then caches material accounting info in the app cache under keys built
 * from pageOpTime, and a batch label is attached to each map. dispatchBatchTask builds the
 * parameters only while batchstrs is empty, then sends one job per map; calling
 * construactTaskParams again appends duplicate maps and labels.
 */
package kd.fi.cal.formplugin.stocktype;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;

/**
 * @Description 存货重取类别任务
 *
 */
public class StockTypeUpdateHelper {

    /**
     * App cache of the "cal" app; it holds cached dataset ids under keys of the form pageOpTime +
     * MATCALINFO, with an org id appended for private-strategy data.
     */
    private IAppCache CACHE = AppCache.get("cal");
    /**
     * Key segment that separates the page operation time from the optional org id in cache keys,
     * e.g. time T and org 123 give "T#matcalinfo#123".
     */
    public static final String MATCALINFO = "#matcalinfo#";

    // 记录当前操作时间
    private String pageOpTime;
    /**
     * When null, initParam adds no org filter, so every enabled cost account is read.
     */
    private Set<Object> calorgIds = null; // 选择的成本中心
    /**
     * Gets one entry per row of cal_sysctrlentity, so a cost center with several cost accounts
     * appears more than once; later steps copy it into sets.
     */
    private List<Long> enableCalorgIds = new ArrayList<>(4); // 所有以选成本中心里启用了期初的成本中心
    /**
     * Null or empty means no material filter on the cached info; the same set object is put into
     * every parameter map, and its size is shown in the batch label (0 when null).
     */
    private Set<Object> materialIds = null; // 选择的物料
    private Set<Object> entityIds = null; // 选择的核算维度
    /**
     * Chooses addTaskContainsPre over addTaskNotContainsPre for every cost account.
     */
    private boolean containspre = false; // 是否重取前期
    /**
     * Only read by addTaskNotContainsPre, so it has no effect when containspre is true.
     */
    private boolean containsinit = false; // 是否重取期初

    /**
     * One map per job, in creation order; a map's position gives the batch number in its label.
     */
    private List<Map<String, Object>> paramsList = new ArrayList<>(4);

    /**
     * Labels in the same order as paramsList; while empty, dispatchBatchTask builds the parameters
     * first.
     */
    private List<String> batchstrs = new ArrayList<>(4);

    /**
     * The sets are stored as given, not copied, so they are the same objects later placed in each
     * parameter map.
     */
    public StockTypeUpdateHelper(Set<Object> calorgIds, Set<Object> materialIds, Set<Object> entityIds,
        boolean containspre, boolean containsinit, String pageOpTime) {
        this.calorgIds = calorgIds;
        this.materialIds = materialIds;
        this.entityIds = entityIds;
        this.containspre = containspre;
        this.containsinit = containsinit;
        this.pageOpTime = pageOpTime;
    }

    /**
     * 构造定时任务参数
     */
    public void construactTaskParams() {
        // 初始化参数
        initParam();

        // With no enabled cost center no parameter maps were made either, so nothing is cached and
        // no labels are built.
        if (enableCalorgIds == null || enableCalorgIds.isEmpty()) {
            return;
        }

        // 从产品模型缓存物料核算信息
        cacheAllMaterialCalInfo();

        // 批次编码对象：{成本账簿}-[{当前批次数}/{总批次数}]-{期间}-{开始结束日期}-{物料数}
        int size = paramsList.size();
        // Counts from 1 so the label reads e.g. [2/5] for the second of five maps.
        int i = 0;

        // addParams stores dates as epoch-millisecond strings, so they are parsed back to long
        // before formatting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (Map<String, Object> map : paramsList) {
            i++;
            // Local variable that shadows the field; it holds the same set addParams put into the
            // map.
            Set<Object> materialIds = (Set<Object>)map.get("material");

            String begindate = (String)map.get("begindate");
            String enddate = (String)map.get("enddate");

            // Each null part prints as "null", e.g. account CA01, map 2 of 5, no periodEq, no
            // dates and no materials give "[CA01]-[2/5]-[null]-[null~null]-[0]".
            String batchStr = String.format("[%s]-[%s/%s]-[%s]-[%s~%s]-[%s]", map.get("costAccountNum"), i, size,
                map.get("periodEq"),
                begindate == null ? null : sdf.format(Long.parseLong(begindate)),
                enddate == null ? null : sdf.format(Long.parseLong(enddate)),
                materialIds == null ? 0 : materialIds.size());

            batchstrs.add(batchStr);
            // The label is also stored in the map so dispatchBatchTask can use it in the job name.
            map.put("BATCHSTR", batchStr);
        }

    }

    /**
     * Reads material accounting info with status C, once for control strategy 5 and once per
     * related org with strategy 7 and that org as creator, then caches each part. inputs and
     * splitFilters are appended in the same order, so split part i matches input i.
     */
    private void cacheAllMaterialCalInfo() {
        List<String> splitFilters = new ArrayList<>(4);
        List<Input> inputs = new ArrayList<>(4);
        Input input = null;
        QFilter filter = new QFilter("status", "=", "C");
        // Built even when materialIds is null or empty, but only used in the non-empty branches.
        QFilter materialFilter = new QFilter("masterid", "in", materialIds);

        // 1、公共策略
        QFilter publicFilter = new QFilter("ctrlstrategy", "=", "5");
        // Split filter 0 matches the strategy-5 input, which is why index 0 gets the cache key
        // without an org id.
        splitFilters.add(publicFilter.toString());
        if (materialIds == null || materialIds.isEmpty()) {
            input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                "createorg,masterid,ctrlstrategy,group", new QFilter[] {filter, publicFilter});
            inputs.add(input);
        } else {
            input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                "createorg,masterid,ctrlstrategy,group", new QFilter[] {filter, publicFilter, materialFilter});
            inputs.add(input);
        }
        // 2、存储组织&&所有者
        Set<Long> allorgIds = new HashSet<>(4);
        allorgIds.addAll(enableCalorgIds);
        Map<Long, Set<Long>> ownersByCalorgIds = AccountingSysHelper.getOwnersByCalorgIds(new HashSet<>(enableCalorgIds));
        for (Set<Long> value : ownersByCalorgIds.values()) {
            allorgIds.addAll(value);
        }
        // 存储组织
        for (Long enableCalorgId : enableCalorgIds) {
            allorgIds.addAll(OrgHelper.getStorageOrgUnitByCalOrg(enableCalorgId));
        }

        // Fixes the iteration order, so split part i (i >= 1) maps back to allorgIdArr[i - 1].
        Long[] allorgIdArr = allorgIds.toArray(new Long[0]);
        for (Object calorgId : allorgIdArr) {
            QFilter privateFilter = new QFilter("ctrlstrategy", "=", "7");
            privateFilter.and("createorg", "=", calorgId);
            splitFilters.add(privateFilter.toString());
            if (materialIds == null || materialIds.isEmpty()) {
                input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                    "createorg,masterid,ctrlstrategy,group", new QFilter[] {filter, privateFilter});
                inputs.add(input);
            } else {
                input = new OrmInput(this.getClass().getName(), "bd_materialcalinfo",
                    "createorg,masterid,ctrlstrategy,group", new QFilter[] {filter, privateFilter, materialFilter});
                inputs.add(input);
            }
        }

        // All inputs are combined into one dataset and then split again by the same filter
        // strings.
        DataSet allDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        DataSet[] dataSets = allDataSet.splitByFilter(splitFilters.toArray(new String[0]), false);
        CacheHint cacheHint = new CacheHint();
        // Cached parts expire after the number of seconds set in the STOCKTYPE_CACHE_TIMEOUT
        // parameter.
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT),
            TimeUnit.SECONDS);
        for (int i = 0; i < dataSets.length; i++) {
            DataSet dataSet = dataSets[i];
            CachedDataSet cache = dataSet.cache(cacheHint);
            String cacheId = cache.getCacheId();
            // Part 0 holds the strategy-5 rows; the others hold the rows of one org, keyed with
            // that org id.
            if (i == 0) {
                CACHE.put(pageOpTime + MATCALINFO, cacheId);
            } else {
                Object orgId = allorgIdArr[i - 1];
                CACHE.put(pageOpTime + MATCALINFO + orgId, cacheId);
            }
        }
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        // Only entries whose cost account has enable "1" and whose entry is enabled are read.
        QFilter capFilter = new QFilter("entry.costaccount.enable", "=", "1").and("entry.isenabled", "=", true);
        if (calorgIds != null) {
            capFilter.and("org", "in", calorgIds);
        }

        Set<Long> allPeriodTypeIds = new HashSet<>(4);
        Map<Long, Long> costAccount2PeriodTypeMap = new HashMap<>(4);
        Map<Long, Long> costAccount2OrgMap = new HashMap<>(4);
        Map<Long, String> costAccount2NumMap = new HashMap<>(4);
        Map<Long, Long> costAccount2CurPeriodMap = new HashMap<>(4);
        Map<Long, Long> costAccount2EnablePeriodMap = new HashMap<>(4);

        // maxDate starts at now, so the period query reaches at least the present even when every
        // current period ends earlier.
        Date minDate = null;
        Date maxDate = TimeServiceHelper.now();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
            "org,entry.costaccount,entry.costaccount.number,entry.calpolicy.periodtype,"
                + "entry.startperiod.periodyear,entry.startperiod.periodnumber,"
                + "entry.currentperiod.periodyear,entry.currentperiod.periodnumber,"
                + "entry.startperiod,entry.currentperiod,entry.startperiod.begindate,entry.currentperiod.enddate,"
                + "entry.isenabled", capFilter.toArray(), null)) {
            // 准备期间数据
            for (Row row : ds) {
                Long calorgId = row.getLong("org");
                Long costAccountId = row.getLong("entry.costaccount");
                String costAccountNum = row.getString("entry.costaccount.number");
                Long periodtypeId = row.getLong("entry.calpolicy.periodtype");
                Long startperiod = row.getLong("entry.startperiod");
                Long currentperiod = row.getLong("entry.currentperiod");
                Date startBookdate = row.getDate("entry.startperiod.begindate");
                Date endBookdate = row.getDate("entry.currentperiod.enddate");
                // Tracks the earliest begin date of any start period as the lower bound for
                // getPeriodData.
                if (startBookdate != null && (minDate == null || startBookdate.before(minDate))) {
                    minDate = startBookdate;
                }
                // Tracks the latest end date of any current period, used only when it is later
                // than now.
                if (endBookdate != null && endBookdate.after(maxDate)) {
                    maxDate = endBookdate;
                }

                allPeriodTypeIds.add(periodtypeId);
                enableCalorgIds.add(calorgId);
                // These maps are keyed by cost account, so if one cost account appears in several
                // rows the last row's values win.
                costAccount2OrgMap.put(costAccountId, calorgId);
                costAccount2NumMap.put(costAccountId, costAccountNum);
                costAccount2PeriodTypeMap.put(costAccountId, periodtypeId);
                costAccount2CurPeriodMap.put(costAccountId, currentperiod);
                costAccount2EnablePeriodMap.put(costAccountId, startperiod);
            }
        }

        // One query loads the periods of every period type involved, grouped by type and ordered
        // by id.
        Map<Long, List<DynamicObject>> periodtype2PeriodMap = getPeriodData(minDate, maxDate, allPeriodTypeIds);

        // 提取期间信息
        for (Map.Entry<Long, String> entry : costAccount2NumMap.entrySet()) {
            Long costAccountId = entry.getKey();
            String costAccountNum = entry.getValue();
            Long periodType = costAccount2PeriodTypeMap.get(costAccountId);
            List<DynamicObject> periodList = periodtype2PeriodMap.get(periodType);
            Long enablePeriod = costAccount2EnablePeriodMap.get(costAccountId);
            Long curPeriod = costAccount2CurPeriodMap.get(costAccountId);
            Long calorg = costAccount2OrgMap.get(costAccountId);

            // 重取前期？
            if (containspre) {
                addTaskContainsPre(enablePeriod, costAccountId, costAccountNum, periodList, calorg);
            } else {
                addTaskNotContainsPre(enablePeriod, curPeriod, costAccountId, costAccountNum, periodList, calorg);
            }
        }

    }

    /**
     * 不重取前期批量任务，分为重取期初、重取当期、重取带业务时间计算错误-3类
     */
    private void addTaskNotContainsPre(Long enablePeriod, Long curPeriod, Long costAccountId, String costAccountNum,
        List<DynamicObject> periodList, Long calorg) {
        Date now = TimeServiceHelper.now();
        // Periods come ordered by id, and the break below assumes that later ids also begin later.
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");

            if (periodId.compareTo(enablePeriod) < 0) {
                continue;
            }
            if (begindate.after(now)) {
                break;
            }
            // Combines year and period into one number, year times 100 plus the period number,
            // e.g. period 12 adds 12 to the year times 100.
            Integer periodnum = year * 100 + number;

            // For the enable period, a map with no begin date, an end date equal to that period's
            // begin date and curPeriod set is added; it comes in addition to the per-period map
            // below.
            if (containsinit && periodId.equals(enablePeriod)) {
                addParams(costAccountId, costAccountNum, null, null, null, begindate, curPeriod, calorg, null, null);
            }
            // 是否重取期初 重取启用期间-当前期间前一期
            if (containsinit && periodId.compareTo(curPeriod) < 0) {
                addParams(costAccountId, costAccountNum, null, null, begindate, enddate, curPeriod, calorg, periodId,
                    null);
                continue;
            }
            // 处理重取多期的数据
            if (periodId.compareTo(curPeriod) >= 0) {
                addParams(costAccountId, costAccountNum, periodnum, null, begindate, enddate, null, calorg, periodId,
                    null);
            }
            // 处理系统当前期间的重取数据
            if (enddate.compareTo(now) >= 0 && begindate.compareTo(now) <= 0) {
                addParams(costAccountId, costAccountNum, null, periodnum, enddate, null, null, calorg, null, periodId);
            }
        }
    }

    /**
     * 重取前期批量任务
     */
    private void addTaskContainsPre(Long enablePeriod, Long costAccountId, String costAccountNum,
        List<DynamicObject> periodList, Long calorg) {
        Date now = TimeServiceHelper.now();
        for (DynamicObject period : periodList) {
            Long periodId = period.getLong("id");
            Date begindate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");

            if (periodId.compareTo(enablePeriod) < 0) {
                continue;
            }
            if (begindate.after(now)) {
                break;
            }
            Integer periodnum = year * 100 + number;
            // 处理重取前期的数据
            if (periodId.equals(enablePeriod)) {
                // The enable period adds a map with periodEq 0, no begin date and an end date
                // equal to its own begin date.
                addParams(costAccountId, costAccountNum, 0, null, null, begindate, null, calorg, null, null);
            }
            // Every period from the enable period up to the last one that has begun gets a
            // periodEq map, whatever the current period is.
            addParams(costAccountId, costAccountNum, periodnum, null, begindate, enddate, null, calorg, periodId, null);

            // 处理系统当前期间的重取数据
            if (enddate.after(now) && begindate.before(now)) {
                addParams(costAccountId, costAccountNum, null, periodnum, enddate, null, null, calorg, null, periodId);
            }
        }
    }

    /**
     * 接收参数
     */
    private void addParams(Long costAccountId, String costAccountNum, Integer periodEq, Integer periodLa,
        Date begindate, Date enddate, Long curPeriod, Long calorg, Long periodIdEq, Long periodIdLa) {
        // Dates are stored as epoch-millisecond strings and ids as strings; null arguments stay
        // null in the map.
        Map<String, Object> map = new HashMap<>(4);
        map.put("calorg", calorg);
        map.put("costAccountId", costAccountId);
        map.put("costAccountNum", costAccountNum);
        map.put("periodEq", periodEq);
        map.put("periodLa", periodLa);
        map.put("begindate", begindate == null ? null : begindate.getTime() + "");
        map.put("enddate", enddate == null ? null : enddate.getTime() + "");
        map.put("curPeriod", curPeriod == null ? null : curPeriod.toString());
        map.put("periodIdEq", periodIdEq == null ? null : periodIdEq.toString());
        map.put("periodIdLa", periodIdLa == null ? null : periodIdLa.toString());

        // 其他字段在此
        map.put("material", materialIds);
        map.put("entityIds", entityIds);
        map.put("pageOpTime", pageOpTime);

        paramsList.add(map);
    }


    /**
     * 获取期间数据，按期间类型分组
     */
    private Map<Long, List<DynamicObject>> getPeriodData(Date minDate, Date maxDate, Set<Long> allPeriodTypeIds) {
        // Both bounds are inclusive, and adjustment periods are excluded.
        QFilter f = new QFilter("begindate", ">=", minDate);
        QFilter g = new QFilter("begindate", "<=", maxDate);
        QFilter t = new QFilter("periodtype", "in", allPeriodTypeIds);
        QFilter q = new QFilter("isadjustperiod", "=", '0');

        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
            "id,name,number,periodtype,begindate,enddate,periodyear,periodnumber", new QFilter[] {f, g, t, q},
            "id asc");
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(4);
        // Types with no period in range get no key, and each list keeps the id-ascending order of
        // the query.
        for (DynamicObject period : periods) {
            Long periodtype = period.getLong("periodtype");
            List<DynamicObject> periodList =
                resultMap.computeIfAbsent(periodtype, k -> new ArrayList<DynamicObject>(4));
            periodList.add(period);
        }

        return resultMap;
    }

    /**
     * Returns the list itself, not a copy; it stays empty until construactTaskParams has produced
     * at least one map.
     */
    public List<String> getBatchstrs() {
        return batchstrs;
    }

    /**
     * 即时派发任务
     */
    public void dispatchBatchTask() {
        // Builds parameters only once; if it produced no maps, the loop below sends no job.
        if (batchstrs.isEmpty()) {
            construactTaskParams();
        }
        // Each map becomes one realtime job in the "cal" app, run by StockTypeUpdateTask with the
        // map as its parameters.
        for (Map<String, Object> map : paramsList) {
            JobInfo job = new JobInfo();
            String opName = String.format(ResManager.loadKDString("存货类别重取", "StockTypeUpdateHelper_0", "fi-cal-formplugin"));
            String batchStr = (String)map.get("BATCHSTR");
            // The job name is the localized operation name, a hyphen and the batch label.
            job.setName(opName + "-" + batchStr);
            job.setJobType(JobType.REALTIME);
            job.setParams(map);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.formplugin.stocktype.StockTypeUpdateTask");
            // 运行人的语言ID
            job.setRunByLang(Lang.get());
            // 发布作业
            JobClient.dispatch(job);
        }
    }
}
