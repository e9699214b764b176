// Stand-in of the platform type kd.bos.schedule.executor.AbstractTask, written from this module's calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    /** The sch_task id of the running task; JobClient sets it before execute. */
    protected String taskId;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
