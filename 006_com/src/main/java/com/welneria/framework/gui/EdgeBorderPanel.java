/*
 * Panel that draws a one-pixel line along any chosen subset of its four edges. The colour is
 * either given or taken from the look and feel's "ScrollBar.darkShadow" entry, falling back to
 * black when that is null.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class EdgeBorderPanel extends JPanel {

	private Color borderColor;
	private boolean drawTop;
	private boolean drawLeft;
	private boolean drawBottom;
	private boolean drawRight;

	public EdgeBorderPanel(boolean top, boolean left, boolean bottom, boolean right) {
		this(top, left, bottom, right, UIManager.getColor("ScrollBar.darkShadow"));
	}

	public EdgeBorderPanel(boolean top, boolean left, boolean bottom, boolean right, Color borderColor) {
		drawTop = top;
		drawLeft = left;
		drawBottom = bottom;
		drawRight = right;
		this.borderColor = borderColor;
		if (this.borderColor == null)
			this.borderColor = Color.black;
	}

	public void paintComponent(Graphics arg0) {
		Graphics2D g = (Graphics2D) arg0;
		super.paintComponent(g);
		Color oldColor = g.getColor();
		g.setColor(borderColor);
		// Subtracting one places the right and bottom lines on the last pixel column and row; for
		// example, a width of 100 draws at x 99.
		int w = this.getWidth() - 1;
		int h = this.getHeight() - 1;
		if (drawTop)
			g.drawLine(0, 0, w, 0);
		if (drawLeft)
			g.drawLine(0, 0, 0, h);
		if (drawBottom)
			g.drawLine(0, h, w, h);
		if (drawRight)
			g.drawLine(w, 0, w, h);
		g.setColor(oldColor);
	}

}
