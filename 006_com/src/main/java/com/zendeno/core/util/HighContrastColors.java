package com.zendeno.core.util;

import java.awt.Color;

/**
 * Picks colors depending on whether the high contrast mode is enabled.
 */
public class HighContrastColors {

    public static Color chooseColor(Color normalColor, Color highContrastColor) {
        return isHighContrast() ? highContrastColor : normalColor;
    }

    public static boolean isHighContrast() {
        return Boolean.getBoolean("zendeno.highContrastMode");
    }

}
