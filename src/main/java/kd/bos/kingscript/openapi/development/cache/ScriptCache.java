/*
 * Declares a read-through cache of string values, kept one per context name or as maps grouped by
 * type; create() returns the distributed implementation.
 */
package kd.bos.kingscript.openapi.development.cache;

import java.util.Map;
import java.util.function.Function;

public interface ScriptCache {

    Map<String, String> getType(String type, Function<String, Map<String, String>> loadSource);

    String getValue(String contextName, Function<String, String> loadSource);

    void clearType(String type);

    void clear(String contextName);

    static ScriptCache create() {
        return new ScriptContextDigestCache();
    }
}
