/* Stand-in for the script engine runtime's internal context: tracks the thread inside, interrupts it
 * and keeps the interrupted state until resumeInterrupt. */
package com.oracle.truffle.polyglot;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

public final class PolyglotContextImpl {

	private final Object lock = new Object();
	private Thread entered;
	private boolean interrupted;
	private boolean closed;

	public void enter() {
		synchronized (lock) {
			if (closed) {
				throw new IllegalStateException("The Context is already closed.");
			}
			if (interrupted) {
				throw new IllegalStateException("Context execution was interrupted.");
			}
			if (entered != null) {
				throw new IllegalStateException("The Context is already entered by thread " + entered.getName());
			}
			entered = Thread.currentThread();
		}
	}

	public void leave() {
		synchronized (lock) {
			if (entered == Thread.currentThread()) {
				entered = null;
				Thread.interrupted();
				lock.notifyAll();
			}
		}
	}

	/** Interrupts the thread inside the context and waits for it to leave (the callers set no time limit). */
	public void interrupt(Duration timeout) throws TimeoutException {
		synchronized (lock) {
			interrupted = true;
			if (entered == null) {
				return;
			}
			entered.interrupt();
			while (entered != null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new TimeoutException("Interrupted while waiting for the context");
				}
			}
		}
	}

	public void resumeInterrupt() {
		synchronized (lock) {
			interrupted = false;
		}
	}

	public void close() {
		synchronized (lock) {
			closed = true;
		}
	}
}
