/*
 * Resumable task that collects those visible in-edges of one node whose source belongs to the
 * start node or a visited node, except edges coming from the skip node.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class BackwardEdgeTask implements Task
{
    private final Node3 target;
    private final EdgeCursor edges;
    private final BackwardSearch search;


    BackwardEdgeTask(final BackwardSearch search, final Node3 skip, final Node3 node) // package visible
    {
        this.search = search;
        target = skip;
        edges = node.inEdges();
    }


    public boolean run()
    {
        for(final boolean tree = DiagramNode.debugFlag; edges.valid() && search.buffer.isEmpty() && !tree; edges.next()) {
            final Edge edge = edges.edge();
            final Node3 next = search.helper.ownerOf(edge.source());

            if(!edge.isHidden() && (next == BackwardSearch.startNode(search) || search.visited.get(next.index())) && next != target) {
                search.collectEdge(edge);
            }
        }

        // Returns true only once the cursor is exhausted; a false result leaves the task on the
        // stack to resume later.
        return !edges.valid();
    }
}
