package graph.transform;

import app.linked.Edge;
import app.linked.EdgeMap;
import app.linked.Graph;

/**
 * The <code>OutEdgeCopyFactory</code> copies the values of all edge maps
 * registered at the source graph into new edge maps created
 * in the target graph.
 *
 * @see Graph
 * @see Graph#getRegisteredEdgeMaps()
 */
public class OutEdgeCopyFactory extends DelegatingCopyFactory {

	
	/**
	 * Index i in both arrays pairs a source edge map with its new target edge map.
	 */
	private EdgeMap[] incidentEdges;
	private EdgeMap[] copiedEdges;
	
	public OutEdgeCopyFactory (CopyFactory delegate) {
		super(delegate);
	}

	protected void onInitialize(Graph sourceGraph, Graph targetGraph) {
		super.onInitialize(sourceGraph, targetGraph);
		// The edge maps are captured once per copy operation. Maps registered during the copy are
		// ignored.
		incidentEdges = sourceGraph.getRegisteredEdgeMaps();
		copiedEdges = new EdgeMap[incidentEdges.length];
		for (int i = 0; i < incidentEdges.length; i++) {
			copiedEdges[i] = targetGraph.createEdgeMap();
		}
	}

	protected void onEdgeCopied(Edge original, Edge clone) {
		super.onEdgeCopied(original, clone);
		for (int i = 0; i < incidentEdges.length; i++) {
			EdgeMap outMap = incidentEdges[i];
			Object value = outMap.getObject(original);
			Object newValue = mapEdgeValue(original, clone, value);
			// Every registered map gets a value for each clone, null included.
			copiedEdges[i].setObject(clone, newValue);
		}
	}

	protected Object mapEdgeValue (Edge original, Edge clone, Object value) {
		return value;
	}
	

	
	
}
