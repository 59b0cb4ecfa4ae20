/*
 * Base for markers drawn in a local frame around the origin. paint switches to the
 * AnchorType.SOLID_1 stroke, calls drawBody (empty here, so subclasses override it), then restores
 * the caller's stroke. The helpers draw bars, an arrow with its point at x -10 opening toward x 2,
 * that arrow clipped, and a white-filled dot. getBounds returns null.
 */
package app.layout3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

abstract class Layer2 implements Boundable {
	/**
	 * Circle of diameter 10 centred at (-15, 0), used by drawDot.
	 */
	private final Ellipse2D handle = new Ellipse2D.Double(-20,-5,10,10);

	public Rectangle getBounds() {
		return null;
	}

	public void paint(Graphics2D g) {
		Stroke st = g.getStroke();
		g.setStroke(AnchorType.SOLID_1);
        drawBody(g);
		// Restores the stroke so the swap does not affect the caller's later drawing.
		g.setStroke(st);
	}

	void drawBody(Graphics2D g) {
	}

	void drawBar(Graphics2D g) {
		g.drawLine(-15, -8, -15, 8);
	}

	void drawArrow(Graphics2D g) {
		g.drawLine(-10, 0, 2, 8);
		g.drawLine(-10, 0, 2, 0);
		g.drawLine(-10, 0, 2, -8);
	}

	void drawLeftBar(Graphics2D g) {
		g.drawLine(-6, -8, -6, 8);
	}

	void drawRightBar(Graphics2D g) {
		g.drawLine(-10, -8, -10, 8);
	}

	//draws the arrow cut off at x = 0
	void drawClipped(Graphics2D g) {
		Shape s = g.getClip();
		g.clipRect(-12, -10, 12, 20);
		drawArrow(g);
		g.setClip(s);
	}

    void drawDot(Graphics2D g) {
		Color col = g.getColor();
		g.setColor(Color.WHITE);
		// Filled in white first, then outlined in the caller's restored colour.
		g.fill(handle);
		g.setColor(col);
		g.draw(handle);
    }

}
