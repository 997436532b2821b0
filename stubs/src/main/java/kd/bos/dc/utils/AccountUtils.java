/* Stand-in for the host platform's account utilities: the accounts and tenants the host added (kd.bos.host.HostServices). */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.host.HostServices;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> list = new ArrayList<>();
		for (String[] a : HostServices.accounts()) {
			list.add(new Account(a[0], a[1]));
		}
		return list;
	}

	/** The account of that id, or null. */
	public static Account getAccountById(String accountId) {
		for (Account account : getAllAccountsOfCurrentEnv()) {
			if (account.getAccountId().equals(accountId)) {
				return account;
			}
		}
		return null;
	}

	public static List<TenantInfo> getAllTenantsByCurrentEnv() {
		List<TenantInfo> list = new ArrayList<>();
		for (String[] t : HostServices.tenants()) {
			list.add(new TenantInfo(t[0], t[1]));
		}
		return list;
	}
}
