/* Stand-in for the host platform's thread binder of request contexts: binds a context to the current thread. */
package kd.bos.context;

public class RequestContextThreadBinder {

	public static void bind(RequestContext ctx) {
		RequestContext.set(ctx);
	}
}
