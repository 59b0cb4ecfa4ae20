package graph.transform;

import java.util.Map;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

/**
 * This interface defines methods used by <code>GraphCopier</code>
 * to create new nodes and edges in the target graph. It follows the
 * <i>template pattern</i> where <code>GraphCopier</code> provides the
 * template for creating new nodes and edges in the target graph. The
 * actual creation and duplication of data structures is delegated to
 * factory objects.
 * @see GraphCopier
 */
public interface CopyFactory {
		
	
	/**
	 * Returns the target graph used for copying.
	 * @return The target graph used for copying, may be null.
	 */
	Graph getGraph ();
		
	/**
	 * This method is called before the first node or edge is 
	 * copied using the factory.
	 * @param sourceGraph The source graph that is copied
	 * @param targetGraph The target graph used in this copy operation
	 * @see #finish(Graph, Graph, Map, Map)
	 */
	void initialize (Graph sourceGraph, Graph targetGraph);
	
	/**
	 * This method is called after the last node or edge is 
	 * copied using the factory. The <code>copiedNodes</code> and
	 * <code>copiedEdges</code> maps can be used to perform additional
	 * operations.
	 * @param sourceGraph The source graph that is copied
	 * @param targetGraph The target graph used in this copy operation
	 * @param copiedNodes A mapping from original to copied nodes
	 * @param copiedEdges A mapping from original to copied edges or null
	 * @see #initialize(Graph, Graph)
	 */
	void finish (Graph sourceGraph, Graph targetGraph, Map copiedNodes, Map copiedEdges);
	
	/*
	 * Copies a node to the target Graph using the information from the source node.
	 */
	Node3 copyNode (Graph target, Node3 fromNode);
	
	/**
	 * Copies an edge to the target graph using the information from the source edge.
	 */
	Edge copyEdge (Graph target, Node3 source,Node3 target2, Edge edge);
	
}
