/*
 * Paints the LineBorder outline as an antialiased rounded rectangle in the border's line colour,
 * then restores the caller's colour.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.LineBorder;

/**
 * A line border which is rounded.
 */
public class RoundedBorder extends LineBorder {
	public RoundedBorder(Color color, int thickness) {
		super(color, thickness, true);
	}
	
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
  	Color oldColor = g.getColor();
    g.setColor(lineColor);
    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
    	RenderingHints.VALUE_ANTIALIAS_ON);
    // Subtracting 1 keeps the stroke inside the bounds, and thickness also serves as the corner
    // arc size.
    g.drawRoundRect(x, y, width-1, height-1, thickness, thickness);
    g.setColor(oldColor);
  }
}
