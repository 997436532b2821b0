/* Stand-in for the script SDK's cost record of one script: run count, total and max cost (ms), last
 * exception text. */
package kd.sdk.kingscript.monitor.cost;

public class CostData {

	private final int times;
	private final long totalCost;
	private final long maxCost;
	private final String exceptionContext;

	public CostData(int times, long totalCost, long maxCost, String exceptionContext) {
		this.times = times;
		this.totalCost = totalCost;
		this.maxCost = maxCost;
		this.exceptionContext = exceptionContext;
	}

	public int getTimes() {
		return times;
	}

	public long getTotalCost() {
		return totalCost;
	}

	public long getMaxCost() {
		return maxCost;
	}

	public String getExceptionContext() {
		return exceptionContext;
	}
}
