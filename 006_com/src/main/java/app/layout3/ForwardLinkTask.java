package app.layout3;

import app.linked.Node3;
import app.linked.NodeCursor;

/**
* Walks the children of a node in the editor hierarchy and queues edge
* tasks for each child.
*/
final class ForwardLinkTask implements Task
{
    private final Node3 node;
    private final ForwardSearch search;
    private final NodeCursor links;


    ForwardLinkTask(final ForwardSearch search, final Node3 node) // package visible
    {
        this.search = search;
        this.node = node;
        links = search.helper.childCursor(node);
        links.toFirst();
    }


    public boolean run()
    {
        // Set while the check task of the current child is still unfinished.
        boolean pending = false;

        for(final boolean tree = DiagramNode.debugFlag; links.valid() && search.buffer.isEmpty() && !tree; links.advance()) {
            final Node3 next = links.node();
            // The check task is pushed below the edge task, so a child's in-edges are collected
            // before its out-edges.
            final ForwardLinkCheckTask c = new ForwardLinkCheckTask(search, next);
            search.tasks.add(c);
            pending = true;
            // Passing node as skip leaves out edges coming from the parent itself.
            final ForwardEdgeTask fet = new ForwardEdgeTask(search, node, next);
            final int i = search.tasks.size();
            search.tasks.add(fet);

            if(fet.run()) {
                search.tasks.remove(i);

                if(search.buffer.isEmpty() && c.run()) {
                    search.tasks.remove(search.tasks.size() - 1);
                    pending = false;
                }
            }
        }

        // The cursor has already moved past an unfinished child, whose tasks stay queued; a rerun
        // starts at the next child.
        return !links.valid() && !pending;
    }
}
