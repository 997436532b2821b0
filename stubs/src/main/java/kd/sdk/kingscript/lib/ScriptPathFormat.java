/* Stand-in for the script SDK's script path normaliser: "/" separators, no leading "/" or "./", no doubled "/". */
package kd.sdk.kingscript.lib;

public class ScriptPathFormat {

	public static String format(String path) {
		if (path == null) {
			return null;
		}
		String p = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
		while (p.startsWith("./") || p.startsWith("/")) {
			p = p.substring(p.startsWith("/") ? 1 : 2);
		}
		return p;
	}
}
