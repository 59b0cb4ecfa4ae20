/*
 * Declares the callbacks a layout drives. They schedule work, mark start and finish against a
 * LayoutContext and report running and stopped states. They also write per-node and per-edge
 * values, positions and coordinates, clear a node, and look up edge and node data in a LayoutGraph
 * by id.
 */
package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;

public interface LayoutHandler {
    void runLater(Runnable action);


    void start(LayoutContext ctx);


    boolean isRunning();


    void finish(LayoutContext ctx);


    boolean isStopped();


    void setEdgeValue(Edge e, double val);


    void setNodeValue(Node2 n, double val);


    void setNodeMass(Node2 n, double val);


    void setNodeCharge(Node2 n, double val);


    void setNodeSpeed(Node2 n, double val);


    void setNodeForce(Node2 n, double val);


    void setNodeDisplacement(Node2 n, double val);


    void setNodePosition(Node2 n, Point2 p);


    void setNodeCoordinates(Node2 n, double x, double y);


    void clearNode(Node2 n);


    LayoutGraph.EdgeData findEdgeData(LayoutGraph lg, Object id);


    LayoutGraph.NodeData findNodeData(LayoutGraph lg, Object id);
}
