/*
 * Adjusts a given look and feel in one of two ways. An Alloy look and feel gets a new
 * DefaultAlloyTheme, built with an AlloyExtras instance only when Flags.isFlagSet() returns true.
 * A look and feel whose class name contains "windows" in any case has its radio-button menu-item
 * icon in WindowsIconFactory replaced, through reflection, by a small dot icon. Any other look and
 * feel is left as it is.
 */
package com.sylanex.widgets;

import com.sylanex.util.Flags;
import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.incors.plaf.alloy.DefaultAlloyTheme;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.LookAndFeel;
import javax.swing.plaf.UIResource;

public class LookAndFeelTweaks {
  public static void applyTweaks(LookAndFeel laf) {
    if (laf instanceof AlloyLookAndFeel) {
      AlloyLookAndFeel alloy = (AlloyLookAndFeel) laf;
      AlloyExtras alloyFontParts;

      if (Flags.isFlagSet()) {
        alloyFontParts = new AlloyExtras();
      } else {
        alloyFontParts = null;
      }

      DefaultAlloyTheme theme = new DefaultAlloyTheme(alloyFontParts);

      alloy.setTheme(theme, false);
    } else if (laf.getClass().getName().toLowerCase().contains("windows")) {
      /*
       * Replace the Windows radio button menu item icon with a simple dot icon.
       * Any reflection failure is ignored.
       */
      try {
        // A missing class or field, or access refused by the runtime, throws here or below. The
        // catch swallows it and the stock icon stays.
        Class<?> iconFactory = Class
            .forName("com.sun.java.swing.plaf.windows.WindowsIconFactory");

        Field radioIconField = iconFactory
            .getDeclaredField("radioButtonMenuItemIcon");

        // Make the private static field accessible
        radioIconField.setAccessible(true);

        Icon icon = new RadioIcon();
        // The target is null because the field is static.
        radioIconField.set(null, icon);
      } catch (Exception e) {
        // Ignore reflection failures
      }
    }
  }

  /**
   * Implementing UIResource marks the icon as supplied by the look and feel, so Swing replaces it
   * when the look and feel changes.
   */
  private static class RadioIcon implements Icon, UIResource, Serializable {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      // Nothing is drawn when the item is unselected. When it is selected, a filled 6-pixel circle
      // sits inset 3 pixels from each side of the 12x12 icon, centred. The cast expects the icon
      // to paint only on buttons or menu items.
      if (((AbstractButton) c).isSelected()) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillArc(x + 3, y + 3, 6, 6, 0, 360);
      }
    }

    @Override
    public int getIconWidth() {
      return 12;
    }

    @Override
    public int getIconHeight() {
      return 12;
    }
  }
}
