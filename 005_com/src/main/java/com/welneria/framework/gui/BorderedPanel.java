package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * <p>Title: BorderedPanel </p>
 *
 * <p>Description: This class provides a JPanel with a border that is a solid line which can have the various edges turned on or off.
 * </p>
 */
public class BorderedPanel extends JPanel
{
	/** Color for the border. */
	private Color borderColor;

	/** Draw top border if true. */
	private boolean topBorder;

	/** Draw left border if true. */
	private boolean leftBorder;

	/** Draw bottom border if true. */
	private boolean bottomBorder;

	/** Draw right border if true. */
	private boolean rightBorder;

	/**
	 * Constructs a new panel which is bordered with a solid line on the requested edges.
	 *
	 * @param top     draw the top edge if true
	 * @param left    draw the left edge if true
	 * @param bottom  draw the bottom edge if true
	 * @param right   draw the right edge if true
	 * @param borderColor   color for drawing the edges
	 */
	public BorderedPanel(boolean top, boolean left, boolean bottom, boolean right, Color borderColor)
	{
		super();
		// Edge flags are fixed at construction; there are no setters.
		topBorder = top;
		leftBorder = left;
		bottomBorder = bottom;
		rightBorder = right;
		this.borderColor = borderColor;
		// A null color falls back to black so painting never sets a null color.
		if (this.borderColor == null)
			this.borderColor = Color.BLACK;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// Background is painted first so the edges are drawn over it.
		Graphics2D g2d = (Graphics2D) g;

		//Draw nothing but the background
		super.paintComponent(g2d);

		//Save the old color
		Color savedColor = g2d.getColor();

		//Draw the border
		g2d.setColor(borderColor);
		// Edges sit on the last pixel row and column; for a 100x40 panel the right edge is x 99
		// and the bottom edge y 39.
		int x2 = getWidth() - 1;
		int y2 = getHeight() - 1;

		//Draw the top edge
		if (topBorder)
			g2d.drawLine(0, 0, x2, 0);

		//Draw the left edge
		if (leftBorder)
			g2d.drawLine(0, 0, 0, y2);

		//Draw the bottom edge
		if (bottomBorder)
			g2d.drawLine(0, y2, x2, y2);

		//Draw the right border
		if (rightBorder)
			g2d.drawLine(x2, 0, x2, y2);

		//Restore the old color.
		g2d.setColor(savedColor);
	}
}
