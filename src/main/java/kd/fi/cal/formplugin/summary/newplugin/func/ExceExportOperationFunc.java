/*
 * Saves and audits a batch of cost adjustment bills, retrying once without the entries that
 * failed. Inside a new transaction, saveAndAudit gives bills, entries and detail rows new ids,
 * saves everything and runs the audit operation, which reports failing entry ids per bill. If any
 * entry failed, that transaction is rolled back and the failed entries are stripped from the
 * in-memory bills; bills left with no entries are dropped. The rest is then saved and audited
 * again in a second new transaction, and the caller gets an error map only when the first attempt
 * had failures.
 */
package kd.fi.cal.formplugin.summary.newplugin.func;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.WriteLogHelper;

public class ExceExportOperationFunc {
    private static final Log logger = LogFactory.getLog(ExceExportOperationFunc.class);
    /**
     * Cost account whose bills are processed; it is also the key of the returned error entry.
     */
    private Long costaccountid;
    /**
     * Summary type; the HUAFENYIJU value adds the checkBalQtyAmtDc variable to the audit.
     */
    private String sumType;

    public ExceExportOperationFunc(Long costaccountid, String sumType) {
        this.costaccountid = costaccountid;
        this.sumType = sumType;
    }

    /**
     * Returns an empty map when the first attempt audited without failures. Otherwise it returns
     * one entry keyed by the cost account id, whose text embeds the first attempt's audit message
     * even if the second attempt succeeds.
     */
    public Map<String, String> saveAndAudit(List<Object> balanceids, List<DynamicObject> costAdjustBillList) {
        long starttime = System.currentTimeMillis();
        // Bill id to its entry ids; after the first attempt it is reduced to the entries to retry.
        Map<Long, Set<Long>> adjustIdAndEntryId = new HashMap<>(32);
        // Entry id to detail ids, filled only when cost elements are used.
        Map<Long, Set<Long>> adjustEntryIdAndDetailId = new HashMap<>(32);
        // Bill id to the failing entry ids reported by the audit; it is cleared and reused for the
        // second attempt.
        Map<Long, Set<Long>> adjustIdAndEntryIdFail = new HashMap<>(32);
        // Bills whose every entry failed; they are removed before the second attempt.
        List<Long> totalFail = new ArrayList<>(16);
        // Set when the first attempt reported any failing entry; it triggers both the retry and
        // the error result.
        boolean needRestart = false;
        StringBuilder messageBuilder = new StringBuilder();
        // 第一阶段事务
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 创建成本调整单单据头id、分录id、明细id
                createAndCollectId(costAdjustBillList, adjustIdAndEntryId, adjustEntryIdAndDetailId, ExceCostHelper.getCostElementByCostAccount(this.costaccountid));
                // 批量保存并审核成本调整单
                String phaseOneErrMsg = insertCostAdjustBill(balanceids,costAdjustBillList, adjustIdAndEntryIdFail);
                // An empty message means the audit succeeded as a whole, though it may still have
                // listed failing entries.
                if (!StringUtils.isEmpty(phaseOneErrMsg)) {
                    messageBuilder.append(phaseOneErrMsg);
                }
                // 存在出单失败的，处理第二次
                if (!adjustIdAndEntryIdFail.isEmpty()) {
                    // Subtracts each bill's failing entries from its full entry set; what remains
                    // is the retry set for that bill.
                    for (Map.Entry<Long, Set<Long>> one : adjustIdAndEntryId.entrySet()) {
                        Long costAdjustId = one.getKey();
                        Set<Long> total = one.getValue();
                        Set<Long> fails = adjustIdAndEntryIdFail.get(costAdjustId);
                        if (fails != null) {
                            total.removeAll(fails);
                        }
                        if (total.isEmpty()) {
                            // 分录全部失败的单据过滤掉
                            totalFail.add(costAdjustId);
                        }
                    }
                    needRestart = true;
                    // The whole first attempt is undone, including entries that passed. The retry
                    // then saves the same in-memory bills again, keeping the ids already assigned.
                    tx.markRollback();
                }
                WriteLogHelper.writeErrorLog(logger, "ExceExportBillTask time cost：" + (TimeServiceHelper.now().getTime() - starttime));
            } catch (Exception ex) {
                // Any exception rolls the first transaction back and is rethrown as a
                // KDBizException carrying the full stack trace text, so no retry happens.
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                WriteLogHelper.writeErrorLog(logger, "ExceExportBillTask first period : " + exceptionStackTraceMessage);
                tx.markRollback();
                throw new KDBizException(exceptionStackTraceMessage);
            } catch (Throwable e) {
                // Errors that are not exceptions are handled the same way but keep only their
                // message.
                String message = e.getMessage();
                WriteLogHelper.writeErrorLog(logger, "ExceExportBillTask first period : " + message);
                tx.markRollback();
                throw new KDBizException(message);
            }
        }
        // 有全部失败的或者有部分失败的，过滤后再调一次
        for (Long costAdjustId : totalFail) {
            // Runs after the first transaction has closed; bills left with no entries are not
            // retried at all.
            adjustIdAndEntryId.remove(costAdjustId);
        }
        // No retry happens when nothing failed, or when every bill failed entirely.
        if (needRestart && !adjustIdAndEntryId.isEmpty()) {
            // 启动事务处理第二阶段
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    Set<Long> legalKeys = adjustIdAndEntryId.keySet();
                    List<DynamicObject> legalCostAdjust = new ArrayList<>();
                    // Cleared so that failures from the second audit are not mixed with those from
                    // the first.
                    adjustIdAndEntryIdFail.clear();
                    for (DynamicObject dynamicObject : costAdjustBillList) {
                        long id = dynamicObject.getLong("id");
                        // 分录
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                        if (legalKeys.contains(id)) {
                            Set<Long> legalEntryIds = adjustIdAndEntryId.get(id);
                            Iterator<DynamicObject> iterator = entrys.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject curEntry = iterator.next();
                                long curEntryId = curEntry.getLong("id");
                                // Entries are removed from the bill objects themselves, so the
                                // caller's bill list is changed too.
                                if (!legalEntryIds.contains(curEntryId)) {
                                    iterator.remove();
                                }
                            }
                            legalCostAdjust.add(dynamicObject);
                        }
                    }
                    String secondMessage = null;
                    if (!legalCostAdjust.isEmpty()) {
                        secondMessage = insertCostAdjustBill( balanceids, legalCostAdjust, adjustIdAndEntryIdFail);
                    }
                    if (!StringUtils.isEmpty(secondMessage)) {
                        // A failure here undoes the retry as well; its message is not added to the
                        // returned text.
                        tx.markRollback();
                    }
                    WriteLogHelper.writeErrorLog(logger, "ExceExportBillTask time cost second period：" + (TimeServiceHelper.now().getTime() - starttime));
                } catch (Exception ex) {
                    String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                    WriteLogHelper.writeErrorLog(logger, "ExceExportBillTask second period : " + exceptionStackTraceMessage);
                    tx.markRollback();
                    throw new KDBizException(exceptionStackTraceMessage);
                } catch (Throwable e) {
                    String message = e.getMessage();
                    WriteLogHelper.writeErrorLog(logger, "ExceExportBillTask second period : " + message);
                    tx.markRollback();
                    throw new KDBizException(message);
                }
            }
        }
        Map<String, String> result = new HashMap<>();
        if (needRestart) {
            // Loads the localized failure text and fills its placeholder with the first attempt's
            // audit message, or with nothing if there was none.
            String msg = String.format(ResManager.loadKDString("出单失败：成本调整单审核失败%1$s", "ExceExportBillTask_8", "fi-cal-formplugin", new Object[0]), messageBuilder.length() == 0 ? "" : messageBuilder.toString());
            result.put(String.valueOf(costaccountid), msg);
        }
        return result;
    }

    /**
     * Assigns new ids from separate generators for bills, entries and detail rows, and records
     * which entries belong to which bill. Detail ids are generated only when
     * costElementByCostAccount is true.
     */
    private void createAndCollectId(Collection<DynamicObject> costAdjustBillList, Map<Long, Set<Long>> idAndEntryId, Map<Long, Set<Long>> adjustEntryIdAndDetailId, boolean costElementByCostAccount) {
        IDGenerator idCreator = new IDGenerator("cal_costadjustbill");
        IDGenerator entryIdCreator = new IDGenerator("cal_costadjust_subentity");
        IDGenerator detailIdCreator = null;
        if (costElementByCostAccount) {
            detailIdCreator = new IDGenerator("cal_costadjust_detail");
        }
        for (DynamicObject costAdjust : costAdjustBillList) {
            // Ids are set in memory before saving, so the failing-entry ids reported by the audit
            // can be matched back to these objects in the retry.
            costAdjust.set("id", idCreator.getId());
            Long id = costAdjust.getLong("id");
            // 分录
            DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAdjustEntry : entrys) {
                costAdjustEntry.set("id", entryIdCreator.getId());
                Long entryId = costAdjustEntry.getLong("id");
                if (!idAndEntryId.containsKey(id)) {
                    Set<Long> entryIds = new HashSet<>();
                    entryIds.add(entryId);
                    idAndEntryId.put(id, entryIds);
                } else {
                    Set<Long> entryIds = idAndEntryId.get(id);
                    entryIds.add(entryId);
                }
                // 核算要素明细
                if (costElementByCostAccount) {
                    DynamicObjectCollection subentryentity = costAdjustEntry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subentry : subentryentity) {
                        if (detailIdCreator != null) {
                            subentry.set("id", detailIdCreator.getId());
                        }
                        long detailid = subentry.getLong("id");
                        adjustEntryIdAndDetailId.putIfAbsent(entryId, new HashSet<>());
                        Set<Long> details = adjustEntryIdAndDetailId.get(entryId);
                        details.add(detailid);
                    }
                }
            }
        }
    }

    /**
     * Saves the bills, then audits them by id. Returns the audit message (empty on success) and
     * adds failing entries to failCostAdjustEntryIds.
     */
    private String insertCostAdjustBill( List<Object> balanceids, Collection<DynamicObject> costAdjustBillList, Map<Long, Set<Long>> failCostAdjustEntryIds) {
        DynamicObject[] array = costAdjustBillList.toArray(new DynamicObject[costAdjustBillList.size()]);
        SaveServiceHelper.save(array);
        Set<Long> ids = new HashSet<>(costAdjustBillList.size());
        for (DynamicObject info : costAdjustBillList) {
            ids.add(info.getLong("id"));
        }
        return doAuditOperation(ids, failCostAdjustEntryIds, balanceids);
    }


    private String doAuditOperation(Set<Long> ids, Map<Long, Set<Long>> failCostAdjustEntryIds, List<Object> balanceids) {
        // Reloads the saved bills by id in the cal_costadjust_subentity form before auditing them.
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        OperateOption op = OperateOption.create();
        // Operation variables passed to the audit: the balance-adjust flag, the balance ids as a
        // JSON array and a permission flag.
        op.setVariableValue("cal_balance_costadjust", "true");
        op.setVariableValue("cal_balance_costadjust_ids", JSONObject.toJSONString(balanceids));
        // checkBalQtyAmtDc is set only for the HUAFENYIJU summary type.
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            op.setVariableValue("checkBalQtyAmtDc", "true");
        }

        op.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, op);
        String recallMessage = "";
        // The audit reports back through the same option object. Its errorcostadjentryidmap
        // variable is JSON mapping a bill id string to that bill's failing entry ids, and it is
        // read even when the operation succeeded.
        if (result.isSuccess() && op.getVariables() != null) {
            Map<String, String> r = op.getVariables();
            Map<String, List<Long>> errorCostAdjEntryidMap = SerializationUtils.fromJsonString(r.get("errorcostadjentryidmap"), Map.class);
            if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                for (Map.Entry<String, List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()) {
                    // Keys are parsed to long, with a null key becoming 0. Each bill's set
                    // replaces any set already stored for that bill.
                    long key = errEntry.getKey() == null ? 0L : Long.parseLong(errEntry.getKey());
                    Set<Long> value = new HashSet<>(16);
                    value.addAll(errEntry.getValue());
                    failCostAdjustEntryIds.put(key, value);
                }
            }
        } else {
            // On failure the operation's message is returned whether or not individual entries
            // were reported.
            recallMessage = result.getMessage();
            Map<String, String> r = op.getVariables();
            // Without a per-entry map, the whole batch counts as failed: every entry of every
            // loaded bill is marked. In the first attempt this leaves those bills with no entries,
            // so they are dropped from the retry.
            if (r == null || r.isEmpty() || r.get("errorcostadjentryidmap") == null) {
                // 整单失败
                for (DynamicObject costAdjust : costAdjusts) {
                    long id = costAdjust.getLong("id");
                    // 分录
                    DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
                    for (DynamicObject costAdjustEntry : entrys) {
                        Long entryId = costAdjustEntry.getLong("id");
                        if (!failCostAdjustEntryIds.containsKey(id)) {
                            Set<Long> entryIds = new HashSet<>();
                            entryIds.add(entryId);
                            failCostAdjustEntryIds.put(id, entryIds);
                        } else {
                            Set<Long> entryIds = failCostAdjustEntryIds.get(id);
                            entryIds.add(entryId);
                        }
                    }
                }
            } else {
                // Same parsing as in the success branch, for failures that name specific entries.
                Map<String, List<Long>> errorCostAdjEntryidMap = SerializationUtils.fromJsonString(r.get("errorcostadjentryidmap"), Map.class);
                if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                    for (Map.Entry<String, List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()) {
                        long key = errEntry.getKey() == null ? 0L : Long.parseLong(errEntry.getKey());
                        Set<Long> value = new HashSet<>(16);
                        value.addAll(errEntry.getValue());
                        failCostAdjustEntryIds.put(key, value);
                    }
                }
            }
        }
        // Empty when the audit succeeded, even if it listed failing entries.
        return recallMessage;
    }
}
