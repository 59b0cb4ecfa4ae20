package app.labels;

import app.geom.Bounds;
import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Point2;
import app.geom.Size;
import app.layout.Diagram;
import app.layout.EdgeRouter;
import app.layout.NodeBounds;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Computes initial label positions and candidate
 * positions for label placement.
 */

class LabelLayout 
{           
	
	/* default row spacing, used when no spacing can be derived from existing rows */
	private static double minSpacing = 30;
	
	/** scale factor applied to node extents **/
	private double scaleFactor = 1.0;
	
	/** lower limit for scaled node extents **/
	private double minExtent = 0.0;
	
	/** upper limit for scaled node extents **/
	private double maxExtent = Double.MAX_VALUE;
	
	/** margin added on both sides of a node extent **/
	private double extraMargin = 0.0;
	
	/** row index of each node */
	private TypedStore slotIndex;
	
	/** y-position of each row */
	private ArrayList slotPositions;
	
	/** the y-offset between a label position and the underlying node position */
	private double offset = defaultOffset;
	/**
	 * Static constant, so the instance field offset above may use it although it is declared
	 * later.
	 */
	public static final double defaultOffset = 30;
	
	/** generator for candidate positions */
	PositionGenerator candidateFinder = new PositionGenerator();
	
public LabelLayout() {
}

public void setOffset(double newOffset) {
	this.offset = newOffset; 
}

public double getOffset() {
	return offset;
}

/**
 * Assigns a row segment to each label and moves the label nodes
 * onto that row. Returns the segments per label.
 */
public Map placeLabels(Diagram dia, ElementList [] labels, ElementList items) 
{
	boolean guard = LayoutBase.guard;
	
	// Working list of occupied items; each placed label is added to it below, so rows for later
	// labels in the array account for earlier ones.
	ElementList allItems = new ElementList(items);
	
	Map attachSegments = new HashMap();

	for (int i =0; i < labels.length; i ++) 
	{
		ElementList current = labels[i];			
		
		// Rows are rebuilt for every label from allItems, which grows after each iteration, so the
		// order of the labels array affects the result.
		ChainList segments = computeSegments(dia, current, allItems);
        
		if (guard)
		return attachSegments;
        
        attachSegments.put(current, segments);
        
        // determine shift value
        double zDist = 0; 
        double ctZPos = 0;
        // computeSegments adds at least one segment on every path, so the first segment is always
        // present; only its y is used for the shift.
        LineSegment s = (LineSegment) segments.peekFirst();
        Point2 p = s.getStart();
        ctZPos = p.getY();
        
        // All nodes of the label move by the same amount, keeping their relative layout; e.g.
        // segment y 120 and first node center y 90 give a shift of 30.
        zDist = ctZPos - dia.getCenterY(current.first());    
      
        // shift nodes along z-axis by zDist
        EdgeRouter.moveNodesWithEdges(dia, current.nodes(), 0, zDist);
    
        // Added after the move, so later labels see this label at its new row.
        allItems.addAll(current);
        
		if (guard)	
		break;
	}
	
	return attachSegments;
}

public SortedSet candidatePositions(Diagram dia, ElementList item, 
					   ElementList obstacles, 
					   TypedStore labelEdgeStore, Map labelEdges,
                       Point2 itemCenter, boolean smallBoxStepping,
                       CollisionZone collisionZone, TypedStore groupStore, TypedStore yiStore)
{
	Rectangle bounds = dia.getBoundingBox();   
	double minX = bounds.getMinX();
	double maxX = bounds.getMaxX();
	
	PlacedRect candidateRegion = computeLabelBounds(dia, item, labelEdgeStore, 
										(EdgeList) labelEdges.get(item), 
										itemCenter, collisionZone, groupStore, yiStore);
	
 	Object minEntry = null;
    
	SortedSet candidates = null;
    
    if (smallBoxStepping) {
        candidates = candidateFinder.generatePositions(dia ,obstacles, item, 
                candidateRegion,
                itemCenter, true);
    } else {
        // a single horizontal line through the reference point
        candidates = new TreeSet(Candidate.COMPARATOR);
        // One line spanning the diagram extended by its width on each side, with weight 0; e.g.
        // minX 0 and maxX 100 give x from -100 to 200.
        candidates.add(new Candidate(new Point2(minX-(maxX-minX), candidateRegion.getReferencePoint().getY()),
                new Point2(maxX+(maxX-minX), candidateRegion.getReferencePoint().getY()), 0)); 
    }
	
	return candidates;
}

public PlacedRect computeLabelBounds(Diagram dia, ElementList item, TypedStore labelEdgeStore, 
        EdgeList edges, Point2 itemCenter, CollisionZone collisionZone, TypedStore groupStore, TypedStore yiStore) 
{
    boolean guard = LayoutBase.guard;
     
    // compute label extension 
    Rectangle bounds = dia.getBoundingBox();   
    double minX = bounds.getMinX();
    double maxX = bounds.getMaxX();
    double minY = bounds.getMinY();
    double maxY = bounds.getMaxY();
    double restricY = maxY - minY;
    
    // use bounds of the label nodes to
    // determine y-position relative to node label 
    Rectangle2D labelBox = EdgeRouter.nodesBounds(dia, item.nodes());
    double labNodeY = labelBox.getMinY();

    if (groupStore.getBoolean(item.first())) {
        
        // group label layout is applied    
        GroupHelper gHelp = new GroupHelper(dia);  
        Node3 labNode = item.first();
        
        EdgeList inE = gHelp.getInEdges(labNode);
        EdgeList outE = gHelp.getOutEdges(labNode);
        
        if ((inE == null || inE.size() == 0) &&
                (outE == null || outE.size() == 0)) {
            // no connected edges - use the node's own in/out edges
            inE.addAll(labNode.inEdges());
            outE.addAll(labNode.outEdges());
        }
        
        double beginY = minY;
        boolean upper = false;
        double upperOffset = 0;
        double targetY = maxY;
            
        // get highest upper neighbor node y-position
        EdgeCursor eCur = inE.edges();
        while (eCur.hasCurrent()) {
            Edge labEdge = eCur.edge();
            double nextY = dia.getCenterY(labEdge.source());
            if (guard) {
                targetY = nextY;
                break;
            }
            // Keeps the largest source center y among in-edges, starting from the diagram's minY;
            // upper is set only if some source lies below minY's value.
            if (nextY > beginY) {
                beginY = dia.getCenterY(labEdge.source());
                // determine y-offset
                upperOffset = labelBox.getCenterY() - dia.getCenterY(labEdge.target());
                upper = true;
            }
            
            eCur.advance();
            if (guard)
            break;
        }
        
        boolean lower = false;
        double lowerOffset = 0;
        
        // get lowest lower neighbor node y-position
        eCur = outE.edges();
        while (eCur.hasCurrent()) {
            Edge labEdge = eCur.edge();
            double nextY = dia.getCenterY(labEdge.target());

            if (guard)
            break;
            // Keeps the smallest target center y among out-edges, starting from the diagram's
            // maxY.
            if (nextY < targetY) {
                targetY = dia.getCenterY(labEdge.target());    
                lower = true;
                lowerOffset = labelBox.getCenterY() - dia.getCenterY(labEdge.source());
            }               
            eCur.advance();
            
            if (guard)
            break;
        }
        
        Size s = (Size) yiStore.getObject(labNode);
        
        double currentHeight = s.getHeight();
        double height = currentHeight;
        
        if (upper && lower && !guard) {
            // With neighbours on both sides the node grows to span the gap but never shrinks; e.g.
            // height 40, beginY 100, targetY 260 give 160.
            height = Math.max(currentHeight, targetY - beginY);
        }
        
        // set group node extent to new height
        Size newSize = new Size(s.getWidth(), height);
        yiStore.setObject(labNode, newSize);
        // set new label size
        dia.setSize(labNode, newSize);
        
        // vertical position derived from the neighbor positions, if any 
        double centerY = 0;
        Bounds labBBox = Bounds.from(dia.getDataProvider(GroupingKeys.INSETS_KEY).getObject(labNode));
        if (upper && lower) {
            centerY = (targetY - beginY)/2;
        } else 
        if (upper && !lower) {
            // Only an upper neighbour: the center lies half the height, the offset and the top
            // inset beyond beginY.
            centerY = beginY + newSize.getHeight()/2 + offset + labBBox.y1 ; 
        } else
        if (!upper && lower) {
            centerY = targetY - newSize.getHeight()/2 - offset - labBBox.y2;
        }
       
        // The region is three diagram widths wide, starting one width left of minX; e.g. minX 0
        // and maxX 100 give x -100, width 300.
        PlacedRect allowedQuadrant = new PlacedRect(minX-(maxX-minX), centerY, 
                (maxX-minX)*3, height, new Point2(itemCenter.getX(), centerY));
        
        return allowedQuadrant;
    }
    
    // label positioning in absence of groups
    
    // store the y-offset of each label node relative to the label box
    TypedStore yiStore2 = dia.createNodeMap();
    NodeCursor nCur = item.nodes();
    while (nCur.hasCurrent()) {
        Node3 n = nCur.node();
        // Offset of each label node's top from the label box top, so a per-node anchor can be
        // converted into a box top position.
        yiStore2.setDouble(n, dia.getLocation(n).getY() - labNodeY);
        nCur.advance();
        if (guard)
        break;
    }
       
    // Anchor considers labelNode/matchNode offset
    Anchor [] ancArr = new Anchor[edges.size()];
    int count = 0;
    int bestNum =  0;    
    
    // for each label edge determine the ideal y-position
    // above or below the matched node
    EdgeCursor eCur2 = edges.edges();
    scan: {
        while (eCur2.hasCurrent()) {
            Edge labEdge = eCur2.edge();
            boolean labelEnd = labelEdgeStore.getBoolean(labEdge.source());
            
            if (guard) {
                bestNum = labelEnd ? 1 : 0;
                break scan;
            }
            
            if (labelEnd) {
                // Offset below the source's bottom edge; e.g. source center 100, height 20, offset
                // 30 give 140, minus a stored offset of 10 gives 130.
                double ot = dia.getCenterY(labEdge.source()) + dia.getHeight(labEdge.source())/2 + offset;
                double ntc = ot - yiStore2.getDouble(labEdge.target());
                ancArr[count] = new Anchor(ntc, Anchor.TOP);
            } 
            
            boolean hasMatch = labelEdgeStore.getBoolean(labEdge.target());
            
            if (hasMatch) {
                double target = dia.getHeight(labEdge.source());
                // Offset above the target's top edge, less the source height; e.g. target center
                // 200, height 20, offset 30, source height 40 give 120.
                double ot = dia.getCenterY(labEdge.target()) 
                            - dia.getHeight(labEdge.target())/2
                            - offset 
                            - target;
                double ntc =  ot  - yiStore2.getDouble(labEdge.source());
                ancArr[count] = new Anchor(ntc, Anchor.RIGHT);
            }
            
            count++;
            
            eCur2.advance();
            if (guard)
            break;
        }
        
        // free transient Y-position store
        dia.disposeNodeMap(yiStore2);
    }
     
    double beginY = 0;
    double upperDist = restricY;
    double lowerDist = restricY;
    
    // determine y positions and number of 
    // touched anchor points
    for (int i = 0; i < ancArr.length; i++) {

            Anchor ctAnc = ancArr[i];
            
            if (ctAnc != null) {
         
                int num = 0;
                double tmpY = ancArr[i].getOffset();
                double uDist = restricY;
                double lDist = restricY;
                
                for (int j = 0; j < ancArr.length; j++) {
                    ctAnc = ancArr[j];
                    
                    if (guard)
                    break;
                    
                    if (ctAnc == null)
                    continue;
                    
                    if (ancArr[j].getOffset() >= tmpY
                            && ancArr[j].getSide() == Anchor.RIGHT) {
                        double dist = ancArr[j].getOffset() - tmpY;
                        if (dist < uDist) {
                            uDist = dist;
                        }
                        num++;
                    }
                    if (ancArr[j].getOffset() <= tmpY
                            && ancArr[j].getSide() == Anchor.TOP) {
                        double dist = tmpY - ancArr[j].getOffset();
                        if (dist < lDist) {
                            lDist = dist;
                        }
                        num++;
                    }
                     
                } 
                
                if (num > bestNum) {
                    bestNum = num;
                    beginY = tmpY;
                    lowerDist = lDist;
                    upperDist = uDist;
                }
            }
            
            if (guard)
            break;
    }
    // beginY is a box top, so the center adds half the label box height.
    double centerY = beginY + labelBox.getHeight()/2;
    // The region extends lowerDist before the center and upperDist after it.
    PlacedRect allowedQuadrant = new PlacedRect(minX-(maxX-minX), centerY - lowerDist, (maxX-minX)*3, lowerDist + upperDist, new Point2(itemCenter.getX(), centerY));
    if (Graph.guard)
        LayoutBase.guard = !guard;
    return allowedQuadrant;
}

/**
 * Determines the row segments a label may be placed on.
 */
private ChainList computeSegments(Diagram dia, ElementList labels, ElementList items) {
	boolean guard = LayoutBase.guard;
	// use an empty row between the neighbors of the label
	// or add a new row above/below and position label
	// on that row

	double diaW = dia.getBoundingBox().getWidth();
	double diaH = dia.getBoundingBox().getHeight();
	// The lines extend one diagram width before minX and one after maxX; e.g. minX 0 and width 100
	// give -100 to 200. The y range is built the same way.
	double minX = dia.getBoundingBox().getMinX() - diaW;
	double maxX = dia.getBoundingBox().getMinX() + 2 * diaW;
	double minY = dia.getBoundingBox().getMinY() - diaH;
	double maxY = dia.getBoundingBox().getMinY() + 2 * diaH;
    Rectangle2D labBounds = EdgeRouter.nodesBounds(dia, labels.nodes());
    double labHeight = labBounds.getHeight();	
    
	ChainList lines = new ChainList();
    // determine the highest row of the predecessors and the
    // lowest row of the successors contained in items
	int upperPos = 0;
	// Rebuilds slotIndex and slotPositions for items; nCount is the index of the last row.
	int nCount = assignSlots(dia, items);

    // minPos starts past the last row and upperPos at 0; inCount and outCount tell whether any
    // neighbour was found at all.
    int minPos = nCount;  
    int inCount = 0;
    int outCount = 0;
    
    NodeCursor lNodes = labels.nodes();
	while (lNodes.hasCurrent()) {
		Node3 lNode = lNodes.node();
        NodeCursor ec = lNode.predecessors();
        while (ec.hasCurrent()) {
            Node3 nextNode = ec.node();
            boolean contained = items.contains(nextNode);
            if (guard)
            break;
            
            if (contained) {
                inCount++;
                int pos = slotIndex.getInt(nextNode);   
                if (pos > upperPos) {
                    upperPos = pos;
                } 
            }
            ec.advance();
            if (guard)
            break;
        }
        ec = lNode.successors();
        while (ec.hasCurrent()) {
            Node3 nextNode = ec.node();
            boolean contained = items.contains(nextNode);
            if (guard)
            break;
            
            if (contained) {
                outCount++;
                int pos = slotIndex.getInt(nextNode);   
                if (pos < minPos) {
                    minPos = pos;
                }
            }
            ec.advance();
            if (guard)
            break;
        }
		lNodes.advance();
        if (guard)
        break;
	}
	
	// case A - use the rows in the gap between predecessors
	// and successors
	if (upperPos < minPos - 1) {       
	    // Without neighbours in items, upperPos is 0 and minPos is nCount, and row 0 is used.
	    if (inCount == 0 && outCount == 0) {
            double p = ((Double) slotPositions.get(0)).doubleValue();
        
            lines.add(new LineSegment(new Point2(minX, p),
                    new Point2(maxX, p)));
            return lines;
        }
        
        for (int i = upperPos + 1; i < minPos; i++) {
            double p = ((Double) slotPositions.get(i)).doubleValue();
            
            LineSegment ls = new LineSegment(new Point2(minX, p),
                    new Point2(maxX, p));
            lines.add(ls);
			if (guard)
			return lines;
        }
			
		// Without predecessors the list is reversed, so the row next to the successors (minPos -
		// 1) comes first and is the one placeLabels uses.
		if (inCount == 0) {
			lines.reverse();
		}
	
        return lines;
    }
        
    // case B - occupy an existing/new row below the predecessors
    if (inCount >= outCount) {
        // upperPos can be at most nCount; a predecessor in the last row needs a new row appended.
        if (upperPos >= nCount) {
            addSlot(items, false, labels);
            nCount++;
        }

        // reserve exactly one row for the label
        upperPos += 1; // new position higher than upper
        double p = ((Double) slotPositions.get(upperPos)).doubleValue();
        LineSegment ls = new LineSegment(new Point2(minX, p),
                new Point2(maxX, p));
        lines.add(ls);
        return lines;
    }
    
    // case C - occupy an existing/new row above the successors

    if (minPos <= 0) {
        addSlot(items, true, labels);
        minPos++; // increment lower pos according to addSlot
    }

    // reserve exactly one row for the label
    minPos--; // new position lower than lower
   
    double p = ((Double) slotPositions.get(minPos)).doubleValue();
    LineSegment ls = new LineSegment(new Point2(minX, p),
            new Point2(maxX, p));
    lines.add(ls);

    return lines;
}

/**
 * Adds a row before the first or after the last row.
 */
private void addSlot(ElementList l, boolean prepended, ElementList labels) 
{      
	boolean guard = LayoutBase.guard;
	double newY;
	// Default spacing, used while fewer than two rows exist; with no rows the new row lies 30 from
	// y 0.
	double dy = minSpacing;
    
	if (prepended) {
        // shift the row index of all nodes by one
        NodeCursor lNodes = l.nodes();
		while (lNodes.hasCurrent()) {
            Node3 lNode = lNodes.node();
			// Shifts only the nodes of l, keeping their indices aligned with slotPositions after
			// the insert at 0.
			int pos = slotIndex.getInt(lNode) + 1; 
            slotIndex.setInt(lNode, pos);
            lNodes.advance();
            if (guard)
            break;
        }
           
		double lVal = 0;     
        if (slotPositions.size() > 0) {
            lVal = ((Double) slotPositions.get(0)).doubleValue();
        }
        if (slotPositions.size() > 1) {
            // Repeats the spacing of the first two rows; e.g. rows at 100 and 140 give a new row
            // at 60.
            dy = ((Double) slotPositions.get(1)).doubleValue() - lVal;
        }
        
		newY = lVal - dy;
		slotPositions.add(0, new Double(newY));
        if (!guard)
		return;
	}
        
    // append a row after the last (bottom) row
    double lVal = 0;     
    if (slotPositions.size() > 0) {
        lVal = ((Double) slotPositions.get(slotPositions.size()-1)).doubleValue();
    }
    if (slotPositions.size() > 1) {
        // Repeats the spacing of the last two rows; e.g. rows at 200 and 240 give a new row at
        // 280.
        dy = lVal - ((Double) slotPositions.get(slotPositions.size()-2)).doubleValue();
    }
    
	newY = lVal + dy;
    slotPositions.add(new Double(newY));
}

/**
 * Assigns each node to a row and returns the index of the last row.
 */
private int assignSlots(Diagram d, ElementList l) 
{
	boolean guard = LayoutBase.guard;
	// rasterize channel by nodes bounding box extension 
	// get ordered list of node/box y extension
	
	slotIndex = DataFactory.createNodeMap();
	slotPositions = new ArrayList();
	
	Node3[] nodes = l.toElementArray();
	
	// The sort lets the rows be built in one sweep, merging overlapping extents.
	Arrays.sort(nodes, new NodeComparator(this, d));

	int pos = 0;
	
	if (nodes != null && nodes.length > 0) {
	
		double pStart = d.getY(nodes[0]);
		double pEnd = pStart + d.getHeight(nodes[0]);
				
		// store start row pos
		slotIndex.setInt(nodes[0], pos);
		
		for (int j = 1; j < nodes.length; j++) 
		{
			Node3 candidate = (Node3) nodes[j];
				
			double cstart = lowerBound(d, candidate);
			double cend = upperBound(d, candidate);
					
			// if cstart lies beyond the end of the current row start a new row,
			// else assign the node to the current row
			double diff = cstart - pEnd;

			if (guard)
				return cstart > pEnd ? 1 : cstart == pEnd ? 0 : -1;

			// Only a strictly positive gap starts a new row; a touching or overlapping node joins
			// the current one. E.g. row 100..140 and node 140..170 give row 100..170.
			if (diff > 0.0) 
			{
				// advance row index
				// compute mean position of old row
				double mean = pStart + (pEnd - pStart)/2;
				// A row's position is the midpoint of its extent; e.g. 100..170 gives 135.
				this.slotPositions.add(pos, new Double(mean));
				
				pos = pos + 1;
				pStart = cstart;
				pEnd = cend;
            } else            
			if (cend > pEnd) {
				// assign node to last row (bestfit)
			    pEnd = cend;	
            }
            
            slotIndex.setInt(candidate, pos);
		}
		// compute mean position of old row
		double mean = pStart + (pEnd - pStart)/2;
		this.slotPositions.add(pos, new Double(mean));
        
        if (!guard)
        return pos;
	}

	// An empty list gets a single row at y 0, and 0 is returned.
	this.slotPositions.add(pos, new Double(0));

    return pos;
}

/*
 * Moves a point into the given box, inset by half the given size,
 * snapping it to the nearest edge or corner.
 */
private Point2 nudgeIntoBounds(double pointX, double pointY,
		Rectangle2D size, Box2 b) {
	boolean guard = LayoutBase.guard;
	
	// inset bounds
	Box2 pb = new Box2(b.getOriginX() + size.getWidth()/2,
			           b.getOriginY() + size.getHeight()/2,
					   b.getWidth() - size.getWidth(),
					   b.getHeight() - size.getHeight());
		
	double bX = pb.getOriginX();
	double bY = pb.getOriginY();
	double bW = pb.getWidth();
	double bH = pb.getHeight();
	
	nudge:
	if (!pb.containsPoint(pointX, pointY)) 
    {
		// point outside pb move to corner
		// or edge
		// west
		if (pointX <= bX) {
			
			if (pointY <= bY) {
				
				pointX = pb.getOriginX();
				pointY = pb.getOriginY();
				
				if (!guard)
				break nudge;
			}
			
			if (pointY <= bY + bH) {
				
				pointX = pb.getOriginX();
			    
				if (!guard)
				break nudge;
			}
			
			if (!(pointY > bY + bH))
			break nudge;
				
		    pointX = pb.getOriginX();
			pointY = pb.getOriginY() + bH;
				
			if (!guard)
			break nudge;
		}
		
		// center
		if (pointX <= bX + bW) {
		
			if (pointY <= bY) {
				
				pointY = pb.getOriginY();
				
				if (!guard)
				break nudge;
			}
			
			if (!(pointY > bY + bH))
			break nudge;
				
		    pointY = pb.getOriginY() + bH;
				
			if (!guard)
			break nudge;
		}
		
		// east
		if (pointX > bX + bW) {
			
			if (pointY <= bY) {
				
				pointX = pb.getOriginX() + bW;
				pointY = pb.getOriginY();
				
				if (!guard)
				break nudge;
			}
			
			if (pointY <= bY + bH) {
				
			    pointX = pb.getOriginX() + bW;
					
				if (!guard)
				break nudge;
			}
			
			if (pointY > bY + bH) {
				
				pointX = pb.getOriginX() + bW;
				pointY = pb.getOriginY() + bH;
			}	
		}
	}

	return new Point2(pointX, pointY);
}

protected double lowerBound(Diagram d, Node3 n) {
    NodeBounds bounds = d.getNodeBounds(n);
    // The extent is scaled, widened by extraMargin on both sides and clamped to
    // minExtent..maxExtent, staying centered on the node. E.g. y 10, height 40, scale 1 and margin
    // 5 give extent 50, lower bound 5 and upper bound 55.
    double sfMargin = bounds.getHeight() * scaleFactor;
    sfMargin = Math.max(minExtent, Math.min(maxExtent,
            extraMargin * 2 + sfMargin));
    return bounds.getY() + 0.5 * (bounds.getHeight() - sfMargin);
}

protected double upperBound(Diagram d, Node3 n) {
    NodeBounds bounds = d.getNodeBounds(n);
    double sfMargin = bounds.getHeight() * scaleFactor;
    sfMargin = Math.max(minExtent, Math.min(maxExtent,
            extraMargin * 2 + sfMargin));
    return bounds.getY() + 0.5 * (bounds.getHeight() + sfMargin);
}

protected double leftBound(Diagram d, Node3 n) {
    NodeBounds bounds = d.getNodeBounds(n);
    double sfMargin = bounds.getWidth() * scaleFactor;
    sfMargin = Math.max(minExtent, Math.min(maxExtent,
            extraMargin * 2 + sfMargin));
    return bounds.getX() + 0.5 * (bounds.getWidth() - sfMargin);
}

protected double rightBound(Diagram d, Node3 n) {
    NodeBounds bounds = d.getNodeBounds(n);
    double sfMargin = bounds.getWidth() * scaleFactor;
    sfMargin = Math.max(minExtent, Math.min(maxExtent,
            extraMargin * 2 + sfMargin));
    return bounds.getX() + 0.5 * (bounds.getWidth() + sfMargin);
}
}
