/*
 * Decides by package prefix whether a class name is filtered out at a given level. NONE excludes
 * nothing, DEFAULT excludes a base set of platform and agent packages, and EXTENDED also excludes
 * further platform and XML API packages.
 */
package com.zendeno.core.heap2;

/**
 * Possible class filter levels.
 */
public enum ClassFilterLevel
{
	NONE, DEFAULT, EXTENDED;

	public static boolean isExcluded(String className, ClassFilterLevel level) {
		if (level == NONE)
			return false;
		// Because && binds tighter than ||, the jdk.proxy carve-out only narrows the jdk. prefix,
		// so jdk.proxy classes are not excluded here.
		final boolean excluded = className.startsWith("java.") || className.startsWith("jdk.") && !className.startsWith("jdk.proxy") || className.startsWith("apple.")
				|| className.startsWith("com.zendeno.agent.") || className.startsWith("com.zendeno.api.") || className.startsWith("com.zendeno.core.")
				|| className.startsWith("sun.reflect.") || className.startsWith("com.ibm.jvm.") || className.startsWith("com.ibm.oti.vm.") || className.startsWith("com.hp.jvm.");
		if (excluded)
			return true;
		if (level == EXTENDED)
		{
			// The same precedence applies here, so com.sun.proxy. classes pass while other
			// com.sun. classes are excluded.
			return className.startsWith("javax.") || className.startsWith("sun.") || className.startsWith("com.sun.") && !className.startsWith("com.sun.proxy.")
					|| className.startsWith("org.w3c.dom.") || className.startsWith("org.xml.sax.");
		}
		return false;
	}
}
