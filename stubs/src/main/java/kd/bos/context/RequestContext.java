/* Stand-in for the host platform's request context: the caller's identity and request values, bound per thread. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

	private String requestId;
	private String traceId;
	private String sandboxId;
	private String client;
	private String userAgent;
	private String localSessionId;
	private String tenantCode;
	private long orgId;
	private String clientFullContextPath;
	private String clientContextPath;
	private String clientUrl;
	private String queryString;
	private Lang lang = Lang.defaultLang();
	private String loginIP;
	private String loginTime;
	private String debugInfo;
	private String yzjAppId;
	private String yzjAppTicket;
	private String tccTransactionId;
	private String tccBranchId;
	private String accCompanyId;
	private String api3rdAppId;
	private String bizPartnerId;
	private String operationType;
	private String authType;
	private String userOpenId;
	private String accountId;
	private String tenantId;
	private String uid;
	private String userId;
	private String globalSessionId;
	private String userType;
	private String userName;

	/** The context bound to this thread, or null. */
	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
	}

	/** A new empty context, bound to this thread. */
	public static RequestContext create() {
		return create(true);
	}

	/** A new empty context, bound to this thread when bind is true. */
	public static RequestContext create(boolean bind) {
		RequestContext ctx = new RequestContext();
		if (bind) {
			set(ctx);
		}
		return ctx;
	}

	public long getCurrUserId() {
		return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
	}

	public String getRequestId() { return requestId; }
	public void setRequestId(String v) { requestId = v; }
	public String getTraceId() { return traceId; }
	public void setTraceId(String v) { traceId = v; }
	public String getSandboxId() { return sandboxId; }
	public void setSandboxId(String v) { sandboxId = v; }
	public String getClient() { return client; }
	public void setClient(String v) { client = v; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String v) { userAgent = v; }
	public String getLocalSessionId() { return localSessionId; }
	public void setLocalSessionId(String v) { localSessionId = v; }
	public String getTenantCode() { return tenantCode; }
	public void setTenantCode(String v) { tenantCode = v; }
	public void setOrgId(long v) { orgId = v; }
	public String getClientFullContextPath() { return clientFullContextPath; }
	public void setClientFullContextPath(String v) { clientFullContextPath = v; }
	public String getClientContextPath() { return clientContextPath; }
	public void setClientContextPath(String v) { clientContextPath = v; }
	public String getClientUrl() { return clientUrl; }
	public void setClientUrl(String v) { clientUrl = v; }
	public String getQueryString() { return queryString; }
	public void setQueryString(String v) { queryString = v; }
	public Lang getLang() { return lang; }
	public void setLang(Lang v) { lang = v; }
	public String getLoginIP() { return loginIP; }
	public void setLoginIP(String v) { loginIP = v; }
	public String getLoginTime() { return loginTime; }
	public void setLoginTime(String v) { loginTime = v; }
	public String getDebugInfo() { return debugInfo; }
	public void setDebugInfo(String v) { debugInfo = v; }
	public String getYzjAppId() { return yzjAppId; }
	public void setYzjAppId(String v) { yzjAppId = v; }
	public String getYzjAppTicket() { return yzjAppTicket; }
	public void setYzjAppTicket(String v) { yzjAppTicket = v; }
	public String getTccTransactionId() { return tccTransactionId; }
	public void setTccTransactionId(String v) { tccTransactionId = v; }
	public String getTccBranchId() { return tccBranchId; }
	public void setTccBranchId(String v) { tccBranchId = v; }
	public String getAccCompanyId() { return accCompanyId; }
	public void setAccCompanyId(String v) { accCompanyId = v; }
	public String getApi3rdAppId() { return api3rdAppId; }
	public void setApi3rdAppId(String v) { api3rdAppId = v; }
	public String getBizPartnerId() { return bizPartnerId; }
	public void setBizPartnerId(String v) { bizPartnerId = v; }
	public String getOperationType() { return operationType; }
	public void setOperationType(String v) { operationType = v; }
	public String getAuthType() { return authType; }
	public void setAuthType(String v) { authType = v; }
	public String getUserOpenId() { return userOpenId; }
	public void setUserOpenId(String v) { userOpenId = v; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String v) { accountId = v; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String v) { tenantId = v; }
	public void setUid(String v) { uid = v; }
	public String getUserId() { return userId; }
	public void setUserId(String v) { userId = v; }
	public String getGlobalSessionId() { return globalSessionId; }
	public void setGlobalSessionId(String v) { globalSessionId = v; }
	public void setUserType(String v) { userType = v; }
	public String getUserName() { return userName; }
	public void setUserName(String v) { userName = v; }
}
