/*
 * Backs a quick-add dialog that creates one cost calculation policy (cal_bd_calpolicy) from the
 * record chosen in the glaccount field. Picking that record copies its number into the number
 * field, and opening its selector first checks the user's permission on gl_accountbook. The OK
 * button checks that neither the number nor the name is already in use, builds the policy from the
 * chosen record and the form fields, and saves it through the standard save operation. Only a save
 * with no failure and no error info returns "btnok" to the parent and closes the dialog; Cancel
 * just closes it.
 */
package kd.fi.cal.formplugin.setting;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PermissionHelper;

public class CalPolicyQuickAddition extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both buttons must be registered here for click to receive them, and registering
        // glaccount routes its selector opening to beforeF7Select.
        this.addClickListeners("btnok","btncancel");
        this.addF7Listener(this, new String[]{"glaccount"});
    }

    /**
     * 字段值更改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("glaccount".equals(key)) {
            IDataModel model = this.getModel();
            // Number is cleared before the null check, so emptying glaccount also empties number
            // instead of leaving the old account's number behind.
            model.setValue("number", "");
            if(model.getValue("glaccount") == null){
                return;
            }
            DynamicObject glaccount = (DynamicObject) model.getValue("glaccount");
            String accountNum = glaccount.getString("number");
            model.setValue("number", accountNum);
        }
    }


    /**
     * Names with no matching control on the form are skipped silently, so passing an unknown key
     * does nothing.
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
     * 点击事件
     *
     * @param evt this event object
     *            {@link EventObject#getSource()}
     */
    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            if ("btncancel".equals(((Button)evt.getSource()).getKey())) {
                this.getView().close();
            }else if ("btnok".equals(((Button)evt.getSource()).getKey())) {
                // doValidate returns null when there is no clash, so a non-empty message means a
                // duplicate number or name and stops the save before any record is built.
                String valMsg = doValidate();
                if(!StringUtils.isEmpty(valMsg)){
                    this.getView().showTipNotification(valMsg);
                    return;
                }
                DynamicObject policyInfo = BusinessDataServiceHelper.newDynamicObject("cal_bd_calpolicy");
                policyInfo.set("number",(String)this.getModel().getValue("number"));
                // Name is set through its property object from the entity metadata because the
                // form value is a locale value (cast to OrmLocaleValue in doValidate), not a plain
                // string.
                IDataEntityProperty nameProperty = MetadataServiceHelper.getDataEntityType("cal_bd_calpolicy").getAllFields().get("name");
                policyInfo.set(nameProperty, this.getModel().getValue("name"));
                DynamicObject glAccountDym = (DynamicObject)this.getModel().getValue("glaccount");
                // The accounting table, exchange-rate table, period type and base currency ids are
                // all copied from objects related to the chosen glaccount record.
                policyInfo.set("accounttable_id", glAccountDym.getDynamicObject("accounttable").getLong("id"));
                policyInfo.set("exratetable_id",glAccountDym.getDynamicObject("exratetable").getLong("id"));
                policyInfo.set("periodtype_id",glAccountDym.getDynamicObject("periodtype").getLong("id"));
                policyInfo.set("currency_id",glAccountDym.getDynamicObject("basecurrency").getLong("id"));
                // Convert mode, enable flag and status are fixed values for every quickly added
                // policy, whatever the form holds.
                policyInfo.set("convertmode","A");
                policyInfo.set("enable","1");
                policyInfo.set("status","C");
                Date date = TimeServiceHelper.now();
                policyInfo.set("createtime",date);
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                policyInfo.set("creator_id",userId);
                policyInfo.set("calbycostelement",(Boolean)this.getModel().getValue("calbycostelement"));
                policyInfo.set("supporttaxamt",(Boolean)this.getModel().getValue("supporttaxamt"));
                //保存成本计算策略
                OperateOption option = OperateOption.create();
                // This option variable is passed along with the save operation.
                option.setVariableValue("ishasright", "true");
                OperationResult result = OperationServiceHelper.executeOperate("save", "cal_bd_calpolicy",
                        new DynamicObject[]{policyInfo}, option);
                // A failed save with an empty message does not return here. It falls through to
                // the error list below, which also stops a failed save that carries no message.
                if(!result.isSuccess()){
                    //返回操作信息
                    String errMsg= result.getMessage();
                    if(!StringUtils.isEmpty(errMsg)){
                        this.getView().showErrorNotification(errMsg );
                        return;
                    }
                }
                //获取操作信息
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                // Any error or validation info blocks closing even when the save reports success,
                // and a failed save reaches here even if its error list is empty.
                if(!errors.isEmpty() || !result.isSuccess()){
                    StringBuilder msg = new StringBuilder();
                   for(IOperateInfo error: errors){
                       // Each info is cast to OperateInfo to read its message; the messages are
                       // joined one per line.
                       OperateInfo operror = (OperateInfo)error;
                       msg.append(operror.getMessage()).append('\n');
                   }
                    this.getView().showErrorNotification(msg.toString());
                    return;
                }
                // Passing "btnok" back lets the parent tell a confirmed save apart from a plain
                // close.
                this.getView().returnDataToParent("btnok");
                this.getView().close();
            }
        }
    }

    //校验
    private String doValidate() {
        String number=(String)getModel().getValue("number");
        String name = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
        // Number and name are joined with OR so one query finds clashes on either; for number P01
        // and name Std, a stored row P01/Other sets only isSameNum.
        QFilter q = new QFilter("number","=",number);
        q.or("name", "=", name);
        boolean isSameNum=false;
        boolean isSameName=false;
        DataSet calPolicyDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calpolicy", "number,name", q.toArray(), null);
        for (Row row : calPolicyDs
        ) {
            String policyNum = row.getString("number");
            String policyName = row.getString("name");
            // Every returned row is checked against both values, because one row may match on
            // number, name or both.
            if (policyNum.equals(number)){
                isSameNum=true;
            }
            if (policyName.equals(name)){
                isSameName=true;
            }
        }
        // The data set is closed once the loop has read all rows.
        calPolicyDs.close();
        String tips= null;
        // Both flags set gives one combined message; otherwise the message names the single
        // clashing value, e.g. the number P01.
        if(isSameNum && isSameName){
            tips= ResManager.loadKDString("“编码”、“名称”均已存在。", "CalPolicyQuickAddition_0", "fi-cal-formplugin", new Object[0]);
        }else if(isSameNum){
            tips= String.format(ResManager.loadKDString("“编码” 值 “%1$s” 已存在，请输入其他值。", "CalPolicyQuickAddition_1", "fi-cal-formplugin", new Object[0]),number);
        }else if(isSameName){
            tips= String.format(ResManager.loadKDString("“名称” 值 “%1$s” 已存在，请输入其他值。", "CalPolicyQuickAddition_2", "fi-cal-formplugin", new Object[0]),name);
        }
        return tips;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("glaccount".equals(key)) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The check uses the current user's id against the gl_accountbook entity with this
            // fixed permission item.
            Boolean hasPerm = PermissionHelper.ishasPerm(userId,"gl_accountbook","47150e89000000ac");
            if(!hasPerm){
                // Throwing here stops the selection and shows this message, so a user without the
                // permission cannot pick a glaccount record.
                throw new KDBizException(ResManager.loadKDString("无总账会计账簿的查询权限，不能选择总账会计账簿！", "CalPolicyQuickAddition_3", "fi-cal-formplugin", new Object[0]));
            }
        }
    }
}
