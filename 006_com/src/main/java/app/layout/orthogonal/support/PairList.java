/*
 * Layout stage whose finish merges per-edge lists before the base finish and then clears the dirty
 * flag. For each edge marked visited, both the edge and its opposite are mapped back to their
 * originals when replaced. The list stored under the edge is then removed and merged onto the
 * opposite edge.
 */
package app.layout.orthogonal.support;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.layout.orthogonal.model.LayoutStage;
import java.util.ArrayList;

public class PairList extends LayoutStage {

	public void finish() {
		mergeSegments();
		super.finish();
		dirty = false;
	}

	/** hands the lists stored for marked edges over to their opposite edges */
	protected void mergeSegments() {

		boolean[] visited = context.visited();

		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			if (visited[e.index()]) {
				Edge inverted = opposites.opposite(context.getOriginal(e));
				if (context.isReplaced(inverted)) {
					inverted = context.getOriginal(inverted);
				}
				if (context.isReplaced(e)) {
					e = context.getOriginal(e);
				}
				ArrayList a = (ArrayList) store.getObject(e);
				ArrayList b = (ArrayList) store.getObject(inverted);
				store.setObject(e, null);

				if (b != null && a != null) {
					// Which list's entries come first depends on the cursor edge: when it was
					// replaced, the opposite's list leads; otherwise the edge's own list leads.
					if (context.isReplaced(ec.edge())) {
						b.addAll(a);
						store.setObject(inverted, b);
					} else {
						a.addAll(b);
						store.setObject(inverted, a);
					}
				} else if (b != null) {
					store.setObject(inverted, b);
				} else if (a != null) {
					store.setObject(inverted, a);
				}
			}
			ec.next();
		}
	}
}
