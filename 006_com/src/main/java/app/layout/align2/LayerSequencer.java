package app.layout.align2;

import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.layout.PortConstraintKeys;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.DepthFirstSearch;
import graph.centrality.Nodes;
import graph.transform.DataFactory;
import graph.transform.NumberUtil;
import graph.transform.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders the nodes within each layer so that the number of edge crossings between neighbouring layers gets small.
 */
public class LayerSequencer implements LayerComparator
{
    /**
     * Layer index of each node, read with getInt; resetLayers picks the traversal start from it
     * and layerDistance subtracts two of its values.
     */
    private TypedStore layerMap;
    /**
     * Per node index, the cell last appended for that node to an open list by countNodeCrossings;
     * it marks how far the scan must go when the node is reached, and is reset to null once the
     * node closes its entries.
     */
    private ListCell[] nodeCells;
    /**
     * Index of each node within its own layer, by node index. Sorting, swapping and grouping steps
     * update it together with the layer lists; copyOrder, saveOrder and restoreOrder snapshot it
     * as the stored form of an order.
     */
    int[] positions;
    /**
     * Scratch array of node count length used to permute one layer at a time in sortLayer,
     * applyOrder and randomizePositions; its contents beyond the current layer size are stale.
     */
    private Node3[] nodeBuffer;
    /**
     * Sort key per node index, filled by the sweeps, or with random values on restarts, before a
     * layer is sorted with keyComparator; it has one slot more than there are nodes.
     */
    private float[] keys;
    /**
     * Holds the adjusted neighbour positions of one node while its median is taken; sized in
     * initialize to the largest in- or out-degree plus two, so any single edge list fits.
     */
    private float[] medianBuffer;
    /**
     * Comparator that sortLayer uses for every key-based sort; built in initialize with access to
     * this sequencer.
     */
    private Comparator keyComparator;
    /**
     * Edge comparators handed to sortEdges before the side-aware crossing count; they are only
     * created in computeEdgePriorities once some port constraint data exists, which is also the
     * only case that reaches countCrossingsWithComparators.
     */
    private Comparator orderAByEdge;
    private Comparator orderBByEdge;
    LayoutGraph layout;
    int layerCount;
    /**
     * One list per layer, index 0 first; each cell's info is the Node3 at that place, so list
     * order is the layer order. The array itself is what releaseLayers returns.
     */
    ElementList[] layers;
    private RandomSource random;
    /**
     * Milliseconds allowed from the start time that initialize records; hasTimeLeft compares
     * against it.
     */
    private long timeLimit = 1000L;
    private long startTime;
    /**
     * Lists of entries still waiting for their other end on the upper or on the lower layer while
     * a pair of layers is scanned; both are cleared at the start of each pair.
     */
    private ChainList openUpper;
    private ChainList openLower;
    /**
     * One detached list cell per edge index. An info of null means the edge is not currently open;
     * countPairCrossings sets the info to the edge when it links the cell into an open list and
     * clears it when the edge reaches its other end.
     */
    private ListCell[] edgeCells;
    /**
     * Crossing count of the order returned by the last sequenceLayers call.
     */
    private int bestCrossings;
    /**
     * Selects the key computed in the sweeps: 0 takes barycenterValue, 1 medianValue.
     */
    private byte barycenterMode = 0;
    /**
     * When set, optimize follows the sweeps with rounds of chain straightening for as long as each
     * round lowers the crossing count.
     */
    private boolean sweepImproved = false;
    /**
     * When set, each layer sort is followed by edge re-sorting and adjacent swaps, and each sweep
     * ends with transposeAll.
     */
    private boolean compacting = true;
    private boolean verbose = false;
    private static final boolean DEBUG = false;
    /**
     * Port side code of each edge at its source and at its target, by edge index, using the values
     * of the side constants below; each array is null when the matching port constraint data is
     * absent.
     */
    int[] sourceSide;
    int[] targetSide;
    /**
     * Order number of each strongly constrained edge among the edges on the same side of the same
     * node, counted from 1; edges without a strong constraint keep 0, which the crossing counts
     * treat as unranked.
     */
    int[] sourceRank;
    int[] targetRank;
    /**
     * Side codes written as literals into sourceSide and targetSide. Their numeric order, back
     * below west below none below east, is what the pair counts compare, and code + 2 gives the
     * sideCounts slot, from 0 for back to 3 for east.
     */
    static final int BACK_SIDE = -2;
    static final int WEST_SIDE = -1;
    static final int NO_SIDE = 0;
    static final int EAST_SIDE = 1;
    /**
     * Data provider key; initialize enables grouping exactly when the graph has a provider under
     * it, and getPriorityValue reads node group ids through it, where only Number values count as
     * ids.
     */
    public static final Object GROUP_KEY = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";
    private boolean grouping = false;
    /**
     * For each layer, the ascending ids of groups with at least two nodes in that layer, or null
     * when there is none; clusterLayerGroups works only on these.
     */
    private int[][] sharedGroups;
    /**
     * Group id of each node when that group is shared within the node's layer, otherwise
     * Integer.MIN_VALUE, which inGroup never matches and which marks a node as free to swap and
     * straighten.
     */
    private int[] nodeGroup;
    /**
     * Comparators for out-edge and in-edge lists during sweeps and counts; initialize picks
     * rank-aware ones when the far end of those edges has rank data.
     */
    Comparator outEdgeComparator;
    Comparator inEdgeComparator;
    /**
     * Position-based comparators used to sort edge lists in initialize and, for out-edges, again
     * on traversal restarts in resetLayers.
     */
    private Comparator outPositionComparator;
    private Comparator inPositionComparator;
    /**
     * Accepted values for setBarycenterMode, matching the cases of the key switches in the sweeps.
     */
    public static final byte MODE_BARYCENTER = 0;
    public static final byte MODE_MEDIAN = 1;
    int rounds;
    /**
     * Counts of edges opened so far at the node being scanned by countPairCrossings, indexed by
     * side code + 2; reset at each call.
     */
    final int[] sideCounts = new int[4];
    private static final int IMPROVED = 1;
    private static final int NOT_IMPROVED = -1;
    /**
     * Group count cached by getGroupCount; -1 means not yet computed.
     */
    private int cachedGroupCount = -1;
    /**
     * Upper bound on the restart rounds that sequenceLayers runs after the first optimize.
     */
    private int maxRounds = 40;
    
    public void setCompacting(final boolean compacting) {
        this.compacting = compacting;
    }
    
    public boolean isCompacting() {
        return this.compacting;
    }
    
    /**
     * Any value other than MODE_BARYCENTER or MODE_MEDIAN skips both key computations, so a layer
     * sort then sees the previous key plus the position tie-break.
     */
    public void setBarycenterMode(final byte barycenterMode) {
        this.barycenterMode = barycenterMode;
    }
    
    public byte getBarycenterMode() {
        return this.barycenterMode;
    }
    
    public void setSweepImproved(final boolean sweepImproved) {
        this.sweepImproved = sweepImproved;
    }
    
    public boolean isSweepImproved() {
        return this.sweepImproved;
    }
    
    /**
     * The limit is checked only between sweeps and restart rounds, so a sweep or straightening
     * round that started in time runs to its end.
     */
    public void setTimeLimit(final long timeLimit) {
        this.timeLimit = timeLimit;
    }
    
    /**
     * Returns 0 before the first run, as the field starts unset.
     */
    public int getBestCrossings() {
        return this.bestCrossings;
    }
    
    /**
     * Copies settings only from another LayerSequencer; for any other LayerComparator nothing
     * changes. The grouping flag copied here is overwritten by the next initialize from the
     * graph's data.
     */
    public void copyFrom(final LayerComparator layerComparator) {
        if (layerComparator instanceof LayerSequencer) {
            final LayerSequencer layerSequencer = (LayerSequencer)layerComparator;
            this.setSweepImproved(layerSequencer.isSweepImproved());
            this.setCompacting(layerSequencer.isCompacting());
            this.setGroupingEnabled(layerSequencer.isGroupingEnabled());
            this.setTimeLimit(layerSequencer.getTimeLimit());
            this.setBarycenterMode(layerSequencer.getBarycenterMode());
            this.setSweepImproved(layerSequencer.isSweepImproved());
        }
    }
    
    /**
     * Runs the whole ordering and returns the layers, whose list order matches the best crossing
     * count found, also stored in bestCrossings. The graph's edge lists are left sorted by
     * whichever comparator ran last. The working state is released at the end, so the next call
     * starts again with initialize.
     */
    public ElementList[] sequenceLayers(final LayoutGraph graph, final TypedStore layerMap, final int layerCount) {
        this.initialize(graph, layerMap, layerCount);
        this.rounds = 0;
        // Builds the first order from a traversal over the current edge order, without shuffled
        // keys.
        this.resetLayers(false);
        // Must run after the layers are filled, since it reads group ids layer by layer, and
        // before optimize, whose grouping steps read sharedGroups and nodeGroup.
        this.computePriorities();
        int best = this.optimize();
        if (this.hasTimeLeft() && best > 0) {
            // Snapshot of the first optimized order; each later round that strictly beats best
            // overwrites it, so ties keep the earlier order.
            final int[] order = this.copyOrder();
            for (int round = 0; round < this.maxRounds && best > 0 && this.hasTimeLeft(); ++round) {
                // restart from a new traversal in two of four rounds, from random keys in the others
                if ((round & 0x3) < 2) {
                    this.resetLayers(true);
                }
                else {
                    // Fresh random keys for every node, after which every layer is sorted by them;
                    // sortLayer also rewrites positions to match.
                    for (int i = 0; i < this.keys.length; ++i) {
                        this.keys[i] = this.random.nextFloat();
                    }
                    for (int i = 0; i < this.layers.length; ++i) {
                        this.sortLayer(this.layers[i], this.keyComparator);
                    }
                }
                final int crossings = this.optimize();
                if (crossings < best) {
                    this.saveOrder(order);
                    best = crossings;
                }
            }
            // Puts the best snapshot back into positions and reorders the lists to it, because the
            // last round may have ended on a worse order.
            this.restoreOrder(order);
            this.applyOrder();
        }
        this.bestCrossings = best;
        return this.releaseLayers();
    }
    
    /**
     * Fills nodeGroup and sharedGroups from the group data, only when grouping is on. An id counts
     * as shared in a layer once a second node of that layer carries it. Example: a layer whose
     * nodes carry 3, 5, 3 and a non-number gets sharedGroups {3}; both nodes with 3 get nodeGroup
     * 3, while the node with 5 and the unmarked node get Integer.MIN_VALUE.
     */
    void computePriorities() {
        if (!this.grouping) {
            return;
        }
        this.nodeGroup = new int[this.layout.nodeCount()];
        this.sharedGroups = new int[this.layers.length][];
        // per layer, the sorted ids of the groups that hold at least two nodes
        for (int i = 0; i < this.layers.length; ++i) {
            final Set<Integer> seen = new HashSet<>();
            final Set<Integer> shared = new HashSet<>();
            for (NodeCursor nodeCursor = this.layers[i].nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Object priorityValue = this.getPriorityValue(nodeCursor.node());
                if (priorityValue instanceof Number) {
                    final Integer id = new Integer(((Number)priorityValue).intValue());
                    // seen.add returns false for a repeated id, which is when the id becomes
                    // shared.
                    if (!seen.add(id)) {
                        shared.add(id);
                    }
                }
            }
            if (shared.size() > 0) {
                final List<Integer> list = new ArrayList<>(shared);
                // Arrays.binarySearch in the second pass needs these ids in ascending order.
                NumberUtil.sortList(list, null);
                this.sharedGroups[i] = new int[list.size()];
                for (int k = 0; k < list.size(); ++k) {
                    this.sharedGroups[i][k] = list.get(k);
                }
            }
        }
        for (int i = 0; i < this.layers.length; ++i) {
            for (NodeCursor nodeCursor = this.layers[i].nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node3 node = nodeCursor.node();
                final Object priorityValue = this.getPriorityValue(node);
                // A node keeps its id only if its layer has a shared entry and binarySearch finds
                // the id there, signalled by a result of 0 or more.
                if (priorityValue instanceof Number && this.sharedGroups[i] != null && Arrays.binarySearch(this.sharedGroups[i], ((Number)priorityValue).intValue()) >= 0) {
                    this.nodeGroup[node.index()] = ((Number)priorityValue).intValue();
                }
                else {
                    this.nodeGroup[node.index()] = Integer.MIN_VALUE;
                }
            }
        }
    }
    
    /**
     * Derives port sides and ranks from the source and target port constraint data. Each edge gets
     * a side code from its constraint; only strong constraints also put the edge into a per-node
     * bucket, where edges are sorted by port coordinate and numbered by distinct coordinate, so
     * equal coordinates share a rank. Weak constraints yield a side with rank 0. With neither kind
     * of data all four arrays stay null and the counts and keys ignore ports.
     */
    private void computeEdgePriorities() {
        this.targetSide = null;
        this.sourceSide = null;
        this.targetRank = null;
        this.sourceRank = null;
        final DataProvider sourceConstraints = this.layout.getDataProvider(PortConstraintKeys.sourcePortConstraintKey);
        final DataProvider targetConstraints = this.layout.getDataProvider(PortConstraintKeys.targetPortConstraintKey);
        if (sourceConstraints == null && targetConstraints == null) {
            return;
        }
        // Shared sort buffer; the edge count bounds the size of any bucket, and each bucket is
        // copied into its front before sorting.
        final Edge[] buffer = new Edge[this.layout.edgeCount()];
        final ArrayList<Edge> eastEdges = new ArrayList<>(31);
        final ArrayList<Edge> westEdges = new ArrayList<>(31);
        final ArrayList<Edge> plainEdges = new ArrayList<>(31);
        final ArrayList<Edge> backEdges = new ArrayList<>(31);
        // Both edge comparators exist whenever either kind of constraint is present.
        this.orderAByEdge = new WeightOrder(this);
        this.orderBByEdge = new EdgeOrder(this);
        if (sourceConstraints != null) {
            final BoundsOrder horizontalOrder = new BoundsOrder(this, true, true);
            final BoundsOrder verticalOrder = new BoundsOrder(this, true, false);
            // Indexed by edge index, so sized by edgeArraySize rather than by the edge count.
            this.sourceSide = new int[this.layout.edgeArraySize()];
            this.sourceRank = new int[this.layout.edgeArraySize()];
            for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node3 node = nodeCursor.node();
                eastEdges.clear();
                westEdges.clear();
                plainEdges.clear();
                backEdges.clear();
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    final BooleanData constraint = (BooleanData)sourceConstraints.get(edge);
                    // A missing or weak constraint only sets the side; the edge is not ranked, so
                    // its rank stays 0 from the array's initial value.
                    if (constraint == null || !constraint.isStrong()) {
                        if (constraint == null) {
                            this.sourceSide[edge.index()] = 0;
                        }
                        else if (constraint.isAtEast()) {
                            this.sourceSide[edge.index()] = 1;
                        }
                        else if (constraint.isAtWest()) {
                            this.sourceSide[edge.index()] = -1;
                        }
                        else if (constraint.isAtNorth()) {
                            this.sourceSide[edge.index()] = -2;
                        }
                        else {
                            this.sourceSide[edge.index()] = 0;
                        }
                    }
                    else if (constraint.isAtEast()) {
                        // Strong constraints set the side and collect the edge for ranking; on the
                        // source end a north constraint maps to the back side code.
                        this.sourceSide[edge.index()] = 1;
                        eastEdges.add(edge);
                    }
                    else if (constraint.isAtWest()) {
                        this.sourceSide[edge.index()] = -1;
                        westEdges.add(edge);
                    }
                    else if (constraint.isAtNorth()) {
                        this.sourceSide[edge.index()] = -2;
                        backEdges.add(edge);
                    }
                    else {
                        this.sourceSide[edge.index()] = 0;
                        plainEdges.add(edge);
                    }
                }
                // Ranks are numbered per node and per side, so each bucket starts again at 1.
                if (eastEdges.size() > 0) {
                    eastEdges.toArray(buffer);
                    NumberUtil.sortRange(buffer, 0, eastEdges.size(), verticalOrder);
                    int rank = 0;
                    // Starting below any real coordinate makes the first edge open rank 1.
                    // Example: if the sorted bucket has source y values 10, 10, 20, the walk
                    // assigns ranks 1, 1, 2.
                    double last = -Double.MAX_VALUE;
                    for (int i = 0; i < eastEdges.size(); ++i) {
                        final Edge edge = buffer[i];
                        final double y = this.layout.getSourcePoint(edge).y;
                        if (y != last) {
                            last = y;
                            ++rank;
                        }
                        this.sourceRank[edge.index()] = rank;
                    }
                }
                if (westEdges.size() > 0) {
                    westEdges.toArray(buffer);
                    NumberUtil.sortRange(buffer, 0, westEdges.size(), verticalOrder);
                    int rank = 0;
                    double last = -Double.MAX_VALUE;
                    // West edges are numbered from the end of the sorted bucket, the reverse of
                    // the east edges.
                    for (int i = westEdges.size() - 1; i >= 0; --i) {
                        final Edge edge = buffer[i];
                        final double y = this.layout.getSourcePoint(edge).y;
                        if (y != last) {
                            last = y;
                            ++rank;
                        }
                        this.sourceRank[edge.index()] = rank;
                    }
                }
                // Plain and back buckets are sorted by x instead of y; plain ones are numbered
                // from the end, back ones from the start.
                if (plainEdges.size() > 0) {
                    plainEdges.toArray(buffer);
                    NumberUtil.sortRange(buffer, 0, plainEdges.size(), horizontalOrder);
                    int rank = 0;
                    double last = -Double.MAX_VALUE;
                    for (int i = plainEdges.size() - 1; i >= 0; --i) {
                        final Edge edge = buffer[i];
                        final double x = this.layout.getSourcePoint(edge).x;
                        if (x != last) {
                            last = x;
                            ++rank;
                        }
                        this.sourceRank[edge.index()] = rank;
                    }
                }
                if (backEdges.size() > 0) {
                    backEdges.toArray(buffer);
                    NumberUtil.sortRange(buffer, 0, backEdges.size(), horizontalOrder);
                    int rank = 0;
                    double last = -Double.MAX_VALUE;
                    for (int i = 0; i < backEdges.size(); ++i) {
                        final Edge edge = buffer[i];
                        final double x = this.layout.getSourcePoint(edge).x;
                        if (x != last) {
                            last = x;
                            ++rank;
                        }
                        this.sourceRank[edge.index()] = rank;
                    }
                }
            }
        }
        // Without target data the source arrays built above are kept and targetSide and targetRank
        // stay null.
        if (targetConstraints == null) {
            return;
        }
        final BoundsOrder horizontalOrder = new BoundsOrder(this, false, true);
        final BoundsOrder verticalOrder = new BoundsOrder(this, false, false);
        this.targetSide = new int[this.layout.edgeArraySize()];
        this.targetRank = new int[this.layout.edgeArraySize()];
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            eastEdges.clear();
            westEdges.clear();
            plainEdges.clear();
            backEdges.clear();
            // Mirrors the source pass over in-edges, but the back side code comes from a south
            // constraint.
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                final BooleanData constraint = (BooleanData)targetConstraints.get(edge);
                if (constraint == null || !constraint.isStrong()) {
                    if (constraint == null) {
                        this.targetSide[edge.index()] = 0;
                    }
                    else if (constraint.isAtEast()) {
                        this.targetSide[edge.index()] = 1;
                    }
                    else if (constraint.isAtWest()) {
                        this.targetSide[edge.index()] = -1;
                    }
                    else if (constraint.isAtSouth()) {
                        this.targetSide[edge.index()] = -2;
                    }
                    else {
                        this.targetSide[edge.index()] = 0;
                    }
                }
                else if (constraint.isAtEast()) {
                    this.targetSide[edge.index()] = 1;
                    eastEdges.add(edge);
                }
                else if (constraint.isAtWest()) {
                    this.targetSide[edge.index()] = -1;
                    westEdges.add(edge);
                }
                else if (constraint.isAtSouth()) {
                    this.targetSide[edge.index()] = -2;
                    backEdges.add(edge);
                }
                else {
                    this.targetSide[edge.index()] = 0;
                    plainEdges.add(edge);
                }
            }
            if (eastEdges.size() > 0) {
                eastEdges.toArray(buffer);
                NumberUtil.sortRange(buffer, 0, eastEdges.size(), verticalOrder);
                int rank = 0;
                double last = -Double.MAX_VALUE;
                // At the target end the east bucket is numbered from the end and the west bucket
                // from the start, the reverse of the source end.
                for (int i = eastEdges.size() - 1; i >= 0; --i) {
                    final Edge edge = buffer[i];
                    final double y = this.layout.getTargetPoint(edge).y;
                    if (y != last) {
                        last = y;
                        ++rank;
                    }
                    this.targetRank[edge.index()] = rank;
                }
            }
            if (westEdges.size() > 0) {
                westEdges.toArray(buffer);
                NumberUtil.sortRange(buffer, 0, westEdges.size(), verticalOrder);
                int rank = 0;
                double last = -Double.MAX_VALUE;
                for (int i = 0; i < westEdges.size(); ++i) {
                    final Edge edge = buffer[i];
                    final double y = this.layout.getTargetPoint(edge).y;
                    if (y != last) {
                        last = y;
                        ++rank;
                    }
                    this.targetRank[edge.index()] = rank;
                }
            }
            if (plainEdges.size() > 0) {
                plainEdges.toArray(buffer);
                NumberUtil.sortRange(buffer, 0, plainEdges.size(), horizontalOrder);
                int rank = 0;
                double last = -Double.MAX_VALUE;
                for (int i = plainEdges.size() - 1; i >= 0; --i) {
                    final Edge edge = buffer[i];
                    final double x = this.layout.getTargetPoint(edge).x;
                    if (x != last) {
                        last = x;
                        ++rank;
                    }
                    this.targetRank[edge.index()] = rank;
                }
            }
            if (backEdges.size() > 0) {
                backEdges.toArray(buffer);
                NumberUtil.sortRange(buffer, 0, backEdges.size(), horizontalOrder);
                int rank = 0;
                double last = -Double.MAX_VALUE;
                for (int i = 0; i < backEdges.size(); ++i) {
                    final Edge edge = buffer[i];
                    final double x = this.layout.getTargetPoint(edge).x;
                    if (x != last) {
                        last = x;
                        ++rank;
                    }
                    this.targetRank[edge.index()] = rank;
                }
            }
        }
    }
    
    /**
     * Sets up all per-run state and must precede every other step; the start time taken here means
     * setup counts against the time limit. Arrays indexed by node index are sized by nodeCount,
     * those by edge index by edgeArraySize or edgeCount.
     */
    void initialize(final LayoutGraph layout, final TypedStore layerMap, final int layerCount) {
        this.startTime = System.currentTimeMillis();
        this.layout = layout;
        this.layerMap = layerMap;
        this.openUpper = new ChainList();
        this.openLower = new ChainList();
        this.layerCount = layerCount;
        this.keyComparator = new NodeOrder(this);
        this.random = new RandomSource(666L);
        this.layers = new ElementList[layerCount];
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new ElementList();
        }
        this.positions = new int[this.layout.nodeCount()];
        this.nodeBuffer = new Node3[this.layout.nodeCount()];
        this.keys = new float[this.layout.nodeCount() + 1];
        // The largest in- or out-degree sizes medianBuffer below.
        int maxDegree = 0;
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));
        }
        this.edgeCells = new ListCell[this.layout.edgeCount()];
        // one detached list cell per edge, reused while counting crossings
        final ChainList cellSource = new ChainList();
        for (EdgeCursor edgeCursor = this.layout.edges(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge edge = edgeCursor.edge();
            // addFirst then pop leaves a cell bound to this edge but outside any list; its info is
            // set to null first so countPairCrossings sees the edge as not open.
            final ListCell cell = cellSource.addFirst(edge);
            cell.setInfo(null);
            this.edgeCells[edge.index()] = cell;
            cellSource.pop();
        }
        this.medianBuffer = new float[maxDegree + 2];
        this.nodeCells = new ListCell[this.layout.nodeCount()];
        this.outPositionComparator = new PositionComparator(this.positions, (byte)3);
        this.inPositionComparator = new PositionComparator(this.positions, (byte)4);
        // Grouping follows the graph's data here, overriding any value set through
        // setGroupingEnabled or copyFrom.
        this.grouping = (this.layout.getDataProvider(LayerSequencer.GROUP_KEY) != null);
        // Edge lists are put into position order before ranks are derived.
        this.layout.sortEdges(this.inPositionComparator, this.outPositionComparator);
        this.computeEdgePriorities();
        // In-edges use rank data only when the source ends have it, since their far end is the
        // source; out-edges likewise depend on targetRank.
        if (this.sourceRank == null) {
            this.inEdgeComparator = new PositionComparator(this.positions, (byte)1);
        }
        else {
            this.inEdgeComparator = new RankOrder(this);
        }
        if (this.targetRank == null) {
            this.outEdgeComparator = new PositionComparator(this.positions, (byte)0);
        }
        else {
            this.outEdgeComparator = new PriorityOrder(this);
        }
    }
    
    /**
     * Drops the references to the graph, its data and most scratch state and returns the layer
     * lists; the layers field is null afterwards, so the sequencer needs initialize before further
     * use.
     */
    ElementList[] releaseLayers() {
        this.layerMap = null;
        this.nodeCells = null;
        this.nodeBuffer = null;
        this.keys = null;
        this.medianBuffer = null;
        this.keyComparator = null;
        this.inEdgeComparator = null;
        this.outEdgeComparator = null;
        this.layout = null;
        final ElementList[] result = this.layers;
        this.layers = null;
        this.nodeGroup = null;
        this.openUpper = null;
        this.openLower = null;
        this.orderAByEdge = null;
        this.orderBByEdge = null;
        return result;
    }
    
    /**
     * Inclusive bound: with a limit of 1000 ms, an elapsed time of exactly 1000 ms still counts as
     * time left.
     */
    private boolean hasTimeLeft() {
        return System.currentTimeMillis() - this.startTime <= this.timeLimit;
    }
    
    /**
     * Writes a random int key for every node and then re-sorts all edge lists with the source and
     * target edge comparators built over this sequencer, before resetLayers starts its traversal.
     */
    private void shuffleKeys() {
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            this.keys[nodeCursor.node().index()] = this.random.nextInt();
        }
        this.layout.sortEdges(new EdgeSourceOrder(this), new EdgeTargetOrder(this));
    }
    
    /**
     * Empties every layer and fills the order anew from a depth-first traversal, then numbers
     * positions from the resulting lists. With shuffle set, edge lists are first reordered from
     * random keys, positions are zeroed, and out-edges are sorted by the position comparator.
     */
    void resetLayers(final boolean shuffle) {
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i].clear();
        }
        if (shuffle) {
            this.shuffleKeys();
            Arrays.fill(this.positions, 0);
            this.layout.sortEdges(null, this.outPositionComparator);
        }
        // start the traversal at a node of the lowest layer
        Node3 start = this.layout.firstNode();
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            // Keeps the node with the smallest layer index seen so far and stops at the first node
            // found on layer 0.
            if (this.layerMap.getInt(start) > this.layerMap.getInt(nodeCursor.node())) {
                start = nodeCursor.node();
                if (this.layerMap.getInt(start) == 0) {
                    break;
                }
            }
        }
        // Undirected traversal from the start node; updateIndices then numbers positions from
        // whatever order the lists hold afterwards.
        final DepthFirstSearch search = new Unassigner(this);
        search.setDirectedMode(false);
        search.setLookFurtherMode(true);
        search.start(this.layout, start);
        this.updateIndices();
    }
    
    private void applyComparators() {
        this.layout.sortEdges(this.inEdgeComparator, this.outEdgeComparator);
    }
    
    /**
     * Returns the crossing count of the current order. With both side arrays present it uses the
     * per-edge count; otherwise it sorts edge lists by the working comparators, counts crossings
     * between each pair of neighbouring layers and adds crossings forced by port sides at each
     * node. It re-sorts edge lists, so callers cannot rely on their previous order.
     */
    int countCrossings() {
        if (this.sourceSide != null && this.targetSide != null) {
            return this.countCrossingsWithComparators();
        }
        this.applyComparators();
        int crossings = 0;
        for (int i = 1; i < this.layers.length; ++i) {
            crossings += this.countLayerCrossings(this.layers[i - 1], this.layers[i]);
        }
        // crossings caused by the port sides at each node
        int sideCrossings = 0;
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            if (this.sourceSide != null) {
                int east = 0;
                int other = 0;
                int plain = 0;
                // Walking the out-edges in sorted order, a plain edge adds one crossing per east
                // edge seen before it, and a west or back edge adds one per plain and east edge
                // before it. Example: sides east, plain, west give 1 + 2 = 3.
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    switch (this.sourceSide[edge.index()]) {
                        case -2:
                        case -1:
                            ++other;
                            sideCrossings += plain + east;
                            break;
                        case 0:
                            ++plain;
                            sideCrossings += east;
                            break;
                        case 1:
                            ++east;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (this.targetSide != null) {
                int east = 0;
                int other = 0;
                int plain = 0;
                // Same rule for in-edges with the target side codes.
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    switch (this.targetSide[edge.index()]) {
                        case -2:
                        case -1:
                            ++other;
                            sideCrossings += plain + east;
                            break;
                        case 0:
                            ++plain;
                            sideCrossings += east;
                            break;
                        case 1:
                            ++east;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        crossings += sideCrossings;
        return crossings;
    }
    
    /**
     * Counts crossings between two neighbouring layers in one scan: nodes are visited in the order
     * upper 0, lower 0, upper 1, lower 1 and so on, then the rest of the longer layer. Each node
     * closes the entries waiting for it and opens entries for edges to not yet visited nodes on
     * the other layer. Needs edge lists sorted and positions current.
     */
    private int countLayerCrossings(final ChainList upperLayer, final ChainList lowerLayer) {
        ListCell upper = upperLayer.firstCell();
        ListCell lower = lowerLayer.firstCell();
        this.openUpper.clear();
        this.openLower.clear();
        int crossings = 0;
        while (upper != null && lower != null) {
            crossings = crossings + this.countNodeCrossings((Node3)upper.getInfo(), this.openUpper, this.openLower, true) + this.countNodeCrossings((Node3)lower.getInfo(), this.openLower, this.openUpper, false);
            upper = upper.succ();
            lower = lower.succ();
        }
        while (upper != null) {
            crossings += this.countNodeCrossings((Node3)upper.getInfo(), this.openUpper, this.openLower, true);
            upper = upper.succ();
        }
        while (lower != null) {
            crossings += this.countNodeCrossings((Node3)lower.getInfo(), this.openLower, this.openUpper, false);
            lower = lower.succ();
        }
        return crossings;
    }
    
    /**
     * Handles one node of the layer scan. The open list holds entries for nodes on this node's
     * layer, appended when a neighbour on the other layer was visited; nodeCells[index] is the
     * last such entry, so every entry for this node lies at or before it. Each entry removed here
     * is an edge ending at this node, which crosses every entry left in the other list and every
     * entry still open before it.
     */
    private int countNodeCrossings(final Node3 node, final ChainList open, final ChainList other, final boolean downward) {
        int closed = 0;
        int skipped = 0;
        int skippedSum = 0;
        final int index = node.index();
        final int position = this.positions[index];
        if (this.nodeCells[index] != null) {
            final ListCell stop = this.nodeCells[index].succ();
            ListCell cell = open.firstCell();
            while (cell != stop) {
                if (cell.getInfo() == node) {
                    ++closed;
                    skippedSum += skipped;
                    open.removeCell(cell);
                }
                else {
                    ++skipped;
                }
                cell = cell.succ();
            }
            this.nodeCells[index] = null;
        }
        // Example: open entries A, X, A, Y for this node A with two entries in other: both A
        // entries close, the skipped sum is 0 + 1 = 1, giving 2 * 2 + 1 = 5.
        final int crossings = closed * other.size() + skippedSum;
        // Only edges whose far end is not yet visited are opened. Upper nodes open edges to
        // targets at the same or a later position, lower nodes only to sources strictly later,
        // because at equal positions the upper node is visited first and has already opened that
        // edge.
        if (downward) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final Node3 target = edge.target();
                final int targetIndex = target.index();
                if (this.positions[targetIndex] >= position) {
                    this.nodeCells[targetIndex] = other.addLast(target);
                }
            }
            return crossings;
        }
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            final Node3 source = edge.source();
            final int sourceIndex = source.index();
            if (this.positions[sourceIndex] > position) {
                this.nodeCells[sourceIndex] = other.addLast(source);
            }
        }
        return crossings;
    }
    
    /**
     * Side-aware count used when both ends carry constraint data: sorts edge lists with the two
     * edge comparators and sums the per-edge scan over every pair of neighbouring layers, from the
     * last pair up.
     */
    private int countCrossingsWithComparators() {
        this.layout.sortEdges(this.orderAByEdge, this.orderBByEdge);
        int crossings = 0;
        for (int i = this.layers.length - 1; i > 0; --i) {
            crossings += this.countLayerCrossingsAlt(this.layers[i - 1], this.layers[i]);
        }
        return crossings;
    }
    
    /**
     * Same lockstep walk as countLayerCrossings, but each step handles individual edge cells
     * instead of node entries.
     */
    private int countLayerCrossingsAlt(final ChainList upperLayer, final ChainList lowerLayer) {
        ListCell upper = upperLayer.firstCell();
        ListCell lower = lowerLayer.firstCell();
        this.openUpper.clear();
        this.openLower.clear();
        int crossings = 0;
        while (upper != null && lower != null) {
            crossings = crossings + this.countPairCrossings((Node3)upper.getInfo(), this.openUpper, this.openLower, true) + this.countPairCrossings((Node3)lower.getInfo(), this.openLower, this.openUpper, false);
            upper = upper.succ();
            lower = lower.succ();
        }
        while (upper != null) {
            crossings += this.countPairCrossings((Node3)upper.getInfo(), this.openUpper, this.openLower, true);
            upper = upper.succ();
        }
        while (lower != null) {
            crossings += this.countPairCrossings((Node3)lower.getInfo(), this.openLower, this.openUpper, false);
            lower = lower.succ();
        }
        return crossings;
    }
    
    /**
     * Processes the edges of one node in sorted order. An edge whose cell is not open is opened
     * into the other list and tallied by side in sideCounts. An open edge is closed: a ranked edge
     * counts every entry reached through its predecessor links plus all of other, while an
     * unranked edge counts open edges before it whose end on this layer lies later or whose side
     * code is larger, plus the edges in other except those this node opened on its side.
     */
    private int countPairCrossings(final Node3 node, final ChainList open, final ChainList other, final boolean downward) {
        final int position = this.positions[node.index()];
        this.sideCounts[3] = 0;
        this.sideCounts[2] = 0;
        this.sideCounts[1] = 0;
        this.sideCounts[0] = 0;
        int crossings = 0;
        if (downward) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final int edgeIndex = edge.index();
                final ListCell cell = this.edgeCells[edgeIndex];
                if (cell.getInfo() == null) {
                    // the edge gets opened here and closed at its other end
                    other.addCell(cell);
                    cell.setInfo(edge);
                    this.sideCounts[this.sourceSide[edgeIndex] + 2]++;
                    continue;
                }
                open.removeCell(cell);
                cell.setInfo(null);
                if (this.sourceRank[edgeIndex] > 0) {
                    for (ListCell previous = cell; previous.pred() != null; previous = previous.pred()) {
                        ++crossings;
                    }
                    crossings += other.size();
                    continue;
                }
                final int side = this.sourceSide[edgeIndex];
                for (ListCell previous = cell.pred(); previous != null; previous = previous.pred()) {
                    final Edge openEdge = (Edge)previous.getInfo();
                    if (this.positions[openEdge.source().index()] > position || this.sourceSide[openEdge.index()] > side) {
                        ++crossings;
                    }
                }
                // Example: closing a plain edge while other holds 5 edges, 2 of them opened by
                // this node on the plain side, adds 5 - 2 = 3.
                switch (side) {
                    case -2:
                        crossings += other.size() - this.sideCounts[0];
                        break;
                    case -1:
                        crossings += other.size() - this.sideCounts[1];
                        break;
                    case 0:
                        crossings += other.size() - this.sideCounts[2];
                        break;
                    case 1:
                        crossings += other.size() - this.sideCounts[3];
                        break;
                    default:
                        break;
                }
            }
            return crossings;
        }
        // Upward case: the same steps over in-edges, with target sides and ranks.
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            final int edgeIndex = edge.index();
            final ListCell cell = this.edgeCells[edgeIndex];
            if (cell.getInfo() == null) {
                other.addCell(cell);
                cell.setInfo(edge);
                this.sideCounts[this.targetSide[edgeIndex] + 2]++;
                continue;
            }
            open.removeCell(cell);
            cell.setInfo(null);
            if (this.targetRank[edgeIndex] > 0) {
                for (ListCell previous = cell; previous.pred() != null; previous = previous.pred()) {
                    ++crossings;
                }
                crossings += other.size();
                continue;
            }
            final int side = this.targetSide[edgeIndex];
            for (ListCell previous = cell.pred(); previous != null; previous = previous.pred()) {
                final Edge openEdge = (Edge)previous.getInfo();
                if (this.positions[openEdge.target().index()] > position || this.targetSide[openEdge.index()] > side) {
                    ++crossings;
                }
            }
            switch (side) {
                case -2:
                    crossings += other.size() - this.sideCounts[0];
                    break;
                case -1:
                    crossings += other.size() - this.sideCounts[1];
                    break;
                case 0:
                    crossings += other.size() - this.sideCounts[2];
                    break;
                case 1:
                    crossings += other.size() - this.sideCounts[3];
                    break;
                default:
                    break;
            }
        }
        return crossings;
    }
    
    /**
     * Improves the current order and returns a crossing count. Grouped nodes are clustered first;
     * then downward and upward sweeps alternate, and a sweep that beats the best count so far has
     * its order saved. The loop ends at zero crossings, when time runs out, or after the fourth
     * sweep without improvement; stalls is never reset, so those need not be consecutive. The best
     * order is then restored to positions and lists.
     */
    int optimize() {
        if (this.grouping) {
            this.clusterGroups();
        }
        Nodes.checkInterrupt();
        // Snapshot of the starting order, so a run of sweeps that never improves leaves the order
        // as it was.
        final int[] best = this.copyOrder();
        int crossings = this.countCrossings();
        boolean downward = true;
        int stalls = 0;
        while (stalls < 4 && this.hasTimeLeft() && crossings > 0) {
            final int sweepCrossings = this.sweep(downward);
            if (sweepCrossings < crossings) {
                this.saveOrder(best);
                crossings = sweepCrossings;
            }
            else {
                ++stalls;
            }
            downward = !downward;
        }
        this.restoreOrder(best);
        this.applyOrder();
        // Chain straightening: each round runs a downward and an upward pass and recounts; a round
        // that lowers the count saves its order and allows another round, and the first round that
        // does not ends the loop before the saved order is restored.
        if (this.sweepImproved && crossings > 0) {
            int trend = 1;
            int steps = 0;
            while (trend == 1 && crossings > 0) {
                this.straightenDown();
                this.straightenUp();
                final int chainCrossings = this.countCrossings();
                if (chainCrossings < crossings) {
                    trend = 1;
                    this.saveOrder(best);
                }
                else {
                    trend = -1;
                }
                crossings = chainCrossings;
                ++steps;
            }
            this.restoreOrder(best);
            this.applyOrder();
        }
        return crossings;
    }
    
    /**
     * Lines up chains of nodes with one in- and one out-edge that leave a common root. Three
     * passes: allocate per root one edge list per layer distance, fill those lists from the top
     * layer down, then walk each chain from its end back towards the root and give its nodes
     * positions from the order saved before the walk. applyOrder turns the new positions into list
     * order, and the root map is disposed.
     */
    private void straightenDown() {
        final EdgeMap roots = this.collectOutChains();
        final int[] order = this.copyOrder();
        final ChainList[][] chains = new ChainList[this.layout.nodeCount()][];
        // Walking from the last layer up, the first chain node met for a root is the one in the
        // highest layer index, and its layer distance from the root sizes the root's array, one
        // list per distance.
        for (int i = this.layers.length - 1; i >= 0; --i) {
            for (Cursor2 cursor = this.layers[i].cursor(); cursor.ok(); cursor.next()) {
                final Node3 node = (Node3)cursor.current();
                if (node.inDegree() == 1 && node.outDegree() == 1 && (!this.grouping || this.nodeGroup[node.index()] == Integer.MIN_VALUE)) {
                    final Node3 root = (Node3)roots.get(node.firstOutEdge());
                    if (root != null && chains[root.index()] == null) {
                        final int length = this.layerDistance(node, root);
                        final ChainList[] lists = chains[root.index()] = new ChainList[length + 1];
                        for (int k = lists.length - 1; k >= 0; --k) {
                            lists[k] = new ChainList();
                        }
                    }
                }
            }
        }
        // collect the chain edges per root, one list per layer distance
        for (int i = 0; i < this.layers.length; ++i) {
            for (Cursor2 cursor = this.layers[i].cursor(); cursor.ok(); cursor.next()) {
                final Node3 node = (Node3)cursor.current();
                // A chain node contributes its in-edge at slot distance - 1; the final edge of a
                // chain, entering a node that is not a chain node, is added through the else
                // branch.
                if (node.inDegree() == 1 && node.outDegree() == 1) {
                    final Node3 root = (Node3)roots.get(node.firstOutEdge());
                    if (root != null) {
                        chains[root.index()][this.layerDistance(node, root) - 1].addLast(node.firstInEdge());
                    }
                }
                else {
                    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        final Node3 root = (Node3)roots.get(edge);
                        if (root != null) {
                            chains[root.index()][this.layerDistance(node, root) - 1].addLast(edge);
                        }
                    }
                }
            }
        }
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            if (chains[node.index()] == null) {
                continue;
            }
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final Node3 root = (Node3)roots.get(edge);
                if (root == null) {
                    continue;
                }
                final ChainList[] lists = chains[root.index()];
                // Repeats while chains of this root remain: follows the first edge at each depth
                // down to the chain's end, removes that end edge, then pops one edge per depth on
                // the way back.
                while (lists[0].size() > 0) {
                    int depth = 0;
                    Edge chainEdge = (Edge)lists[depth].first();
                    Node3 target = chainEdge.target();
                    while (target.inDegree() == 1 && target.outDegree() == 1) {
                        ++depth;
                        chainEdge = (Edge)lists[depth].first();
                        target = chainEdge.target();
                    }
                    ((Edge)lists[depth].pop()).target();
                    --depth;
                    // walk the chain back up towards its root
                    Node3 current = chainEdge.source();
                    chainEdge = (Edge)lists[depth].pop();
                    target = chainEdge.target();
                    while (depth >= 0) {
                        // Gives the current chain node the saved position of the node that the
                        // edge popped at this depth enters, when their saved positions differ.
                        if (order[current.index()] != order[target.index()]) {
                            this.positions[current.index()] = order[target.index()];
                        }
                        current = current.firstInEdge().source();
                        if (--depth >= 0) {
                            chainEdge = (Edge)lists[depth].pop();
                            target = chainEdge.target();
                        }
                    }
                }
            }
        }
        this.applyOrder();
        this.layout.disposeEdgeMap(roots);
    }
    
    /**
     * Mirror of straightenDown for chains that end in a common node with several in-edges: the
     * roots come from collectInChains, the lists are filled from the last layer up, and each chain
     * is walked from its far end towards that node.
     */
    private void straightenUp() {
        final EdgeMap roots = this.collectInChains();
        final int[] order = this.copyOrder();
        final ChainList[][] chains = new ChainList[this.layout.nodeCount()][];
        for (int i = 0; i < this.layers.length; ++i) {
            for (Cursor2 cursor = this.layers[i].cursor(); cursor.ok(); cursor.next()) {
                final Node3 node = (Node3)cursor.current();
                if (node.inDegree() == 1 && node.outDegree() == 1 && (!this.grouping || this.nodeGroup[node.index()] == Integer.MIN_VALUE)) {
                    final Node3 root = (Node3)roots.get(node.firstInEdge());
                    if (root != null && chains[root.index()] == null) {
                        final int length = this.layerDistance(root, node);
                        final ChainList[] lists = chains[root.index()] = new ChainList[length + 1];
                        for (int k = lists.length - 1; k >= 0; --k) {
                            lists[k] = new ChainList();
                        }
                    }
                }
            }
        }
        // collect the chain edges per root, one list per layer distance
        for (int i = this.layers.length - 1; i >= 0; --i) {
            for (Cursor2 cursor = this.layers[i].cursor(); cursor.ok(); cursor.next()) {
                final Node3 node = (Node3)cursor.current();
                if (node.inDegree() == 1 && node.outDegree() == 1) {
                    final Node3 root = (Node3)roots.get(node.firstInEdge());
                    if (root != null) {
                        chains[root.index()][this.layerDistance(root, node) - 1].addLast(node.firstOutEdge());
                    }
                }
                else {
                    for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                        final Node3 root = (Node3)roots.get(edge);
                        if (root != null) {
                            chains[root.index()][this.layerDistance(root, node) - 1].addLast(edge);
                        }
                    }
                }
            }
        }
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            if (chains[node.index()] == null) {
                continue;
            }
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                final Node3 root = (Node3)roots.get(edge);
                if (root == null) {
                    continue;
                }
                final ChainList[] lists = chains[root.index()];
                while (lists[0].size() > 0) {
                    int depth = 0;
                    Edge chainEdge = (Edge)lists[depth].first();
                    Node3 source = chainEdge.source();
                    while (source.inDegree() == 1 && source.outDegree() == 1) {
                        ++depth;
                        chainEdge = (Edge)lists[depth].first();
                        source = chainEdge.source();
                    }
                    ((Edge)lists[depth].pop()).source();
                    --depth;
                    // walk the chain back down towards its root
                    Node3 current = chainEdge.target();
                    chainEdge = (Edge)lists[depth].pop();
                    source = chainEdge.source();
                    while (depth >= 0) {
                        if (order[current.index()] != order[source.index()]) {
                            this.positions[current.index()] = order[source.index()];
                        }
                        current = current.firstOutEdge().target();
                        if (--depth >= 0) {
                            chainEdge = (Edge)lists[depth].pop();
                            source = chainEdge.source();
                        }
                    }
                }
            }
        }
        this.applyOrder();
    }
    
    /**
     * Difference of layer indices, first argument minus second; the chain passes use it minus one
     * as the list slot.
     */
    private int layerDistance(final Node3 node, final Node3 other) {
        return this.layerMap.getInt(node) - this.layerMap.getInt(other);
    }
    
    /**
     * Maps every edge of each chain leaving a node to that node, for nodes with more than one
     * out-edge and at least two out-neighbours that are ungrouped chain nodes, having one in-edge
     * and one out-edge. A chain's edges run through consecutive chain nodes and include the edge
     * into the first other node. Example: A to b to c to D with b and c chain nodes maps all three
     * edges to A.
     */
    private EdgeMap collectOutChains() {
        final EdgeMap roots = DataFactory.createEdgeMap(new Node3[this.layout.edgeArraySize()]);
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            if (node.outDegree() > 1) {
                int chainCount = 0;
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    final Node3 target = edge.target();
                    if (target.inDegree() == 1 && target.outDegree() == 1 && (!this.grouping || this.nodeGroup[target.index()] == Integer.MIN_VALUE)) {
                        ++chainCount;
                    }
                }
                if (chainCount > 1) {
                    // map every edge of each chain leaving this node to the node
                    for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                        Edge chainEdge = edge;
                        Node3 target = chainEdge.target();
                        if (target.inDegree() == 1 && target.outDegree() == 1) {
                            while (target.inDegree() == 1 && target.outDegree() == 1) {
                                roots.set(chainEdge, node);
                                chainEdge = target.firstOutEdge();
                                target = chainEdge.target();
                            }
                            roots.set(chainEdge, node);
                        }
                    }
                }
            }
        }
        return roots;
    }
    
    /**
     * Mirror of collectOutChains over in-edges: chains entering a node with several in-edges, at
     * least two of them from ungrouped chain nodes, are mapped to that node.
     */
    private EdgeMap collectInChains() {
        final EdgeMap roots = DataFactory.createEdgeMap(new Node3[this.layout.edgeArraySize()]);
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node3 node = nodeCursor.node();
            if (node.inDegree() > 1) {
                int chainCount = 0;
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    final Node3 source = edge.source();
                    if (source.inDegree() == 1 && source.outDegree() == 1 && (!this.grouping || this.nodeGroup[source.index()] == Integer.MIN_VALUE)) {
                        ++chainCount;
                    }
                }
                if (chainCount > 1) {
                    // map every edge of each chain entering this node to the node
                    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        Edge chainEdge = edge;
                        Node3 source = chainEdge.source();
                        if (source.inDegree() == 1 && source.outDegree() == 1) {
                            while (source.inDegree() == 1 && source.outDegree() == 1) {
                                roots.set(chainEdge, node);
                                chainEdge = source.firstInEdge();
                                source = chainEdge.source();
                            }
                            roots.set(chainEdge, node);
                        }
                    }
                }
            }
        }
        return roots;
    }
    
    /**
     * Shuffles each layer: the k-th node in list order goes to slot permutation[k] of the buffer,
     * then the list and positions are rewritten from the buffer.
     */
    private void randomizePositions() {
        for (int i = 0; i < this.layers.length; ++i) {
            final ChainList layer = this.layers[i];
            final int[] permutation = this.random.randomPermutation(layer.size(), 0, layer.size());
            int k = 0;
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
                this.nodeBuffer[permutation[k]] = (Node3)cell.getInfo();
                ++k;
            }
            int position = 0;
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
                final Node3 node = this.nodeBuffer[position];
                cell.setInfo(node);
                this.positions[node.index()] = position;
                ++position;
            }
        }
    }
    
    /**
     * One sweep over all layers, each sorted against a neighbour already placed in this sweep:
     * downward from layer 1 against its upper neighbour, upward from the second-last layer against
     * its lower one. Returns the count of the resulting order.
     */
    private int sweep(final boolean downward) {
        if (downward) {
            for (int i = 1; i < this.layers.length; ++i) {
                this.sortByUpperLayer(i);
            }
        }
        else {
            for (int i = this.layers.length - 2; i >= 0; --i) {
                this.sortByLowerLayer(i);
            }
        }
        if (this.compacting) {
            this.transposeAll();
        }
        return this.countCrossings();
    }
    
    /**
     * Sorts one layer by keys taken from its upper neighbours, barycenter or median per
     * barycenterMode. With compacting, in-edges of this layer are re-sorted, adjacent nodes
     * swapped using crossings above only, and the upper layer's out-edges re-sorted since their
     * targets may have moved. With grouping, the layer's shared groups are then pulled together.
     */
    void sortByUpperLayer(final int layerIndex) {
        final ElementList upper = this.layers[layerIndex - 1];
        final ElementList layer = this.layers[layerIndex];
        final int upperSize = upper.size();
        final int size = layer.size();
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
            final Node3 node = (Node3)cell.getInfo();
            final int index = node.index();
            switch (this.barycenterMode) {
                case 0:
                    this.keys[index] = this.barycenterValue(node, size, false, upperSize);
                    break;
                case 1:
                    this.keys[index] = this.medianValue(node, size, false, upperSize);
                    break;
                default:
                    break;
            }
            // the current position breaks ties
            this.keys[index] += (float)this.positions[index] / (upperSize * 200);
        }
        // The tie-break weight is position / (upperSize * 200): with 5 upper nodes, position 3
        // adds 0.003, so it only decides between keys that lie about that close.
        this.sortLayer(layer, this.keyComparator);
        if (this.compacting) {
            this.sortEdgesOf(layer, true, false);
            this.exchangeAdjacent(layer, true, false);
            this.sortEdgesOf(upper, false, true);
        }
        if (this.grouping) {
            this.clusterLayerGroups(layerIndex, true, false);
        }
    }
    
    /**
     * Upward counterpart of sortByUpperLayer: keys come from the lower neighbours, and the lower
     * layer's in-edges are re-sorted after the swaps.
     */
    void sortByLowerLayer(final int layerIndex) {
        final ElementList lower = this.layers[layerIndex + 1];
        final ElementList layer = this.layers[layerIndex];
        final int lowerSize = lower.size();
        final int size = layer.size();
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
            final Node3 node = (Node3)cell.getInfo();
            final int index = node.index();
            switch (this.barycenterMode) {
                case 0:
                    this.keys[index] = this.barycenterValue(node, size, true, lowerSize);
                    break;
                case 1:
                    this.keys[index] = this.medianValue(node, size, true, lowerSize);
                    break;
                default:
                    break;
            }
            // the current position breaks ties
            this.keys[index] += (float)this.positions[index] / (lowerSize * 200);
        }
        this.sortLayer(layer, this.keyComparator);
        if (this.compacting) {
            this.sortEdgesOf(layer, false, true);
            this.exchangeAdjacent(layer, false, true);
            this.sortEdgesOf(lower, true, false);
        }
        if (this.grouping) {
            this.clusterLayerGroups(layerIndex, false, true);
        }
    }
    
    /**
     * Median of the neighbour positions on one side, each shifted by the port side at the
     * neighbour's end, -0.31 back, -0.3 west, +0.3 east, plus 0.01 per rank, when that side data
     * exists. Example: a neighbour at position 4 reached through an east port of rank 2
     * contributes 4.32.
     */
    private float medianValue(final Node3 node, final int size, final boolean downward, final int otherSize) {
        int count = 0;
        if (downward) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                float value = this.positions[edge.target().index()];
                if (this.targetSide != null) {
                    final int edgeIndex = edge.index();
                    switch (this.targetSide[edgeIndex]) {
                        case -2:
                            value -= 0.31F;
                            break;
                        case -1:
                            value -= 0.3F;
                            break;
                        case 1:
                            value += 0.3F;
                            break;
                        default:
                            break;
                    }
                    value += this.targetRank[edgeIndex] * 0.01F;
                }
                this.medianBuffer[count] = value;
                ++count;
            }
        }
        else {
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                float value = this.positions[edge.source().index()];
                if (this.sourceSide != null) {
                    final int edgeIndex = edge.index();
                    switch (this.sourceSide[edgeIndex]) {
                        case -2:
                            value -= 0.31F;
                            break;
                        case -1:
                            value -= 0.3F;
                            break;
                        case 1:
                            value += 0.3F;
                            break;
                        default:
                            break;
                    }
                    value += this.sourceRank[edgeIndex] * 0.01F;
                }
                this.medianBuffer[count] = value;
                ++count;
            }
        }
        // Only the first count slots hold this node's values; sorting them puts the median in the
        // middle.
        Arrays.sort(this.medianBuffer, 0, count);
        final int middle = count >> 1;
        // Without neighbours the node keeps its relative place, scaled to the other layer's width.
        // Example: position 1 in a layer of 3, against a neighbour layer of 5, gives 4 * 1 / 2 =
        // 2.
        if (count == 0) {
            return (float)((otherSize - 1) * this.positions[node.index()]) / (size - 1);
        }
        // An odd count takes the middle value; exactly two values take their mean.
        if (count % 2 == 1) {
            return this.medianBuffer[middle];
        }
        if (count == 2) {
            return (this.medianBuffer[0] + this.medianBuffer[1]) * 0.5F;
        }
        // weighted median: lean towards the side whose values lie closer together
        final float left = this.medianBuffer[middle - 1] - this.medianBuffer[0];
        final float right = this.medianBuffer[count - 1] - this.medianBuffer[middle];
        // Example: values 0, 1, 2, 6 give left 1 and right 4, so the result is (1 * 4 + 2 * 1) / 5
        // = 1.2, closer to 1.
        if (left == 0.0F && right == 0.0F) {
            return (this.medianBuffer[middle - 1] + this.medianBuffer[middle]) * 0.5F;
        }
        return (this.medianBuffer[middle - 1] * right + this.medianBuffer[middle] * left) / (left + right);
    }
    
    /**
     * Mean of the neighbour positions on one side, with the same port side and rank shifts as
     * medianValue; a node without neighbours there gets its own scaled position. Example:
     * in-neighbours at 1 and 4 without side data give 2.5.
     */
    private float barycenterValue(final Node3 node, final int size, final boolean downward, final int otherSize) {
        float sum = 0.0F;
        final int degree = downward ? node.outDegree() : node.inDegree();
        if (degree == 0) {
            sum = (float)((otherSize - 1) * this.positions[node.index()]) / (size - 1);
            return sum;
        }
        if (downward) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                sum += (float)this.positions[edge.target().index()];
                if (this.targetSide != null) {
                    final int edgeIndex = edge.index();
                    switch (this.targetSide[edgeIndex]) {
                        case -2:
                            sum -= 0.31F;
                            break;
                        case -1:
                            sum -= 0.3F;
                            break;
                        case 1:
                            sum += 0.3F;
                            break;
                        default:
                            break;
                    }
                    sum += this.targetRank[edgeIndex] * 0.01F;
                }
            }
            sum /= (float)degree;
            return sum;
        }
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            sum += (float)this.positions[edge.source().index()];
            if (this.sourceSide != null) {
                final int edgeIndex = edge.index();
                switch (this.sourceSide[edgeIndex]) {
                    case -2:
                        sum -= 0.31F;
                        break;
                    case -1:
                        sum -= 0.3F;
                        break;
                    case 1:
                        sum += 0.3F;
                        break;
                    default:
                        break;
                }
                sum += this.sourceRank[edgeIndex] * 0.01F;
            }
        }
        sum /= (float)degree;
        return sum;
    }
    
    /**
     * Copies the whole positions array; the target must have its length, as copyOrder provides.
     */
    private void saveOrder(final int[] order) {
        System.arraycopy(this.positions, 0, order, 0, order.length);
    }
    
    private void restoreOrder(final int[] order) {
        System.arraycopy(order, 0, this.positions, 0, order.length);
    }
    
    private int[] copyOrder() {
        final int[] order = new int[this.positions.length];
        this.saveOrder(order);
        return order;
    }
    
    /**
     * Numbers each layer's nodes 0, 1, 2 and so on in list order.
     */
    private void updateIndices() {
        for (int i = 0; i < this.layers.length; ++i) {
            int position = 0;
            for (ListCell cell = this.layers[i].firstCell(); cell != null; cell = cell.succ()) {
                this.positions[((Node3)cell.getInfo()).index()] = position;
                ++position;
            }
        }
    }
    
    /**
     * Rebuilds each layer's list order from positions. Requires positions within each layer to be
     * exactly 0 to size - 1 without repeats; otherwise nodes overwrite one another in nodeBuffer
     * and the list picks up leftover buffer entries.
     */
    private void applyOrder() {
        for (int i = 0; i < this.layers.length; ++i) {
            final ChainList layer = this.layers[i];
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
                final Node3 node = (Node3)cell.getInfo();
                this.nodeBuffer[this.positions[node.index()]] = node;
            }
            int position = 0;
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
                cell.setInfo(this.nodeBuffer[position]);
                ++position;
            }
        }
    }
    
    /**
     * Sorts one layer with the given comparator through nodeBuffer and writes back both the list
     * order and positions.
     */
    private void sortLayer(final ChainList layer, final Comparator comparator) {
        final Cursor2 cursor = layer.cursor();
        for (int i = 0; i < layer.size(); ++i) {
            this.nodeBuffer[i] = (Node3)cursor.current();
            cursor.next();
        }
        NumberUtil.sortRange(this.nodeBuffer, 0, layer.size(), comparator);
        int position = 0;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
            cell.setInfo(this.nodeBuffer[position]);
            this.positions[this.nodeBuffer[position].index()] = position;
            ++position;
        }
    }
    
    private void log(final String message) {
        System.out.println(message);
    }
    
    private void transposeAll() {
        this.transpose(0, this.layers.length - 1);
    }
    
    /**
     * Repeats passes of adjacent swaps over the layers from from to to, walking backwards when
     * from is larger, each layer's edge lists re-sorted first. changed takes the result of each
     * layer in turn, so the last layer of a pass decides whether another pass runs, and that
     * result is true only for a strict gain.
     */
    void transpose(final int from, final int to) {
        if (from <= to) {
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int i = from; i <= to; ++i) {
                    final ElementList layer = this.layers[i];
                    this.sortAllEdges(layer);
                    changed = this.exchangeAdjacent(layer, true, true);
                }
            }
            return;
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = from; i >= to; --i) {
                final ElementList layer = this.layers[i];
                this.sortAllEdges(layer);
                changed = this.exchangeAdjacent(layer, true, true);
            }
        }
    }
    
    /**
     * Re-sorts both edge lists of every node in the layer, so the swap counts read lists ordered
     * by current positions.
     */
    private void sortAllEdges(final ElementList layer) {
        for (NodeCursor nodeCursor = layer.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            nodeCursor.node().sortOutEdges(this.outEdgeComparator);
            nodeCursor.node().sortInEdges(this.inEdgeComparator);
        }
    }
    
    private void sortEdgesOf(final ElementList layer, final boolean inEdges, final boolean outEdges) {
        for (NodeCursor nodeCursor = layer.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            if (outEdges) {
                nodeCursor.node().sortOutEdges(this.outEdgeComparator);
            }
            if (inEdges) {
                nodeCursor.node().sortInEdges(this.inEdgeComparator);
            }
        }
    }
    
    /**
     * Swaps neighbouring nodes of one layer when that lowers the crossings of their edges above,
     * below or both, in a forward pass and then a backward pass. Because the moved node lands in
     * the next cell, one node can travel several places in a pass. Only positions and cell
     * contents change; edge lists are not re-sorted here. Returns true if any swap gave a strict
     * gain.
     */
    boolean exchangeAdjacent(final ElementList layer, final boolean above, final boolean below) {
        boolean improved = false;
        // forward pass over neighbouring pairs
        ListCell next = layer.firstCell();
        for (int i = 0; i < layer.size() - 1; ++i) {
            final ListCell cell = next;
            next = cell.succ();
            final Node3 left = (Node3)cell.getInfo();
            final Node3 right = (Node3)next.getInfo();
            // With grouping, a pair is left alone when either node belongs to a group and they do
            // not share it; two ungrouped nodes or two of the same group may swap.
            if (this.grouping) {
                final int leftGroup = this.nodeGroup[left.index()];
                final int rightGroup = this.nodeGroup[right.index()];
                if ((leftGroup != Integer.MIN_VALUE || rightGroup != Integer.MIN_VALUE) && leftGroup != rightGroup) {
                    continue;
                }
            }
            int before = 0;
            int after = 0;
            // before counts crossings with left first, after with the pair swapped. When only one
            // side is counted and before is 0, after is not computed and stays 0, so no swap can
            // happen.
            if (above) {
                before = this.crossingsAbove(left, left.firstInEdge(), right, right.firstInEdge());
                if (below || before > 0) {
                    after = this.crossingsAbove(right, right.firstInEdge(), left, left.firstInEdge());
                }
            }
            if (below) {
                before += this.crossingsBelow(left, left.firstOutEdge(), right, right.firstOutEdge());
                if (above || before > 0) {
                    after += this.crossingsBelow(right, right.firstOutEdge(), left, left.firstOutEdge());
                }
            }
            // Ties swap too when both sides are counted, but without marking an improvement.
            // Example: before 3 and after 1 swap the pair and set improved.
            if (before > after || above && below && after == before) {
                if (before > after) {
                    improved = true;
                }
                final int position = this.positions[left.index()];
                this.positions[left.index()] = this.positions[right.index()];
                this.positions[right.index()] = position;
                next.setInfo(left);
                cell.setInfo(right);
            }
        }
        // backward pass
        ListCell previous = layer.lastCell();
        for (int i = layer.size() - 1; i > 0; --i) {
            final ListCell cell = previous;
            previous = cell.pred();
            final Node3 left = (Node3)previous.getInfo();
            final Node3 right = (Node3)cell.getInfo();
            if (this.grouping) {
                final int leftGroup = this.nodeGroup[left.index()];
                final int rightGroup = this.nodeGroup[right.index()];
                if ((leftGroup != Integer.MIN_VALUE || rightGroup != Integer.MIN_VALUE) && leftGroup != rightGroup) {
                    continue;
                }
            }
            int before = 0;
            int after = 0;
            // The backward pass always computes both counts.
            if (above) {
                before = this.crossingsAbove(left, left.firstInEdge(), right, right.firstInEdge());
                after = this.crossingsAbove(right, right.firstInEdge(), left, left.firstInEdge());
            }
            if (below) {
                before += this.crossingsBelow(left, left.firstOutEdge(), right, right.firstOutEdge());
                after += this.crossingsBelow(right, right.firstOutEdge(), left, left.firstOutEdge());
            }
            if (before > after || above && below && after == before) {
                if (before > after) {
                    improved = true;
                }
                final int position = this.positions[left.index()];
                this.positions[left.index()] = this.positions[right.index()];
                this.positions[right.index()] = position;
                cell.setInfo(left);
                previous.setInfo(right);
            }
        }
        return improved;
    }
    
    /**
     * Computes the group count on first use and returns the cached value afterwards.
     */
    private int getGroupCount() {
        if (this.cachedGroupCount < 0) {
            this.cachedGroupCount = this.computeGroupCount();
        }
        return this.cachedGroupCount;
    }
    
    /**
     * Largest numeric group id plus one; negative ids never raise it above -1, so a graph without
     * numeric ids gives 0.
     */
    private int computeGroupCount() {
        int maxId = -1;
        for (NodeCursor nodeCursor = this.layout.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Object priorityValue = this.getPriorityValue(nodeCursor.node());
            if (priorityValue instanceof Number) {
                maxId = Math.max(maxId, ((Number)priorityValue).intValue());
            }
        }
        return maxId + 1;
    }
    
    /**
     * Clusters every layer before the sweeps. With neither direction set every balance is 0, so a
     * single outsider between group members goes in front of the group, and several are split in
     * half, the first half in front, apart from shifts that keep a smaller-id group's run in one
     * piece.
     */
    private void clusterGroups() {
        for (int i = 0; i < this.layers.length; ++i) {
            this.clusterLayerGroups(i, false, false);
        }
    }
    
    /**
     * For each group shared in this layer, gathers the outsiders between the group's first and
     * last member and moves those before split in front of the first member and the rest behind
     * the last, so the members end up next to each other. groupPlacementBalance scores single
     * outsiders; split comes from the balances of the last and first outsider and, when they
     * differ in sign, a binary search between them. The layer is renumbered after each group.
     */
    private void clusterLayerGroups(final int layerIndex, final boolean above, final boolean below) {
        final int[] groups = this.sharedGroups[layerIndex];
        if (groups == null) {
            return;
        }
        final ChainList layer = this.layers[layerIndex];
        // members holds the group's cells themselves as elements, from first to last, and
        // outsiders the other cells in between, so node reads go through two getInfo steps.
        final ChainList members = new ChainList();
        final ChainList outsiders = new ChainList();
        for (int g = 0; g < groups.length; ++g) {
            final int group = groups[g];
            ListCell first = null;
            ListCell last = null;
            members.clear();
            outsiders.clear();
            ListCell cell = layer.firstCell();
            while (cell != null && !this.inGroup(group, (Node3)cell.getInfo())) {
                cell = cell.succ();
            }
            if (cell != null) {
                last = cell;
                first = cell;
                for (ListCell next = cell.succ(); next != null; next = next.succ()) {
                    if (this.inGroup(group, (Node3)next.getInfo())) {
                        last = next;
                    }
                }
            }
            // No member or a single member in this layer leaves nothing to gather.
            if (first == last) {
                continue;
            }
            members.addFirst((Object)first);
            for (ListCell between = first.succ(); between != last; between = between.succ()) {
                if (this.inGroup(group, (Node3)between.getInfo())) {
                    members.addLast((Object)between);
                }
                else {
                    outsiders.addLast((Object)between);
                }
            }
            members.addLast((Object)last);
            if (outsiders.size() <= 0) {
                continue;
            }
            final ListCell[] cells = new ListCell[outsiders.size()];
            outsiders.toArray(cells);
            final int[] balances = new int[cells.length];
            Arrays.fill(balances, Integer.MAX_VALUE);
            final int lastBalance = this.groupPlacementBalance(group, layer, members, cells[cells.length - 1], above, below);
            final boolean lastNegative = lastBalance < 0;
            balances[cells.length - 1] = lastBalance;
            // outsiders before the split move in front of the group, the others behind it
            int split;
            // Example traces: one outsider with balance -2 gets split 0 and moves behind the
            // group; with balance 0 or more it gets split 1 and moves in front. Several outsiders
            // whose last balance is negative all move in front.
            if (cells.length == 1) {
                split = lastNegative ? 0 : 1;
            }
            else if (lastNegative) {
                split = cells.length;
            }
            else {
                int balance = this.groupPlacementBalance(group, layer, members, cells[0], above, below);
                final boolean firstNegative = balance < 0;
                balances[0] = balance;
                final boolean bothZero = balances[0] == 0 && balances[cells.length - 1] == 0;
                // A first balance of 0 or more, with not both end balances zero, moves every
                // outsider behind; both ends zero split the outsiders in half, the first half
                // going in front.
                if (!firstNegative && !bothZero) {
                    split = 0;
                }
                else {
                    if (bothZero) {
                        split = cells.length / 2;
                    }
                    else {
                        // Binary search over the outsiders. Example: balances -3, -1, 2, 5 probe
                        // index 1 (-1, low becomes 1) and index 2 (2, high becomes 2), ending at
                        // split 1, so if cells[1] carries no smaller-id group only the first
                        // outsider goes in front.
                        int high = cells.length - 1;
                        int low = 0;
                        while (high - low > 1) {
                            final int middle = low + (high - low) / 2;
                            balance = this.groupPlacementBalance(group, layer, members, cells[middle], above, below);
                            balances[middle] = balance;
                            final boolean moveFront;
                            if (balance == 0) {
                                moveFront = middle < cells.length / 2;
                            }
                            else {
                                moveFront = balance < 0;
                            }
                            if (moveFront) {
                                low = middle;
                            }
                            else {
                                high = middle;
                            }
                        }
                        split = low;
                    }
                    final Node3 splitNode = (Node3)cells[split].getInfo();
                    final int otherGroup = this.nodeGroup[splitNode.index()];
                    // do not cut through the nodes of another group
                    if (otherGroup != Integer.MIN_VALUE && otherGroup < group) {
                        if (balance > 0) {
                            while (split > 0 && this.inGroup(otherGroup, (Node3)cells[split - 1].getInfo())) {
                                --split;
                            }
                            if (balances[split] == Integer.MAX_VALUE) {
                                balances[split] = this.groupPlacementBalance(group, layer, members, cells[split], above, below);
                            }
                            if (balances[split] < 0) {
                                int sum = 0;
                                int end = split;
                                while (end < cells.length && this.inGroup(otherGroup, (Node3)cells[end].getInfo())) {
                                    if (balances[end] == Integer.MAX_VALUE) {
                                        balances[end] = this.groupPlacementBalance(group, layer, members, cells[end], above, below);
                                    }
                                    sum += balances[end];
                                    ++end;
                                }
                                if (sum < 0) {
                                    split = end;
                                }
                            }
                        }
                        else {
                            while (split < cells.length && this.inGroup(otherGroup, (Node3)cells[split].getInfo())) {
                                ++split;
                            }
                            if (balances[split - 1] == Integer.MAX_VALUE) {
                                balances[split - 1] = this.groupPlacementBalance(group, layer, members, cells[split - 1], above, below);
                            }
                            if (balances[split - 1] >= 0) {
                                int sum = 0;
                                int start = split - 1;
                                while (start >= 0 && this.inGroup(otherGroup, (Node3)cells[start].getInfo())) {
                                    if (balances[start] == Integer.MAX_VALUE) {
                                        balances[start] = this.groupPlacementBalance(group, layer, members, cells[start], above, below);
                                    }
                                    sum += balances[start];
                                    --start;
                                }
                                if (sum > 0) {
                                    split = start + 1;
                                }
                            }
                        }
                    }
                }
            }
            // Front movers are inserted before first in ascending order and back movers after last
            // in descending order, so both keep their relative order.
            for (int k = 0; k < split; ++k) {
                layer.removeCell(cells[k]);
                layer.insertCellBefore(cells[k], first);
            }
            for (int k = cells.length - 1; k >= split; --k) {
                layer.removeCell(cells[k]);
                layer.insertCellAfter(cells[k], last);
            }
            this.renumber(layer);
        }
    }
    
    /**
     * Scores one outsider: moves its cell before the first member and counts its crossings with
     * the members that lay before it, then moves it after the last member and counts crossings
     * with the remaining members, then puts it back before its old successor. Each move renumbers
     * the layer and re-sorts the edge lists of the node's neighbours. Returns front crossings
     * minus back crossings, or 0 when neither direction is counted.
     */
    private int groupPlacementBalance(final int group, final ChainList layer, final ChainList members, final ListCell cell, final boolean above, final boolean below) {
        if (!above && !below) {
            return 0;
        }
        int frontCrossings = 0;
        int backCrossings = 0;
        final Node3 node = (Node3)cell.getInfo();
        cell.pred();
        final ListCell oldNext = cell.succ();
        // After the move to the front, members with a new position below the old position + 1 are
        // exactly those that lay before the node; the last member lies behind it, so this scan
        // stops before the end of members.
        final int limit = this.positions[((Node3)cell.getInfo()).index()] + 1;
        // crossings with the group members when the node is placed in front of the group
        layer.removeCell(cell);
        layer.insertCellBefore(cell, (ListCell)members.first());
        this.renumber(layer);
        this.sortAdjacentEdges(node, above, below);
        ListCell member = members.firstCell();
        while (this.positions[((Node3)((ListCell)member.getInfo()).getInfo()).index()] < limit) {
            final Node3 other = (Node3)((ListCell)member.getInfo()).getInfo();
            if (this.inGroup(group, other)) {
                if (above) {
                    frontCrossings += this.crossingsAbove(node, node.firstInEdge(), other, other.firstInEdge());
                }
                if (below) {
                    frontCrossings += this.crossingsBelow(node, node.firstOutEdge(), other, other.firstOutEdge());
                }
            }
            member = member.succ();
        }
        // crossings with the group members when the node is placed behind the group
        layer.removeCell(cell);
        layer.insertCellAfter(cell, (ListCell)members.last());
        this.renumber(layer);
        this.sortAdjacentEdges(node, above, below);
        // The scan resumes at the first member not yet counted, those that lay behind the node.
        while (member != null) {
            final Node3 other = (Node3)((ListCell)member.getInfo()).getInfo();
            if (this.inGroup(group, other)) {
                if (above) {
                    backCrossings += this.crossingsAbove(other, other.firstInEdge(), node, node.firstInEdge());
                }
                if (below) {
                    backCrossings += this.crossingsBelow(other, other.firstOutEdge(), node, node.firstOutEdge());
                }
            }
            member = member.succ();
        }
        // oldNext is never null here because an outsider always has the last member after it.
        layer.removeCell(cell);
        layer.insertCellBefore(cell, oldNext);
        this.renumber(layer);
        this.sortAdjacentEdges(node, above, below);
        return frontCrossings - backCrossings;
    }
    
    /**
     * Re-sorts, with the working comparators, the out-edges of the node's upper neighbours and the
     * in-edges of its lower neighbours after a move has changed positions.
     */
    private void sortAdjacentEdges(final Node3 node, final boolean above, final boolean below) {
        if (above) {
            for (EdgeCursor edgeCursor = node.inEdges(); edgeCursor.ok(); edgeCursor.next()) {
                edgeCursor.edge().source().sortOutEdges(this.outEdgeComparator);
            }
        }
        if (below) {
            for (EdgeCursor edgeCursor = node.outEdges(); edgeCursor.ok(); edgeCursor.next()) {
                edgeCursor.edge().target().sortInEdges(this.inEdgeComparator);
            }
        }
    }
    
    /**
     * Numbers the layer's nodes 0, 1, 2 and so on in list order; needed after any cell move so
     * position reads match the list.
     */
    private void renumber(final ChainList layer) {
        int position = 0;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
            this.positions[((Node3)cell.getInfo()).index()] = position++;
        }
    }
    
    /**
     * A node marked Integer.MIN_VALUE never matches, and neither does that value used as a group.
     */
    private boolean inGroup(final int group, final Node3 node) {
        return group != Integer.MIN_VALUE && this.nodeGroup[node.index()] == group;
    }
    
    /**
     * Looks the provider up on every call; returns null when the graph has none, and otherwise the
     * raw stored value, which may be any object.
     */
    private Object getPriorityValue(final Node3 node) {
        final DataProvider groups = this.layout.getDataProvider(LayerSequencer.GROUP_KEY);
        if (groups != null) {
            return groups.get(node);
        }
        return null;
    }
    
    /**
     * Crossings of the pair with left placed first, above plus below.
     */
    private int pairCrossings(final Node3 left, final Node3 right) {
        return this.crossingsAbove(left, left.firstInEdge(), right, right.firstInEdge()) + this.crossingsBelow(left, left.firstOutEdge(), right, right.firstOutEdge());
    }
    
    /**
     * Counts crossings between the out-edges of left and right when left stands before right, both
     * lists sorted by target position. It merges the two lists: each right edge whose target lies
     * strictly before the current left target is passed, and every left edge crosses all right
     * edges passed so far. Example: left targets 2, 5 and right targets 1, 3 give 1 for target 2
     * and 2 for target 5, so 3.
     */
    private int crossingsBelow(final Node3 left, Edge leftEdge, final Node3 right, Edge rightEdge) {
        int passed = 0;
        int crossings = 0;
        while (leftEdge != null && rightEdge != null) {
            final int leftPosition = this.positions[leftEdge.target().index()];
            final int rightPosition = this.positions[rightEdge.target().index()];
            // Equal target positions add a crossing only from port data: when left's side code is
            // larger, or sides are equal and both ranks are nonzero with left's rank larger.
            if (this.targetSide != null && leftPosition == rightPosition) {
                final int leftIndex = leftEdge.index();
                final int rightIndex = rightEdge.index();
                final int leftSide = this.targetSide[leftIndex];
                final int rightSide = this.targetSide[rightIndex];
                if (leftSide > rightSide) {
                    ++crossings;
                }
                else if (leftSide == rightSide) {
                    final int leftRank = this.targetRank[leftIndex];
                    final int rightRank = this.targetRank[rightIndex];
                    if (leftRank != 0 && rightRank != 0 && leftRank > rightRank) {
                        ++crossings;
                    }
                }
            }
            if (leftPosition <= rightPosition) {
                crossings += passed;
                leftEdge = leftEdge.nextOutEdge();
            }
            else {
                ++passed;
                rightEdge = rightEdge.nextOutEdge();
            }
        }
        // Once the right edges run out, passed counts all of them, and each remaining left edge
        // crosses every one.
        while (leftEdge != null) {
            crossings += passed;
            leftEdge = leftEdge.nextOutEdge();
        }
        return crossings;
    }
    
    /**
     * Same merge as crossingsBelow over in-edges, comparing source positions and source side data.
     */
    private int crossingsAbove(final Node3 left, Edge leftEdge, final Node3 right, Edge rightEdge) {
        int passed = 0;
        int crossings = 0;
        while (leftEdge != null && rightEdge != null) {
            final int leftPosition = this.positions[leftEdge.source().index()];
            final int rightPosition = this.positions[rightEdge.source().index()];
            if (this.sourceSide != null && leftPosition == rightPosition) {
                final int leftIndex = leftEdge.index();
                final int rightIndex = rightEdge.index();
                final int leftSide = this.sourceSide[leftIndex];
                final int rightSide = this.sourceSide[rightIndex];
                if (leftSide > rightSide) {
                    ++crossings;
                }
                else if (leftSide == rightSide) {
                    final int leftRank = this.sourceRank[leftIndex];
                    final int rightRank = this.sourceRank[rightIndex];
                    if (leftRank != 0 && rightRank != 0 && leftRank > rightRank) {
                        ++crossings;
                    }
                }
            }
            if (leftPosition <= rightPosition) {
                crossings += passed;
                leftEdge = leftEdge.nextInEdge();
            }
            else {
                ++passed;
                rightEdge = rightEdge.nextInEdge();
            }
        }
        while (leftEdge != null) {
            crossings += passed;
            leftEdge = leftEdge.nextInEdge();
        }
        return crossings;
    }
    
    public boolean isGroupingEnabled() {
        return this.grouping;
    }
    
    /**
     * initialize overwrites this from the graph's group data, so a value set here only lasts until
     * the next run starts.
     */
    public void setGroupingEnabled(final boolean grouping) {
        this.grouping = grouping;
    }
    
    public long getTimeLimit() {
        return this.timeLimit;
    }
    
    public int getMaxRounds() {
        return this.maxRounds;
    }
    
    public void setMaxRounds(final int maxRounds) {
        this.maxRounds = maxRounds;
    }
    
    /**
     * Give code in the same package the key array and the layer map of a sequencer; both are null
     * before initialize and after releaseLayers.
     */
    static float[] keysOf(final LayerSequencer sequencer) {
        return sequencer.keys;
    }
    
    static TypedStore layerMapOf(final LayerSequencer sequencer) {
        return sequencer.layerMap;
    }
}
