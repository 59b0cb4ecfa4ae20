/*
 * Walks a node's incoming edges from first to last, handing to the owner's collectEdge each edge
 * whose source is already visited or that is a self-loop. It steps only while the owner queue is
 * empty, and the cursor keeps its position so the next advance resumes there; it is done once the
 * cursor runs out.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class ClipCursor implements Task {
	private final RuleGroup owner;
	private final EdgeCursor features;

	ClipCursor(RuleGroup owner, Node3 feature) {
		this.owner = owner;
		features = feature.inEdges();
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
					if (owner.visited.get(edge.source().index()) || edge.isSelfLoop()) {
						owner.collectEdge(edge);
					}
					features.next();
					continue;
				}
			}
			remaining = features.ok();
			break;
		}
		return !remaining;
	}
}
