/*
 * Switches the realizer an edge uses: stop installs element and release installs otherElement.
 */
package app.layout3;

import app.linked.Edge;

class EdgeRelinkEdit extends AbstractEdit {
	EdgeRealizer element;
	EdgeRealizer otherElement;
	private boolean copyData;
	
	EdgeRelinkEdit(EdgeRealizer oldData, EdgeRealizer newData, boolean copy) {
		copyData = copy;
		element = oldData;
		otherElement = newData;
	}

	public void stop() {
		// The edge and its graph are found through the realizer that is currently installed.
		Edge n = otherElement.getEdge();
		Graph g = (Graph) n.getGraph();
		// With copyData, the data of the outgoing realizer is copied onto the incoming one first,
		// so that data survives the swap.
		if (copyData)
			element.setData(otherElement.getData());
		g.setEdgeRealizer(n, element);
	}
	
	public void release() {
		Edge n = element.getEdge();
		Graph g = (Graph) n.getGraph();
		if (copyData)
			otherElement.setData(element.getData());
		g.setEdgeRealizer(n, otherElement);
	}
}
