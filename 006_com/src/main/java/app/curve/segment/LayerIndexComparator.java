package app.curve.segment;

import java.util.Comparator;

import app.linked.Edge;
import graph.transform.NumberUtil;

/*
 * Comparator that orders edges by the index stored for their target node.
 */
class LayerIndexComparator implements Comparator {

	private final LayerAssignment layerIndices;
	
	LayerIndexComparator(LayerAssignment layerIndices) {
		this.layerIndices = layerIndices;
	}
	
	public int compare(Object o1, Object o2) {
		// Edges are ordered by the index stored for their target node, so edges whose targets
		// share an index compare as equal.
		return NumberUtil.compare((int) LayerAssignment.indicesOf(layerIndices)[((Edge) o1).target().index()], (int) LayerAssignment.indicesOf(layerIndices)[((Edge) o2).target().index()]);
	}
	
}
