/*
 * Builds graph views that take over a parent graph's elements, realizer and graph listeners and
 * default node and edge realizers, and builds root nodes from two node styles. createGraph calls
 * the superclass and then copyChildren, while getRoot hands the realizer from createStyle to the
 * view. The normal and hover templates are set up in the constructor and can be replaced through
 * the setters before later calls.
 */
package com.welneria.obf.B.I.layout;

import com.welneria.obf.graph.base.Element2;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.diagram.GraphFactory;
import com.welneria.obf.diagram.GraphListener;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.GroupShape;
import com.welneria.obf.diagram.LabelChangeListener;
import com.welneria.obf.diagram.NodeRealizer;

import java.awt.Color;
import java.util.Iterator;

public class NodeStyleFactory extends GraphFactory
{
	private NodeRealizer normalStyle;
	private NodeRealizer hoverStyle;
	
	public NodeStyleFactory()
	{
		initStyles();
	}
	
	public Graph createGraph(Object parent)
	{
        // The cast needs the superclass to return a GraphView, or a ClassCastException is thrown.
        GraphView g = (GraphView) super.createGraph(parent);
        copyChildren(g, parent);
        return g;
	}
	
	protected void copyChildren(GraphView g, Object parent)
	{
		// Copy the elements of the parent graph
		if (parent instanceof Graph)
		{
			// A parent that is a Graph but not a GraphView contributes only its elements; any
			// other parent, null included, contributes nothing.
			for (Iterator it = ((Graph) parent).elements(); it.hasNext(); )
				g.addElement((Element2) it.next());
		}

		// And the listeners and default realizers of the parent view
		if (parent instanceof GraphView)
		{
			GraphView parentGraph = (GraphView) parent;
			for (Iterator it = parentGraph.getRealizerListeners(); it.hasNext(); )
				g.addRealizerListener((LabelChangeListener) it.next());
			for (Iterator it = parentGraph.getGraphListeners(); it.hasNext(); )
				g.addGraphListener((GraphListener) it.next());
			// Nodes and edges created later in the new view use the parent's defaults.
			g.setDefaultNodeRealizer(parentGraph.getDefaultNodeRealizer());
			g.setDefaultEdgeRealizer(parentGraph.getDefaultEdgeRealizer());
		}
	}
	
	public Node2 getRoot(Graph g, Object parent)
	{
		NodeRealizer realizer = createStyle(parent);
		// The cast means the graph passed in must be a GraphView.
		return ((GraphView) g).createNodeFromRealizer(realizer);
	}
	
	public NodeRealizer createStyle(Object parent)
	{
		NodeRealizer realizer = null;
		
		GroupShape shape = new DelegatingNode();
        NodeRealizer normal = getNormalStyle().copy();
		shape.addChild(normal);
        NodeRealizer hover = getHoverStyle().copy();
		shape.addChild(hover);
		// A Graph parent activates the hover style, which initStyles leaves locked; any other
		// parent, null included, activates the normal style.
		shape.setActiveShape(parent instanceof Graph?hover:normal);
		
		// With reversed false, the default, the caller gets only the active child and not the
		// group shape holding both.
		realizer = reversed?shape:shape.getActiveShape();
		return realizer;
	}
	
	/**
	 * Initializes the style objects used by the graph.
	 */
	void initStyles()
	{
		StyleNode realizer = null;
		
		realizer = new StyleNode();
        realizer.setSize(100.0, 60.0);
		realizer.setStrokeColor(new Color(0xF8, 0xEC, 0xC9));
		realizer.setDepth((byte) 6);
		realizer.setLocked(false);
		normalStyle = realizer;
		
		realizer = new StyleNode();		
        realizer.setSize(100.0, 60.0);
		realizer.setStrokeColor(new Color(0xF8, 0xEC, 0xC9));
		realizer.setDepth((byte) 6);
		// The two templates differ only in this locked flag.
		realizer.setLocked(true);
		hoverStyle = realizer;
	}

	public void setNormalStyle(NodeRealizer normalStyle) 
	{ this.normalStyle = normalStyle; }

	public void setHoverStyle(NodeRealizer hoverStyle) 
	{ this.hoverStyle = hoverStyle; }

	public NodeRealizer getNormalStyle() { return normalStyle; }

	public NodeRealizer getHoverStyle() { return hoverStyle; }
	
	private boolean reversed;
	
	/**
	 * Sets whether createStyle returns the group shape itself instead of
	 * its active shape.
	 */
	public void setReversed(boolean reversed) { this.reversed = reversed; }
	
	public boolean isReversed() { return reversed; }
	
}
