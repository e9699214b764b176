/*
 * Narrows a data set of bill entries for a negative-unit-price bill to the entries whose recent
 * cost looks unusable. It only acts when the bill in the model has status "B" and islessprice set;
 * otherwise the input comes back unchanged. Recent cost and quantity are summed from
 * cal_recentcost per dimension combination for the bill's materials and cost account. The entries
 * are mapped through DealCalRangeFunction to get a resolved calculation range and backup dimension
 * columns, then left-joined to those sums. Only rows with no recent cost, or with cost and
 * quantity of opposite sign or a zero quantity, are returned.
 */
package kd.fi.cal.formplugin.calculate.in;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

public class ExpBillCostMoveAvgWeightFilter {

    private static final Log logger = LogFactory.getLog(ExpBillCostMoveAvgWeightFilter.class);

    private static String BILLSTATUS = "billstatus";

    private static String COSTACCOUNT = "costaccount";

    private static String ACCOUNTTYPE = "accounttype";

    private IDataModel model;

    public ExpBillCostMoveAvgWeightFilter(IDataModel model) {
        this.model = model;
    }

    /**
     * 负单价单据按及时成本进行的过滤。
     * 及时成本为空，或及时成本与数量符号不一致、为零的记录保留
     * @param dataSet 基础的过滤数据源
     * @return 按及时成本重新过滤后的数据
     */
    public DataSet inTimeCalFilter(DataSet dataSet){
        // Only the bill status from this map is read here; the account type list is built but not
        // used by this method.
        Map<String, Object> map = getBillStatusAndAccountType(this.model.getDataEntity());
        String billStatus = (String) map.get(BILLSTATUS);
        // 仅处理单据状态为B的单据
        if (!"B".equals(billStatus)) {
            return dataSet;
        }
        DynamicObject dataEntity = this.model.getDataEntity();
        boolean isLessPrice = dataEntity.getBoolean("islessprice");
        if(!isLessPrice){
            // 不是负单价 无需过滤
            return dataSet;
        }
        // 物料
        Set<Long> materialIds = new HashSet<>();
        // Iterates a copy so the original dataSet can still be mapped and joined below.
        for(Row row : dataSet.copy()){
            materialIds.add(row.getLong("entry.material.id"));
        }
        // Without materials there is nothing to look up, and this also keeps getInTimeCalDataSet
        // from receiving an empty id set.
        if (materialIds.isEmpty()) {
            return dataSet;
        }
        // 成本账簿
        DynamicObject info = this.model.getDataEntity().getDynamicObject(COSTACCOUNT);
        // The divide basis of this cost account, not the global setting, decides which dimensions
        // take part in the join.
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(info.getPkValue(), "cal_bd_costaccount");
        // 成本账簿 分摊维度
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        // 核算维度
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        // 分摊维度 + 核算维度
        Set<String> costRecordDim = Stream.of((divStr + "," + calDimensionStr).split(",")).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toSet());
        costRecordDim.add("calrange");
        costRecordDim.add("material");
        // 从及时成本表获取及时核算数据
        DataSet intimeCal = getInTimeCalDataSet(materialIds, accountDyc.getPkValue());
        // 无分录的计算范围
        Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(accountDyc.getLong("id"));
        // Ranges with no entries are passed in so the function can resolve each row's range into
        // the calrangedeal column used in the join.
        DealCalRangeFunction dealCalRangeFunction = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, dataSet.getRowMeta());
        dealCalRangeFunction.setBakDivDimField(true);
        dataSet = dataSet.map(dealCalRangeFunction);
        DataSet finish;
        try{
            WriteLogHelper.writeInfoLog(logger, "ExpMoveAvgWeight dims : "
                + costRecordDim.stream().collect(Collectors.joining(",")));
            /*
             * 1个及时数据 -> n个单据 && 1个单据 -> 1个及时
             */
            JoinDataSet joinDataSet = dataSet.leftJoin(intimeCal);
            StringBuilder sb = new StringBuilder();
            for(String dim : costRecordDim){
                // Material and calrange are joined separately below; a dimension that
                // cal_recentcost does not have cannot be joined at all.
                if("material".equals(dim) || "calrange".equals(dim) || EntityMetadataCache.getDataEntityType("cal_recentcost").findProperty(dim) == null)
                    continue;
                // 核算维度和分摊维度按备份字段关联
                String cur = dim + "bak";
                joinDataSet.on(cur, dim);
                sb.append(cur).append(",");
            }
            // The resolved range calrangedeal, not the bill's own calrange, is matched to the
            // recent cost's range.
            joinDataSet.on("material", "material");
            joinDataSet.on("calrangedeal", "calrange");

            WriteLogHelper.writeInfoLog(logger, "ExpMoveAvgWeight dims : " + sb);
            /*
             * 保留从 dataSet 来的原始字段及及时成本字段
             */
            finish = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{"recentcost", "recentqty"}).finish();
        }catch(Exception e){
            throw new KDBizException(e.getMessage());
        }
        // The filter below keeps for example cost null (no match), cost -5 with qty 2, cost 4 with
        // qty 0 and cost 0 with qty 0, and drops cost 10 with qty 3 or cost 0 with qty 5.
        if(finish == null) return dataSet;
        // 及时成本为空、成本与数量符号不一致或为零的记录
        finish = finish.filter(
                "recentcost is null or (recentcost < 0 and "
                        + "recentqty > 0) or (recentcost"
                        + " > 0 and recentqty < 0) or (recentcost"
                        + " != 0 and recentqty = 0) or (recentcost"
                        + " = 0 and recentqty = 0)");
        return finish;
    }

    /**
     * Recent cost and quantity per dimension combination for the given materials in one cost
     * account, with dimensions from the global settings plus calrange and material.
     */
    private DataSet getInTimeCalDataSet(Set<Long> materialIds, Object costAccountId){
        // 核算维度 + 分摊维度
        Set<String> dimFields = getCalSystemDivDimension();
        // Only the dimensions cal_recentcost has are selected, and the same list is grouped by.
        dimFields.removeIf(dim -> EntityMetadataCache.getDataEntityType("cal_recentcost").findProperty(dim) == null);
        StringBuilder inTimeBalSelectBuilder = new StringBuilder();
        dimFields.stream().forEach((dim) -> {
            if (EntityMetadataCache.getDataEntityType("cal_recentcost").findProperty(dim) != null) {
                inTimeBalSelectBuilder.append(dim).append(",");
            }
        });
        // With at least one dimension the select list ends with recentcost and recentqty, and the
        // groupBy below uses the same dimension list.
        String cur = inTimeBalSelectBuilder.length() > 1 ? inTimeBalSelectBuilder.append("recentcost")
                .append(",").append("recentqty").toString() : inTimeBalSelectBuilder.toString();

        List<OrmInput> inputs = new ArrayList<>(16);
        // Splits the ids into at most 10 inputs. For example, 25 ids give batchSize 3 and 9 lists.
        // The caller guarantees at least one id, so batchSize is never 0.
        int batchSize = (materialIds.size() + 9) / 10;
        Lists.partition(new ArrayList<>(materialIds), batchSize).forEach((list) -> {
            inputs.add(new OrmInput(this.getClass().getName(), "cal_recentcost", cur,
                new QFilter[] { new QFilter("material", "in", list),
                    new QFilter("costaccount", "=", costAccountId) }));
        });
        Algo algo = Algo.create(this.getClass().getName());
        // Rows from all inputs are combined and summed, so a combination split across several
        // inputs still ends as one row.
        return algo.createDataSet(inputs.toArray(new OrmInput[0])).groupBy(dimFields.toArray(new String[0]))
                .sum("recentcost").sum("recentqty").finish();
    }

    private Set<String> getCalSystemDivDimension(){
        String divideBasisStr = CommonSettingHelper.getDivideBasisStr();
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        String divide = Stream.of(divideBasisStr.split(",")).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.joining(","));
        String dimension = Stream.of(calDimensionStr.split(",")).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.joining(","));
        // Material and calrange are always included, so grouping keeps rows per material and range
        // even when both settings are empty.
        String allDims = divide + ",calrange,material," + dimension;
        return Stream.of(allDims.split(",")).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toSet());
    }

    private Map<String, Object> getBillStatusAndAccountType(DynamicObject dataEntity) {
        // The account type entry is null when the field is empty, otherwise the comma-separated
        // values without blanks, for example ",A,,B" gives A and B.
        Map<String, Object> map = new HashMap<>(16);
        String billStatus = dataEntity.getString(BILLSTATUS);
        String accountTypeValue = dataEntity.getString(ACCOUNTTYPE);
        String[] accountType = null;
        if (accountTypeValue != null && accountTypeValue.length() != 0) {
            String[] str = accountTypeValue.split(",");
            // 过滤为空值的
            List<String> container = new ArrayList<>(16);
            for (String value : str) {
                if (value != null && value.length() != 0) {
                    container.add(value);
                }
            }
            accountType = container.toArray(new String[container.size()]);
        }
        map.put(BILLSTATUS, billStatus);
        map.put(ACCOUNTTYPE, accountType);
        return map;
    }

    private Set<Long> getEmptyEntryRangeIds(Long costAccount) {
        // Only enabled ranges with status "C" of the given cost account are checked.
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        // 缓存获取
        Map<Object, DynamicObject> calRangeMap =
            BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangeDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangeDyc.getDynamicObjectCollection("entry");
            // A range with no entries is collected; DealCalRangeFunction receives these ids when
            // resolving each row's range.
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangeDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }
}
