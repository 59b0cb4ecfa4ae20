/*
 * Places the nodes of a layered graph node by node, using proxy nodes that stand in for edges
 * during placement. runLayout first calls buildGraph, which adds one proxy per outgoing edge,
 * connects it through the context and records it in a LayoutState. createComparators then marks
 * the proxies in a crossing helper and wraps its comparators with weight-based ordering.
 * placeNodes hands each type-0 node to the subclass's placeNode. Last, assignCoordinates copies
 * end points from the proxies' edges back onto the original edges and removes the proxies.
 */
package layout.hierarchic.constraints;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Base class for node placers that process the layers node by node.
 * While placing, edges starting at a node get proxy nodes, which are
 * removed again when the edge points are assigned.
 */
public abstract class AbstractLayout implements 
  HierarchyStepper { 
    
    /**
     * Passed to WeightComparator as the flag argument of Measure.getWeight.
     */
    private byte flags = 0;
    /**
     * Passed to WeightComparator as the second argument of Measure.getWeight.
     */
    private int spacing = 4;

    protected AbstractLayout() {
        super();
        flags = 0;
        spacing = 4;
    }
    
    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }
    
    public byte getFlags() {
        return flags;
    }
    
    public abstract void layout(app.layout.DecodeContext p_graph, LayerSequence ve,
            ElementLookup lookup, HierarchyContext ctx);

    /**
     * Comparators are built after the proxies exist so their indices can be marked. End points are
     * read from the proxies' edges after placement, before the proxies are removed.
     */
    public void runLayout(app.layout.DecodeContext p_graph, LayerSequence ve,
            ElementLookup lookup, final HierarchyContext ctx) {
        
        // create proxy nodes for the edges
        LayoutState state = buildGraph(p_graph, ve, lookup, ctx);
        Comparator[] c = createComparators(state, p_graph, ve, lookup);
        
        // place the nodes layer by layer
        placeNodes(c[0], c[1], p_graph, ve, lookup, ctx);
        
        assignCoordinates(state, p_graph, lookup, ctx);
    }
    
    /**
     * Places nodes by traversing them layer by layer and
     * invoking the concrete implementation.
     */
    protected void placeNodes(Comparator c, Comparator hc,
            app.layout.DecodeContext p_graph, LayerSequence ve,
            ElementLookup lookup, final HierarchyContext ctx) {
        
        boolean stop=LayoutFlags.stop;
        // Layers are visited by index and nodes in the order of each layer's cell list. c is the
        // backward comparator and hc is the forward one, as returned by createComparators.
        for(int i = 0; i < ve.size(); i++) {
            
            app.graph.Cell n;
            for(n = ve.getLayer(i).getList().firstCell(); n != null; n = n.next()) {
                app.graph.Node2 nv = (app.graph.Node2)n.getData();
                NodeData h = lookup.lookupNodeData(nv);
        
                // only nodes of type 0 are placed
                if (h.getType() != 0) {
                    if (stop) break;
                    continue;
                }
                // call abstract method
                placeNode(nv, c, hc, p_graph, lookup, ctx);
                if (stop) break;
            }
            if (stop) break;
        }
    }
    
    protected abstract void placeNode(app.graph.Node2 nv, Comparator c, Comparator hc, app.layout.DecodeContext p_graph,
            ElementLookup lookup, HierarchyContext ctx);

    protected LayoutState buildGraph(app.layout.DecodeContext p_graph, LayerSequence ve, ElementLookup lookup, final HierarchyContext ctx) {
        boolean stop = LayoutFlags.stop;
        LayoutState state = new LayoutState();
        
        // for all nodes
        for(int i = 0; i < ve.size(); i++) {
            
            app.graph.Cell n;
            for(n = ve.getLayer(i).getList().firstCell(); n != null; n = n.next()) {
                app.graph.Node2 nv = (app.graph.Node2)n.getData();
                NodeData h = lookup.lookupNodeData(nv);
                int ns = h.getEdgeCount();
                
                if (ns > 0) {
                    app.graph.Cell iec;
                    
                    // for all edges starting at this node create a proxy node
                    for(iec = h.firstEdgeCell(); iec != null; iec = iec.next()) {
                        app.graph.Edge e = (app.graph.Edge)iec.getData();
                        // A node's edge cells may include incoming edges. Only edges whose source
                        // is nv get a proxy, so an edge listed at both ends gets a single proxy.
                        boolean out = e.source().equals(nv);
                        
                        if (stop) break;              
                        if (!out) continue;
                        
                        // The proxy lives in the layout graph until assignCoordinates removes it.
                        // The state keeps it together with its original edge.
                        app.graph.Node2 proxy = p_graph.createNode();
                        state.addEntry(proxy, e);
    
                        NodeLayout edgeData = lookup.lookupEdgeData(e);
                        // Reversed edges connect the proxy with swapped directions and flags
                        // compared with normal edges.
                        if (edgeData.isReversed()) {
                            ctx.connectReverse(proxy, nv, e, false, true);
                            ctx.connect(proxy, e.target(), e, false, true);
                            if (stop) {
                                ctx.connect(nv, proxy, e, true, false);
                                ctx.connectReverse(e.target(), proxy, e, true, false);
                            }
                        } else {
                            ctx.connect(nv, proxy, e, true, false);
                            ctx.connectReverse(e.target(), proxy, e, true, false);
                        }
                        if (stop) break;
                    }
                }
                if (stop) break;
            }
            if (stop) break;
        }
        return state;
    }
    
    /**
     * Assigns the end points of the original edges from the edges of their
     * proxy nodes and removes the proxy nodes afterwards.
     */
    protected void assignCoordinates(LayoutState state, app.layout.DecodeContext g,
            ElementLookup lookup, final HierarchyContext ctx) {
        
        boolean stop=LayoutFlags.stop;
        app.graph.NodeCursor l = state.getNodes().cursor();
        boolean c = false;
        
        for(; l.ok(); l.next()) {
            app.graph.Node2 nn = l.node();
            app.graph.Edge rn = state.getEdge(nn);
            // The original edge is reinserted so its end points and groups can be set, then hidden
            // again.
            g.reinsertEdge(rn);
            NodeLayout nls = lookup.lookupEdgeData(rn);
            // The proxy's out-edges are used if it has any, otherwise its in-edges. The first and
            // last edge of that list give the two end points.
            c = nn.outDegree()>0;
            
            if (c) {
                // the proxy node has outgoing edges
                app.graph.Edge re = nn.firstOutEdge(), le = nn.lastOutEdge();
                NodeLayout right = lookup.lookupEdgeData(re), left = lookup.lookupEdgeData(le);
                
                // If the first out-edge leads back to the original source, it supplies the source
                // point and the last one the target point; otherwise the roles are swapped. A
                // group is set only where it differs from the original edge's group, with true
                // marking the source end.
                if (re.target() == rn.source()) {
                  if (right.getTargetGroup() != nls.getSourceGroup())
                      ctx.setGroup(rn, true, right.getTargetGroup());
                    
                  if (left.getTargetGroup() != nls.getTargetGroup())
                      ctx.setGroup(rn, false, left.getTargetGroup());
                    
                    g.setSourcePoint(rn, g.getTargetPoint(re));
                    g.setTargetPoint(rn, g.getTargetPoint(le));
                    
                } else {
                  if (left.getTargetGroup() != nls.getSourceGroup())
                      ctx.setGroup(rn, true, left.getTargetGroup());
                    
                  if (right.getTargetGroup() != nls.getTargetGroup())
                      ctx.setGroup(rn, false, right.getTargetGroup());
                    
                    g.setSourcePoint(rn, g.getTargetPoint(le));
                    g.setTargetPoint(rn, g.getTargetPoint(re));
                }
                
            } else {
                // the proxy node has incoming edges only
                app.graph.Edge re = nn.firstInEdge(), le = nn.lastInEdge();
                NodeLayout right = lookup.lookupEdgeData(re), left = lookup.lookupEdgeData(le);
                // Same as the out-edge case, but it uses the source ends and source groups of the
                // in-edges.
                if (re.source() == rn.source()) {
                  if (right.getSourceGroup() != nls.getSourceGroup())  
                     ctx.setGroup(rn, true, right.getSourceGroup());
                   if (left.getSourceGroup() != nls.getTargetGroup())  
                     ctx.setGroup(rn, false, left.getSourceGroup());
                    g.setSourcePoint(rn, g.getSourcePoint(re));
                    g.setTargetPoint(rn, g.getSourcePoint(le));
                    
                } else {
                  if (left.getSourceGroup() != nls.getSourceGroup())  
                     ctx.setGroup(rn, true, left.getSourceGroup());
                   if (right.getSourceGroup() != nls.getTargetGroup())  
                      ctx.setGroup(rn, false, right.getSourceGroup());
                    
                    g.setSourcePoint(rn, g.getSourcePoint(le));
                    g.setTargetPoint(rn, g.getSourcePoint(re));
                }
            }
            
            g.hideEdge(rn);
            
            if (stop) break;
        }
            
        // remove the proxy nodes
        for(l = state.getNodes().cursor(); l.ok(); l.next()) {
            g.removeNode(l.node());
            
            if (stop) break;
        }
    }
    
    private Comparator[] createComparators(LayoutState state,
            app.layout.DecodeContext g, LayerSequence ve,
            ElementLookup lookup) {
        
        boolean stop=LayoutFlags.stop;
        // build cross counting helper
        int[] ecMap = new int[g.nodeArraySize()];
        Tool me = Tool.create(g, ve,
          lookup, ecMap, new int[g.nodeArraySize()],
          new byte[g.edgeArraySize()], new int[g.edgeArraySize()],
          new byte[g.edgeArraySize()], new int[g.edgeArraySize()], (byte) 1, (byte) 0);
        
        app.graph.NodeCursor dc = state.getNodes().cursor();
        // mark all proxy nodes
        for(; dc.ok(); dc.next()) {
            app.graph.Node2 proxy = dc.node();
            ecMap[proxy.index()] = -1;
            if (stop) break;
        }
        
        // forward comparator and weight enhancement
        Comparator forward = me.createComparator(true);
        
        // Only a ForwardComparator is wrapped. Its delegate is tried first, and the measures under
        // FORWARD_KEY break ties.
        if (forward instanceof Tool.ForwardComparator) {
            Tool.ForwardComparator fc = (Tool.ForwardComparator)forward;
            fc.setDelegate(new WeightComparator(
              g.getDataProvider(app.layout.Measure.FORWARD_KEY), fc.getDelegate(), flags, spacing));
        }

        // backward comparator and weight enhancement
        Comparator backward = me.createComparator(false);
        
        if (backward instanceof Tool.BackwardComparator) {
            Tool.BackwardComparator fc = (Tool.BackwardComparator)backward;
            fc.setDelegate(new WeightComparator(
              g.getDataProvider(app.layout.Measure.BACKWARD_KEY), fc.getDelegate(), flags, spacing));
        }
        
        // Backward comes first and forward second, matching the c and hc parameters of placeNode.
        Comparator[] cx = new Comparator[2];
        cx[0] = backward;
        cx[1] = forward;
        return cx;
    }

    // compares by the wrapped comparator first, then by the average weight
    // of the measures provided for both elements
    static class WeightComparator implements app.util.ListSorter.ChangeListener2, Comparator {
        private final app.graph.NodePredicate provider;
        private final Comparator specimen;
        private final byte wnFlag;
        private final int target;
    
        WeightComparator(app.graph.NodePredicate provider, Comparator specimen, byte wnFlag, int target2) {
            this.provider = provider;
            this.specimen = specimen;
            this.target = target2;
            this.wnFlag = wnFlag;
        }
        
        public int compare(Object o1, Object o2) {
            boolean stop=LayoutFlags.stop;
            if (specimen != null && specimen.compare(o1, o2) != 0) 
                return specimen.compare(o1, o2);
            if (provider == null) return 0;
            Collection co = (Collection)provider.get(o1),
              co2 = (Collection)provider.get(o2);
            if (co == null && co2 == null) return 0;
            if (co == null) return -1;
            if (co2 == null) return 1;
            
            double avg1 = 0;
            for(Iterator it = co.iterator(); 
                  it.hasNext();) {
                double fx = 
                  ((app.layout.Measure)it.next()).getWeight(
                    wnFlag, target);
                avg1 += fx;
                if (stop) break;
            }
            avg1 /= co.size();
            
            double avg2 = 0;
            for(Iterator it = co2.iterator(); 
                  it.hasNext();) {
                double fx = 
                  ((app.layout.Measure)it.next()).getWeight(
                    wnFlag, target);
                avg2 += fx;
                if (stop) break;
            }
            avg2 /= co2.size();
            
            // Scaled by 100 and truncated, so weights that differ by less than 0.01 compare as
            // equal. For example, 0.504 against 0.5 gives 0, and 2.5 against 1.0 gives 150. An
            // empty collection divides by zero, which gives NaN, and the cast then yields 0.
            return (int)(100*(avg1-avg2));
        }
    }
    
    /**
     * Container for the proxy nodes and their original edges.
     */
    public static class LayoutState {
        
        /**
         * Proxies in creation order, which is also the order assignCoordinates processes them.
         */
        private final app.graph.NodeStack nodes;
        /**
         * Maps each proxy node to the original edge it stands for.
         */
        private final app.graph.NodeMarks edges;
        
        /** 
         * Initializes this.
         */
        public LayoutState() {
            nodes = new app.graph.NodeStack();
            edges = app.util.FlagArrayFactory.createMap();
        }
        
        /** 
         * Stores the specified proxy node together with its edge.
         * 
         * @param nn
         * @param re
         */
        public void addEntry(app.graph.Node2 nn, app.graph.Edge re) {
            nodes.add(nn);
            edges.set(nn, re);
        }
    
        /**
         * @return Returns the proxy nodes.
         */
        public app.graph.NodeStack getNodes() {
            return nodes;
        }
    
        /**
         * @param n 
         * @return the associated edge
         */
        public app.graph.Edge getEdge(app.graph.Node2 n) {
            return (app.graph.Edge)edges.get(n);
        }
    }
}
