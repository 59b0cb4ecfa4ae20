/*
 * Feeds every edge of the graph into the selection buffer, forward via collectEdge or, when not
 * ordered, from toFirst via collectEdgeBackward.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;

final class EdgeIterator extends SelectionIterator
{
    private final boolean ordered;
    private final EdgeCursor edges;

    EdgeIterator(final Graph graph, final int mask, final boolean flag)
    {
        super(graph, mask);
        edges = graph.edgeCursor();
        ordered = flag;

        if(!ordered) {
            edges.toFirst();
        }
    }


    void fillBuffer()
    {
        for(final boolean tree = DiagramNode.debugFlag; buffer.isEmpty() && edges.valid() && !tree; ) {
            final Edge edge = edges.edge();

            // The cursor moves before the edge is collected, so a filled buffer ends the loop with
            // the cursor already past that edge.
            if(ordered) {
                edges.next();
                collectEdge(edge);
            }
            else {
                edges.advance();
                collectEdgeBackward(edge);
            }
        }
    }
}
