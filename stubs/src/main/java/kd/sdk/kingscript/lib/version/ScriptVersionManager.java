/* Stand-in for the script SDK's script version registry: version per account (null = the bound context's) and script path, in memory. */
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.lib.ScriptPathFormat;

public class ScriptVersionManager {
	private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

	public static void setVersion(String scriptPath, String version, String accountId) {
		VERSIONS.put(key(scriptPath, accountId), version);
	}

	public static void clearVersion(String scriptPath, String accountId) {
		VERSIONS.remove(key(scriptPath, accountId));
	}

	/** The version set for that script, or null. */
	public static String getVersion(String scriptPath, String accountId) {
		return VERSIONS.get(key(scriptPath, accountId));
	}

	private static String key(String scriptPath, String accountId) {
		if (accountId == null && RequestContext.get() != null) {
			accountId = RequestContext.get().getAccountId();
		}
		return accountId + "|" + ScriptPathFormat.format(scriptPath);
	}
}
