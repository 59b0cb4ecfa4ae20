/*
 * Walks a node's incoming edges from last to first, handing to the context's addEdge each edge
 * whose source is not yet visited or that is a self-loop. It steps only while the context queue is
 * empty, keeping its cursor position so the next advance resumes there.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class FeatureEmitter implements Task {
	private final NodeSearch context;
	private final EdgeCursor features;

	FeatureEmitter(NodeSearch context, Node3 source) {
		this.context = context;
		features = source.inEdges();
		features.toLast();
	}

	public boolean advance() {
		final boolean debug = DiagramNode.debugFlag;
		boolean remaining;
		for (;;) {
			if (features.ok()) {
				boolean idle = context.queue.isEmpty();
				if (debug) {
					remaining = idle;
					break;
				}
				if (idle) {
					Edge edge = features.edge();
					if (!context.visited.get(edge.source().index()) || edge.isSelfLoop()) {
						context.addEdge(edge);
					}
					features.prev();
					continue;
				}
			}
			remaining = features.ok();
			break;
		}
		return !remaining;
	}
}
