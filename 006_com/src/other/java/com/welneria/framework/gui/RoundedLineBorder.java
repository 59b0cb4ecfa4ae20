/*
 * Paints a LineBorder as one antialiased rounded rectangle in the border color, then restores the
 * previous color.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.LineBorder;

/**
 * LineBorder that renders with an antialiased rounded shape.
 */
public class RoundedLineBorder extends LineBorder
{
	public RoundedLineBorder(Color color, int thickness)
	{
		super(color, thickness, true);
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height)
	{
		Color oldColor = g.getColor();
		g.setColor(lineColor);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Width and height are reduced by 1 so the right and bottom edges are drawn inside the
		// component. The corner arc equals the thickness, so a thickness of 4 gives an arc of 4.
		g.drawRoundRect(x, y, width-1, height-1, thickness, thickness);
		g.setColor(oldColor);
	}
}
