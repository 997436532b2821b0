/* Stand-in for the host platform's environment type: the setting "env.production" (default false). */
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
	public static final String PRODUCTION_KEY = "env.production";

	public static boolean isProductEnv() {
		return Boolean.parseBoolean(System.getProperty(PRODUCTION_KEY, "false"));
	}
}
