/*
 * Reorders the distinct data objects that nodePermutation assigns to graph nodes by minimising a
 * weighted energy. arrange builds a temporary graph h with one node per distinct object, whose
 * edge weights gain 1 for each original edge between two objects and 10 for each group both share.
 * It then runs randomized restarts of a greedy adjacent-swap descent and writes the lowest-energy
 * positions back as each object's order. The data objects must be NodeState instances: their fixed
 * flags decide which nodes may pass each other and their previous order seeds the sequence.
 */
package app.layout;

import app.layout.align.GroupHelper;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.NumberUtil;
import graph.transform.SeededRandom;

import java.util.HashMap;
import java.util.Map;

/**
 * Node ordering using an energy minimization algorithm.
 */
public class NodeOrdering
{
    /**
     * Use only regular edges.
     */
    public static final byte MODE_FORWARD = 0;
    
    /**
     * Use only grouping information.
     */
    public static final byte MODE_BACKWARD = 1;
    
    /**
     * Use both edges and grouping information.
     */
    public static final byte MODE_BOTH = 2;
    
    /**
     * Weight added per group shared by a pair of objects, ten times the per-edge weight, so shared
     * grouping outweighs single connections.
     */
    private static final int SECOND_ORDER_WEIGHT = 10;
    private static final int FIRST_ORDER_WEIGHT = 1;
    
    /**
     * Runs five restarts using both edges and groups.
     */
    public static void arrange(Graph graph, DataProvider nodePermutation)
    {
        arrange(graph, nodePermutation, 5, MODE_BOTH);
    }

    /**
     * Arrange the internal node permutation based on the data accessible through <code>nodePermutation</code>.
     * @param graph the input graph
     * @param nodePermutation an input mapping of nodes to objects
     * @param iterations the number of iterations to execute while estimating
     * @param type the arrangement type: {@link #MODE_FORWARD}, {@link #MODE_BACKWARD}, {@link #MODE_BOTH}
     */
    public static void arrange(Graph graph, DataProvider nodePermutation, int iterations, int type)
    {
        // Nothing is changed when either argument is null.
        if (graph == null || nodePermutation == null)
            return;
        
        //create the additional common graph
        Graph h = new Graph();
        // h_eweight holds the summed integer weight of each h edge and h_state maps each h node to
        // its data object; both are disposed at the end.
        EdgeMap h_eweight = h.createEdgeMap();
        TypedStore h_state = h.createNodeStore();
        assignMappings(h, h_eweight, graph, nodePermutation, h_state, type);
        
        //create other required data structures to perform the estimation
        int[] ary = new int[h.nodeCount()];
        // ary maps an h node index to its current position, and best keeps the positions of the
        // lowest energy seen; with zero iterations best stays all zero and every order becomes 0.
        int[] best = new int[h.nodeCount()];
        double bestenergy = Double.MAX_VALUE;
        // A fixed seed makes the restarts repeatable for the same input.
        SeededRandom rnd = new SeededRandom(7);
        // true marks a non-fixed node; the swap loop never swaps two such neighbours, so their
        // relative order is kept.
        TypedStore secondOrder = DataFactory.createBooleanStore(new boolean[h.nodeCount()]);
        
        ElementList firstOrder = new ElementList();
        ElementList others = new ElementList();
        
        for (NodeCursor nc = h.nodes(); nc.valid(); nc.next())
        {
            Node3 n = nc.node();
            NodeState state = (NodeState) h_state.getObject(n);
            
            //put fixed nodes to first, others to 2nd list
            if (state.isFixed())
            {
                firstOrder.add(n);
                secondOrder.setBoolean(n, false);
            }
            else 
            {
                others.add(n);
                secondOrder.setBoolean(n, true);
            }
        }
        //sort the 2nd class list according to the previous ordering
        Node3[] firstArray = firstOrder.toElementArray();
        Node3[] secondArray = others.toElementArray();
        // Non-fixed nodes are sorted by their previous order; shuffleMerge keeps this order in
        // every restart.
        NumberUtil.sort(secondArray, new NodeWeightComparator(h_state));

        Node3[] nodelist = shuffleMerge(firstArray, secondArray, rnd); 
        
        //estimate
        for (int it = 0; it < iterations; it++)
        {
            //update array position indicator
            for (int i = 0; i < nodelist.length; i++)
            {
                Node3 n = nodelist[i];
                int idx = n.index();
                ary[idx] = i;
            }
            
            //recompute cost
            double oldEnergy = totalCost(h, h_eweight, ary);
            
            // Sweeps adjacent pairs until a full sweep makes no swap; weights are positive
            // integers, so each swap lowers the energy by at least 1 and the loop ends.
            boolean flag = true;
            while (flag)
            {
                flag = false;
                for (int i = 1; i < nodelist.length; i++)
                {
                    //skip swaps between two non-fixed nodes
                    if (secondOrder.getBoolean(nodelist[i-1]) && secondOrder.getBoolean(nodelist[i]))
                        continue;
                    // Example: n1 at 2 and n2 at 3, with n1 linked by weight 1 to a node at 5,
                    // give 1*((3-5)^2-(2-5)^2) = -5, so the swap is taken.
                    double delta = swapDelta(nodelist[i-1], nodelist[i], ary, h_eweight);
                    if (delta < 0)
                    {
                        // Keeps ary in step with nodelist, and oldEnergy tracks the new total
                        // without a full recount.
                        ary[nodelist[i-1].index()]++;
                        ary[nodelist[i].index()]--;
                        
                        Node3 tmp = nodelist[i-1];
                        nodelist[i-1] = nodelist[i];
                        nodelist[i] = tmp;
                        oldEnergy += delta;
                        flag = true;
                    }
                }
            }
            
            // A tie keeps the earlier restart.
            if (bestenergy > oldEnergy)
            {
                bestenergy = oldEnergy;
                for (int i = 0; i < ary.length; i++)
                {
                    best[i] = ary[i];
                }
            }
 
            /* randomize */
            nodelist = shuffleMerge(firstArray, secondArray, rnd);
            
        }
        
        // Writes the best positions into each NodeState, so callers see the result through the
        // original mapping.
        for (NodeCursor ni = h.nodes(); ni.valid(); ni.next())
        {
            Node3 node = ni.node();
            NodeState hstate = (NodeState) h_state.getObject(node);
            hstate.setOrder(best[node.index()]);
        }
        
        //dispose the "cache"
        h.dispose(h_state);
        h.dispose(h_eweight);
        h.clear();
    }
    
    /**
     * Shuffles the fixed nodes in place, then fills each slot from the fixed or non-fixed list
     * with probability proportional to what each has left. Example: with 2 fixed and 3 non-fixed
     * left, gen is 0..4 and a fixed node is taken when gen is 0 or 1.
     */
    private static Node3[] shuffleMerge (Node3[] firstArray, Node3[] secondArray, SeededRandom rnd)
    {
        //shuffled merge
        rnd.shuffle(firstArray);
        Node3[] nodelist = new Node3[firstArray.length + secondArray.length];
        
        int fidx = 0;
        int sidx = 0;
        for (int i = 0; i < nodelist.length; i++)
        {
            //determine which list is being served
            int remainingElements = firstArray.length - fidx + secondArray.length - sidx;
            int gen = rnd.nextInt(remainingElements);
            if (gen < firstArray.length - fidx)
                nodelist[i] = firstArray[fidx++];
            else nodelist[i] = secondArray[sidx++];
        }
        return nodelist;
    }
    
    /**
     * h nodes follow the order in which objects first appear in g, and nodes mapped to null are
     * left out. auxmat holds the single h edge for each index pair (lower, higher), so both weight
     * passes add into one edge.
     */
    private static void assignMappings (Graph h, EdgeMap h_eweight, Graph g, DataProvider da, TypedStore h_state, int type)
    {
        //create one node in h for each distinct data object
        Map groupSet = new HashMap();
        for (NodeCursor nc = g.nodes(); nc.valid(); nc.next())
        {
            Object obj = da.getObject(nc.node());
            if (obj == null || groupSet.containsKey(obj))
                continue;
            
            Node3 n = h.createNode();
            groupSet.put(obj, n);
            h_state.setObject(n, obj);
        }
        
        Edge[][] auxmat = new Edge[h.nodeCount()][h.nodeCount()];
        if (type == MODE_BACKWARD || type == MODE_BOTH)
            addBackwardWeights(g, h, da, groupSet, h_eweight, auxmat);
        if (type == MODE_FORWARD || type == MODE_BOTH)
            addForwardWeights(g, h, da, groupSet, h_eweight, auxmat);
    }
    
    /**
     * Adds 1 for each g edge joining two different objects, skipping edges with an unmapped
     * endpoint or inside one object; three g edges between the same two objects give one h edge of
     * weight 3.
     */
    private static void addForwardWeights(Graph g, Graph h, DataProvider da, Map groupNodeSet, EdgeMap h_eweight, Edge[][] auxmat)
    {
        Node3[] affectedArray = h.nodeArray();
        for (EdgeCursor ec = g.edges(); ec.valid(); ec.next())
        {
            Edge tempedge = ec.edge();
            Object source = da.getObject(tempedge.source());
            Object target = da.getObject(tempedge.target());
            if (source == null || target == null)
                continue;
            
            Node3 n1 = (Node3) groupNodeSet.get(source);
            Node3 n2 = (Node3) groupNodeSet.get(target);
            if (n1 == n2)
                continue;
            int minidx = Math.min(n1.index(), n2.index());
            int maxidx = Math.max(n1.index(), n2.index());

            if (auxmat[minidx][maxidx] == null)
            {
                // The h edge runs from the lower to the higher index, so totalCost counts it once
                // through outEdges.
                Edge tmpedge = h.createEdge(affectedArray[minidx], affectedArray[maxidx]);
                auxmat[minidx][maxidx] = tmpedge;
                h_eweight.setInt(tmpedge, FIRST_ORDER_WEIGHT);
            }
            else 
            {
                h_eweight.setInt(auxmat[minidx][maxidx], h_eweight.getInt(auxmat[minidx][maxidx]) + FIRST_ORDER_WEIGHT);
            }
        }
    }
    
    /**
     * For each group node of g, collects the distinct objects of its non-group members and adds 10
     * to the edge of every pair of them.
     */
    private static void addBackwardWeights(Graph g, Graph h, DataProvider da, Map h_groupNodeSet, EdgeMap h_eweight, Edge[][] auxmat)
    {
        //if no group support is present neglect this phase
        if (!GroupHelper.hasGroups(g))
            return;
        
        GroupHelper groups = new GroupHelper(g);
        // Flags h nodes already collected for the current group, so an object met twice is listed
        // once; the flags are cleared after each group.
        TypedStore computedGroups = h.createNodeStore();
        for (NodeCursor ni = g.nodes(); ni.valid();ni.next())
        {
            //determine the new edges to be generated among leafs
            Node3 node = ni.node();
            if (!groups.isGroupNode(node))
                continue;
            
            ElementList leaves = new ElementList();
            GroupData iGroup = groups.groupOf(node);
            for (NodeCursor nc = iGroup.members(); nc.valid(); nc.next())
            {
                Node3 leaf = nc.node();
                if (groups.isGroupNode(leaf))
                    continue;
                Object obj = da.getObject(leaf);
                if (obj == null)
                    continue;
                // obj is non-null, so assignMappings created an h node for it.
                Node3 groupParent = (Node3) h_groupNodeSet.get(obj);
                
                if (!computedGroups.getBoolean(groupParent))
                {
                    computedGroups.setBoolean(groupParent, true);
                    leaves.add(groupParent);
                }
            }
            Node3[] nia = leaves.toElementArray();
            // A group with k distinct objects touches k*(k-1)/2 pairs; three objects give 3 pairs,
            // each gaining 10.
            for (int i = 0; i < nia.length - 1; i++)
                for (int j = i + 1; j < nia.length; j++)
                {
                    Node3 n1 = nia[i];
                    Node3 n2 = nia[j];
                    //create edges among the children
                    Node3 sub_a = n1.index() < n2.index() ? n1 : n2;
                    Node3 sub_b = n1.index() < n2.index() ? n2 : n1;
                    
                    if (auxmat[sub_a.index()][sub_b.index()] == null)
                    {
                        Edge tmpedge = h.createEdge(sub_a, sub_b);
                        auxmat[sub_a.index()][sub_b.index()] = tmpedge;
                        h_eweight.setInt(tmpedge, SECOND_ORDER_WEIGHT);
                    }
                    else
                    {
                        h_eweight.setInt(auxmat[sub_a.index()][sub_b.index()], h_eweight.getInt(auxmat[sub_a.index()][sub_b.index()]) + SECOND_ORDER_WEIGHT);
                    }
                }
        
            for (NodeCursor nc2 = leaves.cursor(); nc2.valid(); nc2.next())
                computedGroups.setBoolean(nc2.node(), false);
        }
        h.dispose(computedGroups);
    }
    
    /**
     * Energy change if n1 and n2, the right-hand neighbour in arrange, trade places: n1's edges
     * are priced one slot right and n2's one slot left. The edge between them is skipped because
     * its gap stays 1.
     */
    private static double swapDelta(Node3 n1, Node3 n2, int[] state, DataProvider da)
    {
        int delta = 0;
        
        int ni = state[n1.index()];
        int mi = state[n2.index()];
        
        for (EdgeCursor ec = n1.incidentEdges(); ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            int opti = state[e.opposite(n1).index()];
            if (opti != mi)
            {
                delta += da.getInt(e) * (squaredDistance(ni + 1, opti) - squaredDistance(ni, opti));
            }
        }
        
        for (EdgeCursor ec = n2.incidentEdges(); ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            int opti = state[e.opposite(n2).index()];
            if (opti != ni)
            {
                delta += da.getInt(e) * (squaredDistance(mi - 1, opti) - squaredDistance(mi, opti));
            }
        }
        
        return delta;
    }
    
    /**
     * Sums weight times squared position gap over the h edges. Example: weight 10 between
     * positions 1 and 4 adds 90.
     */
    private static double totalCost(Graph g, DataProvider da, int[] ary)
    {
        double retval = 0.0;
        for (NodeCursor ni = g.nodes(); ni.valid();ni.next())
        {
            Node3 node = ni.node();
            int ni_i = ary[node.index()];
            for (EdgeCursor outEdges = node.outEdges(); outEdges.valid();outEdges.next())
            {
                Edge e = outEdges.edge();
                Node3 target = e.target();
                //compute squared distance from source to target
                int ti = ary[target.index()];
                retval += da.getInt(e) * squaredDistance(ni_i, ti);
            }
        }
        return retval;
    }
    
    private static double squaredDistance(int i1, int i2)
    {
        return Math.pow(Math.abs(i1-i2), 2);
    }
}
