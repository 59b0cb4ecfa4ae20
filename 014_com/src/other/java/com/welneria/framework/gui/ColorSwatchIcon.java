/*
 * Icon that paints a colour swatch, 16 by 6 pixels unless resized. It draws a single colour as a
 * filled, outlined bar or as a two-colour vertical stripe pattern. A colour array is drawn as
 * stacked bars of shrinking width with an optional outline. getCacheKey encodes the colours,
 * border colour and hatch flag as a hex string for the BaseIcon superclass; width and height are
 * not part of the key.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

public class ColorSwatchIcon extends BaseIcon {
    
    /**
     * Factory for a 20-pixel-wide swatch with no border colour.
     */
    public static Icon swatchIcon(Color color) {
        ColorSwatchIcon swatch = new ColorSwatchIcon(color);
        swatch.setWidth(20);
        return swatch;
    }
    
    private static final int defaultWidth = 16;
    private static final int defaultHeight = 6;
    private Color color;
    /**
     * Used only while color is null; setColors clears color so paintIcon and getCacheKey take the
     * multi-colour branch.
     */
    private Color[] colors;
    private Color borderColor;
    private int width = defaultWidth;
    private int height = defaultHeight;
    /**
     * A single rectangle reused by every paint call.
     */
    private Rectangle2D bounds = new Rectangle2D.Double();
    private boolean hatched = false;

    public ColorSwatchIcon(Color color, Color borderColor) {
        this.color = color;
        this.borderColor = borderColor;
    }
    
    public ColorSwatchIcon(Color color) {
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

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
    
    public void setHatched(boolean hatched) {
        this.hatched = hatched;
    }
    
    /**
     * Example: red with a black border and hatching gives "ffff0000_bff000000_d"; with a colour
     * array each hex value is followed by '_'.
     */
    @Override
    protected String getCacheKey() {
        StringBuilder key = new StringBuilder();
        if (color != null) {
            key.append(Integer.toHexString(color.getRGB()));
        } else {
            for (Color color : colors) {
                key.append(Integer.toHexString(color.getRGB())).append('_');
            }
        }
        if (borderColor != null) {
            key.append("_b").append(Integer.toHexString(borderColor.getRGB()));
        }
        if (hatched) {
            key.append("_d");
        }
        return key.toString();
    }
    
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;

        Color saveColor = g.getColor();
        // A single colour takes priority over the array; when both are null nothing is painted.
        if (color != null) {
            if (hatched) {
                drawHatch(g2, x, y);
            } else {
                drawBar(color, 1, g2, x, y, true);
            }
        } else if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                // Bars go from widest to narrowest so each later bar paints over the last. Three
                // colours on a width of 16 give rectangles 17, about 11.7 and about 6.3 wide, from
                // fractions 1, 2/3 and 1/3 plus one pixel.
                drawBar(colors[i], 1f * (colors.length - i) / colors.length, g2, x, y, false);
            }
            if (borderColor != null) {
                bounds.setRect(x, y, width, height);
                g2.setColor(borderColor);
                g2.draw(bounds);
            }
        }
        // Restores only the caller's graphics colour.
        g.setColor(saveColor);
    }

    private void drawHatch(Graphics g, int x, int y) {
        // Paints a fixed 16 columns in 2-pixel stripes: columns 0-1 in color, 2-3 white, 4-5
        // color, and so on, each the full icon height.
        for (int i = 0; i < 16; i+=2) {
            if (i % 4 == 0) {
                g.setColor(color);
            } else {
                g.setColor(Color.WHITE);
            }
            g.drawLine(x+i, y, x+i, y+height-1);
            g.drawLine(x+i+1, y, x+i+1, y+height-1);
        }
    }

    private void drawBar(Color color, float percent, Graphics2D g2, int x, int y, boolean border) {
        // Fill width is the fraction of the icon width plus one pixel. With border true, the
        // outline uses borderColor, or the fill colour when there is none.
        bounds.setRect(x, y, percent * width+1, height);
        g2.setColor(color);
        g2.fill(bounds);
        if (border) {
            g2.setColor(borderColor == null ? color : borderColor);
            g2.draw(bounds);
        }
    }
}
