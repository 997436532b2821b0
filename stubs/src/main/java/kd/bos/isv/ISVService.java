/* Stand-in for the host platform's ISV service: the current ISV id is the setting "isv.id" (default "devisv"). */
package kd.bos.isv;

public class ISVService {
	public static final String ISV_KEY = "isv.id";

	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty(ISV_KEY, "devisv"));
	}
}
