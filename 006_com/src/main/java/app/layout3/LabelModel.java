/*
 * Places a node's label using candidates of eight numbers. nodeX and nodeY select a point on the
 * node as a fraction of its size measured from its centre, and labelX and labelY select a point on
 * the label the same way. offsetX and offsetY add a gap, and width and height size the label.
 * positionLabel turns a candidate into a location, and placeLabels places the label once for each
 * standard candidate. findBestCandidate and adjustCandidate work the other way: they derive a
 * candidate from an existing label box, so that positionLabel gives back the box's origin plus
 * half its size.
 */
package app.layout3;

import app.geom.Box2;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Size;
import app.layout.NodeBounds;
import app.layout.NodeLabel;
import app.layout.NodeLabel2;
import app.linked.ChainList;
import java.util.ArrayList;
import java.util.List;

public class LabelModel implements app.layout.LabelModel {
	/**
	 * Positions accepted by getCandidate. The INSIDE_ candidates keep the label within the node's
	 * edges; the others place it outside the node, except CENTER.
	 */
	public static final int CANDIDATE_CENTER = 0;
	public static final int CANDIDATE_INSIDE_WEST = 1;
	public static final int CANDIDATE_INSIDE_EAST = 2;
	public static final int CANDIDATE_INSIDE_NORTH = 3;
	public static final int CANDIDATE_INSIDE_NORTH_WEST = 4;
	public static final int CANDIDATE_INSIDE_NORTH_EAST = 5;
	public static final int CANDIDATE_INSIDE_SOUTH = 6;
	public static final int CANDIDATE_INSIDE_SOUTH_WEST = 7;
	public static final int CANDIDATE_INSIDE_SOUTH_EAST = 8;
	public static final int CANDIDATE_EAST = 9;
	public static final int CANDIDATE_WEST = 10;
	public static final int CANDIDATE_NORTH = 11;
	public static final int CANDIDATE_NORTH_EAST = 12;
	public static final int CANDIDATE_NORTH_WEST = 13;
	public static final int CANDIDATE_SOUTH = 14;
	public static final int CANDIDATE_SOUTH_EAST = 15;
	public static final int CANDIDATE_SOUTH_WEST = 16;

	/**
	 * Side codes for adjustCandidate. The WEST variants pin x to the node's left edge and the EAST
	 * variants pin it to the right edge. The NORTH variants pin y to the top edge and the SOUTH
	 * variants pin it to the bottom edge.
	 */
	public static final int SIDE_NORTH = 0;
	public static final int SIDE_SOUTH = 1;
	public static final int SIDE_WEST = 2;
	public static final int SIDE_EAST = 3;
	public static final int SIDE_NORTH_WEST = 4;
	public static final int SIDE_NORTH_EAST = 5;
	public static final int SIDE_SOUTH_WEST = 6;
	public static final int SIDE_SOUTH_EAST = 7;

	/**
	 * Gap between label and node edge. Each candidate copies it when created, and
	 * findBestCandidate uses it in its exact-distance checks. The no-argument constructor sets it
	 * to 4.
	 */
	private double offset;
	
	public LabelModel() {
		this(4);
	}

	public LabelModel(double offset) {
		this.offset = offset;
	}

	public Outline positionLabel(Size labelSize, NodeBounds nodeBounds, Object candidateWrapper) {
		// candidateWrapper must be a LabelCandidate, otherwise the cast throws ClassCastException.
		LabelCandidate candidate = (LabelCandidate)candidateWrapper;
		Outline result = new Outline(new Point2(0, 0), labelSize);
		// The result's size comes from the candidate's width and height, which replace labelSize.
		result.setSize(candidate.getWidth(), candidate.getHeight());

		Box2 box = result.getBox();
		double w = box.getWidth();
		double h = box.getHeight();
		// The -w*0.5 + w*0.5 terms cancel. Example: node x 0, width 100, label width 20, east
		// candidate (nodeX 0.5, labelX -0.5, offsetX 4) gives 0 + 50 + 50 + 10 + 4 = 114. That is
		// half a label width plus the offset beyond the node's right edge.
		double x = nodeBounds.getX() + nodeBounds.getWidth() * 0.5 + nodeBounds.getWidth() * candidate.nodeX - candidate.labelX * w + candidate.offsetX - w * 0.5 + w * 0.5;
		double y = nodeBounds.getY() + nodeBounds.getHeight() * 0.5 + nodeBounds.getHeight() * candidate.nodeY - candidate.labelY * h + candidate.offsetY - h * 0.5 + h * 0.5;

		result.setLocation(x,y);
		return result;
	}

	/**
	 * With NodeRealizer.debugFlag off, this adds one NodeLabel for each of the 17 candidates from
	 * createCandidates, in list order. Only the label's size is used; its current position is
	 * ignored.
	 */
	public ChainList placeLabels(NodeLabel2 nodeLabel, NodeBounds nodeBounds) {
		boolean b = NodeRealizer.debugFlag;

		ChainList result = new ChainList();
		Outline labelBounds = nodeLabel.getOutline();
		Size labelSize = labelBounds.getSize();
		List candidates = createCandidates(labelBounds.getWidth(), labelBounds.getHeight());

		int k = 0;
		while (k < candidates.size()) {
			LabelCandidate candidate = (LabelCandidate)candidates.get(k);
			Outline bounds = positionLabel(labelSize, nodeBounds, candidate);
			if (b)
				break;
			NodeLabel entry = new NodeLabel(bounds, candidate, nodeLabel, false);
			result.add(entry);
			++k;
			if (b)
				return result;
		}
		return result;
	}
	
	public Object findBestCandidate(Outline label, NodeBounds node) {
		boolean b = NodeRealizer.debugFlag;
		if (BoundsValidator.isInvalid(label))
			throw new IllegalArgumentException("Invalid label bounds: " + label);
		Box2 labelBounds = label.getBox();
		Box2 bnd = new Box2(node.getX(), node.getY(), node.getWidth(), node.getHeight());
		double offsetX;
		double offsetY;

		//X
		double x = labelBounds.getOriginX();
		// Each branch below sets nodeX, labelX and offsetX for the horizontal axis. With
		// NodeRealizer.debugFlag off, the first branch that matches wins.
		double w = labelBounds.getWidth();
		double x2 = bnd.getOriginX();
		double w2 = bnd.getWidth();
		double nodeX, labelX, nodeY, labelY;

		lab1: {
			// Label lies wholly left of the node, so its right side is anchored to the node's left
			// edge and the gap becomes a negative offset. Example: node 0..100, label x -30 and
			// width 20 give offsetX -10. positionLabel then yields 50 - 50 - 10 - 10 = -20, which
			// is the label's centre.
			if (x + w < x2) { //west
				labelX = 0.5;
				nodeX = -0.5;
				offsetX = x + w - x2;
				if (!b)
					break lab1;
			}
			if (x > x2 + w2) { //east
				labelX = -0.5;
				nodeX = 0.5;
				offsetX = x - (x2 + w2);
				if (!b)
					break lab1;
			}
			// Label overhangs both node edges. labelX 0 uses the label's centre, and nodeX is that
			// centre's fraction across the node minus 0.5.
			if (x < x2 && x + w > x2 + w2) { //too wide, enclosed
				labelX = 0.0;
				nodeX = ((x + (w * (0.5 + labelX)) - x2) / w2) - 0.5;
				offsetX = 0;
				if (!b)
					break lab1;
			}
			// Label overhangs only the left edge. nodeX pins the node's left edge, and labelX says
			// where that edge falls across the label. Example: node x 0, label x -10 and width 40
			// give labelX 10/40 - 0.5 = -0.25.
			if (x < x2) { //left aligned
				labelX = ((x2 - x) / w) - 0.5; 
				nodeX = -0.5;
				offsetX = 0;
				if (!b)
					break lab1;
			} 
			// Mirror of the left case, with the node's right edge x2 + w2 as the reference point.
			if (x + w > x2 + w2) { //right aligned
				labelX = ((x2 + w2 - x) / w) - 0.5;
				nodeX = 0.5;
				offsetX = 0;
				if (!b)
					break lab1;
			}

			//label lies within the node's horizontal extent
			boolean southWest = x < x2 + (w2 * 0.33);
			// Label lies within the node. southWest holds when it starts in the node's left 0.33
			// of width, and southEast holds when it ends beyond 0.66 of width. Either condition,
			// or an edge exactly shared with the node, selects the label's left (-0.5), right
			// (0.5) or centre (0) as the reference point.
			boolean southEast = x + w > x2 + (w2 * 0.66);
			lab3: {
				if ((southWest && !southEast) || x == x2) {
					labelX = -0.5; //left
					if (!b)
						break lab3;
				}
				if ((southEast && !southWest) || x + w == x2 + w2) {
					labelX = 0.5; //right
					if (b)
						labelX = 0;
				} else
					labelX = 0;
			}

			// Example: node 0..100, label x 10 and width 20 match only southWest, so labelX is
			// -0.5 and nodeX = (10 + 0 - 0) / 100 - 0.5 = -0.4.
			nodeX = ((x + (w * (0.5 + labelX)) - x2) / w2) - 0.5;

			//check if we're exactly at the offset distance
			if (x - offset == x2) { //west
				// Exact floating-point match of a label sitting offset inside the left edge; this
				// switches to the inside-west form. Example: node x 0, offset 4, label x 4 gives
				// nodeX -0.5, labelX -0.5, offsetX 4. positionLabel then yields 0 + 10 + 4 = 14,
				// the label's centre.
				labelX = -0.5;
				nodeX = -0.5;
				offsetX = offset;
				if (!b)
					break lab1;
			} 
			// The same check for the right edge, with the offset negated.
			if (x + w + offset == x2 + w2) { //east
				labelX = 0.5;
				nodeX = 0.5;
				offsetX = offset * -1;
				if (b)
					offsetX = 0;
			} else
				offsetX = 0;
		}

		//Y
		double y = labelBounds.getOriginY();
		// The vertical pass mirrors the horizontal one, with north and top in place of west and
		// left, and south and bottom in place of east and right.
		double h = labelBounds.getHeight();
		double y2 = bnd.getOriginY();
		double h2 = bnd.getHeight();
		lab2: {
			if (y + h < y2) { //north
				labelY = 0.5;
				nodeY = -0.5;
				offsetY = y + h - y2;
				if (!b)
					break lab2;
			}
			if (y > y2 + h2) { //south
				labelY = -0.5;
				nodeY = 0.5;
				offsetY = y - (y2 + h2);
				if (!b)
					break lab2;
			}
			if (y < y2 && y + h > y2 + h2) { //too tall, enclosed
				labelY = 0.0;
				nodeY = ((y + (h * (0.5 + labelY)) - y2) / h2) - 0.5;
				offsetY = 0;
				if (!b)
					break lab2;
			}
			if (y < y2) { //top aligned
				labelY = ((y2 - y) / h) - 0.5; 
				nodeY = -0.5;
				offsetY = 0;
				if (!b)
					break lab2;
			} 
			if (y + h > y2 + h2) { //bottom aligned
				labelY = ((y2 + h2 - y) / h) - 0.5;
				nodeY = 0.5;
				offsetY = 0;
				if (!b)
					break lab2;
			}

			//label lies within the node's vertical extent
			boolean north = y < y2 + (h2 * 0.33);
			// As in the horizontal pass, the 0.33 and 0.66 thresholds are fractions of the node's
			// height.
			boolean south = y + h > y2 + (h2 * 0.66);
			lab4: {
				if ((north && !south) || y == y2) {
					labelY = -0.5; //north
					if (!b)
						break lab4;
				}
				if ((south && !north) || y + h == y2 + h2) {
					labelY = 0.5; //south
					if (b)
						labelY = 0;
				} else
					labelY = 0;
			}

			nodeY = ((y + (h * (0.5 + labelY)) - y2) / h2) - 0.5;

			//check if we're exactly at the offset distance
			if (y - offset == y2) { //north
				labelY = -0.5;
				nodeY = -0.5;
				offsetY = offset;
				if (!b)
					break lab2;
			} 
			// Exact-distance check against the bottom edge, with the offset negated as for east.
			if (y + h + offset == y2 + h2) { //south
				labelY = 0.5;
				nodeY = 0.5;
				offsetY = offset * -1;
				if (b)
					offsetY = 0;
			} else
				offsetY = 0;
		}
		return new LabelCandidate(nodeX, nodeY, labelX, labelY, offsetX, offsetY, label.getWidth(), label.getHeight());
	}

	public double getOffset() {
		return offset;
	}
	/**
	 * Candidates that already exist keep the offset they copied; only candidates created
	 * afterwards use the new value.
	 */
	public void setOffset(double offset) {
		this.offset = offset;
	}

    /**
     * Outside candidates put the label's opposite half against the node edge and push it out by
     * offset. Inside candidates put the same half against the edge and pull it in by offset.
     * Example: north has nodeY -0.5, labelY 0.5 and offsetY -offset, so with offset 4 the label's
     * centre y is the node's top y - h/2 - 4.
     */
    private List createCandidates(double width, double height){
		List list = new ArrayList();

		//candidates outside the node
	    list.add(new LabelCandidate(0.0, -0.5, 0.0, 0.5, 0,-offset, width, height)); //north
		list.add(new LabelCandidate(-0.5, -0.5, 0.5, 0.5, -offset, -offset, width, height)); //northwest
		list.add(new LabelCandidate(0.5, -0.5, -0.5, 0.5, offset, -offset, width, height)); //northeast
		list.add(new LabelCandidate(0.5, 0, -0.5, 0, offset, 0, width, height)); //east
		list.add(new LabelCandidate(-0.5, 0, 0.5, 0, -offset, 0, width, height)); //west
		list.add(new LabelCandidate(0.0, 0.5, 0.0, -0.5, 0, offset, width, height)); //south
		list.add(new LabelCandidate(-0.5, 0.5, 0.5, -0.5, -offset, offset, width, height)); //southwest
		list.add(new LabelCandidate(0.5, 0.5, -0.5, -0.5, offset, offset, width, height)); //southeast

		//center and inner candidates
		list.add(new LabelCandidate(0.0, 0.0, 0.0, 0.0, 0, 0, width, height)); //center
		list.add(new LabelCandidate(0.0, 0.5, 0.0, 0.5, 0,-offset, width, height)); //inside south
	    list.add(new LabelCandidate(0.0, -0.5, 0.0, -0.5, 0, offset, width, height)); //inside north
		list.add(new LabelCandidate(-0.5, 0, -0.5, 0, offset, 0, width, height)); //inside west
		list.add(new LabelCandidate(0.5, 0, 0.5, 0, -offset, 0, width, height)); //inside east
		list.add(new LabelCandidate(-0.5, -0.5, -0.5, -0.5, offset, offset, width, height)); //inside northwest
		list.add(new LabelCandidate(0.5, -0.5, 0.5, -0.5, -offset, offset, width, height)); //inside northeast
		list.add(new LabelCandidate(-0.5, 0.5, -0.5, 0.5, offset, -offset, width, height)); //inside southwest
		list.add(new LabelCandidate(0.5, 0.5, 0.5, 0.5, -offset, -offset, width, height)); //inside southeast

		return list;
	}

	public Object emptyCandidate() {
		return new LabelCandidate(0,0,0,0,0,0,0,-1);
	}

	public Object createCandidate(double nodeXPos, double nodeYPos, double labelXPos, double labelYPos, double offsetX, double offsetY, double width, double height) {
		return new LabelCandidate(nodeXPos, nodeYPos, labelXPos, labelYPos, offsetX, offsetY, width, height);
	}

	/**
	 * Uses width 0 and height -1, the same size as emptyCandidate.
	 */
	public Object getCandidate(int position) {
		return getCandidateAt(position, 0, -1);
	}

    private Object getCandidateAt(int position, double width, double height) {
		// Each case holds the same values as the matching entry in createCandidates. Unknown
		// positions fall through to the centre candidate.
		switch (position) {
			case CANDIDATE_CENTER:
				return new LabelCandidate(0, 0, 0, 0, 0, 0, width, height);
			case CANDIDATE_INSIDE_WEST:
				return new LabelCandidate(-0.5, 0, -0.5, 0, offset, 0, width, height);
			case CANDIDATE_INSIDE_EAST:
				return new LabelCandidate(0.5, 0, 0.5, 0, -offset, 0, width, height);
			case CANDIDATE_INSIDE_NORTH:
				return new LabelCandidate(0.0, -0.5, 0.0, -0.5, 0, offset, width, height);
			case CANDIDATE_INSIDE_NORTH_WEST:
				return new LabelCandidate(-0.5, -0.5, -0.5, -0.5, offset, offset, width, height);
			case CANDIDATE_INSIDE_NORTH_EAST:
				return new LabelCandidate(0.5, -0.5, 0.5, -0.5, -offset, offset, width, height);
			case CANDIDATE_INSIDE_SOUTH:
				return new LabelCandidate(0.0, 0.5, 0.0, 0.5, 0,-offset, width, height);
			case CANDIDATE_INSIDE_SOUTH_WEST:
				return new LabelCandidate(-0.5, 0.5, -0.5, 0.5, offset, -offset, width, height);
			case CANDIDATE_INSIDE_SOUTH_EAST:
				return new LabelCandidate(0.5, 0.5, 0.5, 0.5, -offset, -offset, width, height);
			case CANDIDATE_EAST:
			    return new LabelCandidate(0.5, 0, -0.5, 0, offset, 0, width, height);
			case CANDIDATE_WEST:
				return new LabelCandidate(-0.5, 0, 0.5, 0, -offset, 0, width, height);
			case CANDIDATE_NORTH:
			    return new LabelCandidate(0.0, -0.5, 0.0, 0.5, 0, -offset, width, height);
			case CANDIDATE_NORTH_EAST:
				return new LabelCandidate(0.5, -0.5, -0.5, 0.5, offset, -offset, width, height);
			case CANDIDATE_NORTH_WEST:
				return new LabelCandidate(-0.5, -0.5, 0.5, 0.5, -offset, -offset, width, height);
			case CANDIDATE_SOUTH:
			    return new LabelCandidate(0.0, 0.5, 0.0, -0.5, 0,  offset, width, height);
			case CANDIDATE_SOUTH_EAST:
				return new LabelCandidate(0.5, 0.5, -0.5, -0.5, offset, offset, width, height);
			case CANDIDATE_SOUTH_WEST:
				return new LabelCandidate(-0.5, 0.5, 0.5, -0.5, -offset, offset, width, height);
			default:
				return new LabelCandidate(0, 0, 0, 0, 0, 0, width, height);
		}
	}

	/**
	 * Starts from findBestCandidate, then rebuilds each axis that side names. The anchor is forced
	 * onto the named node edge, and labelX or labelY and the offset are chosen so the label keeps
	 * its position. An axis that side does not name keeps the best candidate's values, and a code
	 * outside 0..7 keeps both axes.
	 */
	public Object adjustCandidate(Outline label, NodeBounds node, int side) {
		boolean b = NodeRealizer.debugFlag;

		LabelCandidate c = (LabelCandidate)findBestCandidate(label, node);
		Box2 labelBounds = label.getBox();

		double nodeX; 
		double labelX; 
		double offsetX;
		double nodeY; 
		double labelY; 
		double offsetY;

		double x = labelBounds.getOriginX();
		double maxX = x + labelBounds.getWidth();
		double x2 = node.getX();
		double maxX2 = node.getX() + node.getWidth();

		//x
		lab1: {
			//left side
			if (side == SIDE_WEST || side == SIDE_NORTH_WEST || side == SIDE_SOUTH_WEST) {
				// Anchors to the node's left edge x2. The three branches cover a label ending
				// before that edge, a label starting after it, and a label straddling it.
				nodeX = -0.5;
				if (maxX < x2) {
					labelX = 0.5; 
					offsetX = maxX - x2;
					if (!b)
						break lab1;
				}
				if (x > x2) {
					labelX = -0.5; 
					offsetX = x - x2;
					if (!b)
						break lab1;
				}
				labelX = ((x2 - x) / labelBounds.getWidth()) - 0.5;
				offsetX = 0;
				if (!b)
					break lab1;
			} 
			//right side
			if (side == 3 || side == 5 || side == 7) {
				// Codes 3, 5 and 7 are SIDE_EAST, SIDE_NORTH_EAST and SIDE_SOUTH_EAST. Example:
				// node x 0, width 100, label x 110, width 20 fails maxX < maxX2 but has x > maxX2,
				// so labelX is -0.5 and offsetX is 10. positionLabel maps that to 50 + 50 + 10 +
				// 10 = 120, the label's centre.
				nodeX = 0.5;
				if (maxX < maxX2) {
					labelX = 0.5;
					offsetX = maxX - maxX2;
					if (!b)
						break lab1;
				}
				if (x > maxX2) {
					labelX = -0.5;
					offsetX = x - maxX2;
					if (!b)
						break lab1;
				}
				labelX = ((maxX2 - x) / labelBounds.getWidth()) - 0.5;
				offsetX = 0;
				if (b) {
					nodeX = c.getNodeX();
					labelX = c.getLabelX();
					offsetX = c.getOffsetX();
				}
			} else {
				// SIDE_NORTH and SIDE_SOUTH name no horizontal edge, so x keeps the best
				// candidate's values.
				nodeX = c.getNodeX();
				labelX = c.getLabelX();
				offsetX = c.getOffsetX();
			}
		}

		//y
		double y = labelBounds.getOriginY();
		double maxY = y + labelBounds.getHeight();
		double y2 = node.getY();
		double maxY2 = node.getY() + node.getHeight();
		lab2: {
			//top side
			if (side == SIDE_NORTH || side == SIDE_NORTH_WEST || side == SIDE_NORTH_EAST) {
				// Top-edge counterpart of the left-side branch, with y2 as the anchor.
				nodeY = -0.5;
				if (maxY < y2) {
					labelY = 0.5;
					offsetY = maxY - y2;
					if (!b)
						break lab2;
				} 
				if (y > y2) {
					labelY = -0.5;
					offsetY = y - y2;
					if (!b)
						break lab2;
				}
				labelY = ((y2 - y) / labelBounds.getHeight()) - 0.5;
				offsetY = 0;
				if (!b)
					break lab2;
			} 
			//bottom side
			if (side == 1 || side == 6 || side == 7) {
				// Codes 1, 6 and 7 are SIDE_SOUTH, SIDE_SOUTH_WEST and SIDE_SOUTH_EAST. They
				// anchor to the node's bottom edge maxY2.
				nodeY = 0.5;
				if (maxY < maxY2) {
					labelY = 0.5;
					offsetY = maxY - maxY2;
					if (!b)
						break lab2;
				}
				if (y > maxY2) {
					labelY = -0.5;
					offsetY = y - maxY2;
					if (!b)
						break lab2;
				}
				labelY = ((maxY2 - y) / labelBounds.getHeight()) - 0.5;
				offsetY = 0;
				if (b) {
					nodeY = c.getNodeY();
					labelY = c.getLabelY();
					offsetY = c.getOffsetY();
				}
			} else {
				// SIDE_WEST and SIDE_EAST name no vertical edge, so y keeps the best candidate's
				// values.
				nodeY = c.getNodeY();
				labelY = c.getLabelY();
				offsetY = c.getOffsetY();
			}
		}

		return new LabelCandidate(nodeX, nodeY, labelX, labelY, offsetX, offsetY, label.getWidth(), label.getHeight());
	}

}
