/*
 * Animation callback for one edge: keeps the edge's color from construction time, and onPrepare
 * shows the edge in that color made fully transparent.
 */
package com.welneria.obf.diagram;

import java.awt.Color;

abstract class EdgeAnimation$1_1EdgeHandler implements Effects.Callback {
	final Color originalColor;
	
	private final AbstractEdge edge;

	private final EdgeAnimation outer;

	EdgeAnimation$1_1EdgeHandler(final EdgeAnimation outer, AbstractEdge ae) {
		this.outer = outer; edge = ae;
		originalColor = ae.getColor();
	}

	public void onPrepare() {
		Color c = originalColor;
		edge.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 0));
		edge.setVisible(true);
	}
}
