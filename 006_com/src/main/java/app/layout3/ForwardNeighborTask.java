/*
 * Visits the start node's predecessors for a reverse search: each gets a visit task, and a portal
 * one first gets a link task pushed above it and run at once.
 */
package app.layout3;

import app.linked.Node3;

import java.util.Iterator;

final class ForwardNeighborTask implements Task
{
    private final ForwardSearch search;
    private final Iterator iterator;


    ForwardNeighborTask(final ForwardSearch search) // package visible
    {
        this.search = search;
        iterator = search.helper.predecessors(ForwardSearch.startNode(search));
    }


    public boolean run()
    {
        // Set while a link task of a portal node is still unfinished.
        boolean pending = false;

        for(final boolean tree = DiagramNode.debugFlag; iterator.hasNext() && search.buffer.isEmpty() && !tree; ) {
            final Node3 next = (Node3)iterator.next();
            final ForwardVisitTask fvt = new ForwardVisitTask(search, next);
            final int i = search.tasks.size();
            search.tasks.add(fvt);

            if(search.helper.isPortal(next)) {
                final ForwardLinkTask link = new ForwardLinkTask(search, next);
                final int j = search.tasks.size();
                search.tasks.add(link);
                pending = true;

                if(link.run()) {
                    search.tasks.remove(j);
                    pending = false;
                }
            }

            // If the link task paused, the visit task stays below it, so the node is marked and
            // collected only after the link task finishes.
            if(pending) {
                continue;
            }

            // A visit task always completes, so for a non-portal node it is pushed and removed in
            // the same step.
            if(fvt.run()) {
                search.tasks.remove(i);
            }
        }

        return !iterator.hasNext() && !pending;
    }
}
