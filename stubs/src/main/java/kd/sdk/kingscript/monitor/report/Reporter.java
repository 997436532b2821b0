/* Stand-in for the script SDK's Reporter callback: receives run costs by account, cost type and script path. */
package kd.sdk.kingscript.monitor.report;

import java.util.Map;

import kd.sdk.kingscript.monitor.cost.CostData;

public interface Reporter {

	void report(Map<String, Map<String, CostData>> accountCosts);

	void reportDetail(Map<String, Map<String, Map<String, CostData>>> accountCosts);
}
