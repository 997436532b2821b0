/* Stand-in for the host platform's run-mode service: the blacklisted form ids are the setting "runmode.entity.blacklist" (an SQL value list such as 'a','b'; default empty). */
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
	public static final String BLACKLIST_KEY = "runmode.entity.blacklist";

	public static String getEntityNumFromBlacklist() {
		return System.getProperty(BLACKLIST_KEY, "");
	}
}
