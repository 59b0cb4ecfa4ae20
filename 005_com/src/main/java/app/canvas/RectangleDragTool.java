/*
 * Lets a left-button drag sweep out a rectangle on the view and hands the finished rectangle to a
 * subclass. A press fixes the anchor and puts the view into drag mode 2 with a live drag
 * rectangle, each drag reshapes it through updateRect, and a release sets drag mode 0, passes an
 * integer copy to applyRect and deactivates the tool. The add flag is false for releases arriving
 * through doLeftRelease or doPopupRelease and true through leftRelease.
 */
package app.canvas;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class RectangleDragTool extends InteractionTool {

	private Point2D.Double anchor = new Point2D.Double();
	private Rectangle2D.Double rect = new Rectangle2D.Double();

	public RectangleDragTool(ToolHost host) {
		super(host);
	}

	public RectangleDragTool() {
	}

	public void doLeftPress(double x, double y) {
		begin(x, y);
	}

	void begin(double x, double y) {
		anchor = new Point2D.Double(x, y);
		rect = new Rectangle2D.Double(x, y, 0, 0);
		view.setDragMode(2);
		view.setDragRectangle(rect);
		setEditing(true);
	}

	@Override
	public void stopEditing() {
		if (isEditing()) {
			view.setDragMode(0);
			view.updateView();
			setEditing(false);
			deactivate();
		}
	}

	@Override
	public void leftPress(double x, double y) {
		begin(x, y);
	}

	@Override
	public void doLeftDrag(double x, double y) {
		updateRect(x, y);
		view.setDragRectangle(rect);
		view.updateView();
	}

	@Override
	public void doLeftRelease(double x, double y) {
		view.setDragMode(0);
		// Passes a copy, so the subclass cannot change the rectangle the tool keeps.
		applyRectangle2D(new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height), false);
		setEditing(false);
		deactivate();
	}

	@Override
	public void leftRelease(double x, double y) {
		view.setDragMode(0);
		applyRectangle2D(new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height), true);
		setEditing(false);
		deactivate();
	}

	@Override
	public void doPopupRelease(double x, double y) {
		doLeftRelease(x, y);
	}

	/**
	 * Keeps width and height non-negative whichever way the pointer goes from the anchor: anchor
	 * (10,10) dragged to (4,15) gives x 4, width 6, y 10, height 5.
	 */
	protected Rectangle2D.Double updateRect(double x, double y) {
		Rectangle2D.Double r = rect;
		if (x < anchor.x) {
			r.width = anchor.x - x;
			r.x = x;
		} else {
			if (r.x < anchor.x) {
				r.x = anchor.x;
			}
			r.width = x - anchor.x;
		}
		if (y < anchor.y) {
			r.height = anchor.y - y;
			r.y = y;
		} else {
			if (r.y < anchor.y) {
				r.y = anchor.y;
			}
			r.height = y - anchor.y;

		}
		return r;
	}

	protected abstract void applyRect(Rectangle r, boolean add);

	protected void applyRectangle2D(Rectangle2D.Double rect, boolean add) {
		// The int casts truncate toward zero, so (2.7, -1.5, 3.9, 0.4) becomes (2, -1, 3, 0).
		applyRect(new Rectangle((int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height), add);
	}

}
