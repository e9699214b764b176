/*
 * Maintains a rule that maps each field of a chosen business bill onto a field of a chosen source
 * bill, and stores a filter condition on the source bill. Choosing a business bill rebuilds the
 * fieldmap entry with one row per field of that bill, skipping the fixed excluded names. Choosing
 * a source bill clears every source mapping and resets the filter grid to that bill's columns.
 * Clicking a row's source field name opens a modal field picker whose result closedCallBack writes
 * back. On save the grid condition is stored as JSON in filter_tag, and after beforeBindData has
 * cleared the grid and loaded its columns, afterBindData restores the stored condition.
 */
package kd.fi.cal.formplugin.setting;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.EntityParseHelper;

public class CalBillRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String F7_CALBILL = "calbill";//业务单单据名称基础资料

    private static final String F7_SOURCEBILL = "sourcebill";//源单单据基础资料

    private static final String COLNAME_SOURCEFIELD = "sourcefield";//源单字段

    private static final String COLNAME_SOURCEFIELDNAME = "sourcefieldname";//源单字段名

    private static final String COLNAME_CALFIELD = "calfield";//业务单字段

    private static final String COLNAME_CALFIELDNAME = "calfieldname";//业务单字段名

    private static final String ENTRYNAME_FIELDMAP = "fieldmap";//字段映射分录

    private static final String FILTERNAME_FILTERGRID = "filtergrid";//字段映射过滤条件

    /**
     * Business bill field names never given a fieldmap row; calBillChanged and reloadCalBill both
     * check them through getUnShowFieldSet.
     */
    private final static String[] unShowCalFields = new String[]{"bizbillid", "bizbillentryid", "bizentityobject", "bizdirection"}; //字段映射列表不能显示的业务单字段

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (F7_CALBILL.equals(key)) {
            calBillChanged();
        }

        if (F7_SOURCEBILL.equals(key)) {
            srcBillChanged();
        }
        // Only clearing the source field name to the empty string clears its key; a non-empty
        // name, such as one written by receiveSelectField, leaves the key as set.
        if (COLNAME_SOURCEFIELDNAME.equals(key) && "".equals(getModel().getValue(COLNAME_SOURCEFIELDNAME))) {
            sourceFieldNameChanged();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the business bill picker is given a before-select filter here; the source bill
        // picker gets no restriction from this plugin.
        this.addF7Listener(this, F7_CALBILL);

        // Makes clicks on the source field name reach click and doClick, which open the field
        // picker.
        addClickListeners(new String[]{COLNAME_SOURCEFIELDNAME});
    }

    /**
     * Attaches the listener to each named control found as a BasedataEdit; a name with no control
     * is skipped without error.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7 = this.getControl(name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        if (F7_CALBILL.equals(key)) {
            // Limits the business bill picker to the three bill numbers listed, sorted by
            // dentityid.
            QFilter qf = new QFilter("number", "in", new String[]{"cal_incalbill", "cal_outcalbill", "cal_initbill"});
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(qf);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setOrderBy("dentityid");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        doClick(key);
    }

    private void doClick(String key) {
        // Only the source field name key opens the picker; other clicked keys do nothing here.
        if (COLNAME_SOURCEFIELDNAME.equals(key)) {//选择源单字段的选字段按钮逻辑
            Object sourcebill = getModel().getValue(F7_SOURCEBILL);
            if(sourcebill == null){
                // Throwing a business exception shows the message and stops before any dialog
                // opens.
                throw new KDBizException(ResManager.loadKDString("请先选择源单", "CalBillRulePlugin_0",
                        "fi-cal-formplugin", new Object[0]));
            }
            /** 在选字段对话框中只能选择与业务单字段属性一致的源单字段 */
            int row = getModel().getEntryCurrentRowIndex(ENTRYNAME_FIELDMAP);

            // Both types are looked up by the number of the selected bills; if either bill is
            // unset the click does nothing.
            MainEntityType calMainType = getCalMainType();
            MainEntityType srcEntityType = getSrcEntityType();
            if (srcEntityType == null || calMainType == null) {
                return;
            }

            String calFieldValue = (String)getModel().getValue(COLNAME_CALFIELD, row);
            // The current row's business field key must name a property of the business bill, or
            // no dialog opens.
            IDataEntityProperty calProperty = calMainType.findProperty(calFieldValue);
            if (calProperty == null) {
                return;
            }

            // Passing the business property as the third argument narrows the tree, and
            // setIncludePKField lets the primary key field be chosen as well.
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, null, calProperty);
            parameter.setIncludePKField(true);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter[] {parameter});

            // The control key becomes the callback action id, which closedCallBack matches to
            // route the result.
            showSelectFieldForm(srcBillNode, COLNAME_SOURCEFIELDNAME );

        }
    }

    /**
     * Returns null when no business bill is selected; otherwise resolves the bill's metadata from
     * its number.
     */
    private MainEntityType getCalMainType() {
        DynamicObject calBill = getModel().getDataEntity().getDynamicObject(F7_CALBILL);
        if (calBill == null) {
            return null;
        }

        String calEntityTypeNumber = calBill.getString("number");
        return EntityMetadataCache.getDataEntityType(calEntityTypeNumber);
    }

    private MainEntityType getSrcEntityType() {
        DynamicObject sourceBill = getModel().getDataEntity().getDynamicObject(F7_SOURCEBILL);
        if (sourceBill == null) {
            return null;
        }

        String srcEntityTypeNumber = sourceBill.getString("number");
        return EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
    }

    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // The picker form receives the field tree as JSON in the treenodes custom parameter and
        // opens modally.
        showParameter.setFormId("cal_bd_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the key given to CloseCallBack in showSelectFieldForm, so only results
        // from the source field picker are handled.
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (COLNAME_SOURCEFIELDNAME.equals(sourceFldKey)) {
            MainEntityType mainType = getSrcEntityType();
            // The return data is expected to be the chosen source property name as a String.
            receiveSelectField(mainType, (String)returnData, ENTRYNAME_FIELDMAP, COLNAME_SOURCEFIELDNAME);
        }
    }

    private void receiveSelectField(MainEntityType mainType, String returnPropName, String entityKey, String descFldKey) {
        // A blank result leaves the row unchanged.
        if (StringUtils.isBlank(returnPropName)) {
            return;
        }
        // The full caption is built from the source bill type and the property name; key and
        // caption both go into the current fieldmap row.
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        int row = getModel().getEntryCurrentRowIndex(entityKey);
        getModel().setValue(COLNAME_SOURCEFIELD, returnPropName, row);
        getModel().setValue(descFldKey, fieldCaption, row);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        // The current row is read before the operation key is checked but is used only by clear.
        int row = getModel().getEntryCurrentRowIndex(ENTRYNAME_FIELDMAP);
        /**
         * 删除源字段相关值
         */
        if ("clear".equals(key)) {
            // Clear empties both the source field key and its caption on the current row.
            getModel().setValue(COLNAME_SOURCEFIELD, "", row);
            getModel().setValue(COLNAME_SOURCEFIELDNAME, "", row);
        }

        if ("save".equals(key)) {
            // The filter is serialized before the save proceeds, so the stored condition matches
            // what the grid shows.
            beforeSave();
        }

        if ("reloadcalbill".equals(key)) {
            reloadCalBill();
        }
    }

    /**
     * Merges the entry with the business bill's current fields instead of rebuilding it, so
     * existing source mappings survive. Example: rows for A, B and X with bill fields now A, B and
     * C keep A and B, add a row for C and delete X.
     */
    private void reloadCalBill() {
        //单据名称
        DynamicObject calBill = getModel().getDataEntity().getDynamicObject(F7_CALBILL);
        if (calBill == null) {
            return;
        }


        //把分录中已有的业务单字段装入集合
        Set<String> oldCalFieldSet = new HashSet<String>(32);
        // Names are collected before any row is added, so rows created below are not counted as
        // old.
        DynamicObjectCollection coll = getModel().getEntryEntity(ENTRYNAME_FIELDMAP);
        for (int i = 0; i < coll.size(); i++) {
            oldCalFieldSet.add((String)coll.get(i).get(COLNAME_CALFIELD));
        }

        //获取单据模型
        String calEntityTypeNumber = calBill.getString("number");
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(calEntityTypeNumber);

        // Rows are created and removed between beginInit and endInit, and the entry grid is
        // refreshed explicitly with updateView afterwards.
        getModel().beginInit();
        //遍历单据所有字段
        Set<String> allCalFieldSet = new HashSet<String>(16);
        // Header and entry entities are all walked and fields are matched by name alone, so a name
        // found in two entities gives two new rows.
        for (EntityType entityType : calEntityType.getAllEntities().values()) {
            for (IDataEntityProperty property : entityType.getFields().values()) {
                DynamicProperty prop = (DynamicProperty)property;
                if (getUnShowFieldSet().contains(prop.getName()))
                    continue;
                //如果分录中不包含业务单字段则创建字段映射分录
                if (!oldCalFieldSet.contains(prop.getName())) {
                    int row = getModel().createNewEntryRow(ENTRYNAME_FIELDMAP);
                    // The caption column gets the property's full caption and the key column gets
                    // its plain name.
                    getModel().setValue(COLNAME_CALFIELDNAME, EntityParseHelper.buildPropFullCaption(property), row);
                    getModel().setValue(COLNAME_CALFIELD, prop.getName(), row);
                }
                //把所有业务字段放入集合
                allCalFieldSet.add(prop.getName());
            }

        }

        //对比分录中是否存在上一次与该次的单据字段不一致，若存在删除
        for (String oldField : oldCalFieldSet) {
            // Rows whose business field no longer exists on the bill, or that have none, are removed,
            // from the last row back so a deletion does not shift the rows still to be checked.
            if (!allCalFieldSet.contains(oldField)) {
                for (int i = coll.size() - 1; i >= 0; i--) {
                    if (Objects.equals(coll.get(i).get(COLNAME_CALFIELD), oldField)) {
                        getModel().deleteEntryRow(ENTRYNAME_FIELDMAP, i);
                    }
                }
            }
        }
        getModel().endInit();
        getView().updateView(ENTRYNAME_FIELDMAP);
    }

    /**
     * The condition is written straight onto the data entity field filter_tag as JSON.
     */
    private void beforeSave() {
        //从过滤组件获取条件描述对象
        FilterGrid filterGrid = this.getView().getControl(FILTERNAME_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        //将序列化对象设置到实体
        getModel().getDataEntity().set("filter_tag", filterString);
    }

    /**
     * The grid is enabled first and disabled again when no source bill is chosen; otherwise its
     * entity number and filter columns come from the source bill's metadata.
     */
    public void fillFilterGridFields() {
        MainEntityType srcMainType = getSrcEntityType();
        getView().setEnable(Boolean.TRUE, new String[] {FILTERNAME_FILTERGRID});
        if (srcMainType == null) {
            getView().setEnable(Boolean.FALSE, new String[] {FILTERNAME_FILTERGRID});
            return;
        }
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
        FilterGrid filterGrid = this.getView().getControl(FILTERNAME_FILTERGRID);
        filterGrid.setEntityNumber(srcMainType.getName());
        filterGrid.setFilterColumns(cols);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Restores the condition saved by beforeSave; a blank value leaves the grid as
        // beforeBindData reset it.
        String filter = (String)getModel().getDataEntity().get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl(FILTERNAME_FILTERGRID);
            filterGrid.SetValue(filterCondition);
        }

        //绑定名称字段
        DynamicObject calbillentity = (DynamicObject)getModel().getDataEntity().get(F7_CALBILL);
        DynamicObject sourcebillentity = (DynamicObject)getModel().getDataEntity().get(F7_SOURCEBILL);
        if (calbillentity != null) {
            // Fills the caption column of each row from its stored key, using the bill's id.
            EntityParseHelper.bindColNames(getModel(), ENTRYNAME_FIELDMAP, calbillentity.getString("id"), COLNAME_CALFIELD, COLNAME_CALFIELDNAME);
        }
        if (sourcebillentity != null) {
            EntityParseHelper.bindColNames(getModel(), ENTRYNAME_FIELDMAP, sourcebillentity.getString("id"), COLNAME_SOURCEFIELD, COLNAME_SOURCEFIELDNAME);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clears any previous condition and loads columns before data binding, so afterBindData
        // can apply the stored condition to a grid of the right bill.
        FilterGrid filterGrid = this.getView().getControl(FILTERNAME_FILTERGRID);
        filterGrid.SetValue(new FilterCondition());
        fillFilterGridFields();
    }

    private void srcBillChanged() {
        // The stored condition belongs to the previous source bill, so it is dropped.
        getModel().getDataEntity().set("filter_tag", null);
        // The grid is reset and given the new bill's columns too, or the next save would write the
        // old bill's condition back.
        ((FilterGrid)this.getView().getControl(FILTERNAME_FILTERGRID)).SetValue(new FilterCondition());
        fillFilterGridFields();
        int rowCount = getModel().getEntryRowCount(ENTRYNAME_FIELDMAP);
        // Every row's source key and caption are cleared, since they named fields of the previous
        // source bill.
        for (int i = 0; i < rowCount; i++) {
            getModel().setValue(COLNAME_SOURCEFIELD, "", i);
            getModel().setValue(COLNAME_SOURCEFIELDNAME, "", i);
        }
        getView().updateView();
    }

    private void calBillChanged() {
        //单据名称
        DynamicObject calBill = getModel().getDataEntity().getDynamicObject(F7_CALBILL);
        // All rows are deleted first, so clearing the business bill leaves the entry empty.
        getModel().deleteEntryData(ENTRYNAME_FIELDMAP);
        if (calBill == null) {
            return;
        }
        //获取单据模型
        String calEntityTypeNumber = calBill.getString("number");
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(calEntityTypeNumber);
        getModel().beginInit();
        // Every field of every entity gets a new row except the excluded names; unlike
        // reloadCalBill, no existing mapping is kept.
        for (EntityType entityType : calEntityType.getAllEntities().values()) {
            for (IDataEntityProperty property : entityType.getFields().values()) {
                DynamicProperty prop = (DynamicProperty)property;
                if (getUnShowFieldSet().contains(prop.getName()))
                    continue;
                int row = getModel().createNewEntryRow(ENTRYNAME_FIELDMAP);
                getModel().setValue(COLNAME_CALFIELDNAME, EntityParseHelper.buildPropFullCaption(property), row);
                getModel().setValue(COLNAME_CALFIELD, prop.getName(), row);
            }
        }
        getModel().endInit();
        getView().updateView(ENTRYNAME_FIELDMAP);
    }

    /**
     * Builds a fresh set from unShowCalFields on each call; the loops call it once per field.
     */
    private Set<String> getUnShowFieldSet() {
        Set<String> set = new HashSet<String>(64);
        for (String field : unShowCalFields) {
            set.add(field);
        }
        return set;
    }

    private void sourceFieldNameChanged() {
        // Called without a row index, unlike the other entry updates here.
        getModel().setValue(COLNAME_SOURCEFIELD, "");
    }
}
