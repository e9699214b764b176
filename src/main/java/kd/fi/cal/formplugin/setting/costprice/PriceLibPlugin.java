/*
 * Edits a grid named entry of price categories, where each row has a business object, a detail
 * flag, a code and a formula. The formula is kept twice: the raw expression in priceexp_tag and
 * readable text in pricetranexpr. Clicking the formula field opens a modal cal_expression form
 * with the row's formula and a field tree of its entity, and the close callback writes the result
 * back. After binding, each row's readable text is rebuilt by swapping field keys for localized
 * names. Deleting rows, editing a code or changing the business object is refused while a
 * cal_pricescheme record uses the code, and edited codes are checked against other rows for
 * duplicates.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.EntityParseHelper;

public class PriceLibPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(PriceLibPlugin.class);
    /**
     * Used as the display field key, the click listener key and the close callback action id, so
     * all three must stay equal.
     */
    private static final String PRICE ="pricetranexpr"; //取价公式显示
    /**
     * Character class of + - * / ( ) and whitespace. Splitting "a + b" on it gives "a", "", "",
     * "b", so callers must skip the empty tokens.
     */
    private static final String op ="[\\+\\-\\*\\/\\(\\)\\s]";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The row is read when the modal closes, so the result lands on whichever row is current
        // then.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (PRICE.equals(actionId)) {
            if (returnData != null) {
                // The return data must be a JSON string of a CRFormula, since it is cast to String
                // and then deserialized.
                CRFormula formula = SerializationUtils.fromJsonString((String) returnData, CRFormula.class);
                // The raw expression goes to the hidden tag field and the description to the
                // visible field, matching how doAmountFormulaClick seeds the modal.
                this.getModel().setValue("priceexp_tag",formula.getExpression(),rowIndex);
                this.getModel().setValue(PRICE,formula.getExprDesc(),rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Any exception in any row, such as an unknown entity number or an empty expression, is
        // logged below and ends processing of the rows after it.
        try {
            // 动态公式显示
            int entryRowCount = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < entryRowCount; ++i) {
                DynamicObject dy = (DynamicObject) this.getModel().getValue("entityobject",i);
                if (dy != null){
                    String number = dy.getString("number");
                    boolean isDetail =(Boolean)this.getModel().getValue("isdetail", i);
                    // Detail rows of cost records, their subentity and balances are mapped to the
                    // detail entities, so fields are looked up in the detail entity.
                    // doAmountFormulaClick applies the same mapping.
                    if (isDetail && ("cal_costrecord".equals(number) || "cal_costrecord_subentity".equals(number))) {
                        number = "cal_costrecord_detail";
                    }
                    if (isDetail && "cal_balance".equals(number)) {
                        number = "cal_balance_detail";
                    }
                    MainEntityType entity = MetadataServiceHelper.getDataEntityType(number);
                    Map<String, IDataEntityProperty> allFields = entity.getAllFields();
                    String expr = (String) this.getModel().getValue("priceexp_tag", i);
                    // Tokens are field keys or literals. A token that is not a field of the entity
                    // is left unchanged in the text.
                    String[] split = expr.split(op);
                    for (String fl : split) {
                        if (StringUtils.isNotEmpty(fl)) {
                            IDataEntityProperty f = allFields.get(fl);
                            if (f != null) {
                                String name = f.getDisplayName().getLocaleValue();
                                if (StringUtils.isNotEmpty(name)) {
                                    // Matches the key only as a whole operand: at the start before
                                    // an operator, paren or space, between such characters, after
                                    // one at the end, or as the whole string. For example, with
                                    // qty named Quantity, "qty*price" becomes "Quantity*price",
                                    // while the qty inside "myqty" is not matched.
                                    String reg = "^aa(?=[\\)*\\+\\-\\*\\/\\s*])|(?<=[(\\+\\-\\*\\/\\s*])aa(?=[\\)*\\+\\-\\*\\/\\s*])|(?<=[\\+\\-\\*\\/\\s*])aa$|^aa$";  //用于匹配公式中的变量
                                    String r = reg.replace("aa", fl);
                                    // Replacements accumulate in expr, so later keys are matched
                                    // against text where earlier keys are already replaced.
                                    expr = expr.replaceAll(r, name);
                                }
                                // Written after each matched field, so the last write holds every
                                // replacement. A row with no matching field keeps its stored
                                // display text.
                                this.getModel().setValue(PRICE,expr,i);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            log.error(exception);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the formula field is registered for clicks in registerListener.
        if (PRICE.equals(key)) {
            this.doAmountFormulaClick(evt);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        //删除行时，判断是否被其他地方引用
        if("deleteentry".equals(key)) {
            AbstractGrid grid = this.getView().getControl("entry");
            // Selected rows come from the grid state, and the codes of those rows are collected
            // next.
            int[] selectRowIndex = grid.getEntryState().getSelectedRows();
            //获取选中行的编码
            Set<String> pricenums = new HashSet<>(16);
            for (int i : selectRowIndex) {
                String pricenum = (String) this.getModel().getValue("pricenum", i);
                if (StringUtils.isNotEmpty(pricenum)) {
                    pricenums.add(pricenum);
                }
            }
            // If no selected row has a code, no query runs and the delete proceeds.
            if (pricenums.isEmpty()) {
                return;
            }
            // A scheme uses a code when any of its entries names it as the source or the
            // destination price.
            QFilter qFilter = new QFilter("entry.srcprice", "in", pricenums);
            qFilter.or("entry.destprice", "in", pricenums);
            Set<String> schemeNums = new HashSet<>(16);  //成本取价配置编码集合
            DataSet priceSchemeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_pricescheme",
                    "number,entry.srcprice,entry.destprice", qFilter.toArray(), null);
            // Try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = priceSchemeDataSet) {
                for (Row row : dataSet) {
                    String schemeNum = row.getString("number");
                    if (StringUtils.isNotEmpty(schemeNum)) {
                        schemeNums.add(schemeNum);
                    }
                }
            }
            if (!schemeNums.isEmpty()) {
                String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该单价类别，不允许删除。", "PriceLibPlugin_1", "fi-cal-formplugin", new Object[0]), String.join(",", schemeNums));
                // The exception leaves the handler before the delete runs, and the message lists
                // each referencing scheme code once.
                throw new KDBizException(msg);
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent event){
        super.beforeFieldPostBack(event);
        Object source = event.getSource();
        // Only text-edit fields are checked. For the code field, the model still holds the old
        // value here.
        if(!(source instanceof TextEdit)) return;
        TextEdit textEdit = (TextEdit) source;
        String key = textEdit.getFieldKey();
        if("pricenum".equals(key)) {
            int rowIndex = event.getRowIndex();
            String oldvalue = (String) this.getModel().getValue("pricenum",rowIndex);
            String newvalue = (String) event.getValue();
            //编号被修改时，校验是否被引用
            if (StringUtils.isNotEmpty(oldvalue)) {
                QFilter qFilter = new QFilter("entry.srcprice", "=", oldvalue);
                qFilter.or("entry.destprice", "=", oldvalue);
                Set<String> schemeNums = new HashSet<>(16);  //成本取价配置编码集合
                DataSet priceSchemeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_pricescheme",
                        "number,entry.srcprice,entry.destprice", qFilter.toArray(), null);
                try (DataSet dataSet = priceSchemeDataSet) {
                    for (Row row : dataSet) {
                        String schemeNum = row.getString("number");
                        if (StringUtils.isNotEmpty(schemeNum)) {
                            schemeNums.add(schemeNum);
                        }
                    }
                }
                if (!schemeNums.isEmpty()) {
                    // Cancelling keeps the posted value out of the model, and updateView redraws
                    // the stored code. The duplicate check below still runs.
                    event.setCancel(true);
                    this.getView().updateView("pricenum", rowIndex);
                    String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该单价类别，不允许修改编码。", "PriceLibPlugin_2", "fi-cal-formplugin", new Object[0]), String.join(",", schemeNums));
                    this.getView().showTipNotification(msg);
                }
            }

            //编码被修改后，校验编码是否重复
            if(StringUtils.isNotEmpty(newvalue)) {
                // Codes are compared with String.equals, so the match is exact and case-sensitive.
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
                // Every other row is compared, in order, and the first clash is reported. seq is
                // 1-based, so the edited index 2 is the row with seq 3, which is skipped.
                for (DynamicObject dynamicObject : entry) {
                    int seq = dynamicObject.getInt("seq") - 1;
                    String pricenum = dynamicObject.getString("pricenum");
                    if(rowIndex == seq) {
                        continue;
                    }
                    // Other rows with an empty code never match, because newvalue is non-empty
                    // here.
                    if(newvalue.equals(pricenum)) {
                        event.setCancel(true);
                        this.getView().updateView("pricenum", rowIndex);
                        // Shows seq + 1, which is the 1-based row number of the clashing row.
                        String msg = MessageFormat.format(ResManager.loadKDString("该单价类别与第{0}行的单价类别编码重复，请修改。", "PriceLibPlugin_3", "fi-cal-formplugin", new Object[0]), seq + 1);
                        this.getView().showTipNotification(msg);
                        // Stops at the first clash, so only one row number is reported.
                        break;
                    }
                }
            }
        }
    }

    // 计价公式参数
    private void doAmountFormulaClick(EventObject evt) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_expression");
        // The current row supplies the business object and the formula that seed the modal.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject dy = (DynamicObject) this.getModel().getValue("entityobject",rowIndex);
        if (dy != null) {
            String number = dy.getString("number");
            boolean isDetail = (Boolean) this.getModel().getValue("isdetail");
            if (isDetail && ("cal_costrecord".equals(number) || "cal_costrecord_subentity".equals(number))) {
                number = "cal_costrecord_detail";
            }
            if (isDetail && "cal_balance".equals(number)) {
                number = "cal_balance_detail";
            }
            // The resolved entity is turned into a field tree that includes the primary key field.
            // The tree is serialized to JSON for the modal's treenodes parameter.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
            BillTreeBuildParameter billTreeBuildParameter = new BillTreeBuildParameter(mainEntityType);
            billTreeBuildParameter.setIncludePKField(true);
            TreeNode rootTreeNode = EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter[]{billTreeBuildParameter});
            String billTreeNodes = SerializationUtils.toJsonString(rootTreeNode);


            CRFormula formula = new CRFormula();
            // The current raw expression and display text are passed in, so the modal opens
            // showing the row's existing formula.
            formula.setExpression((String) this.getModel().getValue("priceexp_tag",rowIndex));
            formula.setExprTran((String) this.getModel().getValue(PRICE,rowIndex));
            String str = SerializationUtils.toJsonString(formula);
            showParameter.getCustomParams().put("formula", str);
            showParameter.getCustomParams().put("treenodes", billTreeNodes);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id PRICE routes the modal's return data to closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, PRICE);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
            return;
        }
        // Reached only when the row has no business object, so the modal is not opened.
        throw new KDBizException(ResManager.loadKDString("请选择业务对象。", "PriceLibPlugin_0", "fi-cal-formplugin", new Object[0]));
    }


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(PRICE);
        // Clicks on items of this toolbar reach beforeItemClick, which guards deleteentry.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     *监听属性改变事件。此处是判断entityobject是否修改，修改后判断单价类别编码是否被其他地方引用，引用则报错
     * 不允许修改业务对象。
     * @param event the PropertyChangedArgs object containing details of the event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String key = event.getProperty().getName();
        if("entityobject".equals(key)) {
           // Only changes to the business object field are checked.
           entityObjectChanged(event);
        }
    }

    private void entityObjectChanged(PropertyChangedArgs event) {
        // Only the first change in the set gives the row, so the check covers one row.
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        String priceNum = (String) this.getModel().getValue("pricenum",rowIndex);
        QFilter qFilter = new QFilter("entry.srcprice", "=", priceNum);
        qFilter.or("entry.destprice", "=", priceNum);
        // Unlike the other checks, scheme numbers are added without an empty check. Any result at
        // all raises the error below.
        DynamicObjectCollection priceSchemes = QueryServiceHelper.query("cal_pricescheme","number",qFilter.toArray());
        Set<String> priceSchemeNums = new HashSet<>(16);
        for (DynamicObject priceScheme : priceSchemes) {
            priceSchemeNums.add(priceScheme.getString("number"));
        }
        if(!priceSchemeNums.isEmpty()) {
            String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该单价类别，不允许修改业务对象。", "PriceLibPlugin_4", "fi-cal-formplugin", new Object[0]), String.join(",", priceSchemeNums));
            throw new KDBizException(msg);
        }
    }


}
