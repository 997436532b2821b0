/*
 * The outermost level: it adds one built-in control taken from the default security controller and
 * files all global records under a single key.
 */
package kd.bos.kingscript.console.control.level;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.kingscript.console.control.LevelControl;
import kd.sdk.kingscript.security.DefaultSecurityController;
import kd.sdk.kingscript.security.SecurityController;

public class GlobalConfig extends BaseConfig implements LevelWrapper {

    public GlobalConfig(LevelConfig config) {
        super(config);
    }

    @Override
    public LevelControlEnum getControlLevel() {
        return LevelControlEnum.GLOBAL;
    }

    @Override
    public void buildAllConfig(Map<LevelControlEnum, List<LevelControl>> originData, Map<LevelControlEnum,
            Map<String, List<LevelControl>>> cacheData) {
        SecurityController securityController = DefaultSecurityController.INSTANCE;
        long timeout = securityController.getScriptEvalTimeout();
        // The timeout is divided by 1000 in long arithmetic, dropping any remainder: 30500 becomes
        // 30.
        LevelControl levelControl = LevelControl.createInstance(1L, "global_config", "Global",
                getControlLevel().getLevel(),
                new BigDecimal(timeout / 1000),
                null,
                new Date());
        // The built-in record joins any stored global records in originData, so the smallest limit
        // among them applies at this level.
        originData.computeIfAbsent(getControlLevel(), k -> new ArrayList<>(1)).add(levelControl);
        super.buildAllConfig(originData, cacheData);
    }

    @Override
    public Map<String, List<LevelControl>> wrap(List<LevelControl> originData) {
        // Every record maps to the key ALL, which unwrap reads back.
        return originData.stream()
                .collect(Collectors.groupingBy(s -> "ALL"));
    }

    @Override
    public List<LevelControl> unwrap(Map<String, List<LevelControl>> cacheData) {
        return cacheData.get("ALL");
    }
}
