package com.welneria.framework.gui;

import java.awt.Color;

/**
 * Color helpers for theme colors.
 */
public class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Brightens a color by moving each component the given percentage of the way to white
     * (0 leaves it unchanged, 100 gives white); negative values darken towards black. Alpha is kept.
     */
    public static Color adjustBrightness(Color color, float percent) {
        float factor = Math.max(-100f, Math.min(100f, percent)) / 100f;
        return new Color(adjust(color.getRed(), factor), adjust(color.getGreen(), factor),
                adjust(color.getBlue(), factor), color.getAlpha());
    }

    private static int adjust(int component, float factor) {
        float target = factor >= 0 ? 255 - component : component;
        return Math.round(component + target * factor);
    }
}
