/*
 * Loads outsourced purchase-receipt write-off records for one receipt number and date range, lets
 * the user change how much of each linked material-requisition line is written off, and submits
 * those changes as an adjustment. A query fills an upper grid with one receipt line per record,
 * and each row holds a nested lower grid of that record's requisition lines. setBillEntryMap fills
 * the entry lookup maps and setMatRatio fills the order ratio map, and both must run before the
 * grids are filled. Edits to adjwfbaseqty are checked and turned into differences, and
 * wfOutBillRowClick rebuilds a per-material summary grid. The adjust operation validates the
 * selection, asks for confirmation, rechecks stored quantities, builds a PurOmWfAdjustInfo for the
 * facade and then runs the query again.
 */
package kd.fi.cal.formplugin.writeoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.wf.PurOmWfAdjustFacade;
import kd.fi.cal.common.enums.PurOmAdjustTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.BillUnitAndQtytHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.model.PurOmWfAdjustInfo;
import kd.fi.cal.common.model.PurOmWfReqOutBillInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Form plugin for the write-off adjustment page; it also acts as its own BeforeF7SelectListener so
 * the org picker can be limited to permitted organisations.
 */
public class CalOutVerificationAdjPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Receipt entry id mapped to one flattened row read with BILLSELECT from im_ospurinbill;
     * setBillEntryMap puts rows here and exeQueryOperation reads them to fill upper-grid rows.
     */
    private Map<Long, DynamicObject> omInBillEntryMap = new HashMap<>(16);
    /**
     * Requisition entry id mapped to one flattened row from im_osmaterialreqoutbill; it is read
     * when nested rows are filled, and setMatRatio reads it when called with null.
     */
    private Map<Long, DynamicObject> reqBillEntryMap = new HashMap<>(16);
    /**
     * Order entry id mapped to a map from sub-material id to its qtyratio, read from sctm_scpo;
     * when a requisition line's material has no entry under its order entry, the qtyratio field is
     * set to one.
     */
    private Map<Long, Map<Long, BigDecimal>> orderMatRatioMap = new HashMap<>(16);
    /**
     * Shared select list for both the receipt and requisition queries; the aliases (entryid,
     * matid, baseqty, osverifybaseqty, mainbillentryid and so on) are the names every fill loop
     * reads, so renaming one here breaks those reads. matid is the material's master id, not the
     * material row id.
     */
    private static String BILLSELECT = "id,billno,bookdate,invscheme,org as storageorg,billentry.seq as entryseq," +
            "billentry.id entryid,billentry.material.masterid matid,billentry.material.number,billentry.auxpty assist," +
            "billentry.lotnumber lot,billentry.configuredcode configuredcode,billentry.tracknumber tracknumber," +
            "billentry.unit unit,billentry.baseunit baseunit,billentry.qty qty,billentry.baseqty baseqty," +
            "billentry.osverifybaseqty as osverifybaseqty,billentry.mainbillnumber mainbillnumber," +
            "billentry.mainbillentryseq mainbillentryseq,billentry.mainbillid as mainbillid," +
            "billentry.mainbillentryid as mainbillentryid";

    /**
     * Summary grid with one row per sub-material, rebuilt by wfOutBillRowClick from the lower grid
     * and the current upper row.
     */
    private static final String CARD_ENTITY = "cardentryentity";
    /**
     * Sum of adjwfbaseqty over only the selected lower rows of this material.
     */
    private static final String RESULT_ALL_WF_SUM_FIELD = "result_allwf_sum";
    /**
     * Sum of adjwfbaseqty over every lower row of this material, selected or not.
     */
    private static final String RESULT_CUR_WF_FIELD = "result_curwf";
    /**
     * Expected quantity for this material: the current upper row's baseqty times the material's
     * qtyratio, rounded to the base unit's precision.
     */
    private static final String RESULT_NEED_WF_FIELD = "result_needwf";
    /**
     * Holds the material id; matching against selected rows uses this value, and getExistSet reads
     * it as a string.
     */
    private static final String RESULT_MAT_FIELD = "result_matpk";
    private static final String RESULT_MAT_NAME = "result_matname";
    private static final String RESULT_MAT_NUM = "result_matnum";
    private static final String RESULT_BASE_UNIT = "result_baseunit";

    /**
     * Wires the org picker filter, the toolbar item clicks, the link on the written-off quantity
     * column and row clicks on both grids; every row click goes to the same summary refresh.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, new String[]{"org"});
        this.addItemClickListeners(new String[]{"toolbarap"});

        EntryGrid entryGrid = this.getControl("subentryentity");
        EntryGrid purWfEntryGrid = this.getControl("entryentity");

        // Only the subwfbaseqty column reacts to a link click; it opens the write-off records that
        // contain that requisition line.
        entryGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("subwfbaseqty".equals(key)) {
                    hyperLinkWfQtyClick(evt);
                }
            }
        });

        // Selecting lower rows changes which materials and sums the summary grid shows, so each
        // click recomputes it.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                wfOutBillRowClick();
            }
        });

        // The upper grid's current row supplies the baseqty used for the expected quantity, so
        // switching receipt rows also recomputes the summary.
        purWfEntryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                wfOutBillRowClick();
            }
        });

    }

    /**
     * Rebuilds the summary grid in three passes: drop rows for materials no longer selected and
     * zero the rest, add the selected rows' adjusted quantities per material, then fill
     * per-material totals over all lower rows and the expected quantity from the receipt base
     * quantity and ratio.
     */
    private void wfOutBillRowClick() {
        EntryGrid entryGrid = this.getControl("subentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Materials of the currently selected lower rows; only these may keep or gain a summary
        // row.
        Set<Long> matIds = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject row = getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRows[i]);
            Long materialPK = CommonUtils.getBaseId(row, "submaterialnum");
            matIds.add(materialPK);
        }
        //ID相同时分组  删除所有不相同的ID
        DynamicObjectCollection cardDycs = getModel().getEntryEntity(CARD_ENTITY);
        // Walks backwards so deleting a row does not shift the indexes of rows still to be
        // visited.
        for (int i = cardDycs.size() - 1; i >= 0; i--) {
            DynamicObject cardDyc = cardDycs.get(i);
            Long materialPK = cardDyc.getLong(RESULT_MAT_FIELD);
            if (!matIds.contains(materialPK)) {
                getModel().deleteEntryRow(CARD_ENTITY, i);
            }
        }

        // Kept rows may hold sums from the last refresh; zeroing them stops the adding loop below
        // from counting quantities twice.
        int size = getModel().getEntryRowCount(CARD_ENTITY);
        for (int i = 0; i < size; i++) {
            getModel().setValue(RESULT_ALL_WF_SUM_FIELD, BigDecimal.ZERO, i);
            getModel().setValue(RESULT_CUR_WF_FIELD, BigDecimal.ZERO, i);
            getModel().setValue(RESULT_NEED_WF_FIELD, BigDecimal.ZERO, i);
        }

        // Example: two selected rows of material M with adjusted quantities 3 and 2 give one
        // summary row for M whose selected total is 5, whether M's row was kept or created in this
        // loop.
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject row = getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRows[i]);
            BigDecimal adjWfBaseQty = row.getBigDecimal("adjwfbaseqty");
            Long materialPK = CommonUtils.getBaseId(row, "submaterialnum");
            // Rebuilt on every pass so a row created earlier in this same loop is found; the ids
            // are compared as strings because getExistSet stores them that way.
            Set<String> materialPks = getExistSet();
            if (materialPks.contains(String.valueOf(materialPK))) {//相同就相加
                int size0 = getModel().getEntryRowCount(CARD_ENTITY);
                for (int j = 0; j < size0; j++) {
                    DynamicObject entry = getModel().getEntryRowEntity(CARD_ENTITY, j);
                    if (materialPK.equals(entry.getLong(RESULT_MAT_FIELD))) {//计算累计调整数量
                        BigDecimal oldValue = entry.getBigDecimal(RESULT_ALL_WF_SUM_FIELD);
                        getModel().setValue(RESULT_ALL_WF_SUM_FIELD, oldValue.add(adjWfBaseQty), j);
                    }
                }
            } else {
                // A new summary row takes the material id, its name and number cut by
                // formatNumNameStr for display, the base unit and the row's adjusted quantity as
                // the first value of the selected total.
                int index = getModel().createNewEntryRow(CARD_ENTITY);
                String matName = row.getString("submaterialnum.name");
                matName = formatNumNameStr(matName);
                getModel().setValue(RESULT_MAT_NAME, matName, index);

                String matNumber = row.getString("submaterialnum.number");
                matNumber = formatNumNameStr(matNumber);
                getModel().setValue(RESULT_MAT_NUM, matNumber, index);

                getModel().setValue(RESULT_MAT_FIELD, materialPK, index);
                getModel().setValue(RESULT_ALL_WF_SUM_FIELD, adjWfBaseQty, index);
                getModel().setValue(RESULT_BASE_UNIT, row.getDynamicObject("subbaseunit").getPkValue(), index);
            }
        }

        //按物料汇总本单调整核销数量，并记录物料的用量比例
        Map<Long, BigDecimal> matIdRateMap = new HashMap<>(16);
        // This pass covers every lower row, not just selected ones. When one material appears on
        // several rows, the qtyratio of the last such row is kept.
        Map<Long, BigDecimal> matIdCurBillQtySumMap = new HashMap<>(16);
        int subSize = getModel().getEntryRowCount(entryGrid.getEntryKey());
        for (int i = 0; i < subSize; i++) {
            DynamicObject row = getModel().getEntryRowEntity(entryGrid.getEntryKey(), i);

            Long materialPK = CommonUtils.getBaseId(row, "submaterialnum");
            BigDecimal curBillQtySum = matIdCurBillQtySumMap.computeIfAbsent(materialPK, k -> BigDecimal.ZERO);
            BigDecimal adjWfBaseQty = row.getBigDecimal("adjwfbaseqty");
            curBillQtySum = curBillQtySum.add(adjWfBaseQty);
            matIdCurBillQtySumMap.put(materialPK, curBillQtySum);

            BigDecimal curRate = row.getBigDecimal("qtyratio");
            matIdRateMap.put(materialPK, curRate);
        }

        // Each material left in the summary grid came from a selected lower row, so it also has
        // entries in both maps filled above.
        int cardSize = getModel().getEntryRowCount(CARD_ENTITY);
        int wfPurInIndex = getModel().getEntryCurrentRowIndex("entryentity");
        BigDecimal purWfBaseQty = (BigDecimal) getModel().getValue("baseqty", wfPurInIndex);
        for (int i = 0; i < cardSize; i++) {
            DynamicObject row = getModel().getEntryRowEntity(CARD_ENTITY, i);
            Long materialPK = row.getLong(RESULT_MAT_FIELD);
            BigDecimal curBillQtySum = matIdCurBillQtySumMap.get(materialPK);
            getModel().setValue(RESULT_CUR_WF_FIELD, curBillQtySum, i);
            BigDecimal rate = matIdRateMap.get(materialPK);
            int precision = row.getInt("result_baseunit.precision");
            // Example: receipt base quantity 7 and ratio 0.333 with base unit precision 2 gives
            // 2.331, which HALF_UP rounds to 2.33.
            BigDecimal needWfBaseQty = purWfBaseQty.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            getModel().setValue(RESULT_NEED_WF_FIELD, needWfBaseQty, i);
        }

    }

    //含中文时至多保留10位，否则至多保留15位，超出部分以...表示
    private String formatNumNameStr(String srcStr) {
        boolean numContainsChinese = isContainsChinese(srcStr);
        int numStrMaxSize = numContainsChinese ? 10 : 15;
        boolean numAddPoint = srcStr.length() > numStrMaxSize;
        int numSize = srcStr.length() > numStrMaxSize ? numStrMaxSize : srcStr.length();
        srcStr = srcStr.substring(0, numSize);
        if (numAddPoint) {
            srcStr += "...";
        }
        return srcStr;
    }

    /**
     * Checks the characters one by one against the CJK unified ideograph range U+4E00 to U+9FA5
     * and stops at the first match.
     */
    private boolean isContainsChinese(String str) {
        boolean numContainsChinese = false;
        for (char item : str.toCharArray()) {
            if (String.valueOf(item).matches("[\u4e00-\u9fa5]")) {
                numContainsChinese = true;
                break;
            }
        }
        return numContainsChinese;
    }

    /**
     * Adds the listener to each named basedata field; a name that has no such control on the form
     * is skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7 = this.getControl(name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * New pages get a default accounting org, an expanded query panel and a date range from that
     * org's current period.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setCalOrg();
        Container queryCondition = this.getControl("querycondition");
        queryCondition.setCollapse(false);
        this.setBookDateDefaultVal();
    }

    /**
     * Only the org field is filtered; other pickers open without an added filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                this.beforeF7Org(e);
                break;
        }
    }

    /**
     * The adjust toolbar, both grids and the current-record button stay hidden until a query fills
     * the grids. afterDoQuery shows the first three, and a successful adjustment shows the last.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, "operationadjust");
        this.getView().setVisible(false, "imospurinbill");
        this.getView().setVisible(false, "imosmaterialreqoutbill");
        this.getView().setVisible(false, "crtrecord");
    }

    /**
     * Both buttons open the adjustment record list in a new tab; crtrecord filters it to the id
     * cached by the last successful adjustment, and with no cached id it opens unfiltered.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("historyrecord".equals(key) || "crtrecord".equals(key)) {//历史记录
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId("cal_omwfadjustrecord");
            listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if ("crtrecord".equals(key)) {
                String crtRecordId = this.getPageCache().get("crtadjustrecordid");
                if (crtRecordId != null) {
                    QFilter listQ = new QFilter("id", QCP.equals, Long.valueOf(crtRecordId));
                    listParameter.getListFilterParameter().setFilter(listQ);
                }
            }
            this.getView().showForm(listParameter);
        }
    }

    /**
     * For addbill, requires a filled lower grid and a supplier, then opens the cal_newmdc_bill
     * dialog modally with the query context; rows chosen there come back through closedCallBack
     * under addMdcBillBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("addbill".equals(operateKey)) {//新增委外采购领料单
            boolean isNullSubEntry = false;
            // A missing collection and an empty one are handled the same way: both stop the
            // operation with a tip.
            Object subEntryObj = getModel().getValue("subentryentity");
            if (subEntryObj == null) {
                isNullSubEntry = true;
            } else if (((DynamicObjectCollection) subEntryObj).size() < 1) {
                isNullSubEntry = true;
            }
            if (isNullSubEntry || this.getModel().getValue("supplier") == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先查询委外采购入库单。",
                                "CalOutVerificationAdjPlugin_10", "fi-cal-formplugin", new Object[0]));
                return;
            }
            // The first upper row's receipt id picks the main-account cost record; that record's
            // period end date becomes maxdate.
            Long inBillId = getModel().getEntryEntity("entryentity").get(0).getLong("billid");
            QFilter recordQ = new QFilter("bizbillid", QCP.equals, inBillId);
            recordQ.and("costaccount.ismainaccount", QCP.equals, Boolean.TRUE);
            Date maxDate = null;
            DynamicObject recordBill = QueryServiceHelper.queryOne("cal_costrecord_subentity", "period.enddate as enddate", recordQ.toArray());
            if (recordBill != null) {
                maxDate = recordBill.getDate("enddate");
            }
            // With no cost record, or no end date on it, the form's own end date is used as
            // maxdate.
            if (maxDate == null) {
                maxDate = (Date) getModel().getValue("enddate");
            }
            // Materials and requisition entry ids already in the lower grid go to the dialog as
            // matids and reqentryids.
            Set<Long> subMatIds = new HashSet<>(16);
            Set<Long> reqBillEntryIds = new HashSet<>(16);
            for (DynamicObject subEntry : (DynamicObjectCollection) subEntryObj) {
                subMatIds.add(subEntry.getLong("submaterialnum_id"));
                reqBillEntryIds.add(subEntry.getLong("subbillentryid"));
            }
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("supplierid", getModel().getValue("supplier_id"));
            paramMap.put("orderid", getModel().getValue("orderid"));
            paramMap.put("startdate", getModel().getValue("startdate"));
            paramMap.put("enddate", getModel().getValue("enddate"));
            // Only maxdate is serialised to a JSON string; the other dates and ids go into the
            // parameter map as they are.
            paramMap.put("maxdate", SerializationUtils.toJsonString(maxDate));
            paramMap.put("matids", subMatIds.toArray(new Long[0]));
            paramMap.put("reqentryids", reqBillEntryIds.toArray(new Long[0]));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParams(paramMap);
            showParameter.setFormId("cal_newmdc_bill");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "addMdcBillBack"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Appends the requisition lines returned by the add dialog to the lower grid. It first loads
     * their order ratios, then fills each new row inside beginInit and endInit so the setValue
     * calls do not fire propertyChanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && "addMdcBillBack".equals(key)) {
            // The returned data is a JSON map whose id and entryid values are used as IN lists for
            // the bill and entry filters.
            Map<Object, Object> paramMap = (Map<Object, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
            Object reqBillEntryIds = paramMap.get("entryid");
            Object reqBillIds = paramMap.get("id");
            QFilter reqBillQ = new QFilter("id", QCP.in, reqBillIds);
            reqBillQ.and("billentry.id", QCP.in, reqBillEntryIds);
            DynamicObjectCollection reqBillEntrys = QueryServiceHelper.query("im_osmaterialreqoutbill", BILLSELECT, reqBillQ.toArray(), "billentry.material.number");
            // Adds the ratios of these lines' order entries to orderMatRatioMap, so qtyratio can
            // be set below.
            setMatRatio(reqBillEntrys);
            DynamicObjectCollection subEntryEntity = (DynamicObjectCollection) getModel().getValue("subentryentity");
            getModel().beginInit();
            for (DynamicObject reqBillEntry : reqBillEntrys) {
                // addNew appends at the end, so size minus one is the index of the new row.
                subEntryEntity.addNew();
                int subRow = subEntryEntity.size() - 1;
                getModel().setValue("subinvscheme", reqBillEntry.get("invscheme"), subRow);
                getModel().setValue("submainbillentryseq", reqBillEntry.get("mainbillentryseq"), subRow);
                getModel().setValue("subbillid", reqBillEntry.get("id"), subRow);
                getModel().setValue("subbillentryid", reqBillEntry.get("entryid"), subRow);
                getModel().setValue("subbillentryseq", reqBillEntry.get("entryseq"), subRow);
                getModel().setValue("submaterialnum", reqBillEntry.get("matid"), subRow);

                getModel().setValue("orderbillno", reqBillEntry.get("mainbillnumber"), subRow);

                getModel().setValue("reqbillno", reqBillEntry.get("billno"), subRow);
                getModel().setValue("subbookdate", reqBillEntry.get("bookdate"), subRow);
                getModel().setValue("storageorg", reqBillEntry.get("storageorg"), subRow);

                getModel().setValue("subassist", reqBillEntry.get("assist"), subRow);
                getModel().setValue("sublot", reqBillEntry.get("lot"), subRow);
                getModel().setValue("subconfiguredcode", reqBillEntry.get("configuredcode"), subRow);
                getModel().setValue("subtracknumber", reqBillEntry.get("tracknumber"), subRow);
                getModel().setValue("subunit", reqBillEntry.get("unit"), subRow);
                getModel().setValue("subbaseunit", reqBillEntry.get("baseunit"), subRow);
                getModel().setValue("subqty", reqBillEntry.get("qty"), subRow);
                Long orderEntryId = reqBillEntry.getLong("mainbillentryid");
                // qtyratio is set only when the order entry has ratios; if this material is not
                // among them, one is used.
                if (orderMatRatioMap.get(orderEntryId) != null) {
                    BigDecimal qtyRatio = orderMatRatioMap.get(orderEntryId).get(reqBillEntry.get("matid"));
                    qtyRatio = qtyRatio == null ? BigDecimal.ONE : qtyRatio;
                    getModel().setValue("qtyratio", qtyRatio, subRow);
                }

                BigDecimal baseQty = reqBillEntry.getBigDecimal("baseqty");
                BigDecimal billWfBaseQty = reqBillEntry.getBigDecimal("osverifybaseqty");
                // These lines belong to no write-off record, so the limit is base quantity minus
                // what the bill has already written off; example: 10 minus 4 gives 6. No record
                // ids or current quantities are set on these rows.
                BigDecimal canWfQty = baseQty.subtract(billWfBaseQty);
                getModel().setValue("subcanwfqty", canWfQty, subRow);
                getModel().setValue("subwfbaseqty", billWfBaseQty, subRow);
                getModel().setValue("subbaseqty", baseQty, subRow);
            }
            getModel().endInit();
            this.getView().updateView("subentryentity");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("新增成功。", "CalOutVerificationAdjPlugin_11",
                            "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Runs only after a Yes for the doadjust confirmation. checkBillWfqty throws if stored
     * quantities have changed, which stops everything before the facade runs; a returned record id
     * is cached for crtrecord and the query runs again to reload the grids.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        if (e.getCallBackId().equals("doadjust")) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.checkBillWfqty();
                PurOmWfAdjustInfo adjustInfo = this.buildAdjustInfo();
                PurOmWfAdjustFacade facade = new PurOmWfAdjustFacade();
                Long adjustRecordId = facade.executeWfAdjust(adjustInfo);
                if (adjustRecordId != null) {
                    this.getPageCache().put("crtadjustrecordid", adjustRecordId.toString());
                    this.getView().showSuccessNotification(ResManager.loadKDString("调整成功。", "CalOutVerificationAdjPlugin_6",
                            "fi-cal-formplugin", new Object[0]));
                    this.getView().setVisible(true, "crtrecord");
                    this.getView().invokeOperation("query");
                }
            }
        }
    }

    /**
     * After query the grids are loaded; after adjust the input is validated and a confirmation
     * opens, and the adjustment itself runs in confirmCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        switch (operateKey) {
            case "query":
                this.exeQueryOperation();
                break;
            case "adjust":
                // Adjustment is refused unless AcctGroupModelHelper reports the new group model.
                Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
                if (!isNewGroupModel) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请切换为业务成组关系。",
                                    "CalOutVerificationAdjPlugin_14", "fi-cal-formplugin",
                                    new Object[0]));
                    return;
                }
                // Both grids need at least one selected row; buildAdjustInfo later uses the first
                // selected upper row and the selected lower rows.
                int[] entryRows = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
                if (entryRows.length <= 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请至少选中一行委外采购入库单分录。", "CalOutVerificationAdjPlugin_2",
                                    "fi-cal-formplugin", new Object[0]));
                    return;
                }
                int[] subEntryRows = ((EntryGrid) this.getView().getControl("subentryentity")).getSelectRows();
                if (subEntryRows.length <= 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请至少选中一行委外采购领料单分录。", "CalOutVerificationAdjPlugin_3",
                                    "fi-cal-formplugin", new Object[0]));
                    return;
                }
                //汇总数量
                Map<Long, BigDecimal> matSumWfQtyMap = new HashMap<>(16);
                // Recorded quantities (subcurwfbaseqty) are summed over every lower row per
                // material, while the differences below are summed only over the selected rows.
                Map<Long, String> matNumMap = new HashMap<>(16);
                for (DynamicObject subEntry : (DynamicObjectCollection) getModel().getValue("subentryentity")) {
                    Long matId = subEntry.getLong("submaterialnum.id");
                    matNumMap.put(matId, subEntry.getString("submaterialnum.number"));
                    BigDecimal wfBaseQty = subEntry.getBigDecimal("subcurwfbaseqty");
                    matSumWfQtyMap.putIfAbsent(matId, BigDecimal.ZERO);
                    BigDecimal sumWfQty = matSumWfQtyMap.get(matId);
                    sumWfQty = sumWfQty.add(wfBaseQty);
                    matSumWfQtyMap.put(matId, sumWfQty);
                }
                Map<Long, BigDecimal> matSumDiffQtyMap = new HashMap<>(16);
                boolean isAllZeroDiff = true;
                // isAllZeroDiff stays true only when every selected row's difference compares
                // equal to zero.
                for (int subEntryIndex : subEntryRows) {
                    BigDecimal diffBaseQty = (BigDecimal) getModel().getValue(
                            "diffbaseqty", subEntryIndex);
                    Long matId = (Long) getModel().getValue("submaterialnum_id", subEntryIndex);
                    matSumDiffQtyMap.putIfAbsent(matId, BigDecimal.ZERO);
                    BigDecimal sumDiffQty = matSumDiffQtyMap.get(matId);
                    sumDiffQty = sumDiffQty.add(diffBaseQty);
                    matSumDiffQtyMap.put(matId, sumDiffQty);
                    if (BigDecimal.ZERO.compareTo(diffBaseQty) != 0) {
                        isAllZeroDiff = false;
                    }
                }
                if (isAllZeroDiff) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("所选领料单分录调整差异数量均为0。", "CalOutVerificationAdjPlugin_4",
                                    "fi-cal-formplugin", new Object[0]));
                    return;
                }
                StringBuilder errmsgBuilder = new StringBuilder();
                // A material whose recorded total plus selected differences is exactly zero is
                // rejected. Example: rows recorded at 3 and 2 with differences minus 3 and minus 2
                // give 5 plus minus 5, which is 0. One message line is added for each such
                // material.
                for (Map.Entry<Long, BigDecimal> entry : matSumDiffQtyMap.entrySet()) {
                    Long matId = entry.getKey();
                    BigDecimal sumDiffQty = entry.getValue();
                    BigDecimal sumWfQty = matSumWfQtyMap.get(matId);
                    if (sumWfQty.add(sumDiffQty).compareTo(BigDecimal.ZERO) == 0) {
                        errmsgBuilder.append(String.format(
                                ResManager.loadKDString("子件物料“%1$s”调整核销数量合计不能等于0，请进行修改后再调整。",
                                        "CalOutVerificationAdjPlugin_7", "fi-cal-formplugin", new Object[0]),
                                matNumMap.get(matId)));
                        errmsgBuilder.append("\n");
                    }
                }
                if (!StringUtils.isEmpty(errmsgBuilder.toString())) {
                    this.getView().showErrorNotification(errmsgBuilder.toString());
                    return;
                }
                // The confirmation names the material of the first selected upper row; its
                // callback id doadjust is what confirmCallBack checks.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("doadjust", this);
                String confirmStr = ResManager.loadKDString("确认要对成品物料“%1$s”进行核销调整吗？", "CalOutVerificationAdjPlugin_5", "fi-cal-formplugin", new Object[0]);
                confirmStr = String.format(confirmStr, ((DynamicObject) getModel().getValue("materialnum", entryRows[0])).getString("name"));
                this.getView().showConfirm(confirmStr, null, MessageBoxOptions.OKCancel, null, callBackListener, null, "");
                break;
        }
    }

    /**
     * Checks the required fields, refuses receipts caught by the two checks below, then loads
     * matching write-off records and rebuilds both grids. Material and supplier only narrow the
     * record filter when they are set.
     */
    private void exeQueryOperation() {
        long org = this.getModel().getDataEntity().getLong("org.id");
        Date startDate = this.getModel().getDataEntity().getDate("startdate");
        Date endDate = this.getModel().getDataEntity().getDate("enddate");
        String purNumber = this.getModel().getDataEntity().getString("purnumber");
        long material = this.getModel().getDataEntity().getLong("material.id");
        long supplier = this.getModel().getDataEntity().getLong("supplier.id");
        if (org == 0L || startDate == null || endDate == null || StringUtils.isEmpty(purNumber)) {
            this.getView().showMessage(
                    ResManager.loadKDString("必录项不能为空。", "CalOutVerificationAdjPlugin_0",
                            "fi-cal-formplugin", new Object[0]));
            return;
        }
        //已退货的委外采购入库单不支持调整
        QFilter returnQ = new QFilter("billentry.entrysettleorg", QCP.equals, org);
        returnQ.and("bookdate", QCP.large_equals, startDate);
        returnQ.and("billentry.srcbillnumber", QCP.equals, purNumber);
        if (QueryServiceHelper.exists("im_ospurinbill", returnQ.toArray())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("已退货的委外采购入库单不支持调整。", "CalOutVerificationAdjPlugin_8",
                            "fi-cal-formplugin", new Object[0]));
            return;
        }
        //红字委外采购入库单不支持调整
        QFilter redQ = new QFilter("billentry.entrysettleorg", QCP.equals, org);
        redQ.and("bookdate", QCP.large_equals, startDate);
        redQ.and("bookdate", QCP.less_equals, endDate);
        redQ.and("billno", QCP.equals, purNumber);
        redQ.and("billentry.baseqty", QCP.less_than, BigDecimal.ZERO);
        if (QueryServiceHelper.exists("im_ospurinbill", redQ.toArray())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("红字委外采购入库单不支持调整。", "CalOutVerificationAdjPlugin_12",
                            "fi-cal-formplugin", new Object[0]));
            return;
        }
        // Records are matched on their receipt entry: org, date range, bill number, receipt bill
        // type and a positive quantity.
        QFilter omInRecordQ = new QFilter("org", QCP.equals, org);
        omInRecordQ.and("entry.datefield", QCP.large_equals, startDate);
        omInRecordQ.and("entry.datefield", QCP.less_equals, endDate);
        omInRecordQ.and("entry.billno", QCP.equals, purNumber);
        omInRecordQ.and("entry.billtype", QCP.equals, "im_ospurinbill");
        omInRecordQ.and("entry.qty", QCP.large_than, BigDecimal.ZERO);
        if (material != 0L) {
            omInRecordQ.and("entry.asstmaterial.masterid", QCP.equals, material);
        }
        if (supplier != 0L) {
            omInRecordQ.and("supply.id", QCP.equals, supplier);
        }
        // Clearing first makes a repeated query replace the upper grid rather than add to it.
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
        entryEntitys.clear();
        DynamicObject[] omInRecords = BusinessDataServiceHelper
                .load("im_oswfrecord", "id,entry.id,entry.billid,entry.billentryid,"
                                + "entry.asstmaterial,entry.asstmaterial.number,"
                                + "entry.qty,entry.asstbasewritqty,entry.billtype,entry.asstsrcbillentryseq",
                        omInRecordQ.toArray());
        // With no records the grids are still shown and refreshed, so earlier results disappear
        // from view.
        if (omInRecords == null || omInRecords.length < 1) {
            this.afterDoQuery();
            return;
        }
        // Order matters: records are sorted by receipt material number, then the entry maps are
        // filled, then setMatRatio reads reqBillEntryMap through its null argument.
        omInRecords = bubbleSortRecord(omInRecords);
        this.setBillEntryMap(omInRecords);
        this.setMatRatio(null);
        for (DynamicObject omInRecord : omInRecords) {
            Long recordId = omInRecord.getLong("id");
            DynamicObject omInRecordEntry = null;
            List<DynamicObject> reqRecordEntrys = new ArrayList<>(16);
            // A record holds one receipt entry plus requisition entries; if there were several
            // receipt entries, the last one would win.
            for (DynamicObject entry : omInRecord.getDynamicObjectCollection("entry")) {
                if ("im_ospurinbill".equals(entry.getString("billtype.number"))) {
                    omInRecordEntry = entry;
                } else {
                    reqRecordEntrys.add(entry);
                }
            }
            if (omInRecordEntry != null) {
                Long omInBillEntryId = omInRecordEntry.getLong("billentryid");
                // The receipt line comes from the map built by setBillEntryMap, keyed by the
                // record's receipt entry id.
                DynamicObject omInBillEntry = omInBillEntryMap.get(omInBillEntryId);
                int entryRow = getModel().createNewEntryRow("entryentity");
                ((EntryGrid) this.getView().getControl("entryentity")).selectRows(entryRow);
                getModel().setValue("billid", omInBillEntry.get("id"), entryRow);
                getModel().setValue("billentryid", omInBillEntry.get("entryid"), entryRow);
                getModel().setValue("billno", omInBillEntry.get("billno"), entryRow);
                getModel().setValue("billentryseq", omInBillEntry.get("entryseq"), entryRow);
                getModel().setValue("materialnum", omInBillEntry.get("matid"), entryRow);
                getModel().setValue("assist", omInBillEntry.get("assist"), entryRow);
                getModel().setValue("lot", omInBillEntry.get("lot"), entryRow);
                getModel().setValue("configuredcode", omInBillEntry.get("configuredcode"), entryRow);
                getModel().setValue("tracknumber", omInBillEntry.get("tracknumber"), entryRow);
                getModel().setValue("meterunit", omInBillEntry.get("unit"), entryRow);
                getModel().setValue("baseunit", omInBillEntry.get("baseunit"), entryRow);
                getModel().setValue("qty", omInBillEntry.get("qty"), entryRow);
                getModel().setValue("baseqty", omInBillEntry.get("baseqty"), entryRow);

                getModel().setValue("recordid", recordId, entryRow);
                getModel().setValue("wfqty", omInRecordEntry.get("asstbasewritqty"), entryRow);
                getModel().setValue("wfbaseqty", omInRecordEntry.get("qty"), entryRow);

                if (reqRecordEntrys != null) {
                    // Nested rows live in the upper row's own subentryentity collection, so
                    // setValue takes both the lower and the upper row index.
                    DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", entryRow);
                    DynamicObjectCollection subEntryEntity = entryentity.getDynamicObjectCollection("subentryentity");
                    subEntryEntity.clear();
                    // Requisition entries are shown in order of their material master number.
                    Collections.sort(reqRecordEntrys, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject entry1, DynamicObject entry2) {
                            return entry1.getString("asstmaterial.masterid.number")
                                    .compareTo(entry2.getString("asstmaterial.masterid.number"));
                        }
                    });
                    getModel().beginInit();
                    for (DynamicObject reqRecordEntry : reqRecordEntrys) {
                        Long reqBillEntryId = reqRecordEntry.getLong("billentryid");
                        // A record entry whose requisition line did not come back from the bill
                        // query gets no lower row.
                        DynamicObject reqBillEntry = reqBillEntryMap.get(reqBillEntryId);
                        if (reqBillEntry != null) {
                            subEntryEntity.addNew();
                            int subRow = subEntryEntity.size() - 1;
                            getModel().setValue("subinvscheme", reqBillEntry.get("invscheme"), subRow, entryRow);
                            getModel().setValue("submainbillentryseq", reqBillEntry.get("mainbillentryseq"), subRow, entryRow);
                            getModel().setValue("subbillid", reqBillEntry.get("id"), subRow, entryRow);
                            getModel().setValue("subbillentryid", reqBillEntry.get("entryid"), subRow, entryRow);
                            getModel().setValue("subbillentryseq", reqBillEntry.get("entryseq"), subRow, entryRow);
                            getModel().setValue("submaterialnum", reqBillEntry.get("matid"), subRow, entryRow);

                            getModel().setValue("orderbillno", reqBillEntry.get("mainbillnumber"), subRow, entryRow);

                            getModel().setValue("reqbillno", reqBillEntry.get("billno"), subRow, entryRow);
                            getModel().setValue("subbookdate", reqBillEntry.get("bookdate"), subRow, entryRow);
                            getModel().setValue("storageorg", reqBillEntry.get("storageorg"), subRow, entryRow);

                            getModel().setValue("subassist", reqBillEntry.get("assist"), subRow, entryRow);
                            getModel().setValue("sublot", reqBillEntry.get("lot"), subRow, entryRow);
                            getModel().setValue("subconfiguredcode", reqBillEntry.get("configuredcode"), subRow, entryRow);
                            getModel().setValue("subtracknumber", reqBillEntry.get("tracknumber"), subRow, entryRow);
                            getModel().setValue("subunit", reqBillEntry.get("unit"), subRow, entryRow);
                            getModel().setValue("subbaseunit", reqBillEntry.get("baseunit"), subRow, entryRow);
                            getModel().setValue("subqty", reqBillEntry.get("qty"), subRow, entryRow);
                            Long orderEntryId = reqBillEntry.getLong("mainbillentryid");
                            if (orderMatRatioMap.get(orderEntryId) != null) {
                                BigDecimal qtyRatio = orderMatRatioMap.get(orderEntryId).get(reqBillEntry.get("matid"));
                                qtyRatio = qtyRatio == null ? BigDecimal.ONE : qtyRatio;
                                getModel().setValue("qtyratio", qtyRatio, subRow, entryRow);
                            }

                            getModel().setValue("subrecordid", recordId, subRow, entryRow);
                            getModel().setValue("subrecordentryid", reqRecordEntry.get("id"), subRow, entryRow);
                            BigDecimal baseQty = reqBillEntry.getBigDecimal("baseqty");
                            BigDecimal billWfBaseQty = reqBillEntry.getBigDecimal("osverifybaseqty");
                            BigDecimal recordWfBaseQty = reqRecordEntry.getBigDecimal("qty");
                            BigDecimal recordWfQty = reqRecordEntry.getBigDecimal("asstbasewritqty");
                            // The record's own quantity is added back, so it counts as available
                            // again. Example: base 10, bill written off 8, this record 3 gives a
                            // limit of 5.
                            BigDecimal canWfQty = baseQty.subtract(billWfBaseQty).add(recordWfBaseQty);
                            getModel().setValue("subcanwfqty", canWfQty, subRow, entryRow);
                            getModel().setValue("subwfbaseqty", billWfBaseQty, subRow, entryRow);
                            getModel().setValue("subcurwfqty", recordWfQty, subRow, entryRow);
                            getModel().setValue("subcurwfbaseqty", recordWfBaseQty, subRow, entryRow);
                            getModel().setValue("subbaseqty", baseQty, subRow, entryRow);
                            // The editable adjusted quantity starts equal to the record's current
                            // quantity; these setValue calls run inside beginInit, so
                            // propertyChanged does not fire for them.
                            getModel().setValue("adjwfbaseqty", recordWfBaseQty, subRow, entryRow);
                        }
                    }
                    getModel().endInit();
                }
            }
        }
        this.afterDoQuery();
    }

    /**
     * Shows the grids and adjust toolbar, refreshes both grids, selects the first upper row if
     * any, collapses the query panel and recomputes the summary for the new selection.
     */
    private void afterDoQuery() {
        this.getView().setVisible(true, "imospurinbill");
        this.getView().setVisible(true, "imosmaterialreqoutbill");
        this.getView().updateView("entryentity");
        this.getView().updateView("subentryentity");
        if (((DynamicObjectCollection) getModel().getValue("entryentity")).size() > 0) {
            ((EntryGrid) this.getView().getControl("entryentity")).selectRows(0);
        }
        ((Container) this.getControl("querycondition")).setCollapse(Boolean.TRUE);
        this.getView().setVisible(true, "operationadjust");
        this.wfOutBillRowClick();
    }

    /**
     * Only the first entry of the change set is read, so rowIndex, oldValue and newValue describe
     * a single row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData data = e.getChangeSet()[0];
        int rowIndex = data.getRowIndex();
        Object oldValue = data.getOldValue();
        Object newValue = data.getNewValue();
        switch (proName) {
            case "org":
                this.setBookDateDefaultVal();
                break;
            case "adjwfbaseqty":
                // Clearing the field counts as zero for the limit check and the difference.
                if (newValue == null) newValue = BigDecimal.ZERO;
                BigDecimal canWfQty = (BigDecimal) getModel().getValue("subcanwfqty", rowIndex);
                // Too large a value shows an error and puts the old value back inside beginInit
                // and endInit, so the restore does not run this handler again.
                if (canWfQty.compareTo((BigDecimal) newValue) < 0) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("调整本单核销基本数量不能超过可核销基本数量%1$s。", "CalOutVerificationAdjPlugin_1",
                                    "fi-cal-formplugin", new Object[0]),
                            canWfQty));
                    this.getModel().beginInit();
                    this.getModel().setValue("adjwfbaseqty", oldValue, rowIndex);
                    this.getModel().endInit();
                } else {
                    // The difference is the new adjusted quantity minus the record's current base
                    // quantity; it can be negative.
                    BigDecimal diffBaseQty = ((BigDecimal) newValue).subtract((BigDecimal) getModel().
                            getValue("subcurwfbaseqty", rowIndex));
                    getModel().setValue("diffbaseqty", diffBaseQty, rowIndex);
                    // A zero difference needs no unit conversion, so diffqty is set to zero and
                    // the summary is refreshed before returning.
                    if (BigDecimal.ZERO.compareTo(diffBaseQty) == 0) {
                        getModel().setValue("diffqty", diffBaseQty, rowIndex);
                        this.wfOutBillRowClick();
                        return;
                    }
                    Long matId = ((DynamicObject) getModel().getValue("submaterialnum", rowIndex)).getLong("id");
                    DynamicObject unitDym = (DynamicObject) getModel().getValue("subunit", rowIndex);
                    Long unitId = unitDym.getLong("id");
                    int unitPrecision = unitDym.getInt("precision");
                    Long baseUnitId = ((DynamicObject) getModel().getValue("subbaseunit", rowIndex)).getLong("id");
                    BigDecimal convertrate = BillUnitAndQtytHelper.getUnitRateConv(matId, unitId, baseUnitId);
                    // The base difference is divided by the material's unit rate and rounded
                    // HALF_UP to the unit precision; example: 5 divided by 2 at precision 2 gives
                    // 2.50.
                    BigDecimal diffQty = diffBaseQty.divide(convertrate, unitPrecision, RoundingMode.HALF_UP);
                    getModel().setValue("diffqty", diffQty, rowIndex);
                }
                this.wfOutBillRowClick();
                break;
            // Typing a receipt number fills supplier and order id from one matching receipt row,
            // or clears both when none exists.
            case "purnumber":
                String purNumber = this.getModel().getDataEntity().getString("purnumber");
                QFilter filter = new QFilter("billno", QCP.equals, purNumber);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("im_ospurinbill", "supplier,billentry.mainbillid as mainbillid", new QFilter[]{filter});
                if (dynamicObject != null) {
                    getModel().setValue("supplier", dynamicObject.getLong("supplier"));
                    getModel().setValue("orderid", dynamicObject.getLong("mainbillid"));
                } else {
                    getModel().setValue("supplier", null);
                    getModel().setValue("orderid", null);
                }
                this.getView().updateView("supplier");
                break;
        }
    }

    /**
     * Sets the query date range to the current period of the org's main cost account, inside
     * beginInit so these writes do not fire propertyChanged, and makes the period start the
     * earliest date the bookdate range can pick.
     */
    private void setBookDateDefaultVal() {
        getModel().beginInit();
        long org = this.getModel().getDataEntity().getLong("org.id");
        if (org != 0L) {
            QFilter filter = new QFilter("calorg", QCP.equals, org);
            filter.and("ismainaccount", QCP.equals, "1");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{filter});
            if (dynamicObject != null) {
                QFilter perFilter = new QFilter("entry.costaccount", QCP.equals, dynamicObject.getLong("id"));
                DynamicObject periodDyo = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate", new QFilter[]{perFilter});
                // With a main account but no period row, the dates keep their old values; they are
                // cleared only when there is no org or no main account.
                if (periodDyo != null) {
                    getModel().setValue("startdate", periodDyo.getDate("begindate"));
                    getModel().setValue("enddate", periodDyo.getDate("enddate"));
                    DateRangeEdit dateControl = this.getView().getControl("bookdate");
                    dateControl.setMinDate(periodDyo.getDate("begindate"));
                }
            } else {
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
            }
        } else {
            getModel().setValue("startdate", null);
            getModel().setValue("enddate", null);
        }
        getModel().endInit();
        this.getView().updateView("bookdate");
    }

    /**
     * Splits every record entry's bill and entry ids by bill type, queries each bill type once
     * with BILLSELECT, and stores one flattened row per entry id in the matching map.
     */
    private void setBillEntryMap(DynamicObject[] omInRecords) {
        Set<Long> omInBillIds = new HashSet<>(16);
        Set<Long> omInBillEntryIds = new HashSet<>(16);//委外采购入库单分录ID
        Set<Long> reqBillIds = new HashSet<>(16);
        Set<Long> reqBillEntryIds = new HashSet<>(16);
        for (DynamicObject omInRecord : omInRecords) {
            DynamicObjectCollection entrys = omInRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if ("im_ospurinbill".equals(entry.getString("billtype.number"))) {
                    omInBillIds.add(entry.getLong("billid"));
                    omInBillEntryIds.add(entry.getLong("billentryid"));
                } else {
                    reqBillIds.add(entry.getLong("billid"));
                    reqBillEntryIds.add(entry.getLong("billentryid"));
                }
            }
        }
        QFilter omInBillQ = new QFilter("id", QCP.in, omInBillIds);
        omInBillQ.and("billentry.id", QCP.in, omInBillEntryIds);
        DynamicObjectCollection omInBills = QueryServiceHelper.query("im_ospurinbill", BILLSELECT,
                omInBillQ.toArray());

        QFilter reqBillQ = new QFilter("id", QCP.in, reqBillIds);
        reqBillQ.and("billentry.id", QCP.in, reqBillEntryIds);
        DynamicObjectCollection reqBills = QueryServiceHelper.query("im_osmaterialreqoutbill", BILLSELECT,
                reqBillQ.toArray(), "billentry.material.number");
        for (DynamicObject omInBill : omInBills) {
            omInBillEntryMap.put(omInBill.getLong("entryid"), omInBill);
        }
        for (DynamicObject reqBill : reqBills) {
            reqBillEntryMap.put(reqBill.getLong("entryid"), reqBill);
        }
    }

    /**
     * Builds the adjustment request from the first selected upper row and the selected rows of its
     * nested grid. Only rows with a non-zero difference are sent, each with quantities, ids and an
     * adjust type.
     */
    private PurOmWfAdjustInfo buildAdjustInfo() {
        int[] entryRowIds = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
        int[] subEntryRowIds = ((EntryGrid) this.getView().getControl("subentryentity")).getSelectRows();
        DynamicObject omInEntry = getModel().getEntryEntity("entryentity").get(entryRowIds[0]);
        List<DynamicObject> reqEntrys = new ArrayList<>(16);
        DynamicObjectCollection subEntrys = omInEntry.getDynamicObjectCollection("subentryentity");
        for (int subEntryRowId : subEntryRowIds) {
            DynamicObject reqEntry = subEntrys.get(subEntryRowId);
            BigDecimal diffBaseQty = reqEntry.getBigDecimal("diffbaseqty");
            if (BigDecimal.ZERO.compareTo(diffBaseQty) != 0) {
                reqEntrys.add(reqEntry);
            }
        }
        PurOmWfAdjustInfo purOmWfAdjustInfo = new PurOmWfAdjustInfo();
        purOmWfAdjustInfo.setInBillEntryId(omInEntry.getLong("billentryid"));
        purOmWfAdjustInfo.setInBillId(omInEntry.getLong("billid"));
        purOmWfAdjustInfo.setInBillSeq(omInEntry.getLong("billentryseq"));
        purOmWfAdjustInfo.setInBillNo(omInEntry.getString("billno"));
        purOmWfAdjustInfo.setOmWfRecordId(omInEntry.getLong("recordid"));
        List<PurOmWfReqOutBillInfo> reqBillInfoList = new ArrayList<>(16);
        for (DynamicObject subEntry : reqEntrys) {
            PurOmWfReqOutBillInfo reqBillInfo = new PurOmWfReqOutBillInfo();
            BigDecimal qty = subEntry.getBigDecimal("subqty");
            BigDecimal recordWfQty = subEntry.getBigDecimal("subcurwfqty");
            BigDecimal recordWfBaseQty = subEntry.getBigDecimal("subcurwfbaseqty");
            BigDecimal crtAdjustWfBaseQty = subEntry.getBigDecimal("diffbaseqty");
            BigDecimal crtAdjustWfQty = subEntry.getBigDecimal("diffqty");
            BigDecimal wfBaseqty = subEntry.getBigDecimal("adjwfbaseqty");
            // The unit quantity after adjustment is the recorded unit quantity plus the converted
            // difference from propertyChanged.
            BigDecimal wfqty = recordWfQty.add(crtAdjustWfQty);
            String adjustType = PurOmAdjustTypeEnum.ADJUST_UPDATE.getValue();
            // Adjusting to zero is a delete, adjusting from a recorded zero is an add, and
            // anything else is an update. Example: 3 to 0 is delete, 0 to 2 is add, 3 to 5 is
            // update with difference 2.
            if (BigDecimal.ZERO.compareTo(wfBaseqty) == 0) {
                adjustType = PurOmAdjustTypeEnum.ADJUST_DELETE.getValue();
            } else if (BigDecimal.ZERO.compareTo(recordWfBaseQty) == 0) {
                adjustType = PurOmAdjustTypeEnum.ADJUST_ADD.getValue();
            }
            reqBillInfo.setAdjustType(adjustType);
            reqBillInfo.setQty(qty);
            reqBillInfo.setRecordWfQty(recordWfQty);
            reqBillInfo.setRecordWfBaseQty(recordWfBaseQty);
            reqBillInfo.setCrtAdjustWfBaseQty(crtAdjustWfBaseQty);
            reqBillInfo.setCrtAdjustWfQty(crtAdjustWfQty);
            reqBillInfo.setCrtWfBaseQty(wfBaseqty);
            reqBillInfo.setCrtWfQty(wfqty);
            reqBillInfo.setUnitId(subEntry.getLong("subunit.id"));
            reqBillInfo.setBaseunitId(subEntry.getLong("subbaseunit.id"));
            reqBillInfo.setBookDate(subEntry.getDate("subbookdate"));
            reqBillInfo.setInvschemeId(subEntry.getLong("subinvscheme.id"));
            reqBillInfo.setMainBillEntrySeq(subEntry.getLong("submainbillentryseq"));
            reqBillInfo.setMainBillNum(subEntry.getString("orderbillno"));
            reqBillInfo.setMatId(subEntry.getLong("submaterialnum.id"));
            reqBillInfo.setRecordEntryId(subEntry.getLong("subrecordentryid"));
            reqBillInfo.setRecordId(subEntry.getLong("subrecordid"));
            reqBillInfo.setReqBillEntryId(subEntry.getLong("subbillentryid"));
            reqBillInfo.setReqBillEntrySeq(subEntry.getLong("subbillentryseq"));
            reqBillInfo.setReqBillId(subEntry.getLong("subbillid"));
            reqBillInfo.setReqBillNo(subEntry.getString("reqbillno"));
            reqBillInfoList.add(reqBillInfo);
        }
        purOmWfAdjustInfo.setReqBillList(reqBillInfoList);
        return purOmWfAdjustInfo;
    }

    /**
     * Picks the default org from the user's accounting org and permitted org list. A null list
     * takes the accounting org if it is non-zero and returns without setting dates; a non-empty
     * list prefers the accounting org when permitted, otherwise its first entry; an empty list
     * leaves org unchanged.
     */
    private void setCalOrg() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_outverification_adj");
        List<Long> list = PermissionHelper.getUserPermOrgs(
                userId, "cal_outverification_adj", "47150e89000000ac");
        if (list == null) {
            if (calOrgId != null && calOrgId != 0L) {
                this.getModel().setValue("org", calOrgId);
            }
            return;
        }
        if (!list.isEmpty()) {
            if (calOrgId != null && calOrgId != 0L) {
                if (list.contains(calOrgId)) {
                    this.getModel().setValue("org", calOrgId);
                } else {
                    this.getModel().setValue("org", list.get(0));
                }
            } else {
                this.getModel().setValue("org", list.get(0));
            }
        }
        this.setBookDateDefaultVal();
    }

    /**
     * Limits the org picker to the permitted org ids using the same permission arguments as
     * setCalOrg; a null list adds no filter.
     */
    private void beforeF7Org(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper
                .getUserPermOrgs(userId, "cal_outverification_adj", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", QCP.in, list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * A zero entry id (a lower row not yet bound to a bill line) or no matching records does
     * nothing; otherwise the write-off records containing that requisition line open in a new tab.
     */
    private void hyperLinkWfQtyClick(HyperLinkClickEvent evt) {
        Long billEntryId = (Long) this.getModel().getValue("subbillentryid", evt.getRowIndex());
        if (Long.compare(0L, billEntryId) == 0) {
            return;
        }
        Set<Long> recordIds = new HashSet<>(16);
        DataSet recordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_oswfrecord",
                "id", new QFilter("entry.billentryid", QCP.equals, billEntryId).toArray(), null);
        for (Row row : recordDs) {
            recordIds.add(row.getLong("id"));
        }
        // The DataSet is closed once its rows have been read into recordIds.
        recordDs.close();
        if (recordIds.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setBillFormId("im_oswfrecord");
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Long recordId : recordIds) {
            linkQueryPkIdCollection.addLinkQueryPkId(recordId);
        }
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, recordIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    //按入库分录的物料编码对核销记录排序
    private DynamicObject[] bubbleSortRecord(DynamicObject[] omInRecords) {
        // Swaps neighbouring records while the first one's receipt material number sorts after the
        // next one's; a record with no receipt entry uses an empty string and so sorts first. The
        // array is sorted in place and returned.
        for (int i = 0; i < omInRecords.length - 1; i++) {
            for (int j = 0; j < omInRecords.length - i - 1; j++) {
                String inBillMatNum = "";
                String nextInBillMatNum = "";
                for (DynamicObject entry : omInRecords[j].getDynamicObjectCollection("entry")) {
                    if ("im_ospurinbill".equals(entry.getString("billtype.number"))) {
                        inBillMatNum = entry.getString("asstmaterial.masterid.number");
                    }
                }
                for (DynamicObject entry : omInRecords[j + 1].getDynamicObjectCollection("entry")) {
                    if ("im_ospurinbill".equals(entry.getString("billtype.number"))) {
                        nextInBillMatNum = entry.getString("asstmaterial.masterid.number");
                    }
                }
                if (inBillMatNum.compareTo(nextInBillMatNum) > 0) {
                    DynamicObject tempRecord = omInRecords[j];
                    omInRecords[j] = omInRecords[j + 1];
                    omInRecords[j + 1] = tempRecord;
                }
            }
        }
        return omInRecords;
    }

    /**
     * Runs one sctm_scpo query per requisition line for its order and order entry, and merges each
     * sub-material's qtyratio into orderMatRatioMap under the order entry id. Null means use every
     * line in reqBillEntryMap.
     */
    private void setMatRatio(DynamicObjectCollection reqBills) {
        DynamicObject[] reqBillArr = null;
        if (reqBills == null) {
            reqBillArr = reqBillEntryMap.values().toArray(new DynamicObject[0]);
        } else {
            reqBillArr = reqBills.toArray(new DynamicObject[0]);
        }
        if (reqBillArr == null) {
            return;
        }
        for (DynamicObject reqBillEntry : reqBillArr) {
            Long orderId = reqBillEntry.getLong("mainbillid");
            Long orderEntryId = reqBillEntry.getLong("mainbillentryid");
            QFilter orderQ = new QFilter("id", QCP.equals, orderId);
            orderQ.and("billentry.id", QCP.equals, orderEntryId);
            DataSet orderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo",
                    "billentry.id as entryid,billentry.billentry_sub.submaterial as submatid," +
                            "billentry.billentry_sub.qtyratio as qtyratio", orderQ.toArray(), null);
            for (Row row : orderDs) {
                Long entryId = row.getLong("entryid");
                // Several lines from the same order entry write the same keys again, so later
                // reads give the same ratios.
                Map<Long, BigDecimal> matRatioMap = orderMatRatioMap.computeIfAbsent(entryId, k -> new HashMap<>(16));
                matRatioMap.put(row.getLong("submatid"), row.getBigDecimal("qtyratio"));
            }
            orderDs.close();
        }
    }

    /**
     * Returns the summary grid's material ids as strings, one per existing row.
     */
    private Set<String> getExistSet() {
        int entryRowCount = this.getModel().getEntryRowCount(CARD_ENTITY);
        Set<String> materialPks = new HashSet<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity(CARD_ENTITY, i);
            materialPks.add(entry.getString(RESULT_MAT_FIELD));
        }
        return materialPks;
    }

    /**
     * Reloads the stored written-off quantity of each selected lower row with a non-zero
     * difference and compares it with subwfbaseqty loaded by the query. Any mismatch, or a line
     * that no longer comes back, throws a KDBizException listing one-based row numbers; example:
     * rows at indexes 0 and 2 give "1,3".
     */
    private void checkBillWfqty() {
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> billEntryIds = new HashSet<>(16);
        int[] subEntryRowIds = ((EntryGrid) this.getView().getControl("subentryentity")).getSelectRows();
        DynamicObjectCollection subEntrys = (DynamicObjectCollection) getModel().getValue("subentryentity");
        for (int subEntryRowId : subEntryRowIds) {
            DynamicObject reqEntry = subEntrys.get(subEntryRowId);
            BigDecimal diffBaseQty = reqEntry.getBigDecimal("diffbaseqty");
            if (BigDecimal.ZERO.compareTo(diffBaseQty) != 0) {
                billIds.add(reqEntry.getLong("subbillid"));
                billEntryIds.add(reqEntry.getLong("subbillentryid"));
            }
        }
        QFilter reqBillQ = new QFilter("id", QCP.in, billIds);
        reqBillQ.and("billentry.id", QCP.in, billEntryIds);
        DataSet reqBills = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_osmaterialreqoutbill", "billentry.id as entryid,billentry.osverifybaseqty as wfbaseqty",
                reqBillQ.toArray(), null);
        Map<Long, BigDecimal> entryWfQtyMap = new HashMap<>(16);
        for (Row row : reqBills) {
            entryWfQtyMap.put(row.getLong("entryid"), row.getBigDecimal("wfbaseqty"));
        }
        reqBills.close();
        List<String> seqNums = new ArrayList<>(16);
        for (int subEntryRowId : subEntryRowIds) {
            DynamicObject reqEntry = subEntrys.get(subEntryRowId);
            BigDecimal wfBaseQty = reqEntry.getBigDecimal("subwfbaseqty");
            Long entryId = reqEntry.getLong("subbillentryid");
            BigDecimal diffBaseQty = reqEntry.getBigDecimal("diffbaseqty");
            if (BigDecimal.ZERO.compareTo(diffBaseQty) != 0) {
                BigDecimal billWfBaseQty = entryWfQtyMap.get(entryId);
                if (billWfBaseQty == null || wfBaseQty.compareTo(billWfBaseQty) != 0) {
                    seqNums.add(String.valueOf(subEntryRowId + 1));
                }
            }
        }
        if (!seqNums.isEmpty()) {
            String seqString = String.join(",", seqNums);
            String errorMsg = String.format(ResManager.loadKDString("委外采购领料单分录第[%1$s]行，已核销数量发生变化，请重新查询。",
                    "CalOutVerificationAdjPlugin_13", "fi-cal-formplugin", new Object[0]), seqString);
            throw new KDBizException(errorMsg);
        }
    }
}
