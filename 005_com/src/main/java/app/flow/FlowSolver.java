/*
 * Chooses edges to reverse in a graph, reverses them and appends them to a caller's list, then
 * scores the result as a path length from PathLengths under per-edge costs and a time limit. The
 * DecodeContext solve numbers the graph's partitions with GraphPartitioner.countComponents and
 * runs the select-and-measure step once per partition, shown through a Blocker, keeping the
 * largest score. The GraphObject overload skips partitioning. When enabled, rebalanceFlow does the
 * selection: it merges parallel edges into weighted representatives, then either asks
 * SubgraphFinder for a selection on large graphs or runs augmentMinCost's cost-reduction loop. The
 * costs field set by solve is shared with computeTotal, computeMaxLevel and propagateLevels, so a
 * solve call must come before any of them.
 */
package app.flow;

import app.layout.DecodeContext;
import layout.hierarchic.constraints.ElementLookup;
import layout.hierarchic.constraints.LayerSequence;
import layout.hierarchic.constraints.LayerSorter;
import layout.hierarchic.constraints.SequenceLayerSorter;
import app.metrics.GraphPartitioner;
import app.metrics.GraphUtil;
import app.metrics.Ordering;
import app.metrics.PathLengths;
import app.metrics.SubgraphFinder;
import app.graph.Chain;
import app.graph.BendCursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.graph.NodeStack;
import app.util.Blocker;
import app.util.EdgeCollector;
import app.util.FlagArrayFactory;
import app.util.ListSorter;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class FlowSolver implements LayerSorter, CostFunction {
    /**
     * Upper bound passed to PathLengths.compute by computeTotal; it starts at Long.MAX_VALUE, so
     * no limit applies until setMaxDuration lowers it.
     */
    private long maxDuration;
    /**
     * Reduced costs below this value (0.001) count as used up in augmentMinCost, which absorbs
     * rounding left by repeated double subtraction.
     */
    static private final double EPSILON = 10.0E-4;
    /**
     * Per-edge cost map, replaced on every solve call and read by computeTotal, computeMaxLevel
     * and propagateLevels; it is null until the first solve.
     */
    protected NodePredicate costs;
    /**
     * Key resolved through the graph's lookup in computeCost; when it is null, solve receives a
     * null cost map.
     */
    protected Object root;
    /**
     * Selects the rebalanceFlow path in solve and relaxEdges; it is false until setEnabled changes
     * it.
     */
    private boolean enabled;

    public FlowSolver() {
        this(null);
    }

    public FlowSolver(Object p_root) {
        maxDuration = Long.MAX_VALUE;
        root = p_root;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean p_enabled) {
        enabled = p_enabled;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Zero is accepted; a negative value throws and leaves the previous limit in place.
     */
    public void setMaxDuration(long p_maxDuration) {
        if (p_maxDuration < 0L) {
            throw new IllegalArgumentException
                ("Maximum duration must be non-negative: " + p_maxDuration);
        }
        maxDuration = p_maxDuration;
    }

    /**
     * Entry point for CostFunction callers: it turns the stored root into a cost map via the
     * graph's lookup and delegates to the DecodeContext solve.
     */
    public int computeCost(DecodeContext p_graph, NodeMarks p_valueMap,
                           EdgeList p_feasible) {
        if (root != null) {
            return solve(p_graph, p_valueMap, p_feasible,
                         p_graph.lookup(root));
        } else {
            return solve(p_graph, p_valueMap, p_feasible, null);
        }
    }

    /**
     * Stores p_costMap in costs before any work, because computeTotal inside the loop reads the
     * map from the field.
     */
    public int solve(DecodeContext p_graph, NodeMarks p_valueMap,
                     EdgeList p_feasible,
                     NodePredicate p_costMap) {
        boolean isCostChanged = Flags.active;
        costs = p_costMap;
        EdgeMarks costEdges;
        NodeMarks costNodes;
        // Scratch maps for rebalanceFlow are created only when enabled, and the same flag decides
        // later whether they are disposed, so both checks must stay in step.
        boolean isDone = isEnabled();
        if (isDone) {
            costNodes = p_graph.createNodeMap();
            costEdges = p_graph.createEdgeMap();
            if (isCostChanged) {
                costNodes = null;
                costEdges = null;
            }
        } else {
            costNodes = null;
            costEdges = null;
        }
        NodeMarks components = p_graph.createNodeMap();
        int result = 0;
        // Each node gets its partition number in components. showPartition(i) selects partition i
        // before each relax-and-measure step, and showAll restores the whole graph afterwards.
        int numComp = GraphPartitioner.countComponents(p_graph, components);
        Blocker blocker = new Blocker(p_graph, components);
        for (int i = 0; i < numComp; i++) {
            blocker.showPartition(new Integer(i));
            relaxEdges(p_graph, p_feasible, costNodes, costEdges);
            // The answer is the largest total over partitions, not their sum; e.g. totals 4 and 7
            // give 7.
            result = Math.max(result, computeTotal(p_graph, p_valueMap));
            if (isCostChanged) {
                break;
            }
        }
        blocker.showAll();
        p_graph.disposeNodeMap(components);
        if (isDone) {
            p_graph.disposeEdgeMap(costEdges);
            p_graph.disposeNodeMap(costNodes);
        }
        return result;
    }

    /**
     * When enabled and Flags.active is false, only rebalanceFlow runs. Otherwise
     * collectFeasibleEdges reverses whatever SubgraphFinder.markSubgraph marks.
     */
    private void relaxEdges(DecodeContext p_graph,
                            EdgeList p_feasible, NodeMarks p_leaves,
                            EdgeMarks p_outEdge) {
        if (isEnabled()) {
            rebalanceFlow(p_graph, p_feasible, p_leaves, p_outEdge);
            if (!Flags.active) {
                return;
            }
        }
        collectFeasibleEdges(p_graph, p_feasible);
    }

    /**
     * p_leaves maps a target node to the latest representative edge reaching it. p_outEdge holds
     * each representative's summed cost and, for a folded edge, the representative it was folded
     * into.
     */
    private void rebalanceFlow(DecodeContext p_topo,
                               EdgeList p_feasible,
                               NodeMarks p_leaves, EdgeMarks p_outEdge) {
        
        boolean isLeaf = Flags.active;
        // Graphs with fewer than two nodes or fewer than two edges are left untouched and add
        // nothing to p_feasible.
        if (p_topo.nodeCount() < 2 || p_topo.edgeCount() < 2) {
            return;
        }
        EdgeCollector collector = new EdgeCollector(p_topo);
        NodeCursor i_nc = p_topo.nodes();
        while (i_nc.ok()) {
            Node2 v = i_nc.node();
            EdgeCursor ec = v.outEdges();
            while (ec.ok()) {
                Edge e = ec.edge();
                // Self-loops are hidden so that the selection below never sees them.
                boolean isShortest = e.isSelfLoop();
                if (isShortest) {
                    collector.hide(e);
                } else {
                    // fold a further edge between the same two nodes into the first one
                    Edge f = (Edge) p_leaves.get(e.target());
                    // Because v's out-edges are scanned together, a stored edge with source v is a
                    // parallel edge. E.g. three edges v→w with edgeCost 1 leave the first with
                    // cost 3, and the other two hidden and pointing to it.
                    if (f != null && f.source() == v) {
                        p_outEdge.setDouble(f, p_outEdge.getDouble
                                      (f) + edgeCost(e));
                        p_outEdge.set(e, f);
                        collector.hide(e);
                    } else {
                        // An entry left by another source node is simply overwritten, so p_leaves
                        // only matters within the current node's scan.
                        p_leaves.set(e.target(), e);
                        p_outEdge.setDouble(e, edgeCost(e));
                    }
                }
                ec.next();
                if (isLeaf) {
                    break;
                }
            }
            i_nc.next();
            if (isLeaf) {
                break;
            }
        }
        Set subgraph = new HashSet();
        // Above 500 nodes SubgraphFinder.selectSubgraph chooses the edges; smaller graphs run
        // augmentMinCost. Both get the merged costs in p_outEdge and record their choice in the
        // set through SetBackedMap.
        if (p_topo.nodeCount() > 500) {
            SubgraphFinder.selectSubgraph(p_topo, new SetBackedMap
                                        (subgraph), p_outEdge);
        } else {
            augmentMinCost(p_topo, new SetBackedMap(subgraph),
                                p_outEdge);
        }
        // Hidden self-loops and folded edges come back before the scan. A folded edge is then
        // reversed together with its representative when p_outEdge.get(e) is in the set.
        collector.unhideAll();
        EdgeCursor escape = p_topo.edges();
        while (escape.ok()) {
            Edge e = escape.edge();
            if (subgraph.contains(e) || subgraph.contains
                (p_outEdge.get(e))) {
                p_topo.reverseEdge(e);
                p_feasible.add(e);
            }
            escape.next();
            if (isLeaf) {
                break;
            }
        }
    }

    /**
     * Works on a copy of the costs in newCosts, so p_costs stays unchanged and can rank the
     * used-up edges later. p_inSubgraph ends true for self-loops and for each re-added edge that
     * had to be hidden again.
     */
    private static void augmentMinCost(GraphObject p_graph,
                                       EdgeMarks p_inSubgraph,
                                       final NodePredicate p_costs) {
        
        boolean isSub = Flags.active;
        // A graph that GraphUtil.isTrivial accepts needs no work, and p_inSubgraph is then not
        // reset.
        if (GraphUtil.isTrivial(p_graph)) {
            return;
        }
        EdgeCollector collector = new EdgeCollector(p_graph);
        EdgeMarks newCosts = FlagArrayFactory.createMap();
        EdgeCursor ec = p_graph.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            newCosts.setDouble(e, p_costs.getDouble(e));
            p_inSubgraph.setBool(e, false);
            if (e.isSelfLoop()) {
                collector.hide(e);
                p_inSubgraph.setBool(e, true);
            }
            ec.next();
            if (isSub) {
                break;
            }
        }
        EdgeList outgoingEdges = null;
        EdgeList feasible = new EdgeList();
        // lower the costs along each found subgraph by its cheapest edge and hide the edges used up
        while (true) {
            // findSubgraph is re-run on the graph with used-up edges hidden, and the loop ends
            // once it returns an empty list.
            boolean isEscaping = (outgoingEdges = SubgraphFinder
                                     .findSubgraph(p_graph, true))
                                     .isEmpty();
            if (isEscaping) {
                break;
            } else {
                double minCost = Double.MAX_VALUE;
                ec = outgoingEdges.edges();
                while (ec.ok()) {
                    double cost = newCosts.getDouble(ec.edge());
                    if (cost < minCost) {
                        minCost = cost;
                    }
                    ec.next();
                    if (isSub) {
                        break;
                    }
                }
                EdgeCursor feasibleEdges = outgoingEdges.edges();
                while (feasibleEdges.ok()) {
                    Edge e = feasibleEdges.edge();
                    // E.g. reduced costs 3, 1 and 2 on a found subgraph become 2, 0 and 1, and
                    // only the middle edge is hidden and queued.
                    double newFeasibleCost = newCosts.getDouble(e)
                        - minCost;
                    newCosts.setDouble(e, newFeasibleCost);
                    if (newFeasibleCost < EPSILON) {
                        collector.hide(e);
                        feasible.add(e);
                    }
                    feasibleEdges.next();
                    if (isSub) {
                        break;
                    }
                }
                if (isSub) {
                    break;
                }
            }
        }
        // The sort key is the negated original cost from p_costs, not the reduced cost in
        // newCosts.
        feasible.sort(new Comparator() {
            private final NodePredicate costs = p_costs;

            public int compare(Object p_1, Object p_2) {
                return ListSorter.compare(
                    -costs.getDouble(p_1),
                    -costs.getDouble(p_2));
            }
        });
        // bring the hidden edges back, most expensive first, and hide again those that fail the check
        EdgeCursor fc = feasible.edges();
        while (fc.ok()) {
            Edge e = fc.edge();
            collector.unhide(e);
            if (Flags.active) {
                break;
            }
            // If the graph stops passing GraphUtil.isTrivial once e is back, e is hidden again and
            // marked in p_inSubgraph; otherwise e stays visible and unmarked.
            if (!GraphUtil.isTrivial(p_graph)) {
                collector.hide(e);
                p_inSubgraph.setBool(e, true);
            }
            fc.next();
            if (isSub) {
                break;
            }
        }
        if (Flags.active) {
            return;
        }
        // At the normal end, every edge hidden here is restored, self-loops included.
        collector.unhideAll();
    }

    /**
     * Weight each edge adds to its merged representative in rebalanceFlow. With 1, a
     * representative's cost equals its number of parallel edges; subclasses may override it.
     */
    protected double edgeCost(Edge p_edge) {
        return 1;
    }

    /**
     * Works like the DecodeContext overload but on the whole graph at once, without partitioning
     * or the rebalanceFlow path.
     */
    public int solve(GraphObject p_graph, NodeMarks p_valueMap,
                     EdgeList p_feasible,
                     NodePredicate p_costMap) {
        costs = p_costMap;
        collectFeasibleEdges(p_graph, p_feasible);
        return computeTotal(p_graph, p_valueMap);
    }

    public void collectFeasibleEdges(DecodeContext p_graph, EdgeList
                                     p_feasible) {
        collectFeasibleEdges((GraphObject) p_graph, p_feasible);
    }

    public void collectFeasibleEdges(GraphObject p_graph, EdgeList
                                     p_feasible) {
        boolean isNull = Flags.active;
        // A fresh flag array sized by edgeCapacity starts all false, so only the edges that
        // markSubgraph sets are reversed and appended to p_feasible.
        EdgeMarks subgraph = FlagArrayFactory
            .wrap(new boolean[p_graph.edgeCapacity()]);
        SubgraphFinder.markSubgraph(p_graph, subgraph);
        EdgeCursor i_ec = p_graph.edges();
        while (i_ec.ok()) {
            Edge e = i_ec.edge();
            if (subgraph.getBool(e)) {
                p_graph.reverseEdge(e);
                p_feasible.add(e);
            }
            i_ec.next();
            if (isNull) {
                break;
            }
        }
    }

    public int computeTotal(GraphObject p_graph,
                            NodeMarks p_valueMap) {
        // Precondition: costs must hold the map from an earlier solve call.
        return PathLengths.compute(p_graph, p_valueMap, costs, null,
                                     maxDuration);
    }

    /**
     * Gives each node the largest source level plus edge cost over its incoming edges, starting
     * from 0, and returns one more than the highest level, i.e. the count of levels 0..max. A
     * level is read when its node is visited, so it is final only if every predecessor comes
     * earlier in the reversed Ordering.sortNodes sequence. E.g. a→b→c with costs 1 gives 0, 1, 2
     * and returns 3.
     */
    public int computeMaxLevel(GraphObject p_graph,
                               NodeMarks p_valueMap) {
        boolean changed = Flags.active;
        NodeStack sortedNodes = Ordering.sortNodes(p_graph);
        int maxLevel = 0;
        sortedNodes.reverse();
        NodeCursor initialize = sortedNodes.nodes();
        while (initialize.ok()) {
            p_valueMap.setInt(initialize.node(), 0);
            initialize.next();
            if (changed) {
                break;
            }
        }
        NodeCursor nc = sortedNodes.nodes();
        while (nc.ok()) {
            Node2 outerV = nc.node();
            int outerLevel = p_valueMap.getInt(outerV);
            if (outerLevel > maxLevel) {
                maxLevel = outerLevel;
            }
            EdgeCursor ec = outerV.outEdges();
            while (ec.ok()) {
                Edge e = ec.edge();
                int innerLevel = outerLevel + costs.getInt(e);
                int minLevel = p_valueMap.getInt(e.target());
                if (innerLevel > minLevel) {
                    p_valueMap.setInt(e.target(), outerLevel
                        + costs.getInt(e));
                }
                ec.next();
                if (changed) {
                    break;
                }
            }
            nc.next();
            if (changed) {
                break;
            }
        }
        return maxLevel + 1;
    }

    /**
     * Raises node levels towards their successors once levels have been assigned. Every level must
     * lie in 0..p_maxLevel, the index range of the bucket array.
     */
    protected void propagateLevels(GraphObject p_graph,
                                   NodeMarks p_valueMap,
                                   int p_maxLevel) {
        
        boolean changed = Flags.active;
        Chain[] sequences = new Chain[p_maxLevel + 1];
        for (int i = 0; i <= p_maxLevel; i++) {
            sequences[i] = new Chain();
        }

        NodeCursor i_nc = p_graph.nodes();
        while (i_nc.ok()) {
            // Buckets nodes by their current level. Moves made later do not re-bucket a node, so
            // each node is visited once.
            sequences[p_valueMap.getInt(i_nc.node())].append(i_nc.node());
            i_nc.next();
            if (changed) {
                break;
            }
        }

        int i;
        if (!changed) {
            // Levels are scanned from p_maxLevel-1 down to 0, so successors on higher levels have
            // already been settled when a node's bound is computed. Nodes on p_maxLevel are never
            // moved.
            for (i = p_maxLevel - 1; i >= 0; --i) {
                BendCursor bc = sequences[i].cursor();
                while (bc.ok()) {

                    Node2 v = (Node2) bc.current();
                    if (v.outDegree() != 0) {
                        // lowerBound is the highest level that keeps every out-edge's cost: the
                        // minimum of target level minus edge cost, capped at p_maxLevel.
                        int lowerBound = p_maxLevel;
                        for (EdgeCursor ec = v.outEdges(); ec.ok(); 
                             ec.next()) {
                            int cmp = p_valueMap.getInt(ec
                                .edge().target())
                                - costs.getInt
                                (ec.edge());
                            if (Flags.active) {
                                break;
                            }
                            lowerBound = Math.min(lowerBound, cmp);
                            if (!changed) {
                                continue;
                            }
                            break;
                        }
                        // E.g. a node on level 1 with edges to level 5 (cost 1) and to level 4
                        // (cost 2) gets bound 2. It moves there only if it has at least as many
                        // outgoing as incoming edges.
                        if (lowerBound > p_valueMap.getInt(v)
                            && v.outDegree() >= v.inDegree()) {
                            p_valueMap.setInt(v, lowerBound);
                        }
                    }
                    bc.next();
                }
                if (changed) {
                    break;
                }
            }
        }
    }

    public void sortLayers(DecodeContext p_topo,
                           LayerSequence p_layering,
                           ElementLookup p_elements) {
        // Layer sorting for LayerSorter callers is done by a SequenceLayerSorter built around this
        // solver.
        new SequenceLayerSorter(this)
            .sortLayers(p_topo, p_layering, p_elements);
    }

    /**
     * EdgeMarks view over a Set that collects selected edges: setBool adds or removes the key and
     * getBool tests membership. Every object, double and int accessor throws
     * UnsupportedOperationException, so it may only be handed to code that uses the boolean
     * accessors. Writes go straight to the wrapped set, which rebalanceFlow reads afterwards.
     */
    private static final class SetBackedMap
        implements EdgeMarks {
        private final Set members;

        SetBackedMap(Set p_members) {
            members = p_members;
        }

        public Object get(Object p_key) {
            throw new UnsupportedOperationException();
        }

        public void set(Object p_key, Object p_value)
            {
            throw new UnsupportedOperationException();
        }

        public void setBool(Object p_key, boolean p_value)
            {
            if (p_value) {
                members.add(p_key);
            } else {
                members.remove(p_key);
            }
        }

        public boolean getBool(Object p_key) {
            return members.contains(p_key);
        }

        public void setDouble(Object p_key, double p_value) {
            throw new UnsupportedOperationException();
        }

        public double getDouble(Object p_key) {
            throw new UnsupportedOperationException();
        }

        public void setInt(Object p_key, int p_value) {
            throw new UnsupportedOperationException();
        }

        public int getInt(Object p_key) {
            throw new UnsupportedOperationException();
        }
    }
}
