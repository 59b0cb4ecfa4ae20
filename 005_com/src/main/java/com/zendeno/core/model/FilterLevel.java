/*
 * Decides whether a class name belongs to a filtered package set at a given level: NONE filters
 * nothing, DEFAULT filters a fixed list of prefixes, and EXTENDED filters that list plus more.
 */
package com.zendeno.core.model;

public enum FilterLevel {
    NONE,
    DEFAULT,
    EXTENDED;

    public static boolean isFiltered(String className, FilterLevel filterLevel) {
        if (filterLevel == NONE) {
            return false;
        }
        // Proxy classes are kept: "jdk.proxy2.Foo" passes while "jdk.internal.Foo" is filtered.
        boolean filtered = className.startsWith("java.") ||
                (className.startsWith("jdk.") && !className.startsWith("jdk.proxy")) ||
                className.startsWith("apple.") ||
                className.startsWith("com.zendeno.agent.") ||
                className.startsWith("com.zendeno.api.") ||
                className.startsWith("com.zendeno.core.") ||
                className.startsWith("sun.reflect.") ||
                className.startsWith("com.ibm.jvm.") ||
                className.startsWith("com.ibm.oti.vm.") ||
                className.startsWith("com.hp.jvm.")
                ;
        if (filtered) {
            return true;
        }
        if (filterLevel == EXTENDED) {
            // Likewise, "com.sun.proxy." classes pass even at this level while other "com.sun."
            // classes are filtered.
            return className.startsWith("javax.") ||
                    className.startsWith("sun.") ||
                    (className.startsWith("com.sun.") && !className.startsWith("com.sun.proxy.")) ||
                    className.startsWith("org.w3c.dom.") ||
                    className.startsWith("org.xml.sax.");
        }
        return false;
    }
}
