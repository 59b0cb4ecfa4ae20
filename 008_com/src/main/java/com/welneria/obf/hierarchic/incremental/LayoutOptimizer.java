package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Layer;
import com.welneria.obf.graph.base.LayoutData;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.centrality.Centralities;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.util.Maps;

/**
 * Assigns the x coordinates of the nodes of a layered graph by building a weighted
 * constraint graph and solving it.
 */
public class LayoutOptimizer extends LayoutFlags {
    /**
     * The deadline handed on to the coordinate solver.
     */
    private long deadline = Long.MAX_VALUE;

    /**
     * Weight of edges between two terminal nodes that are not marked.
     */
    private int maxWeight = 32000;

    /**
     * Base edge weight. Base edge weight is a weight edges have by default.
     */
    private int baseWeight = 40;

    /**
     * Fixed-point factor applied to coordinates in the constraint graph.
     */
    private static final int SCALE = 5040 / 2;

    /**
     * Whether chains of terminal nodes share one coordinate and the simpler solver is used.
     */
    private boolean compact = false;

    /**
     * @return The weight of edges between two terminal nodes.
     */
    public int getMaxWeight() {
        return maxWeight;
    }

    /**
     * @param maxWeight The weight of edges between two terminal nodes.
     */
    public void setMaxWeight(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    /**
     * @return The deadline handed on to the coordinate solver.
     */
    public long getDeadline() {
        return deadline;
    }

    /**
     * @param deadline  The deadline handed on to the coordinate solver.
     */
    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    @Override
    protected void doLayout(final Layer[] nodes, final LayoutData layout) {
        // The flag is read once into a local, so a change to it during this call is not seen by
        // the loops below.
        boolean aborted = LayoutFlags.aborted;
        placeBlocks(graph, nodes);

        // Holds each node's zero-based position within its own layer; rank restarts at 0 for every
        // layer.
        int[] ranks = new int[graph.nodeCount()];
        for (int i = 0; i < nodes.length && !aborted; i++) {
            int rank = 0;
            for (NodeCursor nodeIter = nodes[i].nodes(); nodeIter.ok() && !aborted; nodeIter.next()) {
                Node node = nodeIter.node();
                ranks[node.index()] = rank++;
            }
        }

        // For each layer pick an outgoing edge of its nodes; layers without one
        // get a place holder edge to the next layer
        EdgeList extraDummies = new EdgeList();
        // nodes must hold at least one layer; with none the size would be -1 and the allocation
        // throws.
        Edge[] interLayer = new Edge[nodes.length - 1];
        for (int lindex = 0; lindex < nodes.length - 1 && !aborted; lindex++) {
            int innerEdges = 0;
            for (NodeCursor nodeIter = nodes[lindex].nodes(); nodeIter.ok() && !aborted; nodeIter.next()) {
                // Every node with outgoing edges overwrites the choice, so the last such node in
                // layer order supplies the edge.
                innerEdges = nodeIter.node().outDegree();
                if (innerEdges > 0) {
                    interLayer[lindex] = nodeIter.node().firstOutEdge();
                }
            }
            if (interLayer[lindex] == null) {
                // Needs a non-empty next layer. The placeholder edge is created before the edge
                // maps and arrays below are sized, so its index fits in them.
                interLayer[lindex] = graph.createEdge(nodes[lindex].firstNode(), nodes[lindex + 1].firstNode());
                extraDummies.add(interLayer[lindex]);
            }
        }

        // Mark edges of the graph; marked edges are weighted differently below
        EdgeMap forSpringEmbedder = Maps.fromBooleanArray(new boolean[graph.edgeCount()]);
        PathUtil.markEdges(nodes, forSpringEmbedder, nodeMarks, ranks);

        // First map the graph into a directed, weighted graph
        Graph digraph = new Graph();
        EdgeMap lengths = digraph.createEdgeMap();
        EdgeMap weights = digraph.createEdgeMap();
        EdgeMap tight = digraph.createEdgeMap();
        NodeMap location = digraph.createNodeMap();
        Node[] digraphNodes = new Node[graph.edgeCount()];

        // First prime the new graph with nodes corresponding to the existing nodes
        // (in compact mode chains of terminal nodes share one node)
        Node[] mapping = new Node[graph.nodeCount()];
        for (int idx = 0; idx < nodes.length && !aborted; idx++) {
            Node previous = null;
            Node old = null;
            int xpos = 0;
            for (NodeCursor iter = nodes[idx].nodes(); iter.ok() && !aborted; iter.next()) {
                Node node = iter.node();
                int index = node.index();
                // isTerminal(node) is tested first, so firstInEdge() and firstOutEdge() are
                // non-null when they are dereferenced.
                if (compact && isTerminal(graph, node) && isTerminal(graph, node.firstInEdge().source())
                        && isTerminal(graph, node.firstOutEdge().target()) && !forSpringEmbedder.getBool(node.firstInEdge())) {
                    mapping[index] = mapping[node.firstInEdge().source().index()];
                    if (aborted) {
                        mapping[index] = digraph.createNode();
                    }
                } else {
                    mapping[index] = digraph.createNode();
                }
                if (previous != null) {
                    // Consecutive nodes of a layer are joined by tight zero-length edges whose
                    // weight is their spacing. With widths 30 and 20, the width part adds 25 *
                    // 2520 = 63000.
                    Edge edge = digraph.createEdge(previous, mapping[index]);
                    tight.setBool(edge, true);
                    lengths.setInt(edge, 0);
                    int weight = (int) (SCALE * (getPosition(old) + (graph.getWidth(old) + graph.getWidth(node)) * 0.5));
                    weights.setInt(edge, weight);
                    xpos += weight;
                }
                // xpos accumulates the spacings, so the starting locations increase from left to
                // right within a layer.
                location.setInt(mapping[index], xpos);
                previous = mapping[index];
                old = node;
            }
        }

        // Shift each following layer so that the chosen edge between the two layers
        // runs straight
        if (!compact)
            for (int idx = 0; idx < nodes.length - 1 && !aborted; idx++) {
                Edge edge = interLayer[idx];
                double from = graph.getSourcePoint(edge).getX();
                double to = graph.getTargetPoint(edge).getX();
                // This offset moves the whole next layer so that the chosen edge starts vertical.
                // With a source point x of 10 and a target point x of 4, it adds 6 * 2520 = 15120
                // to the location difference.
                int diff = (int)(SCALE * (from - to));
                diff += location.getInt(mapping[edge.source().index()])
                        - location.getInt(mapping[edge.target().index()]);
                for (NodeCursor iter = nodes[idx + 1].nodes(); iter.ok()&& !aborted; iter.next()) {
                    addValue(mapping[iter.node().index()], location, diff);
                }
            }

        // Compute a weight for each edge; the middle edge of a node with an odd
        // degree gets an extra bonus
        int[] nodeLen = new int[graph.edgeCount()];

        // from upper to lower, outgoing edges in this direction
        for (NodeCursor nodeIter =
                graph.nodes(); nodeIter.ok() && !aborted; nodeIter.next()) {
            // Only a node with an odd degree has a middle edge, the one where offset reaches 0.
            // With out-degree 3, offset runs -1, 0, 1, so the second edge gets the bonus of
            // baseWeight * 4 = 160. With degree 4 no edge does.
            boolean outgoing = (nodeIter.node().outDegree() & 0x1) == 1;
            int offset = -nodeIter.node().outDegree() / 2;
            Node target = null;
            Node source = null;
            for (Edge edge = nodeIter.node().firstOutEdge(); edge != null && !aborted; edge = edge.nextOutEdge()) {
                int eIndex = edge.index();
                source = mapping[edge.source().index()];
                target = mapping[edge.target().index()];
                // An edge whose ends share one digraph node keeps length 0 and gets no dummy node
                // later.
                if (source != target) {
                    int len = baseWeight;
                    if (!forSpringEmbedder.getBool(edge)) {
                        boolean term1 = isTerminal(graph, edge.source());
                        boolean term2 = isTerminal(graph, edge.target());
                        if (term1 && term2)
                            len = maxWeight;
                    }
                    if (outgoing && offset == 0) {
                        len += baseWeight * 4;
                    }
                    nodeLen[eIndex] = len;
                }
                offset++;
            }
        }

        // from lower to upper, incoming edges in this direction
        for (NodeCursor nodeIter =
                graph.nodes(); nodeIter.ok() && !aborted; nodeIter.next()) {
            boolean outgoing = (nodeIter.node().inDegree() & 0x1) == 1;
            int offset = -nodeIter.node().inDegree() / 2;
            for (Edge edge = nodeIter.node().firstInEdge(); edge != null && !aborted; edge = edge.nextInEdge()) {
                Node source = mapping[edge.source().index()];
                Node target = mapping[edge.target().index()];
                if (source != target) {
                    if (outgoing && offset == 0)
                        nodeLen[edge.index()] += baseWeight * 4;
                }
                offset++;
            }
        }

        // now penalize the edges by a factor that depends on the degrees of
        // the two end nodes
        for (EdgeCursor liter =
                graph.edges(); liter.ok() && !aborted; liter.next()) {
            Edge edge = liter.edge();
            int index = edge.index();
            // For any edge both degrees are at least 1, so degFactor is between 0 and 8. With
            // out-degree 3 and in-degree 2, the factor is 3 and a length of 40 becomes 28. At the
            // cap of 8 only 20% of the length is left.
            int degFactor = Math.min(8, edge.source().outDegree() + edge.target().inDegree() - 2);
            nodeLen[index] = (int) (nodeLen[index] * (1.0 - 0.1 * degFactor));
            if (forSpringEmbedder.getBool(edge)) {
                // The compound assignment truncates back to int, so 27 becomes 13.
                nodeLen[index] *= 0.5;
            }
        }

        // Replace each weighted edge by a dummy node connected to both end nodes
        for (NodeCursor nodeIter =
                graph.nodes(); nodeIter.ok() && !aborted; nodeIter.next()) {
            Node node = nodeIter.node();
            for (Edge edge = node.firstOutEdge(); edge != null && !aborted; edge = edge.nextOutEdge()) {
                if (nodeLen[edge.index()] > 0) {
                    // Here target holds the mapped node of the edge's source and source the mapped
                    // node of its target.
                    Node target = mapping[edge.source().index()];
                    Node source = mapping[edge.target().index()];
                    Node snode = digraph.createNode();
                    digraphNodes[edge.index()] = snode;
                    Edge e = digraph.createEdge(snode, target);
                    Edge f = digraph.createEdge(snode, source);
                    lengths.setInt(e, nodeLen[edge.index()]);
                    lengths.setInt(f, nodeLen[edge.index()]);
                    double sl = SCALE * graph.getSourcePoint(edge).getX();
                    double tl = SCALE * graph.getTargetPoint(edge).getX();
                    // The port offset goes into the weight of one of the two dummy edges, and the
                    // other gets 0.
                    if (sl > tl) {
                        int delta = (int) Math.rint(sl - tl);
                        weights.setInt(e, 0);
                        weights.setInt(f, delta);
                        // The dummy node is placed at the smaller of the two bounds, so neither
                        // dummy edge starts below its weight.
                        location.setInt(snode, Math.min(location.getInt(target), location.getInt(source)
                                - delta));
                    } else {
                        int delta = (int) Math.rint(tl - sl);
                        weights.setInt(e, delta);
                        weights.setInt(f, 0);
                        location.setInt(snode, Math.min(location.getInt(target) - delta, location.getInt(source)));
                    }
                    // Given that placement, exactly one of the two edges starts at its weight. e
                    // is chosen when both bounds are equal. That edge is marked tight for the
                    // solver.
                    if (location.getInt(target) - location.getInt(snode)  == weights.getInt(e)) {
                        tight.setBool(e, true);
                        if (aborted) {
                            tight.setBool(f, true);
                        }
                    } else {
                        tight.setBool(f, true);
                    }
                }
            }
        }

        if (!compact)
            // now mark the edges of the dummy node of each chosen inter-layer edge as tight
            for (int i = 0; i < nodes.length - 1 && !aborted; i++) {
                Edge edge = interLayer[i];
                // Both edges of the chosen edge's dummy node are tight, which keeps the straight
                // alignment set up before.
                for (EdgeCursor dIter = digraphNodes[edge.index()].edges(); dIter.ok() && !aborted; dIter.next()) {
                    tight.setBool(dIter.edge(), true);
                }
            }

        // Solve the constraint graph for the locations within the deadline
        if (compact)
            Centralities.measureWithLimit(digraph, location, lengths, weights, deadline);
        else
            Centralities.measureWithHooksLimit(digraph, location, lengths, weights, tight, null, true, deadline);

        // Compute base coordinates of each node
        for (NodeCursor nodeIter =
                graph.nodes(); nodeIter.ok() && !aborted; nodeIter.next()) {
            Node origNode = nodeIter.node();
            Node node = mapping[origNode.index()];
            // Dividing by SCALE returns to layout units; the y coordinate is left unchanged.
            graph.setLocation(origNode, location.getInt(node) / (double)SCALE, graph.getY(origNode));
        }

        // The placeholder edges only serve the constraint graph and are removed again from the
        // layout graph.
        for (EdgeCursor edgeIter =
                extraDummies.edges(); edgeIter.ok() && !aborted; edgeIter.next())
            graph.removeEdge(edgeIter.edge());
    }
    /**
     * Computes the overall cost of the given coordinates: the sum over all edges of
     * the slack of the edge times its weight.
     *
     * @param graph Graph
     * @param x x coordinates
     * @param weights weights
     * @param lengths edges
     * @return cost
     */
    protected int computeCost(final Graph graph, final NodeMap x, final EdgeMap weights,
            final EdgeMap lengths) {
        boolean aborted = LayoutFlags.aborted;
        int value = 0;
        for (EdgeCursor iter = graph.edges(); iter.ok() && !aborted; iter.next()) {
            Edge edge = iter.edge();
            // Edges shorter than their length add negative amounts, so the sum can fall below
            // zero.
            value += (x.getInt(edge.target()) - x.getInt(edge.source()) - lengths.getInt(edge))
                    * weights.getInt(edge);
        }
        return value;
    }

    /**
     * Shifts the location of a node by the given amount.
     *
     * @param node the node
     * @param location the node locations
     * @param diff the amount to add
     */
    private static void addValue(Node node, NodeMap location, int diff) {
        location.setInt(node, location.getInt(node) + diff);
    }

    /**
     * Checks whether a node is at most one unit wide and has exactly one incoming
     * and one outgoing edge.
     *
     * @param graph the layout graph
     * @param node the node
     * @return a boolean.
     */
    protected static boolean isTerminal(LayoutGraph graph, Node node) {
        // Nodes up to one unit wide count; anything wider never does.
        if (graph.getWidth(node) > 1)
            return false;
        return node.inDegree() == 1 && node.outDegree() == 1;
    }
}
