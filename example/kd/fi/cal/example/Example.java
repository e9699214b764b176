/*
 * Seeds a few rows: two organizations, one accounting system that links company 101 under parent
 * 100, a cost account type and a divide basis. It then opens the cost account form once for each
 * organization, sets the same system and book type each time, and prints the derived type and
 * divide basis. Next it saves one audited initial cost record with two cost-element detail rows,
 * one of them at zero cost. Finally it dispatches the realtime task with an account id and an end
 * date, and prints the task status and the detail-row count before and after.
 */
package kd.fi.cal.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The platform's part, once: puts a few rows into the stand-in's database, opens the cost account
 * form with its plug-in, acts as the user, then runs the zero-cost clean-up task and prints the results.
 */
public class Example {

    public static void main(String[] args) {
        save("bos_org", 100L, "number", "G01", "name", "Group");
        save("bos_org", 101L, "number", "C01", "name", "Company");
        DynamicObject sys = save("bd_accountingsys", 10L, "number", "SYS", "name", "Cost system");
        // save() has already stored the system before this org entry is added, so the entry only
        // persists through the second save of the same object below.
        DynamicObject orgRow = sys.getDynamicObjectCollection("bizorgentry").addNew();
        orgRow.set("bizacctorg", 101L);
        orgRow.set("parentorg", 100L);
        SaveServiceHelper.save(new DynamicObject[]{sys});
        save("cal_bd_costaccounttype", 1976906326638655488L, "number", "GRP", "name", "Group book", "groupcosttype", "B");
        save("cal_bd_dividebasis", 5L, "number", "05", "name", "By warehouse");

        // The same form is run for the group organization and for the company, so the two printed
        // lines can be compared.
        for (long org : new long[]{100L, 101L}) {
            FormView view = FormHost.open("cal_bd_costaccount");
            view.setValue("calorg", org);
            view.setValue("calsystem", 10L);
            view.setValue("booktype", 1976906326638655488L);
            // Reads the data entity after all three setValue calls, so the printed fields are
            // whatever the form holds once those changes are applied.
            DynamicObject data = view.getModel().getDataEntity();
            System.out.println("calorg " + data.getString("calorg.number") + ": accountcosttype = "
                + data.getString("accountcosttype") + ", dividebasis = " + data.getString("dividebasis.number"));
        }

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        record.set("billno", "CR-1");
        record.set("billstatus", "C");
        record.set("costaccount", 1L);
        record.set("isinitbill", true);
        record.set("bookdate", "2026-01-15");
        // One entry carries two detail rows, one at zero cost and one at 12.50, so the count
        // printed before the task comes from these two rows.
        DynamicObjectCollection details = record.getDynamicObjectCollection("entry").addNew()
            .getDynamicObjectCollection("subentrycostelement");
        details.addNew().set("sub_actualcost", BigDecimal.ZERO);
        details.addNew().set("sub_actualcost", new BigDecimal("12.50"));
        SaveServiceHelper.save(new DynamicObject[]{record});

        Map<String, Object> params = new HashMap<>();
        // The task parameters go in as JSON strings, both the account id and the end date.
        params.put("accountid", SerializationUtils.toJsonString(1L));
        params.put("enddate", SerializationUtils.toJsonString(java.sql.Date.valueOf("2026-02-01")));
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname("kd.fi.cal.formplugin.balance.CalCleaZeroCostElementTask");
        job.setParams(params);
        System.out.println("detail rows before the task: " + detailCount());
        // dispatch returns the task id as a string; it is parsed to a long to look up that task's
        // status in sch_task.
        String taskId = JobClient.dispatch(job);
        DynamicObject task = QueryServiceHelper.queryOne("sch_task", "status", new QFilter("id", "=", Long.valueOf(taskId)).toArray());
        System.out.println("task " + task.getString("status") + ", detail rows after: " + detailCount());
    }

    private static int detailCount() {
        // The filter is null, so this counts the rows returned for the detail id path across every
        // cost record, not just the one saved here.
        return QueryServiceHelper.query("cal_costrecord_subentity", "entry.subentrycostelement.id", null).size();
    }

    /**
     * values holds name, value pairs; with an odd count, values[i + 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        // For example ("number", "G01", "name", "Group") sets number to G01 and name to Group.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
