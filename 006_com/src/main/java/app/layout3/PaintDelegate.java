/*
 * Adapter that implements the bounds-listener, text-layer and renderer interfaces by forwarding
 * each call to one privately owned LabelRenderer. Arguments pass through unchanged, but names
 * differ: paintOverlay goes to the rectangle overload of paint, getHandleShape to getTextBounds
 * and getShape to getIconBounds. Visibility is held by the delegate.
 */
package app.layout3;

import app.geom.Outline;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class PaintDelegate implements BoundsListener, TextLayer, Renderer {
	/**
	 * Created with the adapter and never replaced, so all label state lives in this one instance.
	 */
	private final LabelRenderer delegate = new LabelRenderer();

	public void onBoundsChanged(ToolContext context, Rectangle2D rect) {
		delegate.onBoundsChanged(context, rect);
	}

	public void paint(ToolContext context, Graphics2D g) {
		delegate.paint(context, g);
	}

	public void paintOverlay(ToolContext context, Graphics2D g, double x,
			double y, double w, double h) {
		delegate.paint(context, g, x, y, w, h);
	}

	public void paintOutline(ToolContext context, Graphics2D g, double x,
			double y, double w, double h) {
		delegate.paintOutline(context, g, x, y, w, h);
	}

	public Outline getHandleShape(ToolContext context) {
		return delegate.getTextBounds(context);
	}

	public Outline getShape(ToolContext context) {
		return delegate.getIconBounds(context);
	}

	public void prepare(ToolContext context, FontRenderContext frc) {
		delegate.prepare(context, frc);
	}

	public boolean hitTest(ToolContext context, double x, double y) {
		return delegate.hitTest(context, x, y);
	}

	public boolean isVisible() {
		return delegate.isVisible();
	}

	public void setVisible(boolean value) {
		delegate.setVisible(value);
	}
}
