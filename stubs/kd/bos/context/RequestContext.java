package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the tenant, account and user of the current
 * request. The host sets it before it serves a request.
 */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext(null, null, 0, null);

    private final String tenantId;
    private final String accountId;
    private final long currUserId;
    private final String userName;

    private RequestContext(String tenantId, String accountId, long currUserId, String userName) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
        this.userName = userName;
    }

    public static void set(String tenantId, String accountId, long userId, String userName) {
        current = new RequestContext(tenantId, accountId, userId, userName);
    }

    public static RequestContext get() {
        return current;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }
}
