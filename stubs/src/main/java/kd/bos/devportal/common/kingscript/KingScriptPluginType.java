/* Stand-in for the host platform's script plugin types (the cbox_script_type values the project stores). */
package kd.bos.devportal.common.kingscript;

public enum KingScriptPluginType {
	FORM("1", "Form plugin"),
	BILL("2", "Bill plugin"),
	LIST("3", "List plugin"),
	OPERATION("4", "Operation plugin"),
	COMMON("6", "Common script"),
	CONVERT("10", "Convert plugin"),
	WRITEBACK("11", "Write-back plugin"),
	PRINT("12", "Print plugin"),
	IMPORT("13", "Import plugin");

	private final String value;
	private final String displayName;

	KingScriptPluginType(String value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayName() {
		return displayName;
	}
}
