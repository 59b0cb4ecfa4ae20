/*
 * Orders graph nodes by their Y coordinate from the graph's metrics, and breaks ties by their X
 * coordinate.
 */
package app.sort;

import app.layout.Graph;
import app.linked.Node3;

import java.util.Comparator;

class ScoreComparator implements Comparator {
	private final ChangeListener2 owner;
	private final Graph metrics;

	public int compare(Object obj1, Object obj2) {
		double d = this.metrics.getNodeY((Node3) obj1);
		double d1 = this.metrics.getNodeY((Node3) obj2);

		// Compares Y first, so a node at (x 5, y 2) sorts before one at (x 0, y 3); X is consulted
		// only when the Y values are equal.
		if (d > d1) {
			return 1;
		} else if (d < d1) {
			return -1;
		} else {
			double d2 = this.metrics.getNodeX((Node3) obj1);
			double d3 = this.metrics.getNodeX((Node3) obj2);

			if (d2 > d3) {
				return 1;
			} else if (d2 < d3) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	ScoreComparator(ChangeListener2 changelistener2, Graph graph) {
		this.owner = changelistener2;
		this.metrics = graph;
	}
}
