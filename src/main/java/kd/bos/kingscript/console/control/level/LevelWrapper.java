/*
 * Adds to a level how its records are keyed into the table (wrap) and how one key is read back out
 * (unwrap).
 */
package kd.bos.kingscript.console.control.level;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.kingscript.console.control.LevelControl;

public interface LevelWrapper extends LevelConfig {

    Map<String, List<LevelControl>> wrap(List<LevelControl> originData);

    List<LevelControl> unwrap(Map<String, List<LevelControl>> cacheData);

    default LevelControl getConfigByLimitRuntime(List<LevelControl> scriptLevelControls) {
        if (scriptLevelControls == null || scriptLevelControls.isEmpty()) {
            return null;
        }
        Optional<LevelControl> scriptLevelControl = scriptLevelControls.stream()
                .min(Comparator.comparing(LevelControl::getLimitRuntime));
        return scriptLevelControl.orElse(null);
    }
}
