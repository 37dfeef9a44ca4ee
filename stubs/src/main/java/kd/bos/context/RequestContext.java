/* Stand-in of the host platform: the signed-in user and org; the gateway sets them from the data file. */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0L, 0L);

    private final long currUserId;
    private final long orgId;

    public RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
