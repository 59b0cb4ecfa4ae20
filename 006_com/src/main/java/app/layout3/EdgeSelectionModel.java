/*
 * Boolean edge map view over a Graph: writes set the graph's edge selection and reads return
 * hasSelectedLabel; keys must be Edge instances.
 */
package app.layout3;

import app.linked.Edge;
import app.util.AbstractBooleanMap;

final class EdgeSelectionModel extends AbstractBooleanMap {
	
	private Graph graph;

	EdgeSelectionModel( Graph graph) {
		this.graph = graph;
	}

	public void setBool(Object obj, boolean b) {
		graph.setEdgeSelected((Edge)obj, b);
	}

	public boolean getBool(Object obj) {
		return graph.hasSelectedLabel((Edge)obj);
	}
}
