package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Takes care of isolating the paint operation from the environment.
 */
public class ViewPainter implements Painter {
	protected EditorView view;
	protected Painter drawable;
	
	public ViewPainter(EditorView v, Painter p) {
		this.view = v;
		this.drawable = p;
	}
	
	/**
	 * Computes the drawable's bounds, translated by the view origin and scaled
	 * by the inverse of the view zoom.
	 * 
	 * @return the transformed bounds
	 */
	public Rectangle getBounds() {
		Rectangle bounds = getDrawableBounds();
		
		Point2D viewOrigin = view.getViewOrigin();
		// Inverse of the zoom, so a zoom of 2 draws the drawable at half size.
		double viewZoom = 1.0d / view.getZoom();
    	
	    AffineTransform transform= new AffineTransform();
    	// Translate is applied before scale, so a bounds point (x, y) maps to origin + (x, y) /
    	// zoom; with origin (10, 0) and zoom 2, (20, 20) becomes (20, 10).
    	transform.translate(viewOrigin.getX(), viewOrigin.getY());
    	transform.scale(viewZoom, viewZoom);
    	
		// The transformed shape is widened to integer bounds by getBounds.
		return transform.createTransformedShape(bounds).getBounds();
	}

	/**
	 * Paints the drawable in view coordinates. If the graphics carries a transform
	 * source with a transform, that transform is used instead of the view's origin and zoom.
	 * The original transform of the graphics is restored afterwards.
	 */
	public void paint(Graphics2D g) {
		AffineTransform old = g.getTransform();
		TransformSource ts;
		// A transform from the graphics' transform source replaces the view origin and zoom
		// entirely.
		if (((ts = RenderHints.transformSourceOf(g)) != null) && (ts.getTransform() != null)) {
			g.setTransform(ts.getTransform());
			paintDrawable(g);
			g.setTransform(old);
			return;
		}
		Point2D viewOrigin = view.getViewOrigin();
		double viewZoom = 1.0d / view.getZoom();
		
		g.translate(viewOrigin.getX(), viewOrigin.getY());
		g.scale(viewZoom, viewZoom);
		
		paintDrawable(g);
		
		// Restores the caller's transform so the translate and scale do not leak into later
		// painting.
		g.setTransform(old);
		
	}

	/**
	 * Paints the wrapped drawable with the current transform.
	 */
	protected void paintDrawable(Graphics2D g) {
                drawable.paint(g);
	}
	
	/**
	 * Returns the untransformed bounds of the wrapped drawable.
	 */
	protected Rectangle getDrawableBounds() {
		return drawable.getBounds();
	}
}
