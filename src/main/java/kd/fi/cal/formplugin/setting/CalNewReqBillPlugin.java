/*
 * Backs a selection dialog for outsourced purchase material requisition bills
 * (im_osmaterialreqoutbill). The parent form passes a supplier, an order, a date window, a maximum
 * date, allowed material ids and entry ids to exclude, all as custom parameters;
 * afterCreateNewData copies them into the fields. The F7 lists for materials and orders are
 * filtered from those parameters and the current field values. On OK, it queries audited bills
 * that still have an unsettled quantity and sends their header ids and entry ids back to the
 * parent as JSON, then closes. An end date later than the maximum date is rejected when it is
 * entered.
 */
package kd.fi.cal.formplugin.setting;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 委外采购领料单选单插件
 */
public class CalNewReqBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok", "btncancel"});
        this.addF7Listener(this, "materials", "orderbills");
    }

    /**
     * Attaches the given listener to each named basedata control that exists; names with no
     * matching control are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7 = this.getControl(name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        // The casts assume that the parent passes these ids as Long values.
        Long supplierId = (Long) paramMap.get("supplierid");
        Long orderId = (Long) paramMap.get("orderid");
        Object startDate = paramMap.get("startdate");
        Object endDate = paramMap.get("enddate");
        this.getModel().setValue("supplier", supplierId);
        // orderbills is a multi-select basedata field, so the single order id is set as a
        // one-element array.
        this.getModel().setValue("orderbills", new Long[]{orderId});
        if (startDate != null && endDate != null) {
            this.getModel().setValue("startdate", startDate);
            this.getModel().setValue("enddate", endDate);
        }
        // maxdate arrives as a JSON string and sets the upper limit of the bookdate range picker.
        Date maxDate = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParams().get("maxdate"), Date.class);
        DateRangeEdit dateControl = this.getView().getControl("bookdate");
        dateControl.setMaxDate(maxDate);
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            if ("btncancel".equals(((Button)evt.getSource()).getKey())) {
                this.getView().close();
            } else if ("btnok".equals(((Button)evt.getSource()).getKey())) {
                //输入条件
                Date startDate = (Date) this.getModel().getValue("startdate");
                Date endDate = (Date) this.getModel().getValue("enddate");
                // supplier_id reads the id of the selected supplier rather than the supplier
                // object.
                Long supplierId = (Long) this.getModel().getValue("supplier_id");
                Set<Object> orderIds = new HashSet<>(16);
                // Each row of a multi-select basedata field holds the picked record under
                // fbasedataid.
                for (DynamicObject order : (DynamicObjectCollection) this.getModel().getValue("orderbills")) {
                    orderIds.add(order.getDynamicObject("fbasedataid").getLong("id"));
                }
                Set<Object> matIds = new HashSet<>(16);
                if (this.getModel().getValue("materials") != null) {
                    for (DynamicObject mat : (DynamicObjectCollection) this.getModel().getValue("materials")) {
                        matIds.add(mat.getDynamicObject("fbasedataid").getLong("id"));
                    }
                }
                Set<String> reqBillNos = new HashSet<>(16);
                String billNoStr = (String) this.getModel().getValue("reqbillnos");
                if (StringUtils.isEmpty(billNoStr)) {
                    //为空时取 reqbillnos_tag 的值，按空白字符拆分成单号集合
                    billNoStr = (String) this.getModel().getValue("reqbillnos_tag");
                }
                if (StringUtils.isNotEmpty(billNoStr)) {
                    // Splits on runs of whitespace or line breaks. For example, "A001 A002\nA003"
                    // gives three bill numbers.
                    reqBillNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
                }
                //查询领料单
                QFilter reqBillQ = new QFilter("supplier", "=", supplierId);
                // The window excludes the start date and includes the end date.
                reqBillQ.and("bookdate", ">", startDate);
                reqBillQ.and("bookdate", "<=", endDate);
                reqBillQ.and("billstatus", "=", "C");
                reqBillQ.and("billentry.mainbillid", "in", orderIds);
                //当前领料单未结算基本数量大于零
                reqBillQ.and("billentry.osunverifybaseqty", ">", BigDecimal.ZERO);
                // When no material is picked, the parent's matids still limit the results, so the
                // query never widens to other materials.
                if (!matIds.isEmpty()) {
                    reqBillQ.and("billentry.material.masterid", "in", matIds);
                } else {
                    Object defaultMatIds = this.getView().getFormShowParameter().getCustomParams().get("matids");
                    reqBillQ.and("billentry.material.masterid", "in", defaultMatIds);
                }
                if (!reqBillNos.isEmpty()) {
                    reqBillQ.and("billno", "in", reqBillNos);
                }
                // Leaves out entries the parent already holds, so they are not returned twice.
                reqBillQ.and("billentry.id", "not in", this.getView().getFormShowParameter().getCustomParams().get("reqentryids"));
                // Returns one row per matching entry, so a bill id repeats for each of its
                // entries; the sets below remove the duplicates.
                DynamicObjectCollection reqBills = QueryServiceHelper.query("im_osmaterialreqoutbill", "billno,billentry.id as entryid,id", reqBillQ.toArray());
                if (reqBills.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询到符合条件的委外采购领料单。", "CalNewReqBillPlugin_0", "fi-cal-formplugin", new Object[0]));
                } else {
                    // Example: two entries 11 and 12 of bill 1 produce
                    // {"id":[1],"entryid":[11,12]}.
                    Map<String, Set<Long>> paramMap = new HashMap<>(16);
                    Set<Long> reqBillEntryIds = new HashSet<>(16);
                    Set<Long> reqBillIds = new HashSet<>(16);
                    for (DynamicObject reqBill : reqBills) {
                        reqBillIds.add(reqBill.getLong("id"));
                        reqBillEntryIds.add(reqBill.getLong("entryid"));
                    }
                    paramMap.put("id", reqBillIds);
                    paramMap.put("entryid", reqBillEntryIds);
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(paramMap));
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the materials the parent allowed can be picked.
        if ("materials".equals(key)) {
            Object defaultMatIds = this.getView().getFormShowParameter().getCustomParams().get("matids");
            QFilter q = new QFilter("id", "in", defaultMatIds);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else if ("orderbills".equals(key)) {
            // Orders are limited to the supplier, and to the biztime window only when both dates
            // are set.
            Long supplierId = (Long) this.getModel().getValue("supplier_id");
            QFilter q = new QFilter("providersupplier", "=", supplierId);
            Object startDate = this.getModel().getValue("startdate");
            Object endDate = this.getModel().getValue("enddate");
            if (startDate != null && endDate != null) {
                q.and("biztime", ">", startDate);
                q.and("biztime", "<=", endDate);
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();

        switch (proName) {
            case "enddate":
                // Clearing the end date is accepted without a check.
                if (newValue == null) {
                    return;
                }
                Date maxDate = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParams().get("maxdate"), Date.class);
                Date newDate = (Date) newValue;
                if (newDate.after(maxDate)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("截止记账日期不能大于入库单当前期间最后一天[%1$s]。", "CalNewReqBillPlugin_2", "fi-cal-formplugin", new Object[0]), new SimpleDateFormat("yyyy-MM-dd").format(maxDate)));
                    // The field is cleared in init mode so that this reset does not trigger
                    // propertyChanged again; updateView then shows the empty value.
                    this.getModel().beginInit();
                    this.getModel().setValue("enddate", null);
                    this.getModel().endInit();
                    this.getView().updateView("enddate");
                }
            default:
                break;
        }
    }
}
