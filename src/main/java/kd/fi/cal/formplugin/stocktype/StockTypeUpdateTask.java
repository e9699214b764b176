/*
 * Runs as a scheduled task that refreshes the stock type on cost accounting bills, entries and
 * balances for one cost account and accounting org. initParams turns the task parameters into
 * fields. Then, for each chosen entity, the rows are read with filters built from those fields and
 * matched against material accounting info level by level: storage org, owner, accounting org,
 * then public info. Each row that gets a group different from its current stock type yields a
 * (group, id) pair, and saveToDB writes these in batches under a sharding hint. The batch outcome
 * goes to a MulTaskCache named by the page operation time.
 */
package kd.fi.cal.formplugin.stocktype;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.hint.ShardingHintContext.ShardingHintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.domain.MulTaskCache;

public class StockTypeUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(StockTypeUpdateTask.class);

    /**
     * Entities handled when no list is given. The balance entity is added separately in initParams
     * because its id depends on the balance model in use. Requested ids outside this list, other
     * than the balance and cost adjust bill ids, are ignored.
     */
    private static final List<String> allEntityIds = Arrays
        .asList("cal_costrecord_subentity", "cal_costadjust_subentity",
            "cal_costdiffgroupbill", "cal_initbill",
            "cal_price_provbill", "cal_price_revbill",
            "cal_standcost_bal", "cal_stdcostdiffbill");

    /**
     * App cache of the cal app, holding the cache ids of the material info datasets.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Page operation time. It prefixes the material info cache keys and names the MulTaskCache
     * that receives the batch message.
     */
    private String pageOpTime = null;

    private Long costAccountId = null;

    private Long calorg = null;

    /**
     * Period number for balance entities: periodEq selects one period, periodLa all periods after
     * it. periodEq wins when both are set.
     */
    private Integer periodEq = null;

    private Integer periodLa = null;

    private Date begindate = null;

    private Date enddate = null;

    /**
     * When set, only cost record entries are handled, limited to init bills from this period on.
     */
    private Long curPeriod = null;

    /**
     * Period ids for the cost diff group bill, used the same way as periodEq and periodLa.
     */
    private Long periodIdEq = null;

    private Long periodIdLa = null;

    /**
     * Material master ids. Null or empty means no material filter.
     */
    private Set<Object> materialIds = null;

    private List<String> needHandleEntities = new ArrayList<>(4);

    /**
     * Owners of the cost account and storage orgs of the accounting org, used as the first two
     * matching levels. An empty set makes that level pass every row on.
     */
    private Set<Long> allOwners = new HashSet<>(4);

    private List<Long> storageOrgUnits = new ArrayList<>(4);

    /**
     * Per entity, the (new stock type, row id) pairs to write. The element order matches the two
     * placeholders of the update SQL.
     */
    private Map<String, List<Object[]>> entity2DBParams = new HashMap<>(4);

    /**
     * Count of rows collected for the current entity. It is reset before each entity and returned
     * by doTask.
     */
    private int updateSize = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String batchStr = (String)paramMap.get("BATCHSTR");
        this.pageOpTime = (String)paramMap.get("pageOpTime");
        MulTaskCache recalCache = new MulTaskCache(pageOpTime);
        // Must run before the loop, since it fills needHandleEntities and every filter field.
        initParams(paramMap);
        try {
            int entryCount = 0;
            for (String entityId : needHandleEntities) {
                this.updateSize = 0;
                entryCount += doTask(entityId);
            }
            // The message carries the summed count: three entities with 10, 0 and 5 changed rows
            // give entryCount[15].
            recalCache.setBatchMsg(batchStr, batchStr + String.format("-sucess-entryCount[%s]", entryCount));

        } catch (Throwable e) {
            // The failure is recorded with its stack trace before rethrowing, so the batch message
            // shows the error while the scheduler still sees the task fail.
            recalCache.setBatchMsg(batchStr,
                batchStr + "-error：\r\n" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            throw e;
        }
    }

    private int doTask(String entityId) {
        // Null when getBillFilters returns null, meaning the entity is skipped for these
        // parameters.
        DataSet billDS = getBillDS(entityId);
        if (billDS == null) {
            return 0;
        }
        // Each level receives only the rows the level before left unmatched. So storage org info
        // beats owner info, which beats accounting org info, which beats public info. Example: a
        // row whose material has info only for its owner and publicly gets the owner's group.
        billDS = joinAndCollectDBParams(billDS, entityId, "storageorgunit", storageOrgUnits);
        billDS = joinAndCollectDBParams(billDS, entityId, "owner", allOwners);
        billDS = joinAndCollectDBParams(billDS, entityId, "calorg", Collections.singleton(calorg));
        // Public level, matched on material alone. Rows still unmatched after it keep their stock
        // type, so the returned dataset is not used.
        joinAndCollectDBParams(billDS, entityId, null, null);
        saveToDB();
        return this.updateSize;
    }

    /**
     * Joins the bills with the material calculation info of the given orgs, collects the matched rows
     * and returns the rows that found no stock type for the next level.
     */
    private DataSet joinAndCollectDBParams(DataSet billDS, String entityId, String onField, Collection<Long> orgIds) {
        DataSet materialCalInfo = null;
        // An org level without orgs passes every row on (the public info is for the last level only).
        if (orgIds != null && orgIds.isEmpty()) {
            return billDS;
        }
        // Info of all given orgs is unioned so one join covers them. The extra join on createorg
        // then keeps only the info of the org named on the row.
        if (orgIds != null && !orgIds.isEmpty()) {
            for (Long orgId : orgIds) {
                DataSet infos = getMaterialCalInfoFromCache(orgId);
                if (materialCalInfo == null) {
                    materialCalInfo = infos;
                } else {
                    materialCalInfo = materialCalInfo.union(infos);
                }
            }
        } else {
            // A null org reads the public info, with control strategy 5.
            materialCalInfo = getMaterialCalInfoFromCache(null);
        }
        // A left join keeps bills that have no info. Their group is null, so they land in the
        // second split.
        JoinDataSet joinDataSet = billDS.join(materialCalInfo, JoinType.LEFT).on("material", "masterid");
        if (onField != null) {
            joinDataSet.on(onField, "createorg");
        }
        DataSet dataSet = joinDataSet
            .select(new String[] {"id", "calorg", "owner", "storageorgunit", "material", "oristocktype"},
                new String[] {"group"})
            .finish();
        // With true, splitByFilter returns the matching rows first and the rest second. Index 0
        // feeds the updates and index 1 feeds the next level.
        DataSet[] resultDSs = dataSet.splitByFilter(new String[] {"group <> null"}, true);
        collectDBParams(entityId, resultDSs[0]);
        return resultDSs[1];
    }

    private void saveToDB() {

        for (Map.Entry<String, List<Object[]>> entry : entity2DBParams.entrySet()) {
            String entity = entry.getKey();
            List<Object[]> params = entry.getValue();
            // The hint narrows the update to the shards of this cost account and its period or
            // book date range. Try-with-resources closes it after the batches.
            try (ShardingHintContext ctx = getShardingHintContext(entity)) {
                if (ctx != null) {
                    ctx.set();
                }
                // Batches hold at most 5000 rows, so 12,000 pairs run as 5000, 5000 and 2000.
                Lists.partition(params, 5000).forEach(
                    list -> DB.executeBatch(CommonUtils.getCalDBRouteKey(), getDBUpdateSql(entity), list));

            }

        }
    }

    /**
     * Balances and the diff group bill are updated by fid, and entry entities by fentryid. This
     * matches the id that getBillSelectFields aliases as id. Unknown entities give null.
     */
    private String getDBUpdateSql(String entity) {
        String updateSql = null;
        switch (entity) {
            case "cal_bal":
                updateSql = "update t_cal_bal set fstocktypeid = ? where fid = ?";
                break;
            case "cal_balance":
                updateSql = "update t_cal_balance set fstocktypeid = ? where fid = ?";
                break;
            case "cal_standcost_bal":
                updateSql = "update t_cal_standcost_bal set fstocktypeid = ? where fid = ?";
                break;
            case "cal_costdiffgroupbill":
                updateSql = "update t_cal_diffgroupbill set fstocktypeid = ? where fid = ?";
                break;
            case "cal_costadjust_subentity":
                updateSql = "update t_cal_costadjustbillentry set fstocktypeid = ? where fentryid = ?";
                break;
            case "cal_stdcostdiffbill":
                updateSql = "update t_cal_stdcostdiffentry set fstocktypeid = ? where fentryid = ?";
                break;
            case "cal_initbill":
                updateSql = "update t_cal_initbillentry set fstocktypeid = ? where fentryid = ?";
                break;
            case "cal_costrecord_subentity":
                updateSql = "update t_cal_calcostrecordentry set fstocktypeid = ? where fentryid = ?";
                break;
            case "cal_price_provbill":
                updateSql = "update t_cal_price_proventry set fstocktypeid = ? where fentryid = ?";
                break;
            case "cal_price_revbill":
                updateSql = "update t_cal_pricerevbillentry set fstocktypeid = ? where fentryid = ?";
                break;
            default:
                break;
        }
        return updateSql;
    }

    private ShardingHintContext getShardingHintContext(String entity) {
        // Two copies of the same conditions, because some bill tables name the cost account column
        // fcostaccountid and others fcostaccount.
        List<ShardingHintCondition> costaccountidFilter = new ArrayList<>(8);
        List<ShardingHintCondition> costaccountFilter = new ArrayList<>(8);
        costaccountidFilter
            .add(new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId));
        costaccountFilter.add(new ShardingHintCondition("fcostaccount", FilterType.eq, this.costAccountId));
        // A date bound is added only when set, so with no dates the hint uses the cost account
        // alone.
        if (this.begindate != null) {
            costaccountidFilter.add(new ShardingHintCondition("fbookdate", FilterType.ge, this.begindate));
            costaccountFilter.add(new ShardingHintCondition("fbookdate", FilterType.ge, this.begindate));
        }
        if (this.enddate != null) {
            costaccountidFilter.add(new ShardingHintCondition("fbookdate", FilterType.le, this.enddate));
            costaccountFilter.add(new ShardingHintCondition("fbookdate", FilterType.le, this.enddate));
        }
        switch (entity) {
            case "cal_bal":
                // Balances shard by period. A balance entity only has collected rows if
                // getBillFilters found periodEq or periodLa set, so periodLa is non-null in the
                // else branch.
                if (this.periodEq != null) {
                    return ShardingHintContext.create("t_cal_bal",
                        new ShardingHintCondition[] {
                            new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintCondition("fperiod", FilterType.eq, this.periodEq)});

                } else {
                    return ShardingHintContext.create("t_cal_bal",
                        new ShardingHintCondition[] {
                            new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintCondition("fperiod", FilterType.gt, this.periodLa)});
                }
            case "cal_balance":
                if (this.periodEq != null) {
                    return ShardingHintContext.create("t_cal_balance",
                        new ShardingHintCondition[] {
                            new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintCondition("fperiod", FilterType.eq, this.periodEq)});
                } else {
                    return ShardingHintContext.create("t_cal_balance",
                        new ShardingHintCondition[] {
                            new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintCondition("fperiod", FilterType.gt, this.periodLa)});
                }
            case "cal_standcost_bal":
                if (this.periodEq != null) {
                    return ShardingHintContext.create("t_cal_standcost_bal",
                        new ShardingHintCondition[] {
                            new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintCondition("fperiod", FilterType.eq, this.periodEq)});
                } else {
                    return ShardingHintContext.create("t_cal_standcost_bal",
                        new ShardingHintCondition[] {
                            new ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                            new ShardingHintCondition("fperiod", FilterType.gt, this.periodLa)});
                }
            case "cal_costdiffgroupbill":
                return ShardingHintContext.create("t_cal_diffgroupbill", costaccountidFilter
                    .toArray(new ShardingHintCondition[costaccountidFilter.size()]));
            case "cal_costadjust_subentity":
                return ShardingHintContext.create("t_cal_costadjustbill", costaccountFilter
                    .toArray(new ShardingHintCondition[costaccountFilter.size()]));
            case "cal_stdcostdiffbill":
                return ShardingHintContext.create("t_cal_stdcostdiff", costaccountFilter
                    .toArray(new ShardingHintCondition[costaccountFilter.size()]));
            case "cal_initbill":
                return ShardingHintContext.create("t_cal_initbill", costaccountidFilter
                    .toArray(new ShardingHintCondition[costaccountidFilter.size()]));
            case "cal_costrecord_subentity":
                return ShardingHintContext.create("t_cal_calcostrecord", costaccountidFilter
                    .toArray(new ShardingHintCondition[costaccountidFilter.size()]));
            case "cal_price_provbill":
                return ShardingHintContext.create("t_cal_price_provbill", costaccountidFilter
                    .toArray(new ShardingHintCondition[costaccountidFilter.size()]));
            case "cal_price_revbill":
                return ShardingHintContext.create("t_cal_price_revbill", costaccountidFilter
                    .toArray(new ShardingHintCondition[costaccountidFilter.size()]));
            default:
                // Null makes saveToDB skip ctx.set().
                return null;
        }
    }

    private void collectDBParams(String entity, DataSet resultDS) {
        List<Object[]> params = new ArrayList<>(4);
        for (Row row : resultDS) {
            Long id = row.getLong("id");
            Long oristocktype = row.getLong("oristocktype");
            Long group = row.getLong("group");
            // Rows without a group cannot gain a stock type here.
            if (group == null) {
                continue;
            }
            // Unchanged stock types are skipped, so updateSize counts only rows whose value will
            // change.
            if (group.compareTo(oristocktype) == 0) {
                continue;
            }
            this.updateSize++;
            params.add(new Object[] {group, id});
        }
        // The pairs are appended rather than replaced, so pairs from every matching level of one
        // entity end up in one list.
        if (!params.isEmpty()) {
            this.entity2DBParams.computeIfAbsent(entity, k -> new ArrayList<>(4)).addAll(params);
        }
    }

    private DataSet getBillDS(String entityId) {
        List<QFilter> filters = getBillFilters(entityId);
        // Logged before the null check, so skipped entities are still logged with null filters.
        logger.info("存货类别重取查询" + entityId + "条件：" + filters);
        if (filters == null) {
            return null;
        }
        String selectFields = getBillSelectFields(entityId);
        List<Input> inputs = new ArrayList<>(4);
        // One OrmInput is built per filter. With a split book date range this yields several
        // inputs, which Algo reads as one dataset.
        for (QFilter filter : filters) {
            Input input = new OrmInput(getClass().getName(), entityId, selectFields,
                new QFilter[] {filter});
            inputs.add(input);
        }

        return Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
    }

    private String getBillSelectFields(String entityId) {
        // Every branch aliases the fields to id, calorg, owner, storageorgunit, material and
        // oristocktype, the names the join and collectDBParams rely on. Balances and the diff
        // group bill are read at header level; the others take id, material and stock type from
        // the entry.
        switch (entityId) {
            case "cal_bal":
            case "cal_balance":
            case "cal_standcost_bal":
            case "cal_costdiffgroupbill":
                return "id,calorg,owner,storageorgunit,material,stocktype as oristocktype";
            case "cal_costadjust_subentity":
            case "cal_stdcostdiffbill":
            case "cal_initbill":
                return "calorg,entryentity.owner as owner,entryentity.storageorgunit as storageorgunit,entryentity.id as id,entryentity.material as material,entryentity.stocktype as oristocktype";
            case "cal_costrecord_subentity":
                // Cost record entries take storageorgunit from the header rather than the entry.
                return "calorg,entry.owner as owner,storageorgunit,entry.id as id,entry.material as material,entry.stocktype as oristocktype";
            case "cal_price_provbill":
            case "cal_price_revbill":
                // Price bills name their accounting org field org, aliased to calorg.
                return "org as calorg,entry.owner as owner,entry.storageorgunit as storageorgunit,entry.id as id,entry.material as material,entry.stocktype as oristocktype";
            default:
                break;
        }
        return null;
    }

    private List<QFilter> getBillFilters(String entityId) {
        // Returns null to skip the entity.
        if ("cal_balance".equals(entityId) || "cal_bal".equals(entityId)
            || "cal_standcost_bal".equals(entityId)) {
            // Balances are only handled when a period bound is given.
            if (this.periodEq == null && this.periodLa == null) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", this.costAccountId);
            if (this.periodEq != null) {
                filter.and("period", "=", periodEq);
            } else if (this.periodLa != null) {
                filter.and("period", ">", this.periodLa);
            }
            if (this.materialIds != null && !this.materialIds.isEmpty()) {
                filter.and("material", "in", this.materialIds);
            }
            return Collections.singletonList(filter);
        } else if ("cal_costdiffgroupbill".equals(entityId)) {
            if (this.periodIdEq == null && this.periodIdLa == null) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", this.costAccountId);
            if (this.periodIdEq != null) {
                filter.and("period", "=", periodIdEq);
            } else if (this.periodIdLa != null) {
                filter.and("period", ">", this.periodIdLa);
            }
            return Collections.singletonList(filter);
        } else {
            // With curPeriod set, only cost record entries are handled.
            if (this.curPeriod != null && !"cal_costrecord_subentity".equals(entityId)) {
                return null;
            }
            // Init bills are skipped whenever a start date is given.
            if (this.begindate != null && "cal_initbill".equals(entityId)) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", this.costAccountId);
            if (this.curPeriod != null && "cal_costrecord_subentity".equals(entityId)) {
                filter.and("period", ">=", this.curPeriod);
                filter.and("isinitbill", "=", Boolean.TRUE);
            }
            if (this.materialIds != null && !this.materialIds.isEmpty()) {
                filter.and(getBillEntryKey(entityId) + ".material", "in", this.materialIds);
            }
            // With both dates, DateUtils splits the range into several book date filters. Each is
            // joined with the base filter and read as its own input.
            if (this.begindate != null && this.enddate != null) {
                List<QFilter> bookdateFilters = DateUtils.getDateSplitFilters(begindate, enddate, "bookdate");
                for (QFilter bookdateFilter : bookdateFilters) {
                    bookdateFilter.and(filter);
                }
                return bookdateFilters;
            }
            if (this.begindate != null) {
                filter.and("bookdate", ">=", this.begindate);
            }
            if (this.enddate != null) {
                filter.and("bookdate", "<=", this.enddate);
            }
            return Collections.singletonList(filter);
        }
    }

    /**
     * Entry path prefix for material filters. Balances and the diff group bill are header-level
     * and get an empty prefix. Any other id, such as cost record entries or price bills, gets
     * entry.
     */
    public static String getBillEntryKey(String entity) {
        if ("cal_costadjust_subentity".equals(entity)
            || "cal_costadjustbill".equals(entity) || "cal_stdcostdiffbill".equals(entity)
            || "cal_initbill".equals(entity)) {
            return "entryentity";
        } else if ("cal_bal".equals(entity) || "cal_balance".equals(entity)
            || "cal_costdiffgroupbill".equals(entity)) {
            return "";
        } else {
            return "entry";
        }
    }

    private DataSet getMaterialCalInfoFromCache(Long calorg) {
        // The key is per page operation time, plus the org id for org-level info; public info gets
        // no suffix. Example: org 100 uses pageOpTime + MATCALINFO + 100.
        String cachekey = this.pageOpTime + StockTypeUpdateHelper.MATCALINFO;
        if (calorg != null) {
            cachekey = cachekey + calorg;
        }
        String cacheId = CACHE.get(cachekey, String.class);
        DataSet infoDS = null;
        try {
            // If the cache id is missing or expired, an error is logged and infoDS stays null, so
            // the info is queried again.
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName()), false);
        } catch (Exception e) {
            logger.error(e);
        }
        if (infoDS == null) {
            // Only info with status C is read. Control strategy 7 selects one creating org's info,
            // and 5 selects the public info.
            QFilter filter = new QFilter("status", "=", "C");
            if (calorg != null) {
                filter.and("ctrlstrategy", "=", "7");
                filter.and("createorg", "=", calorg);
            } else {
                filter.and("ctrlstrategy", "=", "5");
            }
            QFilter materialFilter = new QFilter("masterid", "in", this.materialIds);
            // The material filter is applied only when the material set is non-empty.
            if (this.materialIds != null && !this.materialIds.isEmpty()) {
                infoDS = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialcalinfo",
                    "createorg,masterid,ctrlstrategy,group", new QFilter[] {filter, materialFilter}, null);
            } else {
                infoDS = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialcalinfo",
                    "createorg,masterid,ctrlstrategy,group", new QFilter[] {filter}, null);
            }
            // The rows are cached for the number of seconds in the STOCKTYPE_CACHE_TIMEOUT
            // parameter. Until then, later calls with the same key reuse them instead of querying.
            CacheHint cacheHint = new CacheHint();
            cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT),
                TimeUnit.SECONDS);
            CachedDataSet cache = infoDS.cache(cacheHint);
            cacheId = cache.getCacheId();
            CACHE.put(cachekey, cacheId);
            // The returned dataset is read back from the cache, the same way as on the cached path
            // above.
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName()), false);
        }
        return infoDS;
    }

    private void initParams(Map<String, Object> paramMap) {
        // Going through toString lets calorg arrive as a number or as text; the key is required.
        this.calorg = Long.parseLong(paramMap.get("calorg").toString());
        this.costAccountId = (Long)paramMap.get("costAccountId");
        this.periodEq = (Integer)paramMap.get("periodEq");
        this.periodLa = (Integer)paramMap.get("periodLa");
        String begindate = (String)paramMap.get("begindate");
        // Dates arrive as millisecond strings.
        this.begindate = begindate == null ? null : new Date(Long.parseLong(begindate));
        String enddate = (String)paramMap.get("enddate");
        this.enddate = enddate == null ? null : new Date(Long.parseLong(enddate));
        String curPeriod = (String)paramMap.get("curPeriod");
        this.curPeriod = curPeriod == null ? null : Long.valueOf(curPeriod);
        String periodIdEq = (String)paramMap.get("periodIdEq");
        this.periodIdEq = periodIdEq == null ? null : Long.valueOf(periodIdEq);
        String periodIdLa = (String)paramMap.get("periodIdLa");
        this.periodIdLa = periodIdLa == null ? null : Long.valueOf(periodIdLa);
        Object materialIds = paramMap.get("material");
        // The value is a JSONArray when the parameters were deserialized from JSON, and a Set
        // otherwise.
        if (materialIds instanceof JSONArray) {
            JSONArray materialIdArr = (JSONArray)materialIds;
            this.materialIds = new HashSet<>(4);
            for (Object id : materialIdArr) {
                this.materialIds.add((Long)id);
            }
        } else {
            this.materialIds = (Set<Object>)materialIds;
        }
        Set<String> entityIds = null;
        Object entityIdsValue = paramMap.get("entityIds");
        if (entityIdsValue instanceof JSONArray) {
            JSONArray entityIdArr = (JSONArray)entityIdsValue;
            entityIds = new HashSet<>(4);
            for (Object o : entityIdArr) {
                entityIds.add((String)o);
            }
        } else {
            entityIds = (Set<String>)entityIdsValue;
        }
        // No requested entities means all of them, plus the balance entity of the current model.
        if (entityIds == null || entityIds.isEmpty()) {
            needHandleEntities.addAll(allEntityIds);
            if (CalBalanceModelHelper.isNewBalance()) {
                needHandleEntities.add("cal_bal");
            } else {
                needHandleEntities.add("cal_balance");
            }
        } else {
            for (String entityId : entityIds) {
                // Either balance id maps to the entity of the balance model in use.
                if (entityId.equals("cal_balance") || entityId.equals("cal_bal")) {
                    if (CalBalanceModelHelper.isNewBalance()) {
                        needHandleEntities.add("cal_bal");
                    } else {
                        needHandleEntities.add("cal_balance");
                    }
                } else if (entityId.equals("cal_costadjustbill")) {
                    needHandleEntities.add("cal_costadjust_subentity");
                } else {
                    if (allEntityIds.contains(entityId)) {
                        needHandleEntities.add(entityId);
                    }
                }
            }
        }
        // Owners feed the owner matching level.
        Long[] owners = AccountingSysHelper.getOwners(this.costAccountId);
        for (Long owner : owners) {
            this.allOwners.add(owner);
        }
        // Storage orgs feed the first matching level.
        this.storageOrgUnits = OrgHelper.getStorageOrgUnitByCalOrg(this.calorg);
    }

}
