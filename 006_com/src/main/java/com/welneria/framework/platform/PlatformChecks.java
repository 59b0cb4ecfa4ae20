package com.welneria.framework.platform;

/**
 * Checks of the running platform made at startup.
 */
public class PlatformChecks {

    /**
     * Only macOS on Java 6 attaches through attachTools.jar on the class path; every other Java
     * needs the attach provider jar of its platform.
     */
    public static boolean needsAttachProvider() {
        return !System.getProperty("java.version", "").startsWith("1.6");
    }
}
