/*
 * Builds a derived graph in a target graph from selected nodes or edges of a source graph, then
 * lays out the target and refreshes its views. apply() brackets the work: it clears the target,
 * calls the subclass's layoutInternal to fill it, runs applyStyle, and finally refreshes every
 * view. BaseLayout holds the selection and its element kind, and it can create debounced updaters
 * that re-run apply when the source selection changes or the pointer rests. The model and edge
 * layouts usually pass node and edge sets to a ModelView, which lets the source graph's
 * ModelViewManager copy them and keep the mappings. Their mirror and cascade modes instead copy
 * elements themselves and register each pair. FolderLayout copies folder contents with its own
 * weak maps, and it assigns per-folder cluster ids that a grouped layouter reads.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.ObjectCursor;
import com.welneria.obf.centrality.Subsets;
import com.welneria.obf.graph.diagram.layout.FolderRealizer;
import com.welneria.obf.graph.diagram.layout.GroupRealizer;
import com.welneria.obf.B.I.layout.StyleNode;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.placement.DelegatingLayouter;
import com.welneria.obf.graph.placement.GroupedLayouter;
import com.welneria.labeling.placement.LayoutKeys;
import com.welneria.labeling.placement.Layouter;
import com.welneria.obf.hierarchic.incremental.HierarchicIncrementalLayouter;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.graph.util.GraphCopier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

/** An abstract base class that builds a view of parts of a source graph
 * inside a target graph and lays out the target graph.
 */
public abstract class LayoutAlgorithm {
    /**
     * The layouter that applyStyle runs. The constructor sets it from createDefaultLayout, and it
     * may be null, in which case applyStyle skips layout altogether, as with NodeClosureLayout's
     * default.
     */
    private Layouter layout;

    /**
     * Calls the overridable createDefaultLayout while subclass constructors have not yet run, so
     * overrides must not read subclass instance fields. The overrides shown only create new
     * objects or return null.
     */
    protected LayoutAlgorithm() {
        super();
        layout = createDefaultLayout();
    }

    public Layouter getLayout() {
        return layout;
    }

    public void setLayout(Layouter layout) {
        this.layout = layout;
    }

    /**
     * Returns a hierarchic incremental layouter with the hierarchic setting, edge routing and
     * label layout enabled and a node-to-node distance of 5.0. Subclasses override this to use a
     * different default or none at all.
     */
    protected Layouter createDefaultLayout() {
        // Default: hierarchic layout
        HierarchicIncrementalLayouter hil = new HierarchicIncrementalLayouter();
        hil.setHierarchicSetting(true);
        hil.setNodeToNodeDistance(5.0);
        hil.setRoutingEnabled(true);
        hil.setLabelLayoutEnabled(true);
        return hil;
    }

    /** Rebuilds the target graph, lays it out and refreshes its views.
     */
    public void apply() {
        // The order matters: the target is cleared before layoutInternal refills it, and layout
        // runs on the filled graph inside the same beginUpdate/endUpdate bracket. The finally
        // block guarantees endUpdate even when layoutInternal or the layouter throws. refreshCells
        // runs only after the bracket closes, and only when no exception escaped.
        final GraphView graph = getTargetModel();

        graph.beginUpdate();
        try {

            // Clear the target graph
            graph.clear();

            // Invoke subclass behavior
            layoutInternal();

            // Apply the configured layout
            applyStyle();

        } finally {
            graph.endUpdate();
        }

        refreshCells();
    }

    /** Fills the target graph -- hook for subclasses.
     */
    protected abstract void layoutInternal();

    /** Runs the configured layouter on the target graph.
     */
    protected void applyStyle() {
        // Reads the layouter through getLayout so that an overriding getter is honoured. With no
        // layouter, the elements keep whatever geometry the fill step gave them. Otherwise the
        // executor is set to blocking and the layouter is wrapped in a DelegatingLayouter before
        // it runs on the target.
        final Layouter layout = getLayout();
        if (layout != null) {
            final LayoutExecutor executor = new LayoutExecutor();
            executor.setBlocking(true);
            executor.doLayout(getTargetModel(), new DelegatingLayouter(layout));
        }
    }

    /** Refreshes all views of the target graph. */
    protected void refreshCells() {
        // Walks a snapshot cursor over the target's views and casts each entry to ViewComponent. A
        // graph component first fits its content, and then every view is refreshed.
        for (ObjectCursor it = getTargetModel().getSnapshotCursor(); it.isValid(); it.next()) {
            final ViewComponent a = (ViewComponent) it.current();
            if (a instanceof GraphComponent) {
                ((GraphComponent) a).fitContent();
            }
            a.refresh();
        }
    }

    /** Gets the graph whose elements are shown.
     * @return source graph
     */
    public abstract GraphView getSourceModel();

    /** Gets the graph that receives the result.
     * @return target graph
     */
    public abstract GraphView getTargetModel();

    /** Maps a node of the target graph to the source graph node it
     * represents. If no such node is known, this returns null.
     * @see #mapNodeBackward
     */
    public abstract Node2 mapNodeForward(Node2 node);

    /** Maps a node of the source graph to the target graph node
     * representing it. If no such node is known, this returns null.
     * @see #mapNodeForward
     */
    public abstract Node2 mapNodeBackward(Node2 node);

    /** Maps an edge of the target graph to the source graph edge it
     * represents. If no such edge is known, this returns null.
     *
     * @see #mapEdgeBackward
     */
    public abstract Edge mapEdgeForward(Edge edge);

    /** Maps an edge of the source graph to the target graph edge
     * representing it. If no such edge is known, this returns null.
     * @see #mapEdgeForward
     */
    public abstract Edge mapEdgeBackward(Edge edge);

    /** Connects a source graph with a target graph through the
     * <code>ModelViewManager</code> of the source graph.
     */
    private final static class ModelView {
        /**
         * The graph whose ModelViewManager owns all mappings. Every method fetches that manager
         * again through getOrCreateManager(source) instead of caching it.
         */
        final GraphView source;
        /**
         * The copy factory registered as the target's view provider. replaceSelection reinstalls
         * it for its call whenever another provider has been set on the target in the meantime.
         */
        final GraphCopier.CopyFactory mapping;
        final GraphView target;

        ModelView(final GraphView source, final GraphCopier.CopyFactory mapping, final GraphView target) {
            this.source = source;
            this.mapping = mapping;
            this.target = target;

            // Attaches the target as a view of the source only once. A second ModelView over the
            // same pair skips attaching, so the provider and the listening flag set by the first
            // ModelView stay in place.
            final ModelViewManager v = ModelViewManager.getOrCreateManager(source);
            if (!v.isView(target)) {
                v.attachViewWithOptions(target, null, false, false);
                v.setViewProvider(target, mapping);
                v.setListening(true);
            }
        }

        /**
         * The four helpers delegate to the manager. The toSource methods go from a target element
         * to the source element it shows, and the toTarget methods go from a source element to its
         * counterpart in this target.
         */
        Node2 toSourceNode(final Node2 node) {
            return ModelViewManager.getOrCreateManager(source).mapToSource(node);
        }

        Node2 toTargetNode(final Node2 node) {
            return ModelViewManager.getOrCreateManager(source).modelNodeToView(node, target);
        }

        Edge toSourceEdge(final Edge edge) {
            return ModelViewManager.getOrCreateManager(source).viewEdgeToModel(edge);
        }

        Edge toTargetEdge(final Edge edge) {
            return ModelViewManager.getOrCreateManager(source).modelEdgeToView(edge, target);
        }

        /**
         * Makes the target show exactly the given source nodes and edges by calling
         * applyItemsToView, after first copying the collections into NodeList2 and EdgeList. The
         * provider swap is scoped: a different current provider is replaced by mapping for this
         * call only, and the finally block restores it even when applyItemsToView throws.
         */
        void replaceSelection(final Collection nodes, final Collection edges) {
            final ModelViewManager manager = ModelViewManager.getOrCreateManager(source);
            final GraphCopier.CopyFactory current = manager.getViewProvider(target);
            if (current != mapping) {
                manager.setViewProvider(target, mapping);
            }

            try {
                manager.applyItemsToView(new NodeList2(nodes.iterator()).nodes(),
                        new EdgeList(edges.iterator()).edges(), target);

            } finally {
                if (current != mapping) {
                    manager.setViewProvider(target, current);
                }
            }
        }

        /**
         * Records a node correspondence for elements copied by hand rather than through
         * replaceSelection. The parameters shadow the fields, so this.source is the model graph
         * while source and target here are the two nodes.
         */
        void connectNodes(final Node2 source, final Node2 target) {
            ModelViewManager.getOrCreateManager(this.source).connectNodes(source, target);
        }

        /**
         * The edge counterpart of connectNodes. It registers the pair through the manager's
         * associateEdges.
         */
        void connectEdges(final Edge source, final Edge target) {
            ModelViewManager.getOrCreateManager(this.source).associateEdges(source, target);
        }
    }

    /**
     * Base class for concrete layout implementations.
     */
    public static abstract class BaseLayout extends LayoutAlgorithm {

        /**
         * Tags for the kind of element the selection holds. The constructor accepts only these two
         * values. On a layout of the other kind, every select, deselect and clear call does
         * nothing, and queries return false or an empty iterator.
         */
        public final static byte TYPE_NODE = 1;
        public final static byte TYPE_EDGE = 2;

        /**
         * Fixed at construction. It decides whether selection holds Node2 or Edge objects and
         * which branch each updater's timer callback takes.
         */
        final byte type;

        /** Whether a new selection replaces the current one. */
        boolean selectionOnly;

        /** Selected nodes or edges, depending on the type. */
        final Set selection;

        /**
         * Created lazily by attachUpdater and then kept, so the same listener instance is added to
         * and removed from the source graph.
         */
        GraphListener updater;
        /**
         * The number of milliseconds an updater waits after the last event. It is read only when
         * an updater's timer is built, so a later setDelay affects only updaters created
         * afterwards, and not the listener that attachUpdater reuses.
         */
        int delay = 100;

        /**
         * Rejects any type other than TYPE_NODE or TYPE_EDGE. The super() call has already run
         * createDefaultLayout by the time this check is made.
         */
        protected BaseLayout(final byte type) {
            super();
            if (TYPE_NODE != type && TYPE_EDGE != type) {
                throw new IllegalArgumentException("Unsupported type: " + type);
            }
            this.type = type;
            selection = new HashSet();
        }

        public byte getType() {
            return type;
        }

        public boolean isSelectionOnly() {
            return selectionOnly;
        }

        public void setSelectionOnly(final boolean selectionOnly) {
            this.selectionOnly = selectionOnly;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(final int delay) {
            this.delay = delay;
        }

        /**
         * Throws IllegalArgumentException for null or for an edge owned by any graph other than
         * the source model, before the selection is touched. With selectionOnly set, the set is
         * cleared first, so it holds at most one edge. Selecting an edge that is already selected
         * leaves the set as it was.
         */
        public void selectEdge(final Edge edge) {
            if (TYPE_EDGE == type) {
                if (edge == null || edge.getGraph() != getSourceModel()) {
                    throw edge == null ?
                        new IllegalArgumentException("null") :
                        new IllegalArgumentException("edge not in model graph");
                }

                if (selectionOnly) {
                    selection.clear();
                }
                selection.add(edge);
            }
        }

        /**
         * Removing an edge that is not selected, or calling this on a node layout, changes
         * nothing.
         */
        public void deselectEdge(final Edge edge) {
            if (TYPE_EDGE == type) {
                selection.remove(edge);
            }
        }

        /**
         * Always false on node layouts, even though the set holds nodes there.
         */
        public boolean isEdgeSelected(final Edge edge) {
            return TYPE_EDGE == type && selection.contains(edge);
        }

        public void clearEdgeSelection() {
            if (TYPE_EDGE == type) {
                selection.clear();
            }
        }

        /**
         * The iterator comes from an unmodifiable view, so its remove() throws
         * UnsupportedOperationException. The underlying HashSet is live, so changing the selection
         * during iteration may make the iterator throw ConcurrentModificationException.
         */
        public Iterator edgeSelectionIterator() {
            if (TYPE_EDGE == type) {
                return Collections.unmodifiableCollection(selection).iterator();
            }
            return Collections.EMPTY_LIST.iterator();
        }

        /**
         * Applies the same null and ownership checks as selectEdge. With selectionOnly set, each
         * call replaces the previous node, so the selection never grows past one. Edge layouts
         * ignore the call.
         */
        public void selectNode(final Node2 node) {
            if (TYPE_NODE == type) {
                if (node == null || node.getGraph() != getSourceModel()) {
                    throw node == null ?
                        new IllegalArgumentException("null") :
                        new IllegalArgumentException("node not in model graph");
                }

                if (selectionOnly) {
                    selection.clear();
                }
                selection.add(node);
            }
        }

        public void deselectNode(final Node2 node) {
            if (TYPE_NODE == type) {
                selection.remove(node);
            }
        }

        public boolean isNodeSelected(final Node2 node) {
            return TYPE_NODE == type && selection.contains(node);
        }

        public void clearNodeSelection() {
            if (TYPE_NODE == type) {
                selection.clear();
            }
        }

        /**
         * Returns an empty iterator on edge layouts. On node layouts it is a read-only view over
         * the live selection.
         */
        public Iterator nodeSelectionIterator() {
            if (TYPE_NODE == type) {
                return Collections.unmodifiableCollection(selection).iterator();
            }
            return Collections.EMPTY_LIST.iterator();
        }

        /**
         * Creates the listener on first use and registers it on the source graph. Because the
         * field is kept, a detach followed by a new attach re-registers the same listener together
         * with its timer and delay.
         */
        public void attachUpdater() {
            if (updater == null) {
                updater = createNodeUpdater();
            }
            getSourceModel().addGraphListener(updater);
        }

        /**
         * Does nothing before the first attach. The listener stays in the field afterwards so that
         * it can be reused.
         */
        public void detachUpdater() {
            if (updater != null) {
                getSourceModel().removeGraphListener(updater);
            }
        }

        /**
         * Returns a debouncing listener. Each qualifying change of the source model stores the
         * event and restarts a one-shot Swing timer, so only the last event within the delay is
         * processed. The timer callback runs on the Swing event thread, where it copies the source
         * selection into this layout and calls apply.
         */
        protected GraphListener createNodeUpdater() {
            return new GraphListener() {
                // Holds the latest qualifying event. Each new event overwrites it, and it is reset
                // to null after processing, so a tick with no event pending does nothing.
                private LabelChangeEvent pendingEvent;
                private final Timer timer = new Timer(getDelay(), new ActionListener() {

                    public void actionPerformed(final ActionEvent e) {
                        if (pendingEvent != null) {
                            switch (type) {
                                case TYPE_NODE:
                                    updateNodes(pendingEvent);
                                    break;
                                case TYPE_EDGE:
                                    updateEdges(pendingEvent);
                                    break;
                            }
                            pendingEvent = null;
                        }
                    }

                    // In selectionOnly mode only the event's node counts. It is ignored unless the
                    // source view has it selected; otherwise it becomes the sole selection and
                    // apply runs. Without selectionOnly, the whole source node selection is
                    // copied: source {a, b} replaces a previous {c} with {a, b}. apply runs even
                    // for an empty source selection, which leaves the target empty after its
                    // clear.
                    private void updateNodes(final LabelChangeEvent evt) {
                        if (evt.isGraphPayload()) {
                            final GraphView eventSource = evt.getGraph();
                            if (isSelectionOnly()) {
                                // Casts the payload to Node2. graphChanged queues only
                                // graph-payload events, and only on node layouts, so this branch
                                // expects a node payload.
                                final Node2 node = (Node2) evt.getPayload();
                                if (!eventSource.isNodeSelected(node)) {
                                    return;
                                }
                                selectNode(node);
                                apply();
                                return;
                            }

                            clearNodeSelection();
                            for (NodeCursor it = eventSource.getSelectedNodes(); it.isValid(); it.next()) {
                                selectNode(it.node());
                            }
                            apply();
                        }
                    }

                    // The edge counterpart of updateNodes. It reacts to selection-payload events
                    // and casts the payload to Edge. It either adopts the single edge when it is
                    // selected in the source, or copies the source's whole edge selection and
                    // calls apply.
                    private void updateEdges(final LabelChangeEvent evt) {
                        if (evt.isSelectionPayload()) {
                            final GraphView eventSource = evt.getGraph();
                            if (isSelectionOnly()) {
                                final Edge edge = (Edge) evt.getPayload();
                                if (!eventSource.isEdgeSelected(edge)) {
                                    return;
                                }
                                selectEdge(edge);
                                apply();
                                return;
                            }

                            clearEdgeSelection();
                            for (EdgeCursor it = eventSource.getSelectedEdges(); it.isValid(); it.next()) {
                                selectEdge(it.edge());
                            }
                            apply();
                        }
                    }
                });

                {
                    // One-shot timer: each restart in graphChanged pushes the deadline back
                    // instead of queueing further ticks.
                    timer.setRepeats(false);
                }

                // Drops events from any graph other than the source model, and events whose
                // payload kind does not fit the layout type: graph payload for node layouts,
                // selection payload for edge layouts. Dropped events leave both the pending event
                // and the timer untouched.
                public void graphChanged(final LabelChangeEvent evt) {
                    if (evt.getGraph() == getSourceModel()) {
                        if ((evt.isGraphPayload() && getType() == TYPE_NODE) ||
                            (evt.isSelectionPayload() && getType() == TYPE_EDGE)) {
                            pendingEvent = evt;
                            timer.restart();
                        }
                    }
                }
            };
        }

        /**
         * Returns an interaction tool that works for both layout types. Once the pointer rests for
         * the delay, it hit-tests the last move position, makes the node or edge under it the only
         * selection, and calls apply. A hit of the other kind, or no hit, changes nothing. Nothing
         * in this class installs the tool; the caller does that.
         */
        public InteractionTool createEdgeUpdater() {
            return new InteractionTool() {
                private Point2 pendingPoint;
                private final Timer timer = new Timer(getDelay(), new ActionListener() {

                    public void actionPerformed(final ActionEvent e) {
                        if (pendingPoint != null) {
                            switch (type) {
                                case TYPE_NODE:
                                    // The hit test runs at the last recorded position rather than
                                    // at the moment of each move, so a burst of moves costs one
                                    // lookup and at most one apply.
                                    selectNodeAt(findCell(pendingPoint.x, pendingPoint.y));
                                    break;
                                case TYPE_EDGE:
                                    selectEdgeAt(findCell(pendingPoint.x, pendingPoint.y));
                                    break;
                            }
                            pendingPoint = null;
                        }
                    }

                    // Clears the selection before selecting so that the hit edge becomes the only
                    // selected edge even when selectionOnly is off.
                    private void selectEdgeAt(final HitInfo ht) {
                        if (ht.isEdge()) {
                            clearEdgeSelection();
                            selectEdge(ht.getEdge());
                            apply();
                        }
                    }

                    // Node counterpart of selectEdgeAt. Clearing first makes the hit node the sole
                    // selection regardless of selectionOnly.
                    private void selectNodeAt(final HitInfo ht) {
                        if (ht.isNode()) {
                            clearNodeSelection();
                            selectNode(ht.getNode());
                            apply();
                        }
                    }
                });

                {
                    timer.setRepeats(false);
                }

                public void onMove(final double x, final double y) {
                    // Runs the inherited move handling first and then keeps only the newest
                    // position. Earlier positions within the delay are discarded.
                    super.onMove(x, y);
                    pendingPoint = new Point2(x, y);
                    timer.restart();
                }
            };
        }
    }

    /**
     * Base class for node based layouts that map through a <code>ModelView</code>.
     */
    abstract static class AbstractModelLayout extends BaseLayout {
        /**
         * The bridge to the source graph's ModelViewManager. Both getters and all four mapping
         * methods read from it.
         */
        final ModelView modelView;

        AbstractModelLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(TYPE_NODE);
            // Fixed to TYPE_NODE. Constructing the ModelView attaches the target as a view of the
            // source, so the manager is wired up as soon as the layout exists.
            this.modelView = new ModelView(source, copier, target);
        }

        public GraphView getSourceModel() {
            return modelView.source;
        }

        public GraphView getTargetModel() {
            return modelView.target;
        }

        public Node2 mapNodeForward(final Node2 node) {
            return modelView.toSourceNode(node);
        }

        public Node2 mapNodeBackward(final Node2 node) {
            return modelView.toTargetNode(node);
        }

        public Edge mapEdgeForward(final Edge edge) {
            return modelView.toSourceEdge(edge);
        }

        public Edge mapEdgeBackward(final Edge edge) {
            return modelView.toTargetEdge(edge);
        }
    }

    /** Selects all ancestors of the selected nodes, optionally together with
     * the selected nodes, and the edges between them.
     */
    public static class EdgeClosureLayout extends AbstractModelLayout {

        /** Determines whether seeds are included. */
        private boolean includeSeeds = true;

        /**
         * Uses a new copier from the source graph itself, whose graph becomes the target.
         */
        public EdgeClosureLayout(final GraphView source) {
            this(source, source.newCopier());
        }

        /**
         * Takes the target from the copier's own graph, cast to GraphView.
         */
        public EdgeClosureLayout(final GraphView source, final GraphCopier.CopyFactory copier) {
            this(source, copier, (GraphView) copier.getGraph());
        }

        public EdgeClosureLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(source, copier, target);
        }

        public boolean isIncludeSeeds() {
            return includeSeeds;
        }

        public void setIncludeSeeds(final boolean includeSeeds) {
            this.includeSeeds = includeSeeds;
        }

        /**
         * Needs both a non-empty selection and a hierarchy, meaning a paint context on the source.
         * Without either, the target stays empty after apply's clear. The selected nodes always
         * start the upward walk, but they join the result only when includeSeeds is set.
         */
        protected void layoutInternal() {
            if (!selection.isEmpty()) {
                // Process only if the source graph has a hierarchy
                final StyleNode strategy = getSourceModel().getPaintContext();
                if (strategy != null) {
                    final Set nodes = new HashSet();
                    final Set edges = new HashSet();
                    if (isIncludeSeeds()) {
                        nodes.addAll(selection);
                    }

                    Set seeds = new HashSet();
                    Set next = new HashSet();
                    // A level-by-level walk up the hierarchy: each round replaces the frontier
                    // with the parents of its nodes. For example, selected c under b under the
                    // top-level node a gives the rounds {c} to {b}, {b} to {a}, and {a} to empty
                    // once the null parent is dropped. nodes ends as {a, b}, plus c when
                    // includeSeeds is set.
                    for (seeds.addAll(selection); !seeds.isEmpty(); ) {
                        for (Iterator it = seeds.iterator(); it.hasNext(); ) {
                            next.add(strategy.getParent((Node2) it.next()));
                        }
                        next.remove(null); // top-level nodes have no parent
                        nodes.addAll(next);

                        // swap seeds/next and clear old seeds
                        final Set old = seeds;
                        seeds = next;
                        next = old;
                        next.clear();
                    }

                    // Keeps an edge only when its opposite end is also collected. Such an edge is
                    // met once from each endpoint, and the set absorbs the duplicate.
                    for (Iterator it1 = nodes.iterator(); it1.hasNext(); ) {
                        final Node2 node1 = (Node2) it1.next();
                        for (EdgeCursor edit = node1.edges(); edit.isValid(); edit.next()) {
                            final Edge edge = edit.edge();
                            if (nodes.contains(edge.opposite(node1))) {
                                edges.add(edge);
                            }
                        }
                    }

                    // The manager fills the target from exactly these sets.
                    modelView.replaceSelection(nodes, edges);
                }
            }
        }
    }

    /** Selects the siblings of the selected nodes, optionally with all their
     * descendants, and the edges between them.
     */
    public static class NodeClosureLayout extends AbstractModelLayout {

        /** Determines whether descendants are included transitively. */
        private boolean transitive;

        public NodeClosureLayout(final GraphView source) {
            this(source, source.newCopier());
        }

        public NodeClosureLayout(final GraphView source, final GraphCopier.CopyFactory copier) {
            this(source, copier, (GraphView) copier.getGraph());
        }

        public NodeClosureLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(source, copier, target);
        }

        public boolean isTransitive() {
            return transitive;
        }

        public void setTransitive(final boolean transitive) {
            this.transitive = transitive;
        }

        /**
         * Returning null disables layout for this class: applyStyle finds no layouter, so the
         * nodes keep the geometry the fill step produced.
         */
        protected Layouter createDefaultLayout() {
            // No layout
            return null;
        }

        /**
         * Collects in tmp the children of each selected node's parent, which are the node and its
         * siblings. With transitive set, tmp also gets every descendant of those children. tmp
         * then serves both as the node set and as the membership test for edges.
         */
        protected void layoutInternal() {
            if (!selection.isEmpty()) {
                // Process only if the source graph has a hierarchy
                final StyleNode strategy = getSourceModel().getPaintContext();
                if (strategy != null) {
                    final Set edges = new HashSet();
                    final Set tmp = new HashSet();

                    // A depth-first search with an explicit stack. When tmp.add returns false the
                    // node was already visited, so a node reached from several selected siblings
                    // is expanded only once. For example, a parent p with children x and y, and z
                    // under y, gives {x, y, z} for the selected x, while the non-transitive branch
                    // gives {x, y}.
                    if (transitive) {
                        for (Iterator it = selection.iterator(); it.hasNext(); ) {
                            final Node2 parent = strategy.getParent((Node2) it.next());

                            for (NodeCursor nit = strategy.outEdges(parent); nit.isValid(); nit.next()) {
                                final List stack = new ArrayList();
                                stack.add(nit.node());

                                while (!stack.isEmpty()) {
                                    final Node2 node = (Node2) stack.remove(stack.size() - 1);
                                    if (tmp.add(node) && strategy.hasEdges(node)) {
                                        for (NodeCursor cit = strategy.outEdges(node); cit.isValid(); cit.next()) {
                                            stack.add(cit.node());
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        for (Iterator it = selection.iterator(); it.hasNext(); ) {
                            for (NodeCursor nit = strategy.outEdges(strategy.getParent((Node2) it.next())); nit.isValid(); nit.next()) {
                                tmp.add(nit.node());
                            }
                        }
                    }
                    // Removes null from the set before the nodes are dereferenced in the edge
                    // scan.
                    tmp.remove(null);

                    // An edge is kept when both its ends lie in tmp. It is reached from both ends,
                    // and the set keeps one copy.
                    for (Iterator it2 = tmp.iterator(); it2.hasNext(); ) {
                        // Select edges, iff they have both endpoints selected
                        final Node2 node = (Node2) it2.next();
                        for (EdgeCursor eit = node.edges(); eit.isValid(); eit.next()) {
                            final Edge edge = eit.edge();
                            if (tmp.contains(edge.opposite(node))) {
                                edges.add(edge);
                            }
                        }
                    }

                    modelView.replaceSelection(tmp, edges);
                }
            }
        }
    }

    /** Layout for neighborhood relations of selected nodes.
     * <p>
     * If <code>isMirror()</code> is true and the source graph has a hierarchy,
     * the whole hierarchy is copied into the target graph and then reduced
     * to the neighborhood.
     * </p>
     */
    public static class NeighborhoodLayout extends AbstractModelLayout {
        /**
         * Bit flags. MODE_IN and MODE_OUT are tested separately, so MODE_BOTH (3) runs two
         * directed searches and unions their results.
         */
        public final static byte MODE_IN = 0x1;
        public final static byte MODE_OUT = 0x2;
        /** Combination of <code>MODE_IN</code> and <code>MODE_OUT</code>. */
        public final static byte MODE_BOTH = MODE_IN | MODE_OUT;
        /**
         * Tested as its own bit and searched with MODE_BOTH, meaning edges in either direction.
         * setNeighborhood accepts only 1, 2, 3 and 4, so this mode is never combined with the
         * directed ones.
         */
        public final static byte MODE_ALL = 0x4;

        /** No edges are selected. */
        public final static byte EDGE_NONE = 0;
        /** Selects the edges with both endpoints selected. */
        public final static byte EDGE_INNER = 1;
        /** Selects the edges connecting consecutive layers of the neighborhood (default). */
        public final static byte EDGE_OUTER = 2;

        /** Determines search depth. */
        private int depth = 1;

        /**
         * Defaults: both directed searches, and only the edges that link consecutive layers.
         */
        private byte neighborhood = MODE_BOTH;
        private byte edgePolicy = EDGE_OUTER;

        /** Whether to toggle mirror creation. */
        private boolean mirror;

        public NeighborhoodLayout(final GraphView source) {
            this(source, source.newCopier());
        }

        public NeighborhoodLayout(final GraphView source, final GraphCopier.CopyFactory copier) {
            this(source, copier, (GraphView) copier.getGraph());
        }

        public NeighborhoodLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(source, copier, target);
        }

        public int getDepth() {
            return depth;
        }

        /**
         * Negative values are clamped to 0. The searches receive depth + 1 as their last argument,
         * so a depth of 0 passes 1.
         */
        public void setDepth(final int depth) {
            this.depth = Math.max(0, depth);
        }

        public byte getNeighborhood() {
            return neighborhood;
        }

        /**
         * Only the four declared modes are accepted. Any other value throws and leaves the current
         * mode unchanged.
         */
        public void setNeighborhood(final byte neighborhood) {
            switch (neighborhood) {
                case MODE_IN:
                case MODE_OUT:
                case MODE_BOTH:
                case MODE_ALL:
                    this.neighborhood = neighborhood;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported neighborhood type: " + neighborhood);
            }
        }

        public byte getEdgePolicy() {
            return edgePolicy;
        }

        /**
         * Accepts EDGE_NONE, EDGE_INNER or EDGE_OUTER only. Any other value throws and keeps the
         * previous policy.
         */
        public void setEdgePolicy(final byte edgePolicy) {
            switch (edgePolicy) {
                case EDGE_NONE:
                case EDGE_INNER:
                case EDGE_OUTER:
                    this.edgePolicy = edgePolicy;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported edge policy: " + edgePolicy);
            }
        }

        public boolean isMirror() {
            return mirror;
        }

        public void setMirror(final boolean mirror) {
            this.mirror = mirror;
        }

        /**
         * There are two paths. With mirror set and a source hierarchy, the whole hierarchy is
         * copied into the target by hand, the neighbours are searched in that copy, and unrelated
         * copies are deleted. Otherwise the neighbours are searched in the source graph, and the
         * manager builds the target from the result.
         */
        protected void layoutInternal() {
            if (!selection.isEmpty()) {
                // Shared data
                final GraphView graph = getSourceModel();
                final StyleNode strategy = graph.getPaintContext();

                if (isMirror() && strategy != null) {
                    final StyleNode tstrategy = getTargetModel().getPaintContext();
                    // Reuses the target's hierarchy when it has one; otherwise it creates one over
                    // the target graph.
                    final StyleNode dstrategy = (tstrategy != null) ? tstrategy : new StyleNode(getTargetModel());

                    // ntmap maps each source node to its copy, ptnmap maps each copy back to its
                    // source node, and etmap maps each source edge to its copy. buildMirrorModel
                    // fills them, and they are read afterwards to seed the search, restyle folders
                    // and register correspondences.
                    final Map ntmap = new HashMap();
                    final Map ptnmap = new HashMap();
                    final Map etmap = new HashMap();
                    // Copy the whole hierarchy into the target graph
                    final GraphView mirror = buildMirrorModel(strategy, dstrategy, ntmap, ptnmap, etmap);

                    final NodeList2 seeds = new NodeList2();
                    // Translates the seeds into the mirror, so that the searches run over copies
                    // rather than source nodes.
                    for (Iterator it = selection.iterator(); it.hasNext(); ) {
                        seeds.append(ntmap.get(it.next()));
                    }

                    final Set nodes = new HashSet();
                    final Set edges = new HashSet();

                    // Each enabled search adds to the same sets, so the results are unioned.
                    // MODE_BOTH makes two calls here, one with MODE_IN and one with MODE_OUT.
                    if ((neighborhood & MODE_IN) == MODE_IN) {
                        collectNeighbors(MODE_IN, mirror, seeds, nodes, edges);
                    }
                    if ((neighborhood & MODE_OUT) == MODE_OUT) {
                        collectNeighbors(MODE_OUT, mirror, seeds, nodes, edges);
                    }
                    if ((neighborhood & MODE_ALL) == MODE_ALL) {
                        collectNeighbors(MODE_BOTH, mirror, seeds, nodes, edges);
                    }

                    // Purge unmapped nodes from mirror and update attributes
                    final Set purgecollection = nodes;
                    // The array freezes the originally collected nodes. Step a tests connection
                    // only against these, so nodes it adds to the live set do not become anchors
                    // in turn.
                    final Object[] pure = purgecollection.toArray();
                    final NodeCursor it = mirror.getNodeCursor();
                    // a. keep nodes connected to collected nodes
                    while (it.isValid()) {
                        final Node2 node = it.node();
                        if (purgecollection.contains(node)) {
                            it.next();
                        } else {
                            // A node survives when the target hierarchy reports it connected to
                            // any anchor. The scan continues after a match, and repeated adds are
                            // absorbed by the set.
                            for (int i = 0; i < pure.length; ++i) {
                                if (dstrategy.connected(node, (Node2) pure[i])) {
                                    purgecollection.add(node);
                                }
                            }
                            it.next();
                        }
                    }
                    // b. purge
                    final NodeCursor pit = mirror.getNodeCursor();
                    while (pit.isValid()) {
                        final Node2 node = pit.node();
                        if (!purgecollection.contains(node)) {
                            // The removed copy's getGraph() becomes null. The connection step
                            // below relies on that to skip copies that were discarded here.
                            mirror.removeNode(node);
                        }
                        pit.next();
                    }

                    // update style of emptied folder nodes
                    final NodeCursor git = mirror.getNodeCursor();
                    while (git.isValid()) {
                        final Node2 group = git.node();
                        // Looks for a group that the target hierarchy still tracks but whose child
                        // cursor is now empty after the purge. If its source node is a folder, the
                        // copy is marked as a folder and gets a copy of the source node's
                        // realizer.
                        if (dstrategy.hasEdges(group) && !dstrategy.outEdges(group).isValid()) {
                            final Node2 side = (Node2) ptnmap.get(group);
                            if (strategy.isFolder(side)) {
                                dstrategy.markFolder(group); // tag as folder
                                final NodeRealizer style = ((GraphView) side.getGraph()).getRealizer(side).createCopy();
                                mirror.setRealizer(group, style);
                            }
                        }
                        git.next();
                    }

                    // Connect surviving copies with their originals
                    for (final Iterator mit = ntmap.keySet().iterator(); mit.hasNext(); ) {
                        final Node2 node = (Node2) mit.next();
                        final Node2 mapped = (Node2) ntmap.get(node);
                        // Only copies that are still in a graph are connected, so the manager
                        // never receives correspondences for discarded nodes or edges.
                        if (mapped.getGraph() != null) {
                            // Surviving purge
                            modelView.connectNodes(node, mapped);
                        }
                    }
                    for (final Iterator eit = etmap.keySet().iterator(); eit.hasNext(); ) {
                        final Edge edge = (Edge) eit.next();
                        final Edge mapped = (Edge) etmap.get(edge);
                        if (mapped.getGraph() != null) {
                            // Surviving purge
                            modelView.connectEdges(edge, mapped);
                        }
                    }
                    // Returns early so that the non-mirror path below does not also run.
                    return;
                }

                final Set nodes = new HashSet();
                final Set edges = new HashSet();

                if ((neighborhood & MODE_IN) == MODE_IN) {
                    // Builds a new NodeList2 from the selection for each search.
                    collectNeighbors(MODE_IN, graph, new NodeList2(selection.iterator()), nodes, edges);
                }
                if ((neighborhood & MODE_OUT) == MODE_OUT) {
                    collectNeighbors(MODE_OUT, graph, new NodeList2(selection.iterator()), nodes, edges);
                }
                if ((neighborhood & MODE_ALL) == MODE_ALL) {
                    collectNeighbors(MODE_BOTH, graph, new NodeList2(selection.iterator()), nodes, edges);
                }

                modelView.replaceSelection(nodes, edges);
            }
        }

        /**
         * Copies every node of the source hierarchy, descending into folder graphs. It then
         * rebuilds the parent links in the extension hierarchy and copies every edge of the
         * visited graphs, filling the three maps it was given. It returns the target graph.
         */
        private GraphView buildMirrorModel(final StyleNode source, final StyleNode extension, final Map ntmap, final Map ptnmap, final Map etmap) {
            final GraphView target = getTargetModel();
            final GraphView root = (GraphView) source.getRoot();

            // Create all nodes
            final List graphs = new ArrayList();
            // graphs collects the root and, through copyNodes, every folder graph in the order
            // found. The edge pass iterates exactly these graphs.
            graphs.add(root);

            target.clear();

            // The argument order matters: copyNodes names its last two parameters ptnmap and
            // ntpmap, but here they receive ntmap (source to copy) and ptnmap (copy to source).
            copyNodes(target, root, graphs, ntmap, ptnmap);
            for (final Iterator it = ntmap.keySet().iterator(); it.hasNext(); ) {
                final Node2 node = (Node2) it.next();
                // Root nodes are neither marked in the extension nor restyled. Every other copy is
                // marked, and folder copies also go through adjustStyle.
                if (source.isRoot(node)) {
                    continue;
                }

                final Node2 copy = (Node2) ntmap.get(node);
                extension.markNode(copy);

                if (source.isFolder(node)) {
                    final NodeRealizer dstyle = adjustStyle(node, copy);
                    // adjustStyle normally mutates and returns the copy's own realizer, so
                    // setRealizer is reached only when an override returns a different one.
                    if (dstyle != null && dstyle != getTargetModel().getRealizer(copy)) {
                        getTargetModel().setRealizer(copy, dstyle);
                    }
                }
            }

            // Establish child-parent relation
            for (final Iterator nit = ptnmap.keySet().iterator(); nit.hasNext(); ) {
                // Iterates the copies. A copy whose source node has no parent stays at the top
                // level; any other copy is parented under the copy of its source node's parent.
                final Node2 node = (Node2) nit.next();

                final Node2 parent = source.getParent((Node2) ptnmap.get(node));
                if (parent == null) {
                    continue;
                }
                extension.setParent(node, (Node2) ntmap.get(parent));
            }

            // Create all mappable edges
            for (final Iterator it = graphs.iterator(); it.hasNext(); ) {
                for (EdgeCursor eit = ((GraphView) it.next()).edges(); eit.isValid(); eit.next()) {
                    final Edge edge = eit.edge();

                    final Node2 source1;
                    final Node2 target1;
                    // Folder edges are attached to the nodes that the hierarchy's getSourceNode
                    // and getTargetNode report, rather than to their direct endpoints. Both kinds
                    // then look up their endpoint copies in ntmap.
                    if (source.isFolderEdge(edge)) {
                        source1 = source.getSourceNode(edge);
                        target1 = source.getTargetNode(edge);
                    } else {
                        source1 = edge.getSource();
                        target1 = edge.getTarget();
                    }

                    final Edge mapped = copyEdge(target, (Node2) ntmap.get(source1), (Node2) ntmap.get(target1), edge);

                    etmap.put(edge, mapped);
                }
            }

            return target;
        }

        /**
         * A recursive pre-order copy. Each node is copied and recorded in both maps before a
         * folder node's inner graph is appended to graphs and copied the same way, so folders nest
         * to any depth. The paint context consulted is that of the graph currently being copied.
         */
        private void copyNodes(final GraphView target, final GraphView graph, final List graphs, final Map ptnmap, final Map ntpmap) {
            final StyleNode strategy = graph.getPaintContext();

            for (final NodeCursor nit = graph.getNodeCursor(); nit.isValid(); nit.next()) {
                final Node2 node = nit.node();

                final Node2 copy = copyNode(target, node);
                ptnmap.put(node, copy);
                ntpmap.put(copy, node);

                if (strategy.isFolder(node)) {
                    // Descend into the folder graph
                    final Graph subgraph = strategy.getFolderGraph(node);
                    graphs.add(subgraph);

                    copyNodes(target, (GraphView) subgraph, graphs, ptnmap, ntpmap);
                }
            }
        }

        /**
         * Copies one node through the shared copy factory. It prepares the factory for the graph
         * pair, creates the node, then calls copyInto with a one-entry node map and an empty edge
         * map, so only this node's data moves.
         */
        private Node2 copyNode(final GraphView graph, final Node2 node) {
            modelView.mapping.prepare(node.getGraph(), graph);

            final Node2 copy = modelView.mapping.createNode(graph, node);
            final Map n2n = new HashMap();
            n2n.put(node, copy);

            // Copy data into node/edge maps
            modelView.mapping.copyInto(node.getGraph(), graph, n2n, new HashMap());

            return copy;
        }

        /**
         * The same pattern for one edge between endpoint copies that already exist. copyInto gets
         * an empty node map, and the map named n2n here holds the single edge pair.
         */
        private Edge copyEdge(final GraphView graph, final Node2 source, final Node2 target, final Edge edge) {
            modelView.mapping.prepare(edge.getGraph(), graph);

            final Edge copy = modelView.mapping.createEdge(graph, source, target, edge);
            final Map n2n = new HashMap();
            n2n.put(edge, copy);

            final Map e2e = new HashMap();
            e2e.put(edge.getSource(), source);
            e2e.put(edge.getTarget(), target);

            // Copy data into node/edge maps
            modelView.mapping.copyInto(edge.getGraph(), graph, new HashMap(), n2n);

            return copy;
        }

        /**
         * Prepares the realizer of a folder copy. For a GroupShape, child 0 becomes the active
         * shape and is made non-flat when it is a GroupRealizer; a plain GroupRealizer is made
         * non-flat directly. It returns the realizer it read, so callers skip setRealizer unless
         * an override returns another.
         */
        protected NodeRealizer adjustStyle(final Node2 node, final Node2 copy) {
            final Graph target = copy.getGraph();
            final NodeRealizer style = ((GraphView) target).getRealizer(copy);
            if (style instanceof GroupShape) {
                final GroupShape container = (GroupShape) style;
                final NodeRealizer mod = container.childAt(0);
                container.setActiveShape(mod);
                if (mod instanceof GroupRealizer) {
                    ((GroupRealizer) mod).setFlat(false);
                }
                return style;
            }

            if (style instanceof GroupRealizer) {
                ((GroupRealizer) style).setFlat(false);
            }

            return style;
        }

        /**
         * Adds every layer the search returns, including the seed layer, to nodes. It then adds
         * edges by policy. EDGE_INNER scans all graph edges for both ends in nodes, which by then
         * also holds earlier searches' results. EDGE_OUTER keeps only edges between consecutive
         * layers. EDGE_NONE adds no edges.
         */
        private void collectNeighbors(final byte type, final GraphView graph, final NodeList2 seeds, final Collection nodes, final Collection edges) {
            final NodeList2[] set = neighborhoodOf(type, graph, seeds);

            // Make sure seeds are included
            for (int i = 0; i < set.length; ++i) {
                nodes.addAll(set[i]);
            }

            switch (getEdgePolicy()) {
                case EDGE_INNER : {
                    collectEdges(graph, nodes, edges);
                    break;
                }

                case EDGE_OUTER : {
                    collectAdjacent(set, type, edges);
                    break;
                }
            }
        }

        /**
         * Maps the mode onto a Subsets search. MODE_IN uses adjacent with the byte 1, MODE_OUT
         * uses reachable with true, and any other value uses reachable with false; only MODE_BOTH
         * arrives there, from MODE_ALL. Each search gets the default factory and depth + 1.
         */
        private NodeList2[] neighborhoodOf(final byte type, final GraphView graph, final NodeList2 seeds) {
            switch (type) {
                case MODE_IN:
                    return Subsets.adjacent(graph, seeds, (byte) 1, Factory.defaultFactory(), getDepth() + 1);
                case MODE_OUT:
                    return Subsets.reachable(graph, seeds, true, Factory.defaultFactory(), getDepth() + 1);
                default:
                    return Subsets.reachable(graph, seeds, false, Factory.defaultFactory(), getDepth() + 1);
            }
        }

        /**
         * Keeps each graph edge whose source and target are both in nodes. Each edge is checked
         * once because the scan covers the whole graph.
         */
        private static void collectEdges(final GraphView graph, final Collection nodes, final Collection edges) {
            for (EdgeCursor eit = graph.edges(); eit.isValid(); eit.next()) {
                final Edge edge = eit.edge();
                if (nodes.contains(edge.getSource()) && nodes.contains(edge.getTarget())) {
                    edges.add(edge);
                }
            }
        }

        /**
         * remove holds the previous layer. For a node in layer i, an edge is taken when its far
         * end lies in layer i-1, so layer 0 contributes nothing. Example for MODE_IN with layers
         * [{s}, {a}] and the edge a→s: at layer 1, the out-edge a→s ends in {s}, so it is added.
         */
        private static void collectAdjacent(final NodeList2[] linked, final byte type, final Collection edges) {
            final Set remove = new HashSet();
            for (int i = 0; i < linked.length; ++i) {
                for (NodeCursor it = linked[i].nodes(); it.isValid(); it.next()) {
                    final Node2 node = it.node();

                    for (EdgeCursor eit = adjacencyOf(node, type); eit.isValid(); eit.next()) {
                        final Edge edge = eit.edge();
                        if (remove.contains(edge.opposite(node))) {
                            edges.add(edge);
                        }
                    }
                }
                // The previous layer is swapped in only after the whole current layer has been
                // scanned, so matching within a layer always uses the layer before it.
                remove.clear();
                remove.addAll(linked[i]);
            }
        }

        /**
         * Reverses the search direction: a node found by an in-search reaches the previous layer
         * through its out-edges, and one found by an out-search through its in-edges. The
         * undirected case scans all of a node's edges.
         */
        private static EdgeCursor adjacencyOf(final Node2 node, final byte type) {
            switch (type) {
                case MODE_IN:
                    return node.outEdges();
                case MODE_OUT:
                    return node.inEdges();
                default:
                    return node.edges();
            }
        }
    }

    /** Layout for the endpoints of selected edges, optionally copied together with their ancestors. */
    public static class ProjectionLayout extends AbstractEdgeLayout {

        /**
         * Chooses the copy path. With cascade set and a source hierarchy, endpoints are copied by
         * hand along with their ancestor chains. Otherwise the manager builds the target from the
         * endpoints and the selected edges.
         */
        private boolean cascade;

        public ProjectionLayout(final GraphView source) {
            this(source, source.newCopier());
        }

        public ProjectionLayout(final GraphView source, final GraphCopier.CopyFactory copier) {
            this(source, copier, (GraphView) copier.getGraph());
        }

        public ProjectionLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(source, copier, target);
        }

        public boolean isCascade() {
            return cascade;
        }

        public void setCascade(final boolean cascade) {
            this.cascade = cascade;
        }

        protected void layoutInternal() {
            if (!selection.isEmpty()) {
                // Shared data
                final StyleNode strategy = getSourceModel().getPaintContext();

                if (isCascade() && strategy != null) {
                    // Create an extension in target
                    final GraphView target = getTargetModel();
                    final GraphView root = getSourceModel();
                    // A new hierarchy object over the target, which records the parent links built
                    // below.
                    final StyleNode extension = new StyleNode(target);

                    // Holds one copy per source node across all selected edges. For example,
                    // selected edges u→v and v→w copy v once, and both edge copies attach to that
                    // copy.
                    final Map mapping = new HashMap();

                    for (Iterator it = selection.iterator(); it.hasNext(); ) {
                        final Edge edge = (Edge) it.next();

                        // Both endpoint copies exist before the edge is copied between them, and
                        // each source edge is registered with its copy straight away.
                        final Node2 source = resolveEndpoint(mapping, edge, true);
                        final Node2 end = resolveEndpoint(mapping, edge, false);

                        // Copy edge into extension
                        modelView.connectEdges(edge, copyEdgeInto(target, source, end, edge));
                    }

                    // Snapshots the keys because the ancestor walk below adds parents to mapping
                    // while it runs. Only nodes mapped before this point start a walk, but each
                    // walk still covers its whole chain.
                    final Object[] nodes = mapping.keySet().toArray();

                    for (int i = 0; i < nodes.length; ++i) {
                        final Node2 source = (Node2) nodes[i];
                        final Node2 copy = (Node2) mapping.get(source);

                        // Populate entire path from source up to root
                        Node2 ptmp = copy;
                        // Walks from the node's parent to the top. It reuses the copy of an
                        // ancestor that is already mapped or copies it otherwise, and links each
                        // child copy to its parent copy. For example, n under b under a yields n'
                        // under b' under a'. A node without a parent gets no link.
                        for (Node2 ptr = strategy.getParent(source); ptr != null; ptr = strategy.getParent(ptr)) {
                            final Node2 pcopy;
                            if (mapping.containsKey(ptr)) {
                                pcopy = (Node2) mapping.get(ptr);
                                // A reused ancestor copy is marked and restyled only while the
                                // extension reports hasEdges false for it, so repeated walks
                                // through the same ancestor style it once.
                                if (!extension.hasEdges(pcopy)) {
                                    extension.markNode(pcopy);

                                    final NodeRealizer dstyle = adjustNodeStyle(ptr, pcopy);
                                    if (dstyle != null && dstyle != getTargetModel().getRealizer(pcopy)) {
                                        getTargetModel().setRealizer(pcopy, dstyle);
                                    }
                                }
                            } else {
                                pcopy = copyNodeInto(target, ptr);
                                // A new ancestor copy is marked and restyled only when the
                                // extension reports it as a root.
                                if (extension.isRoot(pcopy)) {
                                    extension.markNode(pcopy);

                                    final NodeRealizer dstyle = adjustNodeStyle(ptr, pcopy);
                                    if (dstyle != null && dstyle != getTargetModel().getRealizer(pcopy)) {
                                        getTargetModel().setRealizer(pcopy, dstyle);
                                    }
                                }
                                mapping.put(ptr, pcopy);
                            }
                            extension.setParent(ptmp, pcopy);

                            // Each ancestor pair is registered on every pass. The starting node is
                            // registered after its walk.
                            modelView.connectNodes(ptr, pcopy);
                            ptmp = pcopy;
                        }

                        // Transfer visuals
                        modelView.connectNodes(source, copy);
                    }

                    return;
                }

                // The endpoints of all selected edges, deduplicated by the set, are passed to the
                // manager together with the selection itself.
                final Set marked = new HashSet();
                for (Iterator it = selection.iterator(); it.hasNext(); ) {
                    final Edge edge = (Edge) it.next();
                    marked.add(edge.getSource());
                    marked.add(edge.getTarget());
                }

                modelView.replaceSelection(marked, selection);
            }
        }

        /** Returns the copy of an endpoint of the given edge, creating it and,
         * for folder edges, its ancestors when needed. */
        private Node2 resolveEndpoint(final Map mapping, final Edge edge, final boolean source) {
            // Reads both the source hierarchy and the target's, named transplant. In the
            // folder-edge branch, transplant marks and parents the copies.
            final StyleNode strategy = getSourceModel().getPaintContext();
            final GraphView target = getTargetModel();

            final GraphView backing = getSourceModel();
            final StyleNode transplant = getTargetModel().getPaintContext();

            final Node2 node = source ? edge.getSource() : edge.getTarget();

            // Support folder edges, i.e., unwind to context
            if (strategy.isFolderEdge(edge)) {
                // For a folder edge, the endpoint is the node the hierarchy reports rather than
                // the edge's direct end. It is copied only on first sight, and later edges with
                // the same endpoint get the existing copy without a new walk.
                final Node2 endpoint = source ? strategy.getSourceNode(edge) : strategy.getTargetNode(edge);
                if (!mapping.containsKey(endpoint)) {
                    final Node2 copy = copyNodeInto(target, endpoint);
                    mapping.put(endpoint, copy);

                    // Populate entire path from source node up to root
                    for (Node2 ptmp = endpoint; ptmp.getGraph() != backing; ptmp = strategy.getParent(ptmp)) {
                        // Each step makes sure the current node and its parent both have copies
                        // and links them in the target hierarchy. The climb stops at a node that
                        // lies in the source model graph itself. A new parent copy is marked and
                        // restyled when transplant reports it as a root.
                        final Node2 pcopy;
                        if (!mapping.containsKey(ptmp)) {
                            pcopy = copyNodeInto(target, ptmp);
                            mapping.put(ptmp, pcopy);
                        } else {
                            pcopy = (Node2) mapping.get(ptmp);
                        }

                        final Node2 dcopy;
                        if (!mapping.containsKey(strategy.getParent(ptmp))) {
                            dcopy = copyNodeInto(target, strategy.getParent(ptmp));
                            if (transplant.isRoot(dcopy)) {
                                transplant.markNode(dcopy);

                                final NodeRealizer dstyle = adjustNodeStyle(strategy.getParent(ptmp), dcopy);
                                if (dstyle != null && dstyle != getTargetModel().getRealizer(dcopy)) {
                                    getTargetModel().setRealizer(dcopy, dstyle);
                                }
                            }

                            mapping.put(strategy.getParent(ptmp), dcopy);
                        } else {
                            dcopy = (Node2) mapping.get(strategy.getParent(ptmp));
                        }
                        transplant.setParent(pcopy, dcopy);
                    }
                }

                return (Node2) mapping.get(endpoint);
            }

            // For other edges, the direct endpoint is copied once and then reused for every later
            // edge that touches it.
            final Node2 copy;
            if (!mapping.containsKey(node)) {
                // Init with original
                copy = copyNodeInto(target, node);
                mapping.put(node, copy);
            } else {
                copy = (Node2) mapping.get(node);
            }

            return copy;
        }

        /**
         * Copies a single node through the shared factory: prepare, create, then copyInto with a
         * one-entry node map, so only this node's data is transferred.
         */
        private Node2 copyNodeInto(final GraphView target, final Node2 node) {
            modelView.mapping.prepare(node.getGraph(), target);

            final Node2 copy = modelView.mapping.createNode(target, node);
            final Map n2n = new HashMap();
            n2n.put(node, copy);

            // Copy data into node/edge maps
            modelView.mapping.copyInto(node.getGraph(), target, n2n, new HashMap());

            return copy;
        }

        /**
         * Copies a single edge between the given endpoint copies. copyInto receives an empty node
         * map and a one-entry edge map.
         */
        private Edge copyEdgeInto(final GraphView target, final Node2 source, final Node2 end, final Edge edge) {
            modelView.mapping.prepare(edge.getGraph(), target);

            final Edge copy = modelView.mapping.createEdge(target, source, end, edge);
            final Map e2e = new HashMap();
            e2e.put(edge, copy);

            // Copy data into node/edge maps
            modelView.mapping.copyInto(edge.getGraph(), target, new HashMap(), e2e);

            return copy;
        }

        /**
         * Applies the same realizer adjustment as NeighborhoodLayout.adjustStyle, as a separate
         * hook that can be overridden here. It returns the copy's own realizer.
         */
        protected NodeRealizer adjustNodeStyle(final Node2 node, final Node2 copy) {
            final Graph target = copy.getGraph();
            final NodeRealizer style = ((GraphView) target).getRealizer(copy);
            if (style instanceof GroupShape) {
                final GroupShape container = (GroupShape) style;
                final NodeRealizer mod = container.childAt(0);
                container.setActiveShape(mod);
                if (mod instanceof GroupRealizer) {
                    ((GroupRealizer) mod).setFlat(false);
                }
                return style;
            }

            if (style instanceof GroupRealizer) {
                ((GroupRealizer) style).setFlat(false);
            }

            return style;
        }
    }

    /**
     * Builds the target from the selected edges plus related edges. Related edges are chosen
     * either by graph structure in applyPolicy or, when marked is set, by shared values in two
     * edge data providers in applyEdgeSet. POLICY_C selects parallel edges in the first case and
     * edges sharing both key values in the second.
     */
    public static class PolicyLayout extends AbstractEdgeLayout {

        /** Adds the outgoing edges of each selected edge's source. */
        public final static byte POLICY_A = 1;
        /** Adds the incoming edges of each selected edge's target. */
        public final static byte POLICY_B = 2;
        /** Combination of <code>POLICY_A</code> and <code>POLICY_B</code> (default). */
        public final static byte POLICY_D = POLICY_A | POLICY_B;

        /** Adds edges parallel to the selected ones, or edges sharing both keys when marked. */
        public final static byte POLICY_C = 4;

        /**
         * POLICY_D (3) passes both the A and B bit tests. POLICY_C (4) takes its own branch and
         * never combines with them, because setPolicy accepts only 1 to 4.
         */
        private byte policy = POLICY_D;
        /**
         * Switches layoutInternal between key-based selection (true) and structure-based selection
         * (false).
         */
        private boolean marked;

        /** Defines the key for marking starting points. */
        private Object startKey = LayoutKeys.START_KEY;

        /** Defines the key for marking end points. */
        private Object endKey = LayoutKeys.END_KEY;

        public PolicyLayout(final GraphView source) {
            this(source, source.newCopier());
        }

        public PolicyLayout(final GraphView source, final GraphCopier.CopyFactory copier) {
            this(source, copier, (GraphView) copier.getGraph());
        }

        public PolicyLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(source, copier, target);
        }

        public boolean isMarked() {
            return marked;
        }

        public void setMarked(final boolean marked) {
            this.marked = marked;
        }

        public byte getPolicy() {
            return policy;
        }

        public void setPolicy(final byte policy) {
            switch (policy) {
                case POLICY_A:
                case POLICY_B:
                case POLICY_D:
                case POLICY_C:
                    this.policy = policy;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported policy: " + policy);
            }
        }

        public Object getStartKey() {
            return startKey;
        }

        /**
         * The key used to look up an edge data provider on the source graph. Without a provider
         * for this key, the A step adds nothing and the C step falls back to the seeds alone.
         */
        public void setStartKey(final Object key) {
            this.startKey = key;
        }

        public Object getEndKey() {
            return endKey;
        }

        public void setEndKey(final Object key) {
            this.endKey = key;
        }

        protected void layoutInternal() {
            if (isMarked()) {
                applyEdgeSet();

            } else {
                applyPolicy();
            }
        }

        /**
         * The seeds, meaning the selected edges and their endpoints, are always added first. For
         * each selected edge, POLICY_C then adds every edge whose start and end values both equal
         * that edge's values. A selected edge tagged (k, m) pulls in all edges tagged (k, m),
         * including itself. An edge lacking either value adds nothing.
         */
        void applyEdgeSet() {
            if (!selection.isEmpty()) {
                final Set nodes = new HashSet();
                final Set edges = new HashSet();

                final GraphView graph = getSourceModel();

                for (Iterator it = selection.iterator(); it.hasNext(); ) {
                    final Edge edge = (Edge) it.next();
                    edges.add(edge);
                    nodes.add(edge.getSource());
                    nodes.add(edge.getTarget());
                }

                if (policy == POLICY_C) {
                    final DataProvider smap = graph.getData(getStartKey());
                    final DataProvider emap = graph.getData(getEndKey());
                    if (smap != null && emap != null) {
                        final Map sources = new HashMap();
                        indexByKey(smap, sources);

                        final Map targets = new HashMap();
                        indexByKey(emap, targets);

                        // When no edge carries a value for one of the two keys, only the seeds are
                        // shown.
                        if (!(sources.isEmpty() || targets.isEmpty())) {
                            for (Iterator it = edgeSelectionIterator(); it.hasNext(); ) {
                                final Edge edge = (Edge) it.next();
                                Collection linked = new HashSet();

                                final Object skey = smap.get(edge);
                                if (skey != null) {
                                    final Collection scollection = (Collection) sources.get(skey);

                                    linked.addAll(scollection);
                                }

                                final Object tkey = emap.get(edge);
                                if (tkey != null) {
                                    final Collection tcollection = (Collection) targets.get(tkey);

                                    linked.retainAll(tcollection);

                                } else {
                                    linked.clear();
                                }

                                for (Iterator lit = linked.iterator(); lit.hasNext(); ) {
                                    final Edge member = (Edge) lit.next();
                                    edges.add(member);
                                    nodes.add(member.getSource());
                                    nodes.add(member.getTarget());
                                }
                            }
                            modelView.replaceSelection(nodes, edges);
                            return;
                        }
                    }

                    modelView.replaceSelection(nodes, edges);
                    return;
                }

                // Bits A and B are applied independently. Each adds the edges that share the
                // respective key value with any selected edge.
                if ((policy & POLICY_A) == POLICY_A) {
                    final DataProvider smap = graph.getData(getStartKey());
                    if (smap != null) {
                        final Map source = new HashMap();
                        indexByKey(smap, source);

                        // Add remaining edges
                        collectMatching(smap, source, edges, nodes);
                    }
                }

                if ((policy & POLICY_B) == POLICY_B) {
                    final DataProvider emap = graph.getData(getEndKey());
                    if (emap != null) {
                        final Map targets = new HashMap();
                        indexByKey(emap, targets);

                        // Add remaining edges
                        collectMatching(emap, targets, edges, nodes);
                    }
                }

                modelView.replaceSelection(nodes, edges);
            }
        }

        /**
         * Groups every edge of the source model by its provider value, skipping edges that have
         * none. Each group is an ArrayList in edge-cursor order. For example, e1→k, e2→k and
         * e3→null give {k=[e1, e2]}.
         */
        void indexByKey(final DataProvider map, final Map mapping) {
            for (EdgeCursor eit = getSourceModel().edges(); eit.isValid(); eit.next()) {
                final Edge edge = eit.edge();

                final Object key = map.get(edge);
                if (key != null) {
                    Collection co = (Collection) mapping.get(key);
                    if (co == null) {
                        co = new ArrayList();
                        mapping.put(key, co);
                    }
                    co.add(edge);
                }
            }
        }

        /**
         * For each selected edge with a value, adds the whole group sharing that value together
         * with the group's endpoints. Does nothing when the index is empty.
         */
        void collectMatching(final DataProvider map, final Map mapping, final Collection edges, final Collection nodes) {
            if (!mapping.isEmpty()) {
                for (Iterator it = edgeSelectionIterator(); it.hasNext(); ) {
                    final Edge selected = (Edge) it.next();
                    final Object key = map.get(selected);
                    if (key != null) {
                        final Collection co = (Collection) mapping.get(key);
                        for (Iterator cit = co.iterator(); cit.hasNext(); ) {
                            final Edge edge = (Edge) cit.next();
                            edges.add(edge);
                            nodes.add(edge.getSource());
                            nodes.add(edge.getTarget());
                        }
                    }
                }
            }
        }

        /**
         * The structural variant. POLICY_C adds every edge running from a selected edge's source
         * to its target. Otherwise bit A adds all out-edges of each seed's source, and bit B all
         * in-edges of each seed's target, with their far ends. For POLICY_D, seed s→t with s→x and
         * y→t gives edges {s→t, s→x, y→t} and nodes {s, t, x, y}.
         */
        void applyPolicy() {
            if (!selection.isEmpty()) {
                final Set nodes = new HashSet();
                final Set edges = new HashSet();
                if (policy == POLICY_C) {
                    for (Iterator it = selection.iterator(); it.hasNext(); ) {
                        final Edge edge = (Edge) it.next();
                        final Node2 source = edge.getSource();
                        final Node2 target = edge.getTarget();
                        nodes.add(source);
                        nodes.add(target);

                        // Collect all edges running from source to target
                        final EdgeCursor it1;
                        final boolean outgoing;
                        // Compares source.getDepth() with target.getLayer() to decide whether to
                        // scan the source's out-edges or the target's in-edges. Either way only
                        // edges whose other end is the opposite endpoint are kept, so a reverse
                        // edge t→s is never added.
                        if (source.getDepth() < target.getLayer()) {
                            it1 = source.outEdges();
                            outgoing = true;
                        } else {
                            it1 = target.inEdges();
                            outgoing = false;
                        }

                        for (; it1.isValid(); it1.next()) {
                            final Edge e1 = it1.edge();
                            final Node2 endpoint = outgoing ? e1.getTarget() : e1.getSource();
                            if (endpoint == (outgoing ? target : source)) {
                                edges.add(e1);
                            }
                        }
                    }
                    modelView.replaceSelection(nodes, edges);
                    return;
                }

                for (Iterator it = selection.iterator(); it.hasNext(); ) {
                    final Edge edge = (Edge) it.next();

                    // Seeds are selected in any case
                    edges.add(edge);
                    nodes.add(edge.getSource());
                    nodes.add(edge.getTarget());

                    if ((policy & POLICY_A) == POLICY_A) {
                        for (EdgeCursor it1 = edge.getSource().outEdges(); it1.isValid(); it1.next()) {
                            final Edge e1 = it1.edge();
                            edges.add(e1);
                            nodes.add(e1.getTarget());
                        }
                    }

                    if ((policy & POLICY_B) == POLICY_B) {
                        for (EdgeCursor it1 = edge.getTarget().inEdges(); it1.isValid(); it1.next()) {
                            final Edge e1 = it1.edge();
                            edges.add(e1);
                            nodes.add(e1.getSource());
                        }
                    }
                }
                modelView.replaceSelection(nodes, edges);
            }
        }
    }

    /**
     * Base class for edge based layouts that map through a <code>ModelView</code>.
     */
    abstract static class AbstractEdgeLayout extends BaseLayout {
        /**
         * The same ModelView bridge as AbstractModelLayout. The layout is fixed to TYPE_EDGE, so
         * its selection holds edges.
         */
        final ModelView modelView;

        AbstractEdgeLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(TYPE_EDGE);
            this.modelView = new ModelView(source, copier, target);
        }

        public GraphView getSourceModel() {
            return modelView.source;
        }

        public GraphView getTargetModel() {
            return modelView.target;
        }

        public Node2 mapNodeForward(final Node2 node) {
            return modelView.toSourceNode(node);
        }

        public Node2 mapNodeBackward(final Node2 node) {
            return modelView.toTargetNode(node);
        }

        public Edge mapEdgeForward(final Edge edge) {
            return modelView.toSourceEdge(edge);
        }

        public Edge mapEdgeBackward(final Edge edge) {
            return modelView.toTargetEdge(edge);
        }
    }

    /** Folder layout implementation. */
    public static class FolderLayout extends BaseLayout {

        /** Wraps the contents of every selected folder into a new folder node. */
        public final static byte POLICY_SINGLE = 0x1;

        /** Copies the contents directly if exactly one folder is selected, else wraps them (default). */
        public final static byte POLICY_PAIR = 0x2;

        /** Always copies the folder contents directly. */
        public final static byte POLICY_ALL = POLICY_SINGLE | POLICY_PAIR;

        /** Determines application policy for folders. */
        private byte policy;

        // Models
        private final GraphView source;
        /**
         * Unlike the ModelView-based layouts, this class keeps its own source, target and copier,
         * and records element correspondences itself rather than through a ModelViewManager.
         */
        private final GraphView target;
        private final GraphCopier.CopyFactory copier;

        // Forward/lookup mappings
        private final WeakMapping nodeForward;
        private final WeakMapping nodeBackward;
        private final WeakMapping edgeForward;
        private final WeakMapping edgeBackward;
        /**
         * Maps each copied node, and each wrapping folder node, to the Integer index of the folder
         * it came from. applyStyle exposes this map to GroupedLayouter as the NODE_GROUP_KEY data.
         * The weak keys let removed nodes drop out of the map.
         */
        private final WeakHashMap clusterMap;

        private boolean collapsed;

        public FolderLayout(final GraphView source) {
            this(source, source.newCopier());
        }

        public FolderLayout(final GraphView source, final GraphCopier.CopyFactory copier) {
            this(source, copier, (GraphView) copier.getGraph());
        }

        public FolderLayout(final GraphView source, final GraphCopier.CopyFactory copier, final GraphView target) {
            super(TYPE_NODE);

            this.source = source;
            this.copier = copier;
            this.target = target;

            nodeForward = new WeakMapping();
            nodeBackward = new WeakMapping();
            edgeForward = new WeakMapping();
            edgeBackward = new WeakMapping();
            clusterMap = new WeakHashMap();

            // POLICY_PAIR is the default.
            policy = POLICY_PAIR;
        }

        public byte getPolicy() {
            return policy;
        }

        /**
         * Accepts POLICY_SINGLE, POLICY_PAIR or POLICY_ALL. Any other value throws and keeps the
         * current policy.
         */
        public void setPolicy(final byte policy) {
            switch (policy) {
                case POLICY_ALL:
                case POLICY_PAIR:
                case POLICY_SINGLE:
                    this.policy = policy;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported folder policy: " + policy);
            }
        }

        public GraphView getSourceModel() {
            return source;
        }

        public GraphView getTargetModel() {
            return target;
        }

        /**
         * nodeBackward is keyed by target nodes, so this lookup turns a target node into its
         * source node. It returns null when the node is unknown or its counterpart has been
         * collected.
         */
        public Node2 mapNodeForward(final Node2 node) {
            final Node2 mapping = (Node2) nodeBackward.lookup(node);
            return (mapping != null) ? mapping : null;
        }

        /**
         * nodeForward is keyed by source nodes and yields the node's copy, or the wrapping folder
         * node for a selected folder.
         */
        public Node2 mapNodeBackward(final Node2 node) {
            final Node2 mapping = (Node2) nodeForward.lookup(node);
            return (mapping != null) ? mapping : null;
        }

        public Edge mapEdgeForward(final Edge edge) {
            final Edge mapping = (Edge) edgeBackward.lookup(edge);
            return (mapping != null) ? mapping : null;
        }

        public Edge mapEdgeBackward(final Edge edge) {
            final Edge mapping = (Edge) edgeForward.lookup(edge);
            return (mapping != null) ? mapping : null;
        }

        /**
         * The default layouter is a GroupedLayouter, which applyStyle supplies with the cluster
         * map.
         */
        protected Layouter createDefaultLayout() {
            return new GroupedLayouter();
        }

        /**
         * For a GroupedLayouter, the target's existing node-group provider is saved and replaced
         * by a view of clusterMap for the duration of the layout. In the finally block the key is
         * removed and the saved provider is restored, even when layout throws. Any other layouter
         * runs unwrapped, and a null layouter skips layout.
         */
        protected void applyStyle() {
            // Custom registration of data provider
            final Layouter layout = getLayout();
            if (layout instanceof GroupedLayouter) {
                final GraphView gv = getTargetModel();
                final Object key = GroupedLayouter.NODE_GROUP_KEY;
                final DataProvider cmap = gv.getData(key);// save
                gv.setData(key, Factory.fromMap(clusterMap));
                try {
                    new LayoutExecutor().doLayout(getTargetModel(), layout);

                } finally {
                    gv.removeData(key);
                    if (cmap != null) {
                        gv.setData(key, cmap);
                    }
                }

            } else if (layout != null) {
                // Invoke regular layout
                new LayoutExecutor().doLayout(getTargetModel(), layout);
            }
        }

        /**
         * Drops all correspondences and cluster ids from the previous run, matching the target
         * that apply has just cleared.
         */
        protected void layoutInternal() {
            nodeForward.reset();
            nodeBackward.reset();
            edgeForward.reset();
            edgeBackward.reset();
            clusterMap.clear();

            if (!selection.isEmpty()) {
                final StyleNode strategy = getSourceModel().getPaintContext();
                if (strategy != null) {
                    // Filter and copy only folders
                    final Set folders = new HashSet();
                    final List contents = new ArrayList(selection.size());
                    // Skips selected nodes that are not folders. contents keeps the folders in
                    // selection iteration order, and that order sets each folder's cluster index.
                    for (Iterator it = selection.iterator(); it.hasNext(); ) {
                        final Node2 node = (Node2) it.next();
                        if (strategy.isFolder(node) && folders.add(node)) {
                            contents.add(node);
                        }
                    }

                    // ORs POLICY_SINGLE in when exactly one folder is selected. With the default
                    // POLICY_PAIR, one folder gives 2|1 = 3, the direct copy, and two folders give
                    // 2, which wraps each. POLICY_SINGLE always gives 1, which reaches the
                    // wrapping branch through default. POLICY_ALL always gives 3.
                    switch (policy | (contents.size() == 1 ? POLICY_SINGLE : 0x0)) {
                        case POLICY_ALL: {
                            // Put content graphs into diagram
                            for (int index = 0; index < contents.size(); ++index) {
                                // After the base onCopied has run, this copier records each copied
                                // node and edge in both directions.
                                final GraphCopier folderCopier = new GraphCopier(copier) {
                                    protected void onCopied(final GraphCopier.CopyFactory copier, final Graph source, final Graph target, final Map mapping, final Map mapping2) {
                                        super.onCopied(copier, source, target, mapping, mapping2);

                                        Iterator it = mapping.keySet().iterator();
                                        for (Node2 node; it.hasNext(); ) {
                                            node = (Node2) it.next();
                                            final Node2 mapped = (Node2) mapping.get(node);
                                            nodeForward.store(node, mapped);
                                            nodeBackward.store(mapped, node);
                                        }

                                        it = mapping2.keySet().iterator();
                                        for (Edge edge; it.hasNext(); ) {
                                            edge = (Edge) it.next();
                                            final Edge mapped = (Edge) mapping2.get(edge);
                                            edgeForward.store(edge, mapped);
                                            edgeBackward.store(mapped, edge);
                                        }
                                    }
                                };
                                // Copies the folder's inner graph into the target. Every node in
                                // the returned list receives this folder's index as its cluster
                                // key.
                                final NodeList2 copied = folderCopier.copy(strategy.getFolderGraph((Node2) contents.get(index)), getTargetModel());

                                final Integer key = new Integer(index);
                                for (NodeCursor nit = copied.nodes(); nit.isValid(); nit.next()) {
                                    // Register new content
                                    clusterMap.put(nit.node(), key);
                                }
                            }
                            break;
                        }

                        default:
                        case POLICY_PAIR: {
                            // Wrap the contents of each folder into a new folder node
                            for (int index = 0; index < contents.size(); ++index) {
                                // Uses the same recording copier as the direct branch, so wrapped
                                // contents stay mappable both ways.
                                final GraphCopier folderCopier = new GraphCopier(copier) {
                                    protected void onCopied(final GraphCopier.CopyFactory copier, final Graph source, final Graph target, final Map mapping, final Map mapping2) {
                                        super.onCopied(copier, source, target, mapping, mapping2);

                                        Iterator it = mapping.keySet().iterator();
                                        for (Node2 node; it.hasNext(); ) {
                                            node = (Node2) it.next();
                                            final Node2 mapped = (Node2) mapping.get(node);
                                            nodeForward.store(node, mapped);
                                            nodeBackward.store(mapped, node);
                                        }

                                        it = mapping2.keySet().iterator();
                                        for (Edge edge; it.hasNext(); ) {
                                            edge = (Edge) it.next();
                                            final Edge mapped = (Edge) mapping2.get(edge);
                                            edgeForward.store(edge, mapped);
                                            edgeBackward.store(mapped, edge);
                                        }
                                    }
                                };

                                // Make a copy for each folder
                                final NodeList2 copied = folderCopier.copy(strategy.getFolderGraph((Node2) contents.get(index)), getTargetModel());

                                // Register new content
                                final Integer key = new Integer(index);
                                for (NodeCursor nit = copied.nodes(); nit.isValid(); nit.next()) {
                                    clusterMap.put(nit.node(), key);
                                }

                                // Skip the folder node if the target graph has no hierarchy
                                final StyleNode ext = getTargetModel().getPaintContext();
                                // Without a hierarchy on the target, the copied contents get no
                                // wrapper and are grouped only by their cluster key.
                                if (ext == null) {
                                    continue;
                                }

                                // A new folder node becomes the parent of every copied node that
                                // has no parent yet. Copied nodes that already have a parent keep
                                // it.
                                final Node2 folder = ext.createFolderNode(getTargetModel());
                                for (NodeCursor ncur = copied.nodes(); ncur.isValid(); ncur.next()) {
                                    final Node2 node = ncur.node();
                                    Node2 parent = ext.getParent(node);
                                    if (parent == null) {
                                        // Connect substructure to folder node
                                        ext.setParent(ncur.node(), folder);
                                    }
                                }

                                // The wrapper takes its presentation from the source folder.
                                // setRealizer runs only when an override of mergeFolderAttributes
                                // returns a different realizer.
                                final NodeRealizer modp = mergeFolderAttributes((Node2) contents.get(index), folder);
                                if (modp != null && modp != getTargetModel().getRealizer(folder)) {
                                    getTargetModel().setRealizer(folder, modp);
                                }

                                // The source folder maps to its wrapper in both directions, and
                                // the wrapper shares its contents' cluster index.
                                nodeForward.store((Node2) contents.get(index), folder);
                                nodeBackward.store(folder, (Node2) contents.get(index));
                                clusterMap.put(folder, key);

                                // Reset the bounds of the new folder node
                                getTargetModel().getRealizer(folder).setBoundsRect(new Rectangle2D.Double(0, 0, -1, -1));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Passes the source realizer's X to the wrapper's setLocation. When the source has labels,
         * its label text is copied and a FolderRealizer wrapper is set collapsed. Otherwise every
         * label on the wrapper is removed. Both paths return the wrapper's own realizer.
         */
        protected NodeRealizer mergeFolderAttributes(final Node2 source, final Node2 target) {
            // Adjust style to container
            final NodeRealizer original = getSourceModel().getRealizer(source);
            final NodeRealizer realizer = getTargetModel().getRealizer(target);

            // Merge locations
            realizer.setLocation(original.getX());

            // Copy label when available
            if (original.getLabelCount() > 0) {
                realizer.setLabelText(original.getLabel());
                if (realizer instanceof FolderRealizer) {
                    ((FolderRealizer) realizer).setCollapsed(true);
                }
                return realizer;
            }

            // Purge custom labels
            while (realizer.getLabelCount() > 0) {
                realizer.removeLabel(realizer.getFirstLabel());
            }

            // Style object
            return realizer;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setCollapsed(final boolean collapsed) {
            this.collapsed = collapsed;

        }

        /**
         * Utility class for weak mappings.
         */
        private static final class WeakMapping {
            /**
             * WeakHashMap holds the keys weakly and WeakReference holds the values, so an entry
             * keeps neither node alive.
             */
            private final WeakHashMap map = new WeakHashMap();

            WeakMapping() {
                super();
            }

            /**
             * Replaces any earlier value stored for the same key.
             */
            void store(final Object source, final Object weak) {
                map.put(source, new WeakReference(weak));
            }

            /**
             * Returns null both for an unknown key and for a value that has been
             * garbage-collected.
             */
            Object lookup(final Object source) {
                final WeakReference weak = (WeakReference) map.get(source);
                if (weak == null) {
                    return null;
                }
                return weak.get();
            }

            /**
             * Clears every entry; layoutInternal calls it at the start of each run.
             */
            void reset() {
                map.clear();
            }
        }
    }
}
