package app.layout3.editor;

import app.layout3.Graph;

/**
 * Helps editors of one graph; a graph knows its helper as its controller.
 */
public class GraphEditorHelper {

    private final Graph graph;

    /**
     * Creates the helper of the graph and makes it the graph's controller.
     */
    public GraphEditorHelper(Graph graph) {
        this.graph = graph;
        graph.setController(this);
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * @return the helper of the graph, or null if it has none
     */
    public static GraphEditorHelper forGraph(Graph graph) {
        return graph.getController();
    }
}
