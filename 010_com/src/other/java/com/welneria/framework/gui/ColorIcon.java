/*
 * Paints a horizontal color bar whose size is scaled through GuiUtils.scaleInt. A single color is
 * drawn either solid with a thin outline or as stripes. Several colors are drawn as stacked bars
 * whose widths shrink from full to 1/n, so each later color covers the left part of the earlier
 * ones. cacheKey turns the colors, border color and stripe flag into a string for the CachedIcon
 * base, and createLabel wraps the icon in a label fixed at its padded size.
 */
package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ColorIcon extends CachedIcon {
  public static final Color labelForeground = new LazyUiManagerColor("Label.foreground");

  public static final String preventPureStrokeKey = "preventPureStroke";

  private static final int defaultWidth = 16;
  private static final int defaultHeight = 6;
  private static final BasicStroke thinStroke = new BasicStroke(0.7f);

  private Color color;
  private Color[] colors;
  private Color borderColor;

  /**
   * Widens the bar to 20 units instead of the default 16 before scaling.
   */
  public static Icon createIcon(Color color) {
    ColorIcon icon = new ColorIcon(color);
    icon.setWidth(20);
    return icon;
  }

  private int width = defaultWidth;
  private int height = defaultHeight;
  /**
   * Shared scratch rectangle: fillBar sets it and drawBorder outlines whatever it last holds, so
   * the two must run in that order.
   */
  private Rectangle2D bounds = new Rectangle2D.Double();
  private boolean striped = false;

  public ColorIcon(Color color, Color borderColor) {
    this.color = color;
    this.borderColor = borderColor;
  }

  public ColorIcon(Color color) {
    this(color, null);
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
  }

  public Color getColor() {
    return color;
  }

  public Color[] getColors() {
    return colors;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * Clearing color makes paintIcon and cacheKey take the multi-color branch.
   */
  public void setColors(Color[] colors) {
    this.colors = colors;
    this.color = null;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getIconWidth() {
    return GuiUtils.scaleInt(this.width);
  }

  public int getIconHeight() {
    return GuiUtils.scaleInt(this.height);
  }

  public void setStriped(boolean striped) {
    this.striped = striped;
  }

  @Override
  protected String cacheKey() {
    StringBuilder buff = new StringBuilder();
    if (color != null) buff.append(Integer.toHexString(color.getRGB()));
    else for (Color col : colors) buff.append(Integer.toHexString(col.getRGB())).append('_');

    if (borderColor != null) {
      buff.append("_b");
      buff.append(Integer.toHexString(borderColor.getRGB()));
    }
    if (striped) buff.append("_d");
    return buff.toString();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Works on a copy so the hints and stroke changed here do not leak into the caller's Graphics;
    // the copy is disposed at the end.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Falls back to default antialiasing when GraphicsUtils asks for it or the component sets the
    // client property to TRUE; otherwise pure stroke control turns off stroke normalization. The
    // cast requires c to be a JComponent.
    if (GraphicsUtils.needsDefaultRendering(g2) || Boolean.TRUE.equals(((JComponent) c).getClientProperty(preventPureStrokeKey)))
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    else g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    if (color != null) {
      if (striped) drawStripes(g2, x, y);
      else fillBar(color, 1.0f, g2, x, y, true);
    } else if (colors != null) {
      for (int i = 0; i < colors.length; i++) {
        // Bar i spans (n - i) / n of the width: with three colors the widths are 1, 2/3 and 1/3,
        // drawn in that order.
        fillBar(colors[i], 1.0f * (colors.length - i) / colors.length, g2, x, y, false);
      }
      if (borderColor != null) {
        // Resets bounds to the full icon, because the last fillBar left it at the narrowest bar.
        bounds.setRect(x, y, getIconWidth(), getIconHeight());
        drawBorder(g2, borderColor);
      }
    }

    g2.dispose();
  }

  private void drawStripes(Graphics g, int x, int y) {
    // Works in 2-pixel pairs: px 0 and 1 take the color, 2 and 3 the text color, 4 and 5 the color
    // again, so px % 4 picks each pair's color.
    for (int px = 0; px < getIconWidth(); px += 2) {
      if (px % 4 == 0) {
        g.setColor(color);
      } else {
        g.setColor(GuiUtils.getLazyTextColor());
      }

      g.drawLine(x + px, y, x + px, y + getIconHeight() - 1);
      g.drawLine(x + px + 1, y, x + px + 1, y + getIconHeight() - 1);
    }
  }

  /**
   * width is a fraction of the icon width, not a pixel count.
   */
  private void fillBar(Color color, float width, Graphics2D g2, int x, int y, boolean drawBorder) {
    bounds.setRect(x, y, width * getIconWidth(), getIconHeight());
    g2.setColor(color);
    g2.fill(bounds);

    if (drawBorder) drawBorder(g2, borderColor == null ? color : borderColor);
  }

  private void drawBorder(Graphics2D g2, Color color) {
    Stroke oldStroke = g2.getStroke();
    g2.setStroke(thinStroke);
    g2.setColor(color);
    g2.draw(bounds);
    g2.setStroke(oldStroke);
  }

  public JLabel createLabel() {
    // Preferred size grows by 4 scaled pixels in each direction, and minimum and maximum return
    // that same size, so layouts never stretch or squeeze the label.
    return new JLabel(this) {
      @Override
      public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        size.width += GuiUtils.scaleInt(4);
        size.height += GuiUtils.scaleInt(4);
        return size;
      }

      @Override
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }

      @Override
      public Dimension getMaximumSize() {
        return getPreferredSize();
      }
    };
  }

}
