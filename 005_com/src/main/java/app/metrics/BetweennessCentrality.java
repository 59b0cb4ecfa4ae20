/*
 * Computes a score for each edge into an EdgeMarks map over a set of nodes, in one of four modes
 * held in mode. calculateFrom sends mode 3 to assignRandomWeights and every other mode to
 * accumulateBetweenness. calculateFiltered sets the filter field for one calculateFrom call, and
 * accepts checks that filter throughout. accumulateBetweenness zeroes the edges it uses and picks
 * sources through sampleNodes. For each source it runs a distance-labelling pass that counts
 * shortest paths per node, then a reverse pass that pushes dependencies back along predecessor
 * edges into the weights.
 */
package app.metrics;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodeStack;
import app.util.FlagArrayFactory;

import java.util.ArrayList;
import java.util.Random;

class BetweennessCentrality {
    private int maxPathLength;
    private boolean directed;
    // 0: all sources, 1: sampled sources, 2: paths limited to maxPathLength, 3: random values
    private int mode;
    /**
     * When non-null, nodes whose int mark is zero or below are skipped as sources, neighbors and
     * edge endpoints; only calculateFiltered sets it.
     */
    private NodeMarks filter;
    /**
     * Fixed seed makes source sampling and random weights identical on every run.
     */
    private static final long seed = 1234;

    /**
     * Defaults are all sources, undirected accumulation, and a path cap of 10 that is read only in
     * mode 2.
     */
    BetweennessCentrality() {
        setMode(0);
        setMaxPathLength(10);
        setDirected(false);
    }

    /**
     * Mode 3 gives each edge whose two endpoints are both in nodes a pseudo-random value in [0,1),
     * without consulting the filter. An edge between two included nodes is written twice, once
     * from each end, and keeps the second value.
     */
    private void assignRandomWeights(GraphObject graph, NodeStack nodes, EdgeMarks weights) {
        Random rand = new Random(seed);
        // Membership flags indexed per node, so each endpoint test is a single lookup.
        NodeMarks included = FlagArrayFactory.create(new boolean[graph.nodeArraySize()]);
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
            included.setBool(nc.node(), true);
        for (NodeCursor n = nodes.nodes(); n.ok(); n.next()) {
            for (Edge e = n.node().firstInEdge(); e != null; e = e.nextInEdge())
                if (included.getBool(e.source()))
                    weights.setDouble(e, rand.nextDouble());
            for (Edge e = n.node().firstOutEdge(); e != null; e = e.nextOutEdge())
                if (included.getBool(e.target()))
                    weights.setDouble(e, rand.nextDouble());
        }
    }

    private void accumulateBetweenness(GraphObject graph, NodeStack nodes, EdgeMarks weights) {
        // Indexed by node index; entries are rebuilt for every node in nodes before each source,
        // so sigma, delta and distance never carry over between sources.
        NodeState[] states = new NodeState[graph.nodeArraySize()];
        // Resets edges between accepted nodes to 0 so the later += accumulation starts from zero;
        // other edges in weights are left untouched.
        assignEdgeValues(nodes, weights, 0);
        LayoutSnapshot snapshot = LayoutSnapshot.of(graph);
        Node2 source;
        NodeCursor sourcepossibles = sampleNodes(nodes).nodes();
        for (; sourcepossibles.ok(); sourcepossibles.next()) {
            snapshot.check();
            source = sourcepossibles.node();
            if (!accepts(source))
                continue;
            // Records each node as it is taken from the queue; the second loop pops them again to
            // propagate dependencies back toward the source.
            NodeStack cim = new NodeStack();
            for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                states[node.index()] = new NodeState(node);
            }
            NodeStack queue = new NodeStack();
            queue.add(source);
            NodeState ss = states[source.index()];
            // The source lies on exactly one shortest path to itself, at distance 0.
            NodeState.setSigma(ss, 1);
            NodeState.setDistance(ss, 0);
            for (; !queue.isEmpty(); ) {
                Node2 next = queue.pop();
                cim.push(next);
                NodeState ns = states[next.index()];
                for (EdgeCursor ec = next.edges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    Node2 neighbor = edge.opposite(next);
                    if (!accepts(neighbor))
                        continue;
                    NodeState neighborState = states[neighbor.index()];
                    // A negative distance marks a node not yet reached, since NodeState starts at
                    // Integer.MIN_VALUE.
                    if (NodeState.getDistance(neighborState) < 0) {
                        NodeState.setDistance(neighborState, NodeState.getDistance(ns) + 1);
                        // In mode 2 a node beyond maxPathLength still gets its distance but is
                        // never expanded or back-propagated; with limit 10, a node at distance 11
                        // is labelled and then dropped.
                        if (getMode() == 2) {
                            if (NodeState.getDistance(neighborState) <= getMaxPathLength())
                                queue.add(neighborState.getNode());
                        } else
                            queue.add(neighborState.getNode());
                    }
                    // An edge from a node one step closer is a shortest-path edge, so the neighbor
                    // inherits the current node's path count and records the edge as a
                    // predecessor; a node reached from predecessors with sigma 1 and 2 ends with
                    // sigma 3.
                    if (NodeState.getDistance(neighborState) == NodeState.getDistance(ns) + 1) {
                        NodeState.addSigma(neighborState, NodeState.getSigma(ns));
                        NodeState.getPredecessors(neighborState).add(edge);
                    }
                }
            }
            for (; !cim.isEmpty(); ) {
                Node2 node = cim.pop();
                NodeState nodeState = states[node.index()];
                for (EdgeCursor ec = NodeState.getPredecessors(nodeState).edges(); ec.ok(); ec.next()) {
                    Edge predEdge = ec.edge();
                    Node2 predNode = predEdge.opposite(node);
                    NodeState predState = states[predNode.index()];

                    // Each node passes on one for itself plus the dependency already gathered from
                    // nodes beyond it.
                    double cost = 1 + NodeState.getDelta(nodeState);
                    // The directed branch adds the unscaled cost to the predecessor's delta and
                    // adds sigma(pred) times the cost to the edge.
                    if (directed) {
                        NodeState.addDelta(predState, cost);
                        weights.setDouble(predEdge, weights.getDouble(predEdge) + cost * NodeState.getSigma(predState));
                    } else {
                        // The undirected branch scales the cost by the predecessor's share of
                        // paths, sigma(pred)/sigma(node); delta 1, sigma(node) 2 and sigma(pred) 1
                        // give 2·1/2 = 1. A zero sigma yields zero instead of dividing.
                        if (NodeState.getSigma(nodeState) > 0)
                            cost = cost * NodeState.getSigma(predState) / NodeState.getSigma(nodeState);
                        else
                            cost = 0;
                        NodeState.addDelta(predState, cost);
                        weights.setDouble(predEdge, weights.getDouble(predEdge) + cost);
                    }
                }
            }
        }
    }

    /**
     * True for every node when no filter is set.
     */
    protected boolean accepts(Node2 node) {
        if (filter != null && filter.getInt(node) <= 0)
            return false;
        return true;
    }

    /**
     * Mode 1 draws min(n, round(10·log2 n)) distinct nodes without replacement. With n = 64 that
     * is 60 sources; with n = 8 the 30 is capped at 8; with n = 1, log2 1 = 0 gives no sources.
     * Other modes return the input unchanged.
     */
    protected NodeStack sampleNodes(NodeStack originals) {
        if (getMode() == 1) {
            Random rand = new Random(seed);
            NodeStack new_originals = new NodeStack();
            ArrayList originals_list = new ArrayList(originals);
            // about 10 * log2(n) distinct nodes, at most n
            int num_originals = Math.min(originals.size(), (int) Math.round(Math.log(originals.size()) / Math.log(2) * 10));
            for (int k = 0; k < num_originals; k++) {
                int index = rand.nextInt(originals_list.size());
                new_originals.add(originals_list.get(index));
                // Removing the last element, or moving it into the drawn slot, keeps the list
                // dense, so later draws stay distinct and never repeat a node.
                if (index == originals_list.size() - 1)
                    originals_list.remove(originals_list.size() - 1);
                else
                    originals_list.set(index, originals_list.remove(originals_list.size() - 1));
            }
            return new_originals;
        } else
            return originals;
    }

    void calculate(GraphObject graph, EdgeMarks weights) {
        calculateFrom(graph, new NodeStack(graph.nodes()), weights);
    }

    /**
     * Nothing is written when the graph has no edges or nodes is empty.
     */
    void calculateFrom(GraphObject graph, NodeStack nodes, EdgeMarks weights) {
        if (graph.edgeCount() == 0 || nodes.isEmpty())
            return;
        if (getMode() == 3)
            assignRandomWeights(graph, nodes, weights);
        else
            accumulateBetweenness(graph, nodes, weights);
    }

    /**
     * Guards on elementCount, and calculateFrom then applies its own edge check; the filter is
     * cleared afterward so later unfiltered runs see every node.
     */
    void calculateFiltered(GraphObject graph, NodeStack nodes, NodeMarks filter, EdgeMarks weights) {
        if (graph.elementCount() == 0 || nodes.isEmpty())
            return;

        this.filter = filter;
        calculateFrom(graph, nodes, weights);
        this.filter = null;
    }

    int getMode() {
        return mode;
    }

    int getMaxPathLength() {
        return maxPathLength;
    }

    /**
     * Rejects values of 1 or less with IllegalArgumentException.
     */
    void setMaxPathLength(int maxPathLength) {
        if (maxPathLength > 1)
            this.maxPathLength = maxPathLength;
        else
            throw new IllegalArgumentException("Maximum path length must be greater than 1.");
    }

    boolean isDirected() {
        return directed;
    }

    void setDirected(boolean directed) {
        this.directed = directed;
    }

    /**
     * Any int is stored; only 1, 2 and 3 change behaviour, and every other value acts like 0.
     */
    void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            default:
                break;
        }
    }

    /**
     * Writes value to every out- and in-edge of each accepted node whose opposite end is also
     * accepted.
     */
    protected void assignEdgeValues(NodeStack nodes, EdgeMarks edgeMap, double value) {
        for (NodeCursor nodec = nodes.nodes(); nodec.ok(); nodec.next()) {
            Node2 source = nodec.node();
            if (!accepts(source))
                continue;
            for (Edge e = source.firstOutEdge(); e != null; e = e.nextOutEdge())
                if (accepts(e.opposite(source)))
                    edgeMap.setDouble(e, value);
            for (Edge e = source.firstInEdge(); e != null; e = e.nextInEdge())
                if (accepts(e.opposite(source)))
                    edgeMap.setDouble(e, value);
        }
    }

    /**
     * Per-source search record: distance from the source, sigma as the number of shortest paths
     * reaching the node, delta as the dependency collected in the reverse pass, and the
     * predecessor edges.
     */
    private static class NodeState {
        private final EdgeList predecessors;
        private final Node2 node;
        private int distance;
        private double delta;
        private double sigma;

        NodeState(Node2 node) {
            this.node = node;
            delta = 0;
            sigma = 0;
            // Integer.MIN_VALUE marks a node as unreached; any non-negative value is a real
            // distance.
            distance = Integer.MIN_VALUE;
            predecessors = new EdgeList();
        }

        /**
         * Each static mutator returns the value now held.
         */
        static double setSigma(NodeState ns, double sigma) {
            ns.sigma = sigma;
            return sigma;
        }

        static int setDistance(NodeState ns, int distance) {
            ns.distance = distance;
            return distance;
        }

        static int getDistance(NodeState ns) {
            return ns.distance;
        }

        static double addSigma(NodeState ns, double sigma) {
            ns.sigma += sigma;
            return ns.sigma;
        }

        static double getSigma(NodeState ns) {
            return ns.sigma;
        }

        static EdgeList getPredecessors(NodeState ns) {
            return ns.predecessors;
        }

        static double getDelta(NodeState ns) {
            return ns.delta;
        }

        static double addDelta(NodeState ns, double delta) {
            ns.delta += delta;
            return ns.delta;
        }

        Node2 getNode() {
            return node;
        }
    }
}
