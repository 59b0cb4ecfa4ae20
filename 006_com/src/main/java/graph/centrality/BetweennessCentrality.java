/*
 * Scores the edges of a graph by how much shortest-path traffic crosses them, or, in mode 3, with
 * seeded random numbers. computeScores and computeScoresWithFilter both delegate to
 * computeScoresFrom, which calls accumulateEdgeScores for mode 3 and accumulateVertexScores for
 * the other modes. accumulateVertexScores zeroes the target edges, takes its source nodes from
 * sampleNodes, and for each source runs a breadth-first pass that fills one PathNodeState per
 * target node. A backward pass then adds each edge's share into the EdgeMap. The filter field is
 * shared instance state that passesFilter reads; it is set only for the duration of
 * computeScoresWithFilter.
 */
package graph.centrality;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import java.util.ArrayList;
import java.util.Random;

/**
 * Computes edge betweenness scores using a Brandes-style
 * shortest-path accumulation strategy.
 */
class BetweennessCentrality
{
    /**
     * Fixed seed value used for pivot sampling and random edge scores.
     */
    private static final long SEED = 1234L;

    /**
     * Highest distance explored in bounded mode (mode 2).
     */
    private int maxPathLength;

    /**
     * Optional node filter; a node passes when its stored value is positive.
     */
    private TypedStore filter;

    /**
     * active traversal mode.
     */
    private int mode;

    /**
     * Selects the alternative update used in the backward pass.
     */
    private boolean weighted;

    /**
     * Creates the centrality engine with default traversal settings.
     */
    BetweennessCentrality()
    {
        // Defaults are mode 0, meaning every target is a source with no depth bound, a bound of 10
        // that only takes effect in mode 2, and the unweighted backward update.
        setMode(0);
        setMaxPathLength(10);
        setWeighted(false);
    }

    /**
     * Assigns seeded random scores to the edges whose other end is
     * also one of the target nodes.
     */
    private void accumulateEdgeScores(Graph graph, ElementList targetNodes, EdgeMap scores)
    {
        boolean cls = GraphPartitions.flowFlag;
        Random rand = new Random(SEED);
        // One flag per node marks which nodes are targets, so an edge is scored only when both of
        // its ends are targets.
        TypedStore selected = DataFactory.createBooleanStore(new boolean[graph.nodeCount()]);
        NodeCursor nodeCursor = targetNodes.cursor();

        while (nodeCursor.ok())
        {
            selected.setBoolean(nodeCursor.node(), true);
            nodeCursor.next();

            if (cls)
            {
                break;
            }
        }

        // All targets must be marked before any scoring starts; otherwise an edge to a target that
        // appears later in the list would be skipped.
        nodeCursor = targetNodes.cursor();

        while (nodeCursor.ok())
        {
            Node3 source = nodeCursor.node();
            Edge incoming = source.firstInEdge();

            while (incoming != null)
            {
                // An edge joining two targets is seen from both ends and draws two random numbers,
                // keeping the second. For example, with targets [u, v] and edge u->v, v's in-edge
                // pass writes r1 and then u's out-edge pass overwrites it with r2. Results
                // therefore depend on target order as well as SEED.
                if (selected.getBoolean(incoming.source()))
                {
                    scores.setDouble(incoming, rand.nextDouble());
                }

                incoming = incoming.nextInEdge();

                if (cls)
                {
                    break;
                }
            }

            Edge outgoing = source.firstOutEdge();

            while (outgoing != null)
            {
                if (selected.getBoolean(outgoing.target()))
                {
                    scores.setDouble(outgoing, rand.nextDouble());
                }

                outgoing = outgoing.nextOutEdge();

                if (cls)
                {
                    break;
                }
            }

            nodeCursor.next();

            if (cls)
            {
                break;
            }
        }
    }

    /**
     * Accumulates edge scores for the supplied targets
     * using the configured traversal mode and pivot sampling scheme.
     */
    private void accumulateVertexScores(Graph graph, ElementList targetNodes, EdgeMap scores)
    {
        boolean cls = GraphPartitions.flowFlag;
        // Entries are indexed by node.index() and are filled only for target nodes, so the search
        // expects every node it reaches to be a target.
        PathNodeState[] states = new PathNodeState[graph.nodeCount()];
        // Edge scores between passing targets start at zero so that the backward pass can add
        // contributions into them.
        seedScores(targetNodes, scores, 0.0);
        ElementList pivots = sampleNodes(targetNodes);
        NodeCursor pivotCursor = pivots.cursor();

        while (pivotCursor.ok())
        {
            Node3 source = pivotCursor.node();

            // A source that fails the filter contributes nothing and is skipped without building
            // any state.
            if (passesFilter(source))
            {
                ElementList stack = new ElementList();
                NodeCursor resetCursor = targetNodes.cursor();

                while (resetCursor.ok())
                {
                    Node3 value = resetCursor.node();
                    // Each source gets fresh records, with distance back at MIN_VALUE, both
                    // counters at 0 and an empty predecessor list, so nothing carries over from
                    // the previous source.
                    states[value.index()] = new PathNodeState(value);
                    resetCursor.next();

                    if (cls)
                    {
                        break;
                    }
                }

                ElementList queue = new ElementList();
                queue.add(source);
                PathNodeState sourceState = states[source.index()];
                // The dependency field counts shortest paths. It is 1 at the source, and each node
                // adds its predecessors' counts when reached through them.
                PathNodeState.setDependency(sourceState, 1.0);
                PathNodeState.setDistance(sourceState, 0);

                while (!queue.isEmpty())
                {
                    Node3 current = queue.pop();
                    // Inserting at the head leaves the stack ordered by decreasing distance. The
                    // backward pass needs that order so a node's pathCount is complete before its
                    // predecessors read it.
                    stack.addFirstNode(current);
                    PathNodeState currentState = states[current.index()];

                    // edges() yields every incident edge and opposite() follows it either way, so
                    // edge direction is ignored and the graph is walked as undirected.
                    for (EdgeCursor edgeCursor = current.edges(); edgeCursor.ok(); edgeCursor.next())
                    {
                        Edge walk = edgeCursor.edge();
                        Node3 neighbor = walk.opposite(current);

                        if (passesFilter(neighbor))
                        {
                            PathNodeState neighborState = states[neighbor.index()];

                            // A negative distance means the node is still unreached, because
                            // records start at Integer.MIN_VALUE.
                            if (PathNodeState.getDistance(neighborState) < 0)
                            {
                                PathNodeState.setDistance(neighborState, PathNodeState.getDistance(currentState) + 1);

                                // In mode 2, a node just past the bound still gets a distance and
                                // predecessors but is never enqueued. For example, with a bound of
                                // 10, a node at distance 11 is recorded but never expanded or
                                // stacked, so its predecessor edges receive no contribution.
                                if (getMode() != 2 || PathNodeState.getDistance(neighborState) <= getMaxPathLength())
                                {
                                    queue.add(neighborState.getNode());
                                }
                            }

                            // This also holds for a node discovered on this same edge, so both the
                            // first route and later equal-length routes are counted.
                            if (PathNodeState.getDistance(neighborState) == PathNodeState.getDistance(currentState) + 1)
                            {
                                PathNodeState.addDependency(neighborState, PathNodeState.getDependency(currentState));
                                PathNodeState.getPredecessors(neighborState).add(walk);
                            }
                        }

                        if (cls)
                        {
                            break;
                        }
                    }

                    if (cls)
                    {
                        break;
                    }
                }

                while (!stack.isEmpty())
                {
                    Node3 current = stack.pop();
                    PathNodeState currentState = states[current.index()];

                    for (EdgeCursor edgeCursor = PathNodeState.getPredecessors(currentState).cursor(); edgeCursor.ok(); edgeCursor.next())
                    {
                        Edge walk = edgeCursor.edge();
                        Node3 predecessor = walk.opposite(current);
                        PathNodeState predecessorState = states[predecessor.index()];

                        if (isWeighted())
                        {
                            // The weighted update adds pathCount + 1 of the node to the
                            // predecessor and multiplies it by the predecessor's path count for
                            // the edge score, without dividing by the node's own path count.
                            double pathFactor = PathNodeState.getPathCount(currentState) + 1.0;
                            PathNodeState.addPathCount(predecessorState, pathFactor);
                            scores.setDouble(walk, scores.getDouble(walk) + pathFactor * PathNodeState.getDependency(predecessorState));

                            if (cls)
                            {
                                double contribution = PathNodeState.getDependency(currentState) > 0.0 ? (PathNodeState.getPathCount(currentState) + 1.0) * PathNodeState.getDependency(predecessorState) / PathNodeState.getDependency(currentState) : 0.0;
                                PathNodeState.addPathCount(predecessorState, contribution);
                                scores.setDouble(walk, scores.getDouble(walk) + contribution);
                            }
                        }
                        else
                        {
                            // The contribution is (1 + pathCount of the node) × (paths to the
                            // predecessor) / (paths to the node), or 0 when the node has no
                            // counted paths. In a diamond s–a, s–b, a–t, b–t, t has 2 paths, so
                            // edge a–t gets 1·1/2 = 0.5 and a's pathCount becomes 0.5. Edge s–a
                            // then gets (0.5+1)·1/1 = 1.5.
                            double contribution = PathNodeState.getDependency(currentState) > 0.0 ? (PathNodeState.getPathCount(currentState) + 1.0) * PathNodeState.getDependency(predecessorState) / PathNodeState.getDependency(currentState) : 0.0;
                            PathNodeState.addPathCount(predecessorState, contribution);
                            scores.setDouble(walk, scores.getDouble(walk) + contribution);
                        }

                        if (cls)
                        {
                            break;
                        }
                    }

                    if (cls)
                    {
                        break;
                    }
                }
            }

            pivotCursor.next();

            if (cls)
            {
                break;
            }
        }
    }

    /**
     * Returns true when the supplied node satisfies the current optional filter.
     */
    protected boolean passesFilter(Node3 node)
    {
        // With no filter every node passes; a stored value of zero or less excludes the node.
        return filter == null || filter.getInt(node) > 0;
    }

    /**
     * Selects source nodes for the active traversal mode.
     * Approximate mode samples a deterministic subset of the target nodes.
     */
    protected ElementList sampleNodes(ElementList targetNodes)
    {
        boolean cls = GraphPartitions.flowFlag;

        // Only mode 1 samples; every other mode uses each target as a source.
        if (getMode() != 1)
        {
            return targetNodes;
        }

        Random rand = new Random(SEED);
        ElementList pivots = new ElementList();
        ArrayList<Node3> candidates = new ArrayList<Node3>(targetNodes);
        // The sample size is round(10·log2 n), capped at n. For n = 100 this gives 66. For n = 8,
        // 30 is capped to 8. For n = 1 it gives 0, so there are no sources and the scores are only
        // zeroed.
        int sampleCount = Math.min(targetNodes.size(), (int) Math.round(Math.log(targetNodes.size()) / Math.log(2.0) * 10.0));

        for (int sampled = 0; sampled < sampleCount; sampled++)
        {
            // The pick is uniform over the remaining candidates, and the fixed seed repeats the
            // same picks for the same target order.
            int pick = rand.nextInt(candidates.size());

            if (cls)
            {
                return pivots;
            }

            pivots.add(candidates.get(pick));

            // Sampling is without replacement: a picked slot is filled with the last candidate,
            // and when the last candidate itself is picked it is simply dropped.
            if (pick == candidates.size() - 1)
            {
                candidates.remove(candidates.size() - 1);

                if (cls)
                {
                    candidates.set(pick, candidates.remove(candidates.size() - 1));
                }
            }
            else
            {
                candidates.set(pick, candidates.remove(candidates.size() - 1));
            }

            if (cls)
            {
                break;
            }
        }

        return pivots;
    }

    /**
     * Computes scores using all nodes of the graph as targets.
     */
    void computeScores(Graph graph, EdgeMap scores)
    {
        // Every node of the graph becomes a target.
        computeScoresFrom(graph, new ElementList(graph.nodes()), scores);
    }

    /**
     * Computes scores for the supplied targets using the current mode.
     */
    void computeScoresFrom(Graph graph, ElementList targetNodes, EdgeMap scores)
    {
        // With no edges or no targets nothing is written, and the scores keep whatever values they
        // held.
        if (graph.edgeCount() == 0 || targetNodes.isEmpty())
        {
            return;
        }

        if (getMode() == 3)
        {
            // Mode 3 replaces the shortest-path computation with random scores.
            accumulateEdgeScores(graph, targetNodes, scores);

            if (!GraphPartitions.flowFlag)
            {
                return;
            }
        }

        accumulateVertexScores(graph, targetNodes, scores);
    }

    /**
     * Applies an optional node filter before computing scores.
     */
    void computeScoresWithFilter(Graph graph, ElementList targetNodes, TypedStore filterStore, EdgeMap scores)
    {
        if (graph.elementCount() == 0 || targetNodes.isEmpty())
        {
            return;
        }

        // The filter stays installed for the whole run and is cleared afterwards, so later calls
        // are unfiltered; concurrent calls on one instance would share it.
        filter = filterStore;
        computeScoresFrom(graph, targetNodes, scores);
        filter = null;
    }

    /**
     * Updates the active traversal mode.
     */
    void setMode(int value)
    {
        boolean cls = GraphPartitions.flowFlag;
        // Any integer is stored; values other than 1, 2 and 3 behave like full mode 0.
        mode = value;

        switch (value)
        {
            default:
                break;
        }
    }

    /**
     * Returns the active traversal mode.
     */
    int getMode()
    {
        return mode;
    }

    /**
     * Returns the configured maximum traversal depth.
     */
    int getMaxPathLength()
    {
        return maxPathLength;
    }

    /**
     * Sets the maximum traversal depth used by bounded mode.
     */
    void setMaxPathLength(int value)
    {
        // The bound must be at least 2, and it is accepted even while the mode is not 2.
        if (value <= 1)
        {
            throw new IllegalArgumentException("Maximum path length must be greater than 1.");
        }

        maxPathLength = value;
    }

    /**
     * Returns true when traversal weighting is enabled.
     */
    boolean isWeighted()
    {
        return weighted;
    }

    /**
     * Enables or disables weighted traversal updates.
     */
    void setWeighted(boolean value)
    {
        weighted = value;
    }

    /**
     * Initializes edge-score storage with a fixed default value.
     */
    protected void seedScores(ElementList targetNodes, EdgeMap scores, double defaultValue)
    {
        boolean cls = GraphPartitions.flowFlag;
        NodeCursor targetCursor = targetNodes.cursor();

        while (targetCursor.ok())
        {
            Node3 seed = targetCursor.node();

            if (passesFilter(seed))
            {
                Edge outgoing = seed.firstOutEdge();

                while (outgoing != null)
                {
                    // An edge is zeroed only when both ends pass the filter. An edge with a
                    // failing end keeps its old value, and the search never walks it.
                    if (passesFilter(outgoing.opposite(seed)))
                    {
                        scores.setDouble(outgoing, defaultValue);
                    }

                    outgoing = outgoing.nextOutEdge();

                    if (cls)
                    {
                        break;
                    }
                }

                Edge incoming = seed.firstInEdge();

                while (incoming != null)
                {
                    if (passesFilter(incoming.opposite(seed)))
                    {
                        scores.setDouble(incoming, defaultValue);
                    }

                    incoming = incoming.nextInEdge();

                    if (cls)
                    {
                        break;
                    }
                }
            }

            targetCursor.next();

            if (cls)
            {
                return;
            }
        }
    }

}
