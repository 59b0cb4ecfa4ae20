/*
 * Paints a small color swatch, 14 by 6 pixels unless resized, in one of three forms: a solid bar,
 * a striped bar, or a stack of shorter and shorter gradient bars. A non-null fillColor selects the
 * solid or striped path; otherwise gradientColors is used. getImageName encodes the same choice as
 * a name string.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class ColorSwatchIcon extends PngExportableIcon {

  private Color fillColor;
  private Color[] gradientColors;
  private Color borderColor;
  private int width;
  private int height;
  /**
   * Scratch rectangle shared by every paintBar call; each call overwrites its bounds before
   * filling.
   */
  private Rectangle2D rect;
  private boolean striped;

  private static final int DEFAULT_WIDTH = 14;
  private static final int DEFAULT_HEIGHT = 6;

  public ColorSwatchIcon(Color fillColor, Color borderColor) {
    width = DEFAULT_WIDTH;
    height = DEFAULT_HEIGHT;
    rect = new Rectangle2D.Double();
    striped = false;
    this.fillColor = fillColor;
    this.borderColor = borderColor;
  }


  public ColorSwatchIcon(Color fillColor) {
    this(fillColor, null);
  }

  public void setBorderColor(Color c) {
    borderColor = c;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public Color[] getGradientColors() {
    return gradientColors;
  }

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  public void setGradientColors(Color[] gradientColors) {
    this.gradientColors = gradientColors;
    // Clearing fillColor makes paintIcon and getImageName use the gradient. setFillColor does not
    // clear gradientColors, but a non-null fill takes precedence.
    fillColor = null;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  @Override
	public int getIconWidth() {
    return width;
  }

  @Override
	public int getIconHeight() {
    return height;
  }

  public void setStriped(boolean striped) {
    this.striped = striped;
  }

  @Override
	protected String getImageName() {
    StringBuffer nameBuf = new StringBuffer();
    // Colors appear as hex ARGB. For example, an opaque red and blue gradient with no border,
    // unstriped, gives "ffff0000_ff0000ff_".
    if (fillColor != null)
      nameBuf.append(Integer.toHexString(fillColor.getRGB()));
    else
      for (Color c : gradientColors) {
        nameBuf.append(Integer.toHexString(c.getRGB()));
        nameBuf.append('_');
      }
    if (borderColor != null) {
      nameBuf.append("_b");
      nameBuf.append(Integer.toHexString(borderColor.getRGB()));
    }
    if (striped)
      nameBuf.append("_d");
    return nameBuf.toString();
  }


  @Override
	public void paintIcon(Component component, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D) g;
    Color baseColor = g2.getColor();
    if (fillColor != null) {
      if (striped)
        paintStripes(g2, x, y);
      else
        paintBar(fillColor, 1f, g2, x, y);
    } else {
      // Bars go from longest to shortest, so each later, shorter bar overlays the left part of the
      // one before. With three colors and width 14, the widths are 15, about 10.3 and about 5.7.
      for (int i = 0; i < gradientColors.length; i++)
        paintBar(gradientColors[i], 1f * (gradientColors.length - i) / gradientColors.length,
                 g2, x, y);
    }
    g2.setColor(baseColor);
  }

  private void paintStripes(Graphics g, int x, int y) {
    // Covers DEFAULT_WIDTH columns regardless of setWidth, in 2-pixel stripes that alternate fill
    // (i = 0, 4, 8, 12) and white (i = 2, 6, 10).
    for (int i = 0; i < DEFAULT_WIDTH; i += 2) {
      if (i % 4 == 0) {
        g.setColor(fillColor);
      } else
        g.setColor(Color.WHITE);
      int x2 = x + i;
      g.drawLine(x2, y, x2, y + height - 1);
      ++x2;
      g.drawLine(x2, y, x2, y + height - 1);
    }
  }

  private void paintBar(Color c, float fraction, Graphics2D g2, int x, int y) {
    // Adds one pixel to the scaled width, so a full bar of width 14 spans 15.
    double dtWidth = 1f * width * fraction + 1;
    rect.setRect(x, y, dtWidth, height);
    g2.setColor(c);
    g2.fill(rect);
    Color _borderColor = (borderColor == null) ? c : borderColor;
    g2.setColor(_borderColor);
    g2.draw(rect);
  }
}
