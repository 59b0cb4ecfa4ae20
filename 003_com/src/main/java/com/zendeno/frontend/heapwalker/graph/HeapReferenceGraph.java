/*
 * Shows part of a heap dump as an editable graph, with one node per heap object and one extra node
 * per root reference; every other reference is drawn as an edge from its referrer's node to its
 * target's node. getOrCreateObjectNode, getOrCreateReferenceNode and addEdge build the graph, and
 * four maps link graph keys, objects, references and edge labels. Each change is recorded in a
 * GraphEdit as node keys plus GraphChange entries and posted for undo, and applyChanges replays
 * these through the same creation methods. refresh rebuilds every label, runs the layout and then
 * fits the view. findPath first searches the displayed graph, then asks the heap walker for a
 * path, which onPathResult draws in red.
 */
package com.zendeno.frontend.heapwalker.graph;

import a.a.w;
import a.c.r;
import a.i.m;
import a.j.bf;
import a.j.bo;
import a.j.dr;
import a.j.gt;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.HtmlUtil;
import com.welneria.framework.util.StringUtil;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.comm.HeapDump;
import com.zendeno.core.comm.NameResolver;
import com.zendeno.core.comm.commands.heap.PathRequest;
import com.zendeno.core.comm.results.PathResult;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.DataType;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.MethodRef;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.PathReference;
import com.zendeno.core.heap.PathStep;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.frontend.Busy;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.ui.components.LabelFormatter;
import com.zendeno.frontend.ui.components.graph.EditBase;
import com.zendeno.frontend.ui.components.graph.ExpandRequest;
import com.zendeno.frontend.ui.components.graph.ExpansionMode;
import com.zendeno.frontend.ui.components.graph.GraphView;
import com.zendeno.frontend.view.common.StackTraceFormatter;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.references.ReferenceListItem;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.ExpandAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.RemoveAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.SelectAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.SelectObjectsAction;
import com.zendeno.frontend.view.heapwalker.panels.references.graph.actions.ShowPathAction;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class HeapReferenceGraph extends GraphView {

    /**
     * Upper bound for the longer copy of a value that rebuildNodeLabels keeps on NodeInfo.text for
     * the tooltip; the copy shown inside the node uses a shorter limit of at least 40.
     */
    private static final int MAX_LABEL_LENGTH = 150;

    /**
     * Stores the label text computed when the edge was added, together with the reference it came
     * from. addEdge and findEdge compare the text to spot duplicates, getToolTip shows it, and the
     * reference is used for display labels and for recording removals.
     */
    private static class EdgeLabel extends LabelBase {
        ObjectReference reference;

        private EdgeLabel(String text, ObjectReference reference) {
            this.text = text;
            this.reference = reference;
        }
    }

    /**
     * Common text holder: for object nodes it holds the truncated long value shown in the tooltip,
     * and it stays null when the value was short or never set.
     */
    private static class LabelBase {
        String text;
    }

    /**
     * Present only for keys that stand for heap objects; keys of root reference nodes have no
     * entry here and are found in referenceByObject instead.
     */
    private static class NodeInfo extends LabelBase {
        HeapObject object;

        private NodeInfo(HeapObject object) {
            this.object = object;
        }
    }

    /**
     * A synchronized map because rebuildNodeLabels copies its entries while holding the map's lock
     * and then iterates over that snapshot.
     */
    private final Map<r, NodeInfo> nodeInfos = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps the key of each root reference node to its reference; object nodes have no entry, which
     * is how removeNode and getToolTip tell the two kinds apart.
     */
    private final Map<r, ObjectReference> referenceByObject = new HashMap<>();
    /**
     * Reverse lookup shared by HeapObject keys and root ObjectReference keys, so the equality of
     * those types decides whether an existing node is reused.
     */
    private Map<Object, r> nodeByObject = new HashMap<>();
    /**
     * Keyed by the edge objects created in addEdge; edges are matched by target node plus this
     * text, not by the reference itself.
     */
    private Map<a.c.f, EdgeLabel> edgeLabels = new HashMap<>();
    /**
     * Light and dark variants; selectObjects marks chosen nodes with this and replaces it with
     * RESET_COLOR on the next selection.
     */
    private static final Color SELECTED_COLOR = new LightOrDarkColor(new Color(114, 161, 240), new Color(43, 61, 89));
    private static final Color RESET_COLOR = new LightOrDarkColor(new Color(195, 212, 240), new Color(104, 113, 127));
    /**
     * Used for root reference nodes in getOrCreateReferenceNode.
     */
    private static final Color ROOT_COLOR = new LightOrDarkColor(new Color(223, 166, 148), new Color(121, 59, 55));
    /**
     * Given to class nodes by rebuildNodeLabels unless the node already carries a selection color,
     * see isHighlighted.
     */
    private static final Color CLASS_HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(255, 228, 25), new Color(102, 89, 10));
    private GraphPanel viewer;
    private PathSettings pathSettings;
    private HeapGraphModel model;
    /**
     * Second node of a heap path request; onPathResult focuses it and clears it once the result
     * arrives, is canceled or is obsolete.
     */
    private r pathEndNode;
    /**
     * Rebuilt from the current selection on every updateButtons call and passed to the expansion
     * tracker.
     */
    private List<ReferenceListItem> rowData;
    private static final char ARROW_CHAR = '\u2192';
    /**
     * Chosen once when the class loads: the arrow glyph if the default label font can display it,
     * otherwise "->"; toPlainText maps the glyph back.
     */
    private static final String ARROW = UIManager.getFont("Label.font").canDisplay(ARROW_CHAR) ? "\u2192" : "->";

    /**
     * Installs a HeapGraphModel bound to this graph and turns undo on before adjusting the canvas
     * defaults, so every later edit can be posted to the history.
     */
    public HeapReferenceGraph(GraphPanel viewer) {
        super(viewer.getHeapWalker(), 1);
        this.viewer = viewer;

        model = new HeapGraphModel(this);
        setGraphModel(model);
        setUndoSupported(true);

        bo jgraph = canvas.J();
        gt cell = jgraph.J();
        cell.g(cell.ay_() * 1.5);
        cell.a(defaultStyle);
        jgraph.K().b(a.j.k.b);

    }

    public Map<Object, r> getNodeByObject() {
        return nodeByObject;
    }

    /**
     * The edit history is cleared first, so no undo step remains that refers to nodes or map
     * entries removed below; rowData and lastRoot are reset as well.
     */
    public void clearAll() {
        getEditHistory().clear();
        clearGraph();
        fitToView();
        canvas.F();
        nodeInfos.clear();
        referenceByObject.clear();
        nodeByObject.clear();
        edgeLabels.clear();
        rowData = null;
        lastRoot = null;
    }

    public void refreshGraph(boolean zoomToFit) {
        relayout(zoomToFit);
    }

    /**
     * Public entry point that never colors the edge; path results use addEdge directly with
     * coloring on.
     */
    public void addReferenceEdge(ObjectReference reference, final HeapObject target, GraphEdit graphEdit) {
        addEdge(reference, target, graphEdit, false);
    }

    /**
     * The target node comes from the target object. The source node is the root node for a root
     * reference, or else the referrer's object node. A new edge is added only if no edge from the
     * source already leads to the same target with the same simple-name label, so two references
     * with equal labels between the same objects give one edge. A null edit, as when applyChanges
     * replays, records nothing.
     */
    private void addEdge(ObjectReference reference,
                             final HeapObject target, GraphEdit edit, boolean colorize) {
        if (reference == null) {
            throw new IllegalArgumentException("reference must not be null");
        }

        bo jgraph = canvas.J();
        final r targetNode = getOrCreateObjectNode(target, edit);
        r sourceNode = getOrCreateReferenceNode(reference, edit);

        String label = describeReferenceLabel(reference, true);

        // an edge with the same target and label is reused instead of being added twice
        boolean found = false;
        // Scans the edges enumerated from the source node and stops at the first match.
        a.c.g edgeEnum = sourceNode.l();
        while (edgeEnum.d() && !found) {
            a.c.f existingEdge = edgeEnum.h();
            EdgeLabel edgeLabel = edgeLabels.get(existingEdge);
            String existingLabel = edgeLabel != null ? edgeLabel.text : null;
            found = existingEdge.d().equals(targetNode)
                && (label == null && existingLabel == null || label != null && label.equals(existingLabel));
            if (colorize && found) {
                bf edgeView = jgraph
                        .k(existingEdge);
                // Only an edge still black is recorded and turned red, so applying the same path
                // again records no second change; GraphEdit.undo later paints recorded edges black
                // again.
                if (edit != null && Color.BLACK.equals(edgeView.D())) {
                    edit.addChange(new GraphChange(reference, target, false));
                    edgeView
                            .a(Color.RED);
                }
            }
            edgeEnum.b();
        }

        if (!found) {
            a.c.f edge = jgraph.a(sourceNode, targetNode);
            edgeLabels.put(edge, new EdgeLabel(label, reference));
            if (colorize) {
                bf edgeView = jgraph.k(edge);
                edgeView.a(Color.RED);
            }
            if (edit != null) {
                // The colorize flag is stored as the change's added flag, so a replay through
                // applyChanges restores the red color.
                edit.recordAddition(new GraphChange(reference, target, colorize));
            }
        }

    }

    /**
     * Marks the given objects as the new selection in one undoable edit. Nodes from the previous
     * selection go back to RESET_COLOR, and their old state is recorded first. Each object gets a
     * node (created if needed) marked with SELECTED_COLOR. The tracker then expands incoming
     * references and the reference tree wherever its prepare call returns a count of zero or more.
     * The edit is posted, the graph is refreshed, and the first object is focused.
     */
    public void selectObjects(List<HeapObject> objects) {
        bo jgraph = canvas.J();

        GraphEdit edit = createGraphEdit();

        // Only a single object becomes the focus object that undo and redo select again.
        if (objects.size() == 1) {
            edit.setFocusObject(objects.getFirst());
        }
        // previously selected nodes lose their selection color
        for (r node : nodeInfos.keySet()) {
            gt cell = jgraph.l(node);
            if (cell.s().equals(SELECTED_COLOR)) {
                if (cell instanceof NodeCell nodeCell) {
                    edit.recordNodeState(node, nodeCell);
                }
                cell.a(RESET_COLOR);
            }
        }
        // While the tracker holds this edit, the nodes and edges it adds while expanding are
        // recorded into the same undo step.
        ExpansionTracker tracker = viewer.getExpansionTracker();
        tracker.setCurrentEdit(edit);
        for (HeapObject object : objects) {
            r node = nodeByObject.get(object);
            NodeCell cell;
            if (node == null) {
                node = getOrCreateObjectNode(object, edit);
                cell = (NodeCell) jgraph.l(node);
                edit.addedObjects.add(object);
            } else {
                cell = (NodeCell) jgraph.l(node);
                edit.recordNodeState(node, cell);
            }
            cell.a(SELECTED_COLOR);
            edit.recordNodeState(node, cell);
            int refs = tracker.prepareIncomingReferences(object);
            if (refs >= 0) {
                cell.setIncomingExpanded(true);
                tracker.expandIncomingReferences(object, refs, 0);
            }
            int full = tracker.prepareReferenceTree(object);
            if (full >= 0) {
                cell.setExpansionMode(ExpansionMode.FULL);
                tracker.expandReferenceTree(object, full, 0);
            }
        }

        // Detached again so that later tracker expansions do not write into an edit that has
        // already been posted.
        tracker.setCurrentEdit(null);

        postEdit(edit);

        refresh(true);

        if (!objects.isEmpty()) {
            // Deferred so that focusing happens after refresh has laid out the nodes; the node
            // already exists by then, so the lookup only finds it.
            EventQueue.invokeLater(() -> {
                focusNode(getOrCreateObjectNode(objects.getFirst(), edit));
            });
        } else {
            // With no objects, the view centers on the graph bounds with a 50-pixel margin, e.g.
            // bounds at (10, 20) sized 200x100 give an area at (-40, -30) sized 300x200.
            Rectangle rectangle = jgraph.a();
            canvas.a(rectangle.getCenterX(), rectangle.getCenterY());
            canvas.a((int) rectangle.getX() - 50, (int) rectangle.getY() - 50, (int) rectangle.getWidth() + 100,
                    (int) rectangle.getHeight() + 100);
        }

        canvas.F();
    }

    /**
     * Adds one edge per reference into the same target; duplicates collapse in addEdge.
     */
    public void expandReferences(Collection<ObjectReference> refs, final HeapObject target, GraphEdit edit) {
        for (ObjectReference ref : refs) {
            addReferenceEdge(ref, target, edit);
        }
    }

    /**
     * Walks a path tree depth first: each child step's reference becomes an edge into the current
     * target, and for a non-root reference the referrer becomes the target one level down, so the
     * drawn chains run from roots to the original object.
     */
    public void expandReferenceTree(PathStep<ObjectReference> step, final HeapObject target, GraphEdit graphEdit) {
        Iterator it = step.children();
        while (it.hasNext()) {
            PathStep<ObjectReference> childStep = (PathStep<ObjectReference>) it.next();
            ObjectReference ref = childStep.getValue();

            addReferenceEdge(ref, target, graphEdit);
            if (!ref.isRoot()) {
                expandReferenceTree(childStep, ref.getReferrer(), graphEdit);
            }
        }

    }

    public void redraw() {
        refresh(true);
        repaint();
    }

    public GraphPanel getViewer() {
        return viewer;
    }

    public HeapGraphModel getModel() {
        return model;
    }

    /**
     * The node info provider is notified after the base class so both see the same list.
     */
    @Override
    public void onListChanged(List list) {
        super.onListChanged(list);

        viewer.getNodeInfoProvider().onListChanged(list);
    }

    /**
     * The base export is written first and the node info provider appends its part to the same
     * writer and folder.
     */
    @Override
    public void exportTo(PrintWriter printWriter, File folder) {
        super.exportTo(printWriter, folder);

        viewer.getNodeInfoProvider().exportTo(printWriter, folder);
    }

    /**
     * Rebuilds rowData for every selected node (with a null object for root nodes) and then
     * enables the actions. Object actions need the primary node to be an object and the graph not
     * busy. Outgoing references apply only to instances, object arrays and classes. Show path
     * needs exactly two selected nodes, both objects.
     */
    @Override
    protected void updateButtons(boolean invokedByEvent) {
        r selectedCell = getSelectedNode();

        boolean hasUnknown = false;
        Collection selectedCells = getSelectedNodes();

        rowData = new ArrayList<>(selectedCells.size());
        for (Object cell : selectedCells) {
            r gc = (r) cell;

            HeapObject o = getObject(gc);
            rowData.add(new ReferenceListItem(o, referenceByObject.get(gc)));
            if (o == null) {
                hasUnknown = true;
            }
        }
        viewer.getExpansionTracker().setRowData(rowData);

        HeapObject o = getObject(selectedCell);

        boolean selectionEnabled = o != null && !isBusy();
        viewer.getIncomingReferencesAction().setEnabled(selectionEnabled);
        viewer.getSelectObjectsAction().setEnabled(selectionEnabled);
        viewer.getOutgoingReferencesAction().setEnabled(selectionEnabled && (o.getKind() == ObjectKind.INSTANCE
                || o.getKind() == ObjectKind.OBJECT_ARRAY || o.getKind() == ObjectKind.CLASS));
        viewer.getRemoveAction().setEnabled(selectedCell != null && !isBusy());
        viewer.getSelectAction().setEnabled(selectedCell != null && !isBusy());
        viewer.getExpandAction().setEnabled(selectionEnabled);

        viewer.getShowPathAction().setEnabled(
            selectionEnabled && !hasUnknown && selectedCells.size() == 2);
    }

    @Override
    protected String getTitle() {
        return HeapWalkerMessages.getString("heap.walker.reference.graph.title");
    }

    /**
     * Object nodes show their class name; root reference nodes fall back to the base label.
     */
    @Override
    protected void appendNodeLabel(StringBuilder buf, r node) {
        NodeInfo nodeInfo = nodeInfos.get(node);
        if (nodeInfo != null) {
            appendObjectLabel(buf, nodeInfo.object);
        } else {
            super.appendNodeLabel(buf, node);
        }
    }

    /**
     * Class objects are written as "class " plus the represented class's qualified name; other
     * objects use the class name resolved with the session's style resolver; both are
     * HTML-escaped.
     */
    private void appendObjectLabel(StringBuilder buf, HeapObject object) {
        if (object instanceof DataType dataType) {
            buf.append("class ");
            HtmlUtil.appendEscaped(buf, dataType.getRepresentedClass().getQualifiedName(),
                    false, false);
        } else {
            HtmlUtil.appendEscaped(buf, object.getClassName(((FrontendSession) getOwnerPanel().getSession()).
                    getStyleResolver()), false, false);
        }
    }

    /**
     * Recomputed with simpleName false on every call, so the displayed label can be longer than
     * the simple-name text stored for matching.
     */
    @Override
    protected String getEdgeLabel(a.c.f edge) {
        EdgeLabel label = edgeLabels.get(edge);
        if (label != null && label.reference != null) {
            return describeReferenceLabel(label.reference, false);
        }
        return null;
    }

    /**
     * Builds one of three tooltips. An edge gets its stored label, an "of" line with its source
     * (except for root references) and an arrow line with its target. An object node gets its
     * class name plus the long value text when simple names are on and it is not a primitive
     * array, and otherwise only that stored text, which may be null. A JAVA_FRAME root node gets
     * the frames looked up for it or, failing that, its method location.
     */
    @Override
    protected String getToolTip(dr cell) {
        a.c.f edge = cell.o();
        if (edge != null) {
            EdgeLabel label = edgeLabels.get(edge);
            if (label != null && label.text != null) {
                StringBuilder buf = new StringBuilder();
                // The html prefix is added only once, because a label may already start with it.
                if (!label.text.startsWith("<html>")) {
                    buf.append("<html>");
                }
                buf.append(label.text);
                if (!label.reference.isRoot()) {
                    appendEdgeEndpoint(buf, edge, true, "<br>" + HeapWalkerMessages.getString("of.node.label") + " ");
                }
                appendEdgeEndpoint(buf, edge, false, "<br>" + ARROW + " ");
                return buf.toString();
            }
        } else if (cell.m() != null) {
            NodeInfo labelBase = nodeInfos.get(cell.m());
            if (labelBase != null) {
                if (viewer.getExpansionTracker().isSimpleNames() && !labelBase.object.getKind().isPrimitiveArray()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("<html>");
                    appendObjectLabel(buf, labelBase.object);
                    if (labelBase.text != null) {
                        buf.append("<br>");
                        HtmlUtil.appendEscaped(buf, labelBase.text,
                                false, false);
                    }
                    return buf.toString();
                }
                return labelBase.text;
            } else {
                ObjectReference ref = referenceByObject.get(cell.m());
                if (ref != null && ref.getKind() == ReferenceKind.JAVA_FRAME) {
                    // Stack frames are fetched only for HPROF dumps and only when the reference
                    // has a non-zero owner id; otherwise, or when no frames come back, the frame
                    // location below is used.
                    if (isHprof() && ref.getOwnerId() != 0L) {
                        List frames = getViewer().getHeapWalker()
                            .getStackTrace(ref.getOwnerId(), ref.getFrameDepth());
                        if (frames != null) {
                            StringBuilder buf = new StringBuilder("<html>");
                            buf.append(StackTraceFormatter.format(((FrontendSession) getViewer().getSession())
                                    .getStyleResolver(), frames, "<br>", false, true, 20));
                            return buf.toString();
                        }
                    }
                    StringBuilder buf = new StringBuilder();
                    appendFrameLocation(buf, ref, "", new LabelFormatter.Options().includeClass(true).html(true));
                    return buf.toString();
                }
            }
        }
        return null;
    }

    /**
     * Compares the snapshot's format with HeapDump.HPROF.
     */
    private boolean isHprof() {
        return ((FrontendSession) getViewer().getSession()).getSnapshot()
            .getFormat() == HeapDump.HPROF;
    }

    /**
     * Activating a node runs the outgoing references action when selected.c() returns 0 and the
     * incoming references action otherwise, each only if it is enabled and the graph is not busy.
     */
    @Override
    protected void activateSelected() {
        r selected = getSelectedNode();
        if (selected != null && !isBusy()) {
            if (selected.c() == 0) {
                if (viewer.getOutgoingReferencesAction().isEnabled()) {
                    viewer.getOutgoingReferencesAction().actionPerformed(
                            new ActionEvent(this, 0, null));
                }
            } else {
                if (viewer.getIncomingReferencesAction().isEnabled()) {
                    viewer.getIncomingReferencesAction().actionPerformed(
                            new ActionEvent(this, 0, null));
                }
            }
        }
    }

    /**
     * Ignored entirely while busy. Expansion actions use only the source node and need it to be an
     * object. Remove, select and show path act on the whole selection, and all removals go into
     * one edit that is posted once.
     */
    @Override
    protected void onActionPerformed(r sourceCell,
                                               LinkedHashSet selectedCells, Action action) {
        if (isBusy()) {
            return;
        }

        final HeapObject object = getObject(sourceCell);
        if (object != null) {
            if (action instanceof ExpandRequest) {
                applyAction(sourceCell, (ExpandRequest) action, object);
            } else if (action instanceof ExpandAction) {
                // The edit is handed to the tracker, which performs and records the expansion
                // itself.
                GraphEdit edit = createGraphEdit();
                edit.setFocusObject(object);
                viewer.getExpansionTracker().setCurrentEdit(edit);
                viewer.getExpansionTracker().expand(object);
            }
        }

        if (action instanceof RemoveAction) {
            GraphEdit edit = createGraphEdit();
            for (Object n1 : (LinkedHashSet<r>) selectedCells) {
                r n = (r) n1;
                // showAll is true only for a single removed node, so only then does the edit get a
                // focus object.
                removeNode(n, edit, selectedCells.size() == 1);
            }
            postEdit(edit);
        } else if (action instanceof SelectAction) {
            selectNodes((Collection) selectedCells);
        } else if (action instanceof SelectObjectsAction) {
            selectNodeObjects(selectedCells);
        } else if (action instanceof ShowPathAction) {
            // Deferred to a later event so that path finding starts after the current action
            // handling has finished.
            EventQueue.invokeLater(() -> findPath(selectedCells));
        }
    }

    /**
     * The undo key is the root reference for a root node or the heap object for an object node.
     * For root nodes o stays null, so removeEdges resolves each edge's target from the graph. The
     * node's state is recorded before its edges and maps entries go, so undo can rebuild it.
     */
    protected void removeNode(r n, GraphEdit edit, boolean showAll) {
        Object key = referenceByObject.remove(n);
        HeapObject o = null;
        if (key == null) {
            NodeInfo labelBase = nodeInfos.remove(n);
            if (labelBase != null) {
                o = labelBase.object;
                key = o;
            }
        }

        if (showAll) {
            edit.setFocusObject(key);
        }
        edit.recordRemovedNode(key, graph.l(n));
        removeEdges(n.k(), o, edit);
        removeEdges(n.l(), null, edit);
        nodeByObject.remove(key);
        deleteNode(n);
    }

    protected GraphEdit createGraphEdit() {
        return new GraphEdit();
    }

    /**
     * For each edge, resets its source node to UNEXPANDED and clears incomingExpanded on its
     * target node, recording both states first. Each labelled edge is recorded as a removal that
     * keeps whether it was red, so undo restores its color; edges without a label are deleted
     * without a record.
     */
    private void removeEdges(a.c.g outEdgeEnum, final HeapObject target, GraphEdit graphEdit) {
        bo jgraph = canvas.J();
        while (outEdgeEnum.d()) {
            a.c.f edge = outEdgeEnum.h();
            NodeCell sourceCell = (NodeCell) jgraph.l(edge.c());
            graphEdit.recordNodeState(edge.c(), sourceCell);
            sourceCell.setExpansionMode(ExpansionMode.UNEXPANDED);
            NodeCell targetCell = (NodeCell) jgraph.l(edge.d());
            graphEdit.recordNodeState(edge.d(), targetCell);
            targetCell.setIncomingExpanded(false);

            EdgeLabel edgeLabel = edgeLabels.remove(edge);
            if (edgeLabel != null) {
                graphEdit.recordRemoval(new GraphChange(edgeLabel.reference, target != null ? target
                        : getObject(edge.d()), Color.RED.equals(jgraph.k(edge).D())));
            }
            jgraph.c(edge);

            // Advances the enumeration after the current edge has been deleted.
            outEdgeEnum.b();
        }
    }

    /**
     * Runs incoming and/or tree expansion for one node inside a single undoable edit. The node's
     * state is recorded before the expansion flags change. A negative count from either prepare
     * call stops the method before the edit is posted. When both kinds are requested, both are
     * applied to the same edit.
     */
    private void applyAction(final r sourceCell, ExpandRequest action,
                             final HeapObject object) {
        GraphEdit undoEdit = createGraphEdit();
        NodeCell cell = (NodeCell) canvas.J().l(
                sourceCell);
        undoEdit.recordNodeState(sourceCell, cell);
        ExpansionTracker renderer = viewer.getExpansionTracker();
        renderer.setCurrentEdit(undoEdit);
        if (action.isIncomingReferences()) {
            int oldReferences = renderer.prepareIncomingReferences(object);
            if (oldReferences < 0) {
                return;
            }

            cell.setIncomingExpanded(true);
            renderer.expandIncomingReferences(object, oldReferences, 0);
        }
        if (action.isReferenceTree()) {
            int oldReferenceTree = renderer.prepareReferenceTree(object);
            if (oldReferenceTree < 0) {
                return;
            }

            cell.setExpansionMode(ExpansionMode.FULL);
            renderer.expandReferenceTree(object, oldReferenceTree, 0);
        }

        renderer.setCurrentEdit(null);
        undoEdit.setFocusObject(object);

        postEdit(undoEdit);

        refresh(true);

        updateNodeLabels();
    }

    /**
     * A root reference gets its own node, created once per reference. It is labelled with its
     * class name, colored ROOT_COLOR, and marked both incoming-expanded and fully expanded. A
     * non-root reference has no node of its own and resolves to its referrer's object node.
     */
    private r getOrCreateReferenceNode(ObjectReference reference, GraphEdit edit) {
        if (reference.isRoot()) {
            r n = nodeByObject.get(reference);
            if (n == null) {
                // The name is empty for kinds that have a description; updateReferenceLabels
                // replaces it with describeReference later.
                n = createNode(getClassName(reference));

                if (edit != null) {
                    edit.recordAddedNode(reference);
                }

                referenceByObject.put(n, reference);
                nodeByObject.put(reference, n);

                NodeCell cell = (NodeCell) graph.l(n);
                cell.a(ROOT_COLOR);
                adjustCellSize(cell);
                cell.setIncomingExpanded(true);
                cell.setExpansionMode(ExpansionMode.FULL);
            }

            return n;
        } else {
            return getOrCreateObjectNode(reference.getReferrer(), edit);
        }
    }

    /**
     * The label is the kind's group label, then " of " and the owner name when the owner id is
     * non-zero and the name is not empty, then the frame method on a new line when one resolves.
     */
    private String describeReference(ObjectReference reference) {
        StringBuilder buf = new StringBuilder(reference.getKind().getGroup().getLabel());
        if (reference.getOwnerId() != 0L) {
            String nameWithKind = ReferenceKind.getOwnerName(reference.getOwnerId(),
                    (NameResolver) ((FrontendSession) getOwnerPanel().getSession()).getStyleResolver());
            if (nameWithKind != null && !nameWithKind.isEmpty()) {
                buf.append(" of ").append(nameWithKind);
            }
        }

        appendFrameLocation(buf, reference, " in\n", new LabelFormatter.Options()
                .simpleNames(viewer.getExpansionTracker().isSimpleNames())
                .lineSeparator("\n")
                .includeClass(true));

        return buf.toString();
    }

    /**
     * A frame id of 0 or a method that cannot be resolved appends nothing, not even the prefix.
     */
    private void appendFrameLocation(StringBuilder buf, ObjectReference reference, String prefix,
            LabelFormatter.Options options) {
        long frameId = reference.getFrameId();
        StyleResolver context = ((FrontendSession) getOwnerPanel().getSession()).getStyleResolver();

        if (frameId != 0L) {
            MethodRef method = context.getMethod(frameId);
            if (method != null) {
                buf.append(prefix);
                LabelFormatter.appendMethod(options, buf, method.getDeclaringClass(), method,
                        -1, context);
            }
        }
    }

    /**
     * Returns an empty name for kinds with a description, because their text comes from
     * describeReference instead.
     */
    private String getClassName(ObjectReference reference) {
        StyleResolver classNameContext = ((FrontendSession) getOwnerPanel().getSession()).getStyleResolver();
        if (reference.getKind().hasDescription()) {
            return "";
        } else {
            String className = reference.getDescriptor().getNameWithStyle(classNameContext,
                    classNameContext, classNameContext).getPlainText();
            return className;
        }
    }

    /**
     * Roots and INSTANCE_OF_CLASS references are labelled with their descriptor's class name, and
     * other references by the referrer's name for the descriptor. Returns null when there is no
     * referrer. addEdge and findEdge pass true, so stored labels match each other, while
     * getEdgeLabel passes false.
     */
    private String describeReferenceLabel(ObjectReference reference, boolean simpleName) {
        if (reference.isRoot() || reference.getKind() == ReferenceKind.INSTANCE_OF_CLASS) {
            StyleResolver classNameContext = ((FrontendSession) getOwnerPanel().getSession()).getStyleResolver();

            String className = reference.getDescriptor().getNameWithStyle(classNameContext,
                    classNameContext, classNameContext).getPlainText();
            return className;
        }

        HeapObject target = reference.getReferrer();
        if (target != null) {
            return target.getReferenceName(reference.getDescriptor(), simpleName);
        }
        return null;
    }

    /**
     * New nodes start with an empty label that rebuildNodeLabels fills in. The addition is
     * recorded before the node exists, and replays pass a null edit so nothing is recorded twice.
     * Objects without references start as FULL, because there is nothing to expand.
     */
    private r getOrCreateObjectNode(HeapObject object, GraphEdit edit) {
        r n = nodeByObject.get(object);
        if (n == null) {
            if (edit != null) {
                edit.recordAddedNode(object);
            }

            n = createNode("");
            nodeInfos.put(n, new NodeInfo(object));
            nodeByObject.put(object, n);

            NodeCell cell = (NodeCell) graph.l(n);
            adjustCellSize(cell);
            if (!object.hasReferences()) {
                cell.setExpansionMode(ExpansionMode.FULL);
            }
        }
        return n;
    }

    /**
     * Runs the update at once on the event dispatch thread and otherwise queues it there.
     */
    public void updateNodeLabels() {
        Runnable runnable = () -> {
            updateButtons(false);
            canvas.F();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Rebuilds every object node's label from a snapshot of nodeInfos, then the root labels. A
     * class node gets CLASS_HIGHLIGHT_COLOR unless it carries a selection color. A value is
     * truncated to max(40, length of the name part). For example, a 16-character name and a
     * 100-character value show 40 characters in the node and keep up to 150 for the tooltip.
     */
    private void rebuildNodeLabels() {
        List<Map.Entry<r, NodeInfo>> values;
        synchronized (nodeInfos) {
            values = new ArrayList<>(nodeInfos.entrySet());
        }
        boolean simpleNames = viewer.getExpansionTracker().isSimpleNames();
        for (Map.Entry<r, NodeInfo> nodeInfoEntry : values) {
            r n = nodeInfoEntry.getKey();
            gt nodeCell = canvas.J().l(n);
            boolean highlighted = isHighlighted(nodeCell);
            HeapObject object = nodeInfoEntry.getValue().object;

            StringBuilder buf = new StringBuilder();

            if (object instanceof DataType dataType) {
                buf.append("class ");

                LabelFormatter.appendClassName(buf, dataType.getRepresentedClass().getQualifiedName(),
                        simpleNames);

                if (!highlighted) {
                    nodeCell.a(CLASS_HIGHLIGHT_COLOR);
                }
            } else {
                LabelFormatter.appendClassName(buf, object.getClassName(
                        ((FrontendSession) getOwnerPanel().getSession()).getStyleResolver()), simpleNames);
            }

            // The info text follows the name on the same line when a value follows, and goes on
            // its own line when there is no value.
            if (object.hasValue()) {
                String value = viewer.getHeapWalker().getValueString(object);
                if (viewer.getExpansionTracker().isShowInfo()) {
                    buf.append(" ").append(viewer.getNodeInfoProvider().getInfo(object));
                }
                if (value != null) {
                    String label = value;
                    int MAX_LENGTH = Math.max(40, buf.length());
                    // long values are shortened in the node, the tooltip keeps a longer version
                    if (label.length() > MAX_LENGTH) {
                        label = StringUtil.truncate(label, MAX_LENGTH);
                        nodeInfoEntry.getValue().text = StringUtil.truncate(
                                value, MAX_LABEL_LENGTH);
                    }
                    buf.append("\n").append(label);
                }
            } else if (viewer.getExpansionTracker().isShowInfo()) {
                buf.append("\n").append(
                        viewer.getNodeInfoProvider().getInfo(object));
            }

            setCellLabel(nodeCell, buf.toString());
            adjustCellSize(nodeCell);
        }

        updateReferenceLabels();
    }

    /**
     * Only references whose kind has a description are relabelled; the others keep the class name
     * set when their node was created, and a missing cell is skipped.
     */
    private void updateReferenceLabels() {
        List<Map.Entry<r, ObjectReference>> refs;
        synchronized (referenceByObject) {
            refs = new ArrayList<Map.Entry<r, ObjectReference>>(
                    referenceByObject.entrySet());
        }
        for (Map.Entry<r, ObjectReference> refEntry : refs) {
            if (refEntry.getValue().getKind().hasDescription()) {
                r n = refEntry.getKey();
                gt nodeCell = canvas.J().l(n);
                if (nodeCell != null) {
                    setCellLabel(nodeCell,
                            describeReference(refEntry.getValue()));
                    adjustCellSize(nodeCell);
                }
            }
        }
    }

    /**
     * Nodes carrying either selection color count as highlighted, so a class color never
     * overwrites a selection.
     */
    private boolean isHighlighted(gt nodeCell) {
        return nodeCell.s().equals(SELECTED_COLOR)
                || nodeCell.s().equals(RESET_COLOR);
    }

    /**
     * Labels are rebuilt first, because the layout depends on the cell sizes that adjustCellSize
     * sets. The third argument to runWithProgress is true unless zoomToFit is set and graph.g()
     * reaches 3000.
     */
    public void refresh(boolean zoomToFit) {
        runWithProgress(this::rebuildNodeLabels, FrontendMessages.getMessage("generating.graph.label"),
                !zoomToFit || graph.g() < 3000);
        try {
            applyLayout(zoomToFit);
        } catch (RuntimeException exc) {
            // ignore
        }
        fitToView();
    }

    /**
     * Runs on the event thread and shows canvas.u() with a 50-pixel margin on every side, for
     * example bounds of 400x300 become an area of 500x400.
     */
    private void fitToView() {
        SwingLafUtils.runOnEventThread(() -> {
            canvas.a(0, 0, 0, 0);
            canvas.G();
            Rectangle rectangle = canvas.u();
            canvas.a((int) rectangle.getX() - 50, (int) rectangle.getY() - 50,
                    (int) rectangle.getWidth() + 100, (int) rectangle.getHeight() + 100);
        });
    }

    /**
     * An object node gives its own class descriptor, and a static root reference gives the
     * descriptor looked up by its owner id; everything else gives null.
     */
    public ClassDescriptor2 getSelectedClassDesc() {
        ClassDescriptor2 result = null;
        r selectedNode = getSelectedNode();
        HeapObject o = getObject(selectedNode);

        if (o != null) {
            result = o.getClassDesc();
        } else {
            ObjectReference ref = referenceByObject.get(selectedNode);
            if (ref != null && ref.getKind().isStatic()) {
                result = ((FrontendSession) getOwnerPanel().getSession()).getStyleResolver()
                        .getClassDesc(ref.getOwnerId());
            }
        }
        return result;
    }

    /**
     * First turns every edge black, which clears any earlier path. With exactly two object nodes,
     * w.a is tried three times: node1 to node2 with true, then node2 to node1 with true, then
     * node2 to node1 with false; the first non-empty result is painted red. If all three are
     * empty, a heap path search is requested with the dialog's settings, and the result arrives
     * through onPathResult.
     */
    public void findPath(LinkedHashSet<r> selectedCells) {
        bo jgraph = canvas.J();

        a.c.g edgeEnum = jgraph.O().a();
        while (edgeEnum.d()) {
            a.c.f edge = edgeEnum.h();
            jgraph.k(edge).a(Color.BLACK);
            edgeEnum.b();
        }

        if (selectedCells.size() == 2) {
            Iterator it = selectedCells.iterator();
            r node1 = (r) it.next();
            r node2 = (r) it.next();
            HeapObject object1 = getObject(node1);
            HeapObject object2 = getObject(node2);

            if (object1 == null || object2 == null) {
                return;
            }

            a.c.h pathEdges = w.a(jgraph, node1, node2,
                    true, UNIT_WEIGHT);
            if (pathEdges.isEmpty()) {
                pathEdges = w.a(jgraph, node2, node1,
                        true, UNIT_WEIGHT);
            }

            if (pathEdges.isEmpty()) {
                pathEdges = w.a(jgraph, node2, node1,
                        false, UNIT_WEIGHT);
            }

            // no path in the displayed graph, so the heap is searched
            if (pathEdges.isEmpty()) {
                if (pathSettings == null) {
                    // Created once and reused for every later request.
                    pathSettings = new PathSettings(viewer.getHeapWalker());
                }
                pathSettings.showDialog(true);
                if (!pathSettings.isCanceled()) {
                    // Remembered so that onPathResult can focus this node once the asynchronous
                    // result arrives.
                    pathEndNode = node2;
                    PathRequest search = new PathRequest(
                            object1.getId(), object2.getId(),
                            pathSettings.getMaxPathCount(),
                            pathSettings.isShortestOnly(),
                            pathSettings.isIgnoreWeakReferences(),
                            pathSettings.isIgnoreSoftReferences(),
                            pathSettings.isRootsOnly());
                    viewer.getHeapWalker().requestPath(search);
                }
            } else {
                edgeEnum = pathEdges.a();
                for (; edgeEnum.d(); edgeEnum.b()) {
                    a.c.f edge = edgeEnum.h();
                    jgraph.k(edge).a(Color.RED);
                }
                canvas.F();
            }
        }
    }

    /**
     * Returns null for root reference nodes, unknown keys and null.
     */
    protected HeapObject getObject(r node) {
        NodeInfo label = nodeInfos.get(node);
        return label == null ? null : label.object;
    }

    /**
     * A canceled search clears the busy state on the event thread, and an obsolete one is dropped.
     * A null path shows a "no path" message. Otherwise every step becomes a red edge in one
     * undoable edit whose focus is the remembered end node.
     */
    public void onPathResult(PathResult result) {
        List path = result.getPath();
        if (result.isCanceled()) {
            SwingUtilities.invokeLater(() -> Busy.setBusy(false));
            pathEndNode = null;
        } else if (result.isObsolete()) {
            pathEndNode = null;
        } else if (path == null) {
            SwingUtilities.invokeLater(() -> DialogUtil.showMessage(getViewer()
                            .getHeapWalker().getFrame(),
                    HeapWalkerMessages.getString("no.path.between.items.found.alert"),
                    null, 1));
            pathEndNode = null;
        } else {
            GraphEdit edit = createGraphEdit();
            for (Object o : path) {
                PathReference step = (PathReference) o;

                addEdge(step, step.getTarget(), edit,
                        true);
            }
            // getObject is read before pathEndNode is cleared, because the deferred block below
            // still needs the node.
            edit.setFocusObject(getObject(pathEndNode));

            postEdit(edit);

            refresh(true);

            SwingUtilities.invokeLater(() -> {
                updateButtons(false);
                focusNode(pathEndNode);
                canvas.F();
                // Cleared only after focusing, inside the same deferred block.
                pathEndNode = null;
            });
        }
    }

    /**
     * Maps the arrow glyph back to "->" for plain text output.
     */
    @Override
    protected String toPlainText(String text) {
        return text != null ? text.replaceAll("\u2192", "->") : null;
    }

    @Override
    protected EditBase createEdit() {
        return createGraphEdit();
    }

    /**
     * Bridges the base class to removeNode; the edit is always a GraphEdit, because createEdit
     * creates only that type.
     */
    @Override
    protected void removeCell(r node, EditBase edit, boolean showAll) {
        removeNode(node, (GraphEdit) edit, showAll);
    }

    // every edge counts as one step in the shortest path search
    private static final a.c.e UNIT_WEIGHT = new m() {
        // Returns 1.0 for every edge, so the shortest path is the one with the fewest edges.
        @Override
        public double b(Object edge) {
            return 1.0;
        }
    };

    /**
     * One undoable step. Node keys are heap objects or root references, see getGraphKey. The base
     * class handles added and removed nodes and edges, while changes holds edges that were only
     * recolored in addEdge; undo paints those black and redo paints them red. addedObjects is
     * filled by selectObjects.
     */
    public class GraphEdit extends EditBase<Object, GraphChange> {

        private List<GraphChange> changes = new ArrayList<GraphChange>();
        private Set<Object> addedObjects = new HashSet<Object>();

        public GraphEdit() {
            owner = HeapReferenceGraph.this;
        }

        public void addChange(GraphChange change) {
            changes.add(change);
        }

        /**
         * Set in the constructor to the enclosing graph, which every replay method works on.
         */
        final HeapReferenceGraph owner;

        @Override
        protected Object getGraphKey(r node) {
            final HeapObject object = owner.getObject(node);
            if (object != null) {
                return object;
            } else {
                return owner.referenceByObject.get(node);
            }
        }

        /**
         * An edit that only recolored existing edges is still not a no-op, so it becomes its own
         * undo step.
         */
        @Override
        public boolean isNoop() {
            return super.isNoop() && changes.isEmpty();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            recolor(Color.BLACK);
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            recolor(Color.RED);
        }

        /**
         * Each recorded edge is looked up again by endpoints and label, because edge objects are
         * replaced when edits are replayed; edges no longer present are skipped.
         */
        protected void recolor(Color color) {
            List<GraphChange> restoredChanges = new ArrayList<GraphChange>();
            for (GraphChange change : changes) {
                a.c.f edge = findEdge(change);
                if (edge != null) {
                    bf edgeView = owner.graph.k(edge);

                    boolean colorized = Color.RED.equals(edgeView
                            .D());
                    restoredChanges.add(new GraphChange(change.reference,
                            change.node, colorized));

                    edgeView.a(color);
                }
            }
        }

        /**
         * The order matters. Nodes are created first so that addEdge finds both ends; passing null
         * edits prevents recording during the replay. Edges are then added with their red flag and
         * matched edges removed. Removed nodes keep their prior state, stored states are applied
         * to the remaining nodes, the graph is refreshed and the focus object is selected. The
         * returned states let the opposite direction restore the nodes.
         */
        @Override
        protected Map<Object, GraphView.CellState> applyChanges(List<Object> keysToAdd,
            List<Object> keysToRemove,
            List<GraphChange> changesToAdd, List<GraphChange> changesToRemove,
            Map<Object, GraphView.CellState> dimensionsByObject) {
            for (Object object : keysToAdd) {
                if (object instanceof HeapObject) {
                    owner.getOrCreateObjectNode((HeapObject) object, null);
                } else {
                    owner.getOrCreateReferenceNode((ObjectReference)
                            object, null);
                }
            }

            for (GraphChange change : changesToAdd) {
                owner.addEdge(change.reference, change.node, null,
                        change.added);
            }

            for (GraphChange change : changesToRemove) {
                a.c.f edge = findEdge(change);
                if (edge != null) {
                    owner.edgeLabels.remove(edge);
                    owner.graph.c(edge);
                }
            }

            // Holds the state each touched node had before this replay, for the opposite replay.
            Map<Object, GraphView.CellState> originalDimensions = new HashMap<Object, GraphView.CellState>();
            for (Object key : keysToRemove) {
                r node = owner.nodeByObject.remove(key);
                if (node != null) {
                    gt cell = owner.graph.l(node);
                    if (cell instanceof NodeCell nodeCell) {
                        originalDimensions.put(key, nodeCell.getState());
                    }
                    owner.graph.c(node);
                }
            }

            if (dimensionsByObject != null) {
                for (Map.Entry<Object, GraphView.CellState> entry : dimensionsByObject
                        .entrySet()) {
                    r node = owner.nodeByObject.get(entry.getKey());
                    if (node != null) {
                        gt cell = owner.graph.l(node);
                        if (cell instanceof NodeCell nodeCell) {
                            originalDimensions.put(entry.getKey(), nodeCell.getState());

                            nodeCell.a(entry.getValue().getFillColor());
                            nodeCell.setIncomingExpanded(entry.getValue().isIncomingExpanded());
                            nodeCell.setExpansionMode(entry.getValue().getExpansionMode());
                        }
                    }
                }
            }

            // Refreshed before selecting, so that the focus node is selected after relayout.
            owner.refresh(true);
            if (focusObject != null) {
                r node = owner.nodeByObject
                        .get(focusObject);
                if (node != null) {
                    owner.selectNode(node, true);
                }
            }

            owner.canvas.F();

            return originalDimensions;
        }

        /**
         * Uses the same source and target lookup and label rule as addEdge, so it finds the edge
         * that addEdge would have reused; returns null when either end or the edge is missing.
         */
        private a.c.f findEdge(GraphChange change) {
            r sourceNode, targetNode;

            targetNode = owner.nodeByObject.get(change.node);

            if (change.reference.isRoot()) {
                sourceNode = owner.nodeByObject.get(change.reference);
            } else {
                sourceNode = owner.nodeByObject.get(change.reference.getReferrer());
            }
            if (sourceNode != null && targetNode != null) {
                String label = owner.describeReferenceLabel(change.reference, true);

                a.c.g edgeEnum = sourceNode.l();
                while (edgeEnum.d()) {
                    a.c.f existingEdge = edgeEnum.h();
                    EdgeLabel edgeLabel = owner.edgeLabels.get(existingEdge);
                    String existingLabel = edgeLabel != null ? edgeLabel.text : null;
                    if (existingEdge.d().equals(targetNode)
                            && (label == null && existingLabel == null || label != null && label.equals(existingLabel))) {
                        return existingEdge;
                    }
                    edgeEnum.b();
                }
            }
            // no matching edge found
            return null;
        }
    }

    /**
     * One edge as recorded for undo: the reference, the target object, and the added flag, which
     * applyChanges passes to addEdge as its colorize flag, so it records whether the edge was red.
     */
    public static class GraphChange {
        ObjectReference reference;
        HeapObject node;
        boolean added;

        public GraphChange(ObjectReference reference, HeapObject node, boolean added) {
            this.reference = reference;
            this.node = node;
            this.added = added;
        }
    }

}
