/* Stand-in for the host platform's lock factory: in-memory named locks; lock() waits up to "host.lock.waitms" (default 60000) ms. */
package kd.bos.dts.lock;

import kd.bos.dlock.DLock;

public class LockFactory {

	public static Lock create(String name) {
		DLock dlock = DLock.create(name);
		return new Lock() {
			public boolean lock() {
				return dlock.tryLock(Long.getLong("host.lock.waitms", 60000L));
			}

			public void close() {
				dlock.unlock();
			}
		};
	}
}
