/*
 * Draws a three-segment elbow line across the component. With HORIZONTAL_FIRST it runs
 * horizontally at startOffset to the middle of the width, vertically to endOffset, then
 * horizontally to the right edge. Any other orientation does the same rotated, using x offsets and
 * the middle of the height. Each offset setter triggers a repaint.
 */
package com.welneria.framework.gui;

import java.awt.Graphics;

import javax.swing.JComponent;

public class ElbowLineComponent extends JComponent {

	public static final int HORIZONTAL_FIRST = 1, VERTICAL_FIRST = 2;

	private int orientation, startOffset, endOffset;

	public ElbowLineComponent(int orientation) {
		this.orientation = orientation;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
		repaint();
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (orientation == HORIZONTAL_FIRST) {
			int mid = getWidth() / 2;
			g.drawLine(0, startOffset, mid, startOffset);
			g.drawLine(mid, startOffset, mid, endOffset);
			g.drawLine(mid, endOffset, getWidth(), endOffset);
		} else {
			int mid = getHeight() / 2;
			g.drawLine(startOffset, 0, startOffset, mid);
			g.drawLine(startOffset, mid, endOffset, mid);
			g.drawLine(endOffset, mid, endOffset, getHeight());
		}
	}
}
