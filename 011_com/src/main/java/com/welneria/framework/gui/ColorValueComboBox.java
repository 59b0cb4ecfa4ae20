/*
 * Shows colour values in a JIDE colour combo box as a painted swatch instead of the default colour
 * icon. The renderer hook installs one shared ColorSwatchIcon on the first call, sets its colour
 * from each rendered value and applies the icon, text gap and text visibility to the label. The
 * inner icon paints either a crossed box or a grey checkerboard, then the colour on top, then a
 * grey border, sizing itself from the combo box's value and icon visibility flags.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.ColorExComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;

public class ColorValueComboBox extends ColorExComboBox {

    @Override
    public void customizeRendererComponent(Component render, Object value, int row, boolean hasFocus, boolean isSelected) {
        // The null check is taken before the superclass call, so on the first render the shared
        // icon becomes a ColorSwatchIcon even if the superclass assigned one during that call;
        // later renders reuse the same instance.
        boolean initCorlorIcon = _colorIcon == null;
        super.customizeRendererComponent(render, value, row, hasFocus, isSelected);
        if (render instanceof JLabel) {
            if (initCorlorIcon) {
                _colorIcon = new ColorSwatchIcon();
            }
            // Non-Color values, including null, clear the swatch colour so only the background
            // pattern and border are painted.
            if (value instanceof Color) {
                _colorIcon.setColor((Color) value);
            } else
                _colorIcon.setColor(null);
            if (isColorIconVisible()) {
                ((JLabel) render).setIcon(_colorIcon);
            } else
                ((JLabel) render).setIcon(null);
            ((JLabel) render).setIconTextGap(10);
            // With the value text hidden, the label shows only the icon, and paintIcon then sizes
            // the swatch to the whole component.
            if (!isColorValueVisible()) {
                ((JLabel) render).setText("");
            }
        }
    }

    /**
     * Keeps its own colour field, so getColor returns only what setColor stored here.
     */
    public class ColorSwatchIcon extends ColorIcon {

        private int inset = 1;
        private Color color;

        public ColorSwatchIcon() {
            // Turns off opacity of the enclosing combo box, not of the icon, when the swatch is
            // created.
            ColorValueComboBox.this.setOpaque(false);
        }

        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Once a height above 18 is seen, inset stays 2 for every later paint because nothing
            // resets it to 1.
            int height = isColorValueVisible() ? getIconHeight() : c.getHeight();
            if (height > 18)
                inset = 2;
            if (!isColorIconVisible())
                return;

            int width = isColorValueVisible() ? getIconWidth() : c.getWidth();
            // One more pixel is taken off when combo height minus swatch height is even: combo 22
            // and height 16 give (22-16+1)%2 = 1, so with inset 1 the area is 16-2-1 = 13 pixels
            // high.
            Rectangle area = new Rectangle(x + inset, y + inset,
                    width - 2 * inset, height - 2 * inset - (ColorValueComboBox.this.getHeight() - height + 1) % 2);

            // Cross style draws the two diagonals of the area instead of the checkerboard.
            if (isCrossBackGroundStyle()) {
                g.drawLine(area.x, area.y, area.x + area.width, area.y + area.height);
                g.drawLine(area.x, area.y + area.height, area.x + area.width, area.y);

            } else {

                g.setColor(new Color(0xcc, 0xcc, 0xcc));

                int xend = area.x + area.width;
                int yend = area.y + area.height;

                int xs = 4;
                int ys = 4;

                boolean alternate = false;
                // Rows are 4 pixels tall and alternate their starting column: the first row starts
                // at x+1+4 and the next at x+1, and each filled cell is followed by a 4-pixel gap,
                // giving a checkerboard of grey cells.
                for (int h = area.y + 1; h <= yend; h += ys) {
                    int w;
                    if (alternate)
                        w = area.x + 1;
                    else
                        w = area.x + 1 + xs;
                    alternate = !alternate;
                    // Math.min clips the last cell in each row and column so nothing is filled
                    // past xend or yend.
                    for (; w <= xend; w += xs * 2)
                        g.fillRect(w, h, Math.min(xs, xend - w + 1), Math.min(ys, yend - h + 1));
                }
            }
            // The colour fill is drawn over the checkerboard, so the pattern only shows where the
            // colour has transparency.
            if (getColor() != null) {
                g.setColor(getColor());
                g.fillRect(area.x, area.y, area.width, area.height);
            }

            g.setColor(Color.gray);
            g.drawRect(area.x, area.y, area.width, area.height);
        }
    }
}
