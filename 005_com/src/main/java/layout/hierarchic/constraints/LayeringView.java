/*
 * Declares index-based reads of head, tail and source nodes, priority, weight, cost and layer
 * index, plus access to the layers and nodes and a way to add an edge.
 */
package layout.hierarchic.constraints;

import app.graph.Cell;
import app.graph.Edge;
import app.graph.EdgeList;

interface LayeringView {

    TextMetrics getHeadNode(int idx);

    TextMetrics getTailNode(int idx);

    double getPriority(int idx);

    double getWeight(int idx);

    TextMetrics getSourceNode(int idx);

    int getLayerIndex(int idx);

    EdgeList getLayers();

    double getCost(int idx);

    Cell getNodes();

    void addEdge(Edge e);

}
