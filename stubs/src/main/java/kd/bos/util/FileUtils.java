/* Stand-in for the host platform's file helpers: path cleaning. */
package kd.bos.util;

public class FileUtils {

	/** The path without control characters, ".." segments or doubled separators. */
	public static String cleanString(String path) {
		if (path == null) {
			return null;
		}
		String cleaned = path.replaceAll("[\\x00-\\x1f]", "").replace("..", "");
		return cleaned.replaceAll("([\\\\/])[\\\\/]+", "$1");
	}
}
