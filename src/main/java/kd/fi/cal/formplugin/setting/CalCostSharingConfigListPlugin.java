/*
 * Handles hyperlink clicks in the cost sharing configuration list, cancelling default navigation
 * and reading the row's targetbill and jumpurl. The quickentrance column opens the target bill's
 * list in a new main tab with filter panels hidden, restricted by setQFilter; any other column
 * opens jumpurl. setQFilter collects wftype ids from three fixed record type groups and adds no
 * restriction when none are found. Otherwise the restriction depends on the target bill, and
 * setCondition turns a query on that bill into an id list.
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalCostSharingConfigListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 取消用户的超链接调转页面的动作。
        args.setCancel(true);
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        // 获取当前行主键
        Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // Loads targetbill and jumpurl of the clicked row by its primary key.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_costsharing_config",
            "targetbill,jumpurl", new QFilter[] {new QFilter("id", "=", primaryKeyValue)});
        String fieldName = args.getFieldName();
        if(fieldName.equals("quickentrance")){
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(dynamicObject.getString("targetbill"));
            listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            setQFilter(listParameter,dynamicObject.getString("targetbill"));
            // 关闭过滤面板
            listParameter.setShowFilter(false);
            // 关闭快速过滤
            listParameter.setShowQuickFilter(false);

            this.getView().showForm(listParameter);
        }else{
            String jumpUrl = dynamicObject.getString("jumpurl");
            this.getView().openUrl(jumpUrl);
        }
    }

    private void setQFilter(ListShowParameter listParameter, String targetBill) {
        // 核销类型编码
        QFilter qFilter =new QFilter("number","in",Sets.newHashSet("FYFTFZ-2211-00000001", "FYFTFZ-2211-00000002", "FYFTFZ-2211-00000003"));
        // Gathers the wftype of every entry row in the matching record type groups.
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalCostSharingConfigListPlugin_setQFilter","msmod_recordtypegroup","entryentity.wftype wftype",new QFilter[]{qFilter},null);
        List<Long> wftTypeIds = new ArrayList<>(16);
        for (Row row : dataSet) {
            wftTypeIds.add(row.getLong("wftype"));
        }
        dataSet.close();
        // With no ids found the target list opens without any added filter.
        if(wftTypeIds.isEmpty()){
            return;
        }
        /* 冲回映射 */
        if("msmod_writeoffmapping".equals(targetBill)){
            // Write-off mapping is narrowed by target object number directly, without the
            // collected ids.
            listParameter.getListFilterParameter().getQFilters().add(new QFilter("targetobj.number","in",Sets.newHashSet("cal_feeshare_newrecord", "cal_sale_feeshare_record")));
        }
        /* 影响类型  */
        if("msmod_writeofftype".equals(targetBill)){
            // Write-off type shows only records whose writeofftype is B.
            setCondition(targetBill, new QFilter("writeofftype", "=", "B"),listParameter);
        }
        /* 影响规则 范围设置  冲回规则 分摊方案 分摊维度 */
        if("msmod_rewriterule".equals(targetBill)||"msmod_schemeset".equals(targetBill)||"msmod_scheme".equals(targetBill)||"msmod_matchrule".equals(targetBill)||"msmod_sharerule".equals(targetBill)){
            // These five bills show only records whose writeofftype is one of the collected ids.
            setCondition(targetBill, new QFilter("writeofftype", "in", wftTypeIds),listParameter);
        }
    }

    /**
     * Queries ids of targetBill matching the filter and restricts the list to them, both as link
     * query keys and as an id in filter.
     */
    public void setCondition(String targetBill,QFilter filter,ListShowParameter listParameter) {
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalCostSharingConfigListPlugin.setCondition", targetBill, "id", new QFilter[]{filter},null);
        List<Long> ids = new ArrayList<>(16);
        // Seeding 0 keeps the id list non-empty, so with no matches the filter allows only id 0.
        ids.add(0L);
        for (Row row : dataSet) {
            ids.add(row.getLong("id"));
        }
        dataSet.close();
        for (Object id : ids) {
            listParameter.addLinkQueryPkId(id);
        }
        listParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",ids));
    }
}
