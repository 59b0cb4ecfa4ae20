/*
 * Draws a small color swatch as a Swing icon and can write it into HTML as a PNG image. With a
 * single color it paints one bar, or alternating colored and white column pairs when striped; with
 * a color array it paints bars of shrinking width on top of each other. writeHtml names the image
 * by buildKey, so icons with the same colors, border and striping share one file, which is only
 * created if it is not yet written.
 */
package com.app.ui;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

public class ColorSwatchIcon implements Icon, HtmlWritable {
  private final static int DEFAULT_WIDTH = 14;
  private final static int DEFAULT_HEIGHT = 6;

  private Color color;
  private Color[] colors;
  private Color borderColor;
  private int width, height;
  private Rectangle2D bounds;
  private boolean striped;

  public ColorSwatchIcon(Color color, Color borderColor) {
    this.width = DEFAULT_WIDTH;
    this.height = DEFAULT_HEIGHT;
    this.bounds = new Rectangle2D.Double();
    this.striped = false;
    this.color = color;
    this.borderColor = borderColor;
  }

  public ColorSwatchIcon(Color color) {
    this(color, null);
  }

  public void writeHtml(PrintWriter out, File imagesDir) {
    // The key joins hex ARGB values, for example an opaque red with no border and no striping
    // gives "ffff0000".
    String imageName = buildKey() + ".png";
    if (!HtmlUtils.isImageWritten(imageName, imagesDir)) {
      BufferedImage image = createImage();
      HtmlUtils.writeImage(image, imageName, imagesDir);
    }
    HtmlUtils.printImage(out, imageName, getIconWidth(), getIconHeight(), true);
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

  public void setColors(Color[] colors) {
    this.colors = colors;
    // Clearing the single color makes buildKey and paintIcon take the array branch, so when color
    // is null the array must be set.
    this.color = null;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getIconWidth() {
    return width;
  }

  public int getIconHeight() {
    return height;
  }

  public void setStriped(boolean striped) {
    this.striped = striped;
  }

  public String buildKey() {
    StringBuffer buffer = new StringBuffer();
    if (color != null) {
      buffer.append(Integer.toHexString(color.getRGB()));

    } else {
      for (Color color : colors) {
        buffer.append(Integer.toHexString(color.getRGB()));
        buffer.append('_');
      }
    }
    if (borderColor != null) {
      buffer.append("_b");
      buffer.append(Integer.toHexString(borderColor.getRGB()));
    }
    if (striped) {
      buffer.append("_d");
    }
    return buffer.toString();
  }

  public BufferedImage createImage() {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // The component argument is never read by paintIcon, so null is accepted here.
    paintIcon(null, image.getGraphics(), 0, 0);
    return image;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2d = (Graphics2D)g;
    Color oldColor = g2d.getColor();
    if (color != null) {
      if (striped) {
        paintStripes(g2d, x, y);
      } else {
        paintBar(color, 1, g2d, x, y);
      }
    } else {
      for (int i = 0; i < colors.length; i++) {
        // With 3 colors and width 14, the factors are 1, 2/3 and 1/3, giving bar widths 15, about
        // 10.3 and about 5.7. Later, shorter bars are painted over earlier ones.
        paintBar(colors[i], 1f * (colors.length - i) / colors.length, g2d, x, y);
      }
    }
    // Restores the caller's color because the bars changed it.
    g2d.setColor(oldColor);
  }

  private void paintStripes(Graphics g, int x, int y) {
    // Steps by 2 and paints a column pair each time, so columns 0-1 get the color, 2-3 white, 4-5
    // the color, and so on up to columns 12-13.
    for (int i = 0; i < DEFAULT_WIDTH; i += 2) {
      if (i % 4 == 0) {
        g.setColor(color);
      } else {
        g.setColor(Color.WHITE);
      }
      g.drawLine(x + i, y, x + i, y + height - 1);
      g.drawLine(x + i + 1, y, x + i + 1, y + height - 1);
    }
  }

  private void paintBar(Color color, float factor, Graphics2D g, int x, int y) {
    // the bar is one pixel wider than its scaled width
    bounds.setRect(x, y, factor * width + 1, height);
    g.setColor(color);
    g.fill(bounds);
    // Without a border color the outline uses the fill color.
    g.setColor(borderColor == null ? color : borderColor);
    g.draw(bounds);
  }
}
