/*
 * Visits the start node's successors for a backward search: each is marked visited and collected,
 * and a portal successor also gets a link task that is pushed and run at once.
 */
package app.layout3;

import app.linked.Node3;

import java.util.Iterator;

final class BackwardNeighborTask implements Task
{
    private final BackwardSearch search;
    private final Iterator iterator;


    BackwardNeighborTask(final BackwardSearch search) // package visible
    {
        this.search = search;
        iterator = search.helper.successors(BackwardSearch.startNode(search));
    }


    public boolean run()
    {
        // Set while a link task of a portal node is still unfinished.
        boolean pending = false;

        for(final boolean tree = DiagramNode.debugFlag; iterator.hasNext() && search.buffer.isEmpty() && !tree; ) {
            final Node3 next = (Node3)iterator.next();
            search.visited.set(next.index());
            search.collectNode(next);

            if(!search.helper.isPortal(next)) {
                continue;
            }

            final BackwardLinkTask link = new BackwardLinkTask(search, next);
            final int i = search.tasks.size();
            search.tasks.add(link);
            pending = true;

            // If the link task pauses, it stays above this task, and false is returned so that the
            // stack resumes the link task first.
            if(link.run()) {
                search.tasks.remove(i);
                pending = false;
            }
        }

        return !iterator.hasNext() && !pending;
    }
}
