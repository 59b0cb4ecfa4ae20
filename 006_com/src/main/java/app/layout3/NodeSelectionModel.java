/*
 * Boolean node map view over a Graph: setBool and getBool go straight to the graph's node
 * selection flags, so keys must be Node3.
 */
package app.layout3;

import app.linked.Node3;
import app.util.AbstractNodeBooleanMap;

final class NodeSelectionModel extends AbstractNodeBooleanMap {
	
	private Graph graph;

	NodeSelectionModel( Graph graph) {
		this.graph = graph;
	}

	public void setBool(Object obj, boolean b) {
		graph.setNodeSelected((Node3)obj, b);
	}

	public boolean getBool(Object object) {
		return graph.isNodeSelected((Node3)object);
	}
}
