/* Stand-in for the host platform's distributed lock: one in-memory lock per key, not bound to a thread. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock {
	private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

	private final Semaphore semaphore;
	private boolean held;

	private DLock(String key) {
		this.semaphore = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	/** Waits up to the given milliseconds for the key; true when taken. */
	public synchronized boolean tryLock(long millis) {
		if (held) {
			return true;
		}
		try {
			held = semaphore.tryAcquire(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return held;
	}

	public synchronized void unlock() {
		if (held) {
			held = false;
			semaphore.release();
		}
	}
}
