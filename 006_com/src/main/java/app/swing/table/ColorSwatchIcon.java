/*
 * Icon that paints a filled square in its color with a foreground border or, when the color is
 * null, a background square crossed by two lines. toString gives the color as RGB or RGBA text.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

final class ColorSwatchIcon implements javax.swing.Icon {
    private Color color;
    private boolean withAlpha = false;
    private int height, width;

    /**
       Gets a boolean indicating if the icon refers to an RGBA color.
       It is set to false by default.
    */
    public boolean isWithAlpha() {
        return this.withAlpha;
    }

    /**
       Sets a new flag to indicate if the icon refers to an RGBA color.
       @param state New value.
    */
    public void setWithAlpha(boolean state) {
        this.withAlpha = state;
    }

    /**
     * Defaults to a 12 by 12 pixel swatch.
     */
    public ColorSwatchIcon(Color c) {
        this(12, 12, c);
    }

    public ColorSwatchIcon(int width, int height, Color c) {
        this.width = width;
        this.height = height;
        setColor(c);
    }

    public int getIconHeight() {
        return height;
    }

    public int getIconWidth() {
        return width;
    }

    /**
     * The fill starts one pixel in from x and y, so the border drawn afterwards frames it;
     * Graphics.drawRect makes that border width+1 by height+1 pixels. With a null color, or when
     * CellSpec.mode is not 0, the code falls through to the crossed empty box.
     */
    public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
        if (color != null) {
            g.setColor(color);
            g.fillRect(x + 1, y + 1, width - 1, height - 1);

            if (CellSpec.mode == 0) {
                g.setColor(c.getForeground());
                g.drawRect(x, y, width, height);

                return;
            }
        }

        g.setColor(c.getBackground());
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
        g.setColor(c.getForeground().brighter());
        g.drawLine(x + 1, y + 1, x + width - 1, y + width - 1);
        g.drawLine(x + width - 1, y + 1, x + 1, y + width - 1);
        g.setColor(c.getForeground());
        g.drawRect(x, y, width, height);
    }

    public java.awt.Color getColor() {
        return color;
    }

    public void setColor(java.awt.Color c) {
        this.color = c;
    }

    /**
       Returns the color name (RGB/RGBA)
    */
    public String toString() {
        // With a null color and CellSpec.mode 0, dashes stand in for the components: four with
        // alpha and three without.
        if (color == null) {
            if (withAlpha) {
                if (CellSpec.mode == 0) {
                    return "RGBA[-,-,-,-]";
                }
            } else if (CellSpec.mode == 0) {
                return "RGB[-,-,-]";
            }
        }
        // For example, red 255, green 128, blue 0 with alpha 255 gives "RGB[255,128,0]" without
        // alpha and "RGBA[255,128,0,255]" with it. The longest form, 21 characters, fits the
        // 29-character buffer.
        if (!withAlpha) {
            StringBuffer buf = new StringBuffer(29);

            buf.append("RGB[");
            buf.append(Integer.toString(color.getRed()));
            buf.append(',');
            buf.append(Integer.toString(color.getGreen()));
            buf.append(',');
            buf.append(Integer.toString(color.getBlue()));
            buf.append(']');

            if (CellSpec.mode == 0) {
                return buf.toString();
            }
        }

        StringBuffer buf = new StringBuffer(29);

        buf.append("RGBA[");
        buf.append(Integer.toString(color.getRed()));
        buf.append(',');
        buf.append(Integer.toString(color.getGreen()));
        buf.append(',');
        buf.append(Integer.toString(color.getBlue()));
        buf.append(',');
        buf.append(Integer.toString(color.getAlpha()));
        buf.append(']');

        return buf.toString();
    }
}
