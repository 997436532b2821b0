/* Stand-in for the host platform's local cache settings: timeout (ms), time-to-live or idle expiry, max items. */
package kd.bos.cache;

public class CacheConfigInfo {
	private int timeout;
	private boolean timeToLive;
	private int maxItemSize;

	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public boolean isTimeToLive() { return timeToLive; }
	public void setTimeToLive(boolean timeToLive) { this.timeToLive = timeToLive; }
	public int getMaxItemSize() { return maxItemSize; }
	public void setMaxItemSize(int maxItemSize) { this.maxItemSize = maxItemSize; }
}
