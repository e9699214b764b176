/*
 * This form plugin maintains a bill group setting between a bill and a relation bill. Both bill
 * choices are limited to the inbound and outbound calculation bill forms. Each bill has a filter
 * grid whose columns come from that bill's entity metadata. On save, the grid conditions are
 * stored as JSON in "_tag" fields, and after data binding they are read back from those fields.
 * The entry rows pair a field of the bill with a field of the relation bill. The user picks each
 * field in a modal field-selection dialog, and closedCallBack routes the choice by the clicked
 * column's key. The manual-create toolbar item opens a start-date dialog and passes its result to
 * BuildGroupHelper.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.EntityParseHelper;

/**
 * The plugin is itself the F7 and click listener, so beforeF7Select and click receive events from
 * every control it registers.
 */
public class BillGroupSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener {

    private static final String BILL = "bill";

    private static final String RELATION_BILL = "relationbill";

    private static final String COSTACCOUNT = "costaccount";
    private static final String BILLFILTER = "billfiltergrid";

    private static final String RELATIONFILTER = "relationbillfiltergrid";
    private static final String RELATIONTABLE = "entryentity";

    private static final String BILLFIELD_COLUMN = "billfield";
    private static final String BILLFIELD_NAME_COLUMN = "billfieldname";
    private static final String RELATIONBILLFIELD_COLUMN = "rbillfield";
    private static final String RELATIONBILLFIELD_NAME_COLUMN = "rbillfieldname";


    /**
     * Model field names. The serialized filter condition is kept in the field with the same name
     * plus "_tag".
     */
    private static final String BILLFILTERSTR = "billfilterstr";
    private static final String RBILLFILTERSTR = "rbillfilterstr";

    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListener();
        // One instance serves three F7 fields, and beforeF7Select tells them apart by property
        // name.
        addF7Listener(this, BILL, RELATION_BILL, "bizplugin");
        addItemClickListeners("tbmain");
    }

    /**
     * Controls that are missing from the view are skipped, so a key absent from the form does not
     * stop registration.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }


    /**
     * 添加监听
     */
    private void addListener() {
       // Click events from these two name columns reach doClick, which opens the field chooser.
       addClickListeners("billfieldname","rbillfieldname");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Changing either bill resets the entry and its filter grid. Only a change of BILL
        // rebuilds the weight combo, because that combo is built from BILL's fields alone.
        if (RELATION_BILL.equals(key)) {
            billChanged(key);
        }else if(BILL.equals(key)){
            billChanged(key);
            reloadWeightField();
        }else if(COSTACCOUNT.equals(key)){
            // The calculation organization follows the cost account, and it is set to null when
            // the account is cleared.
            DynamicObject costAccountInfo = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            DynamicObject calOrg = costAccountInfo == null ? null : costAccountInfo.getDynamicObject("calorg");
            this.getModel().setValue("calorg",calOrg);
        }else if(BILLFIELD_NAME_COLUMN.equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex(RELATIONTABLE);
            String billfieldname =  (String)this.getModel().getValue(BILLFIELD_NAME_COLUMN,row);
            // Clearing the caption also clears the stored field key on the same row, so a key is
            // never left without its caption.
            if(StringUtils.isEmpty(billfieldname)){
                this.getModel().setValue(BILLFIELD_COLUMN, "",row);
            }
        }else if(RELATIONBILLFIELD_NAME_COLUMN.equals(key)){
            int row = this.getModel().getEntryCurrentRowIndex(RELATIONTABLE);
            String rbillfieldname =  (String)this.getModel().getValue(RELATIONBILLFIELD_NAME_COLUMN,row);
            if(StringUtils.isEmpty(rbillfieldname)){
                this.getModel().setValue(RELATIONBILLFIELD_COLUMN, "",row);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (BILL.equals(key) || RELATION_BILL.equals(key)) {
            // The bill list is restricted to two forms, matched by number.
            QFilter q = new QFilter("number", "in", new String[]{"cal_incalbill", "cal_outcalbill"});
            showParameter.getListFilterParameter().setFilter(q);
        }else if("bizplugin".equals(key)){
            // For the plugin selector, any list filters already set are removed, and the approved
            // and used display options are switched off.
            showParameter.getListFilterParameter().getQFilters().clear();
            showParameter.setShowApproved(false);
            showParameter.setShowUsed(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // The current row is read before the operation key is checked. The "clear" operation
        // blanks both field pairs on that row only.
        int row = this.getModel().getEntryCurrentRowIndex(RELATIONTABLE);
        if ("save".equals(key)) {
            // Saving serializes both filter grids into the model first, so the conditions are
            // persisted with the record.
            beforeSave();
        }
        if("clear".equals(key)){
            this.getModel().setValue(BILLFIELD_COLUMN, "",row);
            this.getModel().setValue(BILLFIELD_NAME_COLUMN, "",row);

            this.getModel().setValue(RELATIONBILLFIELD_COLUMN, "",row);
            this.getModel().setValue(RELATIONBILLFIELD_NAME_COLUMN, "",row);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The toolbar key is the same constant that closedCallBack uses as its action id for the
        // date dialog.
        if (BuildGroupHelper.MANUALCREATE.equals(key)){
            clickManualCreate();
        }
    }


    //点 手工生成成组关系 按钮后显示的界面
    private void clickManualCreate(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_billgroupstartdate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id lets closedCallBack recognize the map returned by this dialog.
        CloseCallBack callBack = new CloseCallBack(this, BuildGroupHelper.MANUALCREATE);
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }

    /**
     * 保存前处理
     */
    private void beforeSave() {
        storeFilter(BILLFILTERSTR);
        storeFilter(RBILLFILTERSTR);
    }


    /**
     * 保存filter
     *
     * @param fieldName
     */
    private void storeFilter(String fieldName) {
        // The bill grid is the default. Only RBILLFILTERSTR maps to the relation grid.
        String filterGridName = BILLFILTER;
        if (RBILLFILTERSTR.equals(fieldName)) {
            filterGridName = RELATIONFILTER;
        }
        FilterGrid filterGrid = this.getView().getControl(filterGridName);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The JSON of the grid condition goes into the "_tag" field, and the plain field is set to
        // a single space.
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set(fieldName + "_tag", filterString);
        this.getModel().getDataEntity().set(fieldName, " ");
    }

    /**
     * 页面数据加载完成后处理
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The grid columns must be set before saved conditions are restored, so initFilterGrid
        // runs first. setFilterEnable runs after the restore, so it empties and disables the grid
        // of any bill that is not set.
        initFilterGrid();
        doBillFilter();
        doRelationBillFilter();
        setFilterEnable();
        reloadWeightField();
        setNameAndFilter();
    }

    /**
     * For each bill that is set, the bill id and its key/caption column pair are passed to
     * EntityParseHelper.bindColNames for the entry.
     */
    private void setNameAndFilter(){
        DynamicObject bill = (DynamicObject)this.getModel().getDataEntity().get(BILL);
        DynamicObject relationbill = (DynamicObject)this.getModel().getDataEntity().get(RELATION_BILL);
        if(bill!=null){
            EntityParseHelper.bindColNames(this.getModel(),RELATIONTABLE,bill.getString("id"),BILLFIELD_COLUMN,BILLFIELD_NAME_COLUMN);
        }
        if(relationbill!=null){
            EntityParseHelper.bindColNames(this.getModel(),RELATIONTABLE,relationbill.getString("id"),RELATIONBILLFIELD_COLUMN,RELATIONBILLFIELD_NAME_COLUMN);
        }
    }


    /**
     * 设置 单据过滤 和 关联单据过滤 的编辑状态
     */
    private void setFilterEnable() {
        // With no bill, the grid is reset to an empty condition, refreshed and disabled. With a
        // bill, it is only enabled.
        Object bill = this.getModel().getValue(BILL);
        if (bill == null) {
            FilterGrid filterGrid = this.getView().getControl(BILLFILTER);
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(BILLFILTER);
            this.getView().setEnable(Boolean.FALSE, BILLFILTER);
        } else {
            this.getView().setEnable(Boolean.TRUE, BILLFILTER);
        }

        Object relationBill = this.getModel().getValue(RELATION_BILL);
        if (relationBill == null) {
            FilterGrid filterGrid = this.getView().getControl(RELATIONFILTER);
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(RELATIONFILTER);
            this.getView().setEnable(Boolean.FALSE, RELATIONFILTER);
        } else {
            this.getView().setEnable(Boolean.TRUE, RELATIONFILTER);
        }
    }


    private void initFilterGrid() {
        changeFilterByBillType(BILL);
        changeFilterByBillType(RELATION_BILL);
    }

    private void doBillFilter() {
        setFilter(getFilterStr(BILLFILTERSTR), BILLFILTER);
    }

    private void doRelationBillFilter() {
        setFilter(getFilterStr(RBILLFILTERSTR), RELATIONFILTER);
    }

    /**
     * This returns whatever the "_tag" field holds, which may be null if nothing was stored.
     */
    private String getFilterStr(String filterName) {
        return (String) this.getModel().getDataEntity().get(filterName + "_tag");
    }

    private void setFilter(String filter, String controlName) {
        // A null or blank string leaves the grid unchanged, so a new record keeps its empty grid.
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl(controlName);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatch uses the source control's key. Only the two caption columns lead to any action.
        Control source = (Control) evt.getSource();
        doClick(source.getKey());
    }

    private void doClick(String key) {
        DynamicObject currentEntity = null;
        // 点击目标单据字段
        if (BILLFIELD_NAME_COLUMN.equals(key)) {
            currentEntity = this.getModel().getDataEntity().getDynamicObject(BILL);

        }
        // 点击来源单据字段
        else if (RELATIONBILLFIELD_NAME_COLUMN.equals(key)) {
            currentEntity = this.getModel().getDataEntity().getDynamicObject(RELATION_BILL);
        }

        // When the needed bill is not chosen, an error names the missing one and no dialog opens.
        // Any other key returns silently.
        if (currentEntity == null) {
            if (RELATIONBILLFIELD_NAME_COLUMN.equals(key)) {
                String msg = ResManager.loadKDString("请选择来源单据。", "BillGroupSettingPlugin_1", "fi-cal-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
            } else if (BILLFIELD_NAME_COLUMN.equals(key)) {
                String msg = ResManager.loadKDString("请先选择目标单据。", "BillGroupSettingPlugin_2", "fi-cal-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
            }
            return;
        }
        String entityNumber = currentEntity.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
        // The primary key field is included in the tree, so it can be selected.
        parameter.setIncludePKField(true);
        TreeNode srcBillNode =   EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter[]{
                parameter});
        showSelectFieldForm(srcBillNode,key);

    }

    /**显示选择字段对话框
     *
     * @param srcBillNode   各个单据的关联实体节点
     * @param sourceCtrlKey 触发者key
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_bd_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The clicked column key becomes the callback action id, which tells closedCallBack which
        // field pair to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**当参照实体退件选择界面选择一个字段后，获取字段
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (BILLFIELD_NAME_COLUMN.equals(sourceFldKey)) {
            // The bill is read from the model again, so the returned property name is resolved
            // against that bill's entity type.
            DynamicObject currentEntity = this.getModel().getDataEntity().getDynamicObject(BILL);
            String entityNumber = currentEntity.getString("number");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            receiveSelectField(mainEntityType, (String) returnData, BILLFIELD_COLUMN,BILLFIELD_NAME_COLUMN);
        } else if (RELATIONBILLFIELD_NAME_COLUMN.equals(sourceFldKey)) {
            DynamicObject currentEntity = this.getModel().getDataEntity().getDynamicObject(RELATION_BILL);
            String entityNumber = currentEntity.getString("number");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            receiveSelectField(mainEntityType, (String) returnData, RELATIONBILLFIELD_COLUMN,RELATIONBILLFIELD_NAME_COLUMN);
        }
        else if (BuildGroupHelper.MANUALCREATE.equals(sourceFldKey)) {
            // A null map, such as when the dialog closes without data, dispatches no job and shows
            // no message.
            Map<String,Object> returnMap =  (Map<String,Object>) returnData;
            if (returnMap != null){
                BuildGroupHelper.doManualCreate(returnMap);
                getView().showMessage(ResManager.loadKDString("手工生成正在后台处理中，结果请到“后台监控>成组关系记录”中查看。", "BillGroupSettingPlugin_0", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    private void receiveSelectField(MainEntityType mainType, String returnPropName, String field,String fieldName) {
        // A blank return means no field was chosen, and the row is left as it was.
        if (StringUtils.isBlank(returnPropName)) {
            return;
        }
        // The field key and its full caption are written to the current entry row as a pair.
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        int row = this.getModel().getEntryCurrentRowIndex(RELATIONTABLE);
        this.getModel().setValue(field, returnPropName,row);
        this.getModel().setValue(fieldName, fieldCaption,row);
    }

    /**
     * 处理单据变动
     *
     * @param billName
     */
    private void billChanged(String billName) {
        // With the bill cleared, the entry is emptied and the filter grid is not touched here.
        DynamicObject currentBill = getModel().getDataEntity().getDynamicObject(billName);
        if (currentBill == null) {
            getModel().deleteEntryData(RELATIONTABLE);
            return;
        }
        if (RELATION_BILL.equals(billName)) {
            FilterGrid filterGrid = this.getView().getControl(RELATIONFILTER);
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(RELATIONFILTER);
            this.getView().setEnable(Boolean.TRUE, RELATIONFILTER);
        } else if (BILL.equals(billName)) {
            FilterGrid filterGrid = this.getView().getControl(BILLFILTER);
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(BILLFILTER);
            this.getView().setEnable(Boolean.TRUE, BILLFILTER);
        }
        // The entry is emptied and the grid columns are rebuilt for the new bill. One new blank
        // row is then created for the next field selection.
        getModel().deleteEntryData(RELATIONTABLE);
        changeFilterByBillType(billName);
        getModel().createNewEntryRow(RELATIONTABLE);
    }

    /**
     * 根据类型变更filter
     *
     * @param typeName
     */
    private void changeFilterByBillType(String typeName) {
        // A null type name or an unset bill leaves the grid's columns unchanged.
        if (typeName == null) {
            return;
        }
        String filterGridName = BILLFILTER;
        if (RELATION_BILL.equals(typeName)) {
            filterGridName = RELATIONFILTER;
        }
        DynamicObject currentEntity = getModel().getDataEntity().getDynamicObject(typeName);
        if (currentEntity == null) {
            return;
        }
        String entityNumber = currentEntity.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil helper = new EntityTypeUtil();
        // The filter columns are derived from the bill's entity metadata and applied along with
        // the entity name before the grid is refreshed.
        List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
        FilterGrid filterGrid = this.getView().getControl(filterGridName);
        filterGrid.setEntityNumber(mainEntityType.getName());
        filterGrid.setFilterColumns(cols);
        this.getView().updateView(filterGridName);
    }

    /**
     * 重新加载权重字段
     */
    private void reloadWeightField() {
        DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
        List<ComboItem> items = new ArrayList<>();
        if (bill != null) {
            // The bill's primary key value, as a string, is the key used to fetch the entity type.
            MainEntityType entitytype = EntityMetadataCache.getDataEntityType(bill.getPkValue().toString());
            for (IDataEntityProperty pro : entitytype.getAllFields().values()) {
                // Only decimal and long fields that have a display name are offered. An entry
                // field gets the key "entryName.fieldName", for example "billentry.qty", while a
                // header field gets its plain name.
                if ((pro instanceof DecimalProp || pro instanceof LongProp) && pro.getDisplayName() != null) {
                    IDataEntityType parentType = pro.getParent();
                    ComboItem item = null;
                    if (parentType instanceof EntryType) {
                        item = new ComboItem(pro.getDisplayName(), parentType.getName() + "." + pro.getName());
                    } else {
                        item = new ComboItem(pro.getDisplayName(), pro.getName());
                    }
                    items.add(item);
                }
            }
        }
        // The items are set even when the list is empty, so clearing the bill empties the combo.
        ComboEdit co = this.getView().getControl("tarweightfield");
        co.setComboItems(items);
    }
}
