/*
 * LineBorder painted antialiased as a rounded rectangle whose corner arc width and height both
 * equal the thickness; thickness 8 gives 8-pixel arcs.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.LineBorder;

public class RoundedLineBorder extends LineBorder {
  public RoundedLineBorder(Color color, int thickness) {
    super(color, thickness, true);
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Color oldColor = g.getColor();
    g.setColor(lineColor);
    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    // Shifted one pixel right and down and two pixels smaller, so a border 100 wide at x 0 spans x
    // 1 to 99. The cast requires g to be a Graphics2D.
    g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, thickness, thickness);
    g.setColor(oldColor);
  }
}
