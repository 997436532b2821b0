/* Stand-in for another app's script library service: uploadLib hands out the SDK declaration files shipped in kingscript-lib/ (listed in kingscript-lib/files.txt). */
package kd.bos.kingscript.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptLibService {
	private static final String DIR = "kingscript-lib/";

	/** File name -> text of each declaration file. */
	public Map<String, String> uploadLib() {
		Map<String, String> files = new LinkedHashMap<>();
		for (String name : read("files.txt").split("\\R")) {
			if (!name.isBlank()) {
				files.put(name.trim(), read(name.trim()));
			}
		}
		return files;
	}

	private static String read(String name) {
		try (InputStream in = ScriptLibService.class.getClassLoader().getResourceAsStream(DIR + name)) {
			if (in == null) {
				throw new IllegalStateException("missing " + DIR + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
