package graph.transform;

import java.util.Map;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

/**
 * This super class can be used to build nested copy factories. A 
 * nested factory delegates all factory methods to the base factory.
 * The hook methods that are called for copied nodes and edges
 * can be overridden to perform additional operations.
 * 
 * @see CopyFactory
 * @see GraphCopier
 */
public abstract class DelegatingCopyFactory implements CopyFactory {

	/**
	 * The inner factory. It is final and never null, so a chain of decorators cannot be broken or
	 * contain a cycle after construction.
	 */
	private final CopyFactory delegate;
	
	/**
	 * Creates a new instance of <code>DelegatingCopyFactory</code> with the specified
	 * <code>delegate</code> factory. All method calls are forwarded to <code>delegate</code>.
	 * @param delegate The delegate that takes all actual copy operations
	 */
	protected DelegatingCopyFactory(CopyFactory delegate) 
	{
		if (delegate == null) 
			throw new NullPointerException("delegatingFactory");

		this.delegate = delegate;
	}

	public void initialize(Graph sourceGraph, Graph targetGraph) {
		// Outer decorators prepare before inner ones, the reverse of the order used for copy and
		// finish hooks.
		onInitialize(sourceGraph, targetGraph);
		delegate.initialize(sourceGraph, targetGraph);
	}

	public void finish(Graph sourceGraph, Graph targetGraph, Map copiedNodes, Map copiedEdges) {
		// The delegate finishes first, so this hook sees the results of all inner factories.
		delegate.finish(sourceGraph, targetGraph, copiedNodes, copiedEdges);
		onFinish(sourceGraph, targetGraph, copiedNodes, copiedEdges);
	}

	public Node3 copyNode(Graph target, Node3 node) {
		Node3 clone = delegate.copyNode(target, node);
		// The hook is skipped only when the original node is null; a null clone is still passed to
		// it.
		if (node != null) {
			onNodeCopied(node,clone);
		}
		return clone;
	}

	public Graph getGraph() {
		return delegate.getGraph();
	}
	
	/**
	 * This methods is called by {@link #initialize(Graph, Graph)} before
	 * the delegate's <code>initialize</code> method is called. 
	 * @param sourceGraph The source graph that will be copied
	 * @param targetGraph The target graph used for <code>copyNode</code> and <code>copyEdge</code>
	 * @see #initialize(Graph, Graph)
	 */
	protected void onInitialize (Graph sourceGraph, Graph targetGraph) {
		// default implementation does nothing
	}
	
	/**
	 * This methods is called by {@link #finish(Graph, Graph, Map, Map)} after
	 * the delegate's <code>finish</code> method is called.
	 * @param sourceGraph The source graph that will be copied
	 * @param targetGraph The target graph used for <code>copyNode</code> and <code>copyEdge</code>
	 * @see #finish(Graph, Graph, Map, Map)
	 */
	protected void onFinish (Graph sourceGraph, Graph targetGraph, Map copiedNodes, Map copiedEdges) {
		// default implementation does nothing
	}
	
	/**
	 * This methods is called after {@link #copyNode(Graph, Node3)}.
	 * @param original The original node
	 * @param clone The cloned node
	 * @see CopyFactory#copyNode(Graph, Node3)
	 */
	protected void onNodeCopied (Node3 original, Node3 clone) {
		// default implementation does nothing
	}
	
	/**
	 * This method is called after {@link #copyEdge(Graph, Node3, Node3, Edge)}.
	 * @param original The original edge
	 * @param clone The cloned edge
	 * @see CopyFactory#copyEdge(Graph, Node3, Node3, Edge)
	 */
	protected void onEdgeCopied (Edge original, Edge clone) {
		// default implementation does nothing
	}
	
	
	public Edge copyEdge(Graph target, Node3 source, Node3 target2, Edge edge) {
		Edge result = delegate.copyEdge(target, source, target2, edge);
		// This mirrors copyNode: the hook runs only for a non-null original edge, after the
		// delegate has created the clone.
		if (edge != null) {
			onEdgeCopied(edge, result);
		}
		return result;
	}

}
