/*
 * Copy factory that sends node and edge copying back through the GraphEditController, whose
 * copyNode and copyEdge pick the factory for the target graph. Graph creation, initialize and
 * finish go straight to the wrapped delegate.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.CopyFactory;

import java.util.Map;

class DelegatingCopyFactory implements CopyFactory {
	private final CopyFactory delegate;
	private final GraphEditController owner;

	DelegatingCopyFactory(GraphEditController owner, CopyFactory delegate) {
		this.owner = owner;
		this.delegate = delegate;
	}

	/**
	 * The delegate plays no part here; the controller resolves its own factory for the builder.
	 */
	public Node3 copyNode(app.linked.Graph builder, Node3 source) {
		return owner.copyNode(builder, source);
	}

	public Edge copyEdge(app.linked.Graph builder, Node3 sourceNode,
			Node3 targetNode, Edge source) {
		return owner.copyEdge(builder, sourceNode, targetNode, source);
	}

	public app.linked.Graph getGraph() {
		return delegate.getGraph();
	}

	public void initialize(app.linked.Graph builder, app.linked.Graph source) {
		delegate.initialize(builder, source);
	}

	public void finish(app.linked.Graph builder, app.linked.Graph source,
			Map map, Map map2) {
		delegate.finish(builder, source, map, map2);
	}
}
