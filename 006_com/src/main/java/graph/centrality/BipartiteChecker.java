/*
 * Two-colours nodes during a depth-first traversal, keeping each node's colour in the shared tree
 * store and clearing bipartite when an arc joins two nodes of one colour. assignColor gives an
 * uncoloured start node red, and checkArc gives an uncoloured endpoint the colour opposite its
 * neighbour's.
 */
package graph.centrality;

import app.linked.Edge;
import app.linked.Node3;
import app.linked.TypedStore;

class BipartiteChecker extends DepthFirstSearch {
    TypedStore tree;

    boolean bipartite;

    BipartiteChecker(TypedStore tree) {
        this.bipartite = true;
        this.tree = tree;
    }

    protected void assignColor(Node3 v, int depth) {
        if (tree.getObject(v) == null) {
            tree.setObject(v, BipartiteCheck.COLOR_RED);
        }
    }

    protected void checkArc(Edge a, Node3 v,
            boolean down) {
        Node3 w = a.opposite(v);
        if (tree.getObject(v) == null) {
            tree.setObject(v, tree.getObject(w) == BipartiteCheck.COLOR_RED ?
                    BipartiteCheck.COLOR_BLUE
                    : BipartiteCheck.COLOR_RED);
            if (!GraphPartitions.debug)
                return;
        }
        // Reached for an endpoint that was already coloured, and also after colouring when
        // GraphPartitions.debug is set. Equal colours at both ends close an odd cycle.
        if (tree.getObject(v) == tree.getObject(w)) {
            bipartite = false;
        }
    }
}
