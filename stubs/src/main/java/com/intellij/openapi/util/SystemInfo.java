// Stand-in for the IDE's operating system facts, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util;

public class SystemInfo {
    public static final boolean isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
}
