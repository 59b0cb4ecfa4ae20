package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

class DimensionLine implements Boundable{

	private final EditHandler model;
	private final Point2 anchor;
	
	DimensionLine(EditHandler model, Point2 anchor){
		this.model = model;
		this.anchor = anchor;
	}
	
	/**
	 * Paints a horizontal line through the model's point, reaching 60 beyond the anchor on both sides,
	 * and draws a cross marker at the model's point
	 */
	@Override
	public void paint(Graphics2D g) {
		// x and y are the left and right ends of the span between the model's point and the
		// anchor, whichever order they come in.
		double x = Math.min(model.getPoint().x, anchor.x);
		double y = Math.max(model.getPoint().x, anchor.x);

		g.draw(new Line2D.Double(x - 60, model.getPoint().y, y + 60, model.getPoint().y));
		GuideLine.drawCross(g, model.getPoint().x, model.getPoint().y);
	}

	/**
	 * Returns the bounds of the line and the cross
	 */
	@Override
	public Rectangle getBounds() {
		double x = Math.min(model.getPoint().x, anchor.x);
		double y = Math.max(model.getPoint().x, anchor.x);

		// The left edge is 10 past the line start and the box is 40 high around the row. For
		// example, ends 100 and 150 give x 30 and width 180, which spans 30..210 around the line's
		// 40..210.
		return new Rectangle((int)(x - 60 - 10), (int)(model.getPoint().y - 20),
				(int)(y - x + 130), 40);
	}
	
}
