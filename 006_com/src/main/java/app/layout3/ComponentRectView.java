package app.layout3;

import java.awt.geom.Rectangle2D;

/**
 * ComponentRectView creates a Rectangle2D object representing the components view
 */
final class ComponentRectView extends Rectangle2D {
	
	/**
	 * This is a live view. Every getter reads the owner's current geometry, so the rectangle
	 * follows the node without being updated.
	 */
	private final DiagramNode owner;
	
	/**
	 * Constructs a ComponentRectView from a referenced DiagramNode
	 * @param owner The referenced DiagramNode that owns the ComponentRectView
	 */
	protected ComponentRectView(DiagramNode owner) {
		this.owner = owner;
	}
	
	/**
	 * Not supported; always returns null
	 */
	@Override
	public Rectangle2D createIntersection(Rectangle2D rect) {
		return null;
	}
	
	/**
	 * Not supported; always returns null
	 */
	@Override
	public Rectangle2D createUnion(Rectangle2D rect) {
		return null;
	}
	
	/**
	 * Always zero
	 */
	@Override
	public int outcode(double x, double y) {
		// Because outcode is always 0, Rectangle2D methods built on it, such as intersectsLine,
		// treat every point as inside.
		return 0;
	}
	
	/**
	 * Ignored; the bounds are taken from the owner DiagramNode
	 */
	@Override
	public void setRect(double x, double y, double w, double h) {
		
	}
	
	/**
	 * @return The height of the objects owner DiagramNode
	 */
	@Override
	public double getHeight() {
		return owner.getHeight();
	}
	
	/**
	 * @return The width of the objects owner DiagramNode
	 */
	@Override
	public double getWidth() {
		return owner.getWidth();
	}
	
	/**
	 * @return The x-coordinate of the objects owner DiagramNode
	 */
	@Override
	public double getX() {
		return owner.getX();
	}
	
	/**
	 * @return The y-coordinate of the objects owner DiagramNode
	 */
	@Override
	public double getY() {
		return owner.getY();
	}
	
	/**
	 * ComponentRectViews are never empty
	 */
	@Override
	public boolean isEmpty() {
		// isEmpty is false even when the owner's width or height is zero.
		return false;
	}
}
