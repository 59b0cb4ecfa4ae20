package app.layout3;

import app.linked.EdgeCursor;

/**
 * Cursor over the bends of all edges of a graph, edge by edge in the graph's edge order and
 * each edge's bends from source to target. The bends are collected when the cursor is made.
 */
class EdgeBendIterator extends BendCollection.Cursor {
    EdgeBendIterator(Graph graph) {
        super(collect(graph));
    }

    private static BendCollection collect(Graph graph) {
        BendCollection all = new BendCollection();
        for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
            for (BendIterator bi = graph.getEdgeRealizer(ec.edge()).bends(); bi.hasCurrent(); bi.advance()) {
                all.add(bi.bend());
            }
        }
        return all;
    }
}
