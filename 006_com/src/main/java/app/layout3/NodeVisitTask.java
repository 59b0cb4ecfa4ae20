/*
 * Resumable task that collects backward the visible in-edges of one node whose source node is not
 * yet visited.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class NodeVisitTask implements Task
{
    private final EdgeCursor edges;
    private final NodeSearch search;


    NodeVisitTask(final NodeSearch search, final Node3 node) // package visible
    {
        this.search = search;
        edges = node.inEdges();
        edges.toFirst();
    }


    public boolean run()
    {
        for(final boolean tree = DiagramNode.debugFlag; edges.valid() && search.buffer.isEmpty() && !tree; edges.advance()) {
            final Edge edge = edges.edge();

            // The source's own index is checked, with no mapping to an owner node as in the other
            // edge tasks.
            if(!edge.isHidden() && !search.visited.get(edge.source().index())) {
                search.collectEdgeBackward(edge);
            }
        }

        return !edges.valid();
    }
}
