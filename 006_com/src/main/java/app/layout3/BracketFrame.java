/*
 * Computes the bounds of, and draws, a bracket-like frame that ties a region to a guideline and to
 * two stored edge coordinates. For kind 0 the frame spans horizontally between guideline and
 * region and the edges act as y values; for other kinds x and y swap roles and the edges act as x
 * values. Which side of the origin the region's center lies on decides which extents form the
 * span. computeBounds repeats drawConnector's point choice, so the drawn lines fall within the
 * returned rectangle.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class BracketFrame extends GuideLine implements BoundsProvider{

	/**
	 * Coordinates on the cross axis: y positions when the kind is 0, x positions otherwise.
	 */
	protected final double edgeA;
	protected final double edgeB;
	
	/**
	 * Constructs a BracketFrame instance
	 * @param kind Horizontal or vertical guideline
	 * @param align Alignment flags
	 * @param origin Original position of line
	 * @param start Start position of line
	 * @param end End position of line
	 * @param edgeA The first edge of the BracketFrame
	 * @param edgeB The second edge of the BracketFrame
	 * @param data Attached data
	 * @param scale Current scale of the diagram
	 */
	public BracketFrame(byte kind, byte align, Point2 origin, double start, double end, Object data,
			double scale, double edgeA, double edgeB) {
		super(kind, align, origin, start, end, data, scale);
		
		this.edgeA = edgeA;
		this.edgeB = edgeB;
	}

	/**
	 * Creates a BoxRegionShape for the given Rectangle2D region
	 */
	@Override
	public Boundable createHandle(Rectangle2D region) {
		return new BoxRegionShape(this, region);
	}

	@Override
	/**
	 * Find the points of the bounding rectangle given x/y coordinates with a rectangle2D object
	 */
	public Rectangle computeBounds(Rectangle2D region) {
		double p1x;
		double p1y;
		double p2x;
		double p2y;
		
		double p3x;
		double p4x;
		
		boolean debug = DiagramNode.debugFlag;
		
		if(getKind() == 0) {
			
			// Region center left of the origin: the span runs from 8 short of the smaller of
			// region left and line start to the larger of region left and origin x. When
			// DiagramNode.debugFlag is set, the right-side formulas replace these.
			if(region.getCenterX() < getOrigin().x) {
				p1x = Math.min(region.getX(), getStart()) - 8.0;
				p2x = Math.max(region.getX(), getOrigin().x);
				if(debug) {
					p2x = Math.min(region.getX() + region.getWidth(), getOrigin().x);
					p1x = Math.max(region.getX() + region.getWidth(), getEnd()) + 8.0;
				}
			}else {
				// Region at or right of the origin: p2x is the smaller of region right and origin
				// x, and p1x is 8 past the larger of region right and line end. Example: region x
				// 200 width 50, origin x 100 and end 220 give p2x 100 and p1x 258, so p1x can
				// exceed p2x.
				p2x = Math.min(region.getX() + region.getWidth(), getOrigin().x);
				p1x = Math.max(region.getX() + region.getWidth(), getEnd()) + 8.0;
			}
			
			p3x = edgeA;
			p4x = edgeB;
			
			p1y = region.getY();
			p2y = p1y + region.getHeight();
			
			// The vertical extent covers region top, region bottom and both edges. The height is
			// set afterwards because it is measured from that minimum y.
			Rectangle2D.Double bounds = new Rectangle2D.Double(Math.min(p1x, p2x), Math.min(Math.min(p1y, p2y), Math.min(p3x, p4x)),
					Math.abs(p2x - p1x), 0);
			bounds.height = Math.max(Math.max(p1y, p2y), Math.max(p3x, p4x)) - bounds.y;
			
			Rectangle result = bounds.getBounds();
			// A 20-unit margin on every side leaves room for the marks drawn at the frame ends.
			result.grow(20, 20);
			return result;
		}
		
		// For kinds other than 0, the same logic runs with the axes swapped: the region's x range
		// gives the frame width and the guideline decides the vertical span.
		p3x = edgeA;
		p4x = edgeB;
		
		p1x = region.getX();
		p2x = p1x + region.getWidth();
		
		if(region.getCenterY() < getOrigin().y) {
			p1y = Math.min(region.getY(), getStart()) - 8;
			p2y = Math.max(region.getY(), getOrigin().y);
			if(debug) {
				p2y = Math.min(region.getY() + region.getHeight(), getOrigin().y);
				p1y = Math.max(region.getY() + region.getHeight(), getEnd()) + 8;
			}
			
		}else {
			p2y = Math.min(region.getY() + region.getHeight(), getOrigin().y);
			p1y = Math.max(region.getY() + region.getHeight(), getEnd()) + 8;
		}
		
		Rectangle2D.Double bounds = new Rectangle2D.Double(Math.min(Math.min(p1x, p2x), Math.min(p3x, p4x)), Math.min(p1y, p2y),
				0, Math.abs(p2y - p1y));
		bounds.width = Math.max(Math.max(p1x, p2x), Math.max(p3x, p4x)) - bounds.x;
		Rectangle result = bounds.getBounds();
		result.grow(20, 20);
		return result;
	}

	/**
	 * Draws the frame of the box using points
	 */
	@Override
	public void drawConnector(Graphics2D g, Rectangle2D region) {
		double p1x;
		double p1y;
		double p2x;
		double p2y;
		
		double p3x;
		double p4x;
		
		boolean debug = DiagramNode.debugFlag;
				
		if(getKind() == 0) {
			if(region.getCenterX() < getOrigin().x) {
				p1x = Math.min(region.getX(), getStart()) - 8;
				p2x = Math.max(region.getX(), getOrigin().x);
				if(debug) {
					p2x = Math.min(region.getX() + region.getWidth(), getOrigin().x);
					p1x = Math.max(region.getX() + region.getWidth(), getEnd()) + 8;
				}
			}else {
				p2x = Math.min(region.getX() + region.getWidth(), getOrigin().x);
				p1x = Math.max(region.getX() + region.getWidth(), getEnd()) + 8;
			}
			
			p3x = edgeA;
			p4x = edgeB;
			
			p1y = region.getY();
			p2y = p1y + region.getHeight();
			
			// Two lines run at the edge heights and two at region top and bottom, all from p1x to
			// p2x. Marks at p1x then join edgeA to the region top and the region bottom to edgeB.
			g.draw(new Line2D.Double(p1x, p3x, p2x, p3x));
			g.draw(new Line2D.Double(p1x, p4x, p2x, p4x));
			g.draw(new Line2D.Double(p1x, p1y, p2x, p1y));
			g.draw(new Line2D.Double(p1x, p2y, p2x, p2y));
			
			GraphicsUtil.drawMark(g, p1x, p3x, p1x, p1y);
			GraphicsUtil.drawMark(g, p1x, p2y, p1x, p4x);
			// With debugFlag set, execution continues and the vertical form below is drawn as
			// well.
			if(! debug) return;
		}
		
		p3x = edgeA;
		p4x = edgeB;
		
		p1x = region.getX();
		p2x = p1x + region.getWidth();
		
		if(region.getCenterY() < getOrigin().y) {
			p1y = Math.min(region.getY(), getStart()) - 8;
			p2y = Math.max(region.getY(), getOrigin().y);
			if(debug) {
				p2y = Math.min(region.getY() + region.getHeight(), getOrigin().y);
				p1y = Math.max(region.getY() + region.getHeight(), getEnd()) + 8;
			}
		}else {
			p2y = Math.min(region.getY() + region.getHeight(), getOrigin().y);
			p1y = Math.max(region.getY() + region.getHeight(), getEnd()) + 8;
		}
		
		// Vertical lines at both edges and at region left and right; marks link each edge to the
		// matching region side along p1y.
		g.draw(new Line2D.Double(p3x, p1y, p3x, p2y));
		g.draw(new Line2D.Double(p4x, p1y, p4x, p2y));
		g.draw(new Line2D.Double(p1x, p1y, p1x, p2y));
		g.draw(new Line2D.Double(p2x, p1y, p2x, p2y));
		
		GraphicsUtil.drawMark(g, p3x, p1y, p1x, p1y);
		GraphicsUtil.drawMark(g, p4x, p1y, p2x, p1y);
	}

}
