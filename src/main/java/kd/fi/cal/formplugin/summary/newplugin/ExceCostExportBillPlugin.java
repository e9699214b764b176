/*
 * When the export-bill operation runs and ExceCostHelper.newPlugin() is true, collects the page's
 * filter values and the entry rows that pass ExceCostExportBillCheck. It serialises them into job
 * parameters and dispatches a realtime background job that runs ExceExportBillNewTask.
 */
package kd.fi.cal.formplugin.summary.newplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.formplugin.summary.newplugin.data.ExceCostInputData;

public class ExceCostExportBillPlugin  extends AbstractFormPlugin {
    private static final String EXPORTBILL = "exportbill";
    private static final String DELETEBILL = "deletebill";

    private static final String SUMTYPE = "sumtype";
    private static final String PERIOD = "periodfilter";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        switch (operateKey) {
            case EXPORTBILL://出单
                if (ExceCostHelper.newPlugin()) {
                    doExport();
                }
            default:
                break;
        }
    }


    public void doExport() {
        // Each key put here is read back by name in ExceExportBillNewTask.execute: sumType,
        // userId, calorgId, costaccountId, period and input_params.
        Map<String, Object> jobParams = new HashMap<>();

        // sumType
        jobParams.put("sumType", getModel().getValue(SUMTYPE));

        // userId
        jobParams.put("userId", Long.parseLong(RequestContext.get().getUserId()));

        // calorgId
        jobParams.put("calorgId", RequestContext.get().getOrgId());

        // costaccountId
        jobParams.put("costaccountId", ((DynamicObject) getModel().getValue("costaccountfilter")).getLong("id"));

        // period
        DynamicObject periodFilter = (DynamicObject) getModel().getValue(PERIOD);
        // Packs year and number into one int, e.g. period number 7 of year Y gives Y*100+7; the
        // task splits it again with /100 and %100, so the number must stay below 100.
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        jobParams.put("period", period);

        ExceCostExportBillCheck exportBillCheck = new ExceCostExportBillCheck(getModel(),getView(),getPageCache());


        // row_state is read by entry row index below, so it needs at least one state per entry
        // row.
        int[] row_state = exportBillCheck.doCheck();

        DynamicObjectCollection total = (DynamicObjectCollection) getModel().getValue("entryentity");
        Map<String, ExceCostInputData> inputDataMap = new HashMap<>();
        for (int i = 0; i < total.size(); i++) {
            // Only rows whose check state is positive and not 4 are sent to the task.
            if (row_state[i] > 0 && row_state[i] != 4) {
                ExceCostInputData inputData = new ExceCostInputData();
                inputData.setBilltype(total.get(i).getDynamicObject("billtype").getLong("id"));
                inputData.setBiztype(total.get(i).getString("biztype"));
                inputData.setAfteramount(total.get(i).getBigDecimal("afteramount"));
                // Row 3 gives the key "3@@" plus its tag; the task splits on "@@" to get both
                // back, and the index keeps keys distinct when two rows share a tag.
                String key = i + "@@" + total.get(i).getString("balanceids_tag");
                inputDataMap.put(key, inputData);
            }
        }
        jobParams.put("input_params", JSONObject.toJSONString(inputDataMap));

        JobInfo job = new JobInfo();
        String opName = String.format(ResManager.loadKDString("期末余额出单-出单:%1$s", "ExceCostSummaryBillPlugin_33", "fi-cal-formplugin",
                new Object[0]), "111111010");
        job.setName(opName);
        job.setTaskDefineId("2TEEVQD2PH05");
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        // The task class is named by a string, so moving or renaming ExceExportBillNewTask breaks
        // the dispatch without a compile error.
        job.setTaskClassname("kd.fi.cal.formplugin.summary.newplugin.ExceExportBillNewTask");

        // Dispatch does not wait; the user learns the outcome from the message the task sends.
        JobClient.dispatch(job);

    }


}
