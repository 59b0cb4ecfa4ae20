/*
 * Places edge and node labels on a coarse occupancy grid so they keep clear of nodes, edge
 * segments and other labels. placeLabels gathers every node, path segment and label as a Pairing
 * into the shared candidates list, keeps the flagged indirect ones, orders them by hits and passes
 * each to tryPlace. tryPlace builds a search area, collects overlapping candidates, rasterizes
 * them into a BitRegion with the static grid helpers and, on success, writes a new model parameter
 * to the label. Most methods read the static Nodes.halt flag on entry, and toGrid and markLine can
 * flip Graph.toggle and Nodes.halt.
 */
package app.diagram.route;

import app.layout.Anchor;
import app.layout.BendList;
import app.layout.Diagram;
import app.layout.FixedPointStrategy;
import app.layout.LabelLayoutInfo;
import app.layout.LabelModel;
import app.layout.LabelPlacementModel;
import app.layout.NodeBounds;
import app.layout.NodeLabel2;
import app.layout.RadialLabelStrategy;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.geom.Box2;
import app.geom.DoublePair;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.PointCursor;
import app.geom.Size;
import app.geom.Sorter;

import java.awt.geom.Rectangle2D;

class LabelPlacer {
	// input
	private Diagram graph;
	/**
	 * Every node, segment and label of the current diagram as a Pairing; rebuilt by collectLabels,
	 * reordered in place by selectCandidates and scanned whole by findConflicts, so pairings that
	 * were not selected still act as obstacles.
	 */
	private ChainList candidates;
	
	
	// settings
	private double gridSize = 15.0;
	private double maxDistance = 60.0; // max distance to place label at an edge
	private double labelMargin = 5.0; // distance between labels
	private boolean avoidOverlap = true; // move to next position on overlap
	private boolean usePriority = true; // select only priorized labels
	private boolean keepClear = true; // for center positioned labels

	// cache
	private GroupHelper labelCache;
	
	// accessors
	
	public boolean getKeepClear() {
		return keepClear;
	}
	
	public void setKeepClear(boolean b) {
		keepClear = b;
	}
	
	public double getLabelMargin() {
		return labelMargin;
	}
	
	public void setLabelMargin(double margin) {
		labelMargin = margin;
	}
	
	public boolean getUsePriority() {
		return usePriority;
	}
	
	public void setUsePriority(boolean b) {
		usePriority = b;
	}
	
	public boolean getAvoidOverlap() {
		return avoidOverlap;
	}

	public void setAvoidOverlap(boolean b) {
		avoidOverlap = b;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double d) {
		maxDistance = d;
	}
	
	public double getGridSize() {
		return gridSize;
	}

	/**
	 * Every conversion from coordinates to cells divides by this value, so it must be positive;
	 * with the default 15, a maxDistance of 60 allows 4 cells of shift.
	 */
	public void setGridSize(double gridSize) {
		this.gridSize = gridSize;
	}

	// // // // // // // // // // //
	
	public void place(Diagram graph) {
		placeLabels(graph, null);
	}
	
	public void placeLabels(Diagram g, DataProvider selection) {
		// The flag is read once here; when it is set the loop returns after the first tryPlace,
		// before the group cache is released.
		boolean halt = Nodes.halt;
		graph = g;
		
		// 0. init label cache if grouping has been executed on the graph
		if (g.getData(GroupingKeys.GROUP_KEY)
			!= null) {
			// A new GroupHelper for each run; collectLabels uses it only to skip group nodes, and
			// it is released after the placement loop.
			labelCache = new GroupHelper(g);
		}
		
		
		// 1. collect all primary labels
		collectLabels(selection);
		
		// 2. throw away all nonpriority elements if enabled
		// and all non-indirect labels
		ChainList selected = selectCandidates(
			usePriority);
		
		// 3. sort candidates, highest count first
		selected.sort(new HeightComparator(this));
		
		// 4. for each label, find a place 
		Cursor2 cursor = selected.newCursor();
		while (cursor.hasCurrent()) {
			// The boolean result is not used; a label that finds no free position keeps its
			// previous parameter.
			tryPlace((Pairing)cursor.current());
			
			cursor.advance();
				if(halt) return;
		}
		
		if (labelCache != null) {
			labelCache.release();
			labelCache = null;
		}
	}
	
	// // // // // // // // // // // 
	
	private boolean isNodeLabelable(NodeLabel2 label) {
		// Only labels whose model is a FixedPointStrategy can be flagged; labels with any other
		// model still enter the list as obstacles but are never selected.
		LabelModel m = label.getModel();
		if (m instanceof FixedPointStrategy)
			return true;
		else
			return false;  // multiple position strategies
	}
	
	/**
	 * Edge labels can only be flagged when their placement model is a RadialLabelStrategy.
	 */
	private boolean isFreeEdgeLabel(LabelLayoutInfo label) {
		LabelPlacementModel m = label.getModel();
		if (m instanceof RadialLabelStrategy)
			return true;
		else
			return false;  // multiple position strategies
	}
	
	/**
	 * True when the label's current box lies wholly inside its node's box, unless the label object
	 * is itself a FixedPointStrategy; such labels are left unflagged.
	 */
	private boolean overlapsNode(Node3 n, NodeLabel2 l) {
		Box2 lb = labelBounds(l, n);
		return (graph.nodeBox(n).containsRectangle(lb) &&
			! (l instanceof FixedPointStrategy));
	}
	
	//	// collect label candidates
	private void collectLabels(DataProvider limiter) {
		boolean halt = Nodes.halt;
		// Pairing type codes used throughout: 0 node, 1 edge path segment, 2 node label, 3 edge
		// label; node and segment pairings are always created unflagged, so they only serve as
		// obstacles.
		candidates = new ChainList();
		
		NodeCursor nc = graph.nodes();
		while (nc.hasCurrent()) {
			Node3 n = nc.node();
			
			if(halt) 
				break;
			
			// skip group nodes
			if ((labelCache != null) &&
				(labelCache.isGroupNode(n))) {
				// Skipping a group node also skips its labels, so they are neither placed nor
				// treated as obstacles.
				nc.advance();
				continue;
			}
			
			// add the node itself
			candidates.add(new Pairing(
			this,
			n, // l1  = anchor
			n, // l2  = node
			(byte)0,
			false));
			
			// add primary labels
			NodeLabel2[] labels = graph.nodeLabels(n);
			
			for (int i = 0; i < labels.length; i++) {
				NodeLabel2 l = labels[i];
				if(halt) 
					break;
				// With no limiter every label counts as selected; otherwise the DataProvider
				// decides for each label.
				boolean isTaggedLabel =
					(limiter == null) ||
					limiter.accepts(l);
				isTaggedLabel = isTaggedLabel &&
					isNodeLabelable(l) &&
					!overlapsNode(n,l); 
				// Unflagged labels are still added, because findConflicts checks the full list for
				// obstacles.
				candidates.add(new Pairing(
					this,
					l,
					n,
					(byte)2,
					isTaggedLabel));
			}
			
			nc.advance();
		}
		
		EdgeCursor ec = graph.edges();
		while (ec.hasCurrent()) {
			Edge e = ec.edge();
			
			// add path segments
			PointCursor pc = graph.getPath(e).cursor();
			// The first path point opens the chain; a path of n points yields n - 1 segment
			// pairings, for example 3 points give 2.
			Point2 a = pc.point();
			pc.advance();
			
			while (pc.hasCurrent()) {
				Point2 b = pc.point();
				LineSegment s = new LineSegment(a, b);
				candidates.add(new Pairing(
					this,
					s,
					e,
					(byte)1,
					false));
				
				a = b;
				pc.advance();
				
				if(halt) 
					break;
			}
			
			if(halt) 
				break;
			
			// add labels
			LabelLayoutInfo[] labels = graph.edgeLabels(e);
			for (int i = 0; i < labels.length; i++) {
				if(halt) 
					break;
				
				LabelLayoutInfo l = labels[i];
				
				boolean isTaggedLabel =
					(limiter == null) ||
					limiter.accepts(l);
				
				// Edge labels get no overlap test against nodes, unlike node labels.
				isTaggedLabel = isTaggedLabel &&
					isFreeEdgeLabel(l); 
				
				candidates.add(new Pairing(
					this,
					l,
					e,
					(byte)3,
					isTaggedLabel));
			}
			
			ec.advance();
		}
	}
	
	//	// find required subset, throw away unnessessary/irrelevant labels
	private ChainList selectCandidates(boolean doSkip) {
		// Sorts the shared candidates list itself with PairCombiner before filtering, so
		// findConflicts later walks it in that order.
		boolean halt = Nodes.halt;
		Sorter.sort(candidates, new PairCombiner(this));
		ChainList result = new ChainList();
		
		Cursor2 cursor = candidates.newCursor();
		while (cursor.hasCurrent()) {
			// Kept only if indirect and flagged and, when doSkip is true, with at least one hit;
			// with usePriority false every flagged indirect pairing passes.
			Pairing p = (Pairing)cursor.current();
			
			// choose candidates
			if (p.isIndirect() &&
				p.flagged &&
				( (!doSkip)||(p.hits>0) )) {
				// candidates depend on tagging and skip setting
				result.add(p);
			}
			
			cursor.advance();
				if(halt) 
					break;
		}
		
		return result;
	}
	
	/**
	 * Point the label's placement is measured from: for edge labels the path point nearest the
	 * label center, for node labels the node center, otherwise the center of the pairing's bounds.
	 */
	private Point2 anchorPoint(Pairing p) {
		Box2 r = p.getBounds();
		Point2 b = new Point2(r.getOriginX()+
							  0.5*r.getWidth(),
							  r.getOriginY()+
							  0.5*r.getHeight());
		
		if (p.type == 3) {
			
			// find nearest point on the edge path
			Edge e = (Edge)p.l2;
			// The returned array holds the nearest point's x at index 0 and its y at index 1.
			double[] c = NearestEdgeFinder.findNearestEdge(
				graph.getPath(e),
				b);
			return new Point2(c[0],
							  c[1]);
			
		} else if (p.type == 2) {
			// anchor node (shifting is relative to node center )
			Node3 n = (Node3) p.l2;
			return graph.nodeCenter(n);
		}
		else // NODE,SEGMENT
			return b;
	}
	
	private ChainList findConflicts(
		Outline b,
		Pairing exclude) {
		boolean halt = Nodes.halt;
		ChainList result = new ChainList();
		// The radius of the label being placed is passed as the tolerance of every intersection
		// test below.
		double testRange = candidateRadius(exclude);
		
		Cursor2 cursor = candidates.newCursor();
		while (cursor.hasCurrent()) {
			Pairing p = (Pairing)cursor.current();
			
			// The label being placed is never its own obstacle.
			if (p == exclude) { // skip
			} else if (p.type == 1) { // segment
				// Segments are tested as lines; every other pairing is tested by its bounds.
				if (Outline.intersectsSegment(
					b,
					(LineSegment)p.l1,
					testRange)) {
					result.add(p);
					if (halt && Outline.intersectsBox(
						b,
						p.getBounds(),
						testRange))
						result.add(p);
				}
			} else if (Outline.intersectsBox(
				b,
				p.getBounds(),
				testRange)) {
				result.add(p);
			}
			
			cursor.advance();
				if(halt) 
					break;
		}
		return result;
	}
	
	/**
	 * Half the diagonal of the pairing's bounds plus one grid cell; a 30 by 40 box has diagonal
	 * 50, giving 15 + 25 = 40 with the default gridSize.
	 */
	private double candidateRadius(Pairing p) {
		Size bsize = p.getBounds();
		double d = Math.sqrt(
			(bsize.getWidth()*
			 bsize.getWidth())+
			(bsize.getHeight()*
			 bsize.getHeight()));
		return gridSize+(d*0.5);
	}
	
	// get area to position a label, if null -> stop positioning
	private Outline labelRegion(
		Point2 p, // label center
		Point2 q, // anchor point
		Anchor a) {
		
		// With keepClear set, center-aligned labels get no area, so tryPlace returns false and
		// leaves them where they are.
		if (keepClear && isCenterAligned(a))
			return null;
		Outline b;
		
		
		// A label centered exactly on its anchor has no direction, so the area becomes a square of
		// side 2 * maxDistance; when halt is set the code falls through to the directional case
		// instead.
		if (p.equals(q)) {
			// expand range to maximum
			b = new Outline(p.getX()-maxDistance,
							p.getY()+maxDistance,
							2*maxDistance,
							2*maxDistance);
			if(Nodes.halt) 
				;
			else
				return b;
		}
		
		// Vector built from anchor q and label center p; m is its length and extra is how far the
		// label lies inside maxDistance, for example maxDistance 60 and m 20 give extra 40.
		DoublePair r =
			new DoublePair(
			q,
			p);
		double m = r.length(); // distance
		double extra =
			Math.max(maxDistance-m, 0);

		// The length is taken before this call; afterwards r is a unit direction, which the
		// perpendicular and both shifts below rely on.
		r.normalize();

		// perpendicular to connecting line
		DoublePair o =
			DoublePair.perpendicular(r);


		// shift sideways by maxDistance
		Point2 s =
			DoublePair.translate(p,
								 new DoublePair(
								 -o.getDx()*maxDistance,
								 -o.getDy()*maxDistance));

		// move down along axis when too little space there
		if (extra > 0)
			s = DoublePair.translate(s,
									 new DoublePair(
									 -r.getDx()*extra,
									 -r.getDy()*extra));
		
		// Area oriented along r, sized (maxDistance + extra) by 2 * maxDistance; with the numbers
		// above that is 100 by 120.
		b = new Outline(
			s,
			new Size(maxDistance+extra,
					 2*maxDistance), r);

		// For side-aligned labels closer than maxDistance the length becomes m + extra, which
		// equals maxDistance, so 60 instead of 100 in the example.
		if (keepClear
				&& (maxDistance > m)
			&& (isSideAligned(a))) {
			// restrict horizontal shifting range
			b = new Outline(s,
							new Size(m + extra,
									 2*maxDistance),
							r);
		}
		return b;
	}
	
	private boolean isSideAligned(Anchor a) {
		if (a instanceof LabelLayoutInfo) {
			int policy =
				((LabelLayoutInfo)a).getPlacementPolicy();
			// Keeps bits 3 to 5 of the policy; for example policy 17 masks to 16 and counts as
			// side aligned.
			policy = policy & 0x38;
			return (policy == 16) ||
				(policy == 32);
		} else
			return false;
	}
	
	/**
	 * Same mask as isSideAligned; only the masked value 8 matches, and anchors that are not
	 * LabelLayoutInfo are never center aligned.
	 */
	private boolean isCenterAligned(Anchor a) {
		if (a instanceof LabelLayoutInfo) {
			int policy =
				((LabelLayoutInfo)a).getPlacementPolicy();
			policy = policy & 0x38;
			return (policy == 8);
		} else
			return false;
	}

	
	/**
	 * p must be indirect, since labelRegionOf returns null for other pairings and toGrid needs an
	 * outline; the label is changed only when true is returned.
	 */
	private boolean tryPlace(Pairing p) {
		Anchor l = (Anchor)p.l1;
		Box2 r = p.getBounds();
		Point2 b = new Point2(r.getOriginX()+
							  0.5*r.getWidth(),
							  r.getOriginY()+
							  0.5*r.getHeight());

		// b is the center of the label's current bounds, the point the grid shift is applied to.
		Outline c = labelRegion(b,
								anchorPoint(p),
								l); // l == label
		if (c == null)
			return false;

		// 3. determine which labels & bends should be respected
		ChainList conflicts = findConflicts(c,
			p);

		// 4. compute grid position of label

		BitRegion g = gridRegionOf(conflicts);

		// 5. place the labels on the grid

		// - fit rectangle (labels) into grid ..
		BitRegion h = toGrid(labelRegionOf(p),
			gridSize);

		// check all possible positions of the bitmap within
		//
		Outline m = new Outline(
		c.getX()/gridSize,
		c.getY()/gridSize,
		c.getWidth()/gridSize,
		c.getHeight()/gridSize,
		c.getRotation(),
		c.getShear());


		// Searches shifts of the label bitmap h against obstacles g from the label's own cell,
		// with m as the search area in grid units; with defaults the margin is max(1, ceil(5 /
		// 15)) = 1 cell and the reach floor(60 / 15) = 4 cells.
		boolean placed = h.tryShiftGrid(
			g,
			(int)Math.floor(b.x / gridSize),
			(int)Math.floor(b.y / gridSize),
			(int)Math.max(1, Math.ceil(labelMargin / gridSize)),
			(int)Math.floor(maxDistance / gridSize),
			m,
			avoidOverlap);
		
		// A shift of (2, -1) cells with gridSize 15 moves the center by +30 and -15 before the
		// label model turns it into a parameter.
		if (placed) {
		setLabelPosition(
			l,
			b.getX()+h.getShiftX()*gridSize,
			b.getY()+h.getShiftY()*gridSize,
			p.l2);
		}
		return placed;
	}
	
	/**
	 * Turns a target position into a model parameter: the label's shape is shifted with (x, y) and
	 * its model computes the parameter from the edge's bends and end nodes, or from the node's
	 * bounds.
	 */
	private void setLabelPosition(
		Anchor l,
		double x,
		double y,
		Object relAnchor) {
		// relAnchor must be an Edge for edge labels and a node for node labels, matching Pairing
		// types 3 and 2.
		if (l instanceof LabelLayoutInfo) {
			LabelLayoutInfo lli = (LabelLayoutInfo)l;
			
			LabelPlacementModel m =
				lli.getModel();
			Edge e = (Edge)relAnchor;
			BendList b =
				graph.edgeBends(e);
			NodeBounds s =
				graph.nodeBounds(e.source());
			NodeBounds t =
				graph.nodeBounds(e.target());
			Outline o =
				new Outline(
				l.getShape());
			o.shift(x, y);
			lli.setParameter(
				m.getParameter(
				o,
				b, s, t));
			if(Nodes.halt) 
				;
			else
				return;
		}
		
		// normal primary label
		if (l instanceof NodeLabel2) {
			NodeLabel2 nl = (NodeLabel2)l;
			Outline o = new Outline(l.getShape());
			o.shift(x, y);
			nl.setParameter(
				nl.getModel().getParameter(
				o,
				graph.nodeBounds(relAnchor)));
		} 
	}
	
	//////////
	
	private Box2 labelBounds(
		Anchor l,
		Object relAnchor) {
		
		// Edge label boxes depend on the edge's bends, both end nodes' bounds and the label's
		// distance; node label boxes on the node bounds and current parameter; any other anchor
		// gives null.
		if (l instanceof LabelLayoutInfo) {
			LabelLayoutInfo lli = (LabelLayoutInfo)l;
			Edge e = (Edge)relAnchor;
			Outline o = lli.getModel().getLabelBox(
				lli.getInfo().getSize(),
				graph.edgeBends(e),
				graph.nodeBounds(e.source()),
				graph.nodeBounds(e.target()),
				lli.getDistance());
			return o.getBounds();
		}
		
		// normal primary label
		if (l instanceof NodeLabel2) {
			NodeLabel2 nl = (NodeLabel2)l;
			Node3 n = (Node3) relAnchor;
			Outline o = nl.getModel().getLabelBox(
				nl.getInfo().getSize(),
				graph.nodeBounds(n),
				nl.getParameter());
			return o.getBounds();
		}
		return null;
	}
	
	// current label box of an indirect candidate, null otherwise
	private Outline labelRegionOf(Pairing p) {
		// Non-indirect pairings get null and have no outline to rasterize.
		if (!p.isIndirect())
			return null;
		
		if (p.l1 instanceof LabelLayoutInfo) {
			LabelLayoutInfo lli = (LabelLayoutInfo)p.l1;
			Edge e = (Edge)p.l2;
			Size size = lli.getInfo().getSize();
			return lli.getModel().getLabelBox(
				size,
				graph.edgeBends(e),
				graph.nodeBounds(e.source()),
				graph.nodeBounds(e.target()),
				lli.getDistance());
		}
		
		if (p.l1 instanceof NodeLabel2) {
			NodeLabel2 nl = (NodeLabel2)p.l1;
			Node3 n = (Node3)p.l2;
			Size size = nl.getInfo().getSize();
			return nl.getModel().getLabelBox(
				size,
				graph.nodeBounds(n),
				nl.getParameter());
		}
		return null;
	}
	
	
	//	// create region to test label collisions
	private BitRegion gridRegion(Box2 b) {
		
		// Cell range of one box with a 2 cell border; x 20 and width 25 with gridSize 15 cover
		// cells 1 to 3, so the region spans -1 to 5.
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		double w = b.getWidth();
		double h = b.getHeight();
		double x = b.getOriginX();
		double y = b.getOriginY();
		
		minX = Math.min((int)Math.floor(x / gridSize), minX);
		minY = Math.min((int)Math.floor(y / gridSize), minY);
		maxX = Math.max((int)Math.floor((x + w) / gridSize), maxX);
		maxY = Math.max((int)Math.floor((y + h) / gridSize), maxY);
		
		// add borders
		minX -= 2;
		minY -= 2;
		maxX += 2;
		maxY += 2;
		
		BitRegion g = new BitRegion(minX,
			minY,
			maxX - minX,
			maxY - minY);
		
		
		// Fills every covered cell, passing the last covered cell plus one as the end.
		g.setSpan((int)Math.floor(x / gridSize),
			(int)Math.floor(y / gridSize),
			1 + (int)Math.floor((x + w) / gridSize),
			1 + (int)Math.floor((y + h) / gridSize));
		
		return g;
	}
	
	private BitRegion gridRegionOf(ChainList c) {
		boolean halt = Nodes.halt;
		// Extents start inverted so the first box sets them; the region must enclose every
		// conflict before any is marked.
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		Rectangle2D.Double r = new Rectangle2D.Double();
		Cursor2 cursor = c.newCursor();
		while (cursor.hasCurrent()) {
			
			Box2 b = ((Pairing)cursor.current()).getBounds();
			r.setFrame(b.getOriginX(),
				b.getOriginY(),
				b.getWidth(),
				b.getHeight());
			minX = Math.min((int)Math.floor(
				r.x / gridSize), minX);
			minY = Math.min((int)Math.floor(
				r.y / gridSize), minY);
			maxX = Math.max(
				(int)Math.floor((r.x + r.width) / gridSize), maxX);
			maxY = Math.max(
				(int)Math.floor((r.y + r.height) / gridSize),
				maxY);
			
			cursor.advance();
				if(halt) 
					break;
		}
		//	add borders
		minX -= 2;
		minY -= 2;
		maxX += 2;
		maxY += 2;
		
		// Created once from the combined extents of the first pass; the second pass below only
		// marks cells.
		BitRegion g = new BitRegion(minX,
			minY,
			maxX - minX,
			maxY - minY);
		
		Cursor2 cursor2 = c.newCursor();
		while (cursor2.hasCurrent()) {
			
			Pairing p = (Pairing)cursor2.current();
			
			// Segments are marked as rasterized lines, nodes as filled boxes, and labels as the
			// traced sides of their current outline.
			if (p.type == 1) {
				// draw line
				markSegment(g,
				(LineSegment)p.l1,
				gridSize);
				if(halt) 
					markPath(g,
					labelRegionOf(p),
					gridSize);
			} else if (p.type == 0) { // include nodes
				markBounds(g,
						   p.getBounds(),
						   gridSize);
				if(halt) 
					markPath(g,
					labelRegionOf(p),
					gridSize);
			} else {
				markPath(g,
				labelRegionOf(p),
				gridSize);
			}
			
			cursor2.advance();
				if(halt) 
					break;
		}
		return g;
	}
	
	// // // // // outline to grid // // 

	static void markPath(BitRegion reg, Outline o, double gridSize) {
		// Rasterizes the outline into its own region with toGrid, then merges those cells into
		// reg.
		reg.unionWith(toGrid(o, gridSize));
	}

	/**
	 * Returns a new region sized to the outline's bounds plus a 2 cell margin, with the cells
	 * crossed by the outline's sides marked before computeRowExtents is called.
	 */
	static BitRegion toGrid(Outline o, double gridSize) {
		boolean halt = Nodes.halt;
		
		// get bounding box, then mark the 4 sides
		Box2 b = o.getBounds();
		int minx;
		int miny;
		int maxx;
		int maxy;
		
		// two cells of margin on each side
		minx = (int)(Math.floor(b.originX / gridSize) - 2);
		miny = (int)(Math.floor(b.originY / gridSize) - 2);
		maxx = (int)(Math.floor((b.originX + b.width) / gridSize) + 2);
		maxy = (int)(Math.floor((b.originY + b.height) / gridSize) + 2);
		
		BitRegion reg = new BitRegion(
			minx,
			miny,
			maxx - minx,
			maxy - miny);
		
		// Corners are joined 0-1, 1-2, 2-3 and 3-0, so rotated or sheared outlines are traced
		// along their own sides rather than their bounding box.
		Point2[] corners =
			Outline.corners(o);
		
		markLine(reg, corners[0], corners[1], gridSize);
		markLine(reg, corners[1], corners[2], gridSize);
		markLine(reg, corners[2], corners[3], gridSize);
		markLine(reg, corners[3], corners[0], gridSize);
		reg.computeRowExtents();
		
		if (halt) {
			Graph.toggle = ! Graph.toggle;
		}
		return reg;
	}
	
	/**
	 * Fills all cells covered by the box, unlike markPath which marks only the sides of an
	 * outline.
	 */
	static void markBounds(BitRegion reg, Box2 b, double gridSize) {
		Rectangle2D.Double r = new Rectangle2D.Double();
		
		r.setFrame(b.getOriginX(),
			b.getOriginY(),
			b.getWidth(),
			b.getHeight());
		reg.setSpan((int)Math.floor(r.x
			/ gridSize),
			(int)Math.floor(r.y
			/ gridSize),
			1 + (int)Math.floor((r.x
			+ r.width) / gridSize),
			1 + (int)Math.floor((r.y
			+ r.height) / gridSize));
	}
	
	
	// // // //  floating point to gridcoordinates // // // ///
	
	// marks outline segment on grid -> changes bits to one
	static void markSegment(final BitRegion reg, LineSegment s, double gridSize) {
		markLine(reg, s.getStart(), s.getEnd(), gridSize);
	}
	
	/**
	 * Marks the grid cells the segment from a to b passes through, choosing a vertical span, a
	 * horizontal span or a stepwise walk along the longer axis.
	 */
	static void markLine(final BitRegion reg, Point2 a, Point2 b, double gridSize) {
		boolean halt = Nodes.halt;
		
		// local aliases
		double xa = a.x;
		double ya = a.y;
		double xb = b.x;
		double yb = b.y;
		
		double dx = xb - xa;
		double dy = yb - ya;
		
		// dxx and dyy are the tolerances below which a coordinate difference counts as zero.
		double dxx = 0.1; // epsilon
		double dyy = 0.1;
		
		
		
		// Divides by 10 once per decimal digit of 1 + round(gridSize): gridSize 15 gives c = 16,
		// two steps, 0.001; the cap below then makes it 1e-5, so the result is never above 1e-5.
		if (gridSize > 1.0) {
			int c = 1 + (int)Math.rint(gridSize);
			while (c > 0) {
				dxx = dxx / 10;
				c = c / 10;
				if(halt) 
					break;
			}
		}
		
		dxx = Math.min(dxx, 1.0e-5); // at most 1e-5
		
		if (gridSize > 1.0) {
			int c = 1 + (int)Math.rint(gridSize);
			while (c > 0) {
				dyy = dyy / 10;
				c = c / 10;
				if(halt) 
					break;
			}
		}
		
		dyy = Math.min(dyy, 1.0e-5); // at most 1e-5
		
		// grid cells of start and end point
		int this_gx = (int)Math.floor(xa / gridSize);
		int this_gy = (int)Math.floor(ya / gridSize);
		
		int next_gx = (int)Math.floor(xb / gridSize);
		int next_gy = (int)Math.floor(yb / gridSize);
		
		int dhx = next_gx - this_gx;
		int dhy = next_gy - this_gy;
		
		// A shared column or a nearly vertical run fills the cells in this_gx between both
		// endpoint rows, inclusive; the next branch does the same for a shared row.
		if ((dhx == 0) || (Math.abs(dx) < dxx)) {
			// same column -> vertical span
			reg.setSpan(this_gx,
				Math.min(this_gy,
				next_gy),
				this_gx + 1,
				Math.max(this_gy,
				next_gy) + 1);
		} else if ((dhy == 0) || (Math.abs(dy) < dyy)) {
			// same row -> horizontal span
			reg.setSpan(Math.min(this_gx,
				next_gx),
				this_gy,
				Math.max(this_gx,
				next_gx) + 1,
				this_gy + 1);
		} else if (Math.abs(dx) > Math.abs(dy)) {
			// walk along x, starting at the smaller grid column
			double slope = dy / dx;
			// Walks along x from the lower-numbered column, here starting at b; da is y at the
			// current step and db the y one step on, and both cells are marked when they fall in
			// different rows.
			if (this_gx > next_gx) {
				double da = yb;
				// The bracketed factor is 1, since next_gx is floor(xb / gridSize), so db starts
				// at yb + slope and then advances by gridSize * slope per column.
				double db = (Math.floor(xb / gridSize) + 1.0 - next_gx) * slope + yb;
				double step = gridSize * slope;
				
				for (int i = next_gx; i < this_gx; i++) {
					int yt = (int)Math.floor(
						da / gridSize);
					int ytt = (int)Math.floor(
						db / gridSize);
					reg.setPixel(i,
						yt,
						true);
					if (yt != ytt && i < this_gx) // different boundaries ? mark both
						reg.setPixel(i,
						ytt,
						true);
					da = db;
					db += step;
				}
				
				// mark last cell
				int yt = (int)Math.floor(
					da / gridSize);
				// The loop stops before this_gx, so the final column and the cell of endpoint a
				// are marked here.
				reg.setPixel(this_gx,
					yt,
					true);
				if (yt != this_gy)
					reg.setPixel(this_gx,
					this_gy,
					true);
			} else {
				double da = ya;
				double db = (Math.floor(xa / gridSize) + 1.0 - this_gx) * slope + ya;
				double step = gridSize * slope;
				
				// Same walk, starting from a's column and moving towards b's.
				for (int i = this_gx; i < next_gx; i++) {
					int yt = (int)Math.floor(
						da / gridSize);
					int ytt = (int)Math.floor(
						db / gridSize);
					reg.setPixel(i,
						yt,
						true);
					if (yt != ytt) // different boundaries ? mark both
						reg.setPixel(i,
						ytt,
						true);
					da = db;
					db += step;
				}
				
				// mark last cell
				int yt = (int)Math.floor(
					da / gridSize);
				// Marks the final column and the cell of endpoint b.
				reg.setPixel(next_gx,
					yt,
					true);
				if (yt != next_gy)
					reg.setPixel(next_gx,
					next_gy,
					true);
			}
		} else {
			// walk along y, starting at the smaller grid row
			double slope = dx / dy;
			// Steep segment: the same walk with x and y swapped, stepping through rows from the
			// lower-numbered one.
			if (this_gy > next_gy) {
				double da = xb;
				double db = (Math.floor(yb / gridSize) + 1.0 - next_gy) * slope + xb;
				double step = gridSize * slope;
				
				for (int i = next_gy; i < this_gy; i++) {
					int xt = (int)Math.floor(
						da / gridSize);
					int xtt = (int)Math.floor(
						db / gridSize);
					reg.setPixel(xt,
						i,
						true);
					if (xt != xtt) // different boundaries, mark both
						reg.setPixel(xtt,
						i,
						true);
					da = db;
					db += step;
				}
				
				// mark last cell
				int xt = (int)Math.floor(
					da / gridSize);
				// Marks the final row and the cell of endpoint a.
				reg.setPixel(xt,
					this_gy,
					true);
				if (xt != this_gx)
					reg.setPixel(this_gx,
					this_gy,
					true);
			} else {
				// Walk from a's row towards b's row.
				double da = xa;
				double db = (Math.floor(ya / gridSize) + 1.0 - this_gy) * slope + xa;
				double step = gridSize * slope;
				
				for (int i = this_gy; i < next_gy; i++) {
					int xt = (int)Math.floor(
						da / gridSize);
					int xtt = (int)Math.floor(
						db / gridSize);
					reg.setPixel(xt,
						i,
						true);
					if (xt != xtt) // different boundaries, mark both
						reg.setPixel(xtt,
						i,
						true);
					da = db;
					db += step;
				}
				
				// mark last cell
				int xt = (int)Math.floor(
					da / gridSize);
				// Marks the final row and the cell of endpoint b.
				reg.setPixel(xt,
					next_gy,
					true);
				if (xt != next_gx)
					reg.setPixel(next_gx,
					next_gy,
					true);
			}
		}
		// When Graph.toggle is set, Nodes.halt is overwritten with the inverse of the value read
		// on entry, which later methods read as their halt flag.
		if (Graph.toggle) {
			Nodes.halt = ! halt;
		}
	}
}
