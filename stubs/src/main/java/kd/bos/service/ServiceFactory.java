/*
 * Stand-in for the host platform's service factory: service names resolved through every kd-services.properties on
 * the classpath, and the host's own kd/bos/host/kd-services.properties (both roots of this one build share one classes
 * directory, where two files of the same name would overwrite each other).
 */
package kd.bos.service;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
	private static volatile Properties names;
	private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();
	private static final String[] RESOURCES = {"kd-services.properties", "kd/bos/host/kd-services.properties"};

	/** The one instance of the service registered under this name; null when none is registered. */
	public static Object getService(String name) {
		Class<?> cls = getServiceClass(name);
		if (cls == null) {
			return null;
		}
		return INSTANCES.computeIfAbsent(name, n -> newInstance(cls));
	}

	/** The class registered under this name, or null. */
	public static Class<?> getServiceClass(String name) {
		String cls = names().getProperty(name);
		if (cls == null) {
			return null;
		}
		try {
			return Class.forName(cls.trim(), true, loader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("service " + name + ": class not found " + cls, e);
		}
	}

	private static Object newInstance(Class<?> cls) {
		try {
			return cls.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("service " + cls.getName() + " could not be created", e);
		}
	}

	private static Properties names() {
		if (names == null) {
			synchronized (ServiceFactory.class) {
				if (names == null) {
					Properties p = new Properties();
					try {
						for (String resource : RESOURCES) {
							Enumeration<URL> urls = loader().getResources(resource);
							while (urls.hasMoreElements()) {
								try (InputStream in = urls.nextElement().openStream()) {
									p.load(in);
								}
							}
						}
					} catch (Exception e) {
						throw new IllegalStateException("kd-services.properties unreadable", e);
					}
					names = p;
				}
			}
		}
		return names;
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ServiceFactory.class.getClassLoader();
	}
}
