package com.welneria.framework.platform;

/**
 * The version check of the running Java: the frontends need at least Java 1.6.
 */
public class JavaVersion {

    private JavaVersion() {
    }

    /**
     * True if the running Java is 1.6 or higher.
     */
    public static boolean isSupported() {
        return Runtime.version().feature() >= 6;
    }
}
