package app.diagram.route;

import app.layout.Node2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * Labeler choosing one label candidate per operation from the conflict graph.
 * Except in MODE_FIXED the candidates are chosen by a greedy traversal of the
 * conflict graph, ordered by the candidates' costs; in MODE_FIXED the
 * candidates are sorted once and taken in that order, skipping the neighbours
 * of already chosen candidates.
 */
public class GreedyLabeler extends AbstractLabeler
{

    // static access method for the costs
    static TypedStore getCosts(GreedyLabeler m)
    {
        // Shared access to the cost map for CandidateQueue, ConflictOrder and CostComparator. It
        // is null until chooseLabels has run once.
        return m.costs;
    }

    // nodes whose costs fall below this value are dropped from the traversal
    private static final double PENALTY_FLOOR = -100.0;

    // A map storing the computed node costs
    private TypedStore costs;

    // choose labels by a greedy traversal of the conflict graph
    private ElementList traverseConflicts(RouteOperation[] ops)
    {
        // Costs must be filled before the queue is built, because CandidateQueue.add reads them.
        costs = workGraph.newTypedStore();
        NodeCursor nc = workGraph.nodes();

        while (nc.hasCurrent())
        {
            Node2 nl = (Node2) labelOf.getObject(nc.current());
            costs.setDouble(nc.current(), measure(nl));
            nc.advance();
        }

        ElementList labeled = new ElementList();
        // Indexed by operation via nodeGroup, so at most one candidate per operation is chosen.
        boolean[] done = new boolean[ops.length];

        // start flooding from the "best" nodes
        SelectionListener q = new CandidateQueue(this);
        q.setMapping(new ElementList(workGraph.nodes()));

        // Indexed by conflict-graph node index. It marks candidates that are already taken,
        // dropped or blocked.
        boolean[] others = new boolean[workGraph.nodeCount()];

        while (!q.isEmpty())
        {
            Node3 best = q.first();
            // if the operation of this node already has a label, only mark the node
            if (done[nodeGroup.getInt(best)])
            {
                others[best.index()] = true;

            }
            // process the current node - add it to the labels and update
            // the costs of its neighbours
            else
            {
                labeled.add(best);
                done[nodeGroup.getInt(best)] = true;

                EdgeCursor e = best.outEdges();

                // remove opposite nodes or change costs
                for (; e.hasCurrent(); e.advance())
                {
                    Edge edge = (Edge) e.current();
                    Node3 opposite = edge.opposite(best);
                    // skip already visited nodes and finished operations
                    if ((others[opposite.index()]) ||
                            ((done[nodeGroup.getInt(opposite)]))) continue;

                    // The new cost is the neighbour's cost minus the conflict edge's overlap ratio
                    // times the penalty weight. Example: cost 10, overlap 0.5 and weight 1 give
                    // 9.5.
                    double xtest = (getCosts(this).getDouble(opposite) -
                            edgeCosts.getDouble(edge) * getPenaltyWeight());

                    // Once a neighbour's cost falls below the floor it leaves the queue for good.
                    if (xtest < PENALTY_FLOOR)
                    {
                        // drop the opposite node if its new costs are too low
                        q.remove(opposite);
                        others[opposite.index()] = true;
                    }
                    else
                        q.addWeighted(opposite, xtest);
                }
            }

            // The node is marked in both branches, so later neighbours skip it.
            others[best.index()] = true;
        }

        // The store is released here, but the costs field still refers to it.
        workGraph.release(costs);

        return labeled;
    }

    /**
     * Chooses the label candidates to be committed.
     * @param ops the label operations.
     * @return the conflict graph nodes of the chosen candidates.
     */
    ElementList chooseLabels(RouteOperation[] ops)
    {
        // 4 is MODE_FIXED. Every other mode uses the greedy traversal.
        if (getMode() != 4)
            return traverseConflicts(ops);
        // In fixed mode the costs are the slacks, and ConflictOrder sorts by them.
        costs = computeSlack();
        ElementList nodes = new ElementList(workGraph.nodes());

        nodes.sort(new ConflictOrder(this, ops));

        ElementList labeled = new ElementList();
        boolean[] done = new boolean[ops.length];
        boolean[] others = new boolean[workGraph.nodeCount()];

        for (NodeCursor nc = nodes.cursor(); nc.hasCurrent(); nc.advance())
        {
            // find the first free node and label it's position
            Node3 best = (Node3) nc.current();
            // Neighbours of a chosen candidate are never chosen, so no two chosen candidates share
            // a conflict edge.
            if (others[best.index()]) continue;

            if (done[nodeGroup.getInt(best)]) continue;

            labeled.add(best);
            done[nodeGroup.getInt(best)] = true;

            NodeCursor oppo = best.neighbors();

            for (; oppo.hasCurrent(); oppo.advance())
                others[((Node3) (oppo.current())).index()] = true;
        }

        return labeled;
    }
}
