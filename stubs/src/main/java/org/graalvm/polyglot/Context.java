/* Stand-in for the polyglot Context of the script engine runtime: enter/leave by the running thread,
 * interrupt through its internal context held in the field "receiver". */
package org.graalvm.polyglot;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import com.oracle.truffle.polyglot.PolyglotContextImpl;

public final class Context implements AutoCloseable {

	private final PolyglotContextImpl receiver;

	private Context(PolyglotContextImpl receiver) {
		this.receiver = receiver;
	}

	public static Context create(String... permittedLanguages) {
		return new Context(new PolyglotContextImpl());
	}

	public void enter() {
		receiver.enter();
	}

	public void leave() {
		receiver.leave();
	}

	public void interrupt(Duration timeout) throws TimeoutException {
		receiver.interrupt(timeout);
	}

	@Override
	public void close() {
		receiver.close();
	}
}
