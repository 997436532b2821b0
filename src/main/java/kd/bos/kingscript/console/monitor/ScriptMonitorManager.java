/*
 * Wraps a kingscript_monitor bill for each script: its entry collection gets one row per reported
 * cost sample, and all_count holds the running sum of execution counts. load looks up a bill by
 * its script_basedata reference, and add creates and saves an empty bill. Both return instances
 * built by convertFromDynamicObject, which reads the bill's id and count along with the referenced
 * script's name, number and module. addRecord reloads the bill by that id, appends the row, raises
 * all_count and saves the whole bill.
 */
package kd.bos.kingscript.console.monitor;

import dm.jdbc.util.IDGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.monitor.cost.CostData;

public class ScriptMonitorManager {

    private static final String ENTITY_NAME = "kingscript_monitor";

    private long id;

    private String scriptNumber;

    private String scriptName;

    private String scriptModule;

    private Long allCount;

    public void addRecord(CostData costData) {

        ScriptExecRecord scriptExecRecord = ScriptExecRecord.createExecRecord(this, costData);
        // The bill is fetched again by primary key rather than kept from load, so the total below
        // starts from the stored all_count, not from this instance's allCount field.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(this.getId(), ENTITY_NAME);

        // 脚本调用记录添加单据体数据
        DynamicObjectCollection entryExecRecord = dynamicObject.getDynamicObjectCollection("entry_exec_record");
        DynamicObjectType entryType = entryExecRecord.getDynamicObjectType();
        DynamicObject entryData = new DynamicObject(entryType);
        scriptExecRecord.convertToDynamicObject(entryData);
        entryExecRecord.add(entryData);

        // 每次加上调用次数
        long allCount = dynamicObject.getLong("all_count");
        dynamicObject.set("all_count", allCount + scriptExecRecord.getExecCount());
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    public static Optional<ScriptMonitorManager> load(String scriptId) {
        QFilter[] qFilters = new QFilter("script_basedata", "=", scriptId).toArray();
        DynamicObject dynamicObject = BusinessDataServiceHelper
            .loadSingleFromCache(ENTITY_NAME, qFilters);
        return convertFromDynamicObject(dynamicObject);
    }

    public static ScriptMonitorManager add(String scriptId) {

        BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        DynamicObject dynamicObject = new DynamicObject(dataEntityType);
        // A 20-character generated string becomes the bill number, and it is the key used to read
        // the saved bill back below.
        String billno =  IDGenerator.generateStrId(20);
        dynamicObject.set(dataEntityType.getBillNo(), billno);
        dynamicObject.set("all_count", Long.valueOf(0));
        dynamicObject.set("script_basedata", scriptId);
        // A new bill starts in status C with a count of zero, so the first addRecord call builds
        // the total up from nothing.
        dynamicObject.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

        // Reading back by bill number gives the instance the primary key assigned on save, which
        // addRecord later uses to reload the bill.
        QFilter[] qFilters = new QFilter(dataEntityType.getBillNo(), "=", billno).toArray();
        DynamicObject newDynamicObject = BusinessDataServiceHelper
            .loadSingleFromCache(ENTITY_NAME, qFilters);
        return convertFromDynamicObject(newDynamicObject).get();
    }

    /**
     * Returns empty only for a null argument. For a non-null bill, the script_basedata reference
     * is dereferenced and the primary key is cast to Long.
     */
    public static Optional<ScriptMonitorManager> convertFromDynamicObject(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return Optional.empty();
        } else {
            ScriptMonitorManager monitor = new ScriptMonitorManager();
            DynamicObject scriptPluginBasedata = dynamicObject.getDynamicObject("script_basedata");
            monitor.id = (Long) dynamicObject.getPkValue();
            monitor.allCount = dynamicObject.getLong("all_count");
            monitor.scriptName = scriptPluginBasedata.getString("txt_scriptname");
            monitor.scriptNumber = scriptPluginBasedata.getString("txt_scriptnumber");
            monitor.scriptModule = scriptPluginBasedata.getString("scriptmodule");
            return Optional.of(monitor);
        }
    }

    /**
     * Only the first column is read, as the id, so the name, number and module getters return
     * null, as does getAllCount.
     */
    public static ScriptMonitorManager convertFromResultSet(ResultSet resultSet) throws SQLException {
        ScriptMonitorManager monitor = new ScriptMonitorManager();
        monitor.id = resultSet.getLong(1);
        return monitor;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptModule() {
        return scriptModule;
    }

    public long getId() {
        return id;
    }

    public Long getAllCount() {
        return allCount;
    }
}
