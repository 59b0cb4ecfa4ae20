package app.layout;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeCursor;
import app.graph.GraphObject;
import app.graph.NodeCursor;
import app.graph.NodePredicate;
import app.graph.NodeStack;

/**
 * Subgraph layouter.
 * 
 * <p>
 * This layouter hides all graph elements that are not part of the subgraph
 * marked by the <code>NodePredicate</code> registered under its key, gives the
 * remaining graph to the wrapped <code>Layouter</code> and reinstates the
 * removed graph elements afterwards.
 * </p>
 */
public class SubgraphLayouter extends ComponentLayouter {
	/** The key for identifying the node set. */
	Object key = Layouter.SUBGRAPH_NODES_KEY;

	/** List to store temporarily removed edges during layout. */
	EdgeList removedEdges = new EdgeList();

	/** List to store temporarily removed nodes during layout. */
	NodeStack removedNodes = new NodeStack();

	/**
	 * Creates a new <code>SubgraphLayouter</code> instance with the wrapped
	 * layouter. The nodes controlled by this layouter have to be defined by a
	 * <code>NodePredicate</code>.
	 * 
	 * @param core
	 *            The <code>Layouter</code> that will be wrapped by this
	 *            <code>SubgraphLayouter</code>.
	 */
	public SubgraphLayouter(Layouter core)
	{
		this();
		setCore(core);
	}
	/**
	 * Creates a new <code>SubgraphLayouter</code> instance without a core
	 * layouter.
	 */
	public SubgraphLayouter()
	{
	}
	/**
	 * Returns the key used to identify the node set.
	 * @return The key used to identify the node set.
	 */

	public Object getKey()
	{
		return key;
	}
	/**
	 * Sets the key used to identify the node set.
	 * @param key
	 *            The key.
	 * @throws IllegalArgumentException if the given key is <code>null</code>.
	 */
	public void setKey(Object key)
	{
		// A null key is rejected because it would not identify any predicate.
		if(key == null) {
			throw new IllegalArgumentException("null");
		}
		this.key = key;
	}
	/**
	 * Runs the core layouter on the marked subgraph only.
	 */
	public void layout(LayoutGraph graph)
	{

		// Without a core layouter this does nothing at all. The hide and restore calls always come
		// in pairs around the core call.
		if(getCore() != null) {
			// temporarily hide elements that should not be considered
			// by coreLayout
			hideElements(graph);
			layoutCore(graph);
			restoreElements(graph);
		}
	}

	public boolean accepts(LayoutGraph graph)
	{
		boolean result;
		if(getCore() != null) {
			// temporarily hide elements that should not be considered
			// by coreLayout
			hideElements(graph);
			// The core is asked about the same reduced graph that layout would hand it, and the
			// graph is restored before the answer is returned.
			result = getCore().accepts(graph);
			restoreElements(graph);
		}
		else {
			result = true;
		}
		return result;
	}


	/**
	 * Remove all edges from the graph that are not to be handled by the wrapped
	 * layouter. Nodes can be hidden, because all edges connected to them are
	 * hidden as well.
	 * 
	 * @param graph
	 *            The graph that will be partly hidden.
	 */
	private void hideElements(GraphObject graph)
	{

		// Without a predicate under the key, nothing is hidden and the core sees the whole graph.
		NodePredicate filter = graph.getNodePredicate(getKey());
		if(filter != null) {
			// An edge stays only if both of its endpoints are in the subgraph. Edges are removed
			// before nodes, so the node pass finds every edge of an outside node already removed.
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				if(!(filter.test(e.source()) 
						&& filter.test(e.target()))) {
					removedEdges.push(e);
					graph.removeEdge(e);
				}
			}
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				if(!filter.test(nc.node())) {
					removedNodes.push(nc.node());
					graph.removeNode(nc.node());
				}
			}
		}
	}
	
	/**
	 * Restore all nodes and edges previously hidden.
	 * 
	 * @param graph
	 *            The graph to work on.
	 */
	private void restoreElements(GraphObject graph)
	{

		// put all temporarily removed nodes back into the graph
		while(!removedNodes.isEmpty()) {
			// Nodes are reinserted before edges so that every restored edge finds both endpoints
			// present. Popping the stacks empties them, ready for the next call.
			graph.reinsertNode(removedNodes.pop());
		}
		// put all temporarily removed edges back into the graph structure
		while(!removedEdges.isEmpty()) {
			graph.reinsertEdge(removedEdges.pop());
		}
	}
}
