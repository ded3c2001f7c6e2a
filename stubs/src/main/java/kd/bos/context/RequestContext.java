// Stand-in for the platform's request context: who is calling (user, tenant, org, client, session), bound to the thread.
package kd.bos.context;

/** The host fills it before calling an operation: {@code RequestContext.get().setUserId("1")} and so on. */
public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String userId;
	private String userName;
	private String tenantId;
	private long orgId;
	private String client;
	private String loginIP;
	private String globalSessionId;
	private String operationType;

	/** The context of this thread, created empty on first use. */
	public static RequestContext get() {
		RequestContext ctx = CURRENT.get();
		if (ctx == null) {
			ctx = new RequestContext();
			CURRENT.set(ctx);
		}
		return ctx;
	}

	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The user id as a number (0 when unset). */
	public long getCurrUserId() {
		return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
	}

	public void setCurrUserId(long currUserId) {
		this.userId = String.valueOf(currUserId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
