/*
 * Routes each edge that the selector marks true through EdgeRouter; with no selector set, the
 * graph is left untouched.
 */
package app.layout2;

import app.layout.EdgeRouter;
import app.layout.Layouter;

class EdgeLabelStage implements Layouter {

	/**
	 * Assigned directly by NonTreeEdgeStage before this stage runs.
	 */
	app.linked.DataProvider edgeSelector;

	public boolean canLayout(app.layout.LayoutGraph graph) {
		return true;
	}

	public void doLayout(app.layout.LayoutGraph graph) {
		if (edgeSelector == null)
			return;

		for (app.linked.EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
			if (edgeSelector.getBoolean(ec.current()))
				EdgeRouter.routeEdge(graph, ec.current());
		}

	}

}
