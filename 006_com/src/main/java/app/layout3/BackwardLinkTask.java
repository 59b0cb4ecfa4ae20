package app.layout3;

import app.linked.Node3;
import app.linked.NodeCursor;

/**
* Walks the children of a node in the editor hierarchy and queues edge
* tasks for each child.
*/
final class BackwardLinkTask implements Task
{
    private final Node3 node;
    private final NodeCursor links;
    private final BackwardSearch search;


    BackwardLinkTask(final BackwardSearch search, final Node3 node) // package visible
    {
        this.search = search;
        this.node = node;
        links = search.helper.childCursor(node);
    }


    public boolean run()
    {
        // Set while the edge task of the current child is still unfinished.
        boolean pending = false;

        for(final boolean tree = DiagramNode.debugFlag; links.valid() && search.buffer.isEmpty() && !tree; links.next()) {
            final Node3 next = links.node();

            // The edge task goes below the check task, so a child's out-edges come before its
            // in-edges. node is passed as skip, which leaves out edges from the parent.
            final BackwardEdgeTask fet = new BackwardEdgeTask(search, node, next);
            search.tasks.add(fet);
            pending = true;
            final BackwardEdgeCheckTask c = new BackwardEdgeCheckTask(search, next);
            final int i = search.tasks.size();
            search.tasks.add(c);

            if(c.run()) {
                search.tasks.remove(i);

                if(search.buffer.isEmpty() && fet.run()) {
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
