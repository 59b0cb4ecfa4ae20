/*
 * Draws a graph edge whose bend points are turned into a chain of cubic curves running from the
 * source anchor to the target anchor. The bends live in the inherited nodes list. insertPoint,
 * linkPoints and removePoint change that list and then call invalidate, while pointAt and
 * containsPoint hit-test the straight segments between the source anchor, the bends and the target
 * anchor. computeRouting builds the curve into curvePath, flattens it into the inherited path and
 * hands it to ConnectorRouter for clipping. Bounds and rectangle tests use bend and anchor points,
 * and writeData and readData wrap the superclass state in a version byte.
 */
package app.layout3;

import app.io.InvalidFormatException;
import app.linked.ListCell;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

///////////////////////////////////////////////////////////////////////////////////////
//
// CurvedConnector -- An Edge Whose Bend Points Are Smoothed Into A Curved Path.
//
///////////////////////////////////////////////////////////////////////////////////////

public class CurvedConnector extends EdgeRealizer 
{
	/**
	 * Flatness passed to getPathIterator in computeRouting: the largest distance the straight
	 * pieces that replace each cubic may stray from it, so path receives line segments rather than
	 * curves.
	 */
	private static final double FLATNESS = 0.75;
	
	/**
	 * Scratch curve that is reset and rebuilt on every computeRouting call; only its flattened
	 * form is appended to path.
	 */
	private final GeneralPath curvePath = new GeneralPath();

	public CurvedConnector() {
		super();
		}
		
	public CurvedConnector(EdgeRealizer copyFrom) {
		super(copyFrom);
		}
		
	/**
	 * Goes through the copy constructor, so a copy made through an EdgeRealizer reference is still
	 * a CurvedConnector.
	 */
	public EdgeRealizer createCopy(EdgeRealizer copyFrom) {
		return new CurvedConnector(copyFrom);
		}

////////////////////////////////////////////////////////////////////////////////////
//
// Methods To Manage Bend Points On The Connector.
//
/////////////////////////////////////////////////////////////////////////////////////

	public Bend insertPoint(double xPos, double yPos, Bend relativePoint, int insertAfter)
	{
		Bend point = new Bend(this, xPos, yPos);

		// linkPoints places the new bend next to relativePoint and calls invalidate, so the
		// returned bend is already in nodes.
		linkPoints(point, relativePoint, insertAfter);
		return point;
		}

	// An insertAfter of 0 links the point before relativePoint, any other value after it.
	public void linkPoints(Bend point, Bend relativePoint, int insertAfter)
	{
		if (insertAfter == 0) {
			// The position is looked up with indexOf on every call, so relativePoint is found by
			// its current place in nodes.
			nodes.linkBefore(point, nodes.indexOf(relativePoint));
			if (DiagramNode.debugFlag)
				nodes.linkAfter(point, nodes.indexOf(relativePoint));
			}
		else
			nodes.linkAfter(point, nodes.indexOf(relativePoint));
		// Runs after either branch, so every link is followed by the same invalidate step that
		// removePoint uses.
		invalidate();
		}

	// Inserts a bend on the segment under the given point, or returns null if there is none.
	@Override
	public Bend pointAt(double x, double y)
	{
		// Example: with bends b0 and b1, segment 0 runs from the source to b0, segment 1 from b0
		// to b1, and segment 2 from b1 to the target; a click 3 units from the b1-to-target
		// segment gives 2.
		int index = segmentIndexAt(x, y);

		// On a hit, a bend is created at the clicked coordinates and linked after the element at
		// that index in nodes; on a miss nothing changes.
		if (index >= 0)
			return insertPoint(x, y, (Bend) nodes.get(index), 1);
		return null;
		}

	@Override
	public boolean containsPoint(double testX, double testY) 
	{
		// Without bends there are no bend segments to measure, so the superclass test decides.
		if (!hasBends())
			return super.containsPoint(testX, testY);
		// With bends, only the 5-unit distance to the straight polyline counts, not the distance
		// to the drawn curve.
		return (segmentIndexAt(testX, testY) >= 0);
		}
		
	public Bend removePoint(Bend handle)
	{
		// Returns the argument itself, so the caller keeps the removed Bend object.
		nodes.remove(handle);
		invalidate();
		return handle;
		}

	// Index of the first segment closer than 5 to the given point, or -1.
	private int segmentIndexAt(double x, double y)
	{
		// The segment start begins at the source anchor and then moves to each bend in turn.
		double xPos1 = this.sourceHandle().anchorX(this.sourceNode());
		double yPos1 = this.sourceHandle().anchorY(this.sourceNode());
		double xPos2, yPos2;
		double td;
        Bend bend;
        int comp = 1;
        ListCell cell;
        
		int i = 0;
        boolean debug = DiagramNode.debugFlag;
        for (cell = nodes.head(); cell != null; cell = cell.next(), i++) {
        	bend = (Bend) cell.value();
        	xPos2 = bend.getX();
			yPos2 = bend.getY();
			// Distance from the query point to the straight segment that ends at this bend;
			// segment i always ends at bend i.
			td = Line2D.ptSegDist(xPos1, yPos1, xPos2, yPos2, x, y);
			// comp is -1 only for a distance strictly below 5; a distance of exactly 5 gives 0 and
			// does not count as a hit.
			comp = (td < 5) ? -1 : ((td == 5) ? 0 : 1);
		    if (debug)
		    	break;
            if (comp < 0)
            	return (i);
            xPos1 = xPos2;
            yPos1 = yPos2;
            }
        	
        // The last segment runs to the target unless the scan stopped early.
        if (cell == null) {
            // Closing segment, from the last bend (or from the source when there are no bends) to
            // the target anchor; a hit here returns i, which then equals the number of bends.
            xPos2 = this.targetHandle().anchorX(this.targetNode());
            yPos2 = this.targetHandle().anchorY(this.targetNode());
            td = Line2D.ptSegDist(xPos1, yPos1, xPos2, yPos2, x, y);
            comp = (td < 5) ? -1 : ((td == 5) ? 0 : 1);
            }
        if (comp < 0)
        	return (i);

		return -1;
		}

/////////////////////////////////////////////////////////////////////////////////////
//
// Builds the curve through the bend points into "path" and clips it against the
// source and target.
//
/////////////////////////////////////////////////////////////////////////////////////

	@Override	
	protected byte computeRouting(Point2D source, Point2D target)
	{
        boolean debug = DiagramNode.debugFlag;
        float[] x;
        float[] y;

        if (bendCount() == 0)
        	return ConnectorRouter.clipPath(this, path, source, target);
        
		// anchors is always one more than a multiple of three, one start point plus three points
		// per cubic: 1 or 2 bends give 4, 3 or 4 give 7, and 5 or 6 give 10.
		int anchors = 2 + ((bendCount() & 0x01) == 1 ? ((3 * bendCount() + 1) >> 1) : (3 * (bendCount() >> 1) - 1));
		if (debug && (bendCount() & 0x01) == 1)
			anchors += 3 * (bendCount() >> 1) - 1;
	    
	    x = new float[anchors];
        y = new float[anchors];
    
	// Control points: the source anchor, then the bends, where a midpoint to the
	// previous point is inserted whenever a bend would fall on every third index,
	// and finally the target anchor.
	
		DiagramNode node = sourceNode();
		EdgeHandle handle = sourceHandle();
		// Index 0 holds the source anchor, where the moveTo below starts the curve.
		x[0] = (float) handle.anchorX(node);
		y[0] = (float) handle.anchorY(node);
		int index = 1;	
		BendIterator iter = bends();
		for (; iter.hasCurrent(); iter.advance()) {
			Bend bend = iter.bend();
			if (debug)
				break;
			
			if ((index % 3) == 0) {
				x[index] = (float) (bend.getX() + x[index-1]) / 2.0f;
				y[index] = (float) (bend.getY() + y[index-1]) / 2.0f;
				index++;
				}
				
			x[index] = (float) bend.getX();
			y[index] = (float) bend.getY();
			iter.advance();
			index++;
			}
			
		// When the bend loop stops at index 2, the last bend is repeated as the second control
		// point. Example with one bend B: source, B, B, target, so anchors is 4 and one cubic is
		// drawn.
		if ((index % 3) == 2) {
			x[index] = x[index - 1];
			y[index] = y[index - 1];
			}

		node = targetNode();
		handle = targetHandle();
		// The target anchor always takes the last slot, whatever index the bend loop reached.
		x[anchors - 1] = (float) handle.anchorX(node);
		y[anchors - 1] = (float) handle.anchorY(node);
	
		// Both paths are cleared first, so nothing from an earlier routing remains.
		path.reset();
		curvePath.reset();
		curvePath.moveTo(x[0], y[0]);
		index = 0;
		
		while (true) {
			// Stops once fewer than three points follow index; with anchors 4, a single curveTo
			// uses indices 1 to 3, and index 3 then ends the loop.
			if (index >= anchors - 3) {
				// The flattening iterator yields the curve as straight pieces within FLATNESS,
				// appended to path without joining any earlier content.
				path.append(curvePath.getPathIterator(null, FLATNESS), false);
				break;
				}
			curvePath.curveTo(x[index + 1], y[index + 1], x[index + 2], y[index + 2], x[index + 3], y[index + 3]);
			index += 3;
			if (debug)
				break;
			}
			
		// Java evaluates arguments left to right, so the first path argument is the flattened
		// curve, and the field path then refers to a new GeneralPath with initial room for
		// bendCount() + 4 segments.
		return ConnectorRouter.clipPathPair(this, path, path = new GeneralPath(Path2D.WIND_NON_ZERO, bendCount() + 4), source, target);
		}
		
////////////////////////////////////////////////////////////////////////////////////
//
// Grows the given rectangle by the bend points, and by the end points when the
// connector has bends.
//
///////////////////////////////////////////////////////////////////////////////////////

	public void expandBounds(Rectangle2D rect) 
	{
        boolean debug = DiagramNode.debugFlag;
		// The superclass contribution comes first; the code below can only grow the rectangle
		// further.
		super.expandBounds(rect);
		// With bends, every bend and both anchor points are added to the rectangle.
		if (hasBends()) {
			ListCell cell = nodes.head();
			while (cell != null) {
				Bend bend = (Bend) cell.value();
				rect.add(bend.getX(), bend.getY());
				cell = cell.next();
				if (debug)
					return;
				if (debug)
					break;
				}
            DiagramNode node = sourceNode();
            EdgeHandle handle = sourceHandle();
            rect.add(handle.anchorX(node), handle.anchorY(node));
            node = targetNode();
            handle = targetHandle();
            rect.add(handle.anchorX(node), handle.anchorY(node));
			if (debug)
				return;
			}
		else {
			// Without bends, only entries in nodes that report isAnchor are added.
			ListCell cell = nodes.head();
			while (cell != null) {
				Bend bend = (Bend) cell.value();
				
				if (bend.isAnchor())
					rect.add(bend.getX(), bend.getY());
				cell = cell.next();
				if (debug)
					break;
				}
			}
	   }
	
	@Override
	public boolean intersectsRect(Rectangle2D rect) 
	{
        boolean debug = DiagramNode.debugFlag;
		// Points are tested only when the superclass finds no intersection; this is a point test,
		// so a curve that crosses the rectangle with all its points outside yields false.
		if (!super.intersectsRect(rect)) {
			boolean contained;
			
			if (hasBends()) {
				ListCell cell = nodes.head();
				while (cell != null) {
					Bend bend = (Bend) cell.value();
					contained = rect.contains(bend.getX(), bend.getY());
					if (debug)
						return (contained);                 	
					if (contained)
						return (true);
					cell = cell.next();
					if (debug)
						break;
					}
				DiagramNode node = sourceNode();
				EdgeHandle handle = sourceHandle();
				// The two anchor points are checked only after every bend has missed.
				if (rect.contains(handle.anchorX(node), handle.anchorY(node)))
					return (true);
				node = targetNode();
				handle = targetHandle();
				if (rect.contains(handle.anchorX(node), handle.anchorY(node)))
					return (true);
				}
			else {
				ListCell cell = nodes.head();
				Bend bend;
                while (cell != null) {
                	bend = (Bend) cell.value();
                    contained = bend.isAnchor();
                    if (debug)
                    	return contained;                   	
                    if (contained && rect.contains(bend.getX(), bend.getY()))
                        return true;
                    cell = cell.next();
                    if (debug)
                    	break;
                   }
				}
			return false;
	        }
	    return true;
	    }
	   
	protected void drawPath(Graphics2D g)
	{
		// The curve is painted before the superclass drawing, so that drawing lands on top of it.
		super.paintCurve(g);
		super.drawPath(g);
		}

/////////////////////////////////////////////////////////////////////////////////////
//
// I/O Methods - A version byte followed by the state of the superclass.
// 
/////////////////////////////////////////////////////////////////////////////////////

	public void writeData(ObjectOutputStream out) throws IOException
	{
		// Version 0 is written ahead of the superclass data; readData reads this byte first.
		out.writeByte(0);
		super.writeData(out);
		}
		
	// Only version 0 is known; anything else is rejected.
	public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		byte version = in.readByte();
		switch (version) {
			case 0:
				super.readData(in);
                if (DiagramNode.debugFlag)
                	break;
				return;
			}
		throw new InvalidFormatException();
		}

	}
