/*
 * Declares the operations a layered hierarchy offers: looking up layers by a boolean and an index,
 * adding, removing and connecting nodes and edges, and fetching the NodeData or EdgeData of graph
 * elements.
 */
package layout.hierarchic.constraints;

import core.graph.Edge;
import core.graph.EdgeList;
import core.graph.Node2;
import core.layout.FrameFlags;

import java.awt.geom.Rectangle2D;

public interface HierarchyContext {
    /**
     * getLayer, findLayer and getLayerAt all take the same boolean and index pair and return a
     * Layer; their signatures alone do not show how they differ.
     */
    Layer getLayer(boolean zero, int index);

    Layer findLayer(boolean zero, int index);

    void setLayerFlag(Layer layer, boolean value);

    Layer getLayerAt(boolean zero, int index);

    void setLayerFlagB(Layer layer, boolean value);

    EdgeList getEdgeList(Edge edge);

    void removeEdge(Edge edge);

    void insertNode(Node2 node);

    void attachNode(Node2 node);

    /**
     * Several node factories come in plain and NodeHint-taking pairs that differ only by the hint:
     * createNode/createNodeWithHint, createLayerNode/createLayerNodeHint,
     * createNodeOn/createNodeOnHint and nodeInLayer/nodeInLayerHint.
     */
    Node2 createNode(Edge edge, boolean value);

    Node2 createNodeWithHint(Edge edge, boolean flag, NodeHint hint);

    Edge removeNodeC(Node2 node);

    Node2 createLayerNode(Layer layer, Node2 node, Edge edge);

    Node2 createLayerNodeHint(Layer layer, Node2 node, Edge edge, NodeHint hint);

    void removeNode(Node2 node);

    Node2 insertLayerNode(Layer layer, Object value);

    Node2 createNodeOn(Layer layer, Edge edge);

    Node2 createNodeOnHint(Layer layer, Edge edge, NodeHint hint);

    Node2 createNodeBox(Layer layer, Rectangle2D.Double box, Edge[] edges);

    void disposeNode(Node2 node);

    /**
     * connect, connectB and linkEdgeFlags share one shape (source, target, edge, two booleans) and
     * return an Edge; linkEdge and linkEdgeB take only the two nodes and the edge.
     */
    Edge connect(Node2 source, Node2 target, Edge edge, boolean f1, boolean f2);

    Edge connectB(Node2 source, Node2 target, Edge edge, boolean f1, boolean f2);

    Edge linkEdge(Node2 source, Node2 target, Edge edge);

    Edge linkEdgeB(Node2 source, Node2 target, Edge edge);

    Edge edgeInLayer(Layer layer, Edge e1, Node2 node);

    Edge copyEdge(Edge edge);

    Node2 nodeInLayer(Layer layer, Edge edge);

    Edge getSourceEdge(Node2 node);

    void removeEdgeG(Edge edge);

    /**
     * Node data can be fetched from the node alone, or together with another node, an edge, a
     * hint, or an object and a flag; every variant returns NodeData.
     */
    NodeData getNodeData(Node2 node);

    NodeData getNodeDataFor(Node2 node, Node2 other, Edge edge);

    NodeData getNodeDataEdge(Node2 node, Edge edge);

    NodeData getNodeDataHint(Node2 node, Edge edge, NodeHint hint);

    NodeData getNodeDataObj(Node2 node, Object o1, boolean b1);

    Node2 findNode(Node2 node, Layer layer, byte kind);

    Node2 newNode();

    /**
     * Edge data variants add a flag with FrameFlags, a weight, two objects, or an existing
     * EdgeData and a flag to the edge argument.
     */
    EdgeData getEdgeData(Edge edge);

    EdgeData getEdgeDataC(Edge edge);

    EdgeData getEdgeDataB(Edge edge);

    EdgeData getEdgeDataFlags(Edge edge, boolean value, FrameFlags flags);

    EdgeData getEdgeDataWeight(Edge edge, double weight);

    EdgeData getEdgeDataPair(Edge edge, Object o1, Object o2);

    Edge getEdgeBetween(Node2 n1, Node2 n2);

    Node2 nodeWith(Node2 node, Object o1, Layer layer1, Edge edge);

    Node2 nodeWithB(Node2 node, Object o1, Layer layer1, Edge edge);

    Node2 nodeInLayerHint(Layer layer, Edge edge, NodeHint hint);

    NodeData getNodeDataHintB(Node2 n1, Edge edge, NodeHint hint);

    Edge linkEdgeFlags(Node2 n1, Node2 n2, Edge edge, boolean f1, boolean f2);

    EdgeData getEdgeDataNode(Edge edge, EdgeData data, boolean value);
}
