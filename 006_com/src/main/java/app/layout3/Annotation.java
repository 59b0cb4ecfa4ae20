/*
 * Draws and bounds a straight connector from the guideline's origin to the center of a region,
 * along one axis only. The alignment flags choose the axis: 1 or 2 pick horizontal, 4 or 8 pick
 * vertical, and any other value falls back to the kind, where 0 means horizontal. computeBounds
 * and drawConnector repeat the same choice, so the painted line stays inside the reported
 * rectangle.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class Annotation extends GuideLine implements BoundsProvider{
	
	Annotation(byte kind, byte align, Point2 origin, double start, double end, Object data,
			double scale) {
		super(kind, align, origin, start, end, data, scale);
	}
	
	Annotation(byte kind, byte align, Point2 origin, Object data, double scale) {
		super(kind, align, origin, data, scale);
	}

	/**
	 * Creates a RegionShape handle for the given region
	 */
	public Boundable createHandle(Rectangle2D region) {
		return new RegionShape(this, region);
	}

	/**
	 * Gets the bounding points of an Annotation with the help of a Rectangle2D
	 */
	@Override
	protected Rectangle computeBounds(Rectangle2D region) {
		 double p1x;
		 double p1y;
		 double p2x;
		 double p2y;
		 
		 // Both points start at the origin, and the switch moves only one coordinate of the second
		 // point, so the connector is always axis-aligned.
		 p1x = p2x = getOrigin().x;
		 p1y = p2y = getOrigin().y;
		 switch(getFlags()) {
		 case 1:
		 case 2:
			 p2x = region.getCenterX();
			 break;
		 case 4:
		 case 8:
			 p2y = region.getCenterY();
			 break;
		 default:
			 if(getKind() == 0) {
				 p2x = region.getCenterX();
			 }else {
				 p2y = region.getCenterY();
			 }
			 break;
		 }
		 // Example: origin (100, 50), flags 1 and region center x 300 give a span from x 100 to
		 // 300 at y 50. Growing by 22 yields (78, 28, 244, 44), which covers the 20-unit overhang
		 // drawn at each end.
		 Rectangle result = new Rectangle((int)p1x, (int)p1y, 0, 0);
		 result.add(p2x, p2y);
		 result.grow(22, 22);
		 
		return result;
	}

	/**
	 * Draws a cross at the start and end points of the guide line
	 * Also draws a line between the points
	 */
	@Override
	protected void drawConnector(Graphics2D g, Rectangle2D region) {
		 double p1x;
		 double p1y;
		 double p2x;
		 double p2y;
		 boolean horizontal;
		 
		 p1x = p2x = getOrigin().x;
		 p1y = p2y = getOrigin().y;
		 switch(getFlags()) {
		 case 1:
		 case 2:
			 p2x = region.getCenterX();
			 horizontal = true;
			 break;
		 case 4:
		 case 8:
			 p2y = region.getCenterY();
			 horizontal = false;
			 break;
		 default:
			 if(getKind() == 0) {
				 p2x = region.getCenterX();
				 horizontal = true;
			 }else {
				 p2y = region.getCenterY();
				 horizontal = false;
			 }
			 break;
		 }
		 
		 if(horizontal) {
			 // The line overshoots the span by 20 on each side, and crosses mark both the origin
			 // and the region-center point.
			 g.draw(new Line2D.Double(Math.min(p1x, p2x) - 20, p1y, 
					 Math.max(p1x, p2x) + 20, p2y));
			 drawCross(g, p1x, p1y);
			 drawCross(g, p2x, p2y);
		 }else {
			 g.draw(new Line2D.Double(p1x, Math.min(p1y, p2y) - 20, 
					 p2x, Math.max(p1y, p2y) + 20));
			 drawCross(g, p1x, p1y);
			 drawCross(g, p2x, p2y);
		 }
	}
}
