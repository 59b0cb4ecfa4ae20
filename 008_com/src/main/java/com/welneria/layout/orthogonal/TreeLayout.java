/*
 * Lays out a tree-shaped LayoutGraph and rejects any other graph with a GraphStructureException.
 * With only default options, layout hands the graph to a fresh BasicTreeLayouter built from the
 * configured comparator, child placement, spacings and style, then removes redundant bends. When
 * needsSpecialLayout finds a non-default option, applySpecialLayout fills three node maps
 * registered under TreeLayoutBase keys with a per-node arrangement object, child comparator and
 * EdgeLabelPlacer. It then removes the edges it collected and runs the private LayoutHelper, which
 * reads those maps, before disposing and unregistering them. Enabling node or edge labels installs
 * a LabelLayouter as the label translator.
 */
package com.welneria.layout.orthogonal;

import com.welneria.obf.graph.algo.EdgeCollector;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.GraphStructureException;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.labeling.placement.BendSimplifier;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.obf.graph.layout.EdgeLabel;
import com.welneria.obf.graph.layout.LabelKeys;
import com.welneria.obf.graph.layout.LabelLayouter;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.layout.LayouterBase;
import com.welneria.obf.grouping.fixed.GroupingGraph;
import com.welneria.obf.graph.layout.grouping.GroupingLayouter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Options live in plain fields that are read at layout time. Only setPolicy validates its input,
 * and only setCompactionEnabled and the two label setters have side effects beyond storing a
 * value.
 */
public class TreeLayout extends LayouterBase {
    public static final int ROOT_ALIGN_LEFT = 0;
    public static final int ROOT_ALIGN_CENTER = 1;
    public static final int ROOT_ALIGN_RIGHT = 2;

    /**
     * These values are compared with childPlacement. Vertical makes the default child alignment
     * POLICY_BUS, and horizontal lets a non-default sibling gap ratio force the special layout.
     */
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * needsSpecialLayout compares the ratios with these defaults by exact equality, so any other
     * value, however close, sends layout down the special path.
     */
    static final double DEFAULT_SIBLING_GAP_RATIO = 0.3;

    static final double DEFAULT_LEVEL_GAP_RATIO = 0.5;

    /**
     * These are the values accepted by setPolicy. In applySpecialLayout they decide which
     * arrangement object each node receives; for LEFT, CENTER, RIGHT and BUS this depends on the
     * node's leaf children.
     */
    public static final byte POLICY_LEFT = 0;

    public static final byte POLICY_CENTER = 1;

    public static final byte POLICY_RIGHT = 2;

    public static final byte POLICY_BUS = 3;

    public static final byte POLICY_BUS_INDEPENDENT = 4;

    public static final byte POLICY_AUTO = 5;

    /**
     * Starts as POLICY_AUTO and changes only through setPolicy, so it always holds one of the six
     * policy values.
     */
    private byte policy;

    /**
     * With POLICY_AUTO, false forces the special layout. It also selects subtreeHorizontal instead
     * of defaultStyle as the straight style.
     */
    private boolean straightLeaves;

    /**
     * Passed to BasicTreeLayouter and stored per node in the comparator map, except for nodes that
     * receive a left, right or router arrangement.
     */
    private Comparator comparator;

    /**
     * Values 1 and 2 select root label placers and a second labelling pass, and 2 also sets fork
     * placers on parents. Any other value leaves every placer null.
     */
    private int layoutStyle;
    private int childPlacement;
    private boolean compactionEnabled;
    private double siblingSpacing;
    private double levelSpacing;
    private boolean nodeLabelsEnabled, edgeLabelsEnabled;
    private double siblingGapRatio, levelGapRatio;
    private EdgeRoutingStyle.RoutingDirection edgeStyle;

    public TreeLayout() {
        this.policy = POLICY_AUTO;
        this.comparator = new ChildOrderComparator();
        this.compactionEnabled = true;
        this.straightLeaves = true;
        this.siblingSpacing = 20d;
        this.levelSpacing = 40d;
        this.siblingGapRatio = DEFAULT_SIBLING_GAP_RATIO;
        this.levelGapRatio = DEFAULT_LEVEL_GAP_RATIO;
        this.edgeStyle = EdgeRoutingStyle.RoutingDirection.DEFAULT;
        // Keeps direct routing as the inverse of compaction, matching setCompactionEnabled. With
        // compaction on by default, this turns direct routing off.
        setDirectRouting( !compactionEnabled);
        CoreLayouter p = getCoreLayouter();
        if (p instanceof GroupingLayouter) {
            ((GroupingLayouter) p).setNodesFixed(false);
        }
    }

    public boolean isTree(LayoutGraph na) {
        // The compaction flag is passed through, so whether a graph counts as a tree can depend on
        // it.
        return TreeLayoutBase.checkTree(na, isCompactionEnabled());
    }

    public boolean isStraightLeaves() {
        return straightLeaves;
    }

    public void setStraightLeaves(boolean b) {
        this.straightLeaves = b;
    }

    public byte getPolicy() {
        return this.policy;
    }

    /**
     * An unknown byte throws IllegalArgumentException and leaves the previous policy in place.
     */
    public void setPolicy(byte policy) {
        switch (policy) {
        case POLICY_CENTER:
        case POLICY_LEFT:
        case POLICY_RIGHT:
        case POLICY_BUS:
        case POLICY_BUS_INDEPENDENT:
        case POLICY_AUTO:
            this.policy = policy;
            return;
        default:
            throw new IllegalArgumentException("Invalid policy: " + policy);
        }
    }

    /**
     * The result is used as the alignment of subtreeHorizontal. Any placement other than vertical,
     * including values outside the two constants, gives POLICY_CENTER.
     */
    private byte defaultChildPolicy() {
        if (getChildPlacement() == TreeLayout.ORIENTATION_VERTICAL)
            return POLICY_BUS;
        else
            return POLICY_CENTER;
    }

    public boolean isCompactionEnabled() {
        return compactionEnabled;
    }

    public void setCompactionEnabled(boolean b) {
        compactionEnabled = b;
        // Direct routing is always the opposite of compaction after this call.
        setDirectRouting( !b);
    }

    @Override
    public void layout(LayoutGraph na) {
        // The tree check runs first, so no node maps are created or edges removed for a non-tree.
        if ( !isTree(na))
            throw new GraphStructureException("Graph is not a tree");

        if (needsSpecialLayout(na)) {
            applySpecialLayout(na);
            // When EdgeRoutingStyle.FLAG is zero, the special layout is the whole result.
            // Otherwise the basic layout and bend removal also run over it.
            if (EdgeRoutingStyle.FLAG==0)
                return;
        }

        runBasicLayout(na);
        // Runs only after the basic layouter, never after a special layout that returns early.
        new BendSimplifier().removeRedundantBends(na);
    }

    /**
     * With every default (AUTO, straight leaves, DEFAULT edge style, no labels, default ratios, no
     * compactable groups) this is false. Setting the policy to POLICY_LEFT alone makes it true.
     * The sibling ratio counts only under horizontal child placement.
     */
    private boolean needsSpecialLayout(LayoutGraph na) {
        return this.edgeStyle != EdgeRoutingStyle.RoutingDirection.DEFAULT 
        || nodeLabelsEnabled || edgeLabelsEnabled || this.hasCompactableSubtree(na)
                || levelGapRatio != DEFAULT_LEVEL_GAP_RATIO
                || (childPlacement == ORIENTATION_HORIZONTAL && siblingGapRatio != DEFAULT_SIBLING_GAP_RATIO)
                || policy == POLICY_BUS || policy == POLICY_RIGHT || policy == POLICY_CENTER
                || policy == POLICY_LEFT || (policy == POLICY_AUTO && !straightLeaves)
                || policy == POLICY_BUS_INDEPENDENT;
    }

    private boolean hasCompactableSubtree(LayoutGraph na) {
        // Requires compaction on and groups present in the graph that GroupingGraph does not
        // report as fixed.
        return isCompactionEnabled() && GroupingGraph.hasGroups(na) && !GroupingGraph.isFixed(na);
    }

    private void runBasicLayout(LayoutGraph na) {
        // A new layouter is built on each call, so no state carries over between layouts.
        BasicTreeLayouter layouter = new BasicTreeLayouter();
        layouter.setComparator(getComparator());
        layouter.setChildPlacement(getChildPlacement());
        layouter.setLevelSpacing(getLevelSpacing());
        layouter.setSiblingSpacing(getSiblingSpacing());
        layouter.setLayoutStyle(getLayoutStyle());
        layouter.layout(na);
    }

    private void applySpecialLayout(LayoutGraph na) {
        boolean b = EdgeRoutingStyle.FLAG !=0;
        NodeMap edgeStyles = na.createNodeMap();
        // Maps are registered under the shared keys, so LayoutHelper and
        // EdgeLabelPlacer.placeLabel can find them through the graph's data providers.
        na.putNodeMap(TreeLayoutBase.EDGE_STYLE_KEY, edgeStyles);
        NodeMap comparators = na.createNodeMap();
        na.putNodeMap(TreeLayoutBase.COMPARATOR_KEY, comparators);
        NodeMap placers = na.createNodeMap();
        na.putNodeMap(TreeLayoutBase.EDGE_PLACER_KEY, placers);

        // Both direction arguments take the configured edge style. Labels are enabled in the style
        // when either label kind is on.
        final NodeLayoutConfig defaultStyle = new NodeLayoutConfig(this.edgeStyle,
                this.edgeStyle);
        defaultStyle.setLevelSpacing(levelSpacing);
        defaultStyle.setSiblingSpacing(siblingSpacing);
        defaultStyle.setChildPlacement(childPlacement);
        defaultStyle.setSiblingGapRatio(siblingGapRatio);
        defaultStyle.setLevelGapRatio(levelGapRatio);
        defaultStyle.setLabelsEnabled(edgeLabelsEnabled || nodeLabelsEnabled);

        // Outer spacing takes the level spacing and inner spacing takes the sibling spacing. This
        // arrangement becomes the straight style only when straight leaves are off.
        final SubtreeArrangement subtreeHorizontal = new SubtreeArrangement();
        subtreeHorizontal.setSide((byte) 0);
        subtreeHorizontal.setDirection((byte) 3);
        subtreeHorizontal.setOuterSpacing(this.levelSpacing);
        subtreeHorizontal.setInnerSpacing(this.siblingSpacing);
        subtreeHorizontal.setAlignment(defaultChildPolicy());

        // The constructor values are overwritten below for side, direction, alignment and both
        // spacings. Inner and outer spacing both become the level spacing. This object differs
        // from subtreeLeft only in its side, 1 against 3.
        final SubtreeArrangement subtreeRight = new SubtreeArrangement(
                (byte) 0, (byte) 2,
                (byte) 1, 20d, 80d);
        subtreeRight.setSide((byte) 1);
        subtreeRight.setDirection((byte) 7);
        subtreeRight.setAlignment((byte) 2);
        subtreeRight.setOuterSpacing(levelSpacing);
        subtreeRight.setInnerSpacing(levelSpacing);

        final SubtreeArrangement subtreeLeft = new SubtreeArrangement(
                (byte) 0, (byte) 2,
                (byte) 1, 20d, 80d);
        subtreeLeft.setSide((byte) 3);
        subtreeLeft.setDirection((byte) 7);
        subtreeLeft.setAlignment((byte) 2);
        subtreeLeft.setOuterSpacing(levelSpacing);
        subtreeLeft.setInnerSpacing(levelSpacing);

        // Inner spacing is half the level spacing; the default of 40 gives 20 inner and 40 outer.
        final EdgeRouter straightRouter = new EdgeRouter();
        straightRouter.setAlternating(false);
        straightRouter.setInnerSpacing(levelSpacing * .5d);
        straightRouter.setOuterSpacing(levelSpacing);

        // Matches defaultStyle except that straight leaves are forced on. Only
        // POLICY_BUS_INDEPENDENT assigns it.
        final NodeLayoutConfig leafStyle = new NodeLayoutConfig(this.edgeStyle,
                this.edgeStyle);
        leafStyle.setLevelSpacing(levelSpacing);
        leafStyle.setSiblingSpacing(siblingSpacing);
        leafStyle.setChildPlacement(childPlacement);
        leafStyle.setSiblingGapRatio(siblingGapRatio);
        leafStyle.setLevelGapRatio(levelGapRatio);
        leafStyle.setLabelsEnabled(edgeLabelsEnabled || nodeLabelsEnabled);
        leafStyle.setStraightLeaves(true);

        // Layout style 1 gives single-spread root labels, 2 gives forward spread, and any other
        // style leaves null. The second pass may later override this per node.
        EdgeLabelPlacer rootPlacer = null;
        final int layoutStyle = this.getLayoutStyle();
        switch (layoutStyle) {
        case 1:
            rootPlacer = new EdgeLabelPlacer(EdgeLabelPlacer.SIDE_DEFAULT,
                    EdgeLabelPlacer.SPREAD_SINGLE);
            break;
        case 2:
            rootPlacer = new EdgeLabelPlacer(EdgeLabelPlacer.SIDE_DEFAULT,
                    EdgeLabelPlacer.SPREAD_FORWARD);
            break;
        default:
            break;
        }

        final Object straightStyle = isStraightLeaves() || b ? defaultStyle : subtreeHorizontal;

        // Edges are collected before any maps are filled. The second pass still reads
        // node.firstEdge(), so removal has to wait until both passes are done.
        final EdgeList edges = EdgeCollector.collect(na);
        // Caches the maximum child counts computed by hasWideSubtree, for this run only.
        final Map subtreeTable = new HashMap();
        final byte policy = getPolicy();

        for (NodeCursor nc = na.nodeCursor(); nc.valid(); nc.next()) {
            final Node2 node = nc.current();
            if (b)
                break;

            if (policy == POLICY_AUTO) {
                edgeStyles.set(node, straightStyle);
                comparators.set(node, comparator);
            } else if (policy == POLICY_CENTER || policy == POLICY_RIGHT
                    || policy == POLICY_BUS || policy == POLICY_LEFT) {
                // countLeafChildren returns -1 when any child has children of its own, so this
                // branch needs at least two children that are all leaves. For example, three leaf
                // children give 3, while a node with one inner child gives -1 and gets the
                // straight style.
                if (countLeafChildren(node) > 1) {
                    if (policy == POLICY_CENTER) {
                        edgeStyles.set(node, subtreeRight);
                    } else if (policy == POLICY_RIGHT) {
                        edgeStyles.set(node, subtreeLeft);
                    } else if (policy == POLICY_BUS) {
                        // With more than two leaf children the node gets the router, and with
                        // exactly two it gets subtreeLeft.
                        if (countLeafChildren(node) > 2) {
                            edgeStyles.set(node, straightRouter);
                        } else {
                            edgeStyles.set(node, subtreeLeft);
                        }
                    } else if (policy == POLICY_LEFT) {
                        // Besides more than two leaf children, the router also requires
                        // hasWideSubtree, which uses and fills subtreeTable.
                        if (countLeafChildren(node) > 2 && hasWideSubtree(node, subtreeTable)) {
                            edgeStyles.set(node, straightRouter);
                        } else {
                            edgeStyles.set(node, subtreeLeft);
                        }
                    }

                    // These nodes store null as their comparator, while every other branch stores
                    // the configured one.
                    comparators.set(node, null);
                } else {
                    edgeStyles.set(node, straightStyle);
                    comparators.set(node, comparator);
                }
            } else if (policy == POLICY_BUS_INDEPENDENT) {
                edgeStyles.set(node, leafStyle);
                comparators.set(node, comparator);
            } else {
                edgeStyles.set(node, straightStyle);
                comparators.set(node, comparator);
            } 

            // Every node visited first gets the root placer, which may be null. The pass below may
            // replace it.
            placers.set(node, rootPlacer);
        }
        /* end node cursor */

        if (2 == layoutStyle || 1 == layoutStyle) {
            final EdgeLabelPlacer leftPlacer = new EdgeLabelPlacer(
                    EdgeLabelPlacer.SIDE_LEFT, EdgeLabelPlacer.SPREAD_SINGLE);
            final EdgeLabelPlacer rightPlacer = new EdgeLabelPlacer(
                    EdgeLabelPlacer.SIDE_RIGHT, EdgeLabelPlacer.SPREAD_SINGLE);
            final EdgeLabelPlacer straightPlacer = new EdgeLabelPlacer(
                    EdgeLabelPlacer.SIDE_ALTERNATING, EdgeLabelPlacer.SPREAD_SINGLE);
            final EdgeLabelPlacer forkRootPlacer = new EdgeLabelPlacer(
                    EdgeLabelPlacer.SIDE_DEFAULT, EdgeLabelPlacer.SPREAD_REVERSE);
            final EdgeLabelPlacer castStraightPlacer = new EdgeLabelPlacer(
                    EdgeLabelPlacer.SIDE_DEFAULT, EdgeLabelPlacer.SPREAD_ALTERNATING);

            final boolean branch = 2 == layoutStyle;

            for (NodeCursor nc = na.nodeCursor(); nc.valid(); nc.next()) {
                final Node2 node = nc.current();
                // The target of the node's first edge is taken as its parent, the same convention
                // hasWideSubtree uses.
                if (node.degree() > 0) {
                    final Edge edge = node.firstEdge();
                    final Node2 parent = edge.target();
                    // A node whose own edge already has a label keeps the placer from the first
                    // pass. Only its parent's placer may still change.
                    final boolean hasEdgeLabel = hasEdgeLabel(edge, na);

                    final Object parentStyle = edgeStyles.get(parent);

                    // The arrangement objects are shared instances, so the identity comparison
                    // finds which arrangement the parent received. With style 2, each child of
                    // such a parent sets the same fork placer on it again.
                    if (parentStyle == subtreeLeft) {
                        if ( !hasEdgeLabel)
                            placers.set(node, leftPlacer);
                        if (branch)
                            placers.set(parent, forkRootPlacer);
                    } else if (parentStyle == subtreeRight) {
                        if ( !hasEdgeLabel)
                            placers.set(node, rightPlacer);
                    } else if (parentStyle == straightRouter) {
                        // for edge location
                        if ( !hasEdgeLabel)
                            placers.set(node, straightPlacer);

                        // for root location
                        if (branch)
                            placers.set(parent, castStraightPlacer);
                    }

                }
                if (b)
                    break;
            }
            /* end node cursor */
        } 

        // remove the collected edges
        for (EdgeCursor ec = edges.edgeCursor(); ec.valid(); ec.next()) {
            na.removeEdge(ec.current());
            if (b)
                break;
        }

        /* apply local layout */
        final LayoutHelper helper = new LayoutHelper(this);
        helper.setEdgeLabelsEnabled(edgeLabelsEnabled);
        helper.setNodeLabelsEnabled(nodeLabelsEnabled);
        helper.setCompactionEnabled(isCompactionEnabled());
        
        helper.setCoreLayouter(this.getCoreLayouter());
        helper.layout(na);


        // Disposal and key removal come after the helper finishes, because the helper reads the
        // maps during its layout.
        na.disposeNodeMap(edgeStyles);
        na.disposeNodeMap(comparators);
        na.disposeNodeMap(placers);
        na.removeNodeMap(TreeLayoutBase.EDGE_STYLE_KEY);
        na.removeNodeMap(TreeLayoutBase.COMPARATOR_KEY);
        na.removeNodeMap(TreeLayoutBase.EDGE_PLACER_KEY);
    }

    /**
     * Returns false when edge labels are disabled, when the graph has no edge-label provider, or
     * when the edge's label array is null or empty.
     */
    private boolean hasEdgeLabel(Edge edge, Graph na) {
        final DataProvider labelDP = na
                .getDataProvider(LabelKeys.EDGE_LABELS);
        if ( !isEdgeLabelsEnabled() || labelDP == null)
            return false;

        final EdgeLabel[] labels = (EdgeLabel[]) labelDP.get(edge);
        if (labels == null || labels.length <= 0)
            return false;

        return true;
    }

    /**
     * Returns whether the node has more children than half of the largest
     * child count among its parent's children. A node without parent counts
     * as wide, a node with several outgoing edges does not.
     */
    private boolean hasWideSubtree(Node2 node, Map table) {
        boolean b = EdgeRoutingStyle.FLAG!=0;
        // A node with several edges is never wide, and a node with no edge always is.
        if (node.degree() > 1)
            return false;
        if (node.degree() == 0)
            return true;

        final Node2 parent = node.firstEdge().target();
        int maxChildren = 0;
        // A maximum already stored for the parent is reused without scanning the siblings.
        if (table.containsKey(parent)) {
            maxChildren = ((Integer) table.get(parent)).intValue();
            if ( !b)
                return node.childCount() > maxChildren / 2;
        }

        // Siblings with a non-leaf child get -1 from countLeafChildren and never raise the
        // maximum. For example, if siblings have 4 and 2 leaf children, the maximum becomes 4, and
        // a node with 3 children is wide because 3 > 4/2 = 2.
        for (NodeCursor nc = parent.childNodes(); nc.valid(); nc.next()) {
            final Node2 child = nc.current();
            final int child_count = countLeafChildren(child);
            if (b)
                return child_count > maxChildren;

            if (child_count > maxChildren)
                maxChildren = child.childCount();
        }

        table.put(node, new Integer(maxChildren));

        // Integer division halves the maximum, so a maximum of 5 gives 2 and a node needs 3 or
        // more children.
        return node.childCount() > maxChildren / 2;
    }

    /**
     * Returns the number of children when all of them are leaves, and 0 for a leaf. It returns -1
     * as soon as any child has children. For example, two leaf children give 2, while a leaf and
     * an inner child give -1.
     */
    private int countLeafChildren(Node2 node) {
        int count = 0;

        for (NodeCursor nc = node.childNodes(); nc.valid(); nc.next()) {
            ++count;
            if (nc.current().childCount() > 0)
                return -1;
        }

        return count;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public Comparator getComparator() {
        return this.comparator;
    }

    /**
     * No validation. Only 1 and 2 change label placement, as described for the layoutStyle field.
     */
    public void setLayoutStyle(int style) {
        this.layoutStyle = style;
    }

    public int getLayoutStyle() {
        return this.layoutStyle;
    }

    public void setChildPlacement(int placement) {
        this.childPlacement = placement;
    }

    public int getChildPlacement() {
        return this.childPlacement;
    }

    public void setSiblingSpacing(double spacing) {
        this.siblingSpacing = spacing;
    }

    public double getSiblingSpacing() {
        return this.siblingSpacing;
    }

    public void setLevelSpacing(double spacing) {
        this.levelSpacing = spacing;
    }

    public double getLevelSpacing() {
        return this.levelSpacing;
    }

    public boolean isNodeLabelsEnabled() {
        return this.nodeLabelsEnabled;
    }

    public void setNodeLabelsEnabled(boolean enable) {
        // The field is updated before updateLabelTranslator runs, so it keeps the new value even
        // if that call throws IllegalStateException.
        this.nodeLabelsEnabled = enable;
        this.updateLabelTranslator();
    }

    public boolean isEdgeLabelsEnabled() {
        return edgeLabelsEnabled;
    }

    public void setEdgeLabelsEnabled(boolean enable) {
        this.edgeLabelsEnabled = enable;
        this.updateLabelTranslator();
    }

    /**
     * Turning both label kinds off only disables the translator and leaves the core layouter in
     * place.
     */
    private void updateLabelTranslator() {
        boolean b = EdgeRoutingStyle.FLAG !=0;
        if ( !edgeLabelsEnabled && !nodeLabelsEnabled) {
            this.setLabelTranslatorEnabled(false);
            return;
        }

        // A new LabelLayouter is installed on every call. The active core layouter is then
        // expected to be a LabelLayouter, and an IllegalStateException is thrown otherwise.
        this.setLabelLayouter(new LabelLayouter());

        final CoreLayouter p = this.getActiveCoreLayouter();
        if (p instanceof LabelLayouter) {
            ((LabelLayouter) p).setEdgeLabelsEnabled(this.edgeLabelsEnabled);
            ((LabelLayouter) p).setEdgeLabelPlacement(this.edgeLabelsEnabled);
            ((LabelLayouter) p).setNodeLabelsEnabled(this.nodeLabelsEnabled);
        } else {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        if(b)
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        // The translator is enabled only after the label layouter has been configured.
        this.setLabelTranslatorEnabled(true);
    }

    /**
     * Returns the ratio used to calculate gap between siblings.
     */
    public double getSiblingGapRatio() {
        return siblingGapRatio;
    }

    /**
     * Sets the ratio used to calculate gap between siblings.
     */
    public void setSiblingGapRatio(double ratio) {
        this.siblingGapRatio = ratio;
    }

    /**
     * Returns the ratio used to calculate gap between levels.
     */
    public double getLevelGapRatio() {
        return levelGapRatio;
    }

    /**
     * Sets the ratio used to calculate gap between levels.
     */
    public void setLevelGapRatio(double ratio) {
        this.levelGapRatio = ratio;
    }

    /**
     * Any style other than DEFAULT forces the special layout.
     */
    public void setEdgeStyle(EdgeRoutingStyle.RoutingDirection style) {
        this.edgeStyle = style;
    }

    public EdgeRoutingStyle.RoutingDirection getEdgeStyle() {
        return this.edgeStyle;
    }

    /**
     * Side sets the offset of the label on the node's own edge. Spread sets how labels on the
     * node's adjacent edges are distributed across the node's width. Both are fixed at
     * construction.
     */
    private static class EdgeLabelPlacer implements LabelPlacementStrategy {
        static final byte SIDE_DEFAULT = 0;

        static final byte SIDE_RIGHT = 1;

        static final byte SIDE_LEFT = 2;

        static final byte SIDE_ALTERNATING = 3;

        static final byte SPREAD_SINGLE = 0;

        static final byte SPREAD_FORWARD = 1;

        static final byte SPREAD_REVERSE = 2;

        static final byte SPREAD_ALTERNATING = 3;
 
        private final byte side;
        private final byte spread;

        EdgeLabelPlacer(byte side, byte spread) {
            this.side = side;
            this.spread = spread;
        }

        @Override
        public void placeLabel(LayoutGraph na, Node2 node) {
            // The style map holds the arrangement object chosen for the node. Unless that object
            // is an EdgeRoutingStyle, the DEFAULT direction supplies the box's side.
            final EdgeStyleSource provider = (EdgeStyleSource) na
                    .getDataProvider(TreeLayoutBase.EDGE_STYLE_KEY).get(node);

            EdgeRoutingStyle.RoutingDirection style = EdgeRoutingStyle.RoutingDirection.DEFAULT;
            if (provider instanceof EdgeRoutingStyle)
                style = ((EdgeRoutingStyle) provider).getDirection();

            LabelBox box = new LabelBox(style.getSide(), na.getNodeBox(node));

            // Any node with an edge gets an endpoint offset, and a node with children also gets
            // offsets along its edges.
            if (node.degree() > 0)
                this.positionAtEndpoint(node, na, box);

            if (node.childCount() > 0)
                this.positionAlongEdge(node, na, box);
        }

        protected void positionAtEndpoint(Node2 node, LayoutGraph na, LabelBox box) {
            boolean b = EdgeRoutingStyle.FLAG !=0;
            byte side = this.side;
            final Edge edge = node.firstEdge();

            // The loop flips the side once for each edge of the parent that comes before this
            // node's edge, starting from right. The first sibling therefore gets right, the second
            // left, and the third right.
            if (SIDE_ALTERNATING == side) {
                // alternate the side for each sibling edge before this node's edge
                boolean pass = true;
                final Node2 parent = edge.target();
                for (EdgeCursor ec = parent.adjacentEdges(); ec.valid(); ec.next()) {
                    if(b) {
                        pass = false;
                        break;
                    }
                    if (ec.current().source() == node)
                        break;
                    pass = !pass;
                }
                side = pass ? SIDE_RIGHT : SIDE_LEFT;
            }

            // Right and left shift the label horizontally by half the box width. Any other side
            // lifts it by half the box height.
            switch (side) {
            case SIDE_RIGHT:
                na.setLabelOffset(edge, new Point2(.5d * box.getWidth(), 0));
                if( !b)
                    break;
            case SIDE_LEFT:
                na.setLabelOffset(edge, new Point2(-.5d * box.getWidth(), 0));
                if( !b)
                    break;
            default:
                na.setLabelOffset(edge, new Point2(0, -.5d * box.getHeight()));
                break;
            }
        }

        protected void positionAlongEdge(Node2 node, LayoutGraph na, LabelBox box) {
            boolean b = EdgeRoutingStyle.FLAG !=0;
            // Single spread gives every adjacent edge the same offset of half the box height
            // below.
            if (SPREAD_SINGLE == spread) {
                final Point2 offset = new Point2(0, .5d * box.getHeight());
                for (EdgeCursor ec = node.adjacentEdges(); ec.valid(); ec.next()) {
                    na.setEdgeLabelOffset(ec.current(), offset);
                    if(b)
                        break;
                }
                if( !b)
                    return;
            }

            // Even indexes step in from the left edge and odd indexes step in from the right. For
            // width 100 and 3 children, dx is 25, so indexes 0, 1 and 2 get x values of -25, 25
            // and 0.
            if (SPREAD_ALTERNATING == spread) {
                final int children = node.childCount();
                final double w = box.getWidth();
                final double left_x = -.5d * w;
                final double right_x = .5d * w;
                final double dx = w / (children + 1);
                final double y = .5d * box.getHeight();

                int index = 0;
                for (EdgeCursor ec = node.adjacentEdges(); ec.valid(); ec.next(), ++index) {
                    if ((index % 2) == 0) {
                        na.setEdgeLabelOffset(ec.current(), new Point2(left_x
                                + (index / 2 + 1) * dx, y));
                        if( !b)
                            continue;
                    }

                    na.setEdgeLabelOffset(ec.current(), new Point2(right_x
                            - (index + 1) / 2 * dx, y));
                    if(b)
                        break;
                }
                if( !b)
                    return;
            }

            final int children = node.childCount();
            double w = box.getWidth();
            double left_x =  -.5d*w;
            double dx =  w/(children+1);

            // Reverse negates both the start and the step, mirroring forward spread. For width 100
            // and 3 children, forward gives -25, 0 and 25, and reverse gives 25, 0 and -25.
            if (SPREAD_REVERSE == spread) {
            	left_x *= -1d;
            	dx *= -1d;
            }

            // Starting at 1 keeps the first label one step inside the box edge instead of on it.
            int index = 1;
            final double y = .5d * box.getHeight();
            for (EdgeCursor ec = node.adjacentEdges(); ec.valid(); ec.next(), ++index) {
                na.setEdgeLabelOffset(ec.current(), new Point2(left_x + index * dx, y));
                if (b)
                    break;
            }
            
        }
    }

    /**
     * Tree layout run that also places node labels when edge labels are
     * enabled in the owning layout.
     */
    private static class LayoutHelper extends TreeLayoutBase {
        /**
         * The gap passed to NodeLabelPlacer for node labels, fixed at 2.
         */
        private double labelOffset;
        private final TreeLayout outer;

        private LayoutHelper(TreeLayout parent) {
            this.outer = parent;
            this.labelOffset = 2.d;
        }

        @Override
        protected LayoutNode prepareNodeInfo(Node2 node) {
            // When the owning layout has edge labels on, the node's labels are placed with side 0
            // and labelOffset, using the label map inherited from TreeLayoutBase.
            LayoutNode info = super.prepareNodeInfo(node);

            if (this.outer.edgeLabelsEnabled) {
                NodeLabelPlacer placer;
                placer = new NodeLabelPlacer(node, this.labelMap);
                placer.place(info, (byte) 0,
                        this.labelOffset);
            }

            return info;
        }

        /**
         * Prepares the subtree with edge labels of the super class switched
         * off while the owning layout has edge labels enabled.
         */
        @Override
        protected LayoutNode prepareSubtree(Node2 node) {
            if (this.outer.edgeLabelsEnabled) {
                super.setEdgeLabelsEnabled(false);
                LayoutNode info = super.prepareSubtree(node);
                // Edge labels are switched back on afterwards, so later calls on the helper see
                // them enabled again.
                super.setEdgeLabelsEnabled(true);
                return info;
            } 
            else {
                return super.prepareSubtree(node);
            }
        }
    }
}
