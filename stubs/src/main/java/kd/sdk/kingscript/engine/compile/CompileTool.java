/* Stand-in for the script SDK's compiler: target = source, no exports, no source map; a source whose
 * brackets do not balance (outside strings and comments) fails with a ScriptException naming the path. */
package kd.sdk.kingscript.engine.compile;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;

public class CompileTool {

	public static Map<String, CompileResult> compile(KingScriptEngine engine, Map<String, String> sources) {
		Map<String, CompileResult> results = new LinkedHashMap<>(sources.size());
		for (Map.Entry<String, String> entry : sources.entrySet()) {
			String error = checkBrackets(entry.getValue());
			if (error != null) {
				throw new ScriptException("Compile error in " + entry.getKey() + ": " + error);
			}
			results.put(entry.getKey(), new CompileResult(entry.getValue(), Collections.emptyMap(), null));
		}
		return results;
	}

	private static String checkBrackets(String src) {
		Deque<Character> open = new ArrayDeque<>();
		int i = 0;
		int n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
				while (i < n && src.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
				int end = src.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				continue;
			} else if (c == '"' || c == '\'' || c == '`') {
				i++;
				while (i < n && src.charAt(i) != c) {
					i += src.charAt(i) == '\\' ? 2 : 1;
				}
			} else if (c == '(' || c == '[' || c == '{') {
				open.push(c);
			} else if (c == ')' || c == ']' || c == '}') {
				char expected = c == ')' ? '(' : c == ']' ? '[' : '{';
				if (open.isEmpty() || open.pop() != expected) {
					return "unexpected '" + c + "' at offset " + i;
				}
			}
			i++;
		}
		return open.isEmpty() ? null : "'" + open.peek() + "' not closed";
	}
}
