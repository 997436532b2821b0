/*
 * Level of a control record, matched on its one-letter code.
 */
package kd.bos.kingscript.console.control.level;

public enum LevelControlEnum {
    // 配置的级别 G=全局 T=租户 M=模块 S=脚本文件 D=默认不配置
    GLOBAL("G"), TENANT("T"), MODULE("M"), SCRIPT("S"), DEFAULT("D");
    private String level;

    LevelControlEnum(String level) {
        this.level = level;
    }

    /**
     * Codes match case-sensitively; an unknown or null code falls back to DEFAULT instead of
     * failing.
     */
    public static LevelControlEnum convert(String level) {
        for (LevelControlEnum value : LevelControlEnum.values()) {
            if (value.getLevel().equals(level)) {
                return value;
            }
        }
        return DEFAULT;
    }

    public String getLevel() {
        return level;
    }

}
