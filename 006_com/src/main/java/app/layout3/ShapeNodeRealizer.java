/*
 * Paints a fixed Shape with an optional fill and outline and keeps pixel bounds that grow to
 * include the stroke. Setting the shape or the stroke recomputes the bounds, while colours and
 * paint leave them unchanged. paint saves the caller's paint, colour and stroke and restores them
 * in a finally block, so the Graphics2D is left as it was even if drawing throws.
 */
package app.layout3;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

public class ShapeNodeRealizer implements Boundable {
	private Shape shape;
	private Color fillColor;
	private Color outlineColor;
	private Stroke stroke;
	private Paint fillPaint;
	private Rectangle bounds;

	public ShapeNodeRealizer(Shape shape, Color fillColor) {
		this(shape, fillColor, null);
	}

	public ShapeNodeRealizer(Shape shape, Color fillColor,
							 Color outlineColor) {
		this(shape, fillColor, null, outlineColor, null);
	}

	public ShapeNodeRealizer(Shape shape, Color fillColor, Paint fillPaint,
							 Color outlineColor, Stroke stroke) {
		// The shape must be non-null because setShape reads its bounds at once; setting the stroke
		// last makes the final bounds include it.
		setShape(shape);
		setFillColor(fillColor);
		setFillPaint(fillPaint);
		setOutlineColor(outlineColor);
		setStroke(stroke);
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void paint(Graphics2D graphics) {
		Paint originalPaint = graphics.getPaint();
		Color originalColor = graphics.getColor();
		Stroke originalStroke = graphics.getStroke();
		try {
			// Nothing is filled unless a fill colour is set.
			if (fillColor != null) {
				if (fillPaint != originalPaint)
					graphics.setPaint(fillPaint);
				if (fillColor != originalColor)
					graphics.setColor(fillColor);
				graphics.fill(shape);
			}
			// The outline uses outlineColor with the configured stroke, or with the caller's
			// stroke when none is set.
			if (outlineColor != null) {
				graphics.setColor(outlineColor);
				if (stroke != originalStroke && stroke != null)
					graphics.setStroke(stroke);
				graphics.draw(shape);
			}
		} finally {
			graphics.setPaint(originalPaint);
			graphics.setColor(originalColor);
			graphics.setStroke(originalStroke);
		}
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		bounds = shape.getBounds();
		this.shape = shape;
		updateBounds();
	}

	/**
	 * A BasicStroke grows the shape's bounds by its rounded-up line width on every side; for
	 * example, a 10x10 box with width 1.5 gets a 2-pixel border and becomes 14x14. Other strokes
	 * use the bounds of the stroked outline, and no stroke gives the plain shape bounds.
	 */
	public void updateBounds() {
		boolean debug = DiagramNode.debugFlag;
		if (stroke instanceof BasicStroke) {
			int width = (int) Math.ceil
					(((BasicStroke) stroke).getLineWidth());
			bounds = shape.getBounds();
			bounds.x -= width;
			bounds.y -= width;
			bounds.width += 2 * width;
			bounds.height += 2 * width;
			if (!debug) {
				return;
			}
		}
		if (stroke != null) {
			bounds = stroke.createStrokedShape(shape).getBounds();
			if (!debug) {
				return;
			}
		}
		bounds = shape.getBounds();
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public Color getOutlineColor() {
		return outlineColor;
	}

	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		Stroke originalStroke = this.stroke;
		this.stroke = stroke;
		updateBounds();
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setFillPaint(Paint fillPaint) {
		this.fillPaint = fillPaint;
	}
}
