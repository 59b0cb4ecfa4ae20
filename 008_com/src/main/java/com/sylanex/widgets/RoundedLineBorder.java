/*
 * Draws a LineBorder as one anti-aliased rounded rectangle whose corner arc size equals the border
 * thickness.
 */
package com.sylanex.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.LineBorder;

/**
 * Simple extension of LineBorder to draw rounded, anti-aliased corners.
 */
public class RoundedLineBorder extends LineBorder
{
  public RoundedLineBorder(Color color, int thickness)
  {
    super(color, thickness, true);
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color oldColor = g.getColor();
    g.setColor(lineColor);

    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);

    // Only a single outline is drawn whatever the thickness. The width-1 and height-1 keep the
    // right and bottom lines inside the component.
    g.drawRoundRect(x, y, width - 1, height - 1, thickness, thickness);
    g.setColor(oldColor);
  }
}
