/* Stand-in for the host platform's session info: the identity values read from a session's attributes. */
package kd.bos.session;

import java.util.Map;

public class SessionInfo {
	private final Map<String, String> values;

	SessionInfo(Map<String, String> values) {
		this.values = values;
	}

	public String getOrgId() { return values.get("orgId"); }
	public String getUid() { return values.get("uid"); }
	public String getUserId() { return values.get("userId"); }
	public String getUserType() { return values.get("userType"); }
	public String getUserName() { return values.get("userName"); }
	public String getGloableSessionId() { return values.get("globalSessionId"); }
	public String getTenantId() { return values.get("tenantId"); }
	public String getLoginTime() { return values.get("loginTime"); }
	public String getYzjAppId() { return values.get("yzjAppId"); }
	public String getYzjAppTicket() { return values.get("yzjAppTicket"); }
	public String getApi3rdAppId() { return values.get("api3rdAppId"); }
	public String getOperationType() { return values.get("operationType"); }
	public String getAuthType() { return values.get("authType"); }
	public String getUserOpenId() { return values.get("userOpenId"); }
	public String getAccountId() { return values.get("accountId"); }
}
