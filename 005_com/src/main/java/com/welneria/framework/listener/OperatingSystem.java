/*
 * Reads os.name once at class load and detects Mac or Windows by its lowercase prefix.
 */
package com.welneria.framework.listener;

public class OperatingSystem {

    private static final String osName = System.getProperty("os.name");

    public static boolean isMac() {
        return osName.toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return osName.toLowerCase().startsWith("win");
    }

}
