/* Stand-in for the script SDK's cost types of the engine's run monitor. */
package kd.sdk.kingscript.monitor.cost;

public enum EngineCostType {
	engine_eval
}
