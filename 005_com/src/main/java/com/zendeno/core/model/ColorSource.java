/*
 * Defines a shared palette of thread-state colors, each resolved once when the interface is
 * initialized, plus a single getColor accessor for types that carry one of them. ThreadStatus2
 * implements it and passes these constants to its entries.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.ThemeColors;

import java.awt.Color;

public interface ColorSource {
    /**
     * Each color pair is handed to ThemeColors.lightOrDarkColor, which picks one per theme.
     */
    public static final Color DEAD_COLOR = ThemeColors.lightOrDarkColor(new Color(128, 128, 128), new Color(0, 0, 0));
    public static final Color RUNNABLE_COLOR = ThemeColors.lightOrDarkColor(new Color(0, 196, 0), new Color(255, 255, 0));
    public static final Color BLOCKED_COLOR = ThemeColors.lightOrDarkColor(new Color(255, 0, 0), new Color(255, 0, 0));
    public static final Color WAITING_COLOR = ThemeColors.lightOrDarkColor(new Color(255, 196, 0), new Color(0, 0, 255));
    public static final Color NET_IO_COLOR = ThemeColors.lightOrDarkColor(new Color(128, 255, 255), new Color(204, 255, 255));
    public static final Color DISABLED_COLOR = ThemeColors.lightOrDarkColor(new Color(180, 180, 180), new Color(50, 50, 50));
    public static final Color NATIVE_COLOR = ThemeColors.lightOrDarkColor(new Color(0, 105, 196), new Color(171, 0, 255));
    /** States with no information are drawn in the disabled color. */
    public static final Color NO_INFO_COLOR = DISABLED_COLOR;

    /**
     * Implementations return the color used to draw them; ThreadStatus2 returns the constant it
     * was built with.
     */
    public Color getColor();
}
