/* Stand-in host: the host's permission grants, accounts and tenants (services group's host-side facade). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostServices {
	private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();
	/** account id -> {tenant id, name} */
	private static final Map<String, String[]> ACCOUNTS = new LinkedHashMap<>();
	/** tenant id -> name */
	private static final Map<String, String> TENANTS = new LinkedHashMap<>();

	/** Grants a user a permission item on a form (as the platform's role assignment would). */
	public static void grant(long userId, String formId, String permItem) {
		GRANTS.add(userId + "|" + formId + "|" + permItem);
	}

	public static boolean isGranted(long userId, String formId, String permItem) {
		return GRANTS.contains(userId + "|" + formId + "|" + permItem);
	}

	/** Adds an account (data center) of a tenant to the current environment; the tenant is added too. */
	public static synchronized void addAccount(String accountId, String tenantId, String name) {
		ACCOUNTS.put(accountId, new String[] {tenantId, name});
		TENANTS.putIfAbsent(tenantId, tenantId);
	}

	/** {accountId, tenantId, name} of each account, in the order added. */
	public static synchronized List<String[]> accounts() {
		List<String[]> list = new ArrayList<>();
		for (Map.Entry<String, String[]> e : ACCOUNTS.entrySet()) {
			list.add(new String[] {e.getKey(), e.getValue()[0], e.getValue()[1]});
		}
		return list;
	}

	/** {tenantId, name} of each tenant. */
	public static synchronized List<String[]> tenants() {
		List<String[]> list = new ArrayList<>();
		for (Map.Entry<String, String> e : TENANTS.entrySet()) {
			list.add(new String[] {e.getKey(), e.getValue()});
		}
		return list;
	}

	/** Drops all grants, accounts and tenants. */
	public static synchronized void reset() {
		GRANTS.clear();
		ACCOUNTS.clear();
		TENANTS.clear();
	}
}
