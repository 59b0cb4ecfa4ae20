package app.layout.hierarchic;

import app.geom.Size;
import app.layout.AbstractLayouter;
import app.layout.DataKeys;
import app.layout.LayoutGraph;
import app.layout.OrthogonalPortLayouter;
import app.layout.PortConstraint;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.layout.align.LayerLayout;
import graph.layout.directed.NodeSize;
import graph.layout.directed.WrappedEdgeLayout;
import app.layout.directed.hierarchic.layering.CrossingMinimizer;
import app.layout.directed.hierarchic.layering.EdgeBendCollector;
import app.layout.directed.hierarchic.layering.LayerAdjuster;
import app.layout.directed.hierarchic.layering.LayerOrdering;
import app.layout.directed.hierarchic.layering.LayeredGraph;
import app.layout.directed.hierarchic.ranking.NodeInfo;
import app.layout.directed.hierarchic.ranking.RankNode;
import app.layout.directed.hierarchic.ranking.Ranker;
import app.layout.directed.hierarchic.ranking.RankerFactory;
import app.layout.directed.hierarchic.ranking.RankingUtil;
import app.layout.directed.pipeline.HierarchicPipeline;
import app.layout.directed.support.SupportKeys;
import app.layout.planar.FaceCursor;
import layout.hierarchic.Settings;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Node;
import app.linked.NodeCursor;
import graph.transform.ArrayUtil;
import graph.transform.DataFactory;
import graph.transform.NumberUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class HierarchicLayouter extends AbstractLayouter {
    private Ranker ranker = null;
    private LayeredGraph layeredGraph;
    private LayoutGraph graph;
    private int layerDistance;
    private int barycenterRounds = 1;
    private boolean balanced = true;
    private EdgeList nodeSizes;
    private ElementList nodeOrder;
    private boolean portOptimization = true;
    private NodeSize nodeLayout;
    private boolean flipped = true;

    public HierarchicLayouter() {
        setOrientationEnabled(false);
        setLabelingEnabled(false);

        setLayerLayout(new LayerLayout());
        setSelfLoopsEnabled(true);

        nodeLayout = new NodeSize();

        setLayerDistance(25);
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setRanker(Ranker aRanker) {
        ranker = aRanker;
    }

    public NodeSize getNodeLayout() {
        return nodeLayout;
    }

    public void setNodeLayout(NodeSize nodeLayout) {
        this.nodeLayout = nodeLayout;
    }

    /**
     * Sets the distance between two successive layers.
     * @param dist the layer distance
     */
    public void setLayerDistance(int dist) {
        layerDistance = dist;
    }

    /**
     * Returns the distance between two successive layers.
     * @return the distance between two successive layers
     */
    public int getLayerDistance() {
        return layerDistance;
    }

    /**
     * Sets the desired number of barycenter rounds that are performed by the algorithm.
     * @param rounds the number of barycenter rounds
     */
    public void setBarycenterRounds(int rounds) {
        barycenterRounds = rounds;
    }

    /**
     * Returns the desired number of barycenter rounds that are performed by the algorithm.
     * @return the desired number of barycenter rounds
     */
    public int getBarycenterRounds() {
        return barycenterRounds;
    }

    /**
     * Sets whether nodes should be balanced.
     * @param balanced if nodes should be balanced
     */
    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    /**
     * Returns whether nodes should be balanced.
     * @return whether nodes should be balanced
     */
    public boolean isBalanced() {
        return balanced;
    }

    /**
     * Sets whether port optimization is used during crossing minimization.
     * @param useCrossingsOptimization state of the option 
     */
    public void setPortOptimization(boolean useCrossingsOptimization) {
        this.portOptimization = useCrossingsOptimization;
    }

    /**
     * Returns whether port optimization is used during crossing minimization.
     * @return the state of the option
     */
    public boolean isPortOptimization() {
        return portOptimization;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void layoutCore(LayoutGraph aGraph) {
        graph = aGraph;
        nodeOrder = new ElementList();
        nodeSizes = new EdgeList();

        // Copies the current nodes and edges
        nodeOrder.addAll(graph.nodes());
        nodeSizes.addAll(graph.edges());

        DataProvider edgeLayoutProvider = graph.getDataProvider(WrappedEdgeLayout.EDGE_DATA_KEY);

        // Gives every edge its own copy of its layout descriptor
        EdgeMap elMap = DataFactory.createEdgeMap();
        EdgeCursor ec = graph.edges();

        while (ec.ok()) {
            Edge e = ec.edge();
            NodeSize el = getEdgeLayout(e);

            if (el != null) {
                // Each edge gets a copy, so the widths and heights raised during splitting change
                // only the copy. The caller's descriptors stay untouched, and the caller's
                // provider is put back at the end.
                elMap.set(e, el.copy());
            }

            ec.next();
        }
        
        // This replaces the caller's provider for the whole run. Later getEdgeLayout calls read
        // this map instead.
        graph.addDataProvider(WrappedEdgeLayout.EDGE_DATA_KEY, elMap);

        // Collects the port constraints of every edge as sorted lists
        EdgeMap pcMap = graph.createEdgeMap();
        DataProvider pc = graph.getDataProvider(DataKeys.PORT_CONSTRAINT_KEY);

        // Port constraints are defined
        if (pc != null) {
        	for (EdgeCursor ecc = aGraph.edges(); ecc.ok(); ecc.next()) {
                Edge e = ecc.edge();
                PortConstraint[] edgePC = (PortConstraint[]) pc.get(e);

                if (edgePC != null) {
                    // This copies into a new list, so sorting does not reorder the caller's array.
                    ArrayList al = toList(edgePC);

                    // Sorts the constraints by their type
                    NumberUtil.sort(al, new EdgeTypeComparator());
                    pcMap.set(e, al);
                }
            }
        }

        // Falls back to the default ranker
        if (ranker == null) {
            // A ranker created here is cleared at the end of the run, so the next run creates a
            // fresh one. A ranker passed to setRanker is also cleared, so it serves one run only.
            ranker = RankerFactory.create(graph);
        }

        // Group handling
        DataProvider groups = graph.getDataProvider(GroupingKeys.SIZE_KEY);

        if (groups != null) {
            GroupHelper gh = new GroupHelper(graph);

            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                NodeInfo ni = ranker.getRankNode(n);

                // Only nodes the ranker marks as groups and the helper confirms are resized. A
                // group size can only enlarge a node, never shrink it.
                if (ni != null && ni.isGroup()) {
            		if (gh.isGroupNode(n)) {
            			Size s = (Size) groups.get(n);
            			Size sz = graph.getSize(n);

            			if (s != null) {
            				// Example: a 30x80 node with a 50x40 group size becomes 50x80.
            				graph.setSize(n, Math.max(sz.width, s.width), Math.max(sz.height, s.height));
            			}
            		}
            	}
            }

            gh.dispose();            
        }

        // Builds the layered graph
        layeredGraph = new LayeredGraph(graph, ranker);

        for (EdgeCursor ec2 = layeredGraph.getGraph().edges(); ec2.ok(); ec2.next()) {
            layeredGraph.addEdge(ec2.edge());
        }

        // Splits edges between nested rank nodes
        reverseCyclicEdges(pcMap, elMap);

        for (EdgeCursor ec2 = LayerOrdering.compute(layeredGraph.getGraph(), layeredGraph.getLayers()).edges(); ec2.ok(); ec2.next()) {
            Edge e = ec2.edge();
            layeredGraph.reverseEdge(e);
        }

        // Adjusts the layering to the port constraints and edge layouts
        LayerAdjuster.adjust(layeredGraph, pcMap, elMap);

        // Creates pipeline
        HierarchicPipeline pipeline = new HierarchicPipeline();
        pipeline.setLayerDistance(layerDistance);

        pipeline.setNodeLayout(nodeLayout);
        pipeline.setCompactionEnabled(false);
        pipeline.setLayeredGraph(layeredGraph);

        CrossingMinimizer bc = new CrossingMinimizer(layeredGraph, nodeSizes);
        bc.setBarycenterRounds(barycenterRounds);
        bc.setPortOptimization(portOptimization);
        bc.setBalanced(balanced);

        pipeline.setCrossingMinimizer(bc);
        pipeline.setStraighteningEnabled(false);
        pipeline.setEdgeOrderStage(new EdgeOrderStage(layeredGraph, nodeSizes));

        PortPlacer pp = new PortPlacer();
        pp.setRanker(ranker);
        pp.setLayeredGraph(layeredGraph);
        pipeline.setPortPlacer(pp);

        // Label placement depends on the flipped state; spacing is registered as a constant
        LabelPlacer palp = new LabelPlacer();
        palp.setAlignment(flipped ? 1 : 3);
        // Every element gets the same spacing of 5 here, replacing any spacing provider already
        // set.
        graph.addDataProvider(SupportKeys.SPACING_KEY, ArrayUtil.constant(new Integer(5)));

        pipeline.setLabelPlacer(palp);
        pipeline.setLabelsEnabled(graph.getDataProvider(DataKeys.LABEL_KEY) != null);
        pipeline.setPortConstraintsEnabled(graph.getDataProvider(DataKeys.PORT_CONSTRAINT_KEY) != null);
        pipeline.setEdgeBendCollector(new EdgeBendCollector(pcMap));
        pipeline.setBendReductionEnabled(false);
        pipeline.setPostProcessingEnabled(false);
        pipeline.applyLayout(graph);

        // Removes the nodes inserted for split edges
        removeBendNodes();

        layeredGraph.cleanUp();

        // Applies orthogonal port layouter
        new OrthogonalPortLayouter().applyLayout(graph);

        // Restores the original edge layout provider
        if (edgeLayoutProvider != null) {
        	graph.addDataProvider(WrappedEdgeLayout.EDGE_DATA_KEY, edgeLayoutProvider);
        } else {
        	graph.removeDataProvider(WrappedEdgeLayout.EDGE_DATA_KEY);
        }

        // All per-run state is cleared so the instance can be reused. Because of this, the
        // layouter cannot run two layouts at once.
        ranker = null;
        layeredGraph = null;
        graph = null;
        nodeSizes = null;
        nodeOrder = null;
    }

    private static ArrayList toList(Object[] aPorts) {
        ArrayList al = new ArrayList(aPorts.length);

        for (int i = 0; i < aPorts.length; i++) {
        	al.add(aPorts[i]);
        }

        return al;
    }

    /**
     * Removes, for every edge that was split, the node between the split edges.
     */
    void removeBendNodes() {
        for (EdgeCursor ec2 = graph.edges(); ec2.ok(); ec2.next()) {
            Edge e = ec2.edge();
            EdgeList el2 = layeredGraph.getSplitEdges(e);

            if (el2 != null) {
                graph.removeNode(el2.first().target());
            }
        }
    }

    /**
     * Walks the edges backwards and splits every edge whose end rank nodes
     * are nested into two edges joined by a new node.
     */
    private void reverseCyclicEdges(EdgeMap pcMap, EdgeMap elMap) {
        // When the source's rank node is the common ancestor, the source contains the target. The
        // inserted node then goes under the source's parent, outside that nesting.
        EdgeCursor ec = graph.edges();
        ec.toLast();

        while (ec.ok()) {
            Edge e = ec.edge();

            // Self-loops are skipped
            if (e.source() != e.target()) {
                RankNode n0 = ranker.getRankNode(e.source());
                RankNode n1 = ranker.getRankNode(e.target());
                RankNode t = (RankNode) RankingUtil.lowestCommonAncestor(n0, n1);

                // A zero-size node is placed between the two halves so that each half joins nodes
                // that are not nested.
                if (t == n0) {
                    RankNode n = (RankNode) n0.getParent();
                    Node b = graph.createNode();
                    graph.setSize(b, 0.0, 0.0);

                    // Registers the new node under the source's parent
                    n.addChild(ranker.createRankNode(n, b));

                    Edge ne1 = graph.createEdge(e.source(), b);
                    Edge ne2 = graph.createEdge(b, e.target());
                    EdgeList el2 = new EdgeList();
                    el2.add(ne1);
                    el2.add(ne2);
            
                    partitionEdgeBends(e, el2,  pcMap, false);
                    propagateEdgeLayout(e, el2, elMap);

                    // Records the split edges in the layered graph
                    layeredGraph.setSplitEdges(e, el2);
                    // The original edge is removed only after its constraints and layout have
                    // moved to the halves, since both are looked up by this edge.
                    graph.removeEdge(e);
                } else if (t == n1) {
                    // This is the mirror case, where the target contains the source. The new node
                    // goes under the target's parent.
                    RankNode n = (RankNode) n1.getParent();
                    Node b = graph.createNode();
                    graph.setSize(b, 0.0, 0.0);

                    // Registers the new node under the target's parent
                    n.addChild(ranker.createRankNode(n, b));

                    Edge ne1 = graph.createEdge(e.source(), b);
                    Edge ne2 = graph.createEdge(b, e.target());
                    EdgeList el2 = new EdgeList();
                    el2.add(ne1);
                    el2.add(ne2);
    
                    partitionEdgeBends(e, el2,  pcMap, false);
                    propagateEdgeLayout(e, el2, elMap);

                    // Records the split edges in the layered graph
                    layeredGraph.setSplitEdges(e, el2);
                    graph.removeEdge(e);
                }
            }
            
            ec.prev();
        }
    }

    /**
     * Distributes the port constraints of an edge onto the first and the last
     * edge of its split.
     */
	private void partitionEdgeBends(
		Edge aEdge,
		EdgeList aSplit,
		EdgeMap pcMap,
		boolean isReversed) {
			
        ArrayList pcons = (ArrayList) pcMap.get(aEdge);

        // An edge with no constraints leaves the halves without map entries.
        if ((pcons != null) && !pcons.isEmpty()) {
            ArrayList pc1 = new ArrayList();
            ArrayList pc2 = new ArrayList();

            for (Iterator it = pcons.iterator(); it.hasNext();) {
                PortConstraint p = (PortConstraint) it.next();
                // When not reversed, type 2 constraints go to the last edge and every other type
                // goes to the first. When reversed, type 1 goes to the first edge and every other
                // type goes to the last.
                int t = p.getFlags() & 7;

                if (isReversed) {
                    if (t == 1) {
                        pc1.add(p);
                    } else {
                        pc2.add(p);
                    }
                } else {
                    if (t == 2) {
                        pc2.add(p);
                    } else {
                        pc1.add(p);
                    }
                }
            }

            // Only the first and last edges of the split receive constraints. A middle edge, if
            // any, gets none.
            pcMap.set(aSplit.first(), pc1);
            pcMap.set(aSplit.last(), pc2);
        }
    }

    /**
     * Returns the layout descriptor of the given edge, or the default one.
     */
    private NodeSize getEdgeLayout(Edge e) {
    	DataProvider elp = graph.getDataProvider(WrappedEdgeLayout.EDGE_DATA_KEY);

    	// This falls back to the shared nodeLayout, which the constructor creates. Callers must
    	// copy it before changing it.
    	if (elp != null && elp.get(e) != null) {
    		return (NodeSize) elp.get(e);
    	} else {
    		return nodeLayout;
    	}
    }

    /**
     * Propagates the layout descriptor of an edge onto the edges of its split.
     */
	private void propagateEdgeLayout(
		Edge aEdge,
		EdgeList aSplit,
		EdgeMap elMap) {
			
        NodeSize el = (NodeSize) elMap.get(aEdge);

        if (el != null) {
            int i = 0;

            for (EdgeCursor lc = aSplit.edges(); lc.ok(); lc.next(), i++) {
                Edge e2 = lc.edge();
                NodeSize el2 = (NodeSize) elMap.get(e2);

                if (el2 != null) {
                    // An existing descriptor only grows. It takes the larger depth on every half,
                    // the larger width only on the first half, and the larger height only on the
                    // last half.
                    el2.setDepth(Math.max(el2.getDepth(), el.getDepth()));

                    if (i == 0) {
                        el2.setWidth(Math.max(el2.getWidth(), el.getWidth()));
                    }

                    if (i == (aSplit.size() - 1)) {
                        el2.setHeight(Math.max(el2.getHeight(), el.getHeight()));
                    }
                } else {
                    // A new descriptor keeps its width only on the first edge and its height only
                    // on the last. Example: with two halves, the first has height 0 and the second
                    // has width 0.
                    el2 = el.copy();

                    if (i > 0) {
                        el2.setWidth(0.0);
                    }

                    if (i < (aSplit.size() - 1)) {
                        el2.setHeight(0.0);
                    }

                    elMap.set(e2, el2);
                }
            }
        }
    }

    /**
     * Displays nodes and their outgoing edges for debugging purposes
     * 
     * @param _pContext the context whose graph is printed
     */
    protected void printOutEdges(Settings _pContext) {
        for (NodeCursor lc1 = _pContext.getGraph().nodes(); lc1.ok(); lc1.next()) {
            Node n = lc1.node();
            System.out.println("\nNode [" + n + "]: ");
            System.out.println("Outedges: ");

            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                System.out.println("\t" + e);
            }
        }
    }

    /**
     * Displays faces for debugging purposes
     * 
     * @param _pContext the context whose faces are printed
     */
    protected void printFaces(Settings _pContext) {
        System.out.println("\nFaces: \n------");

        for (FaceCursor fc = _pContext.faces(); fc.ok(); fc.next()) {
            System.out.println(fc.face());
        }
    }
}
