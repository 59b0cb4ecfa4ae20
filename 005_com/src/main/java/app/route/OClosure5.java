/*
 * Orders edges by the int stored in values at each edge's index, passing the second edge's value
 * first so the result is the reverse of ListSorter.compare; values must cover every compared edge
 * index.
 */
package app.route;

import app.graph.Edge;
import app.util.ListSorter;

import java.util.Comparator;

class OClosure5 implements Comparator {
	private final int[] values;
	private final OrthogonalEdgeRouter router;
	
	OClosure5(OrthogonalEdgeRouter router, int[] values) {
		this.router = router;
		this.values = values;
	}

	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        return ListSorter.compare(values[e2.index()], values[e1
                .index()]);
	}
}
