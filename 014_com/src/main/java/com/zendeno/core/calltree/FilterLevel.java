/*
 * Decides whether a class, given by its fully qualified name, is hidden at a filter level: NONE
 * hides nothing, DEFAULT hides a fixed set of package prefixes, and EXTENDED adds further platform
 * and XML API prefixes.
 */
package com.zendeno.core.calltree;

public enum FilterLevel {
    NONE, DEFAULT, EXTENDED;

    public static boolean isExcludedClass(String className, FilterLevel filterLevel) {
        if (filterLevel == FilterLevel.NONE) {
            return false;
        }

        if (className.startsWith("java.") || className.startsWith("jdk.") || className.startsWith("apple.") ||
                className.startsWith("com.zendeno.agent.") || className.startsWith("com.zendeno.api.") ||
                className.startsWith("com.zendeno.core.") || className.startsWith("sun.reflect.")) {
            return true;
        }

        // Reached only for DEFAULT or EXTENDED once the base prefixes have not matched; DEFAULT
        // falls through to false.
        if (filterLevel == FilterLevel.EXTENDED) {
            // Because && binds tighter than ||, the com.sun. test excludes com.sun.proxy. classes,
            // while javax. and the other prefixes stand alone.
            return className.startsWith("javax.") ||
                    className.startsWith("sun.") || className.startsWith("com.sun.") && !className.startsWith("com.sun.proxy.") ||
                    className.startsWith("org.w3c.dom.") || className.startsWith("org.xml.sax.");
        }

        return false;
    }
}
