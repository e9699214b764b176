/*
 * Validates the rows selected in the summary grid before bills are exported. doCheck runs the
 * guard checks first: the selection count against an application parameter, no end-balance cost
 * adjustment bill still in process, and the user's permission; it also makes sure the currency is
 * cached. It then classifies each selected row into a status code and collects the balance ids its
 * tag holds, and rejects the request if those balances already match cost adjustment data. Failing
 * row indexes gather in instance sets that are never cleared, so one instance is meant for one
 * doCheck call; the first non-empty set in a fixed order becomes the thrown message, otherwise the
 * status array is returned.
 */
package kd.fi.cal.formplugin.summary.newplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.util.ArrayUtils;

public class ExceCostExportBillCheck {
    private IDataModel model;
    private IFormView view;
    private IPageCache pageCache;

    private static final String CALORG = "calorgfilter";
    private static final String COSTACCOUNT = "costaccountfilter";
    private static final String CURRENCY = "currencyfilter";
    private static final String AMT_PRECISION = "amtPrecision";
    private static final String PERIOD = "periodfilter";
    private static final String EXPORTFLAG = "exportflag";
    /**
     * Passed as the permission item to checkPermission in chkExportBillPermission.
     */
    private static final String EXPORT_BILL = "08Q=15+7DA21";
    /**
     * Filled from the tags of all selected rows and used after the loop to look for balances that
     * are already matched.
     */
    Set<Long> allBalanceIdsForChosen = new HashSet<>(16);

    /**
     * Zero-based grid row indexes for each kind of failure, turned into one-based numbers in the
     * messages.
     */
    Set<Integer> billtype_empty_index = new HashSet<>();
    Set<Integer> afteramt_index_error = new HashSet<>();
    Set<Integer> errorIndex_detail = new HashSet<>();
    Set<Integer> errorIndex_amtZero = new HashSet<>();
    Set<Integer> errorIndex_qtyZero = new HashSet<>();

    public ExceCostExportBillCheck(IDataModel model, IFormView view, IPageCache pageCache) {
        this.model = model;
        this.view = view;
        this.pageCache = pageCache;
    }


    /**
     * Returns an array sized to the whole grid: unselected rows stay 0, selected rows start at 1,
     * negative values mark failure kinds (-1 to -5), and 2 marks a row whose adjusted amount is
     * zero while its quantity is not.
     */
    public int[] doCheck() {
        String sumType = (String) model.getValue("sumtype");
        DynamicObject calOrg = (DynamicObject) model.getValue(CALORG);
        long calOrgId = calOrg.getLong("id");

        EntryGrid billEntryGrid = view.getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        Integer maxnumberentries = (Integer) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "maxnumberentries");
        // The selection count is checked before any query runs, so an empty or oversized selection
        // fails fast.
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin", new Object[0]));
        } else if (selectRows.length > maxnumberentries) {
            throw new KDBizException(ResManager.loadKDString("勾选的条数不能超过参数设置的分录数。", "ExceCostSummaryBillPlugin_4", "fi-cal-formplugin", new Object[0]));
        } else {
            checkCalingBill();
            this.chkExportBillPermission(calOrgId, Long.valueOf(RequestContext.get().getUserId()), EXPORT_BILL, ResManager.loadKDString("出单", "ExceCostSummaryBillPlugin_2", "fi-cal-formplugin", new Object[0]));
            // The currency is loaded only when the page cache has none; loadCurrencyData fills the
            // cache, so later calls skip it.
            String currency = pageCache.get(CURRENCY);
            if (null == currency || "".equals(currency)) {
                DynamicObject costAccountInfo = model.getDataEntity().getDynamicObject(COSTACCOUNT);
                if (costAccountInfo != null) {
                    String policyID = costAccountInfo.getString("calpolicy.id");
                    this.loadCurrencyData(policyID);
                }
            }
            DynamicObject accountDyc = model.getDataEntity().getDynamicObject(COSTACCOUNT);
            // This flag decides the format of balanceids_tag: a JSON list of lists of
            // "#"-separated strings when true, a comma-separated id list when false.
            boolean costElementByCostAccount = ExceCostHelper.getCostElementByCostAccount(accountDyc.getLong("id"));

            DynamicObjectCollection total = (DynamicObjectCollection) model.getValue("entryentity");

            int[] row_state = new int[total.size()];  //记录每行结果

            for (int i : selectRows) {
                row_state[i] = 1;
                String balanceidsTag = total.get(i).getString("balanceids_tag");
                if (costElementByCostAccount) {
                    List<Object> list = JSONObject.parseObject(balanceidsTag, List.class);
                    for (Object s : list) {
                        List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(s.toString(), List.class);
                        for (String cur : balid_eid_sid_qty_amts) {
                            String[] balid_eid_sid_qty_amt = cur.split("#");
                            // The part before the first "#" is the balance id; an empty part
                            // becomes 0 and is skipped.
                            Long balanceId = StringUtils.isEmpty(balid_eid_sid_qty_amt[0]) ? 0L : Long.parseLong(balid_eid_sid_qty_amt[0]);
                            if (balanceId != 0) {
                                allBalanceIdsForChosen.add(balanceId);
                            }
                        }
                    }
                } else {
                    // E.g. ",11,12" splits into "", "11" and "12"; the empty piece becomes 0 and
                    // is skipped, so 11 and 12 are collected.
                    String[] balanceIds = balanceidsTag.split(",");
                    for (String balanceIdStr : balanceIds) {
                        Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                        if (balanceId != 0) {
                            allBalanceIdsForChosen.add(balanceId);
                        }
                    }
                }
                // periodendqtyTotal and periodendqty hold the same field; the first feeds the
                // sum-type checks, the second the -5 check.
                BigDecimal periodendqtyTotal = total.get(i).getBigDecimal("periodendqty");
                BigDecimal periodendactualcost = total.get(i).getBigDecimal("periodendactualcost");
                BigDecimal periodendqty = total.get(i).getBigDecimal("periodendqty");
                BigDecimal afteramount = total.get(i).getBigDecimal("afteramount");
                BigDecimal marginTotal = total.get(i).getBigDecimal("margin");
                Object billtype = total.get(i).get("billtype");
                if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                    // Guarded by row_state == 1, so only the first of the -1 and -2 rules that
                    // matches sets the code; e.g. adjusted amount 50, actual cost 80, quantity 0
                    // gives -1.
                    if (costElementByCostAccount && BigDecimal.ZERO.compareTo(afteramount) != 0 && BigDecimal.ZERO.compareTo(periodendactualcost) != 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && row_state[i] == 1) {
                        errorIndex_detail.add(i);
                        row_state[i] = -1;
                    }

                    if (costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendactualcost) == 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && BigDecimal.ZERO.compareTo(afteramount) == 0 && row_state[i] == 1) {
                        errorIndex_amtZero.add(i);
                        row_state[i] = -2;
                    }

                    if (!costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendactualcost) == 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && BigDecimal.ZERO.compareTo(afteramount) == 0 && row_state[i] == 1) {
                        errorIndex_amtZero.add(i);
                        row_state[i] = -2;
                    }

                    // When both quantity and actual cost are zero, the tag entries are scanned;
                    // the first entry whose fourth "#" field is non-zero flags -3, and breakFlag
                    // stops the outer loop too. Every entry needs at least four fields, or the
                    // index lookup throws.
                    if (costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && BigDecimal.ZERO.compareTo(periodendactualcost) == 0) {
                        String balanceids_tag = total.get(i).getString("balanceids_tag");
                        if (!StringUtils.isEmpty(balanceids_tag)) {
                            List<List<String>> group = (List) JSONObject.parseObject(balanceids_tag, List.class);
                            boolean breakFlag = false;

                            for (List<String> list : group) {
                                if (breakFlag) {
                                    break;
                                }

                                for (String s : list) {
                                    String[] split = s.split("#");
                                    if (!StringUtils.isEmpty(split[3]) && BigDecimal.ZERO.compareTo(new BigDecimal(split[3])) != 0) {
                                        errorIndex_qtyZero.add(i);
                                        row_state[i] = -3;
                                        breakFlag = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Outside HUAFENYIJU, a zero margin flags -2 only for DETAILED with no element
                    // breakdown.
                    if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
                        errorIndex_amtZero.add(i);
                        row_state[i] = -2;
                    }

                    // A sign mismatch throws at once, e.g. quantity -3 with adjusted amount 50 on
                    // grid row index 4 reports row 5; rows after it are not checked and the
                    // collected sets are not reported.
                    Boolean isExce1 = periodendqtyTotal.compareTo(BigDecimal.ZERO) < 0 && afteramount.compareTo(BigDecimal.ZERO) > 0;
                    Boolean isExce2 = periodendqtyTotal.compareTo(BigDecimal.ZERO) > 0 && afteramount.compareTo(BigDecimal.ZERO) < 0;
                    if (isExce1 || isExce2) {
                        String msg = String.format(ResManager.loadKDString("第%1$s行数量与调整后金额方向不一致不允许出单。", "ExceCostSummaryBillPlugin_8", "fi-cal-formplugin", new Object[0]), i + 1);
                        throw new KDBizException(msg);
                    }
                }

                // The -4 and -5 codes are set without the row_state == 1 guard, so they overwrite
                // earlier codes, and -5 wins when both apply.
                if (billtype == null) {
                    this.billtype_empty_index.add(i);
                    row_state[i] = -4;
                }

                if (periodendqty != null && BigDecimal.ZERO.compareTo(periodendqty) == 0 && afteramount != null && BigDecimal.ZERO.compareTo(afteramount) != 0) {
                    this.afteramt_index_error.add(i);
                    row_state[i] = -5;
                }

                // Only a row still at 1 and without the element breakdown gets 2; e.g. adjusted
                // amount 0 and quantity 10 gives 2.
                if (afteramount != null && BigDecimal.ZERO.compareTo(afteramount) == 0 && periodendqtyTotal != null && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && row_state[i] == 1 && !costElementByCostAccount) {
                    row_state[i] = 2;
                }
            }

            // Joins the chosen balances with adjustment data matched to period-end balances on
            // every dimension field of the sum type; any resulting group means a chosen balance is
            // already matched, so the whole check fails.
            if (!allBalanceIdsForChosen.isEmpty()) {
                DynamicObject costaccount = model.getDataEntity().getDynamicObject(COSTACCOUNT);
                DynamicObject periodObject = model.getDataEntity().getDynamicObject(PERIOD);

                QFilter balFilter = new QFilter("id", "in", this.allBalanceIdsForChosen);
                DataSet balanceDataSet = ExceCostHelper.buildBalanceData(balFilter, ExceCostHelper.getCostElementByCostAccount(costaccount.getLong("id")));
                Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
                DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(ExceCostHelper.getCostElementByCostAccount(costaccount.getLong("id")), balDimFields, new QFilter[0], (Long) costaccount.getPkValue(), (Long) periodObject.getPkValue(), false);
                JoinDataSet joinDataSet = balanceDataSet.join(costAdjust_matched);

                for (String balDimField : balDimFields) {
                    joinDataSet.on(balDimField, balDimField);
                }

                // Keeps every balance column plus the adjustment columns, then groups by all but
                // margin and sums margin.
                DataSet dataSet = joinDataSet.select(balanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"}).finish();
                try (DataSet detailDatasetX = dataSet.groupBy((String[]) ArrayUtils.concatAll(balanceDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}})).sum("margin").finish()) {
                    if (!detailDatasetX.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6", "fi-cal-formplugin", new Object[0]));
                    }
                } finally {
                    dataSet.close();
                    balanceDataSet.close();
                    costAdjust_matched.close();
                }
            }

            // The sets are reported in a fixed priority: empty bill type, then non-zero amount
            // with zero quantity, then the two HUAFENYIJU-only sets; only the first non-empty one
            // throws. Indexes are joined in the set's iteration order, e.g. indexes 0 and 2 give
            // "1、3".
            if (!this.billtype_empty_index.isEmpty()) {
                StringBuilder sb = new StringBuilder();

                for (Integer index : this.billtype_empty_index) {
                    sb.append(index + 1).append("、");
                }

                // The set is non-empty here, so the buffer always ends with "、" and the last
                // character is cut off.
                String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
                String msg_detail = String.format(ResManager.loadKDString("第%1$s行单据类型为空，不允许出单", "ExceCostSummaryBillPlugin_38", "fi-cal-formplugin", new Object[0]), errIndex);
                throw new KDBizException(msg_detail);
            } else if (!this.afteramt_index_error.isEmpty()) {
                StringBuilder sb = new StringBuilder();

                for (Integer index : this.afteramt_index_error) {
                    sb.append(index + 1).append("、");
                }

                String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
                String msg_detail = String.format(ResManager.loadKDString("第%1$s行数量=0，调整后的金额不为0，不允许出单调整", "ExceCostSummaryBillPlugin_39", "fi-cal-formplugin", new Object[0]), errIndex);
                throw new KDBizException(msg_detail);
            } else if (!this.errorIndex_amtZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                StringBuilder sb = new StringBuilder();

                for (Integer index : this.errorIndex_amtZero) {
                    sb.append(index + 1).append("、");
                }

                String infoMsg = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();

                String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin", new Object[0]), infoMsg);
                throw new KDBizException(msg);
            } else if (!this.errorIndex_qtyZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                StringBuilder sb = new StringBuilder();

                for (Integer index : this.errorIndex_amtZero) {
                    sb.append(index + 1).append("、");
                }

                String infoMsg = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();

                String msg = String.format(ResManager.loadKDString("明细数量不为0差额=0，不允许出单！", "ExceCostSummaryBillPlugin_53", "fi-cal-formplugin", new Object[0]), infoMsg);
                throw new KDBizException(msg);
            } else {
                // Reached only when no rule threw, so the caller gets the status code for every
                // row.
                return row_state;
            }
        }
    }

    /**
     * Blocks export while a cal_costadjustbill of the end-balance create type for the same org and
     * account has calstatus "C"; the check is skipped when either the org or the account is not
     * set.
     */
    private void checkCalingBill() {
        DynamicObject calOrg = model.getDataEntity().getDynamicObject(CALORG);
        DynamicObject accountDyc = model.getDataEntity().getDynamicObject(COSTACCOUNT);
        if (calOrg != null && accountDyc != null) {
            QFilter filter = new QFilter("calorg", "=", calOrg.getLong("id"));
            filter.and(new QFilter("costaccount", "=", accountDyc.getLong("id")));
            filter.and(new QFilter("calstatus", "=", "C"));
            filter.and(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
            boolean isCaling = QueryServiceHelper.exists("cal_costadjustbill", filter.toArray());
            if (isCaling) {
                throw new KDBizException(ResManager.loadKDString("存在核算处理状态为处理中的成本调整单，不允许出单或删单。", "ExceCostSummaryBillPlugin_35", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    /**
     * A result of zero or less counts as no permission; opName is put into the message.
     */
    private void chkExportBillPermission(Long orgId, Long userId, String flag, String opName) {
        int checkPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "/KIUHEXROK3D", "cal_excebalancesumlist", flag);
        if (checkPermission <= 0) {
            String content = String.format(ResManager.loadKDString("你没有%1$s操作的权限。", "ExceCostSummaryBillPlugin_32", "fi-cal-formplugin", new Object[0]), opName);
            throw new KDBizException(content);
        }
    }

    /**
     * Loads the policy, caches its currency id and that currency's amount precision, then sets the
     * currency field and refreshes it on the view.
     */
    private void loadCurrencyData(String policyID) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        DynamicObject currency = obj.getDynamicObject("currency");
        Long currencyid = obj.getDynamicObject("currency").getLong("id");
        pageCache.put(CURRENCY, currencyid.toString());
        pageCache.put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
        model.setValue(CURRENCY, currencyid);
        view.updateView(CURRENCY);
    }
}
