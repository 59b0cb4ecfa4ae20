/*
 * Selects graph elements that fall inside a rectangle on an overlay, batching all changes between
 * beginUpdate and endUpdate and then applying them. In full-select mode it first ORs together
 * flags for the kinds of element already selected: nodes, edges, edge bends, edge labels, node
 * ports and node decorations. lowestFlag narrows these flags, and then only those kinds are
 * selected inside the rectangle. Otherwise it picks nodes and labels, or edges alone. The in-area
 * tests and selection setters are protected hooks.
 */
package app.canvas;

import view.hierarchy.Link;
import app.geom.Bounds;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class SelectTool extends Tool
{
	/**
	 * Each flag marks one kind of selected element: ENDPOINT nodes, MIDPOINT edges, EDGE edge
	 * labels, LABEL edge bends, SHAPE node ports and GROUP node decorations. collectFlags sets
	 * them and the selectXWithFlags methods read them.
	 */
	public static final int FLAG_ENDPOINT		= 1 << 0;
	public static final int FLAG_MIDPOINT		= 1 << 1;
	public static final int FLAG_EDGE			= 1 << 3;
	public static final int FLAG_SHAPE			= 1 << 4;
	public static final int FLAG_LABEL			= 1 << 5;
	public static final int FLAG_GROUP			= 1 << 6;
	
	/**
	 * MASK_SMALL (value 9) covers nodes plus edge labels and is the fallback when nothing is
	 * selected; MASK_LARGE (value 48) covers node ports plus edge bends.
	 */
	private static final int MASK_SMALL			= FLAG_ENDPOINT | FLAG_EDGE;
	private static final int MASK_LARGE			= FLAG_SHAPE | FLAG_LABEL;
	
	private boolean fullSelect;
	private boolean deep;
	
	public SelectTool(ToolHost host)
	{
		super(host);
	}
	
	public SelectTool()
	{
	}
	
	public boolean isFullSelect()
	{
		return fullSelect;
	}
	
	public void setFullSelect(boolean fullSelect)
	{
		this.fullSelect = fullSelect;
	}
	
	public boolean isDeep()
	{
		return deep;
	}
	
	public void setDeep(boolean deep)
	{
		this.deep = deep;
	}
	
	protected void selectInRect(Rectangle rect, boolean add)
	{
		Overlay overlay = getOverlay();
		
		// endUpdate runs in finally so a failing selection pass still closes the batch, while
		// apply is reached only when the pass completes.
		overlay.beginUpdate();
		try
		{
			selectInRect(overlay, rect, add);
		}
		finally
		{
			overlay.endUpdate();
		}
		overlay.apply();
	}
	
	private void selectInRect(Overlay overlay, Rectangle rect, boolean add)
	{
		if(isFullSelect())
		{
			int flags = lowestFlag(collectFlags(overlay));
			selectWithFlags(overlay, flags, rect, add);
			return;
		}
		// Replace mode clears everything first and then selects nodes and labels. Add mode clears
		// nothing, and the overlay's allow-deep option switches the pick to edges alone.
		if(!add)
		{
			clearSelection(overlay);
			selectInArea(rect);
			return;
		}
		if(overlay.getOptions().isAllowDeep())
		{
			selectEdgesInArea(rect);
			return;
		}
			
		selectInArea(rect);
	}
	
	/**
	 * This only ever selects and never deselects, so without a prior clear it adds to the existing
	 * selection.
	 */
	void selectInArea(Rectangle2D rect)
	{
		Overlay overlay = getOverlay();
		NodeCursor nodes = overlay.getNodes();
		LabelCursor labels = null;
		
		while(nodes.hasNext())
		{
			Node n = nodes.current();
			if(nodeInArea(n, rect)) setNodeSelected(overlay, n, true);
			nodes.advance();
		}
		
		labels = overlay.getLabels();
		
		
		while(labels.hasNext())
		{
			Label l = labels.current();
			if(labelInArea(l, rect)) setLabelSelected(overlay, l, true);
			labels.advance();
		}
	}
	
	void selectEdgesInArea(Rectangle2D rect)
	{
		Overlay overlay = getOverlay();
		EdgeCursor edges = overlay.getEdges();
		
		while(edges.hasNext())
		{
			Edge e = edges.current();
			if(edgeInArea(e, rect)) setEdgeSelected(overlay, e, true);
			edges.advance();
		}
	}

	protected void clearSelection(Overlay overlay)
	{
		overlay.clear();
	}
	
	protected boolean nodeInArea(Node n, Rectangle2D rect)
	{
		Overlay o = getOverlay();
		Settings item = getOverlay().getItem(n);
		
		boolean result = false;
		Link link;
		
		// group nodes have to lie completely inside the area
		if((link = Link.forOverlay(o)) != null && link.isGroup(n)) result = rect.contains(
				item.getX(), 
				item.getY(), 
				item.getWidth(), 
				item.getHeight());
		else 
		{
			// Ordinary nodes, and any node when the overlay has no Link, count as hit as soon as
			// their item intersects the rectangle.
			result = item.intersects(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		}
		return result;
	}
	
	protected boolean edgeInArea(Edge e, Rectangle2D rect)
	{
		return getOverlay().getLine(e).intersects(rect, false);
	}
	
	protected boolean labelInArea(Label l, Rectangle2D rect)
	{
		return l.intersects(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}
	
	protected boolean gripInArea(Grip g, Rectangle2D rect)
	{
		return boundsInArea(g.bounds(), rect);
	}
	
	protected boolean decorationInArea(Decoration d, Rectangle2D rect)
	{
		return boundsInArea(d.getBounds(), rect);
	}
	
	/**
	 * This hits when the center of the bounds lies in the area, edges included; for example,
	 * bounds (10, 10, 4, 6) have center (12, 13).
	 */
	private boolean boundsInArea(Bounds bounds, Rectangle2D area)
	{
		double x = bounds.getX() + bounds.getWidth() * 0.5;
		double y = bounds.getY() + bounds.getHeight() * 0.5;
		return area.getX() <= x && x <= area.getX() + area.getWidth()
			&& area.getY() <= y && y <= area.getY() + area.getHeight();
	}
	
	/**
	 * Reduces the collected flags to the kinds the next pass selects. When not deep, 18
	 * (MIDPOINT|SHAPE) gives 2 because a selected edge wins. 96 (LABEL|GROUP) has no small bits,
	 * so its lowest bit 32 is taken, which lies in MASK_LARGE and widens to 48, while 64 stays 64.
	 * When deep, any subset of MASK_SMALL becomes 9 and anything else passes through, so 17 stays
	 * 17.
	 */
	protected int lowestFlag(int flags)
	{
		int keep = 0;
		if(isDeep())
		{
			keep = flags;
			if(keep == 0) keep = MASK_SMALL;
			if((keep & MASK_SMALL) == keep) keep = MASK_SMALL;
		}
		else
		{
			keep = flags;
			if(keep == 0) keep = MASK_SMALL;
			if((keep & FLAG_MIDPOINT) == FLAG_MIDPOINT) keep = FLAG_MIDPOINT;
			else if((keep & MASK_SMALL) != 0) keep = MASK_SMALL;
			else keep = lowestSetBit(keep);
			if((keep & MASK_LARGE) != 0) keep = MASK_LARGE;
		}
		return keep;
	}
	
	private static int lowestSetBit(int n)
	{
		// In two's complement, n & -n keeps only the lowest set bit, so 96 becomes 32; lowestFlag
		// never passes 0 here.
		return n & (-n);
	}

	/**
	 * The result is zero when nothing in the overlay is selected, and lowestFlag turns that into
	 * MASK_SMALL.
	 */
	protected int collectFlags(Overlay overlay)
	{
		int flags = 0;
		NodeCursor nc = overlay.getNodes();
		
		while(nc.hasNext())
		{
			flags |= nodeFlags(overlay, nc.current());
			nc.advance();
		}
		
		EdgeCursor ec = overlay.getEdges();
		
		while(ec.hasNext())
		{
			flags |= edgeFlags(overlay, ec.current());
			ec.advance();
		}
		return flags;
	}

	/**
	 * A selected edge sets MIDPOINT, any selected bend sets LABEL and any selected label on the
	 * edge sets EDGE; each scan stops at its first hit.
	 */
	protected int edgeFlags(Overlay overlay, Edge e)
	{
		int flags = 0;
		int a;
		if(isEdgeSelected(overlay, e)) flags |= FLAG_MIDPOINT;
		Line l = overlay.getLine(e);
		if((flags & FLAG_LABEL) != FLAG_LABEL && l.bendCount() > 0)
		{
			for(int i = 0, len = l.bendCount(); i < len; ++i)
			{
				if(isGripSelected(overlay, l.bend(i)))
				{
					flags |= FLAG_LABEL;
					break;
				}
			}
		}
		if((flags & FLAG_EDGE) == FLAG_EDGE) a = flags;
		else if(l.labelCount() > 0)
		{
			LabelCursor lc = l.labels();
			
			while(lc.hasNext())
			{
				if(isLabelSelected(overlay, lc.current()))
				{
					flags |= FLAG_EDGE;
					break;
				}
				lc.advance();
			}
			a = flags;
		}
		else a = flags;
		return a;
	}

	/**
	 * This is the node counterpart of edgeFlags: a selected node sets ENDPOINT, a selected port
	 * sets SHAPE and a selected decoration sets GROUP.
	 */
	protected int nodeFlags(Overlay overlay, Node n)
	{
		int flags = 0;
		int a;
		if(isNodeSelected(overlay, n)) flags |= FLAG_ENDPOINT;
		Settings i = overlay.getItem(n);
		if((flags & FLAG_SHAPE) != FLAG_SHAPE && i.portCount() > 0)
		{
			for(int j = 0, len = i.portCount(); j < len; ++j)
			{
				if(isGripSelected(overlay, i.port(j)))
				{
					flags |= FLAG_SHAPE;
					break;
				}
			}
		}
		if((flags & FLAG_GROUP) == FLAG_GROUP) a = flags;
		else if(i.decorationCount() > 0)
		{
			Iterator it = i.decorations();
			
			while(it.hasNext())
			{
				if(isDecorationSelected(overlay, (Decoration)it.next()))
				{
					flags |= FLAG_GROUP;
					break;
				}
			}
			a = flags;
		}
		else a = flags;
		return a;
	}

	protected void selectWithFlags(Overlay overlay, int flags, Rectangle rect, boolean add)
	{
		NodeCursor nc = overlay.getNodes();
		
		while(nc.hasNext())
		{
			selectNodeWithFlags(overlay, nc.current(), flags, rect, add);
			nc.advance();
		}
		
		EdgeCursor ec = overlay.getEdges();
		
		while(ec.hasNext())
		{
			selectEdgeWithFlags(overlay, ec.current(), flags, rect, add);
			ec.advance();
		}
	}

	/**
	 * Only the kinds whose flags are set are touched. Those inside r are selected, those outside
	 * are deselected when add is false, and the other kinds keep their state.
	 */
	protected void selectEdgeWithFlags(Overlay overlay, Edge n, int flags, Rectangle r, boolean add)
	{
		boolean clear = !add;
		boolean modInEdge = (flags & FLAG_MIDPOINT) == FLAG_MIDPOINT;
		boolean modInMid = (flags & FLAG_LABEL) == FLAG_LABEL;
		boolean modInLabel = (flags & FLAG_EDGE) == FLAG_EDGE;
		if(modInEdge)
		{ 
			if(edgeInArea(n, r)) setEdgeSelected(overlay, n, true);
			else if(clear) setEdgeSelected(overlay, n, false);
		}
		Line l = overlay.getLine(n);
		
		if(modInMid && l.bendCount() > 0)
		{
			for(int i = 0, len = l.bendCount(); i < len; ++i)
			{
				Bend g = l.bend(i);
				if(gripInArea(g, r)) setGripSelected(overlay, g, true);
				else if(clear) setGripSelected(overlay, g, false);
			}
		}
		if(modInLabel && l.labelCount() > 0)
		{
			LabelCursor lc = l.labels();
			
			while(lc.hasNext())
			{
				Label label = lc.current();
				if(labelInArea(label, r)) setLabelSelected(overlay, label, true);
				else if(clear) setLabelSelected(overlay, label, false);
				lc.advance();
			}
		}
	}

	/**
	 * This applies the same rule as selectEdgeWithFlags to the node, its ports and its
	 * decorations.
	 */
	protected void selectNodeWithFlags(Overlay overlay, Node n, int flags, Rectangle r, boolean add)
	{
		boolean clear = !add;
		boolean modInConn = (flags & FLAG_ENDPOINT) == FLAG_ENDPOINT;
		boolean modInShape = (flags & FLAG_SHAPE) == FLAG_SHAPE;
		boolean modInNode = (flags & FLAG_GROUP) == FLAG_GROUP;
		if(modInConn)
		{ 
			if(nodeInArea(n, r)) setNodeSelected(overlay, n, true);
			else if(clear) setNodeSelected(overlay, n, false);
		}
		Settings i = overlay.getItem(n);
		
		if(modInShape && i.portCount() > 0)
		{
			for(int j = 0, len = i.portCount(); j < len; ++j)
			{
				Port k = i.port(j);
				if(gripInArea(k, r)) setGripSelected(overlay, k, true);
				else if(clear) setGripSelected(overlay, k, false);
			}
		}
		if(modInNode && i.decorationCount() > 0)
		{
			Iterator it = i.decorations();
			
			while(it.hasNext())
			{
				Decoration k = (Decoration)it.next();
				if(decorationInArea(k, r)) setDecorationSelected(overlay, k, true);
				else if(clear) setDecorationSelected(overlay, k, false);
			}	
		}
	}
	
	protected void setNodeSelected(Overlay overlay, Node n, boolean selected)
	{
		// Nodes go through Selections here, while the other setters call the overlay directly.
		if(selected) 
		{
			Selections.select(overlay, n);
			return;
		}
		else Selections.deselect(overlay, n);
	}
	
	protected void setLabelSelected(Overlay overlay, Label l, boolean selected)
	{
		overlay.selectLabel(l, selected);
	}
	
	protected void setEdgeSelected(Overlay overlay, Edge e, boolean selected)
	{
		overlay.selectEdge(e, selected);
	}
	
	protected void setGripSelected(Overlay overlay, Grip g, boolean selected)
	{
		overlay.selectGrip(g, selected);
	}
	
	protected void setDecorationSelected(Overlay overlay, Decoration d, boolean selected)
	{
		overlay.selectDecoration(d, selected);
	}
	
	protected boolean isLabelSelected(Overlay overlay, Label l)
	{
		return overlay.isLabelSelected(l);
	}
	
	protected boolean isGripSelected(Overlay overlay, Grip g)
	{
		return overlay.isGripSelected(g);
	}

	protected boolean isEdgeSelected(Overlay overlay, Edge e)
	{
		return overlay.isEdgeSelected(e);
	}

	protected boolean isNodeSelected(Overlay overlay, Node n)
	{
		return overlay.isNodeSelected(n);
	}
	
	protected boolean isDecorationSelected(Overlay overlay, Decoration d)
	{
		return overlay.isDecorationSelected(d);
	}
}
