/*
 * Maps each node to its NodeData and each edge to its Point3 record.
 */
package app.curve.segment;

import app.linked.Edge;
import app.linked.Node3;

public interface ElementLookup {
    public NodeData getNodeData(Node3 node);

    public Point3 getEdgeData(Edge edge);
}
