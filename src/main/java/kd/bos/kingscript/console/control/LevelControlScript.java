/*
 * Read-only pair of an entry row id and the script id it refers to, filled by
 * LevelControl.convertFromDynamicObject.
 */
package kd.bos.kingscript.console.control;

public class LevelControlScript {
    private Long entryId;
    private String scriptId;

    public LevelControlScript(Long entryId, String scriptId) {
        this.entryId = entryId;
        this.scriptId = scriptId;
    }

    public String getScriptId() {
        return scriptId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
