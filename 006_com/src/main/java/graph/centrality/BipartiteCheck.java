package graph.centrality;

import app.linked.Graph;
import app.linked.TypedStore;

/**
 * Checks whether a graph is bipartite.
 */
public class BipartiteCheck {

    /**
     * Determines whether the specified graph is bipartite and returns the result.
     * The values generated during the check are disposed of.
     * @param graph the specified graph
     * @return true if the graph is bipartite, false otherwise
     */
    public static boolean isBipartite(Graph graph) {
        // The node values exist only for this check and are disposed of before returning.
        final TypedStore labels = graph.createNodeValues();
        final boolean result = isBipartiteWith(graph, labels);
        graph.disposeValues(labels);
        return result;
    }

    /**
     * Determines whether the specified graph is bipartite, using the given
     * node map during the check.
     * @param graph the specified graph
     * @param labels node map filled during the check
     * @return true if the graph is bipartite, false otherwise
     */
    public static boolean isBipartiteWith(Graph graph, TypedStore labels) {
        // The result is read from the checker after check; the given labels are left filled for
        // the caller.
        final BipartiteChecker traversal = new BipartiteChecker(labels);
        traversal.check(graph);
        return traversal.bipartite;
    }

    public static final Object COLOR_RED = "RED";
    public static final Object COLOR_BLUE = "BLUE";
}
