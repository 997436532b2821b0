/*
 * Turns one CostData sample into the values of an execution entry row of a monitor record.
 * createExecRecord copies the count, the scaled total and the scaled maximum cost, and derives an
 * exception flag. convertToDynamicObject then writes those values into a row that the caller
 * supplies and adds to the record.
 */
package kd.bos.kingscript.console.monitor;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.kingscript.monitor.cost.CostData;

import org.apache.commons.lang3.StringUtils;

public class ScriptExecRecord {

    private Long scriptMonitorId;

    private int execCount;

    private BigDecimal execTime;

    private BigDecimal execMaxTime;

    private boolean isException;

    private String exceptionContext;

    public static ScriptExecRecord createExecRecord(ScriptMonitorManager scriptMonitor, CostData costData) {
        ScriptExecRecord execRecord = new ScriptExecRecord();
        // Only the monitor's id is taken here; the record is not attached to the monitor's entry
        // collection until addRecord adds the converted row.
        execRecord.scriptMonitorId = scriptMonitor.getId();
        execRecord.execCount = costData.getTimes();
        // Both costs are scaled by 0.001 exactly, so a total of 1500 is stored as 1.500.
        execRecord.execTime = BigDecimal.valueOf(costData.getTotalCost(), 3);
        execRecord.execMaxTime = BigDecimal.valueOf(costData.getMaxCost(), 3);
        execRecord.exceptionContext = costData.getExceptionContext();
        // The flag is true only when the context has non-whitespace text, so an empty or blank
        // context gives a non-exception row while the text itself is still stored.
        execRecord.isException = StringUtils.isNotBlank(costData.getExceptionContext());

        return execRecord;
    }

    public void convertToDynamicObject(DynamicObject dynamicObject) {
        // The scene is always written as engine_eval, which matches the only cost type that
        // reportDetail forwards.
        dynamicObject.set("exec_scene", "engine_eval");
        dynamicObject.set("exec_count", execCount);
        dynamicObject.set("exec_time", execTime);
        dynamicObject.set("exec_max_time", execMaxTime);
        dynamicObject.set("exec_is_exception", isException);
        dynamicObject.set("exec_exception_context", exceptionContext);
    }

    public Long getScriptMonitorId() {
        return scriptMonitorId;
    }

    public int getExecCount() {
        return execCount;
    }

    public BigDecimal getExecTime() {
        return execTime;
    }

    public boolean isException() {
        return isException;
    }

    public String getExceptionContext() {
        return exceptionContext;
    }
}
