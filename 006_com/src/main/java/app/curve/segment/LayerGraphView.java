/*
 * Declares lookups by layer number for a node, port, width, height and offset, a mapping from
 * position index to node and layer index, and access to an edge list and node cells.
 */
package app.curve.segment;

import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.ListCell;

interface LayerGraphView {
    public LayerNode getNode(int layer);

    public LayerNode getNodeAt(int index);

    public LayerNode getPort(int layer);

    public double getWidth(int layer);

    public double getHeight(int layer);

    public double getOffset(int layer);

    public int getLayerIndex(int index);

    public EdgeList getGraph();

    public void addEdge(Edge edge);

    public ListCell getNodes();
}
