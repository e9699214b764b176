// Stand-in of the platform type kd.bos.context.RequestContext, written from this module's calls.
package kd.bos.context;

import java.util.UUID;

/** The process-wide current context; the host sets the user and org. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private volatile String userId = "1";
    private volatile String userName = "administrator";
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

    public String getUserName() {
        return userName;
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
