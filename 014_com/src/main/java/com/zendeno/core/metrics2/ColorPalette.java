/*
 * Supplies colors for drawing series from two fixed six-entry tables and adjusts brightness in HSB
 * space. primaryColor and secondaryColor both delegate to pickColor, which wraps the count onto
 * its table and, for each full pass beyond the first, derives a paler variant of the chosen entry.
 */
package com.zendeno.core.metrics2;

import java.awt.Color;

public class ColorPalette
{
    private static final Color[] PRIMARY_COLORS = new Color[] {
        new Color(0, 255, 0),
        new Color(0, 0, 255),
        new Color(255, 0, 0),
        new Color(255, 0, 255),
        new Color(0, 255, 255),
        new Color(170, 170, 170)
    };

    private static final Color[] SECONDARY_COLORS = new Color[] {
        new Color(0, 196, 0),
        new Color(0, 0, 225),
        new Color(196, 0, 196),
        new Color(0, 196, 196),
        new Color(255, 128, 0),
        new Color(130, 130, 130)
    };

    // Returns a darker color
    public static Color darken(Color color) {
        float[] val = Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), null );
        // Keeps hue and saturation and scales brightness by 0.7, so a color at brightness 1.0
        // comes back at 0.7.
        return Color.getHSBColor( val[0], val[1], val[2]*0.7f );
    }

    // Returns a lighter color
    public static Color brighten(Color color) {
        float[] val = Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), null );
        // Brightness rises by 10% but is capped at 1, so a color already at full brightness keeps
        // it.
        return Color.getHSBColor( val[0], val[1], Math.min(1, val[2]*1.1f) );
    }

    public static Color primaryColor(int count) {
        return pickColor(count, PRIMARY_COLORS);
    }

    public static Color secondaryColor(int count) {
        return pickColor(count, SECONDARY_COLORS);
    }

    private static Color pickColor(int count, Color[] colorSet) {
        // Counts completed passes through the table: with six entries, count 7 gives one pass and
        // picks entry 7 % 6 = 1.
        int c = count / colorSet. length;
        Color color = colorSet[count % colorSet.length];

        while (c-- > 0) {
            float[] fa = new float[3];
            float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), fa);
            hsb[0] = (hsb[0] + 20f) % 360f;
            // Each pass cuts saturation by 15%, so a table color at saturation 1.0 drops to 0.85
            // on its second pass.
            hsb[1] = hsb[1] * 0.85f;
            color = new Color( Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) );
        }
        return color;
    }
}
