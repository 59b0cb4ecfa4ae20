package layout.hierarchic.constraints;

import core.geom.Datum;
import core.graph.Edge;
import core.graph.ListCell;
import core.graph.Node2;
import core.layout.NodeBox;

/**
 * Node data.
 */
public interface NodeData {
    final static byte KIND_0 = 0;
    final static byte KIND_1 = 1;
    final static byte KIND_2 = 2;
    final static byte KIND_3 = 3;
    final static byte KIND_4 = 4;
    final static byte KIND_5 = 5;
    final static byte KIND_6 = 6;
    final static byte KIND_7 = 7;
    final static byte KIND_8 = 8;
    final static byte KIND_9 = 9;
    final static byte KIND_10 = 10;
    final static byte KIND_11 = 11;
    final static byte KIND_12 = 12;
    final static byte KIND_13 = 13;
    final static byte KIND_14 = 14;
    final static byte KIND_15 = 15;
    final static byte KIND_16 = 16;
    final static byte KIND_17 = 17;

    Node2 getNode();

    Datum getDatum(int val);

    Datum getDatum(int val, NodeBox position);

    ListCell getList();

    int getDepth();

    byte getType();

    Object getValue();

    Node2 getOwnerNode();

    Node2 getParentNode();

    Edge getEdge();

    int getLeft();

    int getRight();

    /**
     * Returns the layer sequence of this node.
     */
    LayerSequence getLayer();

    /**
     * Returns the kind of this node.
     */
    LayoutFlags.Kind getKind();

    /**
     * Returns the tuning of the node.
     */
    Tuning getTuning();

    /**
     * Returns the hint associated with the node.
     */
    NodeHint getHint();
}
