/*
 * Read-only view of per-node data looked up through a NodeInfoMap: a kind code, a Partition,
 * neighbouring graph elements and edge segments. Kind codes are sixteen byte constants running
 * from 0x0 to 0xf. CompositeCost compares getKind with KIND_HUB to price open ends, and in strict
 * mode it compares the indexes of the Partitions returned by getCost.
 */
package com.welneria.obf.crossing;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.geom.EdgeSegment;
import com.welneria.labeling.placement.Bounds;

public interface NodeInfo {

    public static final byte KIND_NONE = 0x0;
    public static final byte KIND_START = 0x1;
    public static final byte KIND_LEAF = 0x2;
    public static final byte KIND_BRANCH = 0x3;
    public static final byte KIND_JOIN = 0x4;
    public static final byte KIND_LOOP = 0x5;
    public static final byte KIND_PORT = 0x6;
    public static final byte KIND_FLOW = 0x7;

    public static final byte KIND_MARK = 0x8;

    public static final byte KIND_GATE = 0x9;

    public static final byte KIND_DOOR = 0xa;

    public static final byte KIND_CELL = 0xb;

    public static final byte KIND_BLOCK = 0xc;

    public static final byte KIND_OUTPUT = 0xd;

    public static final byte KIND_NODE = 0xe;

    /**
     * The only kind code that CompositeCost tests directly.
     */
    public static final byte KIND_HUB = 0xf;

    /**
     * CompositeCost accepts a null result here and then skips its partition comparison.
     */
    public Partition getCost();

    public byte getKind();

    public ListCell getInbound();

    public Node2 getOutgoing();

    public Edge getBounds();
    
    public Layering getRoute();
    
    public LayoutFlags.Mode getState();

    public NodeVisitor getVisitor();

    public int getHeight();

    public int getDepth();

    public int getDegree();

    public EdgeSegment getEdgeFor(int x, Bounds r);

    public EdgeSegment getEdge(int index);

    public Node2 getSource();

    public Node2 getTarget();

    public Object getValue();
}
