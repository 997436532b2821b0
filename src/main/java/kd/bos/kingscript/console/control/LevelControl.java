/*
 * Holds one runtime-limit rule read from the kingscript_level_control entity, with its level,
 * module and referenced script entries. Instances come from createInstance or from a loaded
 * DynamicObject; in both, the tenant is taken from the current RequestContext rather than from the
 * record. EMPTY stands for a rule with no practical limit.
 */
package kd.bos.kingscript.console.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Level Control class for managing script execution levels and limits.
 *
 */
public class LevelControl {
    /**
     * Entity name of the records that convertFromDynamicObject reads.
     */
    public static final String ENTITY_NAME = "kingscript_level_control";

    /**
     * Shared instance whose fields are all null except limitRuntime, set to Long.MAX_VALUE by the
     * static block below.
     */
    public static final LevelControl EMPTY = new LevelControl();

    static {
        EMPTY.limitRuntime = new BigDecimal(Long.MAX_VALUE);
    }

    /**
     * 主键
     */
    private Long pkId;
    /**
     * 单据编号
     */
    private String billno;

    /**
     * 管控名称
     */
    private String controlName;

    /**
     * 控制级别
     */
    private String controlLevel;

    /**
     * 规则运行时长
     */
    private BigDecimal limitRuntime;

    /**
     * 租户
     */
    private String tenant;

    /**
     * 应用名称
     */
    private String module;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     *
     * 子级
     */
    private List<LevelControlScript> scriptLevelControlScripts;

    /**
     * Builds a rule from explicit values; the script entry list is left null.
     */
    public static LevelControl createInstance(Long pkId,
                                              String billno,
                                              String controlName,
                                              String controlLevel,
                                              BigDecimal limitRuntime,
                                              String module,
                                              Date modifyTime) {
        LevelControl scriptLevelControl = new LevelControl();

        scriptLevelControl.pkId = pkId;
        scriptLevelControl.billno = billno;
        scriptLevelControl.controlName = controlName;
        scriptLevelControl.controlLevel = controlLevel;
        scriptLevelControl.limitRuntime = limitRuntime;
        scriptLevelControl.tenant = RequestContext.get().getTenantId();
        scriptLevelControl.module = module;
        scriptLevelControl.modifyTime = modifyTime;

        return scriptLevelControl;
    }

    /**
     * Maps a loaded record: the primary key must be a Long and the data entity type a
     * BillEntityType, or the casts throw ClassCastException; the bill number field name comes from
     * that type.
     */
    public static LevelControl convertFromDynamicObject(DynamicObject dynamicObject) {
        LevelControl scriptLevelControl = new LevelControl();

        scriptLevelControl.pkId = (Long) dynamicObject.getPkValue();
        scriptLevelControl.billno = dynamicObject.getString(((BillEntityType) dynamicObject.getDataEntityType()).getBillNo());
        scriptLevelControl.controlName = dynamicObject.getString("control_name");
        scriptLevelControl.controlLevel = dynamicObject.getString("control_level");
        scriptLevelControl.limitRuntime = dynamicObject.getBigDecimal("limit_runtime");
        scriptLevelControl.tenant = RequestContext.get().getTenantId();
        scriptLevelControl.module = dynamicObject.getString("module");
        scriptLevelControl.modifyTime = dynamicObject.getDate("modifytime");
        // Entries become LevelControlScript objects in row order; with no rows the list stays null
        // rather than empty.
        DynamicObjectCollection entryDataEntity = dynamicObject.getDynamicObjectCollection("entry_script");
        if (CollectionUtils.isNotEmpty(entryDataEntity)) {
            scriptLevelControl.scriptLevelControlScripts = new ArrayList<>(entryDataEntity.size());
            for (DynamicObject scriptPlugin : entryDataEntity) {
                Long entryId = (Long) scriptPlugin.getPkValue();
                // Reads the id of the script basedata referenced by each entry row, through the
                // path script_basedata.id.
                String scriptId = scriptPlugin.getString("script_basedata" + ".id");
                LevelControlScript scriptLevelControlScript = new LevelControlScript(entryId, scriptId);
                scriptLevelControl.scriptLevelControlScripts.add(scriptLevelControlScript);
            }
        }
        return scriptLevelControl;
    }

    /**
     * Read as seconds by LevelTimeoutInterrupterImpl, which multiplies it by 1000.
     */
    public BigDecimal getLimitRuntime() {
        return limitRuntime;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getBillno() {
        return billno;
    }

    public String getControlName() {
        return controlName;
    }

    public String getControlLevel() {
        return controlLevel;
    }

    public String getTenant() {
        return tenant;
    }

    public String getModule() {
        return module;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    /**
     * Returns the internal list, not a copy, and null when the rule has no entries.
     */
    public List<LevelControlScript> getScriptLevelControlScripts() {
        return scriptLevelControlScripts;
    }
}
