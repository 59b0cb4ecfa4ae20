/*
 * Resumable task that collects, in reverse via collectEdgeBackward, those out-edges of one node
 * that are hidden or lead to the start node or an unvisited node.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

final class ForwardLinkCheckTask implements Task
{
    private final EdgeCursor links;
    private final ForwardSearch search;


    ForwardLinkCheckTask(final ForwardSearch search, final Node3 node)
    {
        this.search = search;
        links = node.outEdges();
        links.toFirst();
    }


    public boolean run()
    {
        // Advancing in the loop update means a paused run restarts at the edge after the collected
        // one.
        for(final boolean tree = DiagramNode.debugFlag; links.valid() && search.buffer.isEmpty() && !tree; links.advance()) {
            final Edge link = links.edge();
            final Node3 next = search.helper.ownerOf(link.target());

            if(next == ForwardSearch.startNode(search) || !search.visited.get(next.index()) || link.isHidden()) {
                search.collectEdgeBackward(link);
            }
        }

        return !links.valid();
    }
}
