package com.welneria.obf.B.I.layout;

import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.diagram.GenericNode;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.Label;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.graph.geom.Size;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

/**
 * The default SizedBox content manager.  This implementation sizes the
 * box to contain its label, if any, and its content if there is content.
 */
public class DefaultBoundsHandler
	implements SizedBox.Host, GenericNode.ChangeListener2, GenericNode.SizeProvider 
{
	private boolean enforceMinimum;
	
	/**
	 * Creates a handler that does not enforce the preferred size.
	 */
	public DefaultBoundsHandler()
	{ this(false); }
	
	/**
	 * Creates a handler that can enforce the preferred size.
	 */
	public DefaultBoundsHandler(boolean enforceMinimum)
	{ this.enforceMinimum = enforceMinimum; }
	
	/**
	 * Indicates whether the minimum bounds of the realizer is the
	 * preferred bounds.
	 */
	public boolean getEnforceMinimum()
	{ return enforceMinimum; }
	
	/**
	 * Sets whether the minimum bounds of the realizer is the
	 * preferred bounds.
	 */
	public void setEnforceMinimum(boolean value)
	{ enforceMinimum = value; }

    /**
     * Indicates whether the specified node has no children.
     */
    private boolean isEmptyNode(NodeRealizer r)
    {
    	EdgeReconnector reconnector = getReconnector(r);
    	if (reconnector == null) return true;
    	
		NodeCursor cursor = reconnector.cursorFor(r.getNode());
		if (!cursor.valid()) return true;
		
		return false;
    }

    /**
     * Invoked when a NodeRealizer changes.  Resizes auto sized boxes to fit
     * their content.
     */
    public void onChanged(NodeRealizer r)
    {
    	if (r instanceof SizedBox)
    	{
    		SizedBox sized = (SizedBox) r;
    		// Only resize if auto sizing is enabled
    		if (!sized.getAutoSize())
    			return;
    		
    		// The pending repaint flag is cleared before resizing, on both the empty and the
    		// content-driven path.
    		sized.setRepaintPending(false);
			// Locked boxes are treated like empty ones, so their children never drive the size and
			// the box only grows to its minimum.
			boolean empty = sized.getLocked() || isEmptyNode(sized);

			// A locked or empty node is only grown to its minimum size
    		if (empty)
    		{
				// getMinimumSize never returns null here, so the fallbacks below apply only to
				// subclasses that override it to return null.
				Size minimum = getMinimumSize(r);
				if (minimum == null)
				{
					if (getEnforceMinimum())
					{
		    			Dimension2D preferred = getPreferredSize(sized);
		    			minimum = new Size(preferred.getWidth(), preferred.getHeight());
					}
					else
					{ minimum = new Size(1, 1); }
				}
	    		
	    		double w = sized.getWidth(), h = sized.getHeight();
	    		
				boolean changed = false;
				// Each axis only grows; a box already larger than the minimum keeps its size, e.g.
				// 120x40 against a 100x60 minimum becomes 120x60.
				if (w < minimum.getWidth())
				{ w = minimum.getWidth(); changed = true; }
				if (h < minimum.getHeight())
				{ h = minimum.getHeight(); changed = true; }
				
				// Skipping setBoundsRect when nothing grew avoids raising another change for a
				// node that already fits.
				if (!changed) return;
				sized.setBoundsRect(sized.getX(), sized.getY(), w, h);
				return;
    		}

    		// Boxes with content are refit to their children plus padding, which can shrink them
    		// as well as grow them.
    		Rectangle2D bounds = computeBounds(r);
    		r.setBoundsRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		}
    }
    
    /**
     * Computes the bounds of the realizer from its content bounds and its
     * padding.
     */
    protected Rectangle2D computeBounds(NodeRealizer node)
    {
    	// Initilize the bounds to the current size of the realizer
    	double x = node.getX(), y = node.getY();
    	double w = node.getWidth(), h = node.getHeight();
    	Rectangle2D.Double bounds = new Rectangle2D.Double(x, y, w, h);
		
    	if (node instanceof SizedBox)
    	{
    		SizedBox box = (SizedBox) node;
			Insets2 padding = box.getPadding();
    		
    		// Now create a new content bounds rect based on the padding and content
    		Rectangle2D content = getBounds(node);
    		// getBounds already adds the padding once, so this adds it a second time; with a left
    		// padding of 10 the frame starts 20 left of the children.
    		x = content.getX() - padding.left;
    		y = content.getY() - padding.top;
    		w = content.getWidth() + padding.left + padding.right;
    		h = content.getHeight() + padding.top + padding.bottom;
			
			if (getEnforceMinimum())
			{
    			Dimension2D preferred = getPreferredSize(box);
				// With enforcement the result is never smaller than the preferred label size,
				// whatever the children need.
				w = Math.max(w, preferred.getWidth());
				h = Math.max(h, preferred.getHeight());
			}
			// The rectangle from getBounds is reused and returned instead of the current-size
			// rectangle built above.
			content.setFrame(x, y, w, h);
			return content;
    	}
    	// Realizers that are not SizedBox keep their current bounds unchanged.
    	return bounds;
    }
    
    /**
     * Computes the preferred size from the label of the node and the
     * state label of its painter.
     */
    protected Dimension2D getPreferredSize(NodeRealizer node)
    {    	
		double pw = 0, ph = 0;
		Dimension dim = new Dimension();
		
		// Compute the size of the label
		if (node.getLabelCount() > 0)
		{
			Label label = node.getLabel();
			byte mode = label.getLayoutPosition();
			// Layout position 4 keeps the label's current size without relaying it out.
			if (mode == 4)
			{
				pw = label.getWidth();
				ph = label.getHeight();
			}
			else if (mode != 0)
			{
				// Lay the label out in mode 0 to measure it, then restore its state
				boolean dirty = label.isBoundsDirty(),
						layout = label.isLayoutDirty();
				// The current size and dirty flags are saved so the temporary layout in mode 0
				// leaves the label as it was.
				double pmw = label.getWidth(), pmh = label.getHeight();

    			label.setLayoutMode((byte) 0);
    			label.layoutNow();
   				pw = label.getWidth();
   				ph = label.getHeight();
   				// Restoring the mode first and then the size and flags leaves the label in its
   				// earlier state once it has been measured.
   				label.setLayoutMode(mode);
   				label.setSize(pmw, pmh);
   				label.setLayoutDirty(layout);
   				label.setBoundsDirty(dirty);
			}
			else
			{ pw = label.getWidth(); ph = label.getHeight(); }
		
			double lw = 0, lh = 0;
			if (node instanceof SizedBox)
			{
				String configurationName = ((SizedBox) node).getConfigurationName();
				GenericNode.Painter painter = (GenericNode.Painter) GenericNode.getFactory().lookup(
						configurationName,
						GenericNode.Painter.class);
				if (painter instanceof GroupNodePainter)
				{
					Label l2 = ((GroupNodePainter) painter).getStateStyle(node);
					if (l2 != null)
					{ lw = l2.getTextWidth(); lh = l2.getTextHeight(); }
				}
			}
			
			// The label and the state label sit side by side: widths add up and the taller height
			// wins, e.g. 80x20 and 30x24 give 110x24.
			dim.setSize(pw + lw, Math.max(ph, lh));
		}
		// Without any label the preferred size is 0x0.
		return dim;
    }
    
    /**
     * Returns the content bounds grown by the padding.
     */
    public Rectangle2D getBounds(NodeRealizer realizer)
    {
		Rectangle2D bounds = getContentBounds(realizer);
		Insets2 padding = getPadding(realizer);
		// A null content rectangle is passed through without padding.
		if (bounds != null)
    		bounds.setFrame(
    				bounds.getX() - padding.left,
    				bounds.getY() - padding.top,
    				bounds.getWidth() + padding.left + padding.right,
    				bounds.getHeight() + padding.top + padding.bottom);
    	return bounds;
    }
    
    /**
     * Returns the bounds of the content, which are the joined bounds of the
     * children if there are any.
     */
    public Rectangle2D getContentBounds(NodeRealizer realizer)
    {
		boolean foundChildren = false;
		if (realizer instanceof SizedBox)
		{
    		SizedBox r = (SizedBox) realizer;
			Insets2 padding = getPadding(r);
			
			boolean empty = r.getLocked() || isEmptyNode(r);
			// A locked or empty box reports a content area at its own origin that is exactly as
			// large as its padding.
			if (empty)
				return new Rectangle2D.Double(realizer.getX(), realizer.getY(), 
						padding.left + padding.right, padding.top + padding.bottom);
				
			// First determine the children and the bounds within the node    		
			Rectangle2D.Double bounds = new Rectangle2D.Double(-1, -1, -1, -1);
			EdgeReconnector reconnector = getReconnector(realizer);
			if (reconnector != null)
			{
				Node2 node = realizer.getNode();
				GraphView g = (GraphView) node.getGraph();
				if (reconnector.containsNode(node))
				{
					// A second cursor is fetched for the loop so the one used for size() is not
					// consumed.
					if (reconnector.cursorFor(node).size() > 0)
					{
						foundChildren = true;
						NodeCursor cursor = reconnector.cursorFor(node);
						for (; cursor.valid(); cursor.next())
							g.getRealizer(cursor.current()).setBounds(bounds);
					}
				}
			}
			
			// Without children the content is the node minus its padding
			if (!foundChildren)
			{
		    	Insets2 inner = getPadding(r);
		        // With padding wider than the node this width or height goes negative; it is not
		        // clamped.
		        return new Rectangle2D.Double(realizer.getX() + inner.left, realizer.getY() + inner.top,
		                realizer.getWidth() - inner.left - inner.right,
		                realizer.getHeight() - inner.top - inner.bottom);
			}
			
			return bounds;
		}
		
		// If this was not a SizedBox then the content is the node size
        return new Rectangle2D.Double(realizer.getX(), realizer.getY(),
                realizer.getWidth(), realizer.getHeight());
    }

    /**
     * Returns the margin of the box plus the space taken by its label.
     */
    public Insets2 getPadding(NodeRealizer realizer)
    {
		// Calculate border
        double top = 0, bottom = 0, left = 0, right = 0;
        if (realizer instanceof SizedBox)
        {
    		SizedBox r = (SizedBox) realizer;
    		if (r.getLabelCount() > 0)
    		{
    			Label l = r.getLabel();
    			if (l.hasText())
    			{
	    			switch (l.getLayoutMode())
	    			{
		    			case 102:
		    			case 117:
		    			case 118:
		    				// Positions 2 and 3 suppress the vertical reservation for top and
		    				// bottom label modes, while positions 1 and 3 suppress the horizontal
		    				// one for left and right modes.
		    				if (l.getLayoutPosition() == 2 || l.getLayoutPosition() == 3)
		    					break;
		    				top = l.getTextHeight();
		    				break;
		    				
		    			case 101:
		    			case 119:
		    			case 120:
		    				if (l.getLayoutPosition() == 2 || l.getLayoutPosition() == 3)
		    					break;
		    				bottom = l.getTextHeight();
		    				break;
		    				
		    			case 115:
		    				if (l.getLayoutPosition() == 1 || l.getLayoutPosition() == 3)
		    					break;
		    				left = l.getTextWidth();
		    				break;
		    			case 116:
		    				if (l.getLayoutPosition() == 1 || l.getLayoutPosition() == 3)
		    					break;
		    				right = l.getTextWidth();
		    				break;
	    			}
    			}
	    	}
    		Insets2 margin = r.getMargin();
    		// Insets2 is built in top, left, bottom, right order, matching the arguments here.
    		return new Insets2(top + margin.top, left + margin.left, bottom + margin.bottom, right + margin.right);
    	}
    	
    	// Other realizers have no padding
    	return new Insets2(0, 0, 0, 0);
    }
    
    /**
     * Returns the margin of the box plus the space taken by its label.
     */
    public Insets2 getMargin(NodeRealizer realizer)
    {
		// Calculate border
        double top = 0, bottom = 0, left = 0, right = 0;
        if (realizer instanceof SizedBox)
        {
    		SizedBox r = (SizedBox) realizer;
    		if (r.getLabelCount() > 0)
    		{
    			Label l = r.getLabel();
    			if (l.hasText())
    			{
	    			switch (l.getLayoutMode())
	    			{
		    			case 102:
		    			case 117:
		    			case 118:
		    				if (l.getLayoutPosition() == 2 || l.getLayoutPosition() == 3)
		    					break;
		    				top = l.getTextHeight();
		    				break;
		    				
		    			case 101:
		    			case 119:
		    			case 120:
		    				if (l.getLayoutPosition() == 2 || l.getLayoutPosition() == 3)
		    					break;
		    				bottom = l.getTextHeight();
		    				break;
		    				
		    			case 115:
		    				if (l.getLayoutPosition() == 1 || l.getLayoutPosition() == 3)
		    					break;
		    				left = l.getTextWidth();
		    				break;
		    			case 116:
		    				if (l.getLayoutPosition() == 1 || l.getLayoutPosition() == 3)
		    					break;
		    				right = l.getTextWidth();
		    				break;
	    			}
    			}
    		}
    		
    		Insets2 margin = r.getMargin();
    		return new Insets2(top + margin.top, left + margin.left, bottom + margin.bottom, right + margin.right);
    	}
    	
    	// Other realizers have no margin
    	return new Insets2(0, 0, 0, 0);
    }

    /**
     * Retrieves the reconnector of the realizer's graph, or null if the
     * realizer has no node.
     */
    protected EdgeReconnector getReconnector(NodeRealizer r)
    {
    	Node2 n = r.getNode();
    	if (n == null) return null;
    	// Null is returned only when the realizer has no node; a graph without a reconnector
    	// depends on forGraph.
    	return EdgeReconnector.forGraph(n.getGraph());
    }
    
    /**
     * Resets the bounds of the node when its label or the state label of its
     * painter changed.
     */
    public void resetBounds(NodeRealizer node, Label label)
    {
    	// Bounds are reset only while the preferred size is enforced; otherwise the call does
    	// nothing.
    	if (getEnforceMinimum())
    	{
    		if (node instanceof SizedBox)
    		{
    			SizedBox r = (SizedBox) node;
    			
    			String configurationName = r.getConfigurationName();
    			GenericNode.Painter painter = (GenericNode.Painter) GenericNode.getFactory().lookup(
    					configurationName, 
    					GenericNode.Painter.class);

    			Label l2 = null;
    			if (painter instanceof GroupNodePainter)
					l2 = ((GroupNodePainter) painter).getStateStyle(r);
    			
    			// Only changes to this box's own label or to its painter's state label clear the
    			// bounds; other labels are ignored.
    			if (label == r.getLabel() || (l2 != null && label == l2)) {

    				// Reset the bounds to an empty rectangle
    				node.setBounds(new Rectangle2D.Double());
    			}
    		}
    		else
    		{
    			// Reset the bounds to an empty rectangle
    			node.setBounds(new Rectangle2D.Double());
    		}
    	}
    }
    
    /**
     * The minimum is the padding, raised to the preferred size when enforced; locked boxes without
     * enforcement fall back to 1x1.
     */
    public Size getMinimumSize(NodeRealizer node)
    {
		Insets2 padding = getPadding(node);
		double w = padding.left + padding.right, h = padding.top + padding.bottom;
		
		if (getEnforceMinimum())
		{
			Dimension2D preferred = getPreferredSize(node);
			return new Size(
					Math.max(w, preferred.getWidth()),
					Math.max(h, preferred.getHeight()));
		}
		
		if (node instanceof SizedBox)
		{
			SizedBox sized = (SizedBox) node;
			if (sized.getLocked())
				return new Size(1, 1);
			
			return new Size(w, h);
		}
		
		return new Size(w, h);
    }
    
    public Size getMaximumSize(NodeRealizer node)    
    { return new Size(Integer.MAX_VALUE, Integer.MAX_VALUE); }
    
}
