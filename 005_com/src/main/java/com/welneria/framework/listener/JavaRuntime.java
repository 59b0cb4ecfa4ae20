/*
 * Reads facts about the running Java runtime from system properties once, at class initialization:
 * a vendor check, the major version and the data model width.
 */
package com.welneria.framework.listener;

public class JavaRuntime {
    public static final boolean isJetBrains = System.getProperty("java.vendor").toLowerCase().contains("jetbrains");

    public static final int javaMajorVersion = parseMajorVersion(System.getProperty("java.version"));

    /**
     * This is a compile-time constant, so parseMajorVersion can use it while javaMajorVersion is
     * initialized, even though it is declared later.
     */
    public static final String legacyVersionPrefix = "1.";

    public static final boolean is32Bit = "32".equals(System.getProperty("sun.arch.data.model"));
    /**
     * Anything other than "32", including a missing property, counts as 64-bit.
     */
    public static final boolean is64Bit = !is32Bit;

    public static int parseMajorVersion(String versionString) {
        // Convert 1.8 to 8.
        if (versionString.startsWith(legacyVersionPrefix)) {
            versionString = versionString.substring(legacyVersionPrefix.length());
        }
        // Discard the minor version and update version (e.g. 11.0.4 -> 11)
        int pos = versionString.indexOf('.');
        if (pos > -1) {
            versionString = versionString.substring(0, pos);
        }
        // Discard other non-numeric characters (e.g. "15+++-ea" -> 15)
        for (int i = 0; i < versionString.length(); i++) {
            char c = versionString.charAt(i);
            if (!Character.isDigit(c)) {
                versionString = versionString.substring(0, i);
                break;
            }
        }
        // A string with no leading digits, such as "ea", leaves nothing to parse and throws
        // NumberFormatException.
        return Integer.parseInt(versionString);
    }

    public static boolean isJava9OrLater() {
        return javaMajorVersion >= 9;
    }

    public static boolean isJava11OrLater() {
        return javaMajorVersion >= 11;
    }

    public static boolean isJava17OrLater() {
        return javaMajorVersion >= 17;
    }
}
