// Stand-in of the platform type kd.bos.context.RequestContext, written from this module's calls.
package kd.bos.context;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The process-wide current context; the host sets the user and org. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private volatile String userId = "1";
    private volatile long orgId = 1L;
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The name of the current user in bos_user; the user id when there is no such row. */
    public String getUserName() {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", Long.valueOf(userId)).toArray());
        return user == null ? userId : user.getString("name");
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
