/* Stand-in for the host platform's service dispatcher: calls a method of a named service (one host, so the app id only names the caller's target app). */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
		Object service = ServiceFactory.getService(serviceName);
		if (service == null) {
			throw new IllegalStateException("service not found: " + serviceName + " (app " + appId + ")");
		}
		Object[] args = params == null ? new Object[0] : params;
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					if (t instanceof Error) {
						throw (Error) t;
					}
					throw new IllegalStateException(t);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
				}
			}
		}
		throw new IllegalStateException("no method " + serviceName + "." + methodName + " with " + args.length + " arguments");
	}
}
