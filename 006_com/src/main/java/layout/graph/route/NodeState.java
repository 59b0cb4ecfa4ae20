/*
 * Holds per-node search state as plain fields on a LayoutNode; flags start false, references start
 * null and count starts at zero.
 */
package layout.graph.route;

import app.layout.hierarchic.LayoutNode;
import app.linked.Edge;
import app.linked.ListCell;

/**
 * Per-node state record.
 */
class NodeState extends LayoutNode {

    Object data;
    Edge from;
    Edge to;
    ListCell route;
    boolean forward;
    boolean visited;
    boolean marked;
    boolean reversed;
    boolean inserted;
    boolean removed;
    boolean blocked;
    boolean fixed;
    int count;
    
    NodeState() {
        count = 0;
    }

}
