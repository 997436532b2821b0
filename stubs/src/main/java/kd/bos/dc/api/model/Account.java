/* Stand-in for the host platform's account (data center) model. */
package kd.bos.dc.api.model;

public class Account {
	private String accountId;
	private String tenantId;

	public Account(String accountId, String tenantId) {
		this.accountId = accountId;
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}
}
