/*
 * Copies the values of the source graph's registered node maps onto copied nodes, one new target
 * node map per source map. onInitialize pairs each source map with its target map by array index,
 * so it must run before any node is copied. onNodeCopied then passes each value through
 * mapNodeValue and stores the result on the clone.
 */
package graph.transform;

import app.linked.Graph;
import app.linked.Node3;
import app.linked.TypedStore;

/**
 * Copies the values of all node maps registered at the source graph
 * into new node maps created in the target graph.
 */
public class NodeListCopyFactory extends DelegatingCopyFactory {

	private TypedStore[] incidentNodes;
	private TypedStore[] copiedNodes;
	
	public NodeListCopyFactory(CopyFactory delegate) {
		super(delegate);
	}

	protected void onInitialize(Graph sourceGraph, Graph targetGraph) {
		super.onInitialize(sourceGraph, targetGraph);
		incidentNodes = sourceGraph.getRegisteredNodeMaps();
		copiedNodes = new TypedStore[incidentNodes.length];
		for (int i = 0; i < incidentNodes.length; i++) {
			copiedNodes[i] = targetGraph.createNodeMap();
		}
	}

	protected void onNodeCopied(Node3 original, Node3 clone) {
		super.onNodeCopied(original, clone);
		for (int i = 0; i < incidentNodes.length; i++) {
			TypedStore outMap = incidentNodes[i];
			Object value = outMap.getObject(original);
			Object newValue = mapNodeValue(original, clone, value);
			copiedNodes[i].setObject(clone, newValue);
		}
	}

	/**
	 * Returns the value unchanged; a subclass can override it to convert or deep-copy each value
	 * before it is stored.
	 */
	protected Object mapNodeValue (Node3 original, Node3 clone, Object value) {
		return value;
	}
	

}
