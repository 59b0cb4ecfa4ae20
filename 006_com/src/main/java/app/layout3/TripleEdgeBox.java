/*
 * Extends the bracket frame with a third edge coordinate and a fourth line placed at one side of
 * the region, and splits bounds and drawing by axis the same way. Unlike the parent, the main-axis
 * span always runs from 8 short of the smaller of region start and line start to the larger of
 * region start and origin, whichever side the region lies on. The fourth line sits at the region's
 * near side when the flags equal 1 (kind 0) or 4 (other kinds), and at the far side otherwise.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class TripleEdgeBox extends BracketFrame{
	
	private final double edgeC;

	public TripleEdgeBox(byte kind, byte align, Point2 origin, double start, double end, Object data,
			double scale, double edgeA, double edgeB, double edgeC) {
		super(kind, align, origin, start, end, data, scale, edgeA, edgeB);
		
		this.edgeC = edgeC;
	}

	@Override
	/**
	 * Creates a LabelRegionShape for the given Rectangle2D region
	 */
	public Boundable createHandle(Rectangle2D region) {
		return new LabelRegionShape(this, region);
	}

	@Override
	/**
	 * Computes the bounds given a Rectangle2D object
	 */
	public Rectangle computeBounds(Rectangle2D region) {
		double p1x;
		double p1y;
		double p2x;
		double p2y;
		
		double p3x;
		double p4x;
		
		double p5x;
		double p5y;
		
		if(getKind() == 0) {
			p1x = Math.min(region.getX(), getStart()) - 8;
			p2x = Math.max(region.getX(), getOrigin().x);
			
			p3x = edgeA;
			p4x = edgeB;
			p5x = edgeC;
			
			// Example: region y 40 with height 30 gives 40 when the flags equal 1, and 70
			// otherwise.
			p5y = getFlags() == 1? region.getY() : region.getY() + region.getHeight();
			
			// The cross-axis extent encloses all three edges and the chosen region side; the
			// height is filled in once the minimum y is known.
			Rectangle2D.Double bounds = new Rectangle2D.Double(Math.min(p1x, p2x), Math.min(Math.min(p5x, p5y), Math.min(p3x, p4x)),
					Math.abs(p2x - p1x), 0);
			bounds.height = Math.max(Math.max(p5x, p5y), Math.max(p3x, p4x)) - bounds.y;
			
			Rectangle result = bounds.getBounds();
			result.grow(20, 20);
			return result;
		}
		
		p3x = edgeA;
		p4x = edgeB;
		p5x = edgeC;
		
		// For other kinds the chosen side is an x value: region left when the flags equal 4,
		// otherwise region right.
		p5y = getFlags() == 4? region.getX() : region.getX() + region.getWidth();
		
		p1y = Math.min(region.getY(), getStart()) - 8;
		p2y = Math.max(region.getY(), getOrigin().y);
		
		Rectangle2D.Double bounds = new Rectangle2D.Double(Math.min(Math.min(p5x, p5y), Math.min(p3x, p4x)), Math.min(p1y, p2y),
				0, Math.abs(p2y - p1y));
		bounds.width = Math.max(Math.max(p5x, p5y), Math.max(p3x, p4x)) - bounds.x;
		
		Rectangle result = bounds.getBounds();
		result.grow(20, 20);
		return result;
	}

	/**
	 * Draws the box using x/y coordinates
	 */
	@Override
	public void drawConnector(Graphics2D g, Rectangle2D region) {
		double p1x;
		double p1y;
		double p2x;
		double p2y;
		
		double p3x;
		double p4x;
		
		double p5x;
		double p5y;
		
		if(getKind() == 0) {
			p1x = Math.min(region.getX(), getStart()) - 8;
			p2x = Math.max(region.getX(), getOrigin().x);
			
			p3x = edgeA;
			p4x = edgeB;
			p5x = edgeC;
			
			p5y = getFlags() == 1? region.getY() : region.getY() + region.getHeight();
			
			// Four horizontal lines run at edgeA, edgeB, edgeC and the chosen region side; the
			// marks pair edgeA with edgeB and edgeC with that side.
			g.draw(new Line2D.Double(p1x, p3x, p2x, p3x));
			g.draw(new Line2D.Double(p1x, p4x, p2x, p4x));
			g.draw(new Line2D.Double(p1x, p5x, p2x, p5x));
			g.draw(new Line2D.Double(p1x, p5y, p2x, p5y));
			
			GraphicsUtil.drawMark(g, p1x, p3x, p1x, p4x);
			GraphicsUtil.drawMark(g, p1x, p5x, p1x, p5y);
			
			// With DiagramNode.debugFlag set, the vertical variant below is drawn too.
			if(!DiagramNode.debugFlag) return;
		}
		
		p3x = edgeA;
		p4x = edgeB;
		p5x = edgeC;
		
		p5y = getFlags() == 4? region.getX() : region.getX() + region.getWidth();
		
		p1y = Math.min(region.getY(), getStart()) - 8;
		p2y = Math.max(region.getY(), getOrigin().y);
		
		// Vertical lines at the three edges and the chosen region side, each spanning p1y to p2y.
		g.draw(new Line2D.Double(p3x, p1y, p3x, p2y));
		g.draw(new Line2D.Double(p4x, p1y, p4x, p2y));
		g.draw(new Line2D.Double(p5x, p1y, p5x, p2y));
		g.draw(new Line2D.Double(p5y, p1y, p5y, p2y));
		
		GraphicsUtil.drawMark(g, p3x, p1y, p4x, p1y);
		GraphicsUtil.drawMark(g, p5x, p1y, p5y, p1y);

	}

}
