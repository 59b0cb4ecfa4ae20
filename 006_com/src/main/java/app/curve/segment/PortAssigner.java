package app.curve.segment;

import app.linked.ChainList;
import app.linked.ListCell;
import app.linked.Node3;
import graph.centrality.DepthFirstSearch;

/*
 * Traversal that moves the cell of each visited, assigned node
 * to the end of the group list it belongs to.
 */

class PortAssigner extends DepthFirstSearch {

	private final ListCell[] ports;
	private final int[] portGroupIndices;
	private final ChainList[] groups;
	private final LayerAssignment owner;

	PortAssigner(LayerAssignment owner, ListCell[] ports, int[] portGroupIndices, ChainList[] groups) {
		this.owner = owner;
		this.ports = ports;
		this.portGroupIndices = portGroupIndices;
		this.groups = groups;
	}

	protected void visit(Node3 n, int layerIndex) {
		ListCell cell = ports[n.index()];
		// Group indices are stored one-based, and 0 marks a node without a group.
		int gi = portGroupIndices[n.index()] - 1;
		if(gi >= 0) {
			ChainList group = groups[gi];
			// Only assigned nodes are moved to the tail of their group, so in each group the
			// assigned nodes end up in visit order after the others.
			if(LayerAssignment.isAssigned(owner, n)) {
				group.unlinkNode(cell);
				group.linkLast(cell);
			}
		}
	}

}
