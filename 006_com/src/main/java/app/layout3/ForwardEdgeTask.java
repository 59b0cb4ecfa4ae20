/*
 * Resumable task for a reverse search that collects those visible in-edges of one node whose
 * source belongs to the start node or an unvisited node, except edges from the skip node.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class ForwardEdgeTask implements Task
{
    private final Node3 target;
    private final EdgeCursor edges;
    private final ForwardSearch search;


    ForwardEdgeTask(final ForwardSearch search, final Node3 skip, final Node3 node) // package visible
    {
        this.search = search;
        target = skip;
        edges = node.inEdges();
        edges.toFirst();
    }


    public boolean run()
    {
        for(final boolean tree = DiagramNode.debugFlag; edges.valid() && search.buffer.isEmpty() && !tree; edges.advance()) {
            final Edge edge = edges.edge();
            final Node3 next = search.helper.ownerOf(edge.source());

            // Unlike the backward variant, an unvisited owner qualifies here.
            if(!edge.isHidden() && (next == ForwardSearch.startNode(search) || !search.visited.get(next.index())) && next != target) {
                search.collectEdgeBackward(edge);
            }
        }

        // Done once the cursor is exhausted.
        return !edges.valid();
    }
}
