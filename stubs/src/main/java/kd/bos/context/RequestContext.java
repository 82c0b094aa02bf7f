// Stand-in for the host platform's RequestContext: the user and org that the run names.
package kd.bos.context;

public class RequestContext {

    /**
     * One instance is shared by every thread and call in this stub, unlike the platform, which
     * keeps a separate context for each thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getRequestId() {
        return "run";
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
