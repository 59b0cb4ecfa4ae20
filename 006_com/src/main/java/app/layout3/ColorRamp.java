/*
 * Linearly blends two colors, alpha included, from RGBA arrays captured at construction. ofColors
 * builds a ramp even when one end is missing, by fading to or from a fully transparent copy of the
 * other color. It returns null only when both colors are missing.
 */
package app.layout3;

import java.awt.Color;

final class ColorRamp {
   static final int RED = 0;
   static final int GREEN = 1;
   static final int BLUE = 2;
   static final int ALPHA = 3;

   final int[] startRgba;
   final int[] endRgba;

   public ColorRamp(Color startColor, Color endColor) {

      startRgba = new int[] { startColor.getRed(), startColor.getGreen(), startColor.getBlue(), startColor.getAlpha() };

      endRgba = new int[] { endColor.getRed(), endColor.getGreen(), endColor.getBlue(), endColor.getAlpha() };
   }

   /**
    * phi 0 gives the start color and phi 1 the end color. Example: red from 200 to 100 at phi 0.25
    * gives (int)(150 + 25) = 175. A phi outside [0,1] can produce channels outside 0..255, which
    * Color rejects.
    */
   public Color interpolate(final double phi) {
      return new Color(
         (int) (startRgba[RED] * (1.0 - phi) + endRgba[RED] * phi),
         (int) (startRgba[GREEN] * (1.0 - phi) + endRgba[GREEN] * phi),
         (int) (startRgba[BLUE] * (1.0 - phi) + endRgba[BLUE] * phi),
         (int) (startRgba[ALPHA] * (1.0 - phi) + endRgba[ALPHA] * phi));
   }

   static ColorRamp ofColors(Color initial, Color terminal) {
      if (null != initial) {
         if (null != terminal) {
            return new ColorRamp(initial, terminal);
         }
         else {
            final Color endColor = transparentOf(initial);
            return new ColorRamp(initial, endColor);
         }
      }
      else if (null != terminal) {
         final Color startColor = transparentOf(terminal);
         return new ColorRamp(startColor, terminal);
      }
      else {
         return null;
      }
   }

   /**
    * Keeping the RGB channels means the ramp changes only opacity, not hue.
    */
   private static Color transparentOf(Color arg) {
      return new Color(arg.getRed(), arg.getGreen(), arg.getBlue(), 0);
   }
}
