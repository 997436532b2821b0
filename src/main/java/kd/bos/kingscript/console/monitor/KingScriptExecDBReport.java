/*
 * Writes per-script execution costs into monitor records. reportDetail walks a map keyed by
 * account, then cost type, then script path, and keeps only the engine_eval branch. Each
 * script-path entry goes to record, which switches the request context to that account, resolves
 * the path to a ScriptPlugin, finds or creates that script's ScriptMonitorManager, and appends the
 * cost as a new execution row. Failures are caught per entry, so one bad script does not stop the
 * loop.
 */
package kd.bos.kingscript.console.monitor;

import java.util.Map;
import java.util.Optional;

import kd.bos.kingscript.console.RequestContextChanged;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.CostData;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.monitor.report.Reporter;

import org.slf4j.Logger;

public class KingScriptExecDBReport implements Reporter {


    private static final Logger logger = Logs.getLogger();

    @Override
    public void report(Map<String, Map<String, CostData>> accountCosts) {

    }

    @Override
    public void reportDetail(Map<String, Map<String, Map<String, CostData>>> accountCosts) {
        for (Map.Entry<String, Map<String, Map<String, CostData>>> accountCostsEntry : accountCosts.entrySet()) {
            // 获取每个账套数据
            Map<String, Map<String, CostData>> typeCosts = accountCostsEntry.getValue();
            for (Map.Entry<String, Map<String, CostData>> typeCostsEntry : typeCosts.entrySet()) {
                // Type keys are compared with the enum constant's name; costs under every other
                // type are skipped without being recorded.
                if (typeCostsEntry.getKey().equals(EngineCostType.engine_eval.name())) {
                    Map<String, CostData> scriptPathCosts = typeCostsEntry.getValue();
                    for (Map.Entry<String, CostData> scriptPathCostsEntry : scriptPathCosts.entrySet()) {
                        record(accountCostsEntry.getKey(), scriptPathCostsEntry.getKey(), scriptPathCostsEntry.getValue());
                    }
                }
            }
        }
    }

    private void record(String accountId, String scriptPath, CostData costData) {
        // Entries under the literal account key ACCOUNT_SHARED are not written; putting the
        // literal first also keeps a null accountId from throwing here.
        if ("ACCOUNT_SHARED".equals(accountId)) {
            return;
        }

        // Try-with-resources closes the switched context on every exit, and it is closed before
        // the catch block runs.
        try (RequestContextChanged requestContext = RequestContextChanged.newInstance(accountId)) {
            Optional<ScriptPlugin> pluginOptional = ScriptPlugin.loadScript(scriptPath);
            if (pluginOptional.isPresent()) {
                ScriptPlugin scriptPlugin = pluginOptional.get();
                String scriptId = scriptPlugin.getScriptId();

                Optional<ScriptMonitorManager> monitorOptional = ScriptMonitorManager.load(scriptId);
                // The first cost seen for a script creates its monitor record through add, and
                // later costs for the same script reuse the loaded one.
                ScriptMonitorManager scriptMonitor = monitorOptional.orElseGet(() -> ScriptMonitorManager.add(scriptId));
                scriptMonitor.addRecord(costData);
            }
        } catch (Exception e) {
            // An exception whose message mentions NoSuchPropertyException is logged at info with
            // only the path and account. Any other exception is logged at warn with its stack
            // trace, and in both cases the caller's loop continues.
            if (e.getMessage() != null && e.getMessage().contains("kd.bos.orm.query.NoSuchPropertyException")) {
                logger.info("KingScriptExecDBReport.record error, scriptpath: " + scriptPath + ", accountid: " + accountId);
                return;
            }
            logger.warn(e.getMessage(), e);
        }
    }

}
