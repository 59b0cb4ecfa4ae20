package graph.centrality;

import app.linked.Edge;

// node of a sidetrack heap
class SidetrackNode implements Cloneable {
	// children trees
	SidetrackNode left, right;
	int descentCount;  // counter used to balance merges
	
	Edge edge;   // sidetrack edge with the smallest value
	BinaryHeap sidetracks;   // remaining sidetrack edges
	int sidetrackCount;
	int nodeIndex;
	
	/**
	 * Shallow copy: left, right, edge and sidetracks stay shared with the original, which
	 * mergeHeaps relies on.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException x) {
			throw new InternalError("Bogus");
		}
	}
}
