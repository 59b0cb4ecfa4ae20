package com.welneria.framework.gui;

import com.jidesoft.editor.SyntaxStyle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Marker style for dark themes: a muted background with a frame in a brighter color, so the
 * marked text stays readable while the range is still easy to see.
 */
public class ColoredSyntaxStyle extends SyntaxStyle {
	private final Color frameColor;

	public ColoredSyntaxStyle(Color background, Color frameColor) {
		super(background, null, null);
		this.frameColor = frameColor;
	}

	@Override
	public void paintMarker(Graphics g, int xStart, int xEnd, int y, FontMetrics metrics) {
		super.paintMarker(g, xStart, xEnd, y, metrics);
		Color old = g.getColor();
		g.setColor(frameColor);
		g.drawRect(xStart, y - metrics.getAscent(), Math.max(1, xEnd - xStart) - 1, metrics.getHeight() - 1);
		g.setColor(old);
	}
}
