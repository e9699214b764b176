/*
 * Form plugin for a settings page that maps a chosen dimension field (calfield) to a field on each
 * row's bill type. Clicking the bill field cell builds a tree of that bill type's fields and opens
 * a modal selector. The close callback writes the chosen property key into billfield and its full
 * caption into billfieldname on the current row. afterBindData fills the calfield combo from the
 * shared setting's dimension columns and turns stored keys into captions. After a failed save,
 * duplicate-group errors get the dimension's display name inserted into their message.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.EntityParseHelper;

/**
 * 参数设置-配置单据字段映射
 */
public class FieldMapConfigPlugin extends AbstractFormPlugin {
    private static final String ENTRY_KEY = "entryentity";
    /**
     * Serves as the clickable control key, the caption column, and the callback action id that
     * links showSelectFieldForm to closedCallBack.
     */
    private static final String BILLFIELDNAME = "billfieldname";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the caption field gets a click listener, so click and doClick only ever see this
        // key.
        this.addClickListeners(BILLFIELDNAME);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        this.doClick(source.getKey());
    }

    /**
     * The checks run in a fixed order. A row without a bill type throws, and missing bill metadata
     * returns quietly. An empty calfield throws. A calfield absent from the balance entity
     * returns, except bookdate, which goes on with a null property.
     */
    private void doClick(String key) {
        if (BILLFIELDNAME.equals(key)) {
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
            MainEntityType billEntityType = this.getBillEntityType(row);

            // The balance entity is chosen by the balance model in use, so calfield is checked
            // against cal_bal or cal_balance.
            String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
            MainEntityType balanceEntityType = EntityMetadataCache.getDataEntityType(balanceEntity);
            // 单据元数据不存在时直接退出
            if(billEntityType == null){
                return;
            }
            String calFieldValue= (String) this.getModel().getValue("calfield");
            if (StringUtils.isEmpty(calFieldValue)) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择维度字段。", "FieldMapConfigPlugin_1", "fi-cal-formplugin", new Object[0]));

            }
            IDataEntityProperty calProperty = balanceEntityType.findProperty(calFieldValue);

            if(calProperty == null && !"bookdate".equals(calFieldValue)){
                return;
            }

            // The tree builder receives the bill metadata and the balance property, which is null
            // when bookdate was chosen. The primary key flag is set on the parameter before
            // building.
            BillTreeBuildParameter parameter =new BillTreeBuildParameter(billEntityType,null,calProperty);
            parameter.setIncludePKField(true);
            TreeNode srcBillNode=EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, BILLFIELDNAME);
        }
    }

    /**
     * Reads the billtype base data on the given row and throws when it is empty, then loads
     * metadata by its number. transformLanguage instead loads it by id through
     * MetadataServiceHelper.
     */
    private MainEntityType getBillEntityType(int row) {
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", row);

        if(billType == null){
            throw new KDBizException(ResManager.loadKDString("请选择单据类型。", "FieldMapConfigPlugin_0", "fi-cal-formplugin", new Object[0]));

        }
        String billEntityTypeNumber = billType.getString("number");
        return EntityMetadataCache.getDataEntityType(billEntityTypeNumber);
    }

    /**
     * 显示选择字段界面。
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_bd_selectfield");
        // The tree goes to the selector as JSON under "treenodes". The callback id sourceCtrlKey
        // comes back as the action id in closedCallBack.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only selector results for this field are handled, and a cancelled selector (null data)
        // changes nothing. The return data is cast to String as a property name.
        if (BILLFIELDNAME.equals(sourceFldKey) && returnData != null) {
            // 明细表格选中的行
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
            MainEntityType mainType = this.getBillEntityType(row);
            receiveSelectField(mainType, (String) returnData, ENTRY_KEY, BILLFIELDNAME);
        }
    }

    /**
     * A blank name is ignored. The key is written to billfield before the caption. If
     * propertyChanged fires for these sets, a non-empty caption keeps billfield, while an empty
     * caption clears it again.
     */
    private void receiveSelectField(MainEntityType mainType, String returnPropName, String entityKey, String descFldKey) {

        // 单据字段
        if (StringUtils.isBlank(returnPropName)) {
            return;
        }
        // 设置单据字段名称
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        int row = this.getModel().getEntryCurrentRowIndex(entityKey);
        this.getModel().setValue("billfield", returnPropName,row);
        this.getModel().setValue(descFldKey, fieldCaption, row);
    }






    @Override
    public void afterBindData(EventObject e) {

        DynamicObject setting = CommonSettingHelper.getSettingObj();
        String dividebasis = setting.getString("dividebasiscols");
        String caldimension = setting.getString("caldimensioncols");
        // Union of both comma-separated setting columns. Duplicates collapse, so "a,b" and "b,c"
        // give {a,b,c}, and material is added after.
        Set<String> dimField = new HashSet<>(16);
        if (StringUtils.isNotEmpty(dividebasis)) {
            String[] divs = dividebasis.split(",");
            for (String div : divs) {
                dimField.add(div);
            }
        }
        if (StringUtils.isNotEmpty(caldimension)) {
            String[] calDims = caldimension.split(",");
            for (String calDim : calDims) {
                dimField.add(calDim);
            }
        }
        // material 始终作为维度字段
        dimField.add("material");
        List<ComboItem> calFields=new ArrayList<>(16);
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        // Only base data and text properties become options. Header properties come first, then
        // those of the "entry" entity, each in metadata order.
        for (IDataEntityProperty pro:entitytype.getProperties()){
            if(!(pro instanceof BasedataProp) && !(pro instanceof TextProp)){
                continue;
            }

            String name=pro.getName();
            LocaleString displayName = pro.getDisplayName();
            if(dimField.contains(name)) {
                calFields.add(new ComboItem(displayName,name));
            }
        }
        for(IDataEntityProperty pro:entitytype.getAllEntities().get("entry").getProperties()){
            if(!(pro instanceof BasedataProp) && !(pro instanceof TextProp)){
                continue;
            }
            String name=pro.getName();
            LocaleString displayName = pro.getDisplayName();
            if(dimField.contains(name)) {
                calFields.add(new ComboItem(displayName,name));
            }
        }

        // bookdate is always appended last, whatever the settings hold, using the header
        // property's display name.
        calFields.add(new ComboItem(entitytype.getProperties().get("bookdate").getDisplayName(), "bookdate"));
        ((ComboEdit) this.getControl("calfield")).setComboItems(calFields);
        // Runs after the combo is filled, so stored keys are shown as captions on first display.
        transformLanguage();

    }

    /**
     * 需要将配置存储的字段id转换为名称显示
     */
    private void transformLanguage() {
        // A row keeps its existing caption unless it has a bill type, a non-empty billfield, found
        // metadata and a non-empty caption.
        int count = this.getModel().getEntryRowCount(ENTRY_KEY);
        for (int i = 0; i < count; i++) {
            if (this.getModel().getValue("billtype", i)!=null){
                String billType = ((DynamicObject) this.getModel().getValue("billtype", i)).getString("id");
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billType);
                String field= (String) this.getModel().getValue("billfield",i);
                if(StringUtils.isNotEmpty(field) && entityType != null) {
                    String fullCaption = EntityParseHelper.buildPropFullCaption(entityType, field);
                    if(StringUtils.isNotEmpty(fullCaption)) {
                        this.getModel().setValue(BILLFIELDNAME, fullCaption, i);
                    }
                }
            }
        }
        // Clears the dirty flag so these display-only caption writes do not count as user edits.
        this.getModel().setDataChanged(false);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if("billtype".equals(propertyName)){
            // Changing the bill type clears the caption. Through the branch below, an empty
            // caption then clears the stored billfield key.
            this.getModel().setValue(BILLFIELDNAME,"");
        }else if(BILLFIELDNAME.equals(propertyName)){
            if("".equals(this.getModel().getValue(BILLFIELDNAME))){
                this.getModel().setValue("billfield","");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only save results are rewritten; other operations pass through.
        if("save".equals(e.getOperateKey())){
            replaceUniqueValidateInfo(e);
        }


    }

    private void replaceUniqueValidateInfo(AfterDoOperationEventArgs e) {
        String calFieldValue= (String) this.getModel().getValue("calfield");
        // Nothing is rewritten when the save succeeded or no dimension is chosen, since there is
        // no name to insert.
        if(e.getOperationResult().isSuccess()||StringUtils.isEmpty(calFieldValue)){
            return;
        }
        ValidateResultCollection validateResult = e.getOperationResult().getValidateResult();
        List<ValidateResult> results = validateResult.getValidateErrors();
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        for(ValidateResult result:results){
            // Only group-field uniqueness errors carry the empty quote pair that gets filled here.
            if(!(result instanceof GroupFieldsUniqueValidateResult)){
                continue;
            }

            List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
            for(OperateErrorInfo errorInfo:errorInfos){
                String format = "“%s”";
                // The name comes from cal_costrecord_subentity, not the balance entity that
                // doClick checks.
                IDataEntityProperty property = entitytype.findProperty(calFieldValue);
                // Each empty “” pair becomes the display name in quotes; for a dimension whose
                // display name is X, “” turns into “X”.
                String msg = errorInfo.getMessage().replace("“”",
                        String.format(format, property.getDisplayName().getLocaleValue()));
                errorInfo.setMessage(msg);
            }

        }


    }

}
