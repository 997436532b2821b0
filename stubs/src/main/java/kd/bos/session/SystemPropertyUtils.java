/* Stand-in for the host platform's tenant settings: "<tenant>_<key>" first, then the plain key, as system properties. */
package kd.bos.session;

public class SystemPropertyUtils {

	public static String getProptyByTenant(String key, String tenantId) {
		String value = tenantId == null ? null : System.getProperty(tenantId + "_" + key);
		return value != null ? value : System.getProperty(key);
	}
}
