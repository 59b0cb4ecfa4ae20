/*
 * Supplies a drag preview that draws the crossing's segment moved by the pointer's offset from the
 * connector's origin. createPreview fixes that offset once, and the returned shape uses it both to
 * draw the line from the moved start to the moved end and to compute the bounds that cover them.
 */
package app.canvas;

import diagram.geom.Point2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class SegmentPreview extends Element2.Preview {

	private final ConnectorRouter.Crossing outer;

	SegmentPreview(ConnectorRouter.Crossing outer, double depth, OverlayShape casing, boolean state, double gap,
			Object pointer) {
		super(depth, casing, state, gap, pointer);
		this.outer = outer;
	}

	@Override
	public OverlayShape createPreview(Connector connector, Point2 point) {
		// The offset is captured once: origin (10,10) and point (13,6) give dx 3 and dy -4 for the
		// life of this preview.
		final double dx = point.x - connector.getOrigin().x;
		final double dy = point.y - connector.getOrigin().y;
		return new OverlayShape() {
			@Override
			public void paint(Graphics2D g) {
				double x1 = ConnectorRouter.Crossing.endOf(outer).offsetX(dx);
				double y1 = ConnectorRouter.Crossing.endOf(outer).offsetY(dy);
				g.setStroke(Strokes.PREVIEW);
				g.draw(
						new Line2D.Double(ConnectorRouter.Crossing.startOf(outer).offsetX(dx), ConnectorRouter.Crossing.startOf(outer).offsetY(dy), x1, y1));
				// The default stroke is set back after drawing so later painting on the same
				// graphics does not use the preview stroke.
				g.setStroke(Strokes.DEFAULT);
			}

			@Override
			public Rectangle getBounds() {
				double x1 = ConnectorRouter.Crossing.endOf(outer).offsetX(dx);
				double y1 = ConnectorRouter.Crossing.endOf(outer).offsetY(dy);
				Rectangle2D.Double frame = new Rectangle2D.Double(x1, y1, 0, 0);
				frame.add(ConnectorRouter.Crossing.startOf(outer).offsetX(dx), ConnectorRouter.Crossing.startOf(outer).offsetY(dy));
				Rectangle bounds = frame.getBounds();
				// Grows the box by 5 pixels on each side so a repaint of these bounds covers a
				// margin past both ends of the line.
				bounds.grow(5, 5);
				return bounds;
			}
		};
	}

}
