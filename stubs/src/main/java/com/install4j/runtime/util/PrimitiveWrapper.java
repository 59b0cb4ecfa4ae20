// Stand-in for the installer runtime's com.install4j.runtime.util.PrimitiveWrapper (not the real product): only the members this project calls.
package com.install4j.runtime.util;

/**
 * Turns script results into objects.
 */
public class PrimitiveWrapper {

    private PrimitiveWrapper() {
    }

    public static Boolean wrap(boolean value) {
        return value;
    }

    public static Object wrap(Object value) {
        return value;
    }
}
