/*
 * Tenant level: records are keyed by tenant and looked up by the tenant of the current request.
 */
package kd.bos.kingscript.console.control.level;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.kingscript.console.control.LevelControl;

public class TenantConfig extends BaseConfig {

    public TenantConfig(LevelConfig config) {
        super(config);
    }

    @Override
    public LevelControlEnum getControlLevel() {
        return LevelControlEnum.TENANT;
    }

    @Override
    public Map<String, List<LevelControl>> wrap(List<LevelControl> originData) {
        return originData.stream()
                .collect(Collectors.groupingBy(LevelControl::getTenant));
    }

    @Override
    public List<LevelControl> unwrap(Map<String, List<LevelControl>> cacheData) {
        // Reads the tenant from RequestContext at resolve time, so a request context is required;
        // grouping by getTenant likewise needs a non-null tenant on every record.
        return cacheData.get(RequestContext.get().getTenantId());
    }
}
