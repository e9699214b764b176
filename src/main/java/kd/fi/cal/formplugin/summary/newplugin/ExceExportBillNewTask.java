/*
 * Background job that takes the balance rows chosen on the page and runs the bill-building steps
 * for one cost account and period, then reports to the requesting user by message. execute parses
 * the job parameters and resolves the period id from the book's period type. It then takes a
 * distributed lock per org and cost account and gathers balance ids and page values from the JSON
 * input. In one AlgoX session it loads those balances, aborts if any already has an adjustment
 * bill, joins them with the page rows and regroups them per page row before ExceCostEntryFunc
 * runs. sumType and periodId are fields set in execute and read by checkExport and the reduce
 * functions, so they must be set first.
 */
package kd.fi.cal.formplugin.summary.newplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.summary.newplugin.data.ExceCostInputData;
import kd.fi.cal.formplugin.summary.newplugin.func.ExceCostEntryFunc;
import kd.fi.cal.formplugin.summary.newplugin.func.ExceCostGroupFunction;

public class ExceExportBillNewTask extends AbstractTask {
    private String sumType;
    private Long periodId;
    /**
     * Joined with calorgId and costaccountId, e.g. org 10 and account 20 give
     * "fi-cal-excebalancesumlist1020".
     */
    private String DLOCK_KEY = "fi-cal-excebalancesumlist";
    private static final Log logger = LogFactory.getLog(ExceExportBillNewTask.class);

    private static final String EXPORT_BILL = "08Q=15+7DA21";
    private static final String DELETE_BILL = "08Q=4ALTPZ/E";
    private static final String EXPORTFLAG = "exportflag";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        sumType = (String) paramMap.get("sumType");
        // userId
        Object userIdValue = paramMap.get("userId");
        // A missing value becomes "0" and so the id 0 rather than a parse failure.
        String userIdStr = userIdValue == null ? "0" : userIdValue.toString();
        long userId = Long.parseLong(userIdStr);

        // calorgId
        Object calorgIdValue = paramMap.get("calorgId");
        String calorgIdStr = calorgIdValue == null ? "0" : calorgIdValue.toString();
        long calorgId = Long.parseLong(calorgIdStr);

        // costaccountId
        Object costaccountIdValue = paramMap.get("costaccountId");
        String costaccountIdStr = costaccountIdValue == null ? "0" : costaccountIdValue.toString();
        long costaccountId = Long.parseLong(costaccountIdStr);

        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(userId);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin", new Object[0]));

        // The account's name goes into the message and its policy's period type selects the period
        // below.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calpolicy.periodtype as periodtype", new QFilter("id", "=", costaccountId).toArray());
        // period: the page's period (year*100+number), of the book's period type
        int period = Integer.parseInt(String.valueOf(paramMap.get("period")));
        // Reverses the page encoding: Y*100+7 is looked up as year Y, number 7, among periods of
        // the account's period type.
        periodId = QueryServiceHelper.queryOne("bd_period", "id", new QFilter("periodtype", "=", costAccount.getLong("periodtype"))
                .and("periodyear", "=", period / 100).and("periodnumber", "=", period % 100).toArray()).getLong("id");
        // Default success text; it is replaced by names from the result or by exception text.
        String content = String.format(ResManager.loadKDString("成本账簿“%1$s”出单全部成功。", "ExceExportBillTask_0",
                "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));

        msgInfo.setContent(content);
        // Declared outside the try so the KDBizException handler can prefer it; it is only set
        // after the final commit, so earlier failures report the stack trace instead.
        String shortErrorShow = null;
        String key = DLOCK_KEY + calorgId + costaccountId;
        // tryLock does not wait: a second export for the same org and account fails at once with a
        // business exception, which the handler turns into message content.
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-exportbill");) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试。", "ExceExportBillTask_4", "fi-cal-formplugin", new Object[0]));
            }
            Map<Long, String> balId_balanceIdsTagsKey = new HashMap<>();
            Map<String, ExceCostInputData> inputDataMap = new HashMap<>();
            Set<Long> balanceIds = new HashSet<>();
            // Fills balanceIds and inputDataMap from input_params; both must be complete before
            // the balance dataset is built from balanceIds.
            getBalanceIds(costaccountId, (String) paramMap.get("input_params"), balanceIds, inputDataMap, balId_balanceIdsTagsKey);
            JobSession session = AlgoX.createSession("cal.ExceExportBillNewTask");
            DataSetX bal_webinfo = ExceCostDataHelper.getBalDataSetX(costaccountId, session, balanceIds);

            // Commits the session on its own and throws if any selected balance already has an
            // adjustment bill, so nothing below runs in that case.
            checkExport(session, bal_webinfo, costaccountId);


            //展开异常平衡列表
            DataSetX webInput = getWebInputDataSetX(costaccountId, inputDataMap, session);

            // Matches each balance id to bid, so every balance row gains its page row's
            // afteramount, biztype, billtype, tag and row index.
            bal_webinfo = bal_webinfo.join(webInput).on("id", "bid").select(bal_webinfo.getRowMeta().getFieldNames(),
                    webInput.getRowMeta().getFieldNames());
            // exce_data_group is the page row index, so ExceCostGroupFunction sees the balances of
            // one page row at a time.
            bal_webinfo = bal_webinfo.groupBy(new String[]{"exce_data_group"}).reduceGroup(new ExceCostGroupFunction(bal_webinfo.getRowMeta()));
            // Only materialname is read back below; its values form the message text.
            RowMeta resultRowMeta = new RowMeta(new Field[]{new Field("materialnumber", DataType.StringType),
                    new Field("materialname", DataType.StringType)});

            DataSetOutput resultSetOutput = new DataSetOutput(resultRowMeta);
            // All balances share the cost account: one group, so one bill per biztype and bill type.
            DataSetX result = bal_webinfo.groupBy(new String[]{"costaccount"}).reduceGroup(new ExceCostEntryFunc(bal_webinfo.getRowMeta(),
                    resultRowMeta, costaccountId, sumType, periodId));

            // The output id is taken before output() so the result can be read back from the
            // session by that id once the commit has run the steps.
            String resultId = resultSetOutput.getId();
            result.output(resultSetOutput);
            session.commit(10, TimeUnit.HOURS);
            StringBuilder messageBuilder = new StringBuilder();
            DataSet resultDataSet = session.readDataSet(resultId);
            // Names are appended with no separator between them.
            for (Row row : resultDataSet) {
                messageBuilder.append(row.getString("materialname"));
            }
            resultDataSet.close();

            //短消息中的错误展示
            shortErrorShow = messageBuilder.toString();
            // Any returned name replaces the success text; an empty result keeps it.
            if (messageBuilder.length() > 0) {
                msgInfo.setContent(shortErrorShow);
            }
            // The finally block still runs after this return, so the message is sent on success
            // too.
            return;
        } catch (KDBizException exception) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(exception);
            if (!StringUtils.isEmpty(shortErrorShow)) {
                msgInfo.setContent(shortErrorShow);
            } else {
                msgInfo.setContent(exceptionStackTraceMessage);
            }
            // Rethrows with the stack trace text, so the job fails after the message content is
            // set.
            throw new KDBizException(exceptionStackTraceMessage);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            msgInfo.setContent(exceptionStackTraceMessage);
            throw e;
        } catch (Throwable throwable) {
            String message = throwable.getMessage();
            msgInfo.setContent(message);
            throw throwable;
        } finally {
            // Runs for every outcome once the try is entered; failures before it, such as the
            // account or period lookups, send no message.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    //判断是否已出单
    private void checkExport(JobSession session, DataSetX bal_webinfo, Long costaccountId) {
        // The balance dimension fields for sumType serve as the join keys against existing bills.
        Set<String> dims = ExceCostHelper.getBalDimFields(sumType, false);

        //已出单数据查询获取
        DataSetX costAdjustDataSetX = ExceCostDataHelper.getCostAdjustDataSetX(costaccountId, session, sumType, dims, periodId);

        //已出单单据展开
        JoinDataSetX joinDataSet = bal_webinfo.join(costAdjustDataSetX);
        // Each dimension field must be equal on both sides for a balance to match an existing
        // bill.
        for (String balDimField : dims) {
            joinDataSet.on(balDimField, balDimField);
        }
        DataSetX dataSet = joinDataSet.select(bal_webinfo.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"});

        // Collapses duplicate balance-and-bill rows, summing margin across them.
        DataSetX detailDatasetX = dataSet.groupBy(ArrayUtils.concatAll(bal_webinfo.getRowMeta().getFieldNames(),
                new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}})).sum("margin");

        // A row with a bill number means that balance is already on an adjustment bill.
        DataSetX alreadyExport = detailDatasetX.filter("costadjustbillno != null");

        //已经出单的单据，不能再进行出单操作
        RowMeta costAdjustResultRowMeta = new RowMeta(new Field[]{new Field("costadjustbillid",
                DataType.LongType), new Field("costadjustbillno", DataType.StringType)});
        DataSetOutput dataSetOutput = new DataSetOutput(costAdjustResultRowMeta);
        String costAdjustResultId = dataSetOutput.getId();
        alreadyExport.output(dataSetOutput);
        // This commit runs only the check steps; execute commits the session again for the later
        // steps.
        session.commit(10, TimeUnit.HOURS);
        try (DataSet costAdjustResultDataSet = session.readDataSet(costAdjustResultId)) {
            // One matching row is enough to stop the whole export.
            if (!costAdjustResultDataSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    // Builds a dataset from the page's input rows, one row per balance id.
    private DataSetX getWebInputDataSetX(long costaccountId, Map<String, ExceCostInputData> inputDataMap, JobSession session) {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("bid", DataType.LongType),
                new Field("tag", DataType.StringType),
                new Field("afteramount", DataType.BigDecimalType),
                new Field("biztype", DataType.StringType),
                new Field("billtype", DataType.LongType),
                new Field("exce_data_group", DataType.IntegerType) //分组后序号
        });

        List<Object[]> list = new ArrayList<>(16);
        for (Map.Entry<String, ExceCostInputData> entry : inputDataMap.entrySet()) {
            // Key form is rowIndex@@tag, as built by the form plugin.
            String rowIndex_balTag = entry.getKey();
            String[] rowIndex_balTag_arr = rowIndex_balTag.split("@@");
            String balanceIds_tag = rowIndex_balTag_arr[1];
            ExceCostInputData value = entry.getValue();
            // Chooses between two tag formats: a JSON list of JSON lists of "#"-separated strings
            // whose first part is the balance id, or plain comma-separated ids.
            if (ExceCostHelper.getCostElementByCostAccount(costaccountId)) {
                List<Object> curList = JSONObject.parseObject(balanceIds_tag, List.class);
                for (Object s : curList) {
                    List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(s.toString(), List.class);
                    for (String cur : balid_eid_sid_qty_amts) {
                        String[] balid_eid_sid_qty_amt = cur.split("#");
                        // An empty first part yields 0, and 0 is skipped, e.g. "#x" adds nothing
                        // while "11#x" adds balance 11.
                        Long balanceId = StringUtils.isEmpty(balid_eid_sid_qty_amt[0]) ? 0L : Long.parseLong(balid_eid_sid_qty_amt[0]);
                        if (balanceId != 0L) {
                            // Every balance of a page row carries the same page values and the row
                            // index as exce_data_group, which drives the later groupBy.
                            list.add(new Object[]{balanceId, rowIndex_balTag, value.getAfteramount(), value.getBiztype(),
                                    value.getBilltype(), Integer.parseInt(rowIndex_balTag_arr[0])});
                        }
                    }
                }
            } else {
                // e.g. tag "11,12," yields balances 11 and 12; the empty piece after the last
                // comma is dropped.
                Arrays.stream(balanceIds_tag.split(",")).filter(s -> !StringUtils.isEmpty(s)).forEach(a -> {
                    list.add(new Object[]{Long.parseLong(a), rowIndex_balTag, value.getAfteramount(), value.getBiztype(),
                            value.getBilltype(), Integer.parseInt(rowIndex_balTag_arr[0])});
                });
            }

        }
        // The rows are built in memory first and only then handed to the session as an input.
        DataSet webInputDataSet = Algo.create(this.getClass().getName()).createDataSet(list.iterator(), rowMeta);
        return session.fromInput(new DataSetInput(webInputDataSet));
    }


    private static void getBalanceIds(long costaccountId, String input_params, Set<Long> balanceIds,
                                      Map<String, ExceCostInputData> inputDataMap, Map<Long, String> balId_balanceIdsTagsKey) {
        // Each value is a JSON object and is parsed again through toString into ExceCostInputData.
        Map<String, Object> map = JSONObject.parseObject(input_params, Map.class);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!inputDataMap.containsKey(entry.getKey())) {
                Object value = map.get(entry.getKey());
                if (value != null)
                    inputDataMap.put(entry.getKey(), JSONObject.parseObject(value.toString(), ExceCostInputData.class));
            }
            // The balance ids are read from the key, not from the value.
            String[] index_balanceIds = entry.getKey().split("@@");

            String balanceIds_tag = index_balanceIds[1];
            if (ExceCostHelper.getCostElementByCostAccount(costaccountId)) {
                List<Object> list = JSONObject.parseObject(balanceIds_tag, List.class);
                for (Object s : list) {
                    List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(s.toString(), List.class);
                    for (String cur : balid_eid_sid_qty_amts) {
                        String[] balid_eid_sid_qty_amt = cur.split("#");

                        Long balanceId = StringUtils.isEmpty(balid_eid_sid_qty_amt[0]) ? 0L : Long.parseLong(balid_eid_sid_qty_amt[0]);
                        if (balanceId != 0L) {
                            balanceIds.add(balanceId);
                            // If one balance id appears under several page rows, the last key read
                            // wins here, while balanceIds holds it once.
                            balId_balanceIdsTagsKey.put(balanceId, entry.getKey());
                        }
                    }
                }
            } else {
                String[] balanceidsTagStr = balanceIds_tag.split(",");
                for (String balanceIdStr : balanceidsTagStr) {
                    // Empty pieces, such as after a trailing comma, become 0 and are skipped.
                    Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                    if (balanceId != 0L) {
                        balanceIds.add(balanceId);
                        balId_balanceIdsTagsKey.put(balanceId, entry.getKey());
                    }
                }
            }
        }
    }

}
