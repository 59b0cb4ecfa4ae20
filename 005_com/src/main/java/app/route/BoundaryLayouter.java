/*
 * Wraps a core layouter so that, when the graph carries a grid selection state and the core chain
 * holds an orthogonal edge router, the router runs against a frame of temporary marked nodes and
 * edges along the grid's column and row lines. doLayout measures the grid, adds those nodes and
 * edges, hides marked selected nodes and narrows the router's scope with a filtering edge
 * predicate. It then runs the core, removes the marked nodes and restores the scope and provider.
 * Finally it writes column and row sizes back. canLayout uses Guard to do a dry run of doLayout
 * that only queries the real core.
 */
package app.route;

import app.graph.Edge;
import app.graph.NodeCursor;
import app.graph.NodeStack;
import app.graph.BendCursor;
import app.graph.Node2;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.geom.Point2;
import app.layout.DecodeContext;
import app.layout.ComponentLayouter;
import app.layout.LayouterWrapper;
import app.layout.grid.SelectionState;
import app.layout.grid.Column;
import app.layout.grid.Row;
import app.layout.grid.Marked;
import app.layout.stage.StageSupport;
import app.util.EdgeCollector;
import app.util.LayoutFilter;

import java.util.HashMap;

public class BoundaryLayouter extends ComponentLayouter
{
	/**
	 * Constructs a boundary layouter without a core layouter.
	 * A core layouter must be set, before this layouter can be
	 * used.
	 */
	public BoundaryLayouter()
	{}

	/**
	 * Constructs a boundary layouter with given core layouter.
	 * @param coreLayouter the core layouter used internally
	 */
	public BoundaryLayouter(app.layout.Layouter coreLayouter)
	{
		super(coreLayouter);
	}

	/**
	 * With a core set, Guard takes the core's place, so core calls inside doLayout reach the Guard
	 * instead of doing a layout. guard.canLayout then puts the original core back.
	 */
	public boolean canLayout(DecodeContext graph)
	{
		if (getCoreLayouter() == null)
			return true;
		Guard guard = new Guard(this);
		doLayout(graph);
		return guard.canLayout(graph);
	}

	/**
	 * Places the node by its position with the given size and marks it, so the cleanup loop after
	 * the core layout removes it.
	 */
	private Node2 createCornerNode(Point2 position, double width, double height, NodeMarks marks, DecodeContext graph)
	{
		Node2 node = graph.createNode();
		marks.setBool(node, true);
		graph.setSize(node, width, height);
		graph.setPosition(node, position);
		return node;
	}

	/**
	 * Reuses the node already stored under an equal position key, so a grid line point shared by
	 * neighbouring columns or rows gets one node. New nodes are centered on the point and marked
	 * for removal.
	 */
	private Node2 getOrCreateNode(Point2 position, HashMap existingNodes, double width, double height, NodeMarks marks, DecodeContext graph)
	{
		Node2 node = (Node2) existingNodes.get(position);
		if (node != null)
			return node;
		node = graph.createNode();
		marks.setBool(node, true);
		graph.setSize(node, width, height);
		graph.setCenter(node, position.getX(), position.getY());
		existingNodes.put(position, node);
		return node;
	}

	public void doLayout(DecodeContext graph)
    {
		OrthogonalEdgeRouter router = findGraphBoundary();
		SelectionState selectedItems = SelectionState.from(graph);

		// Without a selection state or a router, the core runs alone and no temporary nodes are
		// made.
		if (selectedItems == null)
		{
			getCoreLayouter().doLayout(graph);
			return;
		}
        if (router == null)
        {
			getCoreLayouter().doLayout(graph);
	        return;
        }

		NodeMarks marks = graph.createNodeMarks();

		// Extremes start at the opposite limits so the first column or row sets them. Example:
		// columns at 0 with width 100 and at 100 with width 50 give minX 0 and maxX 150.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (BendCursor bc = selectedItems.getColumns().cursor(); bc.ok(); bc.next())
		{
			Column column = (Column) bc.current();
			minX = Math.min(minX, column.getPosition());
			maxX = Math.max(maxX, column.getPosition()+column.getWidth());
		}
		for (BendCursor bc = selectedItems.getRows().cursor(); bc.ok(); bc.next())
		{
			Row row = (Row) bc.current();
			minY = Math.min(minY, row.getPosition());
			maxY = Math.max(maxY, row.getPosition()+row.getHeight());
		}

		// The four bars lie just outside the grid: left and top are shifted by spacing, right
		// starts at maxX, bottom at maxY. Each spans the full grid height or width.
		double spacing = router.getSpacing();
		// add 4 dummy nodes enclosing the grid
		createCornerNode(new Point2(minX-spacing, minY), spacing, maxY-minY, marks, graph);
		createCornerNode(new Point2(maxX, minY), spacing, maxY-minY, marks, graph);
		createCornerNode(new Point2(minX, minY-spacing), maxX-minX, spacing, marks, graph);
		createCornerNode(new Point2(minX, maxY), maxX-minX, spacing, marks, graph);

		// connect the intersection points of the grid lines by edges
		HashMap existingNodes = new HashMap();
		// Each column gets nodes at its left and right line, at the grid's top and bottom.
		// Vertical edges are checked first because adjacent columns share a line and thus its
		// nodes.
		for (BendCursor bc = selectedItems.getColumns().cursor(); bc.ok(); bc.next())
		{
			Column column = (Column) bc.current();
			Node2 topLeft = getOrCreateNode(new Point2(column.getPosition(), minY), existingNodes, spacing, spacing, marks, graph);
			Node2 topRight = getOrCreateNode(new Point2(column.getPosition()+column.getWidth(), minY), existingNodes, spacing, spacing, marks, graph);
			Node2 bottomLeft = getOrCreateNode(new Point2(column.getPosition(), maxY), existingNodes, spacing, spacing, marks, graph);
			Node2 bottomRight = getOrCreateNode(new Point2(column.getPosition()+column.getWidth(), maxY), existingNodes, spacing, spacing, marks, graph);
			// connect top and bottom end point of the current column
			graph.createEdge(topLeft, topRight);
			graph.createEdge(bottomLeft, bottomRight);
			// add the vertical edges unless they already exist
			boolean hasPredecessor = graph.containsEdge(topLeft, bottomLeft);
			if (!hasPredecessor)
				graph.createEdge(topLeft, bottomLeft);
			boolean hasSuccessor = graph.containsEdge(topRight, bottomRight);
			if (!hasSuccessor)
				graph.createEdge(topRight, bottomRight);
		}
		// Row nodes sit on minX and maxX, where the column pass may already have joined some of
		// them, so every edge is checked before it is created.
		for (BendCursor bc = selectedItems.getRows().cursor(); bc.ok(); bc.next())
		{
			Row row = (Row) bc.current();
			Node2 leftTop = getOrCreateNode(new Point2(minX, row.getPosition()), existingNodes, spacing, spacing, marks, graph);
			Node2 rightTop = getOrCreateNode(new Point2(maxX, row.getPosition()), existingNodes, spacing, spacing, marks, graph);
			Node2 leftBottom = getOrCreateNode(new Point2(minX, row.getPosition()+row.getHeight()), existingNodes, spacing, spacing, marks, graph);
			Node2 rightBottom = getOrCreateNode(new Point2(maxX, row.getPosition()+row.getHeight()), existingNodes, spacing, spacing, marks, graph);
			if (!graph.containsEdge(leftTop, rightTop))
				graph.createEdge(leftTop, rightTop);
			if (!graph.containsEdge(leftBottom, rightBottom))
				graph.createEdge(leftBottom, rightBottom);
			if (!graph.containsEdge(leftTop, leftBottom))
				graph.createEdge(leftTop, leftBottom);
			if (!graph.containsEdge(rightTop, rightBottom))
				graph.createEdge(rightTop, rightBottom);
		}

        // hide the selected nodes during the core layout
		EdgeCollector ecross = new EdgeCollector(graph);
		// Hidden nodes stay out of the core layout and come back through unhideAll right after it.
		NodeStack selectedNodes = collectSelectedNodes(graph);
		if (!selectedNodes.isEmpty())
			ecross.hide(selectedNodes);

        // temporarily restrict the router to the edges accepted by the filter
		final Object edgeGroupID = router.getSelectedEdgesKey();
		// The old edge provider, node provider and scope are saved here and restored after the
		// core layout. Scope 2 makes the router consult the edge key, which the filter below
		// replaces.
		final NodePredicate groupPredicate = graph.getDataProvider(edgeGroupID);
		final NodePredicate targetPredicate = graph.getDataProvider(router.getSelectedNodesKey());
		final byte mode = router.getScope();
		router.setScope((byte) 2);
		graph.addDataProvider(edgeGroupID, new LayoutFilter() {
			// With old scope 2, edges outside the old group are rejected, and then edges whose
			// source is a temporary node are rejected too. With old scope 4, only edges with a
			// selected end node pass, and marks are not checked. With any other scope, only the
			// marked-source check applies.
			public boolean getBool(Object domainObject) {
				Edge edge = (Edge)domainObject;
				if (mode == 2 &&
					!groupPredicate.getBool(edge)) {
					return false;
				}
				if (mode == 4) {
					if (!targetPredicate.getBool(edge.source()) &&
						!targetPredicate.getBool(edge.target()))
						return false;
				}
				else if (marks.getBool(edge.source())) return false;
				return true;
			}
		});
		getCoreLayouter().doLayout(graph);
		ecross.unhideAll();
        // remove the dummy nodes
		boolean hasBoundaryEdges = false;
		// Removes every node marked as temporary; the flag holds only the current node's mark.
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			hasBoundaryEdges = marks.getBool(nc.node());
			if (hasBoundaryEdges)
			{
				graph.removeNode(nc.node());
			}
		}
		// The filter is removed before the old provider is re-added. The marks are disposed only
		// after the core layout, since the filter reads them.
		router.setScope(mode);
		graph.removeDataProvider(edgeGroupID);
		if (groupPredicate != null)
			graph.addDataProvider(edgeGroupID, groupPredicate);
		graph.disposeNodeMarks(marks);

		// reset columns and rows
		for (BendCursor bc = selectedItems.getColumns().cursor(); bc.ok(); bc.next())
		{
			// Writes each column's current position back and fixes its current width as its
			// minimum size.
			Column column = (Column) bc.current();
			column.setPosition(column.getPosition());
			column.setMinimumSize(column.getWidth());
		}
		for (BendCursor bc = selectedItems.getRows().cursor(); bc.ok(); bc.next())
		{
			Row row = (Row) bc.current();
			row.setPosition(row.getPosition());
			row.setMinimumSize(row.getHeight());
		}
    }

	/**
	 * Returns an empty stack when StageSupport.appliesTo is false or no marker provider exists.
	 * Otherwise a node is added when its value is a Marked that reports isMarked.
	 */
	private NodeStack collectSelectedNodes(DecodeContext graphStructure)
	{
		NodeStack resultList = new NodeStack();
		NodePredicate predicate = graphStructure.getDataProvider(SelectionState.MARKER_KEY);
		if (!StageSupport.appliesTo(graphStructure) || predicate == null)
            return resultList;
		for (NodeCursor nc = graphStructure.nodes(); nc.ok(); nc.next())
		{
			Marked m = (Marked) predicate.get(nc.node());
			if (m!=null && m.isMarked())
				resultList.add(nc.node());
		}
		return resultList;
	}

	/**
	 * Walks down nested wrappers and returns the first that is an orthogonal edge router. It stops
	 * with null at the first core that is not a wrapper.
	 */
	OrthogonalEdgeRouter findGraphBoundary()
	{
		app.layout.Layouter rootLayouter = getCoreLayouter();
		while (rootLayouter instanceof LayouterWrapper)
		{
			if (rootLayouter instanceof OrthogonalEdgeRouter)
				return (OrthogonalEdgeRouter) rootLayouter;
			rootLayouter = ((LayouterWrapper) rootLayouter).getCoreLayouter();
		}
		return null;
	}
	
	/**
	 * Temporarily replaces the owner's core layouter and records whether the
	 * replaced core layouter can handle the graph.
	 */
	static class Guard extends ComponentLayouter {
		/**
		 * The owner stays rewired to this guard until canLayout is called on it.
		 */
		Guard(LayouterWrapper owner)
		{
			this.owner = owner;
			wrapped = owner.getCoreLayouter();
			owner.setCoreLayouter(this);
		}
		
		/**
		 * Does no layout, only records a refusal by the replaced layouter; once false, the flag
		 * stays false.
		 */
		public void doLayout(DecodeContext graph)
		{
			if (!wrapped.canLayout(graph)) {
				satisfied = false;
			}
		}
		
		/**
		 * Restores the owner's original core before returning, so it must be called once after the
		 * constructor.
		 */
		public boolean canLayout(DecodeContext graph)
		{
			boolean result = satisfied;
			owner.setCoreLayouter(wrapped);
			return result;
		}
		
		/**
		 * Starts true, so a run that never reaches the guard reports true.
		 */
		boolean satisfied = true;
		app.layout.Layouter wrapped;
		LayouterWrapper owner;
	}
}
