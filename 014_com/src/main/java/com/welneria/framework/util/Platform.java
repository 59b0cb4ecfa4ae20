package com.welneria.framework.util;

/**
 * Facts about the running Java platform and operating system.
 */
public class Platform {

    /** Major version of the Java runtime this process runs on, for example 8 or 21. */
    public static final int JAVA_VERSION = Runtime.version().feature();

    /** Major version of the JDK whose Javadoc is used when no JDK is configured: the running one. */
    public static final int DEFAULT_JDK = JAVA_VERSION;

    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private Platform() {
    }

    public static boolean isWindows() {
        return WINDOWS;
    }

    /**
     * Major version of a "java.version" string: "1.8.0_202" gives 8, "17.0.2" gives 17 and "21" gives
     * 21. Old "1.x" strings count by their second number.
     */
    public static int parseJavaVersion(String version) {
        String[] parts = version.trim().split("[._+-]");
        int major = Integer.parseInt(parts[0]);
        if (major == 1 && parts.length > 1) {
            major = Integer.parseInt(parts[1]);
        }
        return major;
    }
}
