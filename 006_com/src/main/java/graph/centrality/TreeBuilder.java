/*
 * Holds a graph, a label store, an edge limit and a threshold for later reads. create derives a
 * fresh int label store from the given labels before constructing the builder.
 */
package graph.centrality;

import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Graph;
import app.linked.NodeValueSink;
import app.linked.TypedStore;
import graph.transform.DataFactory;

class TreeBuilder {

    static TreeBuilder create(Graph graph, TypedStore labels, int edgeLimit, 
            double threshold) {
        TypedStore labels2 = DataFactory.create(new int[graph.nodeCount()]);
        // LayoutNode.walk visits every node, reading from labels and writing into labels2, so the
        // builder keeps its own store rather than the caller's.
        LayoutNode.walk((Cursor2) graph.nodes(), (DataProvider) labels, (NodeValueSink) labels2);
        return new TreeBuilder(graph, labels2, edgeLimit, threshold);
    }

    private TreeBuilder(Graph graph, TypedStore labels, int edgeLimit, 
            double threshold) {
        this.graph = graph;
        this.labels = labels;
        this.limit = edgeLimit;
        this.threshold = threshold;
    }

    TypedStore getLabels() {
        return labels;
    }

    int getLimit() {
        return limit;
    }

    double getThreshold() {
        return threshold;
    }

    Graph getGraph() {
        return graph;
    }

    private final Graph graph;
    private final TypedStore labels;
    private final int limit;
    private final double threshold;
}
