package app.layout;

/**
 * Arranges the nodes and edges of a layout graph: it moves the node boxes (getNodeData) and
 * sets the bends of the edges (getEdgeData).
 */
public interface LayoutAlgorithm {

    void doLayout(LayoutGraph graph);
}
