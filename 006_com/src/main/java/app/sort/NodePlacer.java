package app.sort;

import app.geom.Bounds;
import app.layout3.Bend;
import app.layout3.BendIterator;
import app.layout3.BendList;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.layout3.Group;
import app.layout3.NodeRealizer;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.tree.GraphEditorHelper;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the nodes and bends inside the drawing of a node item in place when its
 * edge and row items are reparented, moved, resized or inserted.
 */
public class NodePlacer{
	
	/** Flag specifying whether all bends inside an area are collected, or only the bends
	 * of edges whose both end nodes were collected. This is turned on as default behavior.
	 */
	private boolean autoAdjust = true;
		
	/**
	 * Gets the graph that contains the drawing of the given node item.
	 * @return the graph of the drawing or null
	 * if the node doesn't have a drawing (node item was not materialized)
	 */
	private Graph findGraph(NodeItem peer){
		Node3 n = peer.getDrawing();
		return n  == null ? null : (Graph)n.getGraph();
	}

	/**
	 * Returns if the group of a node item is suspended or not. 
	 * @return the state of the group if the peer has one, or false.
	 */
	private boolean isSuspended(NodeItem peer){
		app.tree.Group dg = peer.asGroup();
		return dg!=null && dg.isSuspended();
	}
	
	/**
	 * Sets the suspended state of the group of a node item.
	 * @param suspended the new suspended state
	 */
	private void setSuspended(NodeItem peer,boolean suspended){
		app.tree.Group dg = peer.asGroup();
		if(dg!=null) dg.setSuspended(suspended);
	}
	
	/**
	 * Batch translation of Elements and Bends.
	 * 
	 */
	public void translateElements(final Graph g, final ElementList elems, final BendList bends, 
			double dx, double dy){
		// dx and dy apply alike to every node realizer and bend; bends move through moveTo.
		if(!elems.isEmpty()){
			for(NodeCursor nc=elems.cursor();nc.hasCurrent();nc.advance()){
				g.getNodeRealizer(nc.node()).translate(dx,dy);
			}
		}
		if(!bends.isEmpty()){
			for(BendIterator bi=bends.bendCursor();bi.hasCurrent();bi.advance()){
				Bend b = bi.bend();
				b.moveTo(b.getX()+dx, b.getY() + dy);
			}
		}
	}
	
	/**
	 * Collects the nodes of a drawing whose centers lie inside a bounding rectangle.
	 * A group node with children is collected if all its children were collected.
	 * @param drawing the Node corresponding to a graph
	 * @param r the bounds rectangle
	 * @param c the Collection which will be populated with collected elements.
	 */
	public void collectInside(Node3 drawing, Rectangle2D r, Collection c){
		Graph g = drawing==null ? null : (Graph)drawing.getGraph();
		GraphEditorHelper gi = g==null?null:GraphEditorHelper.forGraph(g);
		if(gi!=null && r!=null && c!=null) collectChildrenInside(gi,drawing,r,c);
	}
	
	/**
	 * Collects the bends of all edges that lie inside the given rectangle.
	 * @param g the graph
	 * @param r the rectangle
	 * @param c the collection that will be populated
	 */
	public void collectNodesInside(Graph g, Rectangle2D r, Collection c){
		// Any null argument makes this a no-op. Each bend is tested at its own point.
		if(g!=null && r!=null && c!=null){
			for(EdgeCursor ec = g.edges();ec.hasCurrent();ec.advance()){
				for(BendIterator bi = g.getEdgeRealizer(ec.edge()).bends();bi.hasCurrent();bi.advance()){
					Bend b = bi.bend();
					if(r.contains(b.getX(),b.getY())) c.add(b);
				}
			}
		}
	}
	
	/**
	 * Collects nodes and bends inside a bounding rectangle.
	 * It will populate the given collections <code>elements</code> and <code>bends</code> with the
	 * collected nodes and bends. If auto adjust is enabled all bends inside the rectangle are
	 * collected, otherwise only the bends of edges whose both ends were collected.
	 * @param drawing the Node corresponding to a graph
	 * @param r the bounds rectangle
	 * @param elements the Collection which will be populated with collected elements.
	 * @param bends the Collection which will be populated with collected bends
	 */
	private void collectInsideAndEdges(Node3 drawing, Rectangle2D r, Collection elements, Collection bends){
		// Nodes are collected first because the non-auto branch filters edges by everything now in
		// elements, including entries from earlier calls.
		collectInside(drawing,r,elements);
		Graph g = drawing==null ? null : (Graph)drawing.getGraph();
		// With auto adjust on, bends are taken from every edge by position alone, whatever its end
		// nodes.
		if(getAutoAdjust()){
			collectNodesInside(g,r,bends);
			return;
		}
		if(g!=null && r!=null && elements!=null && bends!=null){
			Set cof = new HashSet(elements);
			for(EdgeCursor ec = g.edges();ec.hasCurrent();ec.advance()){
				Edge e  = ec.edge();
				// Both ends must be collected; an edge leaving the region keeps its bends where
				// they are.
				if(cof.contains(e.source()) && cof.contains(e.target())){
					for(BendIterator bi = g.getEdgeRealizer(e).bends();bi.hasCurrent();bi.advance()){
						Bend b = bi.bend();
						if(r.contains(b.getX(),b.getY())) bends.add(b);
					}
				}
			}
		}
	}
	
	/**
	 * Collects recursively the nodes from a graph inside a given rectangle.
	 * @param gi the helper class for this graph
	 * @param drawing the drawing node. It mustn't be null.
	 * @param r the rectangle to collect elements into
	 * @param c the collection that will be populated. A group node whose children were all
	 * collected will be populated as well.
	 */
	private void collectChildrenInside(GraphEditorHelper gi, Node3 drawing, Rectangle2D r,Collection c){
		// Direct children of drawing are tested by realizer center. A group node with at least one
		// child is recursed into instead and is never tested by its own center.
		Graph g = (Graph)drawing.getGraph();
		for(NodeCursor nc = gi.getChildren(drawing);nc.hasCurrent();nc.advance()){
			Node3 n = nc.node();
			if(gi.isGroupNode(n)){
				NodeCursor childn = gi.getChildren(n);
				if(childn.hasCurrent()){
					// we have groupnode
					Set children = new LinkedHashSet();
					// Descendants go into a separate ordered set first so the group can be judged
					// before anything is added to c.
					collectChildrenInside(gi,n,r,children);
					boolean childless = true;
					// The loop stops at the first direct child that was not collected. A direct
					// child that is itself a group is in the set only if its own children all
					// were.
					for(;childn.hasCurrent();childn.advance()){
					    childless = children.contains(childn.node());
					    if(!childless) break;
					}
					// The group is added before its descendants, and the descendants are added
					// whether or not the group was.
					if(childless){c.add(n);}
					c.addAll(children);
                    continue;
				}
			}
			// Plain nodes and childless groups are collected when their center lies in r.
			// Rectangle2D.contains treats the right and bottom edges as outside.
			NodeRealizer nr = g.getNodeRealizer(n);
			if(r.contains(nr.getCenterX(),nr.getCenterY())){
				c.add(n);
			}
		}
	}
	
	/**
	 * Change <code>item</code>'s parent to <code>parent</code> and auto-adjust the layout.
	 * @param item the edge item to reparent
	 * @param parent the new parent
	 */
	public void setEdgeEnd(EdgeItem item, EdgeParent parent){
		NodeItem peer = NodeItem.of(item);
		Graph g = findGraph(peer);
		// An item without a drawing only needs its parent changed. The suspended state is lifted
		// for the call and restored even if setParent throws.
		if(g == null){
			//if item is not materialized just set the new parent
			boolean suspended = isSuspended(peer);
			if(suspended) setSuspended(peer,false);
			try{item.setParent(parent);}finally{if(suspended) setSuspended(peer,true);}
		}
		else{
			NodeRealizer copy;
			// All drawing changes below fire inside one change bracket on the graph.
			g.beginChange();
			try{
				Node3 n = peer.getDrawing();
				g.fireNodesChanged(new ElementList(n).cursor());
				// A Group realizer delegates to its owner. A different owner gets the equivalent
				// item and parent, found by index path in its own hierarchy.
				if(peer==(copy= getCellOwner(g,n))){
					//just auto adjust
					moveEdgeEnds(peer,item, parent);
				}
				//otherwise adjust the matching item of the owner
				else if(copy instanceof NodeItem){
					// Both lookups share the list and each clears it first. Java evaluates the
					// arguments left to right, so the item is resolved before the parent.
					ArrayList al = new ArrayList();
					moveEdgeEnds((NodeItem)copy,findEdgeInChainList(item,(NodeItem)copy,al),resolveEndInChain(parent,(NodeItem)copy,al));
				}
			}finally{g.endChange();}
		}
	}
	
	/**
	 * Reparents an edge item of a materialized peer and moves the drawing to follow the old and
	 * new places, then the area below the placeholder if its height changed.
	 */
	private void moveEdgeEnds(NodeItem peer, EdgeItem item, EdgeParent parent){
		boolean suspended = isSuspended(peer);
		if(suspended) setSuspended(peer,false);
		try{
			ElementList els = new ElementList();
			BendList bends = new BendList();

			// Both collections are taken before setParent, while item bounds and placeholder
			// height still describe the old layout.
			Rectangle2D r1 = item.getBounds();
			//collect the elements inside the moved item
			collectInsideAndEdges(peer.getDrawing(),r1,els, bends);
			double placeHolderHeight = peer.getPlaceholderHeight();

			ElementList secondTreeEls = new ElementList();
			BendList secondTreeBends = new BendList();
			// This region runs from the current placeholder height down to the peer's bottom.
			collectInsideAndEdges(peer.getDrawing(),
					new Rectangle2D.Double(peer.getX(),peer.getY()+placeHolderHeight,peer.getWidth(),peer.getHeight()-placeHolderHeight),
					secondTreeEls,secondTreeBends);

			EdgeParent oldParent = item.getParent();
			EdgeParent newParent = parent;

			double oldParentWidth=0;
			boolean oldWasFixedEdge=false;
			if(oldParent instanceof EdgeItem){
				EdgeItem ei= (EdgeItem)oldParent;
				oldParentWidth = ei.getExtent();
				// A parent with a single column counts as fixed; this is tested before the item
				// leaves it.
				oldWasFixedEdge= ei.getColumnCount() == 1;
			}

			double newParentWidth = 0;
			if(newParent instanceof EdgeItem){
				EdgeItem ei= (EdgeItem)newParent;
				newParentWidth = ei.getExtent();
			}
			double oldWidth = item.getExtent();
			item.setParent(parent);
			double newWidth = item.getExtent();

			double newPos = 0;
			// newPos is how far the old side closes up: the item's old width under a group, or how
			// much an old edge parent shrank, e.g. 120 before and 80 after gives 40.
			if(oldParent instanceof GroupItem) newPos = oldWidth;
			else if(oldParent instanceof EdgeItem) newPos = oldParentWidth - ((EdgeItem)oldParent).getExtent();

			double newNewPos=0;
			boolean newWasFixedEdge = false;
			// newNewPos is how far the new side opens: the item's width under a group, or the new
			// parent's growth, e.g. 60 to 100 gives 40. A new parent with one column after the
			// move counts as fixed.
			if(newParent instanceof GroupItem) {
				double newParentWidthAfter = newWidth;
				newNewPos = newParentWidthAfter;
			}
			else if(newParent instanceof EdgeItem){
				EdgeItem ei = (EdgeItem)newParent;
				double newParentWidthAfter = ei.getExtent();
				newNewPos = newParentWidthAfter - newParentWidth;
				newWasFixedEdge = ei.getColumnCount() == 1;
			}

			layoutSegments(peer,
					els,bends,newParent, newWidth,
					oldWasFixedEdge,newWasFixedEdge,
					newPos,newNewPos,
					item.getBounds(), r1,true);
			// then check if placeholder has changed
			double maxY = peer.getPlaceholderHeight();
			// A positive difference pushes the region below the old placeholder down, a negative
			// one pulls it up.
			if(maxY!=placeHolderHeight){
				// push everything else out / pull in
				shiftSegments(peer,secondTreeEls, secondTreeBends, maxY - placeHolderHeight,false);
			}
		}
		finally{
			if(suspended) setSuspended(peer,true);
		}
	}

	/**
	 * Row counterpart of moveEdgeEnds on the other axis, using the placeholder width and the
	 * region to its right.
	 */
	private void moveNodeEnds(NodeItem peer, RowItem item, LayoutNode newParent){
		boolean suspended = isSuspended(peer);
		if(suspended) setSuspended(peer,false);
		try{
			ElementList els = new ElementList();
			BendList bends = new BendList();

			Rectangle2D r1 = item.getBounds();
			//collect the elements inside the moved item
			collectInsideAndEdges(peer.getDrawing(),r1,els, bends);
			double placeHolderWidth = peer.getPlaceholderWidth();

			ElementList secondTreeEls = new ElementList();
			BendList secondTreeBends = new BendList();
			collectInsideAndEdges(peer.getDrawing(),
					new Rectangle2D.Double(peer.getX()+placeHolderWidth,peer.getY(),peer.getWidth()-placeHolderWidth,peer.getHeight()),
					secondTreeEls,secondTreeBends);

			LayoutNode oldParent = item.getParent();
			LayoutNode newParent2 = newParent;

			double oldParentHeight=0;
			boolean oldWasFixedRow=false;
			if(oldParent instanceof RowItem){
				RowItem ei= (RowItem)oldParent;
				oldParentHeight = ei.getExtent();
				oldWasFixedRow= ei.getRowCount() == 1;
			}

			double newParentHeight = 0;
			if(newParent2 instanceof RowItem){
				RowItem ei= (RowItem)newParent2;
				newParentHeight = ei.getExtent();
			}
			double oldHeight = item.getExtent();
			item.setParent(newParent2);
			double newHeight = item.getExtent();

			double newPos = 0;
			if(oldParent instanceof GroupItem) newPos = oldHeight;
			else if(oldParent instanceof RowItem) newPos = oldParentHeight - ((RowItem)oldParent).getExtent();

			double newNewPos=0;
			boolean newWasFixedRow = false;
			if(newParent2 instanceof GroupItem) {
				double newParentHeightAfter = newHeight;
				newNewPos = newParentHeightAfter;
			}
			else if(newParent2 instanceof RowItem){
				RowItem ei = (RowItem)newParent2;
				double newParentHeightAfter = ei.getExtent();
				newNewPos = newParentHeightAfter - newParentHeight;
				newWasFixedRow = ei.getRowCount() == 1;
			}

			layoutSegments(peer,
					els,bends,newParent2, newHeight,
					oldWasFixedRow,newWasFixedRow,
					newPos,newNewPos,
					item.getBounds(), r1,false);
			// then check if placeholder has changed
			double maxX = peer.getPlaceholderWidth();
			if(maxX!=placeHolderWidth){
				// push everything else out / pull in
				shiftSegments(peer,secondTreeEls, secondTreeBends, maxX - placeHolderWidth,true);
			}
		}
		finally{
			if(suspended) setSuspended(peer,true);
		}
	}

	/**
	 * Moves the elements affected by moving an item to a new parent along the given axis.
	 */
	private void layoutSegments(NodeItem peer,
								ElementList elements, BendList bends,Object parent, double newSize,
								boolean startFixed,boolean endFixed,
								double horizontalPlaceHolderOldX1,double horizontalPlaceHolderNewX1,
								Rectangle2D startAdjust,Rectangle2D endAdjust, boolean horizontal){

		// startAdjust is the item's bounds after the move and endAdjust its bounds before, so x1 -
		// x2 is how far its collected contents travel. x1 > x2 means the item moved toward the
		// trailing side.
		double x1 = getLeadingCoord(startAdjust,horizontal);
		double x2 = getLeadingCoord(endAdjust,horizontal);
		double firstEdgeMaxX=getTrailingCoord(startAdjust,horizontal);
		double secondEdgeMaxX=getTrailingCoord(endAdjust,horizontal);

		double peerMaxX= getCellTrailing(peer,horizontal);

		// The two fixed flags pick one of four cases. endFixed is only true when the new parent is
		// an EdgeItem or RowItem, which is what lets toBounds cast parent.
		if(startFixed){
			if(endFixed){
				// center is the new parent's trailing coordinate less the width the move added to
				// it.
				double center = getTrailingCoord(toBounds(parent,horizontal),horizontal)-horizontalPlaceHolderNewX1;
				if(x1>x2){
					ElementList secondTreeEls = new ElementList();
					BendList secondTreeBends = new BendList();
					addSegmentBounds(peer,center, peerMaxX-center,secondTreeEls, secondTreeBends,horizontal);
					shiftSegments(peer,secondTreeEls, secondTreeBends, horizontalPlaceHolderNewX1,horizontal);
					// auto adjust
					shiftSegments(peer,elements,bends, x1 - x2,horizontal);
					return;
				}
				//auto adjust
				shiftSegments(peer,elements,bends, x1 - x2,horizontal);
				ElementList secondTreeEls = new ElementList();
				BendList secondTreeBends = new BendList();
				addSegmentBounds(peer,center, peerMaxX-center,secondTreeEls, secondTreeBends,horizontal);
				shiftSegments(peer,secondTreeEls, secondTreeBends, horizontalPlaceHolderNewX1,horizontal);
				return;
			}
			if(x1>x2){
				ElementList secondTreeEls = new ElementList();
				BendList secondTreeBends = new BendList();
				// create space for the shift
				addSegmentBounds(peer,x1, peerMaxX-x1,secondTreeEls, secondTreeBends,horizontal);
				shiftSegments(peer,secondTreeEls,secondTreeBends,newSize,horizontal);
				// auto adjust the last edge
				shiftSegments(peer,elements,bends, x1 - x2,horizontal);
				return;
			}
			ElementList secondTreeEls = new ElementList();
			BendList secondTreeBends = new BendList();
			// create shifting space
			addSegmentBounds(peer,x1, x2-x1,secondTreeEls, secondTreeBends,horizontal);
			// auto adjust the last edge
			shiftSegments(peer,elements,bends, x1 - x2,horizontal);
			// This region is appended to the same lists after the contents moved, so both regions
			// shift together by newSize.
			addSegmentBounds(peer,firstEdgeMaxX, peerMaxX-firstEdgeMaxX,secondTreeEls, secondTreeBends,horizontal);

			shiftSegments(peer,secondTreeEls, secondTreeBends, newSize,horizontal);
			return;
		}
		if(endFixed){
			double center = getTrailingCoord(toBounds(parent,horizontal),horizontal)-horizontalPlaceHolderNewX1;

			if(x1>x2){
				ElementList secondTreeEls = new ElementList();
				BendList secondTreeBends = new BendList();

				addSegmentBounds(peer,secondEdgeMaxX, center-secondEdgeMaxX+horizontalPlaceHolderOldX1,secondTreeEls,secondTreeBends,horizontal);
				shiftSegments(peer,secondTreeEls, secondTreeBends, -horizontalPlaceHolderOldX1,horizontal);
				// create shifting space
				secondTreeEls.clear();
				addSegmentBounds(peer, center+horizontalPlaceHolderOldX1, peerMaxX-center,secondTreeEls, secondTreeBends,horizontal);
				// move the end part to its new position
				shiftSegments(peer,secondTreeEls, secondTreeBends, horizontalPlaceHolderNewX1-horizontalPlaceHolderOldX1,horizontal);
				// auto adjust
				shiftSegments(peer,elements,bends, x1 - x2,horizontal);
				return;
			}

			ElementList secondTreeEls = new ElementList();
			BendList secondTreeBends = new BendList();
			addSegmentBounds(peer,center, x2-center,secondTreeEls,secondTreeBends,horizontal);
			shiftSegments(peer,secondTreeEls, secondTreeBends, horizontalPlaceHolderNewX1,horizontal);
			// auto adjust
			shiftSegments(peer,elements,bends, x1 - x2,horizontal);

			// finally move the end part to its new position
			secondTreeEls.clear();
			addSegmentBounds(peer, secondEdgeMaxX, peerMaxX+horizontalPlaceHolderOldX1-horizontalPlaceHolderNewX1-secondEdgeMaxX,secondTreeEls, secondTreeBends,horizontal);
			shiftSegments(peer,secondTreeEls, secondTreeBends, horizontalPlaceHolderNewX1-horizontalPlaceHolderOldX1,horizontal);
			return;
		}
		// both are moving:
		if(x1>x2){
			ElementList secondTreeEls = new ElementList();
			BendList secondTreeBends = new BendList();
			addSegmentBounds(peer,secondEdgeMaxX, firstEdgeMaxX-secondEdgeMaxX,secondTreeEls, secondTreeBends,horizontal);
			// auto adjust
			shiftSegments(peer,elements,bends, x1 - x2,horizontal);
			// move the segments
			shiftSegments(peer,secondTreeEls,secondTreeBends, -newSize,horizontal);
			return;
		}
		ElementList secondTreeEls = new ElementList();
		BendList secondTreeBends = new BendList();
		addSegmentBounds(peer,x1, x2-x1,secondTreeEls, secondTreeBends,horizontal);
		// move the pivot segment
		shiftSegments(peer,secondTreeEls, secondTreeBends, newSize,horizontal);
		// finally auto adjust
		shiftSegments(peer,elements,bends, x1 - x2,horizontal);

	}
	
	/**
	 * Returns either the X or Y coordinate according to the horizontal flag.
	 */
	private static double getLeadingCoord(Rectangle2D rect,boolean horizontal){
		if(horizontal) return rect.getX();
		else return rect.getY();
	}

	/**
	 * Returns either the Right or Bottom coordinate of rect according to the horizontal flag.
	 */
	private static double getTrailingCoord(Rectangle2D rect,boolean horizontal){
		if(horizontal) return rect.getMaxX();
		else return rect.getMaxY();
	}

	/**
	 * Returns the Right or Bottom coordinate of the peer node, depending on the
	 * horizontal flag.
	 */
	private static double getCellTrailing(NodeRealizer peer, boolean horizontal){
		if(horizontal) return peer.getX()+peer.getWidth();
		else return peer.getY()+peer.getHeight();
	}

	/**
	 * Returns the bounds of the given edge or row item.
	 */
	private static Rectangle2D toBounds(Object edgeOrRowItem, boolean horizontal){
		if(horizontal) return ((EdgeItem)edgeOrRowItem).getBounds();
		else return ((RowItem)edgeOrRowItem).getBounds();
	}

	/**
	 * Depending on horizontal creates a bounding box starting at (from,peer.y) and having the given width
	 * or starting at (peer.x,from) and having the given height. It then collects elements and bends into the
	 * corresponding collections.
	 */
	private void addSegmentBounds(NodeItem peer,double from,double width,ElementList toMove, BendList toAdjust,boolean horizontal){
		if(horizontal){
			Rectangle2D r = new Rectangle2D.Double(from,peer.getY(),width,peer.getHeight());
			collectInsideAndEdges(peer.getDrawing(),r,toMove,toAdjust);
			return;
		}
		Rectangle2D r = new Rectangle2D.Double(peer.getX(),from,peer.getWidth(),width);
		collectInsideAndEdges(peer.getDrawing(),r,toMove,toAdjust);
	}

	/**
	 * Moves the given nodes and bends by shift along one axis. Requires the peer's drawing to
	 * belong to a graph.
	 */
	private void shiftSegments(NodeItem peer, final ElementList toMove, final BendList toAdjust,double shift, boolean horinontal){
		final BendList toShiftBends = new BendList();
		final Graph g = findGraph(peer);
		g.beginChange();
		try{
			g.fireNodesChanged(toMove.cursor());
			// collect the affected edges and remember their current realizers
			Set bs = new HashSet();

			final EdgeList el = new EdgeList();
			Map m = new HashMap();
			// The null key is seeded so that a bend without an edge counts as already seen and
			// adds nothing to the edge list.
			m.put(null,null);
			for(BendIterator bi = toAdjust.bendCursor();bi.hasCurrent();bi.advance()){
				Bend b = bi.bend();
				bs.add(b);
				Edge e = b.getEdge();
				// Each edge is listed once, however many of its bends were collected, and its
				// realizer is remembered before the change event.
				if(!m.containsKey(e)){
					m.put(e,g.getEdgeRealizer(e));
					el.add(e);
				}
			}
			// After the event an edge may report a different realizer, so collected bends are
			// matched by position: bend i of the remembered realizer selects bend i of the current
			// one.
			g.fireEdgesChanged(el.edgeCursor());
			// now we have their realizer in a map and in a list
			for(EdgeCursor ec = el.edgeCursor();ec.hasCurrent();ec.advance()){
				Edge e = ec.edge();
				EdgeRealizer oldEr = (EdgeRealizer)m.get(e);
				BendIterator mbi = g.getEdgeRealizer(e).bends();
				// Both bend sequences advance together and stop at the shorter one; later bends
				// are not shifted.
				for(BendIterator bi =oldEr.bends();bi.hasCurrent() && mbi.hasCurrent();bi.advance()){
					Bend b = bi.bend();
					if(bs.contains(b)) toShiftBends.add(mbi.bend());
					mbi.advance();
				}
			}
		}finally{g.endChange();}

		//finally move affected elements
		if(horinontal){
			// Translation runs after the change bracket has closed and uses the bends of the
			// current realizers.
			translateElements(g,toMove,toShiftBends, shift,0);
			return;
		}
		translateElements(g, toMove, toShiftBends, 0, shift);
	}

	/**
	 * Change <code>item</code>'s parent to <code>parent</code> and auto-adjust the layout.
	 * @param item the row item to reparent
	 * @param parent the new parent
	 */
	public void setNodeEnd(RowItem item, LayoutNode parent){
		NodeItem peer = NodeItem.of(item);
		Graph g = findGraph(peer);
		if(g == null){
			//if item is not materialized just set the new parent
			boolean suspended = isSuspended(peer);
			if(suspended) setSuspended(peer,false);
			try{item.setParent(parent);}finally{if(suspended) setSuspended(peer,true);}
		}
		else{
			NodeRealizer copy;
			g.beginChange();
			try{
				Node3 n = peer.getDrawing();
				g.fireNodesChanged(new ElementList(n).cursor());
				if(peer==(copy= getCellOwner(g,n))){
					//just auto adjust
					moveNodeEnds(peer,item, parent);
				}
				//otherwise adjust the matching item of the owner
				else if(copy instanceof NodeItem){
					ArrayList al = new ArrayList();
					moveNodeEnds((NodeItem) copy, findNodeInChainList(item, (NodeItem) copy, al), resolveNodeEndInChain(parent, (NodeItem) copy, al));
				}
			}finally{g.endChange();}
		}
	}
	
	/**
	 * Computes the minimum extent the given row item can be resized to.
	 */
	double computeNodeMinSize(RowItem peer){
		// size starts as the slack between extent and position, and each ancestor row narrows it.
		// Example: extent 50, position 10 and no rows or insets give slack 40. A parent with
		// extent 85, position 0, rows of 50 and 30 and insets 5+5 sums 90, less the 40 gives 50,
		// leaving 85-50=35. The result is 50-35=15.
		double size = peer.getExtent()- peer.getPosition();
		LayoutNode oldParent = peer;
		while (oldParent instanceof RowItem){
			RowItem ei;
			ei = (RowItem)oldParent;
			Bounds gi = ei.getInsets();
			double childrenSum = 0;
			for(Iterator it = ei.getRows().iterator();it.hasNext();)childrenSum+=((RowItem)it.next()).getExtent();
			childrenSum+=gi==null?0:gi.top+gi.bottom;
			// For ancestors the item's own slack is taken off the sum, since that part can still
			// shrink.
			if(ei!=peer) childrenSum-=size;
			// The used space is never taken as less than the row's own position.
			childrenSum = Math.max(ei.getPosition(),childrenSum);
			size = Math.min(size, ei.getExtent()-childrenSum);
			// Slack is clamped at zero, so the result never exceeds the item's extent.
			size = Math.max(0,size);
			oldParent = ei.getParent();
		}
		return peer.getExtent()-size;
	}

	/**
	 * Computes the minimum extent the given edge item can be resized to.
	 */
	double computeEdgeMinSize(EdgeItem peer){
		// Same walk as computeNodeMinSize, over columns with left and right insets.
		double size = peer.getExtent()- peer.getPosition();
		EdgeParent oldParent = peer;
		while (oldParent instanceof EdgeItem){
			EdgeItem ei;
			ei = (EdgeItem)oldParent;
			Bounds gi = ei.getInsets();
			double childrenSum = 0;
			for(Iterator it = ei.getColumns().iterator();it.hasNext();)childrenSum+=((EdgeItem)it.next()).getExtent();
			childrenSum+=gi==null?0:gi.left+gi.right;
			if(ei!=peer) childrenSum-=size;
			childrenSum = Math.max(ei.getPosition(),childrenSum);
			size = Math.min(size, ei.getExtent()-childrenSum);
			size = Math.max(0,size);
			oldParent = ei.getParent();
		}
		return peer.getExtent()-size;
	}

	/**
	 * Resizes a row item and moves the affected elements.
	 * @param item the row item to resize
	 * @param size the new size
	 * @param rightOrBottom true to shift everything from the item's leading side, false to shift only what lies behind it
	 * @return false if the size is below the item's minimum size
	 */
	public boolean resizeNodeTo(RowItem item, double size, boolean rightOrBottom){
		NodeItem peer = NodeItem.of(item);
		// The minimum is checked before anything changes, so false leaves items and drawing
		// untouched.
		if(computeNodeMinSize(item)>size)return false;
		Graph g = findGraph(peer);
		NodeRealizer copy;
		if(g == null){
			//if item is not materialized just resize
			resizeNodeInternal(peer,item,size,rightOrBottom);
			return true;
		}
		g.beginChange();
		try{
			Node3 n = peer.getDrawing();
			g.fireNodesChanged(new ElementList(n).cursor());
			if(peer==(copy = getCellOwner(g,n))){
				//just auto adjust
				resizeNodeInternal(peer,item,size,rightOrBottom);
				return true;
			}
			//otherwise resize the matching item of the owner
			if(copy instanceof NodeItem){
				resizeNodeInternal((NodeItem)copy, findNodeInChain(item, (NodeItem)copy),size,rightOrBottom);
				return true;
			}
		}finally{g.endChange();}
		// Reached only when the owner realizer is neither the peer nor a NodeItem, after the
		// change bracket has closed.
		throw new IllegalStateException();
	}

	private void resizeNodeInternal(NodeItem peer,RowItem item,double size, boolean inFront){
		boolean suspended = isSuspended(peer);
		if(suspended) setSuspended(peer,false);
		try{
			// shiftBy may be negative. Example: extent 40 resized to 25 gives -15, and the item
			// and every ancestor row change by that same amount.
			double shiftBy = size - item.getExtent();
			// Bounds are taken before the extents change, so the region is measured from the old
			// layout.
			Rectangle2D r1 = item.getBounds();
			LayoutNode c = item;
			while(c instanceof RowItem){
				RowItem r = (RowItem) c;
				r.setExtent(r.getExtent()+shiftBy);
				c = r.getParent();
			}
			ElementList es = new ElementList();
			// calculate the affected segments
			double y1 = inFront ? r1.getY() : r1.getY()+r1.getHeight();
			BendList bends = new BendList();
			collectInsideAndEdges(peer.getDrawing(),new Rectangle2D.Double(peer.getX(), y1, peer.getWidth(), peer.getHeight()-y1 + peer.getY()), es, bends);
			shiftSegments(peer,es, bends, shiftBy,false);
			boolean visible = peer.isVisible();
			// The peer is hidden while its bounds change, then restored to the visibility it had.
			peer.setVisible(false);
			peer.setBounds(peer.getX(),peer.getY(),peer.getWidth(),peer.getHeight()+shiftBy);
			peer.setVisible(visible);
		}
		finally{
			if(suspended) setSuspended(peer,true);
		}
	}

	/**
	 * Resizes an edge item and moves the affected elements.
	 * @param item the edge item to resize
	 * @param size the new size
	 * @param rightOrBottom true to shift everything from the item's leading side, false to shift only what lies behind it
	 * @return false if the size is below the item's minimum size
	 */
	public boolean resizeEdgeTo(EdgeItem item, double size, boolean rightOrBottom){
		NodeItem peer = NodeItem.of(item);
		if(computeEdgeMinSize(item)>size)return false;
		Graph g = findGraph(peer);
		NodeRealizer copy;
		if(g == null){
			//if item is not materialized just resize
			resizeEdgeInternal(peer,item,size,rightOrBottom);
			return true;
		}
		g.beginChange();
		try{
			Node3 n = peer.getDrawing();
			g.fireNodesChanged(new ElementList(n).cursor());
			if(peer==(copy = getCellOwner(g,n))){
				//just auto adjust
				resizeEdgeInternal(peer,item,size,rightOrBottom);
				return true;
			}
			//otherwise resize the matching item of the owner
			if(copy instanceof NodeItem){
				resizeEdgeInternal((NodeItem)copy, findEdgeInChain(item, (NodeItem)copy),size,rightOrBottom);
				return true;
			}
		}finally{g.endChange();}
		throw new IllegalStateException();
	}

	private void resizeEdgeInternal(NodeItem peer,EdgeItem item,double size, boolean inFront){
		boolean suspended = isSuspended(peer);
		if(suspended) setSuspended(peer,false);
		try{
			// Horizontal counterpart of resizeNodeInternal: columns, the x axis and the peer's
			// width.
			double shiftBy = size - item.getExtent();
			Rectangle2D r1 = item.getBounds();
			EdgeParent c = item;
			while(c instanceof EdgeItem){
				EdgeItem e = (EdgeItem) c;
				e.setExtent(e.getExtent()+shiftBy);
				c = e.getParent();
			}
			ElementList es = new ElementList();
			// calculate the affected segments
			double x1 = inFront ? r1.getX() : r1.getX()+r1.getWidth();
			BendList bends = new BendList();
			collectInsideAndEdges(peer.getDrawing(),new Rectangle2D.Double(x1, peer.getY(),peer.getWidth()-x1 + peer.getX(), peer.getHeight()), es, bends);
			// scale the edge in the given direction
			shiftSegments(peer,es, bends, shiftBy,true);
			boolean visible = peer.isVisible();
			peer.setVisible(false);
			peer.setBounds(peer.getX(),peer.getY(),peer.getWidth()+shiftBy,peer.getHeight());
			peer.setVisible(visible);
		}
		finally{
			if(suspended) setSuspended(peer,true);
		}
	}
	
	/**
	 * Changes the index of the given edge item within its parent and moves the affected elements.
	 */
	private void moveEdgeLevel(NodeItem g,EdgeItem e, int oldIndex, int newIndex){
		boolean suspended = isSuspended(g);
		if(suspended) setSuspended(g,false);
		try{
			// adjust elements
			Rectangle2D r1 = e.getBounds();
			e.setIndex(newIndex);
			adjustLevelSpan(g,e.getExtent(), oldIndex, newIndex,r1,e.getBounds(),true);

		}finally{
			if(suspended) setSuspended(g,suspended);
		}
	}

	/**
	 * Changes the index of the given row item within its parent and moves the affected elements.
	 */
	private void moveNodeLevel(NodeItem peer,RowItem r, int oldIndex, int newIndex){
		boolean suspended = isSuspended(peer);
		if(suspended) setSuspended(peer,false);
		try{
			// adjust elements
			Rectangle2D r1 = r.getBounds();
			r.setIndex(newIndex);
			adjustLevelSpan(peer, r.getExtent(), oldIndex, newIndex,r1,r.getBounds(),false);

		}finally{
			if(suspended) setSuspended(peer,suspended);
		}
	}

	/**
	 * Change the index of the specified edge item within its parent.
	 * @param e the edge item
	 * @param newIndex the new index
	 */
	public void setEdgeLevel(EdgeItem e, int newIndex){
		NodeItem peer = NodeItem.of(e);
		Graph g = findGraph(peer);
		int oldIndex = e.getIndex();
		// The same index returns before any event is fired.
		if(oldIndex == newIndex) return;
		// Without a drawing only the index changes.
		if(g == null){
			e.setIndex(newIndex);
			return;
		}
		NodeRealizer copy;
		g.beginChange();
		try{
			Node3 n = peer.getDrawing();
			g.fireNodesChanged(new ElementList(n).cursor());
			if(peer==(copy = getCellOwner(g,n))) moveEdgeLevel(peer,e, oldIndex, newIndex);
			//otherwise adjust the matching item of the owner
			else if(copy instanceof NodeItem) moveEdgeLevel((NodeItem)copy, findEdgeInChain(e, (NodeItem) copy),oldIndex,newIndex);
		}finally{g.endChange();}
	}

	/**
	 * Change the index of the specified row item within its parent.
	 * @param r the row item
	 * @param newIndex the new index
	 */
	public void setNodeLevel(RowItem r, int newIndex){
		NodeItem peer = NodeItem.of(r);
		Graph g = findGraph(peer);
		int oldIndex = r.getIndex();
		if(oldIndex == newIndex) return;
		if(g == null){
			r.setIndex(newIndex);
			return;
		}
		NodeRealizer copy;
		g.beginChange();
		try{
			Node3 n = peer.getDrawing();
			g.fireNodesChanged(new ElementList(n).cursor());
			if(peer==(copy = getCellOwner(g,n))) moveNodeLevel(peer,r, oldIndex, newIndex);
			//otherwise adjust the matching item of the owner
			else if(copy instanceof NodeItem) moveNodeLevel((NodeItem)copy, findNodeInChain(r, (NodeItem) copy),oldIndex,newIndex);
		}finally{g.endChange();}
	}

	private void adjustLevelSpan(NodeItem peer, double levelHeight, int oldIndex, int newIndex,Rectangle2D r1,Rectangle2D r2, boolean horizontal){
		double y2 = getLeadingCoord(r2,horizontal);
		double y1 = getLeadingCoord(r1,horizontal);
		double maxY1=getTrailingCoord(r1,horizontal);
		double maxY2=getTrailingCoord(r2,horizontal);

		ElementList secondTreeEls = new ElementList();
		BendList secondTreeBends = new BendList();
		// The item's contents are taken at its old bounds before any shift, so the neighbour shift
		// below cannot mix into them.
		collectInsideAndEdges(peer.getDrawing(),r1,secondTreeEls, secondTreeBends);
		// Moving to a higher index: the span between the old and new trailing edges moves back by
		// levelHeight. Example: a level of 20 at 100..120 moved to 140..160 shifts 120..160 by
		// -20, then its own contents by +40.
		if(newIndex > oldIndex){
			// add space to cover
			ElementList secondTree = new ElementList();
			BendList secondTreeBendsLocal = new BendList();
			collectInsideAndEdges(peer.getDrawing(),makeSpanRect(r1,maxY1, maxY2-maxY1,horizontal),secondTree, secondTreeBendsLocal);
			shiftSegments(peer,secondTree, secondTreeBendsLocal, -levelHeight, horizontal);
			shiftSegments(peer,secondTreeEls, secondTreeBends, y2-y1,horizontal);
			return;
		}
		if(newIndex < oldIndex){
			// add space to cover
			ElementList secondTree = new ElementList();
			BendList secondTreeBendsLocal = new BendList();
			// Moving to a lower index: the span from the new leading edge to the old one moves
			// forward by levelHeight before the item's contents move back.
			collectInsideAndEdges(peer.getDrawing(),makeSpanRect(r1,y2, y1-y2,horizontal),secondTree, secondTreeBendsLocal);
			shiftSegments(peer,secondTree, secondTreeBendsLocal, levelHeight, horizontal);
		}
		shiftSegments(peer,secondTreeEls, secondTreeBends, y2-y1,horizontal);
	}

	/**
	 * Depending on the horizontal flag, creates a new rectangle from r with the specified starting coordinate and length. 
	 * If horizontal is true then creates a rectangle at (start,r.y) with size (length,r.height). If horizontal is false creates a rectangle 
	 * at (r.x,start) with size (r.width,length).
	 * @param r the reference rectangle 
	 * @param start the starting coordinate on the altered axis
	 * @param length the length along the altered axis
	 * @return a new rectangle having the given starting point and dimensions.
	 */
	private static Rectangle2D makeSpanRect(Rectangle2D r,double start,double length, boolean horizontal){
		if(horizontal) return new Rectangle2D.Double(start,r.getY(), length,r.getHeight());
		else return new Rectangle2D.Double(r.getX(),start, r.getWidth(), length);
	}

	/**
	 * Inserts a new edge index in the parent column
	 * @param parent the parent of the new edge (group item or edge)
	 * @param index the index for the new edge
	 */
	public EdgeItem insertEdgeAt(EdgeParent parent, int index){
		NodeItem activePeer = NodeItem.of(parent);
		Graph g = findGraph(activePeer);
		if(g == null){
			return insertEdgeInternal(activePeer,parent,index);
		}
		g.beginChange();
		try{
			//get the drawing of the activePeer
			Node3 n = activePeer.getDrawing();
			//notify about the changing nodes
			g.fireNodesChanged(new ElementList(n).cursor());
			NodeRealizer copy;
			if(activePeer==(copy = getCellOwner(g,n))){
				//just auto size
				return insertEdgeInternal(activePeer,parent,index);
			}
			// A Group realizer whose delegate is not a NodeItem is rejected; the finally block
			// still closes the bracket.
			if(!(copy instanceof NodeItem)) throw new IllegalStateException();
			return insertEdgeInternal((NodeItem)copy,resolveEnd(parent,(NodeItem)copy),index);
		}
		finally{
			g.endChange();
		}
	}

	private EdgeItem insertEdgeInternal(NodeItem activePeer, EdgeParent parent, int index){
		boolean suspended = isSuspended(activePeer);
		if(suspended) setSuspended(activePeer,false);
		try{
			// The peer's trailing edge and placeholder height are read before the insert, so the
			// shifted regions end at the old right side.
			double placeX = activePeer.getX()+activePeer.getWidth();
			double placeHolderHeight = activePeer.getPlaceholderHeight();
			double oldHeight = parent instanceof EdgeItem ? ((EdgeItem)parent).getExtent() : 0;
			EdgeItem e = parent.insertColumn(index);
			double newHeight = parent instanceof EdgeItem ? ((EdgeItem)parent).getExtent() : 0;
			double newPlaceHolderHeight = activePeer.getPlaceholderHeight();
			// auto adjust elements
			if(findGraph(activePeer)!=null){
				// With more than one column, the new column pushes everything from its leading
				// edge by its own extent.
				if(parent.getColumnCount() > 1){
					Rectangle2D rect = e.getBounds();
					ElementList es = new ElementList();
					BendList bends = new BendList();
					collectInsideAndEdges(
							activePeer.getDrawing(),
							new Rectangle2D.Double(rect.getX(),activePeer.getY(),placeX-rect.getX(),activePeer.getHeight()),
							es, bends);
					shiftSegments(activePeer,es, bends, e.getExtent(),true);
				}
				else{
					// For a first column the parent grows by newHeight - oldHeight, which stays 0
					// under a group, and only content past the column's trailing edge moves.
					Rectangle2D rect = e.getBounds();
					ElementList es = new ElementList();
					BendList bends = new BendList();
					collectInsideAndEdges(
							activePeer.getDrawing(),
							new Rectangle2D.Double(rect.getMaxX(),activePeer.getY(),placeX-rect.getMaxX(),activePeer.getHeight()),
							es, bends);
					shiftSegments(activePeer,es, bends, newHeight - oldHeight,true);
				}
				if(newPlaceHolderHeight != placeHolderHeight){
					// push everything else out / pull in
					ElementList secondTreeEls = new ElementList();
					BendList secondTreeBends = new BendList();
					collectInsideAndEdges(activePeer.getDrawing(),new Rectangle2D.Double(activePeer.getX(),activePeer.getY()+placeHolderHeight,activePeer.getWidth(),activePeer.getHeight()-placeHolderHeight),secondTreeEls,secondTreeBends);
					shiftSegments(activePeer,secondTreeEls, secondTreeBends, newPlaceHolderHeight - placeHolderHeight,false);
				}
			}
			return e;
		}
		finally{
			if(suspended) setSuspended(activePeer,true);
		}
	}

	/**
	 * Inserts a new row in the parent
	 * @param parent the parent of the new row (group item or row)
	 * @param index the index for the new row
	 */
	public RowItem insertNodeAt(LayoutNode parent, int index){
		NodeItem activePeer = NodeItem.of(parent);
		Graph g = findGraph(activePeer);
		if(g == null){
			return insertNodeInternal(activePeer,parent,index);
		}
		g.beginChange();
		try{
			//get the drawing of the activePeer
			Node3 n = activePeer.getDrawing();
			//notify about the changing nodes
			g.fireNodesChanged(new ElementList(n).cursor());
			NodeRealizer copy;
			if(activePeer==(copy = getCellOwner(g,n))){
				//just auto size
				return insertNodeInternal(activePeer,parent,index);
			}
			if(!(copy instanceof NodeItem)) throw new IllegalStateException();
			return insertNodeInternal((NodeItem)copy,resolveNodeEnd(parent,(NodeItem)copy),index);
		}
		finally{
			g.endChange();
		}
	}

	private RowItem insertNodeInternal(NodeItem activePeer, LayoutNode parent, int index){
		boolean suspended = isSuspended(activePeer);
		if(suspended) setSuspended(activePeer,false);
		try{
			double placeY = activePeer.getY()+activePeer.getHeight();
			double placeHolderWidth = activePeer.getPlaceholderWidth();
			double oldWidth = parent instanceof RowItem ? ((RowItem)parent).getExtent() : 0;
			RowItem r = parent.insertRow(index);
			double newWidth = parent instanceof RowItem ? ((RowItem)parent).getExtent() : 0;
			double newPlaceHolderWidth = activePeer.getPlaceholderWidth();
			// auto adjust elements
			if(findGraph(activePeer)!=null){
				if(parent.getRowCount() > 1){
					Rectangle2D rect = r.getBounds();
					ElementList es = new ElementList();
					BendList bends = new BendList();
					collectInsideAndEdges(
							activePeer.getDrawing(),
							new Rectangle2D.Double(activePeer.getX(),rect.getY(),activePeer.getWidth(),placeY-rect.getY()),
							es, bends);
					shiftSegments(activePeer,es, bends, r.getExtent(),false);
				}
				else{
					Rectangle2D rect = r.getBounds();
					ElementList es = new ElementList();
					BendList bends = new BendList();
					collectInsideAndEdges(
							activePeer.getDrawing(),
							new Rectangle2D.Double(activePeer.getX(),rect.getMaxY(),activePeer.getWidth(),placeY-rect.getMaxY()),
							es, bends);
					shiftSegments(activePeer,es, bends, newWidth - oldWidth,false);
				}
				if(newPlaceHolderWidth != placeHolderWidth){
					// push everything else out / pull in
					ElementList secondTreeEls = new ElementList();
					BendList secondTreeBends = new BendList();
					collectInsideAndEdges(activePeer.getDrawing(),new Rectangle2D.Double(activePeer.getX()+placeHolderWidth,activePeer.getY(),activePeer.getWidth()-placeHolderWidth,activePeer.getHeight()),secondTreeEls,secondTreeBends);
					shiftSegments(activePeer,secondTreeEls, secondTreeBends, newPlaceHolderWidth - placeHolderWidth,true);
				}
			}
			return r;
		}
		finally{
			if(suspended) setSuspended(activePeer,true);
		}
	}
	
	/**
	 * Returns the current value of the auto-adjust setting
	 * @return the current value of the auto adjust setting
	 */
	public boolean getAutoAdjust(){
		return autoAdjust;
	}
	
	/**
	 * Enables/disables auto-adjustment. When enabled, all bends inside an affected area are
	 * moved; otherwise only the bends of edges whose both end nodes are moved.
	 */
	public void setAutoAdjust(boolean enabled){
		autoAdjust = enabled;
	}

	static EdgeItem findEdgeInChain(EdgeItem colGroup, NodeItem activeParent){
		return findEdgeInChainList(colGroup, activeParent, new ArrayList());
	}
	
	/**
	 * Finds the matching edge item in the hierarchy of <code>activeParent</code>.
	 * This can be used to find the equivalent EdgeItem that has an identical lineage in the
	 * logical hierarchy originating at <code>activeParent</code>.
	 * @param colGroup the given edge item
	 * @param activeParent the node that defines the logical hierarchy in which the matching edge should be searched
	 * @param chain the list used to hold the lineage of <code>colGroup</code>
	 * @return the matching edge located in <code>activeParent</code>'s logical subtree
	 */
	static EdgeItem findEdgeInChainList(EdgeItem colGroup, NodeItem activeParent,List chain){
		// The chain runs from colGroup up to the topmost edge item and is replayed top-down by
		// index in activeParent's container. Example: column 2 of column 0 gives [item, col0],
		// resolved as getColumn(0), then getColumn(2).
		chain.clear();
		chain.add(colGroup);
		EdgeParent iter = colGroup.getParent();
		while (iter instanceof EdgeItem) {
            chain.add(iter);
            iter = ((EdgeItem) iter).getParent();
        }
		EdgeParent parent = activeParent.getContainer();
		for (ListIterator li = chain.listIterator(chain.size());li.hasPrevious();) {
			EdgeItem ei = (EdgeItem) li.previous();
			int si = ei.getIndex();
			// There is no bounds check: the owner's hierarchy must have the same shape at every
			// index.
			EdgeItem originalEquivalent = parent.getColumn(si);
			parent = originalEquivalent;
		}
		EdgeItem aligned = (EdgeItem)parent;
		return aligned;
	}
	
	static EdgeParent resolveEnd(EdgeParent end, NodeItem activeParent){
		return resolveEndInChain(end,activeParent,new ArrayList());
	}
	
	/**
	 * Finds and returns the matching parent in the hierarchy of <code>activeParent</code>.
	 * 
	 * @see NodePlacer#findEdgeInChainList(EdgeItem, NodeItem, List)
	 */
	static EdgeParent resolveEndInChain(EdgeParent end, NodeItem activeParent,List chain){
		// A group end maps to the owner's own container.
		if(end instanceof GroupItem){
			return activeParent.getContainer();
		}
		return findEdgeInChainList((EdgeItem)end,activeParent,chain);
	}
	
	static RowItem findNodeInChain(RowItem rowItem, NodeItem activeParent){
        return findNodeInChainList(rowItem, activeParent, new ArrayList());
	}
	
	static RowItem findNodeInChainList(RowItem rowItem, NodeItem activeParent,List chain){
        chain.clear();
        chain.add(rowItem);
        LayoutNode iter = rowItem.getParent();
        while (iter instanceof RowItem) {
            chain.add(iter);
            iter = ((RowItem) iter).getParent();
        }
        LayoutNode parent = activeParent.getContainer();
        for (ListIterator li = chain.listIterator(chain.size());li.hasPrevious();) {
            RowItem ei = (RowItem) li.previous();
            int si = ei.getIndex();
            RowItem originalEquivalent = parent.getRow(si);
            parent = originalEquivalent;
        }
        RowItem aligned = (RowItem)parent;
        return aligned;
	}

    static LayoutNode resolveNodeEnd(LayoutNode end, NodeItem activeParent){
        return resolveNodeEndInChain(end, activeParent, new ArrayList());
    }
	    
    static LayoutNode resolveNodeEndInChain(LayoutNode end, NodeItem activeParent,List chain){
        if(end instanceof GroupItem){
            return activeParent.getContainer();
        }
        return findNodeInChainList((RowItem)end,activeParent,chain);
    }

    /**
     * A Group realizer stands for its delegate; any other realizer owns itself.
     */
    static NodeRealizer getCellOwner(final Graph g,final Node3 n){
        NodeRealizer nr = g.getNodeRealizer(n);
        return nr instanceof Group ? ((Group)nr).getDelegate() : nr;
    }

}
