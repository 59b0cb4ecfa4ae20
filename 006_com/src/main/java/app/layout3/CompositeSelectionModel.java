/*
 * Routes selection queries to one of two stores by the kind of element asked about: Node3 keys go
 * to the node store and Edge keys go to the edge store. Any other key gets a neutral answer (null,
 * false or 0), so callers can query mixed elements through a single DataProvider.
 */
package app.layout3;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.TypedStore;

/**
 * Keeps no state beyond the two stores; in EdgeRouter.createSelectionModel both are views over the
 * same Graph, so answers reflect the graph's current selection.
 */
final class CompositeSelectionModel implements DataProvider {
	
	private TypedStore nodeSelection;
	private EdgeMap edgeSelection;

	CompositeSelectionModel
		( TypedStore nodeSelection, EdgeMap edgeSelection) 
	{
		this.nodeSelection = nodeSelection;
		this.edgeSelection = edgeSelection;
	}

	public Object get(Object object) {
		if (object instanceof Node3)
			return nodeSelection.get(object);
		if (object instanceof Edge)
			return edgeSelection.get(object);
		return null;
	}

	public boolean getBool(Object object) {
		if (object instanceof Node3)
			return nodeSelection.getBool(object);
		if (object instanceof Edge)
			return edgeSelection.getBool(object);
		return false;
	}

	public double getDouble(Object object) {
		if (object instanceof Node3)
			return nodeSelection.getDouble(object);
		if (object instanceof Edge)
			return edgeSelection.getDouble(object);
		return 0;
	}

	public int getInt(Object object) {
		if (object instanceof Node3)
			return nodeSelection.getInt(object);
		if (object instanceof Edge)
			return edgeSelection.getInt(object);
		return 0;
	}
}
