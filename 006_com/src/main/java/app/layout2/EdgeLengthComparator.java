package app.layout2;

import java.util.Comparator;

/**
 * Orders edges by the weights of their target nodes as reported
 * by the layout graph.
 * Instances of this class hold no state and can therefore
 * be shared between tree layouts.
 */
public class EdgeLengthComparator implements graph.transform.SortKey, Comparator {

	public int compare(Object o1, Object o2) {
		app.linked.Node3 n1 = ((app.linked.Edge) o1).target();
		app.linked.Node3 n2 = ((app.linked.Edge) o2).target();

		app.layout.LayoutGraph graph = (app.layout.LayoutGraph) n1.getGraph();

		double w1 = graph.getNodeWeight(n1);
		double w2 = graph.getNodeWeight(n2);

		// The difference is scaled by 100 and truncated, so weights closer than 0.01 compare
		// equal: 1.234 against 1.23 gives 0.
		int result = (int) (100d * (w1 - w2));
		return result;
	}
}
