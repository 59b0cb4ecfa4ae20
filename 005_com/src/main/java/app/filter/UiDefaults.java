/*
 * Reads Swing look-and-feel values from UIManager with fallbacks, so callers get an icon, colour
 * or font size even when a key is missing or the lookup throws. Icons try an editor key, then the
 * tree key, then a drawn 18-pixel plus or minus box. Colours fall back per key to plain AWT
 * colours or PropertyMap.FALLBACK_COLOR. The label foreground used by the drawn icons is read once
 * when the class loads.
 */
package app.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

class UiDefaults {

  /**
   * Exceptions are swallowed so that a failing lookup falls through to the next key.
   */
  public static Icon getCollapsedIcon() {
    Icon icon = null;
    try {
      icon = UIManager.getIcon("TableEditor.collapsedIcon");
    } catch (Exception ignore) {
    }
    if (icon == null) {
      try {
        icon = UIManager.getIcon("Tree.collapsedIcon");
      } catch (Exception ignore) {
      }
      if (icon == null) {
        icon = new PlusIcon();
      }
    }
    return icon;
  }

  public static Icon getExpandedIcon() {
    Icon icon = null;
    try {
      icon = UIManager.getIcon("TableEditor.expandedIcon");
    } catch (Exception ignore) {
    }
    if (icon == null) {
      try {
        icon = UIManager.getIcon("Tree.expandedIcon");
      } catch (Exception ignore) {
      }
      if (icon == null) {
        icon = new MinusIcon();
      }
    }
    return icon;
  }

  /**
   * Any non-Color result, including null for an unknown key, yields defaultColor.
   */
  public static Color lookupColor(String key, Color defaultColor) {
    Object value;
    try {
      value = UIManager.get(key);
    } catch (Exception ignore) {
      value = null;
    }
    return value instanceof Color ? (Color)value : defaultColor;
  }

  public static Color getUndefinedColor() {
    return lookupColor("ItemEditor.undefined", PropertyMap.FALLBACK_COLOR);
  }

  /**
   * With PropertyMap.MODE 0, the listed keys fall back to matching plain colours: gray for
   * check-box and inactive backgrounds, white for active fields, and black or light gray for
   * labels. Unlisted keys always fall back to PropertyMap.FALLBACK_COLOR.
   */
  public static Color getColor(String key) {
    final Color defaultColor;
    if ("CheckBox.background".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.gray;
    } else if ("TextArea.inactiveBackground".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.gray;
    } else if ("TextField.inactiveBackground".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.gray;
    } else if ("TextArea.background".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.white;
    } else if ("TextField.background".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.white;
    } else if ("Label.foreground".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.black;
    } else if ("Label.disabledForeground".equals(key)) {
      defaultColor = PropertyMap.MODE != 0 ? PropertyMap.FALLBACK_COLOR : Color.lightGray;
    } else {
      defaultColor = PropertyMap.FALLBACK_COLOR;
    }

    return lookupColor(key, defaultColor);
  }

  /**
   * Returns the font size in points, or 12 when the key has no font or the lookup throws.
   */
  public static float getFontSize(String fontKey) {
    try {
      final Font font = UIManager.getFont(fontKey);
      if (font != null) {
        return font.getSize2D();
      }
    } catch (Exception ignore) {
    }
    return "Label.font".equals(fontKey) ? 12f : 12f;
  }

  /**
   * With PropertyMap.MODE 0, a String family keeps defaultFont's style and size. Any other value,
   * null included, applies defaultFont itself.
   */
  static void applyFont(Component comp, Object fontFamily, Font defaultFont) {
    if (fontFamily instanceof String) {
      String family = (String)fontFamily;
      int defaultStyle = defaultFont.getStyle();
      int defaultSize = defaultFont.getSize();
      final Font font = new Font(family, defaultStyle, defaultSize);
      comp.setFont(font);
      if (PropertyMap.MODE == 0) {
        return;
      }
    }
    comp.setFont(defaultFont);
  }

  static Color getDefaultColor() {
    return defaultColor;
  }

  private UiDefaults() {
  }

  private static Color createDefaultForeground() {
    Color defaultColor = null;
    try {
      defaultColor = UIManager.getColor("Label.foreground");
    } catch (Exception ignore) {
    }
    return defaultColor != null ? defaultColor : Color.black;
  }

  /**
   * Computed once when the class loads, so later look-and-feel changes do not reach the drawn
   * icons.
   */
  private static Color defaultColor = createDefaultForeground();

  private static final class PlusIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Color oldColor = g.getColor();
      g.setColor(getDefaultColor());
      // Draws a 10x10 box inset 4 pixels in the 18x18 icon; the two lines cross at its centre (9,
      // 9) to form a plus.
      g.drawRect(x + 4, y + 4, 10, 10);
      g.drawLine(x + 7, y + 9, x + 11, y + 9);
      g.drawLine(x + 9, y + 7, x + 9, y + 11);
      g.setColor(oldColor);
    }

    @Override
    public int getIconWidth() {
      return 18;
    }

    @Override
    public int getIconHeight() {
      return 18;
    }
  }

  private static final class MinusIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Color oldColor = g.getColor();
      g.setColor(getDefaultColor());
      // Same box as PlusIcon, with only the horizontal bar.
      g.drawRect(x + 4, y + 4, 10, 10);
      g.drawLine(x + 7, y + 9, x + 11, y + 9);
      g.setColor(oldColor);
    }

    @Override
    public int getIconWidth() {
      return 18;
    }

    @Override
    public int getIconHeight() {
      return 18;
    }
  }
}
