/*
 * Supplies chart-line colours from two fixed six-colour palettes. Indexes beyond a palette's end
 * reuse an entry and apply repeated hue and saturation adjustments. It also offers helpers that
 * scale a colour's HSB brightness.
 */
package com.zendeno.core.profile;

import java.awt.Color;

public class LineColors {

  private static final Color[] PALETTE = {
    new Color(0x00, 0xFF, 0x00),
    new Color(0x00, 0x00, 0xFF),
    new Color(0xFF, 0x00, 0x00),
    new Color(0xFF, 0x00, 0xFF),
    new Color(0x00, 0xFF, 0xFF),
    new Color(0xAA, 0xAA, 0xAA),
  };

  private static final Color[] ALT_PALETTE = {
    new Color(0x00, 0xC4, 0x00),
    new Color(0x00, 0x00, 0xE1),
    new Color(0xC4, 0x00, 0xC4),
    new Color(0x00, 0xC4, 0xC4),
    new Color(0xFF, 0x80, 0x00),
    new Color(0x82, 0x82, 0x82),
  };

  public static Color darken(Color color) {
    return scaleBrightness(color, 0.7F);
  }

  /**
   * Only brightness is multiplied; hue and saturation are kept.
   */
  public static Color scaleBrightness(Color color, float factor) {
    float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
    return Color.getHSBColor(hsb[0], hsb[1], factor * hsb[2]);
  }

  public static Color brighten(Color color) {
    float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
    // Brightness grows by 10% but is capped at 1, so a fully bright colour stays at full
    // brightness.
    return Color.getHSBColor(hsb[0], hsb[1], Math.min(1f, 1.1F * hsb[2]));
  }

  public static Color getPaletteColor(int i) {
    return shiftedColor(i, PALETTE);
  }

  public static Color getAltPaletteColor(int i) {
    return shiftedColor(i, ALT_PALETTE);
  }

  private static Color shiftedColor(int i, Color[] basePalette) {
    // For i = 13 with six entries, entry 13 % 6 = 1 is taken and adjusted 13 / 6 = 2 times. That
    // leaves saturation at 0.85 × 0.85 = 0.7225 of the original.
    int rotation = i / basePalette.length;
    Color color = basePalette[i % basePalette.length];
    while (rotation-- > 0) {
      float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), new float[3]);
      hsb[0] = (hsb[0] + 20) % 360;
      hsb[1] *= 0.85f;
      color = new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
    }
    return color;
  }
}
