package com.zendeno.agent.probe;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What probes register with the agent at run time: display and event names of classes and the
 * component type of web classes, which is worked out once per class name and cached.
 */
public abstract class AbstractProbeRegistry {
	// 1 = servlet subclass, 2 = JSP page, 5 = filter, 0 = none of these
	private static final int TYPE_SERVLET = 1;
	private static final int TYPE_JSP = 2;
	private static final int TYPE_FILTER = 5;

	private final ConcurrentHashMap<String, Integer> classIds = new ConcurrentHashMap<String, Integer>();

	public abstract void registerEventName(Class aClass, String name, int id);

	public abstract void registerDisplayName(Class aClass, String name, int id);

	public abstract void registerComponentType(Class aClass, int id);

	/**
	 * Keyed by class name, so same-named classes from different loaders share one entry.
	 */
	public Integer lookup(Class aClass) {
		return aClass != null ? classIds.get(aClass.getName()) : null;
	}

	/**
	 * The first id stored for a class name stays; a non-zero id is also registered as its
	 * component type.
	 */
	public void store(Class aClass, int id) {
		if (aClass != null && classIds.putIfAbsent(aClass.getName(), id) == null && id != 0) {
			registerComponentType(aClass, id);
		}
	}

	public void storeName(Class aClass, String name, int id) {
		registerDisplayName(aClass, name, id);
	}

	/**
	 * The component type of a class, looking for the javax or, with jakarta, the jakarta servlet
	 * classes.
	 */
	public int computeId(boolean jakarta, Class aClass) {
		String prefix = jakarta ? "jakarta." : "javax.";
		return computeType(aClass, false, prefix + "servlet.http.HttpServlet", prefix + "servlet.jsp.HttpJspPage", prefix + "servlet.Filter");
	}

	// Each level checks its own interfaces first, then its superclass name; the filter flag is
	// carried up the chain. Only a proper subclass of the servlet class counts as a servlet.
	private static int computeType(Class aClass, boolean filter, String servletClass, String jspClass, String filterClass) {
		if (aClass == null || aClass.isInterface()) {
			return 0;
		}
		for (Class anInterface : aClass.getInterfaces()) {
			if (isOrExtends(anInterface, jspClass)) {
				return TYPE_JSP;
			}
			if (isOrExtends(anInterface, filterClass)) {
				filter = true;
			}
		}
		Class superClass = aClass.getSuperclass();
		if (superClass == null) {
			return filter ? TYPE_FILTER : 0;
		}
		if (superClass.getName().equals(servletClass)) {
			return TYPE_SERVLET;
		}
		return computeType(superClass, filter, servletClass, jspClass, filterClass);
	}

	private static boolean isOrExtends(Class anInterface, String name) {
		if (anInterface.getName().equals(name)) {
			return true;
		}
		for (Class superInterface : anInterface.getInterfaces()) {
			if (isOrExtends(superInterface, name)) {
				return true;
			}
		}
		return false;
	}
}
