/*
 * Resumable task that collects those out-edges of one node that are hidden or lead to the start
 * node or a visited node, pausing once the search buffer is non-empty.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class BackwardEdgeCheckTask implements Task
{
    private final EdgeCursor edges;
    private final BackwardSearch search;


    BackwardEdgeCheckTask(final BackwardSearch search, final Node3 node)
    {
        this.search = search;
        edges = node.outEdges();
    }


    public boolean run()
    {
        // The cursor advances after each collect, so a paused run resumes at the next edge.
        for(final boolean tree = DiagramNode.debugFlag; edges.valid() && search.buffer.isEmpty() && !tree; edges.next()) {
            final Edge link = edges.edge();
            final Node3 next = search.helper.ownerOf(link.target());

            if(next == BackwardSearch.startNode(search) || search.visited.get(next.index()) || link.isHidden()) {
                search.collectEdge(link);
            }
        }

        return !edges.valid();
    }
}
