/* Stand-in for the host platform's named lock: lock() takes it, close() gives it back. */
package kd.bos.dts.lock;

public interface Lock extends AutoCloseable {
	boolean lock();

	@Override
	void close();
}
