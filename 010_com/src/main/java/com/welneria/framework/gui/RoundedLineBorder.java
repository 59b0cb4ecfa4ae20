/*
 * Paints an antialiased line border with rounded corners in the border's color, restoring the
 * previous color afterwards.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.LineBorder;

public class RoundedLineBorder extends LineBorder {

    public RoundedLineBorder(Color lines, int thickness) {
        super(lines, thickness, true);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        g.setColor(lineColor);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // One outline, inset by one pixel on each side, is drawn whatever the thickness; thickness
        // sets only the corner arc width and height.
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, thickness, thickness);
        g.setColor(oldColor);
    }

}
