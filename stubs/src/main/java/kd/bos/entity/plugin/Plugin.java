/* Stand-in for the host platform's plugin switches: whether script plugins may run (setting kingscript.enable). */
package kd.bos.entity.plugin;

public class Plugin {
	public static boolean enableRunKingScript() {
		return Boolean.parseBoolean(System.getProperty("kingscript.enable", "true"));
	}
}
