/*
 * Turns a graph into an acyclic one by reversing edges, recording each reversed edge in the
 * caller's feedback list, and then assigns integer layers to nodes. computeLayering resolves the
 * optional weightKey to edge lengths and calls computeLayeringWith. That method finds connected
 * components and, for each one, removes cycles and then measures layers through Centralities,
 * keeping the largest count. Cycle removal takes one of two routes: with cycleRemoval set,
 * parallel edges are folded and a weighted feedback set is reversed; otherwise edges marked as
 * back edges by TraversalUtil are reversed. The edgeLengths field carries the lengths from the
 * entry methods to the layer computations, so it must be set before computeLayerCount,
 * assignLongestPathLayers or promoteNodes run.
 */
package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.centrality.Centralities;
import com.welneria.obf.centrality.ComponentFinder;
import com.welneria.obf.centrality.ConstraintRanker;
import com.welneria.obf.centrality.TraversalUtil;
import com.welneria.obf.graph.core.CandidateList;
import com.welneria.obf.graph.core.DataProvider;
import com.welneria.obf.graph.core.Edge;
import com.welneria.obf.graph.core.EdgeCursor;
import com.welneria.obf.graph.core.EdgeList;
import com.welneria.obf.graph.core.EdgeMap;
import com.welneria.obf.graph.core.Graph;
import com.welneria.obf.graph.core.Node2;
import com.welneria.obf.graph.core.NodeCursor;
import com.welneria.obf.graph.core.NodeList2;
import com.welneria.obf.graph.core.NodeMap;
import com.welneria.obf.graph.core.ObjectCursor;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.crossing.Expander;
import com.welneria.obf.crossing.LayeredLayeringHelper;
import com.welneria.obf.crossing.Layering;
import com.welneria.obf.crossing.NodeInfoMap;
import com.welneria.obf.graph.util.EdgeCollector;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.graph.util.LayerIterator;
import com.welneria.obf.graph.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * This layering strategy breaks cycles in the graph and then assigns layers.
 */
public class CycleBreakingLayering implements LayeringStrategy, Expander {

    /**
     * Lengths for edges, stored by computeLayeringWith and computeLayeringOf and read by
     * computeLayerCount, assignLongestPathLayers and promoteNodes; computeLayering passes null
     * here when weightKey is null.
     */
    protected DataProvider edgeLengths;
    /**
     * Key looked up among the graph's data providers in computeLayering to get edge lengths; null
     * means no lengths are passed on.
     */
    protected Object weightKey;
    /**
     * Chooses the cycle step: true reverses a weighted feedback edge set after folding parallel
     * edges, false reverses marked back edges.
     */
    private boolean cycleRemoval;

    /**
     * Passed unchanged to Centralities.measureWithLimit; the default is Long.MAX_VALUE.
     */
    private long timeLimit = Long.MAX_VALUE;

    public CycleBreakingLayering() {
        this(null);
    }

    public CycleBreakingLayering(Object weightKey) {
        this.weightKey = weightKey;
    }

    public boolean isCycleRemoval() {
        return cycleRemoval;
    }

    public void setCycleRemoval(boolean cyc) {
        cycleRemoval = cyc;
    }

    /**
     * Returns the time limit.
     * @see #setTimeLimit(long)
     */
    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the time limit passed to the layer assignment.
     * @param timeLimit the time limit
     */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Computes a layering on the given <code>LayoutGraph</code>.
     *
     * @return number of layers contained
     */
    public int computeLayering(LayoutGraph graph, NodeMap layers, EdgeList feedbackEdges) {
        // A null key skips the provider lookup and passes no edge lengths.
        if (weightKey != null) {
            return computeLayeringWith(graph, layers, feedbackEdges, graph.getDataProvider(weightKey));
        } else {
            return computeLayeringWith(graph, layers, feedbackEdges, null);
        }
    }

    /**
     * Computes a layering on the given <code>LayoutGraph</code>, one connected component at a time.
     *
     * @return number of layers contained
     */
    public int computeLayeringWith(LayoutGraph graph, NodeMap layers, EdgeList feedbackEdges,
            DataProvider edgeLengths) {
        boolean aborted = LayoutFlags.aborted;
        this.edgeLengths = edgeLengths;
        boolean removeCycles = isCycleRemoval();
        NodeMap visitState = null;
        EdgeMap returnCtr = null;

        // The node and edge maps for the weighted cycle step are created once, shared by every
        // component pass and disposed at the end.
        if (removeCycles) {
            visitState = graph.createNodeMap();
            returnCtr = graph.createEdgeMap();
            if(aborted) { visitState = null; returnCtr = null; }
        }

        NodeMap componentMap = graph.createNodeMap();
        // Each node gets its component index in componentMap; componentNum is the number of
        // components.
        int componentNum = ComponentFinder.findComponents(graph, componentMap);

        LayerIterator rowIterator = new LayerIterator(graph, componentMap);

        int maxSplit = 0;
        int splitNum;
        components:
        {
            for (int i = 0; i < componentNum; i++) {
                // Each pass hands component i to the iterator and then runs both steps on the
                // graph; restore() is called once after all passes.
                rowIterator.show(new Integer(i));

                Logger.log(this, "Make acyclic");
                makeAcyclic(graph, feedbackEdges, visitState, returnCtr);

                Logger.log(this, "Assign layers");
                // Per-component counts are kept only as a maximum, not summed; for example,
                // components with 3 and 5 layers give 5.
                splitNum = computeLayerCount(graph, layers);
                maxSplit = Math.max(maxSplit, splitNum);

                Logger.log(this, "done");
                if(aborted) break components;
            }

            rowIterator.restore();
            graph.disposeNodeMap(componentMap);
        }

        if (removeCycles) {
            graph.disposeEdgeMap(returnCtr);
            graph.disposeNodeMap(visitState);
        }
        return maxSplit;
    }

    /**
     * With cycleRemoval set the weighted feedback reversal is used; otherwise back edges are
     * reversed through makeAcyclicIn.
     */
    private void makeAcyclic(LayoutGraph graph, EdgeList feedbackEdges, NodeMap visitState, EdgeMap returnCtr) {
        if (isCycleRemoval()) {
            reverseFeedbackEdges(graph, feedbackEdges, visitState, returnCtr);
            if(!LayoutFlags.aborted) return;
        }
        makeAcyclicIn(graph, feedbackEdges);
    }

    /**
     * Folds parallel edges into one weighted edge per source-target pair, asks TraversalUtil for a
     * feedback set weighted by those sums, then reverses each chosen edge together with the edges
     * folded into it. oppositeEdge maps a target node to the first edge into it from the current
     * source; returnCtr holds the summed weight for kept edges and the kept edge for each folded
     * one.
     */
    private void reverseFeedbackEdges(LayoutGraph graph, EdgeList feedbackEdges, NodeMap oppositeEdge, EdgeMap returnCtr) {
        boolean aborted = LayoutFlags.aborted;
        // With fewer than two nodes or two edges nothing is reversed and feedbackEdges is left as
        // it is.
        if (graph.countNodes() < 2 || graph.countEdges() < 2) {
            return;
        }
        EdgeCollector reverseEdges = new EdgeCollector(graph);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node2 n = nc.node();
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (aborted) {
                    // only the first edge is looked at; a self-loop there is looked at again and again
                    while (e.isSelfLoop()) {
                        e = n.outEdges().edge();
                    }
                    break;
                }
                // Self-loops are hidden so they take no part in the feedback computation.
                if (e.isSelfLoop()) {
                    reverseEdges.hide(e);
                } else {
                    Edge reverse = (Edge) oppositeEdge.getObject(e.target());
                    // Entries left by earlier source nodes stay in the map, and the source check
                    // treats them as absent, so only a second edge from n to the same target
                    // counts as parallel. Example: edges a→b, a→b, c→b give a→b weight 2 with the
                    // second a→b folded into it, and c→b weight 1.
                    if (reverse == null || reverse.source() != n) {
                        oppositeEdge.putObject(e.target(), e);
                        returnCtr.setDouble(e, getEdgeWeight(e));
                    } else {
                        // parallel edge: its weight goes to the first one and it is hidden
                        returnCtr.setDouble(reverse, returnCtr.getDouble(reverse)
                            + getEdgeWeight(e));
                        returnCtr.putObject(e, reverse);
                        reverseEdges.hide(e);
                    }
                }
            }
            if(aborted) break;
        }
        
        // SetBackedMarks collects into c the edges that TraversalUtil marks.
        HashSet c = new HashSet();
        TraversalUtil.markFeedbackEdges(graph, new SetBackedMarks(c), returnCtr);
        // Hidden edges must be shown again before the scan below, or the folded parallel edges
        // would be skipped and keep their direction beside their reversed representative.
        reverseEdges.unhideAll();
        EdgeCursor ec = graph.edges();
        while(ec.ok()) {
            Edge e = ec.edge();
            // A folded edge is reversed when the edge it was folded into is chosen, so all edges
            // between the same pair end up in one direction.
            if(c.contains(e) || c.contains(returnCtr.getObject(e))) {
                graph.reverseEdge(e);
                feedbackEdges.add(e);
            }
            ec.next();
            if(aborted) break;
        }
    }

    /**
     * Every edge weighs 1, so a folded pair's weight is its number of parallel edges; subclasses
     * can override this to weigh edges differently.
     */
    protected double getEdgeWeight( Edge e) {
        return 1;
    }

    /**
     * Computes a layering on the given <code>Graph</code>.
     *
     * @return number of layers contained
     */
    public int computeLayeringOf(Graph graph, NodeMap layers, EdgeList feedbackEdges, DataProvider edgeLengths) {
        // Unlike computeLayeringWith, this works on the whole graph at once and uses back-edge
        // reversal whatever cycleRemoval is.
        this.edgeLengths = edgeLengths;

        Logger.log(this, "Make acyclic");
        removeCyclesIn(graph, feedbackEdges);

        Logger.log(this, "Assign layers");
        int maxSplit = computeLayerCount(graph, layers);

        Logger.log(this, "done");

        return maxSplit;
    }

    public void makeAcyclicIn(LayoutGraph graph, EdgeList feedbackEdges) {
        removeCyclesIn(graph, feedbackEdges);
    }

    public void removeCyclesIn(Graph graph, EdgeList feedbackEdges) {
        boolean aborted = LayoutFlags.aborted;
        // Marks live in one boolean per edge; each marked edge is reversed and appended to
        // feedbackEdges.
        EdgeMap backEdges = Factory.edgeMapOf(new boolean[graph
                .edgeCount()]);
        TraversalUtil.markBackEdges(graph, backEdges);
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            if (backEdges.isMarked(e)) {
                graph.reverseEdge(e);
                feedbackEdges.add(e);
            }
            ec.next();
            if(aborted) break;
        }
    }

    /**
     * Uses edgeLengths as set by the last entry call and the configured timeLimit; callers use the
     * returned value as the number of layers.
     */
    public int computeLayerCount(Graph graph, NodeMap layers) {
        return Centralities.measureWithLimit(graph, layers,
                edgeLengths, null, timeLimit);
    }

    /**
     * Sets every node to layer 0, then walks the reversed order once and pushes each out-edge's
     * target to at least its source's layer plus the edge length; returns the highest layer seen
     * plus one. Example: a chain a→b→c with lengths 1, visited in that order, gives 0, 1, 2 and
     * returns 3. A node's layer is read only when it is reached, so a raise made later is not
     * passed on to its targets; edgeLengths must be non-null.
     */
    public int assignLongestPathLayers(Graph graph, NodeMap layers) {
        boolean aborted = LayoutFlags.aborted;

        NodeList2 sources = ConstraintRanker.orderNodes(graph);
        sources.reverse();

        for (NodeCursor sc = sources.nodes(); sc.ok(); sc.next()) {
            layers.setInt(sc.node(), 0);
            if(aborted) break;
        }

        int maxSplit = 0;
        for (NodeCursor sc = sources.nodes(); sc.ok(); sc.next()) {
            Node2 n = sc.node();
            int nLayer = layers.getInt(n);
            if (aborted) {
                return nLayer + maxSplit;
            }
            maxSplit = (nLayer > maxSplit) ? nLayer : maxSplit;
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                int adjLayer = nLayer + edgeLengths.getInt(ec.edge());
                if (adjLayer > layers.getInt(ec.edge().target())) {
                    layers.setInt(ec.edge().target(), nLayer + edgeLengths.getInt(ec.edge()));
                }
            }
        }
        // Layers are zero-based, so the count is the largest layer plus one.
        return maxSplit + 1;
    }

    /**
     * Moves nodes to higher layers, closer to their successors. Nodes are bucketed by layer, so
     * every layer must lie in 0..maxSplit. Buckets are walked from maxSplit - 1 down to 0, so a
     * node's successors in higher layers are settled first, and its predecessors, visited later,
     * see its new layer.
     */
    protected void promoteNodes(Graph graph, NodeMap layers, int maxSplit) {
        boolean aborted = LayoutFlags.aborted;

        CandidateList[] nodesInSplit = new CandidateList[maxSplit + 1];
        int start = maxSplit - 1;
        fill:
        {
            for (int i = 0; i <= maxSplit; i++) {
                nodesInSplit[i] = new CandidateList();
                if (aborted) {
                    start = i + 1;
                    break fill;
                }
            }

            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                nodesInSplit[layers.getInt(nc.node())].add(nc.node());
                if(aborted) break;
            }
        }

        for (int i = start; i >= 0; i--) {
            for (ObjectCursor cand = nodesInSplit[i].cursor(); cand.ok(); cand.next()) {

                Node2 n = (Node2) cand.current();
                int outDegree = n.outDegree();
                if (aborted) {
                    break;
                }
                // Sinks have no successor to move toward and stay where they are.
                if (outDegree == 0) {
                    continue;
                }
                // Example: with maxSplit 5, a node at layer 1 with length-1 edges to layers 4 and
                // 5 gets min(5, 3, 4) = 3.
                int minLayer = maxSplit;
                for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                    int adjLayer = layers.getInt(ec.edge().target())
                            - edgeLengths.getInt(ec.edge());
                    minLayer = Math.min(minLayer, adjLayer);
                }
                // A node only moves up, and only when its out-degree is at least its in-degree;
                // each of its edges changes by the same amount, so the total span of its edges
                // does not grow.
                if (minLayer > layers.getInt(n) && n.outDegree() >= n.inDegree()) {
                    layers.setInt(n, minLayer);
                }
            }
            if(aborted) break;
        }
    }

    /**
     * Layer drawing is handed to LayeredLayeringHelper, which is built with this object.
     */
    public void layout(LayoutGraph graph, Layering layering, NodeInfoMap nodeInfo) {
        LayeredLayeringHelper helper = new LayeredLayeringHelper(this);
        helper.layout(graph, layering, nodeInfo);
    }

    /**
     * Adapts a Set to the EdgeMap interface for boolean marks only: marks are kept as set
     * membership, isMarked tests it, and the object and number accessors throw
     * UnsupportedOperationException.
     */
    private static final class SetBackedMarks implements EdgeMap {

        private final Set members;

        SetBackedMarks(Set members) {
            this.members = members;
        }

        public Object getObject(Object forObj) {
            throw new UnsupportedOperationException();
        }

        public void putObject(Object forObj, Object value) {
            throw new UnsupportedOperationException();
        }

        public void setMarked(Object forObj, boolean mark) {
            if (mark) {
                members.add(forObj);
                if (!LayoutFlags.aborted) {
                    return;
                }
            }
            members.remove(forObj);
        }

        public boolean isMarked(Object forObj) {
            return members.contains(forObj);
        }

        public void setDouble(Object forObj, double value) {
            throw new UnsupportedOperationException();
        }

        public double getDouble(Object forObj) {
            throw new UnsupportedOperationException();
        }

        public void setInt(Object forObj, int value) {
            throw new UnsupportedOperationException();
        }

        public int getInt(Object forObj) {
            throw new UnsupportedOperationException();
        }
    }
}
