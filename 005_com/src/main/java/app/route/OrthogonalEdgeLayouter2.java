package app.route;

import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeStack;
import app.graph.EdgeCursor;
import app.graph.NodePredicate;
import app.layout.DecodeContext;
import app.layout.ComponentLayouter;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.NodeBox;
import app.util.EdgeCollector;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes only the area around the nodes or edges selected for the
 * orthogonal edge router. Edges and nodes outside the enlarged bounding box
 * of the selection are hidden during the core layout, and four frame nodes
 * are placed around the box.
 */
public class OrthogonalEdgeLayouter2 extends ComponentLayouter
{
	/**
	 * Initializes the layouter with a given core layouter.
	 */
	public OrthogonalEdgeLayouter2(Layouter coreLayouter)
	{
		setCoreLayouter(coreLayouter);
	}

	public boolean canLayout(DecodeContext graph)
	{
		return getCoreLayouter().canLayout(graph);
	}
	
	/**
	 * Performs the orthogonal edge layout
	 */
	public void doLayout(DecodeContext graph)
	{
		// A chain without an OrthogonalEdgeRouter is rejected rather than forwarded.
		OrthogonalEdgeRouter router = findOrthogonalRouter();
		if (router == null)
			throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
		if (!needsRouting(graph, router))
		{
			// just do forward layout
			getCoreLayouter().doLayout(graph);
			return;
		}

        // collect the nodes selected by the router's scope
        NodeStack selectedGraphParts = new NodeStack();
		// Only scopes 4 and 2 fill the selection. A node may be added more than once; the list
		// only feeds the bounding box.
		if (router.getScope() == 4)
		{
			NodePredicate targetGroup = graph.getDataProvider(router.getSelectedNodesKey());
			if (targetGroup != null)
				for (NodeCursor nc = graph.nodes();
					 nc.ok(); nc.next())
				{
					if (targetGroup.getBool(nc.node()))
					{
						selectedGraphParts.add(nc.node());
						// add the neighbors of the selected node as well
						for (NodeCursor childCursor=nc.node().neighbors(); childCursor.ok(); childCursor.next())
						{
						    selectedGraphParts.add(childCursor.node());
						}
					}
				}
		}
		if (router.getScope() == 2)
		{
			NodePredicate edgeGroup = graph.getDataProvider(router.getSelectedEdgesKey());
			if (edgeGroup != null)
			{
				for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
				{
					if (edgeGroup.getBool(ec.edge()))
					{
						selectedGraphParts.add(ec.edge().source());
						selectedGraphParts.add(ec.edge().target());
					}
				}
			}
		}
        // compute border box of selected parts
		Rectangle2D selectedBB = NodeBounds.getBoundingBox(graph,
			selectedGraphParts.nodes());
		// The border is never below 50. For example, spacing 4 gives 50 and spacing 20 gives 100.
		final double borderWidth = Math.max(5*router.getSpacing(), 50);
		selectedBB.setFrame(selectedBB.getX()-borderWidth,
			selectedBB.getY()-borderWidth,
			selectedBB.getWidth()+2*borderWidth,
			selectedBB.getHeight()+2*borderWidth);

		// hide all edges that do not reach into the border box
        EdgeCollector ecross = new EdgeCollector(graph);
        // end nodes of the edges that reach into the border box
		Set bbNodes = new HashSet();
		// An edge that reaches into the box keeps both of its end nodes visible, even nodes lying
		// outside the box.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			Edge e=ec.edge();
			if (NodeBounds.intersects(graph, e, selectedBB))
			{
				bbNodes.add(e.source());
				bbNodes.add(e.target());
				continue;
			}
			ecross.hide(e);
		}
		// hide the nodes outside the border box that are not such end nodes
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node2 n=nc.node();
			NodeBox bb = graph.getNodeBox(n);
			if (!selectedBB.intersects(bb.getX(), bb.getY(), bb.getWidth(), bb.getHeight()))
			{
				if (!bbNodes.contains(n))
					ecross.hide(n);
			}
		}
		// frame nodes around the border box
        Node2 l = graph.createNode();
        graph.setSize(l, 10, 20+selectedBB.getHeight());
        graph.setLocation(l, selectedBB.getX()-10, selectedBB.getY()-10);
        Node2 r = graph.createNode();
        graph.setSize(r, 10, 20+selectedBB.getHeight());
        graph.setLocation(r, selectedBB.getX()+selectedBB.getWidth(), selectedBB.getY()-10);
        Node2 top = graph.createNode();
        graph.setSize(top, 20+selectedBB.getWidth(), 10);
		graph.setLocation(top, selectedBB.getX()-10, selectedBB.getY()-10);
		Node2 bottom = graph.createNode();
		graph.setSize(bottom, 20+selectedBB.getWidth(), 10);
		graph.setLocation(bottom, selectedBB.getX()-10, selectedBB.getY()+selectedBB.getHeight());
		// The frame nodes must be removed before unhideAll, so that only the original graph is
		// restored.
		getCoreLayouter().doLayout(graph);
		graph.removeNode(l);
		graph.removeNode(r);
		graph.removeNode(top);
		graph.removeNode(bottom);
		ecross.unhideAll();
	}

	/**
	 * Sets the size threshold used by {@link #needsRouting}
	 */
	public void setPortSpacing (int spacing)
	{
		portSpacing = spacing;
	}

	/**
	 * Gets the size threshold used by {@link #needsRouting}
	 */
	public int getPortSpacing()
	{
		return portSpacing;
	}

	private int portSpacing = 200;

	OrthogonalEdgeRouter findOrthogonalRouter()
	{
		app.layout.Layouter rootLayouter = getCoreLayouter();
		while (rootLayouter instanceof app.layout.LayouterWrapper)
		{
			if (rootLayouter instanceof OrthogonalEdgeRouter)
				return (OrthogonalEdgeRouter) rootLayouter;
			rootLayouter = ((app.layout.LayouterWrapper) rootLayouter).getCoreLayouter();
		}
		return null;
	}

	boolean needsRouting(DecodeContext graphStructure, OrthogonalEdgeRouter router)
	{
		byte groupMode = router.getScope();
		// Scope 0 means everything is routed, so the whole graph goes to the core layouter.
		if (groupMode == 0)
			return false;
		// The size is nodes plus edges, compared against portSpacing. For example, 120 nodes and
		// 90 edges give 210, which is at or above the default 200, so local routing is used.
		double graphWidth = graphStructure.nodeCount()+graphStructure.edgeCount();
		if (graphWidth < getPortSpacing())
		{
			return false;
		}
		return true;
	}
}
