/*
 * Lays out a genealogy graph whose individuals are linked only through nodes typed FAMILY, as read
 * from the provider under FAMILY_TYPE_KEY. doLayoutCore hides edges between flagged and unflagged
 * nodes and pulls out the flagged nodes, saving their names, labels and bounds. prepareNodes then
 * sets port offsets and constraints, and buildGroups joins parents with their families into
 * groups, split further by splitGroups, each backed by a new group node. FamilyTreeStage then runs
 * a recursive group layout over FamilyGroupStage and EdgeBendStage. The finally block and
 * restoreGraph undo the temporary providers and nodes, and a bus router draws the hidden edges
 * last.
 */
package app.layout.family;

import app.geometry.Bounds;
import app.geometry.Point2;
import app.layout.AbstractLayouter;
import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.layout.LayoutPipeline;
import app.layout.Layouter;
import app.layout.LayouterConfig;
import app.layout.PortConstraintKeys;
import app.layout.WrapperLayouter;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.layout.align.RecursiveGroupLayouter;
import app.layout.align2.AlignLayouter;
import app.layout.align2.segment.AlignSettings;
import app.layout.align2.segment.SegmentSettings;
import app.curve.segment.SequenceMemento;
import app.layout.router.BusRouter;
import app.layout.router.Feature;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.InvalidElementException;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.ObjectMap;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;

import java.util.ArrayList;
import java.util.Iterator;

public class FamilyTreeLayouter extends AbstractLayouter {
    /**
     * Key of the node provider that doLayoutCore requires; its values are compared against FAMILY
     * for family nodes and MALE for spouse ordering.
     */
    public static final String FAMILY_TYPE_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";

    public static final String FAMILY = "FAMILY";
    public static final String MALE = "MALE";
    public static final String FEMALE = "FEMALE";

    /**
     * The three alignment codes map to factors 0.0, 0.5 and 1.0 in both getLayout and
     * setAlignment; any other code is rejected by setAlignment.
     */
    public static final int ALIGN_LEFT = -1;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_RIGHT = 1;

    /**
     * Per-edge port group labels and port constraint objects, filled in prepareNodes and
     * splitGroups, registered under the PortConstraintKeys, and disposed and nulled in
     * restoreGraph.
     */
    private EdgeMap parentLabels;
    private EdgeMap childLabels;
    private EdgeMap primaryStyles;
    private EdgeMap secondaryStyles;
    /**
     * Node stores created in buildGroups and registered as providers for the grouping keys and
     * LayoutPipeline.KEY; restoreGraph removes and disposes each one.
     */
    private TypedStore layouterMap;
    private TypedStore nodeLabels;
    private TypedStore groupNames;
    private TypedStore familyFlags;
    private TypedStore nodeBounds;
    /**
     * Holds each family node's degree, counted by markFamilyNodes before any edge or node is
     * hidden; individuals get no entry.
     */
    private TypedStore nodeTypes;

    /**
     * Created lazily by getLayout unless setLayout supplied one first.
     */
    private Layouter layout;
    private boolean useFamilyLayout = true;
    private double nodeSpacing = 30.0D;
    private double layerSpacing = 10.0D;
    private boolean compactFamilies = true;
    private boolean mirrorLayout = false;
    private int alignment = 0;

    /**
     * Values for orientation; MODE_NONE is required for canUseFamilyLayout, and MODE_THREE and
     * MODE_FOUR invert the spouse ordering test in prepareNodes.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;

    private int orientation = 0;

    /**
     * Only created in prepareNodes when the layout is an AlignLayouter and orientation is not
     * MODE_NONE; restoreGraph clears and nulls it.
     */
    private SequenceMemento spouseLinks = null;
    /**
     * Indexed by node index and sized to the node count before buildGroups adds group nodes, so it
     * only covers the nodes that existed at that point.
     */
    private boolean[] visited;
    private ArrayList familyGroups;
    /**
     * Group nodes created by buildGroups, in the same order as familyGroups; restoreGraph deletes
     * them by pairing the two lists index by index.
     */
    private ElementList groupNodes;
    /**
     * Static, so it counts constructions across all instances, and only while Graph.traceEnabled
     * is set.
     */
    public static int tickCount;

    public FamilyTreeLayouter() {
        super();
        setUseCore(false);
        ((LayouterConfig) getSettings()).setFlags(12);
        // Left null so that the first getLayout call builds the default aligned layouter.
        this.layout = null;
        if (Graph.traceEnabled) {
            tickCount += 1;
        }
    }

    /**
     * Builds the default layouter on first use: segment settings are enabled with spacing 60 and
     * length 20, and the align factor follows the current alignment, e.g. ALIGN_RIGHT gives 1.0. A
     * layouter passed to setLayout is returned unchanged.
     */
    public Layouter getLayout() {
        if (this.layout == null) {
            final AlignLayouter alignLayouter = new AlignLayouter();
            final SegmentSettings segmentSettings = alignLayouter.getSegmentSettings();
            segmentSettings.setEnabled(true);
            segmentSettings.setSpacing(60.0D);
            segmentSettings.setLength(20.0D);
            final AlignSettings alignSettings = alignLayouter.getAlignSettings();
            switch (alignment) {
                case FamilyTreeLayouter.ALIGN_LEFT: {
                    alignSettings.setFactor(0.0D);
                    break;
                }
                case FamilyTreeLayouter.ALIGN_CENTER: {
                    alignSettings.setFactor(0.5D);
                    break;
                }
                case FamilyTreeLayouter.ALIGN_RIGHT: {
                    alignSettings.setFactor(1.0D);
                    break;
                }
            }
            this.layout = alignLayouter;
        }
        return this.layout;
    }

    /**
     * True only when family layout is enabled, orientation is MODE_NONE, and the layout, unwrapped
     * by one WrapperLayouter level, is an AlignLayouter. Calling getLayout here builds the default
     * layouter if none exists yet.
     */
    private boolean canUseFamilyLayout() {
        if (this.useFamilyLayout && this.orientation == FamilyTreeLayouter.MODE_NONE) {
            Layouter l = this.getLayout();
            if (l instanceof WrapperLayouter) {
                l = ((WrapperLayouter) l).getDelegate();
            }
            return l instanceof AlignLayouter;
        }
        return false;
    }

    public void setLayout(final Layouter layout) {
        this.layout = layout;
    }

    public void setNodeSpacing(final double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public double getNodeSpacing() {
        return this.nodeSpacing;
    }

    public void setLayerSpacing(final double layerSpacing) {
        this.layerSpacing = layerSpacing;
    }

    public double getLayerSpacing() {
        return this.layerSpacing;
    }

    public void setCompactFamilies(final boolean compactFamilies) {
        this.compactFamilies = compactFamilies;
    }

    public boolean isCompactFamilies() {
        return this.compactFamilies;
    }

    public void setMirrorLayout(final boolean mirrorLayout) {
        this.mirrorLayout = mirrorLayout;
    }

    public boolean isMirrorLayout() {
        return this.mirrorLayout;
    }

    public int getAlignment() {
        return this.alignment;
    }

    /**
     * The code is checked before anything changes, so an unknown code throws and leaves both the
     * field and the layouter as they were. A layouter that is not an AlignLayouter, or one not
     * built yet, gets no factor here; getLayout applies the stored code when it builds one.
     */
    public void setAlignment(final int i) {
        double factor;
        switch (i) {
            case FamilyTreeLayouter.ALIGN_LEFT: {
                factor = 0.0D;
                break;
            }
            case FamilyTreeLayouter.ALIGN_CENTER: {
                factor = 0.5D;
                break;
            }
            case FamilyTreeLayouter.ALIGN_RIGHT: {
                factor = 1.0D;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown alignment.");
            }
        }
        if (this.layout != null && this.layout instanceof AlignLayouter) {
            ((AlignLayouter) this.layout).getAlignSettings().setFactor(factor);
        }
        this.alignment = i;
    }

    /**
     * Checks the structure node by node and stops at the first violation. With no type provider
     * the result is false; a graph with no nodes yields true. For example, a family node with
     * three incoming edges, or an individual whose parent node is not a family node, gives false.
     */
    public boolean isFamilyTree(final LayoutGraph layoutGraph) {
        final DataProvider dataProvider = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
        if (dataProvider == null) {
            return false;
        }
        final NodeCursor nodeCursor = layoutGraph.nodeCursor();
        while (nodeCursor.ok()) {
            final Node3 node = nodeCursor.node();
            final NodeCursor inEdges = node.inEdges();
            if (FamilyTreeLayouter.FAMILY.equals(dataProvider.get(node))) {
                // a family node has at most two parents, none of them a family node
                if (inEdges.size() > 2) {
                    return false;
                }
                while (inEdges.ok()) {
                    if (FamilyTreeLayouter.FAMILY.equals(dataProvider.get(inEdges.node()))) {
                        return false;
                    }
                    inEdges.next();
                }
            } else {
                // an individual may only descend from family nodes
                while (inEdges.ok()) {
                    if (!FamilyTreeLayouter.FAMILY.equals(dataProvider.get(inEdges.node()))) {
                        return false;
                    }
                    inEdges.next();
                }
            }
            nodeCursor.next();
        }
        return true;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Any int is stored as given; only the MODE values are compared elsewhere.
     */
    public void setOrientation(final int i) {
        this.orientation = i;
    }

    /**
     * Replaces the store on every call, so the degrees always describe the graph passed to the
     * latest layout run.
     */
    private void markFamilyNodes(final LayoutGraph layoutGraph) {
        this.nodeTypes = DataFactory.createStore();
        final DataProvider dataProvider = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
        if (dataProvider != null) {
            final NodeCursor nodeCursor = layoutGraph.nodeCursor();
            while (nodeCursor.ok()) {
                final Node3 node = nodeCursor.node();
                if (FamilyTreeLayouter.FAMILY.equals(dataProvider.get(node))) {
                    this.nodeTypes.setInt(node, node.degree());
                }
                nodeCursor.next();
            }
        }
    }

    @Override
    protected void doLayoutCore(final LayoutGraph layoutGraph) {
        // The provider is required here, while prepareNodes and the collectors dereference it
        // without a check.
        if (layoutGraph.getDataProvider(FAMILY_TYPE_KEY) == null) {
            throw new IllegalStateException("DataProvider y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE is not registered to the graph.");
        }
        // graphRemover holds the flagged nodes and the temporary group nodes; graphRemover2 holds
        // the hidden edges. The finally block flushes graphRemover first and graphRemover2 last.
        final GraphRemover graphRemover = new GraphRemover(layoutGraph);
        final DataProvider dataProvider2 = layoutGraph.getDataProvider(GroupingKeys.FAMILY_FLAGS);
        final DataProvider dataProvider3 = layoutGraph.getDataProvider(GroupingKeys.GROUP_NAMES);
        final DataProvider dataProvider4 = layoutGraph.getDataProvider(GroupingKeys.NODE_LABELS);
        final DataProvider dataProvider5 = layoutGraph.getDataProvider(GroupingKeys.NODE_BOUNDS);
        final GraphRemover graphRemover2 = new GraphRemover(layoutGraph);
        EdgeMap edgeMap = null;
        // store flags removed nodes, store2 holds group names, store3 labels and store4 bounds,
        // keyed by node; map finds a flagged node from its label. All five go to FamilyGroupStage,
        // which receives them in place of the providers removed below.
        final TypedStore store = DataFactory.createStore();
        final TypedStore store2 = DataFactory.createStore();
        final TypedStore store3 = DataFactory.createStore();
        final TypedStore store4 = DataFactory.createStore();
        final ObjectMap map = DataFactory.createObjectMap();
        ElementList list = null;
        // Runs before anything is hidden, so the stored degrees still count edges that are removed
        // further on.
        this.markFamilyNodes(layoutGraph);
        if (dataProvider2 != null) {
            edgeMap = layoutGraph.createEdgeMap();
            boolean go = false;
            // edges that cross a group boundary are hidden and routed afterwards
            final EdgeCursor edgeCursor = layoutGraph.edgeCursor();
            while (edgeCursor.ok()) {
                final Edge edge = edgeCursor.edge();
                if (dataProvider2.test(edge.source()) != dataProvider2.test(edge.target())) {
                    edgeMap.setBoolean(edge, true);
                    graphRemover2.removeEdge(edge);
                    go = true;
                }
                else {
                    edgeMap.setBoolean(edge, false);
                }
                edgeCursor.next();
            }
            // With no crossing edge the map is dropped and nulled, which skips the bus routing
            // step at the end.
            if (!go) {
                layoutGraph.disposeEdgeMap(edgeMap);
                edgeMap = null;
            }
            final NodeCursor nodeCursor = layoutGraph.nodeCursor();
            while (nodeCursor.ok()) {
                final Node3 node = nodeCursor.node();
                // Because map is keyed by label, map.get(groupName(x)) later yields the flagged
                // node whose label is x's group name, which lets the code climb from a node to its
                // enclosing group nodes.
                if (dataProvider2.test(node)) {
                    map.put(dataProvider4.get(node), node);
                    graphRemover.removeNode(node);
                    store.setBoolean(node, true);
                    store2.setObject(node, dataProvider3.get(node));
                    store3.setObject(node, dataProvider4.get(node));
                    store4.setObject(node, dataProvider5.get(node));
                }
                nodeCursor.next();
            }
            // The caller's providers are taken off the graph so that buildGroups can register its
            // own under the same keys; the finally block puts them back.
            if (dataProvider2 != null) {
                layoutGraph.removeDataProvider(dataProvider2);
            }
            if (dataProvider3 != null) {
                layoutGraph.removeDataProvider(dataProvider3);
            }
            if (dataProvider4 != null) {
                layoutGraph.removeDataProvider(dataProvider4);
            }
            if (dataProvider5 != null) {
                layoutGraph.removeDataProvider(dataProvider5);
            }
        }
        // The arranger becomes the layouter stored in layouterMap for every member of a family
        // group.
        final FamilyTreeArranger familyTreeArranger = new FamilyTreeArranger(this, null);
        this.prepareNodes(layoutGraph, familyTreeArranger);
        // Second pass, after prepareNodes, that fills the three stores for every node GroupHelper
        // reports, using values from the caller's providers.
        if (dataProvider2 != null) {
            final GroupHelper groupHelper = new GroupHelper(layoutGraph);
            final NodeCursor nodeCursor = layoutGraph.nodeCursor();
            while (nodeCursor.ok()) {
                final Node3 node = nodeCursor.node();
                if (groupHelper.isGroupNode(node)) {
                    final ArrayList list2 = new ArrayList();
                    store.setBoolean(node, false);
                    // keep one child per distinct group name
                    final Iterator iterator = groupHelper.childrenOf(node).iterator();
                    while (iterator.hasNext()) {
                        final Node3 node2 = (Node3) iterator.next();
                        // Children without a group name are skipped. Names are compared by
                        // reference, so equal but distinct name objects count as different.
                        Object o = dataProvider3.get(node2);
                        if (o == null) {
                            continue;
                        }
                        for (int n5 = 0; n5 < list2.size(); ++n5) {
                            if (o == dataProvider3.get(list2.get(n5))) {
                                o = null;
                                break;
                            }
                        }
                        if (o == null) {
                            continue;
                        }
                        list2.add(node2);
                    }
                    // No child has a group name, so the first child's name and label are copied
                    // even though that name is null.
                    if (list2.size() == 0) {
                        final Node3 node3 = groupHelper.childrenOf(node).first();
                        store2.setObject(node, dataProvider3.get(node3));
                        store3.setObject(node, dataProvider4.get(node3));
                    }
                    else {
                        store2.setObject(node, dataProvider3.get(list2.get(0)));
                        store3.setObject(node, dataProvider4.get(list2.get(0)));
                        // For each listed child, this finds its group node through map and drops
                        // every listed child whose group name equals that group node's own group
                        // name. A child is therefore dropped when its group encloses another
                        // listed child's group.
                        if (list2.size() > 1) {
                            for (int n3 = 0; n3 < list2.size(); ++n3) {
                                final Node3 node4 = (Node3) map.get(dataProvider3.get(list2.get(n3)));
                                int n4 = 0;
                                while (n4 < list2.size()) {
                                    if (dataProvider4.get((Node3) map.get(dataProvider3.get(list2.get(n4)))).equals(dataProvider3.get(node4))) {
                                        list2.remove(n4);
                                    }
                                    ++n4;
                                }
                            }
                            store2.setObject(node, dataProvider3.get(list2.get(0)));
                            store3.setObject(node, dataProvider4.get(list2.get(0)));
                            // More than one unrelated group is still left, so a temporary node
                            // labeled "ngi" plus its index is created, flagged as removed, and
                            // recorded in list so that the finally block deletes it.
                            if (list2.size() != 1) {
                                if (list == null) {
                                    list = new ElementList();
                                }
                                final Node3 node4 = layoutGraph.createNode();
                                final String s = "ngi" + node4.index();
                                list.add(node4);
                                store.setBoolean(node4, true);
                                store3.setObject(node4, s);
                                // replace the remaining children by ancestors that share a common parent
                                int n6 = 1;
                                while (n6 < list2.size()) {
                                    Node3 node5 = (Node3) list2.get(0);
                                    boolean go5 = false;
                                    while (node5 != null) {
                                        final Node3 node6 = (Node3) map.get(dataProvider3.get(node5));
                                        Node3 node7 = (Node3) list2.get(n6);
                                        while (node7 != null) {
                                            final Node3 node8 = (Node3) map.get(dataProvider3.get(node7));
                                            if (node8 == node6) {
                                                if (list2.get(0) != node5) {
                                                    for (int i = 0; i < n6; ++i) {
                                                        list2.set(i, node5);
                                                    }
                                                }
                                                list2.set(n6, node7);
                                                go5 = true;
                                                break;
                                            }
                                            node7 = node8;
                                        }
                                        if (go5) {
                                            break;
                                        }
                                        for (int j = 0; j < n6; ++j) {
                                            list2.set(j, node5);
                                        }
                                        node5 = node6;
                                    }
                                    ++n6;
                                }
                                // Every entry left in list2 is moved into the new "ngi" group, and
                                // the temporary node takes the group of the first entry; in the
                                // example A and B go into the new group, which sits inside P.
                                for (int k = 0; k < list2.size(); ++k) {
                                    store2.setObject(list2.get(k), s);
                                }
                                store2.setObject(node4, dataProvider3.get(list2.get(0)));
                                // The temporary node is handed to graphRemover right away, so it
                                // exists only through the stores until the remover is flushed.
                                graphRemover.removeNode(node4);
                            }
                        }
                    }
                }
                else {
                    store.setBoolean(node, false);
                    store2.setObject(node, dataProvider3.get(node));
                    store3.setObject(node, dataProvider4.get(node));
                }
                nodeCursor.next();
            }
            groupHelper.dispose();
        }
        // EdgeBendStage wraps the configured layouter and feeds FamilyGroupStage, which runs
        // inside the pipeline given to the recursive group layouter. FamilyTreeStage drives the
        // whole run with the arranger.
        final EdgeBendStage edgeBendStage = new EdgeBendStage(this, this.getLayout());
        final FamilyGroupStage familyGroupStage = new FamilyGroupStage(this, edgeBendStage, graphRemover, dataProvider2, store, store2, store3, store4);
        final LayoutPipeline layoutPipeline = new LayoutPipeline();
        layoutPipeline.addStage(familyGroupStage);
        final RecursiveGroupLayouter recursiveGroupLayouter = new RecursiveGroupLayouter(layoutPipeline);
        // Full recursion is enabled only under the same conditions that canUseFamilyLayout checks.
        recursiveGroupLayouter.setFullRecursion(this.canUseFamilyLayout());
        try {
            new FamilyTreeStage(this, recursiveGroupLayouter, familyTreeArranger, edgeBendStage).doLayout(layoutGraph);
        }
        finally {
            // Runs even if the layout throws: the grouping providers registered by buildGroups are
            // removed, the temporary "ngi" nodes are deleted, and then the caller's own providers
            // are registered again where they existed.
            graphRemover.flushPending();
            layoutGraph.removeDataProvider(GroupingKeys.FAMILY_FLAGS);
            layoutGraph.removeDataProvider(GroupingKeys.GROUP_NAMES);
            layoutGraph.removeDataProvider(GroupingKeys.NODE_LABELS);
            layoutGraph.removeDataProvider(GroupingKeys.NODE_BOUNDS);
            if (list != null) {
                for (int l = 0; l < list.size(); ++l) {
                    layoutGraph.removeNode((Node3) list.get(l));
                }
            }
            if (dataProvider2 != null) {
                layoutGraph.setDataProvider(GroupingKeys.FAMILY_FLAGS, dataProvider2);
            }
            if (dataProvider3 != null) {
                layoutGraph.setDataProvider(GroupingKeys.GROUP_NAMES, dataProvider3);
            }
            if (dataProvider4 != null) {
                layoutGraph.setDataProvider(GroupingKeys.NODE_LABELS, dataProvider4);
            }
            if (dataProvider5 != null) {
                layoutGraph.setDataProvider(GroupingKeys.NODE_BOUNDS, dataProvider5);
            }
            graphRemover2.flushPending();
            this.restoreGraph(layoutGraph);
        }
        // The hidden cross-boundary edges are routed last over the finished layout; edgeMap marks
        // them true and is removed and disposed even if routing fails.
        if (edgeMap != null) {
            layoutGraph.setDataProvider(Feature.KEY, edgeMap);
            final BusRouter busRouter = new BusRouter();
            busRouter.addFeature(Feature.KEY);
            try {
                busRouter.doLayout(layoutGraph);
            }
            finally {
                layoutGraph.removeDataProvider(Feature.KEY);
                layoutGraph.disposeEdgeMap(edgeMap);
            }
        }
    }

    /**
     * Must run before the layout stages, because it creates the four edge maps that splitGroups
     * writes into through buildGroups and registers them as port providers. restoreGraph undoes
     * all of this.
     */
    private void prepareNodes(final LayoutGraph layoutGraph, final Layouter layouter) {
        final DataProvider dataProvider = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
        this.parentLabels = layoutGraph.createEdgeMap();
        this.childLabels = layoutGraph.createEdgeMap();
        this.primaryStyles = layoutGraph.createEdgeMap();
        this.secondaryStyles = layoutGraph.createEdgeMap();
        // Reads the field directly, so a layout that getLayout has not built yet counts as not
        // being an AlignLayouter and no spouse memento is made.
        if (this.layout instanceof AlignLayouter && this.orientation != FamilyTreeLayouter.MODE_NONE) {
            this.spouseLinks = ((AlignLayouter) this.layout).createMemento(layoutGraph);
        }
        this.buildGroups(layoutGraph, layouter);
        final NodeCursor nodeCursor = layoutGraph.nodeCursor();
        while (nodeCursor.ok()) {
            final Node3 node = nodeCursor.node();
            if (FamilyTreeLayouter.FAMILY.equals(layoutGraph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
                Node3 node2 = null;
                // Walks every edge at the family node, incoming and outgoing. The offsets move the
                // source end down and the target end up by half of each node's height, attaching
                // the edge at the bottom of one node and the top of the other.
                final EdgeCursor edges = node.edges();
                while (edges.ok()) {
                    final Node3 target = edges.edge().target();
                    // The target of the first edge is kept as the reference node that all later
                    // targets are paired with.
                    if (node2 == null) {
                        node2 = target;
                    }
                    layoutGraph.setSourcePointOffset(edges.edge(), new Point2(0.0D, layoutGraph.getNodeBounds(edges.edge().source()).getHeight() / 2.0D));
                    layoutGraph.setTargetPointOffset(edges.edge(), new Point2(0.0D, -layoutGraph.getNodeBounds(edges.edge().target()).getHeight() / 2.0D));
                    this.primaryStyles.setObject(edges.edge(), BooleanData.of((byte) 2, true));
                    this.secondaryStyles.setObject(edges.edge(), BooleanData.of((byte) 1, true));
                    if (this.spouseLinks != null && node2 != target) {
                        // The two tests are combined with an inequality, so MODE_THREE or
                        // MODE_FOUR reverses the choice; e.g. with MODE_ONE and a MALE target the
                        // result is true and restoreMemento is called.
                        if ((this.orientation == FamilyTreeLayouter.MODE_FOUR || this.orientation == FamilyTreeLayouter.MODE_THREE) != FamilyTreeLayouter.MALE.equals(dataProvider.get(target))) {
                            this.spouseLinks.restoreMemento(node2, target);
                        }
                        else {
                            this.spouseLinks.storeMemento(node2, target);
                        }
                    }
                    edges.next();
                }
                final ArrayList list = new ArrayList();
                // Every edge of the family shares the source group "CG" plus the node index. The
                // target group is given only to the first edge reaching each distinct non-null
                // group name; edges to ungrouped nodes always get it.
                final String string = "CG" + node.index();
                final EdgeCursor edges2 = node.edges();
                while (edges2.ok()) {
                    final Edge edge = edges2.edge();
                    this.parentLabels.setObject(edge, string);
                    final Object value = this.groupNames.get(edge.target());
                    if (value == null || list.indexOf(value) == -1) {
                        this.childLabels.setObject(edge, string);
                        if (value != null) {
                            list.add(value);
                        }
                    }
                    edges2.next();
                }
            }
            nodeCursor.next();
        }
        layoutGraph.setDataProvider(PortConstraintKeys.SOURCE_GROUP, this.parentLabels);
        layoutGraph.setDataProvider(PortConstraintKeys.TARGET_GROUP, this.childLabels);
        layoutGraph.setDataProvider(PortConstraintKeys.SOURCE_CONSTRAINT, this.primaryStyles);
        layoutGraph.setDataProvider(PortConstraintKeys.TARGET_CONSTRAINT, this.secondaryStyles);
    }

    /**
     * Each still-unvisited node seeds a traversal that collects one connected set, which
     * splitGroups then splits. Every part with at least two nodes becomes a group named "GN"
     * followed by the member indices, each followed by '/', e.g. "GN3/5/7/".
     */
    private void buildGroups(final LayoutGraph layoutGraph, final Layouter layouter) {
        this.visited = new boolean[layoutGraph.nodeCount()];
        this.familyGroups = new ArrayList();
        final ArrayList list = new ArrayList();
        this.groupNodes = new ElementList();
        this.nodeLabels = layoutGraph.createStore();
        this.groupNames = layoutGraph.createStore();
        this.familyFlags = layoutGraph.createStore();
        this.layouterMap = layoutGraph.createStore();
        this.nodeBounds = layoutGraph.createStore();
        final NodeCursor nodeCursor = layoutGraph.nodeCursor();
        while (nodeCursor.ok()) {
            // If the node was already reached from an earlier seed, the collectors return at once
            // and the empty list yields no group.
            final ElementList list2 = new ElementList();
            final Node3 node = nodeCursor.node();
            this.nodeLabels.setObject(node, "n" + node.index());
            if (FamilyTreeLayouter.FAMILY.equals(layoutGraph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
                this.collectParents(node, list2);
            }
            else {
                this.collectChildren(node, list2);
            }
            final ArrayList list3 = new ArrayList();
            list3.add(list2);
            this.splitGroups(list2, list3);
            for (int i = 0; i < list3.size(); ++i) {
                final ElementList list4 = (ElementList) list3.get(i);
                if (list4.size() > 1) {
                    final StringBuffer sb = new StringBuffer("GN");
                    for (int j = 0; j < list4.size(); ++j) {
                        sb.append(String.valueOf(((Node3) list4.get(j)).index()));
                        sb.append('/');
                    }
                    list.add(sb.toString());
                    this.familyGroups.add(list4);
                }
            }
            nodeCursor.next();
        }
        // one additional group node per family group
        for (int k = 0; k < this.familyGroups.size(); ++k) {
            final Bounds bounds = new Bounds(0.0D, 0.0D, 0.0D, 0.0D);
            final Node3 node2 = layoutGraph.createNode();
            final ElementList list5 = (ElementList) this.familyGroups.get(k);
            this.groupNodes.add(node2);
            for (int l = 0; l < list5.size(); ++l) {
                final Node3 node3 = (Node3) list5.get(l);
                this.groupNames.setObject(node3, list.get(k));
                this.layouterMap.setObject(node3, layouter);
                this.nodeBounds.setObject(node3, bounds);
            }
            this.nodeBounds.setObject(node2, bounds);
            this.familyFlags.setBoolean(node2, true);
            this.nodeLabels.setObject(node2, list.get(k));
        }
        layoutGraph.setDataProvider(GroupingKeys.NODE_LABELS, this.nodeLabels);
        layoutGraph.setDataProvider(GroupingKeys.GROUP_NAMES, this.groupNames);
        layoutGraph.setDataProvider(GroupingKeys.FAMILY_FLAGS, this.familyFlags);
        layoutGraph.setDataProvider(GroupingKeys.NODE_BOUNDS, this.nodeBounds);
        layoutGraph.setDataProvider(LayoutPipeline.KEY, this.layouterMap);
    }

    /**
     * From a family node the walk only follows incoming edges to parents. Example: A is a parent
     * in families F and G, B in F and C in G; starting at A collects A, F, B, G and C, while
     * children reached only through outgoing family edges stay out.
     */
    private void collectParents(final Node3 node, final ElementList list) {
        if (FamilyTreeLayouter.FAMILY.equals(node.graph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
            if (this.visited[node.index()]) {
                return;
            }
            list.add(node);
            this.visited[node.index()] = true;
            int n2 = 0;
            final NodeCursor inEdges = node.inEdges();
            while (inEdges.ok()) {
                this.collectChildren(inEdges.node(), list);
                // The count is checked after the parent is visited, so the third parent has
                // already been collected when the exception is thrown.
                if (++n2 > 2) {
                    throw new InvalidElementException("Family node has more than two parent nodes");
                }
                inEdges.next();
            }
            return;
        }
        // A non-family node can only reach here as the out-neighbour of an individual, so this
        // rejects an individual-to-individual edge.
        throw new InvalidElementException("Direct link between two individuals");
    }

    /**
     * From an individual the walk follows outgoing edges to the families in which that individual
     * is a parent; a family node reaching here means two family nodes are linked.
     */
    private void collectChildren(final Node3 node, final ElementList list) {
        if (!FamilyTreeLayouter.FAMILY.equals(node.graph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
            if (this.visited[node.index()]) {
                return;
            }
            list.add(node);
            this.visited[node.index()] = true;
            final NodeCursor outEdges = node.outEdges();
            while (outEdges.ok()) {
                this.collectParents(outEdges.node(), list);
                outEdges.next();
            }
            return;
        }
        throw new InvalidElementException("Direct link between two family nodes");
    }

    /**
     * The first family node in list order that has a child also in the list decides the split.
     * That child and every family it parents move to a new list, along with more nodes chosen
     * through isCrossing, and the edges into one family are given zero offsets and different
     * constraints. Both halves are then split again, and the new list is appended to list2, which
     * already holds the original list.
     */
    private void splitGroups(final ElementList list, final ArrayList list2) {
        int n2 = -1;
        int j = 0;
        // find a family node whose child belongs to the same group
        search:
        while (j < list.size()) {
            final Node3 node = (Node3) list.get(j);
            if (FamilyTreeLayouter.FAMILY.equals(node.graph().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
                final NodeCursor outEdges = node.outEdges();
                while (outEdges.ok()) {
                    n2 = list.indexOf(outEdges.node());
                    if (n2 > -1) {
                        break search;
                    }
                    outEdges.next();
                }
            }
            ++j;
        }
        // No such child exists, so the list stays as one group.
        if (n2 == -1) {
            return;
        }
        final ElementList list3 = new ElementList();
        final Node3 node2 = (Node3) list.get(j);
        final Node3 node3 = (Node3) list.get(n2);
        Node3 node4 = null;
        list.remove(node3);
        list3.add(node3);
        final NodeCursor outEdges2 = node3.outEdges();
        while (outEdges2.ok()) {
            final Node3 node5 = outEdges2.node();
            list.remove(node5);
            list3.add(node5);
            final NodeCursor inEdges = node5.inEdges();
            while (inEdges.ok()) {
                final Node3 node6 = inEdges.node();
                if (node6 != node3) {
                    // For each family of the split child, other parents for which isCrossing holds
                    // pull further nodes across through moveDescendants. Otherwise that family is
                    // remembered as node4, whose incoming edges are reset below.
                    if (this.isCrossing(node5, node6, node2, node3)) {
                        this.moveDescendants(node5, list, list3);
                    }
                    else {
                        node4 = node5;
                    }
                }
                inEdges.next();
            }
            outEdges2.next();
        }
        // Only edges from parents other than the split child are changed, so the child's own edge
        // into node4 keeps the offsets set in prepareNodes.
        final EdgeCursor edges = node4.incomingEdges();
        while (edges.ok()) {
            if (edges.edge().source() != node3) {
                final LayoutGraph layoutGraph = (LayoutGraph) node3.graph();
                layoutGraph.setSourcePointOffset(edges.edge(), new Point2(0.0D, 0.0D));
                layoutGraph.setTargetPointOffset(edges.edge(), new Point2(0.0D, 0.0D));
                this.primaryStyles.setObject(edges.edge(), BooleanData.of((byte) 0, true));
                this.secondaryStyles.setObject(edges.edge(), BooleanData.of((byte) 0, true));
            }
            edges.next();
        }
        this.splitGroups(list, list2);
        this.splitGroups(list3, list2);
        list2.add(list3);
    }

    /**
     * Looks at every family of node2 except node. Reaching node3 gives false. For each other
     * parent of such a family, reaching node4 gives true, and otherwise the check recurses from
     * that family and that parent, with any false result returned at once. When nothing decides
     * the question, the result is true.
     */
    private boolean isCrossing(final Node3 node, final Node3 node2, final Node3 node3, final Node3 node4) {
        final NodeCursor outEdges = node2.outEdges();
        while (outEdges.ok()) {
            final Node3 node5 = outEdges.node();
            if (node5 != node) {
                if (node5 == node3) {
                    return false;
                }
                final NodeCursor inEdges = node5.inEdges();
                while (inEdges.ok()) {
                    final Node3 node6 = inEdges.node();
                    if (node6 != node2) {
                        if (node6 == node4) {
                            return true;
                        }
                        if (!this.isCrossing(node5, node6, node3, node4)) {
                            return false;
                        }
                    }
                    inEdges.next();
                }
            }
            outEdges.next();
        }
        return true;
    }

    /**
     * Moves every parent of node that is still in list into list2, then moves each family of that
     * parent still in list and repeats from that family. The membership checks stop the recursion
     * once every reachable node has moved.
     */
    private void moveDescendants(final Node3 node, final ElementList list, final ElementList list2) {
        final NodeCursor nodeCursor = node.inEdges();
        while (nodeCursor.ok()) {
            final Node3 node2 = nodeCursor.node();
            if (list.indexOf(node2) >= 0) {
                list.remove(node2);
                list2.add(node2);
                final NodeCursor outEdges = node2.outEdges();
                while (outEdges.ok()) {
                    final Node3 node3 = outEdges.node();
                    if (list.indexOf(node3) > -1) {
                        list.remove(node3);
                        list2.add(node3);
                        this.moveDescendants(node3, list, list2);
                    }
                    outEdges.next();
                }
            }
            nodeCursor.next();
        }
    }

    /**
     * Each step checks for null first, so calling it again or after a partial prepareNodes does no
     * harm, and every field it clears is set to null. The group nodes are removed by pairing
     * familyGroups with groupNodes index by index.
     */
    private void restoreGraph(final LayoutGraph layoutGraph) {
        if (this.parentLabels != null) {
            layoutGraph.removeDataProvider(PortConstraintKeys.SOURCE_GROUP);
            layoutGraph.disposeEdgeMap(this.parentLabels);
            this.parentLabels = null;
        }
        if (this.childLabels != null) {
            layoutGraph.removeDataProvider(PortConstraintKeys.TARGET_GROUP);
            layoutGraph.disposeEdgeMap(this.childLabels);
            this.childLabels = null;
        }
        if (this.primaryStyles != null) {
            layoutGraph.removeDataProvider(PortConstraintKeys.SOURCE_CONSTRAINT);
            layoutGraph.disposeEdgeMap(this.primaryStyles);
            this.primaryStyles = null;
        }
        if (this.secondaryStyles != null) {
            layoutGraph.removeDataProvider(PortConstraintKeys.TARGET_CONSTRAINT);
            layoutGraph.disposeEdgeMap(this.secondaryStyles);
            this.secondaryStyles = null;
        }
        if (this.nodeBounds != null) {
            layoutGraph.removeDataProvider(GroupingKeys.NODE_BOUNDS);
            layoutGraph.disposeNodeMap(this.nodeBounds);
            this.nodeBounds = null;
        }
        if (this.layouterMap != null) {
            layoutGraph.removeDataProvider(LayoutPipeline.KEY);
            layoutGraph.disposeNodeMap(this.layouterMap);
            this.layouterMap = null;
        }
        if (this.nodeLabels != null) {
            layoutGraph.removeDataProvider(GroupingKeys.NODE_LABELS);
            layoutGraph.disposeNodeMap(this.nodeLabels);
            this.nodeLabels = null;
        }
        if (this.groupNames != null) {
            layoutGraph.removeDataProvider(GroupingKeys.GROUP_NAMES);
            layoutGraph.disposeNodeMap(this.groupNames);
            this.groupNames = null;
        }
        if (this.familyFlags != null) {
            layoutGraph.removeDataProvider(GroupingKeys.FAMILY_FLAGS);
            layoutGraph.disposeNodeMap(this.familyFlags);
            this.familyFlags = null;
        }
        if (this.familyGroups != null) {
            for (int i = 0; i < this.familyGroups.size(); ++i) {
                layoutGraph.removeNode((Node3) this.groupNodes.get(i));
            }
        }
        if (this.spouseLinks != null) {
            this.spouseLinks.clearMementos();
            this.spouseLinks = null;
        }
    }

    /**
     * Static accessors give the stage classes of this package access to private state.
     * getGroupNodesOf and the map and store accessors return the live objects, which restoreGraph
     * later disposes or nulls.
     */
    static boolean canUseFamilyLayoutOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.canUseFamilyLayout();
    }

    static ElementList getGroupNodesOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.groupNodes;
    }

    static EdgeMap getSecondaryStylesOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.secondaryStyles;
    }

    static TypedStore getNodeBoundsOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.nodeBounds;
    }

    static TypedStore getNodeTypesOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.nodeTypes;
    }

    static boolean isCompactFamiliesOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.compactFamilies;
    }

    static double getLayerSpacingOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.layerSpacing;
    }

    static double getNodeSpacingOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.nodeSpacing;
    }

    static int getAlignmentOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.alignment;
    }

    static boolean isMirrorLayoutOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.mirrorLayout;
    }

    static int getOrientationOf(final FamilyTreeLayouter familyTreeLayouter) {
        return familyTreeLayouter.orientation;
    }
}
