/*
 * Computes shortest-path betweenness by Brandes' scheme. For every node taken as a source, a
 * breadth-first search (unweighted) or a Dijkstra search over a DijkstraFrontier (weighted) counts
 * shortest paths in sigma and records predecessors. Nodes are then popped from a visit stack in
 * reverse to push dependency values back toward the source. The six accumulate methods differ in
 * whether edge weights are used and whether node scores, edge scores or both are added into the
 * caller's maps; results are added onto existing values rather than overwriting them. When
 * directed is false, in-edges are walked as well, so each edge can be crossed both ways, and
 * overflowing sums raise ArithmeticException.
 */
package graph.centrality;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.ObjectHeap;
import graph.transform.dijkstra.DijkstraFrontier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Accumulates shortest-path betweenness values of nodes and edges.
 */
class BrandesCentrality {

    /**
     * Two tentative distances closer than this count as equal in accumulateWeighted, so a second
     * route of near-equal length becomes an extra predecessor; for example 3.00005 against 3.0 is
     * a tie, while 3.001 against 3.0 is not.
     */
    final static double tolerance = 0.0001d;

    /**
     * Adds each node's betweenness over unit-length paths into v; the two ends of a path earn
     * nothing from it. Example on the path a-b-c from source a: sigma is 1 everywhere, popping c
     * adds 1*(1+0)/1 = 1 to delta(b), popping b adds 1*(1+1)/1 = 2 to delta(a), and only b's delta
     * of 1 reaches v because a is the source. With directed false the same pair is met again from
     * c, so b ends with 2.
     */
    protected static void accumulateUnweighted(Graph g, TypedStore v, boolean directed) {
        boolean DEBUG = graph.centrality.Flags.flag;

        // With no edges no path passes through any node, so v is left as it is and no scratch maps
        // are created.
        if(g.edgeCount() == 0) return;
        final int nodeCount = g.nodeCount();

        // sigma holds the number of shortest paths from the current source to each node, kept as
        // double so very large counts can be detected by the overflow checks below.
        final TypedStore sigma = DataFactory.createNodeMap(new double[nodeCount]);
        // dist holds hop counts from the current source; -1 marks a node not reached yet.
        final TypedStore dist = DataFactory.createNodeMap(new int[nodeCount]);
        // pred holds, per node, the nodes that precede it on some shortest path; fresh lists are
        // stored for every source.
        final TypedStore pred = DataFactory.createNodeMap(new ArrayList[nodeCount]);
        // delta holds the dependency of the current source on each node, summed during the
        // back-propagation.
        final TypedStore delta = DataFactory.createNodeMap(new double[nodeCount]);

        NodeCursor ncr = g.nodes();

        /* Compute shortest paths from all nodes to all others */
        while(ncr.valid()) {
            final Node3 start = ncr.node();

            // Receives nodes in the order they are taken from the queue; the back-propagation
            // relies on popping it from the end so that farther nodes are finished before nearer
            // ones.
            final ArrayList stack = new ArrayList();
            NodeCursor ncr2 = g.nodes();

            /* Initialize data structures for actual round */
            while(ncr2.valid()) {
                final Node3 n = ncr2.node();
                pred.setObject(n, new ArrayList());
                delta.setDouble(n, 0.0d);

                // Only the source starts with one path of length zero, so every source run begins
                // from a state that does not depend on the previous run.
                if(n == start) {
                    sigma.setDouble(n, 1.0d);
                    dist.setInt(n, 0);
                }
                else {
                    // Other nodes start with no paths and dist -1, the marker tested when their
                    // neighbours are expanded.
                    sigma.setDouble(n, 0.0d);
                    dist.setInt(n, -1);
                    if(DEBUG) {
                        sigma.setDouble(n, 1);
                        dist.setInt(n, 0);
                    }
                }
                ncr2.next();

                if(DEBUG) break;
            }

            /* Perform breadth-first search */
            ObjectHeap queue = new ObjectHeap(nodeCount);
            queue.add(start);
            while(!queue.isEmpty()) {
                Node3 v0 = (Node3)queue.poll();
                stack.add(v0);
                for(Edge eh = v0.outEdges(); eh != null; eh = eh.nextOut()) {
                    final Node3 v1 = eh.target();
                    // First time v1 is met: it gets a level one deeper than v0 and is queued, and
                    // because its dist is then non-negative it is never queued again.
                    if(dist.getInt(v1) < 0) {
                        queue.add(v1);
                        dist.setInt(v1, dist.getInt(v0) + 1);
                    }
                    // Any edge from level d to level d+1 is a shortest-path step, even to a node
                    // found earlier from another parent, so v1 inherits all of v0's paths.
                    // Example: with a->b, a->c, b->d, c->d from a, d gets 1 from b and 1 from c,
                    // so sigma(d) = 2.
                    if(dist.getInt(v1) == dist.getInt(v0) + 1) {
                        // A sum past the largest double becomes infinity, which compares greater
                        // than Double.MAX_VALUE, so the overflow is caught before it is stored.
                        if(sigma.getDouble(v1) + sigma.getDouble(v0) > Double.MAX_VALUE) 
                            throw new ArithmeticException("Number of Paths between " + start + " and " + v1 + " overflows double");
                        
                        sigma.setDouble(v1, sigma.getDouble(v1) + sigma.getDouble(v0));
                        ArrayList predList = (ArrayList)pred.getObject(v1);
                        // The list is changed in place; setObject stores the same list object
                        // again.
                        predList.add(v0);
                        pred.setObject(v1, predList);
                    }
                    if(DEBUG) break;
                }

                // For undirected use, in-edges are walked too with the source end as neighbour,
                // applying the same level and path-count rules.
                if(!directed)
                    for(Edge eh = v0.inEdges(); eh != null; eh = eh.nextIn()) {
                        Node3 v1 = eh.source();
                        if(dist.getInt(v1) < 0) {
                            queue.add(v1);
                            dist.setInt(v1, dist.getInt(v0) + 1);
                        }
                        if(dist.getInt(v1) == dist.getInt(v0) + 1) {
                            if(sigma.getDouble(v1) + sigma.getDouble(v0) > Double.MAX_VALUE) 
                                throw new ArithmeticException("Number of Paths between " + start + " and " + v1 + " overflows double");
                            
                            sigma.setDouble(v1, sigma.getDouble(v1) + sigma.getDouble(v0));
                            ArrayList predList = (ArrayList)pred.getObject(v1);
                            predList.add(v0);
                            pred.setObject(v1, predList);
                        }
                        if(DEBUG) break;
                    }
            }

            /* Collect delta values for tracking back in reverse order */
            while(!stack.isEmpty()) {
                // Pops the farthest remaining node; its delta is complete because every node it
                // precedes was popped before it.
                Node3 n = (Node3)stack.remove(stack.size() - 1);
                ArrayList list = (ArrayList)pred.getObject(n);
                for(int i = list.size() - 1; i >= 0; i--) {
                    Node3 node = (Node3)list.get(i);
                    // Brandes' dependency step: the predecessor gains sigma(node)/sigma(n) times
                    // (1 + delta(n)). In the diamond example, popping d gives b and c each
                    // 1*(1+0)/2 = 0.5, and popping b then gives a 1*(1+0.5)/1 = 1.5.
                    if((delta.getDouble(node) + sigma.getDouble(node) * (1 + delta.getDouble(n)) / sigma.getDouble(n))
                            > Double.MAX_VALUE)
                        throw new ArithmeticException("Centrality index of " + node + " too high");
                    else 
                        delta.setDouble(node, delta.getDouble(node) + sigma.getDouble(node) * (1 + delta.getDouble(n)) / sigma.getDouble(n));
                    
                    if(DEBUG) break;
                }
                // The source's own delta sums over all its targets and is not betweenness of the
                // source, so it is not added to v.
                if(n != start)
                    if(v.getDouble(n) + delta.getDouble(n) > Double.MAX_VALUE)
                        throw new ArithmeticException("Centrality index of " + n + " too high");
                    else {
                        v.setDouble(n, v.getDouble(n) + delta.getDouble(n));
                        if(DEBUG) break;
                    }
            }
            ncr.next();

            if(DEBUG) break;
        }

        // The four scratch maps are handed back to the graph once all sources are done.
        g.release(sigma);
        g.release(delta);
        g.release(pred);
        g.release(dist);
    }

    /**
     * Weighted form of accumulateUnweighted: the same node scores, but path lengths use
     * effectiveWeight and are explored with a Dijkstra frontier. Path counts are built when a node
     * leaves the frontier, by summing the counts of its recorded predecessors, which had all left
     * the frontier earlier or are the source.
     */
    protected static void accumulateWeighted(Graph g, TypedStore v, DataProvider weights, boolean directed) {
        boolean DEBUG = Flags.flag;

        if(g.edgeCount() == 0) return;
        final int nodeCount = g.nodeCount();

        final TypedStore sigma = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore pred = DataFactory.createNodeMap(new ArrayList[nodeCount]);
        final TypedStore delta = DataFactory.createNodeMap(new double[nodeCount]);
        // dist holds tentative and then final distances; Double.MAX_VALUE marks a node not reached
        // yet.
        final TypedStore dist = DataFactory.createNodeMap(new double[nodeCount]);
        // seen marks nodes whose distance is final; relaxation skips them.
        final TypedStore seen = DataFactory.createNodeMap(new boolean[nodeCount]);

        // One frontier serves every source and is cleared with reset before each run.
        DijkstraFrontier frontier = new DijkstraFrontier(g);
        NodeCursor ncr = g.nodes();

        /* Compute shortest paths from all nodes to all others */
        while(ncr.valid()) {
            Node3 start = ncr.node();
            List stack = new ArrayList();

            /* Initialize data structures for actual round */
            NodeCursor ncr2 = g.nodes();
            while(ncr2.valid()) {
                Node3 n = ncr2.node();
                pred.setObject(n, new ArrayList());
                delta.setDouble(n, 0);
                sigma.setDouble(n, 0);
                dist.setDouble(n, Double.MAX_VALUE);
                seen.setBoolean(n, false);

                ncr2.next();

                if(DEBUG) break;
            }
            // The source is set up after the loop that reset every node, so these values override
            // the defaults just written.
            dist.setDouble(start, 0.0);
            sigma.setDouble(start, 1.0);
            seen.setBoolean(start, true);
            frontier.reset();

            /* Add neightbours of start node to frontier */
            for(Edge eh = start.outEdges(); eh != null; eh = eh.nextOut()) {
                // Direct neighbours of the source are seeded with their edge cost and the source
                // as predecessor; the source is already marked seen, so no later relaxation
                // reaches back to it.
                Node3 n = eh.target();
                double cost = effectiveWeight(weights, eh);
                // Rejects an infinite or NaN cost before it reaches the frontier.
                checkFinite(cost, n);
                dist.setDouble(n, cost);
                setDistance(frontier, n, cost);
                ((Collection)pred.getObject(n)).add(start);
                if(DEBUG) break;
            }

            if(!directed) 
                for(Edge eh = start.inEdges(); eh != null; eh = eh.nextIn()) {
                    Node3 n = eh.source();
                    double cost = effectiveWeight(weights, eh);
                    checkFinite(cost, n);
                    dist.setDouble(n, cost);
                    setDistance(frontier, n, cost);
                    ((Collection)pred.getObject(n)).add(start);
                    if(DEBUG) break;
                }
            // The source goes to the bottom of the stack so it is popped last.
            stack.add(start);

            /* Expand frontier untill all nodes have been visited */
            while(!frontier.isEmpty()) {
                // Nodes leave the frontier in order of distance, so dw is final at this point.
                Node3 w = (Node3)frontier.pollMin();
                final double dw = dist.getDouble(w);
                stack.add(w);
                seen.setBoolean(w, true);

                /* Sum up the number of shortest paths leading to node */
                {
                    // Each entry in preds was settled before w, so its sigma is already final, and
                    // w's count is their sum. Example: if w is reached at cost 4 both via x with
                    // sigma 2 and via y with sigma 1, sigma(w) becomes 3.
                    List preds = (List)pred.getObject(w);
                    for(int i = preds.size() - 1; i >= 0; i--) {
                        sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble((Node3)preds.get(i)));
                        if(DEBUG) break;
                    }
                }
                // Catches a path count that overflowed to infinity.
                checkFinite(sigma.getDouble(w), w);


                /* Perform neighbourhood expansion for all neighbours of w not visited yet */
                for(Edge ehw = w.outEdges(); ehw != null; ehw = ehw.nextOut()) {
                    final Node3 u = ehw.target();
                    // A settled node cannot get a shorter path, so it is not relaxed again.
                    if(seen.getBoolean(u)) continue;

                    final double ddwv = dw + effectiveWeight(weights, ehw);
                    final double ddv = dist.getDouble(u);

                    checkFinite(ddwv, w);

                    // A near-equal distance means another shortest route: w is added as an extra
                    // predecessor and the strict-improvement branch below is skipped.
                    if(Math.abs(ddwv - ddv) < tolerance) {
                        ((Collection)pred.getObject(u)).add(w);
                        if(!DEBUG) continue;
                    }

                    // A strictly shorter route replaces all earlier predecessors of u with w alone
                    // and lowers u's key in the frontier; Double.MAX_VALUE as the unreached marker
                    // lets a first finite candidate below it win.
                    if(ddwv < ddv) {
                        dist.setDouble(u, ddwv);
                        setDistance(frontier, u, ddwv);
                        Collection preds = (Collection)pred.getObject(u);
                        preds.clear();
                        preds.add(w);
                    }

                    if(DEBUG) break;
                }

                // Undirected relaxation over in-edges, using the same tie and improvement rules.
                if(!directed)
                    for(Edge ehw = w.inEdges(); ehw != null; ehw = ehw.nextIn()) {
                        final Node3 u = ehw.source();
                        if(seen.getBoolean(u)) continue;

                        final double ddwv = dw + effectiveWeight(weights, ehw);
                        final double ddv = dist.getDouble(u);

                        checkFinite(ddwv, w);

                        if(Math.abs(ddwv - ddv) < tolerance) {
                            ((Collection)pred.getObject(u)).add(w);
                            if(!DEBUG) continue;
                        }

                        if(ddwv < ddv) {
                            dist.setDouble(u, ddwv);
                            setDistance(frontier, u, ddwv);
                            Collection preds = (Collection)pred.getObject(u);
                            preds.clear();
                            preds.add(w);
                        }
                        if(DEBUG) break;
                    }
            }

            /* Collect centrality values for tracking back in reverse order */
            while(!stack.isEmpty()) {
                // Stack order is settle order, so popping reverses it and each node's delta is
                // complete before it feeds its predecessors.
                Node3 w = (Node3)stack.remove(stack.size() - 1);
                List preds = (List)pred.getObject(w);
                for(int i = preds.size() - 1; i >= 0; i--) {
                    Node3 n = (Node3)preds.get(i);
                    // Same dependency step as the unweighted pass, rejected if the result is
                    // infinite or NaN.
                    final double ddwn = delta.getDouble(n) + sigma.getDouble(n) * (1 + delta.getDouble(w)) / sigma.getDouble(w);
                    checkFinite(ddwn, n);

                    delta.setDouble(n, ddwn);
                    if(DEBUG) break;
                }

                // Only non-source nodes gain betweenness from this run.
                if(w != start) {
                    final double ddw = v.getDouble(w) + delta.getDouble(w);
                    checkFinite(ddw, w);

                    v.setDouble(w, ddw);
                    if(DEBUG) break;
                }
            }

            ncr.next();
            if(DEBUG) break;
        }
    }

    /**
     * Adds edge betweenness into v. For each source, a breadth-first search records, for each
     * node, the edges reaching it on shortest paths, and the back-propagation credits each such
     * edge with its share of the shortest paths from the source to every node beyond it. Example
     * on a-b-c from a: popping c credits edge b-c with 1*(0+1) = 1 and sets eps(b) = 1; popping b
     * credits edge a-b with 1*(1+1) = 2.
     */
    protected static void accumulateEdgeUnweighted(Graph g, EdgeMap v, boolean directed) {
        boolean DEBUG = Flags.flag;

        if(g.edgeCount() == 0) return;
        
        final int nodeCount = g.nodeCount();
        final TypedStore sigma = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore dist = DataFactory.createNodeMap(new int[nodeCount]);
        final TypedStore pred = DataFactory.createNodeMap(new ArrayList[nodeCount]);
        // delta holds each edge's share for the current source; it is zeroed at the start of every
        // run.
        final EdgeMap delta = DataFactory.createEdgeMap(new double[g.edgeCount()]);
        // eps is the per-node dependency from which the edge shares are derived.
        final TypedStore eps = DataFactory.createNodeMap(new double[nodeCount]);

        NodeCursor ncr = g.nodes();

        /* Calculate shortest paths for all pairs of nodes */
        while(ncr.valid()) {
            Node3 start = ncr.node();
            ArrayList stack = new ArrayList();
            EdgeCursor ecr = g.edges();
            while(ecr.valid()) {
                delta.set(ecr.edge(), 0);
                ecr.next();

                if(DEBUG) break;
            }
            NodeCursor ncr2 = g.nodes();

            /* Initialize data structures */
            while(ncr2.valid()) {
                final Node3 n = ncr2.node();
                pred.setObject(n, new ArrayList());
                eps.setDouble(n, 0);
                if(n == start) {
                    sigma.setDouble(n, 1);
                    dist.setInt(n, 0);
                }
                else {
                    sigma.setDouble(n, 0);
                    dist.setInt(n, -1);
                    if(DEBUG) {
                        sigma.setDouble(n, 1);
                        dist.setInt(n, 0);
                    }
                }
                ncr2.next();

                if(DEBUG) break;
            }

            /* Calculate shortest distances to every node from current start node */
            ObjectHeap queue = new ObjectHeap(nodeCount);
            queue.add(start);
            while(!queue.isEmpty()) {
                final Node3 v0 = (Node3)queue.poll();
                stack.add(v0);
                for(Edge eh = v0.outEdges(); eh != null; eh = eh.nextOut()) {
                    final Node3 v1 = eh.target();
                    if(dist.getInt(v1) < 0) {
                        queue.add(v1);
                        dist.setInt(v1, dist.getInt(v0) + 1);
                    }
                    if(dist.getInt(v1) == dist.getInt(v0) + 1) {
                        if(sigma.getDouble(v1) + sigma.getDouble(v0) > Double.MAX_VALUE)
                            throw new ArithmeticException("Number of Paths between " + start + " and " + v1 + " overflows double");

                        sigma.setDouble(v1, sigma.getDouble(v1) + sigma.getDouble(v0));
                        ArrayList predList = (ArrayList)pred.getObject(v1);
                        // Here pred stores the edge itself, not the neighbour, so the
                        // back-propagation can credit the edge and still find the parent via
                        // opposite.
                        predList.add(eh);
                        pred.setObject(v1, predList);
                    }
                    if(DEBUG) break;
                }
                
                if(!directed)
                    for(Edge eh = v0.inEdges(); eh != null; eh = eh.nextIn()) {
                        final Node3 v1 = eh.source();
                        if(dist.getInt(v1) < 0) {
                            queue.add(v1);
                            dist.setInt(v1, dist.getInt(v0) + 1);
                        }
                        if(dist.getInt(v1) == dist.getInt(v0) + 1) {
                            if(sigma.getDouble(v1) + sigma.getDouble(v0) > Double.MAX_VALUE)
                                throw new ArithmeticException("Number of Paths between " + start + " and " + v1 + " overflows double");
                            
                            sigma.setDouble(v1, sigma.getDouble(v1) + sigma.getDouble(v0));
                            ArrayList arrayList = (ArrayList)pred.getObject(v1);
                            arrayList.add(eh);
                            pred.setObject(v1, arrayList);
                        }
                        if(DEBUG) break;
                    }
            }

            /* Update edge contributions for shortest paths */
            while(!stack.isEmpty()) {
                final Node3 n = (Node3)stack.remove(stack.size() - 1);
                ArrayList list = (ArrayList)pred.getObject(n);
                for(int i = list.size() - 1; i >= 0; i--) {
                    final Edge eh = (Edge)list.get(i);
                    // opposite gives the parent end whatever the edge's direction, which matters
                    // when the edge was reached through in-edges.
                    final Node3 p = eh.opposite(n);

                    // eps(p) gathers dependency as in the node pass; eps(n) is final because n is
                    // popped only after every node it precedes.
                    eps.setDouble(p, eps.getDouble(p) + ((sigma.getDouble(p) / sigma.getDouble(n)) * (eps.getDouble(n) + 1)));
                    // The edge's share is the same term just added to eps(p); it is stored per
                    // edge and then added onto the caller's running total in v.
                    delta.set(eh, (sigma.getDouble(p) / sigma.getDouble(n)) * (eps.getDouble(n) + 1));
                    v.set(eh, v.get(eh) + delta.get(eh));
                    if(DEBUG) break;
                }
            }
            ncr.next();

            if(DEBUG) break;
        }
    }

    /**
     * Weighted edge betweenness: one Dijkstra search per source with edges stored as predecessors,
     * followed by the same edge crediting as accumulateEdgeUnweighted. In this method delta is a
     * node's tentative distance, dist is written only when the node is settled, and q holds each
     * edge's share for the current source.
     */
    protected static void accumulateEdgeWeighted(Graph g, EdgeMap v, DataProvider weights, boolean directed) {
        boolean DEBUG = Flags.flag;

        if(g.edgeCount() == 0) return;
        
        final int nodeCount = g.nodeCount();
        // Distances within this margin count as ties here, a wider margin than tolerance: 5.0 and
        // 5.009 are treated as equal-length routes.
        final double epsilon = 0.01d;

        final TypedStore sigma = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore eps = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore pred = DataFactory.createNodeMap(new ArrayList[nodeCount]);
        final TypedStore ni = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore dist = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore seen = DataFactory.createNodeMap(new boolean[nodeCount]);
        final TypedStore delta = DataFactory.createNodeMap(new double[nodeCount]);
        final EdgeMap q = DataFactory.createEdgeMap(new double[g.edgeCount()]);

        DijkstraFrontier frontier = new DijkstraFrontier(g);
        NodeCursor ncr = g.nodes();

        while(ncr.valid()) {
            Node3 start = ncr.node();

            ArrayList stack = new ArrayList();
            EdgeCursor ecr2 = g.edges();
            while(ecr2.valid()) {
                q.set(ecr2.edge(), 0);
                ecr2.next();

                if(DEBUG) break;
            }

            NodeCursor ncr2 = g.nodes();
            while(ncr2.valid()) {
                Node3 n = ncr2.node();
                pred.setObject(n, new ArrayList());
                ni.setDouble(n, 0);
                eps.setDouble(n, 0);
                if(n == start) {
                    dist.setDouble(n, 0);
                    sigma.setDouble(n, 1);
                    seen.setBoolean(n, true);
                }
                else {
                    dist.setDouble(n, Double.MAX_VALUE);
                    delta.setDouble(n, Double.MAX_VALUE);
                    sigma.setDouble(n, 0);
                    seen.setBoolean(n, false);
                    if(DEBUG) {
                        dist.setDouble(n, 0);
                        sigma.setDouble(n, 1);
                        seen.setBoolean(n, true);
                    }
                }
                ncr2.next();

                if(DEBUG) break;
            }
            frontier.reset();

            for(Edge eh = start.outEdges(); eh != null; eh = eh.nextOut()) {
                final Node3 a = eh.target();
                // A weight of positive infinity on an out-edge of the source is rejected before it
                // is seeded.
                final double w = weights.get(eh);
                if(w == Double.POSITIVE_INFINITY) 
                    throw new ArithmeticException("Edge weight between " + start + " and " + a + " overflows double");

                // The seed cost goes through effectiveWeight, so a weight below 0.0001 still costs
                // 1.
                delta.setDouble(a, effectiveWeight(weights, eh));
                // Inserts a new neighbour, or lowers the key of one already in the frontier, the
                // same rule setDistance applies.
                if(!frontier.contains(a)) {
                    frontier.insert(a, delta.getDouble(a));
                    if(DEBUG) frontier.decreaseKey(a, delta.getDouble(a));
                }
                else frontier.decreaseKey(a, delta.getDouble(a));

                ArrayList predList = (ArrayList)pred.getObject(a);
                predList.add(eh);
                pred.setObject(a, predList);
                if(DEBUG) break;
            }
            if(!directed)
                for(Edge eh = start.inEdges(); eh != null; eh = eh.nextIn()) {
                    final Node3 a = eh.source();
                    delta.setDouble(a, effectiveWeight(weights, eh));
                    if(!frontier.contains(a)) {
                        frontier.insert(a, delta.getDouble(a));

                        if(DEBUG) frontier.decreaseKey(a, delta.getDouble(a));
                    } else frontier.decreaseKey(a, delta.getDouble(a));

                    ArrayList predList = (ArrayList)pred.getObject(a);
                    predList.add(eh);
                    pred.setObject(a, predList);
                    if(DEBUG) break;
                }
            stack.add(start);

            while(!frontier.isEmpty()) {
                final Node3 w = (Node3)frontier.pollMin();
                // btw_w is w's tentative distance, final now that w is the frontier minimum.
                final double btw_w = delta.getDouble(w);
                stack.add(w);
                // dist is written only at settle time, so for settled nodes it holds final
                // distances.
                dist.setDouble(w, delta.getDouble(w));
                seen.setBoolean(w, true);

                ArrayList backnodes = (ArrayList)pred.getObject(w);
                for(int i = backnodes.size() - 1; i >= 0; i--) {
                    // Predecessors are edges here; opposite yields the node whose path count flows
                    // into w.
                    sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(((Edge)backnodes.get(i)).opposite(w)));
                    if(DEBUG) break;
                }
                // A path count that overflowed to infinity aborts the whole computation.
                if(sigma.getDouble(w) == Double.POSITIVE_INFINITY) { 
                    throw new ArithmeticException("Number of Paths between " + start + " and " + w + " overflows double");
                }

                for(Edge eh = w.outEdges(); eh != null; eh = eh.nextOut()) {
                    final Node3 a = eh.target();
                    if(seen.getBoolean(a)) continue;

                    // Out-edge relaxation reads the settled distance from dist; the in-edge loop
                    // below uses btw_w, which holds the same value at this point.
                    final double alt = dist.getDouble(w) + effectiveWeight(weights, eh);
                    final double a_btw = delta.getDouble(a);

                    if(alt == Double.POSITIVE_INFINITY) 
                        throw new ArithmeticException("Distance between " + start + " and " + w + " overflows double");

                    // Within epsilon is a tie: the edge is added as another route into a without
                    // changing its key.
                    if(Math.abs(alt - a_btw) < epsilon) {
                        ArrayList predList = (ArrayList)pred.getObject(a);
                        predList.add(eh);
                        pred.setObject(a, predList);
                        if(!DEBUG) continue;
                    }

                    // Strictly shorter: a's tentative distance and frontier key drop, and this
                    // edge becomes its only predecessor.
                    if((alt < a_btw)) {
                        delta.setDouble(a, alt);
                        if(!frontier.contains(a)) {
                            frontier.insert(a, delta.getDouble(a));
                            if(DEBUG) frontier.decreaseKey(a, delta.getDouble(a));
                        }
                        else frontier.decreaseKey(a, delta.getDouble(a));
                        ArrayList predList = (ArrayList)pred.getObject(a);
                        predList.clear();
                        predList.add(eh);
                        pred.setObject(a, predList);
                    }
                    if(DEBUG) break;
                }

                if(!directed)
                    for(Edge eh = w.inEdges(); eh != null; eh = eh.nextIn()) {
                        final Node3 a = eh.source();
                        if(seen.getBoolean(a)) continue;

                        final double alt = btw_w + effectiveWeight(weights, eh);
                        final double a_btw = delta.getDouble(a);

                        if(alt == Double.POSITIVE_INFINITY) 
                            throw new ArithmeticException("Distance between " + start + " and " + w + " overflows double");

                        if(Math.abs(alt - a_btw) < epsilon) {
                            ArrayList predList = (ArrayList)pred.getObject(a);
                            predList.add(eh);
                            pred.setObject(a, predList);
                            if(!DEBUG) continue;
                        }

                        if(alt < a_btw) {
                            delta.setDouble(a, alt);
                            if(!frontier.contains(a)) {
                                frontier.insert(a, delta.getDouble(a));

                                if(DEBUG) frontier.decreaseKey(a, delta.getDouble(a));
                            }
                            else frontier.decreaseKey(a, delta.getDouble(a));
                            ArrayList predList = (ArrayList)pred.getObject(a);
                            predList.clear();
                            predList.add(eh);
                            pred.setObject(a, predList);
                        }

                        if(DEBUG) break;
                    }
            }

            // Back-propagation as in accumulateEdgeUnweighted: in reverse settle order, each
            // predecessor edge is credited with sigma(p)/sigma(w) * (eps(w) + 1), and that amount
            // is added into v.
            while(!stack.isEmpty()) {
                final Node3 w = (Node3)stack.remove(stack.size() - 1);
                ArrayList backnodes = (ArrayList)pred.getObject(w);

                for(int i = backnodes.size() - 1; i >= 0; i--) {
                    final Edge eh = (Edge)backnodes.get(i);
                    final Node3 p = eh.opposite(w);

                    eps.setDouble(p, eps.getDouble(p) + ((sigma.getDouble(p) / sigma.getDouble(w)) * (eps.getDouble(w) + 1)));
                    q.set(eh, (sigma.getDouble(p) / sigma.getDouble(w)) * (eps.getDouble(w) + 1));
                    v.set(eh, v.get(eh) + q.get(eh));
                    if(DEBUG) break;
                }
            }
            ncr.next();

            if(DEBUG) break;    
        }
    }

    /**
     * Runs one breadth-first search per source and fills both node betweenness in v and edge
     * betweenness in w from the same path counts. ni plays the role of delta in
     * accumulateUnweighted and eps that of eps in accumulateEdgeUnweighted; both follow the same
     * formula, and q holds each edge's share for the current source.
     */
    protected static void accumulateVertexEdgeUnweighted(Graph g, TypedStore v, EdgeMap w, boolean directed) {
        boolean DEBUG = Flags.flag;

        if(g.edgeCount() == 0) return;
        
        final int nodeCount = g.nodeCount();

        final TypedStore sigma = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore eps = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore pred = DataFactory.createNodeMap(new ArrayList[nodeCount]);
        final TypedStore ni = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore dist = DataFactory.createNodeMap(new int[nodeCount]);
        final EdgeMap q = DataFactory.createEdgeMap(new double[g.edgeCount()]);

        NodeCursor ncr = g.nodes();
        Node3 start = null;

        while(ncr.valid()) {
            start = ncr.node();
            ArrayList stack = new ArrayList();
            EdgeCursor ecr = g.edges();
            while(ecr.valid()) {
                q.set(ecr.edge(), 0);
                ecr.next();

                if(DEBUG) break;
            }

            NodeCursor ncr2 = g.nodes();
            while(ncr2.valid()) {
                final Node3 n = ncr2.node();
                pred.setObject(n, new ArrayList());
                ni.setDouble(n, 0);
                eps.setDouble(n, 0);
                if(n == start) {
                    sigma.setDouble(n, 1);
                    dist.setInt(n, 0);
                }
                else {
                    sigma.setDouble(n, 0);
                    dist.setInt(n, -1);

                    if(DEBUG) {
                        sigma.setDouble(n, 1);
                        dist.setInt(n, 0);
                    }
                }
                ncr2.next();

                if(DEBUG) break;
            }
            ObjectHeap queue = new ObjectHeap(nodeCount);
            queue.add(start);
            while(!queue.isEmpty()) {
                final Node3 p1 = (Node3)queue.poll();
                stack.add(p1);
                for(Edge eh = p1.outEdges(); eh != null; eh = eh.nextOut()) {
                    Node3 p2 = eh.target();
                    if(dist.getInt(p2) < 0) {
                        queue.add(p2);
                        dist.setInt(p2, dist.getInt(p1) + 1);
                    }
                    if(dist.getInt(p2) == dist.getInt(p1) + 1) {
                        if(sigma.getDouble(p2) + sigma.getDouble(p1) > Double.MAX_VALUE) 
                            throw new ArithmeticException("Number of Paths between " + start + " and " + p2 + " overflows double");
                        
                        sigma.setDouble(p2, sigma.getDouble(p2) + sigma.getDouble(p1));
                        ArrayList predList = (ArrayList)pred.getObject(p2);
                        predList.add(eh);
                        pred.setObject(p2, predList);
                    }

                    if(DEBUG) break;
                }

                if(!directed)
                    for(Edge eh = p1.inEdges(); eh != null; eh = eh.nextIn()) {
                        Node3 p2 = eh.source();
                        if(dist.getInt(p2) < 0) {
                            queue.add(p2);
                            dist.setInt(p2, dist.getInt(p1) + 1);
                        }
                        if(dist.getInt(p2) == dist.getInt(p1) + 1) {
                            if(sigma.getDouble(p2) + sigma.getDouble(p1) > Double.MAX_VALUE) 
                                throw new ArithmeticException("Number of Paths between " + start + " and " + p2 + " overflows double");
                            
                            sigma.setDouble(p2, sigma.getDouble(p2) + sigma.getDouble(p1));
                            ArrayList predList = (ArrayList)pred.getObject(p2);
                            predList.add(eh);
                            pred.setObject(p2, predList);
                        }
                        if(DEBUG) break;
                    }
            }
            while(!stack.isEmpty()) {
                Node3 p3 = (Node3)stack.remove(stack.size() - 1);
                ArrayList backnodes = (ArrayList)pred.getObject(p3);
                for(int i = backnodes.size() - 1; i >= 0; i--) {
                    final Edge eh = (Edge)backnodes.get(i);
                    // Predecessors are stored as edges; opposite gives the parent node at the
                    // other end.
                    final Node3 p = eh.opposite(p3);
                    // Node dependency step with the same overflow check as accumulateUnweighted.
                    if((ni.getDouble(p) + sigma.getDouble(p) * (1 + ni.getDouble(p3)) / sigma.getDouble(p3)) > Double.MAX_VALUE)
                        throw new ArithmeticException("Centrality index of " + p + " too high");
                    else {
                        ni.setDouble(p, ni.getDouble(p) + sigma.getDouble(p) * (1 + ni.getDouble(p3)) / sigma.getDouble(p3));
                    }
                    // Edge dependency: the edge's share is added to eps(p), stored in q and added
                    // onto the running edge total in w.
                    eps.setDouble(p, eps.getDouble(p) + ((sigma.getDouble(p) / sigma.getDouble(p3)) * (eps.getDouble(p3) + 1)));
                    q.set(eh, (sigma.getDouble(p) / sigma.getDouble(p3)) * (eps.getDouble(p3) + 1));
                    w.set(eh, w.get(eh) + q.get(eh));

                    if(DEBUG) break;
                }
                // Node scores skip the source, while the edge credits above are made for every
                // popped node, so edges next to the source still get theirs.
                if(p3 != start)
                    if(v.getDouble(p3) + ni.getDouble(p3) > Double.MAX_VALUE)
                        throw new ArithmeticException("Centrality index of " + p3 + " too high");
                    else 
                        v.setDouble(p3, v.getDouble(p3) + ni.getDouble(p3));
                
                if(DEBUG) break;
            }
            ncr.next();
            if(DEBUG) break;
        }
    }

    /**
     * Weighted version that fills node betweenness in v and edge betweenness in w. q is the
     * tentative-distance map, dist takes the final distance when a node is settled, ni and eps
     * carry the node and edge dependencies, and delta holds each edge's share for the current
     * source.
     */
    protected static void accumulateVertexEdgeWeighted(Graph g, TypedStore v, final EdgeMap w, DataProvider weights, boolean directed) {
        boolean DEBUG = Flags.flag;

        if(g.edgeCount() == 0) return;

        final int nodeCount = g.nodeCount();
        // The same tie margin of 0.01 as accumulateEdgeWeighted.
        final double epsilon = 0.01d;

        final TypedStore sigma = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore eps = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore pred = DataFactory.createNodeMap(new ArrayList[nodeCount]);
        final TypedStore ni = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore dist = DataFactory.createNodeMap(new double[nodeCount]);
        final TypedStore seen = DataFactory.createNodeMap(new boolean[nodeCount]);
        final TypedStore q = DataFactory.createNodeMap(new double[nodeCount]);
        final EdgeMap delta = DataFactory.createEdgeMap(new double[g.edgeCount()]);

        DijkstraFrontier frontier = new DijkstraFrontier(g);
        NodeCursor ncr = g.nodes();

        while(ncr.valid()) {
            Node3 start = ncr.node();

            ArrayList stack = new ArrayList();
            EdgeCursor ecr2 = g.edges();
            while(ecr2.valid()) {
                delta.set(ecr2.edge(), 0);
                ecr2.next();

                if(DEBUG) break;
            }

            NodeCursor ncr2 = g.nodes();
            while(ncr2.valid()) {
                Node3 n = ncr2.node();
                pred.setObject(n, new ArrayList());
                ni.setDouble(n, 0);
                eps.setDouble(n, 0);
                if(n == start) {
                    sigma.setDouble(n, 1);
                    dist.setDouble(n, 0);
                    seen.setBoolean(n, true);
                }
                else {
                    sigma.setDouble(n, 0);
                    dist.setDouble(n, Double.MAX_VALUE);
                    q.setDouble(n, Double.MAX_VALUE);
                    seen.setBoolean(n, false);

                    if(DEBUG) {
                        sigma.setDouble(n, 1);
                        dist.setDouble(n, 0);
                        seen.setBoolean(n, true);
                    }
                }
                ncr2.next();
                if(DEBUG) break;
            }
            frontier.reset();

            for(Edge eh = start.outEdges(); eh != null; eh = eh.nextOut()) {
                final Node3 a = eh.target();
                final double edgeWeight = weights.get(eh);
                if(edgeWeight == Double.POSITIVE_INFINITY)
                    throw new ArithmeticException("Edge weight between " + start + " and " + a + " overflows double");
                
                // Neighbours of the source are seeded with their effective edge cost and the
                // connecting edge as predecessor.
                q.setDouble(a, effectiveWeight(weights, eh));
                if(!frontier.contains(a)) {
                    frontier.insert(a, q.getDouble(a));
                    if(DEBUG) frontier.decreaseKey(a, q.getDouble(a));
                }
                else frontier.decreaseKey(a, q.getDouble(a));

                ArrayList predList = (ArrayList)pred.getObject(a);
                predList.add(eh);
                pred.setObject(a, predList);
                if(DEBUG) break;
            }
            if(!directed)
                for(Edge eh = start.inEdges(); eh != null; eh = eh.nextIn()) {
                    final Node3 a = eh.source();
                    q.setDouble(a, effectiveWeight(weights, eh));
                    if(!frontier.contains(a)) {
                        frontier.insert(a, q.getDouble(a));

                        if(DEBUG) frontier.decreaseKey(a, q.getDouble(a));
                    } else frontier.decreaseKey(a, q.getDouble(a));

                    ArrayList predList = (ArrayList)pred.getObject(a);
                    predList.add(eh);
                    pred.setObject(a, predList);
                    if(DEBUG) break;
                }
            stack.add(start);

            while(!frontier.isEmpty()) {
                final Node3 y = (Node3)frontier.pollMin();
                stack.add(y);
                // The frontier minimum's tentative distance is final, so it is copied to dist.
                dist.setDouble(y, q.getDouble(y));
                seen.setBoolean(y, true);
                // Sums sigma over the other ends of the predecessor edges, all settled earlier.
                for(int i = ((ArrayList)pred.getObject(y)).size() - 1; i >= 0; i--) {
                    sigma.setDouble(y, sigma.getDouble(y) + sigma.getDouble(((Edge)((ArrayList)pred.getObject(y)).get(i)).opposite(y)));
                    if(DEBUG) break;
                }
                if(sigma.getDouble(y) == Double.POSITIVE_INFINITY)
                    throw new ArithmeticException("Number of Paths between " + start + " and " + y + " overflows double");

                for(Edge eh = y.outEdges(); eh != null; eh = eh.nextOut()) {
                    final Node3 a = eh.target();
                    if(seen.getBoolean(a)) continue;

                    // Relaxation compares against the tentative distance in q, applying the
                    // epsilon tie rule first and the strict improvement second.
                    final double alt = dist.getDouble(y) + effectiveWeight(weights, eh);
                    final double a_dist = q.getDouble(a);

                    if(alt == Double.POSITIVE_INFINITY) 
                        throw new ArithmeticException("Distance between " + start + " and " + y + " overflows double");

                    if(Math.abs(alt - a_dist) < epsilon) {
                        ArrayList predList = (ArrayList)pred.getObject(a);
                        predList.add(eh);
                        pred.setObject(a, predList);
                        if(!DEBUG) continue;
                    }

                    if(alt < a_dist) {
                        q.setDouble(a, alt);
                        if(!frontier.contains(a)) {
                            frontier.insert(a, q.getDouble(a));

                            if(DEBUG) frontier.decreaseKey(a, q.getDouble(a));
                        }
                        else frontier.decreaseKey(a, q.getDouble(a));
                        ArrayList predList = (ArrayList)pred.getObject(a);
                        predList.clear();
                        predList.add(eh);
                        pred.setObject(a, predList);
                    }
                    if(DEBUG) break;
                }   
                if(!directed)
                    for(Edge eh = y.inEdges(); eh != null; eh = eh.nextIn()) {
                        final Node3 a = eh.source();
                        if(seen.getBoolean(a)) continue;

                        final double alt = dist.getDouble(y) + effectiveWeight(weights, eh);
                        final double a_dist = q.getDouble(a);

                        if(alt == Double.POSITIVE_INFINITY) 
                            throw new ArithmeticException("Distance between " + start + " and " + y + " overflows double");

                        if(Math.abs(alt - a_dist) < epsilon) {
                            ArrayList predList = (ArrayList)pred.getObject(a);
                            predList.add(eh);
                            pred.setObject(a, predList);
                            if(!DEBUG) continue;
                        }

                        if(alt < a_dist) {
                            q.setDouble(a, alt);
                            if(!frontier.contains(a)) {
                                frontier.insert(a, q.getDouble(a));

                                if(DEBUG) frontier.decreaseKey(a, q.getDouble(a));
                            }
                            else frontier.decreaseKey(a, q.getDouble(a));
                            ArrayList predList = (ArrayList)pred.getObject(a);
                            predList.clear();
                            predList.add(eh);
                            pred.setObject(a, predList);
                        }
                        if(DEBUG) break;
                    }
            }

            while(!stack.isEmpty()) {
                final Node3 x = (Node3)stack.remove(stack.size() - 1);

                // Reverse settle order; each predecessor edge feeds both the node dependency ni
                // and the edge dependency eps of its parent.
                for(int i = ((ArrayList)pred.getObject(x)).size() - 1; i >= 0; i--) {
                    final Edge eh = (Edge)((ArrayList)pred.getObject(x)).get(i);
                    final Node3 p = eh.opposite(x);

                    if((ni.getDouble(p) + sigma.getDouble(p) * (1 + ni.getDouble(x)) / sigma.getDouble(x)) > Double.MAX_VALUE)
                        throw new ArithmeticException("Centrality index of " + p + " too high");
                    
                    // ni and eps are updated by the same formula; delta(eh) is the edge's share,
                    // added into w.
                    ni.setDouble(p, ni.getDouble(p) + sigma.getDouble(p) * (1 + ni.getDouble(x)) / sigma.getDouble(x));
                    eps.setDouble(p, eps.getDouble(p) + ((sigma.getDouble(p) / sigma.getDouble(x)) * (eps.getDouble(x) + 1)));
                    delta.set(eh, (sigma.getDouble(p) / sigma.getDouble(x)) * (eps.getDouble(x) + 1));
                    w.set(eh, w.get(eh) + delta.get(eh));

                    if(DEBUG) break;
                }
                // Only non-source nodes add their dependency to v.
                if(x != start) {
                    if(v.getDouble(x) + ni.getDouble(x) > Double.MAX_VALUE)
                        throw new ArithmeticException("Centrality index of " + x + " too high");
                    
                    v.setDouble(x, v.getDouble(x) + ni.getDouble(x));
                }
            }
            ncr.next();
            if(DEBUG) break;
        }
    }

    /**
     * Throws ArithmeticException naming o when the value is positive infinity or NaN.
     */
    private static void checkFinite(double dist, Object o) 
    {
        // NaN needs isNaN because it compares unequal to everything, itself included.
        if(dist == Double.POSITIVE_INFINITY || Double.isNaN(dist))
            throw new ArithmeticException("Value of element '" + o + "' is too large.");
    }

    /**
     * Puts p into the frontier with the given key, lowering the key when p is already present and
     * inserting it otherwise.
     */
    private static void setDistance(DijkstraFrontier frontier, Node3 p, double distance) {
        if(frontier.contains(p)) {
            frontier.decreaseKey(p, distance);
            if(!Flags.flag) return;
        }
        frontier.insert(p, distance);
    }

    /* Weights below the tolerance count as 1 */
    private static double effectiveWeight(DataProvider provider, Edge e) {
        // A NaN weight fails the comparison and is returned unchanged; in accumulateWeighted
        // checkFinite then rejects it. Example: 0 or -2 give 1, while 0.5 gives 0.5.
        double d = provider.get(e);
        return d < 0.0001 ? 1d : d;
    }
}
