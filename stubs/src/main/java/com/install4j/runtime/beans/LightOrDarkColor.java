// Stand-in for the installer runtime's com.install4j.runtime.beans.LightOrDarkColor (not the real product): only the members this project calls.
package com.install4j.runtime.beans;

import javax.swing.UIManager;
import java.awt.Color;

/**
 * A color with one value for light and one for dark look and feels; it takes the value of the
 * look and feel installed at the time it is painted.
 */
public class LightOrDarkColor extends Color {
    private static final long serialVersionUID = 1L;

    private final Color lightColor;
    private final Color darkColor;

    public LightOrDarkColor(Color lightColor, Color darkColor) {
        super(lightColor.getRGB(), true);
        this.lightColor = lightColor;
        this.darkColor = darkColor;
    }

    public Color getLightColor() {
        return lightColor;
    }

    public Color getDarkColor() {
        return darkColor;
    }

    @Override
    public int getRGB() {
        return (isDarkLookAndFeel() ? darkColor : lightColor).getRGB();
    }

    /**
     * Whether the installed look and feel is dark: it says so itself ("laf.dark"), or its panel
     * background is dark.
     */
    static boolean isDarkLookAndFeel() {
        if (UIManager.getBoolean("laf.dark")) {
            return true;
        }
        Color background = UIManager.getColor("Panel.background");
        if (background == null) {
            return false;
        }
        double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) / 255;
        return luminance < 0.5;
    }
}
