/*
 * Computes closeness for every node as the reciprocal of the sum of its shortest-path distances
 * and writes the doubles into a NodeMarks map. The distances come from ShortestPaths, either for
 * all pairs with per-edge lengths or one source at a time.
 */
package app.metrics;

import app.graph.EdgeCursor;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;

class ClosenessCalculator {

    static void computeWeightedCloseness(GraphObject graph,
                                         NodeMarks data,
                                         NodePredicate weight,
                                         boolean directed) {
        double[] edgeLength = new double[graph.edgeCount()];
        int i = 0;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
            edgeLength[i++] = weight.getDouble(ec.edge());
        int n = graph.nodeCount();
        double[][] values = new double[n][n];
        ShortestPaths.allPairs(graph, directed, edgeLength, values);
        NodeCursor nc = graph.nodes();
        // Row k is paired with the k-th node the cursor yields, so matrix rows follow
        // graph.nodes() order. A row of distances 1, 2 and 3 gives 1/6, and a zero sum gives
        // positive infinity.
        for (int k = 0; k != n; k++) {
            double sum = 0;
            for (int j = 0; j != n; j++) {
                sum += values[k][j];
            }
            data.setDouble(nc.node(), (sum == 0) ? Double.POSITIVE_INFINITY : 1 / sum);
            nc.next();
        }
    }

    static void computeCloseness(GraphObject graph, NodeMarks data, boolean directed) {
        // Reused for every source; each singleSource call fills it again.
        double[] distance = new double[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            ShortestPaths.singleSource(graph, node, directed, distance);
            double sum = 0;
            for (int i = 0; i != graph.nodeCount(); i++)
                sum += distance[i];
            data.setDouble(node, (sum == 0) ? Double.POSITIVE_INFINITY : 1 / sum);
        }
    }
}
