// Stand-in of the platform type kd.bos.schedule.executor.JobClient, written from this module's calls.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * Runs a job at once in the calling thread: a "sch_task" row (status BEGIN) is saved, the task
 * class is created and executed as the job's run-by user, and the row gets COMPLETED or FAILED.
 * Exceptions of the task are recorded, not rethrown.
 */
public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final List<JobInfo> DISPATCHED = Collections.synchronizedList(new ArrayList<>());

    public static String dispatch(JobInfo job) {
        DISPATCHED.add(job);
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("status", "BEGIN");
        task.set("runtime", new Date());
        task.set("jobname", job.getName());
        task.set("taskclassname", job.getTaskClassname());
        task.set("params", JSON.toJSONString(params));
        SaveServiceHelper.save(new DynamicObject[] {task});
        String taskId = String.valueOf(task.getPkValue());

        RequestContext ctx = RequestContext.get();
        String userBefore = ctx.getUserId();
        if (job.getRunByUserId() != 0L) {
            ctx.setUserId(String.valueOf(job.getRunByUserId()));
        }
        try {
            AbstractTask instance = (AbstractTask) Class.forName(job.getTaskClassname())
                .getDeclaredConstructor().newInstance();
            instance.taskId = taskId;
            instance.execute(ctx, params);
            task.set("status", "COMPLETED");
        } catch (Throwable e) {
            LOG.error("task " + taskId + " (" + job.getTaskClassname() + ") failed", e);
            task.set("status", "FAILED");
            task.set("error", ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            ctx.setUserId(userBefore);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
        return taskId;
    }

    /** Host: the jobs dispatched so far, oldest first (their rows are in entity sch_task). */
    public static List<JobInfo> getDispatchedJobs() {
        return new ArrayList<>(DISPATCHED);
    }

    /** Host: forgets the dispatched jobs (the sch_task rows stay). */
    public static void clearDispatchedJobs() {
        DISPATCHED.clear();
    }
}
