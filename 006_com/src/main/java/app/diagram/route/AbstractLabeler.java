package app.diagram.route;

import graph.centrality.GraphPartitions;
import app.geom.Box2;
import app.geom.BoxSweep;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.layout.Anchor;
import app.layout.LabelLayoutInfo;
import app.layout.LayoutGraph;
import app.layout.Measure;
import app.layout.Node2;
import app.layout.NodeLabel2;
import app.layout.align.GroupHelper;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.Console2;
import graph.transform.DataFactory;
import graph.transform.ListenerList;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a conflict graph with one node per label candidate. Subclasses pick at most one candidate
 * per operation in chooseLabels, and commitLabels commits them.
 */
public abstract class AbstractLabeler extends LabelPlacementSolver {
    /**
     * Type of label placement.
     */
    public static final byte MODE_BASIC = 0;
    public static final byte MODE_FAST = 1;
    public static final byte MODE_BALANCED = 2;
    public static final byte MODE_DETAILED = 3;
    public static final byte MODE_FIXED = 4;
    EdgeMap edgeCosts;
    /**
     * Rows are indexed by mode (BASIC, FAST, BALANCED, DETAILED) and columns by the COST_
     * constants. There is no row for MODE_FIXED (4); the lookups here happen only outside that
     * mode.
     */
    private static final double[][] WEIGHT_TABLE = {
            {5, 1, 1, 8, 3, 5, 2},
            {5, 1, 1, 1, 1, 1, 1}, /* FAST */
            {1, 1, 1, 8, 3, 1, 1}, /* BALANCED */
            {1, 5, 1, 1, 1, 1, 0}};
    /**
     * Column indices into WEIGHT_TABLE.
     */
    private static final byte COST_SCALE = 0,
    COST_OVERLAP = 1, COST_RANGE = 2, COST_FLOOR = 3, COST_LABEL = 4,
    COST_DENSITY = 5,
    COST_ORIENT = 6;

    //////////////////////////////////////////////////////////////////////////////////////
    // Fields
    // (options)
    private byte mode = MODE_BASIC;
    private boolean useGroups = true;
    private GroupHelper labelConstraints = null;
    private double ratio = 0.1;

    ///////////////////////////////////////////////////////////////////////////////////////
    // query
    public double getRatio() {
        return ratio;
    }

    /**
     * Values outside [0, 1] are clamped and the method returns. If LabelPlacementSolver.flag is
     * set, execution continues and x is stored unclamped.
     */
    public void setRatio(double x) {
        if (x > 1) {
            ratio = 1;
            if (!LabelPlacementSolver.flag)
                 return;
        }
        if (x < 0) {
            ratio = 0;
            if (!LabelPlacementSolver.flag)
                 return;
        }
        ratio = x;
    }

    /**
     * Get the current configured mode for the algorithm, one of the
     * MODE_ constants.
     * @return the mode for the labeler.
     */
    public byte getMode() {
        return mode;
    }

    /**
     * This method is used to change the running mode of the 
     * labeling algorithm. In MODE_FIXED the operations are not
     * split into independent groups.
     * @param m the new mode of the algorithm.
     */
    public void setMode(byte m) {
        // MODE_FIXED turns grouping off and returns. If LabelPlacementSolver.flag is set,
        // execution falls through and grouping is turned back on.
        mode = m;

        if (m == MODE_FIXED) {
            useGroups = false;
            if (!LabelPlacementSolver.flag)
                 return;
        }

        useGroups = true;
    }

    // label placement
    void placeLabels(LayoutGraph graph, RouteOperation[] ops) {
        this.graph = graph;
        labelToNode = new HashMap();
        // Created before the try block so that the finally block can always dispose it.
        labelConstraints = new GroupHelper(graph);

        // store modes
        Measure oldPlacementModel = getBlendModel();
        // Saved here so that the finally block restores it even if labeling throws.
        boolean oldCheckEdges = checkEdges;

        try {
            // temporarily change the blend model
            if (mode != MODE_FIXED)
                setBlendModel(createSolverOptions(ops));

            // phase 1: setup
            setup(ops);

            if (useGroups) {
                RouteSet[] sets = partitionGroups(ops);

                // label each group on its own
                for (int i = 0; i < sets.length; ++i) {
                    sets[i].refreshRoutes();
                    // Runs before getRoutes, because chooseLabels and commitLabels index the
                    // returned array with nodeGroup values.
                    sets[i].assignIndices();

                    RouteOperation[] chunkOps = sets[i].getRoutes();

                    commitLabels(chunkOps, chooseLabels(chunkOps));
                }
            } else
                commitLabels(ops, chooseLabels(ops));

            // Reached only on success. After an exception the conflict graph and graph reference
            // stay set.
            workGraph.dispose();
            this.graph = null;

        } finally {
            // restore modes

            setBlendModel(oldPlacementModel);
            checkEdges = oldCheckEdges;

            // drop reference
            labelConstraints.dispose();
        }
    }

    // label placement
    void configureSolver(LayoutGraph graph, DataProvider ops, int numElems) {
        LabelPlacer placer = new LabelPlacer();
        // The grid size follows the object count: above 5000 it is 20, above 1000 it is 10,
        // otherwise 5. Example: 800 nodes, 300 edges and 50 labels give 1150, so the size is 10.
        int objectCount = graph.nodeCount() + graph.edgeCount() + numElems;

        if (objectCount > 5000) {
            placer.setGridSize(20);
        } else if (objectCount > 1000)
            placer.setGridSize(10);
        else
            placer.setGridSize(5);
        placer.setMaxDistance(35);
        placer.setLabelMargin(5);
        placer.setUsePriority(true);
        placer.setAvoidOverlap(true);
        // Keep-clear is on only in MODE_BASIC and MODE_FIXED.
        placer.setKeepClear((mode == AbstractLabeler.MODE_BASIC)
                || (mode == AbstractLabeler.MODE_FIXED));
        placer.placeLabels(graph, ops);
    }

    void setup(RouteOperation[] ops) {
        // produce a new graph
        workGraph = new Graph();
        // The maps must exist before indexLabels fills them and createEdges reads them.
        edgeCosts = workGraph.newEdgeMap();
        labelOf = workGraph.newTypedStore();
        nodeGroup = workGraph.newTypedStore();

        // one node per label candidate
        indexLabels(ops);

        // insert the conflict edges
        createEdges();
    }

    private RouteSet[] partitionGroups(RouteOperation[] ops) {
        // marks the extra root nodes, one for each operation
        TypedStore root = workGraph.newTypedStore();

        // One extra root per operation. Tying every candidate to its operation's root puts all
        // candidates of one operation into one component, so no operation is split across chunks.
        Node3[] chunkRoots = new Node3[ops.length];

        for (int i = 0; i < ops.length; ++i) {
            chunkRoots[i] = workGraph.newNode();
            root.setBoolean(chunkRoots[i], true);
        }

        // link every candidate to the root of its operation
        for (NodeCursor nc = workGraph.nodes(); nc.hasCurrent(); nc.advance()) {
            Node3 n = (Node3) nc.current();
            if (root.getBoolean(n))
                 continue;

            workGraph.addToGroup(chunkRoots[nodeGroup.getInt(n)], n);
        }

        // compute the connected components of the graph
        TypedStore partition = DataFactory
                .wrap(new int[workGraph.nodeCount()]);

        // The partition store is indexed by node index and includes the root nodes.
        int chunkCount = GraphPartitions.labelComponents(workGraph, partition);
        RouteSet[] chunks = new RouteSet[chunkCount];

        for (int i = 0; i < chunkCount; ++i)
            chunks[i] = new RouteSet(this);

        int[] chunksOfSymbols = new int[ops.length];

        for (NodeCursor nc = workGraph.nodes(); nc.hasCurrent(); nc.advance()) {
            Node3 node = (Node3) nc.current();
            if (root.getBoolean(node))
                 continue;

            int chunk = partition.getInt(node); // get partition...

            // An operation without candidates keeps the default 0 and goes into chunk 0. Its lone
            // root forms a component that receives no nodes.
            chunksOfSymbols[nodeGroup.getInt(node)] = chunk;
            chunks[chunk].addNode(node);

            EdgeCursor iec = node.inEdges();

            for (; iec.hasCurrent(); iec.advance()) {
                Edge e = (Edge) iec.current();
                // Scanning only in-edges adds each edge once, at its target.
                if (partition.getInt(e.target()) == chunk)
                     chunks[chunk].addEdge(e);
            }
        }

        // The root marks are released and the roots removed, so only candidate nodes remain when
        // chooseLabels runs.
        workGraph.release(root);

        // put operations into chunks
        for (int i = 0; i < ops.length; ++i)
            chunks[chunksOfSymbols[i]].addRoute(ops[i]);

        // remove the extra root nodes again
        for (int i = 0; i < chunkRoots.length; ++i)
            workGraph.removeNode(chunkRoots[i]);

        return chunks;
    }

    abstract ElementList /* of nodes */ chooseLabels(RouteOperation[] ops);

    void commitLabels(RouteOperation[] ops, ElementList best) {
        // commit the chosen candidates
        for (NodeCursor nc = best.cursor(); nc.hasCurrent(); nc.advance()) {
            RouteOperation op = ((RouteOperation) ops[nodeGroup.getInt((Node3) nc
                    .current())]);

            Node2 lbl = (Node2) labelOf.getObject((Node3) nc.current());
            lbl.commit();
            // Marking the operation done keeps the loop below from running it again.
            op.setDone(true);
        }
        // run the operations that got no candidate
        for (int i = 0; i < ops.length; ++i)
            if (!ops[i].isDone())
                 ops[i].run();
    }

    void indexLabels(RouteOperation[] ops) {
        for (int group = 0; group < ops.length; ++group) {
            // An operation with a null result gets no candidate nodes and is run later by
            // commitLabels.
            ChainList grouped = ops[group].getResult();
            if (grouped == null) {
                continue;
            }
            for (Cursor2 c = grouped.newCursor(); c.hasCurrent(); c.advance()) {
                Node2 lbl = (Node2) c.current();
                // Node order follows operation order, then the order of each operation's
                // candidates.
                Node3 node = workGraph.newNode();
                labelOf.setObject(node, lbl);
                labelToNode.put(lbl, node);
                nodeGroup.setInt(node, group);
            }
        }
    }

    /**
     * Map from the labels to the nodes of the conflict graph.
     */
    protected Map labelToNode; // label->node
    /**
     * A TypedStore mapping conflict graph nodes to their labels.
     */
    protected TypedStore labelOf; // node->label
    /**
     * A TypedStore mapping conflict graph nodes to operation indices. 
     */
    protected TypedStore nodeGroup; // node->operation index
    /**
     * The layout graph holding the informations about the nodes and labels
     * that should be placed.
     */
    protected LayoutGraph graph;
    /**
     * The conflict graph. It is generated internally based on the
     * labels.
     */
    protected Graph workGraph; // conflict graph

    /**
     * Creates the edges of the conflict graph and logs the time used.
     */
    protected void createEdges() {
        ListenerList lc = new ListenerList();

        Console2.log(this, "create edges in conflict graph");
        buildCandidates(graph);

        Console2.log(this, "Time: " + lc.toString());
    }

    /**
     * Build a TypedStore storing the slacks of the labels contained in workGraph,
     * i.e. their measure minus their offset.
     * @return a map from nodes corresponding to labels to numbers reflecting the
     * slacks of the placed labels (positions).
     */
    protected TypedStore computeSlack() {
        TypedStore c = workGraph.newTypedStore();

        for (NodeCursor nc = workGraph.nodes(); nc.hasCurrent(); nc.advance()) {
            Node3 node = (Node3) nc.current();
            Node2 nl = (Node2) labelOf.getObject(node);

            // Slack is the measure minus the offset. Example: measure 7 and offset 2 give 5.
            c.setDouble(node, measure(nl) - nl.getOffset());

        }
        return c;
    }

    /**
     * Collects the node outlines, the edge segments and the label candidates
     * of the given graph and lets them be checked against each other.
     * @param origGraph the graph whose elements are collected.
     */
    private void buildCandidates(LayoutGraph origGraph) {

        // collect all relevant graphic items of origGraph - nodes, edge segments, labels...
        ChainList allElements = new ChainList();
        NodeCursor nc = origGraph.nodes();

        while (nc.hasCurrent()) {
            Node3 node = (Node3) nc.current();
            allElements.add(new LabelItem(node, origGraph.outlineOf(node),
                    LabelItem.KIND_NODE));
            nc.advance();
        } // add all node outlines
        for (EdgeCursor ec = origGraph.edges(); ec.hasCurrent(); ec
                .advance()) {
            Edge ce = (Edge) ec.current();
            // add all segments between the bends
            Cursor2 jgcr = origGraph.bendsOf(ce).cursor();
            Point2 pStart = (Point2) jgcr.current();
            for (jgcr.advance(); jgcr.hasCurrent(); jgcr.advance()) {
                Point2 p1 = (Point2) jgcr.current();

                allElements.add(new LabelItem(ce, new LineSegment(
                        pStart, p1), LabelItem.KIND_EDGE));
                pStart = p1;
            }
        }
        // add the label candidates with their owners
        for (nc = workGraph.nodes(); nc.hasCurrent(); nc.advance()) {
            Node2 n = (Node2) labelOf.getObject((Node3) nc.current());
            Anchor anchor = n.getAnchor();

            if (anchor instanceof LabelLayoutInfo) {
                Edge anEdge = origGraph.edgeOf(((LabelLayoutInfo) anchor));

                allElements.add(new LabelItem(anEdge, n,
                        LabelItem.KIND_LABEL));
            }
            else if (anchor instanceof NodeLabel2) {
                Node3 anchorNode = origGraph.nodeOf(((NodeLabel2) anchor));

                allElements.add(new LabelItem(anchorNode, n,
                        LabelItem.KIND_LABEL));
            }
            else
                allElements.add(new LabelItem(null, n, LabelItem.KIND_LABEL));
        }
        BoxSweep.traverse(allElements, new ConnectionMerger(this));
    }

    double getPenaltyWeight() {
        // Every row holds 1 in this column.
        return WEIGHT_TABLE[mode][COST_RANGE];
    }

    //
    // Auxiliary methods.
    /**
     * Creates the placement scorer for the given operations, weighted
     * according to the current mode.
     * @param ops the operations containing the candidate
     * positions of the labels.
     * @return a measure object for the label positions.
     */
    Measure createSolverOptions(RouteOperation[] ops) {
        PlacementScorer model = new PlacementScorer(ops, graph);

        // set weights...
        model.setWeightOcclusion(WEIGHT_TABLE[mode][COST_SCALE]);
        model.setWeightSpacing(WEIGHT_TABLE[mode][COST_OVERLAP]);
        model.setWeightGroupSize(WEIGHT_TABLE[mode][COST_LABEL]);
        model.setWeightDensity(WEIGHT_TABLE[mode][COST_FLOOR]);
        model.setWeightOffset(WEIGHT_TABLE[mode][COST_DENSITY]);
        model.setWeightCoverage(WEIGHT_TABLE[mode][COST_ORIENT]);
        // The blend model and ratio apply only when checkEdges is set.
        if (checkEdges) {
            model.setBlendModel(getBlendModel());
            model.setBlend(ratio);
        }
        return model;
    }

    /**
     * Stores the overlap ratio of two label candidates as the cost of
     * the conflict edge between them (not in MODE_FIXED).
     * @param n1 the first label candidate.
     * @param n2 the second label candidate.
     * @param e the conflict edge between the two candidates.
     */
    protected void addEdgeCost(Node2 n1, Node2 n2, Edge e) {
        // In MODE_FIXED conflict edges get no cost, and chooseLabels in that mode never reads
        // edgeCosts.
        if (mode != MODE_FIXED)
            {
            double o = OverlapMeasure.overlapRatio(n1.getOutline(), n2.getOutline());

            edgeCosts.setDouble(e, o);
        }
    }

    /**
     * Records the occupancy of a node by a label candidate in the placement
     * scorer, unless the mode is MODE_FIXED or the node is grouped.
     * @param n the label candidate.
     * @param n2 the node.
     * @param r1 the bounds of the node.
     */
    protected void addLabelCost(Node2 n, Node3 n2, Box2 r1) {
        if (mode != AbstractLabeler.MODE_FIXED) {
            // Grouped nodes add no occupancy, just as PlacementChecker may excuse labels inside
            // grouped nodes.
            if ((labelConstraints != null)
                    && labelConstraints.isGrouped(n2))
                return;
            if (Outline.nearlyEquals(n.getOutline(), r1, 0.001)) {
                // The cast relies on placeLabels having set a PlacementScorer as the blend model,
                // which happens only outside MODE_FIXED.
                PlacementScorer m = (PlacementScorer) getBlendModel();
                m.addOccupancy(n, n2, r1);
            }
        }
    }

    /**
     * Records the spacing between a label candidate and an edge segment in
     * the placement scorer, unless the mode is MODE_FIXED.
     * @param n the label candidate.
     * @param e the edge.
     * @param le the segment of the edge.
     */
    protected void addEdgeBoundsCost(Node2 n, Edge e, LineSegment le) {
        if (mode != MODE_FIXED)
            if (Outline.nearlyEquals(n.getOutline(), le, 0.001)) {
                PlacementScorer m = (PlacementScorer) getBlendModel();
                // Spacing is recorded only when the candidate's outline touches the segment within
                // 0.001.
                m.addSpacing(n, e, le);
            }
    }
}
