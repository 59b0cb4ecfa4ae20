// Stand-in for the IntelliJ platform's com.intellij.util.ui.MacUIUtil, which only an IDE host supplies.
package com.intellij.util.ui;

public class MacUIUtil {

    /** True when the macOS Java2D pipeline draws through Quartz. */
    public static final boolean USE_QUARTZ = "true".equals(System.getProperty("apple.awt.graphics.UseQuartz"));
}
