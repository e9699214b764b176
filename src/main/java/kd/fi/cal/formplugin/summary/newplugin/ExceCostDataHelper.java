/*
 * Builds the distributed datasets used by the exception cost summary. getBalDataSetX loads balance
 * rows for a set of ids in batches and merges the batches into one DataSetX. getCostAdjustDataSetX
 * loads cost adjustment rows matched to period-end balances, adds two empty string columns and
 * passes every row through ExceExportFlagFunc. The batch size comes from one row of a database
 * parameter table and falls back to 5000.
 */
package kd.fi.cal.formplugin.summary.newplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.formplugin.summary.newplugin.func.ExceExportFlagFunc;

public class ExceCostDataHelper {

    /**
     * Splits the ids into batches of getBatchSize(), builds one balance input filtered on "id in
     * batch" per batch, and merges all inputs into the session; e.g. 12000 ids with size 5000 give
     * batches of 5000, 5000 and 2000, so three inputs.
     */
    public static DataSetX getBalDataSetX(long costaccountId,
                                               JobSession session,
                                               Set<Long> balanceIds){
        List<Input> inputs = new ArrayList<>();
        // Guava's partition rejects a size of zero or less, so a stored batch size below 1 makes
        // this call throw.
        List<List<Long>> lists = Lists.partition(Lists.newArrayList(balanceIds), getBatchSize());

        //数据按批次切割
        lists.forEach((list)->{
            QFilter q = new QFilter("id","in",list);
            inputs.add(ExceCostHelper.buildBalanceDataX(q,costaccountId));
        });
        return session.fromInput(inputs.toArray(new Input[inputs.size()]));
    }


    /**
     * Matched adjustment data is read with no extra filters beyond the account, dimensions, period
     * and sum type.
     */
    public static DataSetX getCostAdjustDataSetX(Long costAccountId,
                                                     JobSession session,
                                                     String sumType,
                                                     Set<String> dims,
                                                     Long periodId){
        //从调整单获取出单标记数据
        OrmInput costAdjustDataX_matched_balend = ExceCostHelper.createCostAdjustDataX_matched_BALEND(costAccountId, dims, new QFilter[0],periodId,false, sumType);
        DataSetX dataSetX = session.fromInput(costAdjustDataX_matched_balend);
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("exportflag", DataType.StringType));
        fields.add(new Field("exportflagbak", DataType.StringType));
        //标记虚拟字段，用于后续调整标记状态
        values.add("");values.add("");
        dataSetX = dataSetX.addFields(fields.toArray(new Field[0]),values.toArray());
        //出单标记状态处理
        dataSetX =dataSetX.flatMap(new ExceExportFlagFunc(dataSetX.getRowMeta()));
        return dataSetX;
    }

    /**
     * Parses the FVALUE of the first returned row as an int; with no row the default 5000 stays,
     * and a non-numeric value throws NumberFormatException.
     */
    private static int getBatchSize(){
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 1361471785928782848 AND FKEY = 'exceCostSize'";
        try (DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize",dbRoute,strSql)) {
            Iterator<Row> it = batSizeData.iterator();
            if (it.hasNext()){
                defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
            }
        }
        return defaultSize;
    }

}
