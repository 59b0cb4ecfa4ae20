/*
 * Wraps an optional delegate port painter: paintPort runs the delegate first, then outlines the
 * port's model bounds grown by 3 on every side. The outline takes one of three shapes, chosen by a
 * byte constant that setStyle validates. drawMarker builds the shape and lets setupPen set the
 * colour and stroke. It draws only when setupPen returns true, then puts back the Graphics2D's
 * previous colour and stroke.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import com.welneria.obf.graph.geom.Box2;

/**
 * Calls another NodePort.PortPainter and then draws a selection
 * rectangle around the port in a style determined by the "style"
 * property.
 */
public class ShapeMarker implements NodePort.PortPainter {

	public static final byte STYLE_CROSS = 0;
	public static final byte STYLE_RECT = 1;
	public static final byte STYLE_ROUND_RECT = 2;

	private final NodePort.PortPainter delegate;

	private final java.awt.BasicStroke stroke;
	/**
	 * Starts at 0, which is STYLE_CROSS, until setStyle is called.
	 */
	private byte style;

	public ShapeMarker(NodePort.PortPainter delegate) {
		this.delegate = delegate;
		stroke = new java.awt.BasicStroke();
	}

	public byte getStyle() {
		return style;
	}

	public void setStyle(byte style) {
		switch (style) {
		case STYLE_RECT:
		case STYLE_ROUND_RECT:
		case STYLE_CROSS:
			this.style = style;
			break;
		default:
			throw new IllegalArgumentException("Unsupported style: " + style);
		}
	}

	public void paintPort(NodePort port, java.awt.Graphics2D g) {
		if (delegate != null) {
			delegate.paintPort(port, g);
		}
		drawMarker(port, g, false);
	}

	private void drawMarker(NodePort port, Graphics2D g, boolean filled) {
		if (!NodePort.shouldPaint(port, g)) {
			return;
		}
		Box2 box = port.getBoundsModel();
		// Example: a box at (10, 20) sized 4 x 4 gives x = 7, y = 17 and w = h = 10.
		double x = box.getMinX() - 3;
		double y = box.getMinY() - 3;
		double w = box.getWidth() + 6;
		double h = box.getHeight() + 6;
		Shape portBounds;
		switch (getStyle()) {
		default:
			throw new IllegalStateException("Unsupported style: "
					+ getStyle());
		case STYLE_RECT:
			portBounds = new Rectangle2D.Double(x, y, w, h);
			break;
		case STYLE_ROUND_RECT:
			// The corner arc is a quarter of the shorter side, clamped to the range [2, 8]; for w
			// = 10 and h = 40 the arc is 2.5.
			double arc = Math.min(8, Math.max(2, Math.min(w, h) * 0.25));
			portBounds = new RoundRectangle2D.Double(x, y, w, h, arc, arc);
			break;
		case STYLE_CROSS:
			// Each of the four arrow tips has a half-width of a fifth of the shorter side, capped
			// at 3 (2 for a 10 x 10 marker), and sticks out 3 units past the middle of its side.
			double dx = Math.min(Math.min(w * 0.2, 3), Math.min(h * 0.2, 3));
			double dy = dx;
			GeneralPath shape = new GeneralPath();
			shape.reset();
			shape.moveTo((float) (x + w * 0.5 - dx), (float) y);
			shape.lineTo((float) (x + w * 0.5), (float) (y - 3));
			shape.lineTo((float) (x + w * 0.5 + dx), (float) y);

			shape.moveTo((float) (x + w), (float) (y + h * 0.5 - dy));
			shape.lineTo((float) (x + w + 3), (float) (y + h * 0.5));
			shape.lineTo((float) (x + w), (float) (y + h * 0.5 + dy));

			shape.moveTo((float) (x + w * 0.5 + dx), (float) (y + h));
			shape.lineTo((float) (x + w * 0.5), (float) (y + h + 3));
			shape.lineTo((float) (x + w * 0.5 - dx), (float) (y + h));

			shape.moveTo((float) x, (float) (y + h * 0.5 + dy));
			shape.lineTo((float) (x - 3), (float) (y + h * 0.5));
			shape.lineTo((float) x, (float) (y + h * 0.5 - dy));
			portBounds = shape;
			break;
		}
		Color oldColor = g.getColor();
		Stroke oldPen = g.getStroke();
		if (setupPen(port.getOwner(), port, g)) {
			g.draw(portBounds);
		}
		// The stroke and colour are restored even when setupPen returns false, because setupPen
		// may already have changed them before it decided.
		g.setStroke(oldPen);
		g.setColor(oldColor);
	}

	protected boolean setupPen(final Flags owner, NodePort port,
			java.awt.Graphics2D context) {

		context.setColor(Color.BLACK);
		context.setStroke(this.stroke);
		return true;
	}

}
