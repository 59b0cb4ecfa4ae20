/*
 * Walks a node's outgoing edges, passing to the owner's collectEdge each edge that is not a
 * self-loop and whose target is already visited. It steps only while the owner queue is empty and
 * resumes from its cursor on the next advance.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class FilterCursor implements Task {
	private final RuleGroup owner;
	private final Node3 feature;
	private final EdgeCursor features;

	FilterCursor(RuleGroup owner, Node3 feature) {
		this.owner = owner;
		this.feature = feature;
		features = feature.outEdges();
	}

	public boolean advance() {
		final boolean debug = DiagramNode.debugFlag;
		boolean remaining;
		for (;;) {
			if (features.ok()) {
				boolean idle = owner.queue.isEmpty();
				if (debug) {
					remaining = idle;
					break;
				}
				if (idle) {
					Edge edge = features.edge();
					if (!edge.isSelfLoop() && owner.visited.get(edge.target().index())) {
						owner.collectEdge(edge);
					}
					features.next();
					continue;
				}
			}
			remaining = features.ok();
			break;
		}
		// The node is marked visited only after its whole edge list is scanned; a paused walk
		// leaves it unvisited.
		if (!remaining) {
			owner.visited.set(feature.index());
		}
		boolean complete = !features.ok();
		return complete;
	}
}
