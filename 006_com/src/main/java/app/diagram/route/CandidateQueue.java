/*
 * Keeps the candidate nodes of GreedyLabeler's conflict-graph traversal in a DijkstraFrontier over
 * the owner's work graph, keyed from the owner's shared cost store; setMapping enqueues every
 * node, addWeighted re-keys a neighbour after its cost changes, and first, remove and isEmpty
 * drive the selection loop.
 */
package app.diagram.route;

import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.transform.queue.DijkstraFrontier;

// A selection listener for selecting the first item from a candidate list
class CandidateQueue implements SelectionListener {
    // candidates...
    DijkstraFrontier queue;
    private final GreedyLabeler owner;

    public CandidateQueue(GreedyLabeler outer) {
        this.owner = outer;
        queue = new DijkstraFrontier(owner.workGraph);
    }

    public void setMapping(ElementList orders) {
        NodeCursor nc = orders.cursor();

        while (nc.hasCurrent()) {
            Node3 n = (Node3) nc.current();
            add(n);
            nc.advance();
        }
    }

    public void add(Node3 n) {
        // The key is -100 minus the stored cost, so a cost of 5 gives -105 and a higher cost
        // always yields a lower key.
        queue.add(n, -100.0 - GreedyLabeler.getCosts(owner).getDouble(n));
    }

    public void addWeighted(Node3 n, double d) {
        // The cost store is updated first so that later add calls and the cost comparators read
        // the same value the queue is keyed by.
        GreedyLabeler.getCosts(owner).setDouble(n, d);
        queue.update(n, -100.0 - d);
    }

    public void remove(Node3 n) {
        queue.remove(n);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public Node3 first() {
        return (Node3) queue.first();
    }
}
