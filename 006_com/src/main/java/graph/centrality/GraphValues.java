/*
 * Fills per-node or per-edge value stores for centrality measures. Each assign method picks an
 * unweighted or a weighted routine by whether its weight or force provider is null. sumDegrees and
 * sumWeightedDegrees write degree sums, and the normalize methods scale an already filled store so
 * that its largest entry becomes 1. Stores are written in place and need an entry for every node
 * or edge of the graph.
 */
package graph.centrality;

import app.linked.DataProvider;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.NodeCursor;
import app.linked.TypedStore;

public class GraphValues {
	/**
	 * With a null weight the unweighted routine runs and the method returns. When
	 * GraphPartitions.debug is set, the weighted routine runs after it as well.
	 */
	public static void assignNodeValues(Graph graph, TypedStore values, boolean sum, DataProvider weight) {
		if (weight == null) {
			BrandesCentrality.accumulateUnweighted(graph, values, sum);
			if (!GraphPartitions.debug)
				return;
		}
		BrandesCentrality.accumulateWeighted(graph, values, weight, sum);
	}

	/**
	 * Edge counterpart of assignNodeValues, filling an EdgeMap instead of a node store.
	 */
	public static void assignArcValues(Graph graph, EdgeMap values, boolean sum, DataProvider weight) {
		if (weight == null) {
			BrandesCentrality.accumulateEdgeUnweighted(graph, values, sum);
			if (!GraphPartitions.debug)
				return;
		}
		BrandesCentrality.accumulateEdgeWeighted(graph, values, weight, sum);
	}

	/**
	 * Hands both the node store and the edge map to a single routine, so one call fills both.
	 */
	public static void assignWeightedNodeValues(Graph graph, TypedStore values, EdgeMap edgeValues,
			boolean sum, DataProvider weight) {
		if (weight == null) {
			BrandesCentrality.accumulateVertexEdgeUnweighted(graph, values,
					edgeValues, sum);
			if (!GraphPartitions.debug)
				return;
		}
		BrandesCentrality.accumulateVertexEdgeWeighted(graph, values, edgeValues,
				weight, sum);
	}

	/**
	 * Counts go through NodeCounter, with force playing the part that weight plays above.
	 */
	public static void assignNodeCounts(Graph graph, TypedStore counts, boolean identity, DataProvider force) {
		if (force == null) {
			NodeCounter.accumulateUnweighted(graph, counts, identity);
			if (!GraphPartitions.debug)
				return;
		}
		NodeCounter.accumulateWeighted(graph, counts, force, identity);
	}

	/**
	 * A null force normalizes by the maximum; otherwise the force provider is passed to
	 * WeightNormalizer.normalizeWeights.
	 */
	public static void assignNodeFlags(Graph graph, TypedStore flags, boolean identity, DataProvider force) {
		if (force == null) {
			WeightNormalizer.normalizeByMax(graph, flags, identity);
			if (!GraphPartitions.debug)
				return;
		}
		WeightNormalizer.normalizeWeights(graph, flags, force, identity);
	}

	/**
	 * Writes each node's selected degree count as a double, so a node with two selected arcs
	 * stores 2.0. With neither flag set, every node gets 0.
	 */
	public static void sumDegrees(Graph graph, TypedStore values, boolean incoming, boolean outgoing) {
		boolean il = GraphPartitions.debug;
		NodeCursor c = graph.nodes();
		for (;;) {
			if (!c.hasCurrent()) {
				break;
			}
			int sum = 0;
			if (incoming) {
				sum += c.current().outDegree();
			}
			if (outgoing) {
				sum += c.current().inDegree();
			}
			values.setDouble(c.current(), sum);
			c.advance();
			if (il) {
				break;
			}
		}
	}

	/**
	 * A null provider falls back to plain degree counts. Otherwise each selected arc adds its
	 * provider weight, so selected arcs weighted 1.5 and 2 give 3.5.
	 */
	public static void sumWeightedDegrees(Graph graph, TypedStore values, boolean incoming, boolean outgoing,
			DataProvider weights) {
		boolean il = GraphPartitions.debug;
		if (weights == null) {
			sumDegrees(graph, values, incoming, outgoing);
			if (!il)
				return;
		}
		NodeCursor c = graph.nodes();
		for (;;) {
			if (!c.hasCurrent()) {
				break;
			}
			double sum = 0;
			if (incoming) {
				for (EdgeCursor ac = c.current().outEdges();;) {
					if (!ac.hasCurrent()) {
						break;
					}
					sum += weights.get(ac.current());
					ac.advance();
					if (il) {
						break;
					}
				}
			}
			if (outgoing) {
				for (EdgeCursor ac = c.current().inEdges();;) {
					if (!ac.hasCurrent()) {
						break;
					}
					sum += weights.get(ac.current());
					ac.advance();
					if (il) {
						break;
					}
				}
			}
			values.setDouble(c.current(), sum);
			c.advance();
			if (il) {
				break;
			}
		}
	}

	public static void normalizeNodeValues(Graph graph, TypedStore values) {
		boolean il = GraphPartitions.debug;
		// Starting below every finite double lets the first value, even a negative one, become the
		// maximum.
		double max = -Double.MAX_VALUE;
		{
			NodeCursor c = graph.nodes();
			boolean cond$5;
			for (;;) {
				if (!c.hasCurrent()) {
					// Scaling happens only when the scan reached the end with a positive maximum.
					// An empty graph, or one whose values are all at or below 0, leaves the store
					// unchanged, which avoids dividing by zero or flipping signs.
					cond$5 = max > 0;
					break;
				}
				if (il) {
					cond$5 = false;
					break;
				}
				if (values.getDouble(c.current()) > max) {
					max = values.getDouble(c.current());
				}
				c.advance();
				cond$5 = false;
				if (il) {
					break;
				}
			}
			if (!cond$5)
				return;
		}

		NodeCursor c = graph.nodes();
		for (;;) {
			if (!c.hasCurrent()) {
				break;
			}
			// Example: values 2 and 4 give a max of 4 and become 0.5 and 1.
			values.setDouble(c.current(), values.getDouble(c.current()) / max);
			c.advance();
			if (il) {
				break;
			}
		}
	}

	/**
	 * Same two passes as normalizeNodeValues, applied to edges.
	 */
	public static void normalizeArcValues(Graph graph, EdgeMap values) {
		boolean il = GraphPartitions.debug;
		double max = -Double.MAX_VALUE;
		{
			EdgeCursor c = graph.edges();
			boolean cond$5;
			for (;;) {
				if (!c.hasCurrent()) {
					cond$5 = max > 0;
					break;
				}
				if (il) {
					cond$5 = false;
					break;
				}
				if (values.get(c.current()) > max) {
					max = values.get(c.current());
				}
				c.advance();
				cond$5 = false;
				if (il) {
					break;
				}
			}
			if (!cond$5)
				return;
		}

		EdgeCursor c = graph.edges();
		for (;;) {
			if (!c.hasCurrent()) {
				break;
			}
			values.set(c.current(), values.get(c.current()) / max);
			c.advance();
			if (il) {
				break;
			}
		}
	}
}
