package graph.transform;

import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * The <code>GraphRemover</code> class removes nodes and edges from a graph
 * and keeps them in buffers, so that they can be restored later.
 * 
 * @see Graph
 */
public class GraphRemover {

	/*
	 * The graph
	 */
	private Graph graph;
	/*
	 * The buffer with edges
	 */
	protected EdgeList edgeBuffer;

	/*
	 * The buffer with nodes
	 */
	protected ElementList nodeBuffer;

	/*
	 * Whether elements are hidden and unhidden instead of
	 * being removed and reinserted
	 */
	private boolean keepDangling = true;

	/**
	 * Creates a new instance of <code>GraphRemover</code>
	 * for the given graph.
	 */
	public GraphRemover(Graph graph) 
	{
		// Buffers work as stacks: flushing pops the most recent removal first. Nodes are flushed
		// before edges so that restored edges find their end nodes present.
		this.graph = graph;
		this.edgeBuffer = new EdgeList();
		this.nodeBuffer = new ElementList();
	}

	public void setDanglingRemoval(boolean danglingRemoval) {
		// The stored flag is the inverse: dangling removal means real removeEdge and removeNode
		// calls, while the default hides elements instead.
		this.keepDangling = !danglingRemoval;
	}

	public boolean isDanglingRemoval() {
		return !keepDangling;
	}

	public void removeAllNodes()
	{
		NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
			// Removing the current node while the cursor is still on it relies on the graph cursor
			// tolerating removal of its current element.
			removeNode(nodes.node());
			nodes.next();
		}			
	}

	public void removeAllEdges()
	{
		// This relies on the edge cursor tolerating removal of its current edge.
		for(EdgeCursor edges=graph.edges();edges.ok();edges.next()) {
			removeEdge(edges.edge());
		}			
	}
	
	/**
	 * Removes all flagged edges.
	 */
	public void removeFlaggedEdges() 
	{
		for(EdgeCursor iter = graph.edges();iter.ok();iter.next()) {
			if (iter.edge().isFlagged())
				removeEdge(iter.edge());
		}
	}

	/**
	 * Removes all flagged edges and all parallel edges.
	 */
	public void removeAllMarked() 
	{
		removeFlaggedEdges();		
		// Flagged edges are removed first, so rewiring only considers the edges that remain.
		rewireEdges();		
	}
	
	/**
	 * Restores all pending nodes and edges.
	 */
	public void flushPending() 
	{
		flushNodes();
		flushEdges();
	}
	
	/**
	 * Restores all pending nodes that are not in the graph.
	 */
	public void flushNodes() 
	{
		while (!nodeBuffer.isEmpty()) {
			Node3 n = nodeBuffer.pop();
			
			// An element that was already restored some other way is skipped, so a duplicate
			// buffer entry does not insert it twice.
			if (!graph.contains(n)) {
				removeNodeFromGraph(n);
			}
		}
	}

	/**
	 * Restores all pending edges that are not in the graph.
	 */
	public void flushEdges() 
	{
		while (!edgeBuffer.isEmpty()) {
			Edge e = edgeBuffer.pop();
			
			if (!graph.contains(e)) {
				removeEdgeFromGraph(e);
			}
		}
	}
	
	/**
	 * Removes a node and all of its incident edges
	 * from the graph.
	 */
	public void removeNode(Node3 v) 
	{
		// advance before removing, removal changes the edge links
		for (Edge e = v.firstOutEdge(); e != null;) {
			// The next edge is read before removal, because hiding or removing the current edge
			// unlinks it from the node's edge chain.
			Edge current = e;
			e = e.nextOutEdge();
			edgeBuffer.push(current);
			if (keepDangling)
				graph.hide(current);
			else
				graph.removeEdge(current);
		}
		// A self-loop is removed by the out-edge loop and does not show up here again.
		for (Edge e = v.firstInEdge(); e != null;) {
			Edge current = e;
			e = e.nextInEdge();
			edgeBuffer.push(current);
			if (keepDangling)
				graph.hide(current);
			else
				graph.removeEdge(current);
		}
		// The node goes into the buffer after its edges. Flushing restores nodes first, so the
		// order between the buffers does not matter.
		nodeBuffer.push(v);
		if (keepDangling)
			graph.hide(v);
		else
			graph.removeNode(v);
	}

	/**
	 * Removes an edge from the graph.
	 * @param e The edge to remove.
	 */
	public void removeEdge(Edge e) 
	{
		edgeBuffer.push(e);
		
		if (keepDangling)
			graph.hide(e);
		else
			graph.removeEdge(e);
	}

	/**
	 * Removes the nodes provided by the specified cursor from the graph.
	 */
	public void removeNodeIterator(NodeCursor iter) 
	{
		while (iter.ok()) {
			removeNode(iter.node());
			iter.next();
		}
	}

	/**
	 * Removes all edges provided by the specified edge cursor from the graph.
	 * @param iter The edge cursor with the edges to remove
	 */
	public void removeEdgeSet(EdgeCursor iter) 
	{
		while (iter.ok()) {
			removeEdge(iter.edge());
			iter.next();
		}
	}

	/**
	 * Removes all edges in the specified list from the graph.
	 * @param list A list of edges to remove
	 */
	public void removeEdges (EdgeList list) 
	{
		for (ListCell iter = list.firstCell(); iter != null; iter = iter.next()) {
			removeEdge((Edge) iter.getValue());
		}
	}
	
	/**
	 * Removes all nodes in the specified list from the graph.
	 * @param list A list of nodes to remove
	 */
	public void removeNodes (ElementList list) 
	{
		for (ListCell iter = list.firstCell(); iter != null; iter = iter.next()) {
			removeNode((Node3) iter.getValue());
		}
	}

	/**
	 * Removes all nodes and edges provided 
	 * by the cursor from the graph.
	 */
	public void removeElements(Cursor2 iter) 
	{
		while (iter.ok()) {
			Object e = iter.current();
			
			if (e instanceof Node3) {
				removeNode((Node3)e);
			} else if (e instanceof Edge) {
				removeEdge((Edge)e);
			} else {
				// Anything other than a node or edge aborts the loop, and elements removed earlier
				// stay removed.
				throw new ClassCastException("Node or Edge expected");
			}
			iter.next();
		}
	}
	
	/**
	 * Adds all edges to the graph and all nodes
	 * that are required for the edges.
	 * @param iter A collection of edges to insert
	 */
	public static void addEdges(Graph graph, EdgeCursor iter)
	{
		// The cursor is rewound, so the whole collection is processed whatever its current
		// position.
		iter.toFirst();
		while (iter.ok()) {
			Edge e = iter.edge();
			// End nodes are unhidden before the edge, because an edge cannot be shown while an end
			// node is absent.
			if (!graph.contains(e.source()))
				graph.unhide(e.source());
			if (!graph.contains(e.target()))
				graph.unhide(e.target());
			if (!graph.contains(e))
				graph.unhide(e);
			iter.next();
		}
	}
	
	/**
	 * Removes all edges from the graph and
	 * all nodes that become isolated.
	 * @param iter A collection of edges to remove
	 */
	public static void removeEdgesAndNodes(Graph graph, EdgeCursor iter)
	{
		iter.toFirst();
		while (iter.ok()) {
			Edge e = iter.edge();
			
			// Degree is checked after hiding, so a node is hidden once its last visible edge is
			// gone. A shared end node is tested again for each edge.
			if(graph.contains(e))
				graph.hide(e);
			if(e.source().degree() == 0)
				graph.hide(e.source());
			if(e.target().degree() == 0)
				graph.hide(e.target());
				
			iter.next();
		}
	}

	/**
	 * Gets the Graph associated with this remover
	 */
	public Graph getGraph() {
		return graph;
	}

	/*
	 * Restores the edge in the graph
	 */
	protected void removeEdgeFromGraph(Edge e) 
	{
		if (keepDangling) 
			graph.unhide(e);
		else 
			graph.reinsertEdge(e);
	}

	/**
	 * Restores the specified edge if it is not in a graph
	 * and removes it from the pending edges.
	 */
	public void detachEdge(Edge e) 
	{
		if (e.getGraph() == null) {
			removeEdgeFromGraph(e);
		}
		edgeBuffer.remove(e);
	}
	
	/**
	 * Restores the specified edges that are not in a graph
	 * and removes them from the pending edges.
	 */
	public void detachEdges(EdgeList list) 
	{
		EdgeList unpinned = new EdgeList();
		
		// restore all edges that are not in a graph
		ListCell iter = list.firstCell();
		while (iter!=null) {
			Edge e = (Edge)iter.getValue();
			if (e.getGraph() == null) {
				removeEdgeFromGraph(e);
				unpinned.add(e);
			}
			iter= iter.next();
		}
		
		// The boolean array is sized by the current edge count, and restored edges are already
		// counted in it.
		EdgeMap traversed = DataFactory.createEdgeMap(new boolean[graph.edgeCount()]);
		
		// mark the restored edges
		iter = unpinned.firstCell();
		while (iter!=null) {
			traversed.setBoolean(iter.getValue(),true);
			iter = iter.next();
		}
		
		iter = edgeBuffer.firstCell();
		while (iter!=null) {
			Edge e = (Edge)iter.getValue();
			// Only buffered edges that are back in this graph and marked as restored are dropped;
			// others stay pending.
			if (e.getGraph() == graph) {
				if (traversed.getBoolean(e)) {
					edgeBuffer.removeCell(iter);
				}
			}
			iter = iter.next();
		}
	}
	
	/**
	 * Restores the specified node if it is not in a graph and
	 * removes it from the pending nodes.
	 * 
	 * @param n The node to restore
	 * @param includeEdges Whether to also restore the pending edges between the node and nodes of the graph
	 */
	public void detachNode(Node3 n,boolean includeEdges) 
	{
		if (n.getGraph() == null) {
			removeNodeFromGraph(n);
		}
		nodeBuffer.remove(n);
		if (includeEdges) {
			for (ListCell iter = edgeBuffer.firstCell(); iter!=null;) {
				Edge e = (Edge)iter.getValue();
				
				// A pending edge is restored only if its far end is already in the graph, so no
				// edge is reinserted with a missing endpoint.
				if ( ( e.source()==n && e.target().getGraph()==graph )
					|| (e.target() == n && e.source().getGraph()==graph )
					) {
					// The cell is unlinked before the loop advances; this relies on a removed cell
					// keeping its next link.
					edgeBuffer.removeCell(iter);
					removeEdgeFromGraph(e);
				}			
				iter = iter.next();
			}
		}
	}
	
	/**
	 * Restores the specified nodes that are not in a graph and
	 * removes the pending nodes that are in the graph again.
	 * 
	 * @param list List of nodes to restore
	 * @param includeEdges Whether to also restore the pending edges between nodes of the graph that touch a restored node
	 */	
	public void detachNodes(ElementList list, boolean includeEdges) 
	{
		ElementList unpinned = new ElementList();
		
		// restore all nodes that are not in a graph
		ListCell iter = list.firstCell();
		while (iter!=null) {
			Node3 n = (Node3)iter.getValue();
			if (n.getGraph() == null) {
				removeNodeFromGraph(n);
				unpinned.add(n);
			}
			iter= iter.next();
		}
		
		TypedStore traversed = DataFactory.createNodeMap(new boolean[graph.nodeCount()]);
		
		// mark the restored nodes
		iter = unpinned.firstCell();
		while (iter!=null) {
			traversed.setBoolean(iter.getValue(),true);
			iter = iter.next();
		}
		
		iter = nodeBuffer.firstCell();
		while (iter!=null) {
			Node3 n = (Node3)iter.getValue();
			// Every buffered node now back in the graph is dropped, not just those in the list.
			if (n.getGraph() == graph) {
				nodeBuffer.removeCell(iter);
			}
			iter = iter.next();
		}
		if (includeEdges) {
			iter = edgeBuffer.firstCell();
			while (iter!=null) {
				Edge e = (Edge)iter.getValue();
				// Both end nodes must be in the graph, and at least one must be newly restored.
				if (e.source().getGraph()==graph && e.target().getGraph()==graph &&
					(traversed.getBoolean(e.target()) || traversed.getBoolean(e.source()))) {
					edgeBuffer.removeCell(iter);
					removeEdgeFromGraph(e);
				}			
				iter = iter.next();
			}
		}
	}
	
	/*
	 * Restores the node in the graph
	 */
	protected void removeNodeFromGraph(Node3 n) 
	{
		if (keepDangling) 
			graph.unhide(n);
		else 
			graph.reinsertNode(n);
	}
	
	public NodeCursor getNodes() 
	{
		return nodeBuffer.cursor();
	}
	
	public EdgeCursor getEdges() 
	{
		return edgeBuffer.cursor();
	}

	/**
	 * Removes all parallel edges
	 * in the current graph.
	 */
	public void rewireEdges() 
	{
		// For the node being scanned, this maps each neighbour to the first edge seen towards it;
		// any later edge to the same neighbour is a parallel edge.
		TypedStore traversed = graph.createNodeMap();
		
		// for each node
		for (NodeCursor iternodes = graph.nodes(); iternodes.ok(); iternodes.next()) {
			Node3 v = iternodes.node();
			
			EdgeCursor iteredges = v.edges();
			Edge e = null;
			// for each edge around the node
			while (iteredges.ok()) {
				e = iteredges.edge();
				Node3 w = e.opposite(v);
				Edge s = (Edge)traversed.getObject(w);
				// A self-loop appears twice around its node; the second visit finds itself stored
				// and is kept.
				if (s == e) {
					// already visited
				} else {
					if (s == null) {
						traversed.setObject(w,e);
					} else {
						// we have a parallel edge
						removeEdge(e);
					}
				}
				iteredges.next();
			}
			iteredges = v.edges();
			while (iteredges.ok()) {
				e =  iteredges.edge();
				// The marks for this node's neighbours are cleared, so the next node starts with
				// an empty map without allocating a new one.
				traversed.setObject(e.opposite(v),null);
				iteredges.next();
			}
		}
		graph.disposeNodeMap(traversed);
	}

}
