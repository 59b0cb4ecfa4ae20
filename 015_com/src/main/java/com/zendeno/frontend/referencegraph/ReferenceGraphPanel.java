/*
 * Shows part of a heap snapshot as a graph: heap objects and root references become nodes, and
 * references between them become labelled edges. Four maps (objectNodes, referenceByRef, refByKey,
 * edgeLabels) tie graph nodes and edges back to heap data, and they must be updated together
 * whenever nodes or edges are added or removed. Changes are collected in GraphEdit records and
 * registered with addEdit so they can be undone and redone. Expansions are delegated to the
 * SelectionController while a GraphEdit is set as its current edit. Path finding first searches
 * the displayed graph and otherwise sends a FindPathRequest whose answer is handled in
 * onPathResult; rebuildGraph then regenerates labels and layout.
 */
package com.zendeno.frontend.referencegraph;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.text.HtmlText;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.heap.ClassObject;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.HeapReference;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.heap.PathReference;
import com.zendeno.core.heap.ReferenceTree;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.session.SnapshotFormat;
import com.zendeno.core.session.commands.heap.FindPathRequest;
import com.zendeno.core.session.results.PathSearchResult;
import com.zendeno.frontend.BusyIndicator;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.ui.common.NameFormatter;
import com.zendeno.frontend.ui.common.graph.ExpandAction;
import com.zendeno.frontend.ui.common.graph.ExpansionState;
import com.zendeno.frontend.ui.common.graph.GraphChange;
import com.zendeno.frontend.ui.common.graph.GraphPanel;
import com.zendeno.frontend.views.heap.walker.references.SelectionEntry;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.FindPathAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.HideNodesAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.IsolateNodesAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveNodesAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.ShowAllReferencesAction;
import com.zendeno.frontend.views.util.StackTraceFormatter;

import d.a.w;
import d.c.f;
import d.c.h;
import d.c.r;
import d.i.m;
import d.j.bf;
import d.j.bo;
import d.j.dr;
import d.j.gt;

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

/**
 * Supplies GraphPanel with node text, edge text, tooltips, actions and node removal for heap data,
 * and uses GraphEdit as the change record that GraphPanel's undo support works with.
 */
public class ReferenceGraphPanel extends GraphPanel
{
    /**
     * When a comment has to be shortened for the node label, the tooltip keeps a version truncated
     * to this many characters instead.
     */
    private static final int MAX_TOOLTIP_LENGTH = 150;

    /**
     * Synchronized because updateObjectLabels copies the entries under this map's lock; iterating
     * a synchronized map requires holding that lock.
     */
    private final Map<r, ObjectNode> objectNodes = Collections.synchronizedMap(new HashMap<r, ObjectNode>());
    /**
     * Holds only root reference nodes. Each node made by addObjectNode or addReferenceNode lands
     * in exactly one of objectNodes or this map, which is how getObjectOf and
     * GraphEdit.getUserObject tell the two kinds apart.
     */
    private final Map<r, HeapReference> referenceByRef = new HashMap<r, HeapReference>();
    /**
     * Reverse lookup from a HeapObject or a root HeapReference to its node. It prevents duplicate
     * nodes, and undo and redo use it to find nodes again by their user object, so it depends on
     * the equals and hashCode of those types.
     */
    private Map<Object, r> refByKey = new HashMap<Object, r>();
    /**
     * For each edge, stores the short reference text used to detect duplicate edges, together with
     * the HeapReference used for the long edge text and tooltips.
     */
    private Map<f, ReferenceLabel> edgeLabels = new HashMap<f, ReferenceLabel>();
    /**
     * Rows last handed to the selection controller; rebuilt on every updateSelection and reset by
     * clearGraph.
     */
    private List<SelectionEntry> rows;

    private HeapWalkerView frontend;
    /**
     * Created on the first heap-wide path search and reused afterwards, so the dialog keeps its
     * settings between searches.
     */
    private PathFinderDialog pathQuery;
    private GraphEditor viewAdapter;
    /**
     * Second node of a pending heap path search; onPathResult scrolls to it and then sets it back
     * to null.
     */
    private r pathTarget;

    // every edge has the same weight for the shortest path search
    private static final d.c.e_2 UNIT_WEIGHT = new m()
    {
        @Override
        public double b(Object value)
        {
            // A constant 1.0 makes the path with the fewest edges the cheapest, e.g. two hops cost
            // 2.0 against 3.0 for three hops.
            return 1.0d;
        }
    };

    /**
     * Each color is chosen once, when the class loads, depending on whether a dark theme is
     * active; objects being selected get SELECTED_COLOR and previously selected ones are switched
     * to DESELECTED_COLOR.
     */
    private static final Color SELECTED_COLOR = EditorUiUtils.isDarkTheme() ? new Color(43, 61, 89) : new Color(114, 161, 240);
    private static final Color DESELECTED_COLOR = EditorUiUtils.isDarkTheme() ? new Color(104, 113, 127) : new Color(195, 212, 240);
    /**
     * Fill color of root reference nodes, set in addReferenceNode.
     */
    private static final Color REFERENCE_COLOR = EditorUiUtils.isDarkTheme() ? new Color(121, 59, 55) : new Color(223, 166, 148);

    /**
     * Applied to class object nodes during relabelling unless they carry one of the two selection
     * colors.
     */
    private static final Color CLASS_HIGHLIGHT_COLOR = EditorUiUtils.isDarkTheme() ? new Color(102, 89, 10) : new Color(255, 228, 25);
    
    private static final char ARROW_CHAR = '\u2192';
    /**
     * Falls back to ASCII when the label font cannot render the arrow; toPlainText converts the
     * arrow the same way for plain text.
     */
    private static final String ARROW_TEXT = UIManager.getFont("Label.font").canDisplay(ARROW_CHAR) ? "\u2192" : "->";

    public ReferenceGraphPanel(HeapWalkerView frontend)
    {
        // The editor is installed and undo support is enabled before the default style is
        // adjusted.
        super(frontend.getController(), 1);
        this.frontend = frontend;
        viewAdapter = new GraphEditor(this);
        installEditor(viewAdapter);
        setUndoSupported(true);

        // Scales one value of the view's default style by 1.5 (e.g. 10 becomes 15) and applies
        // defaultNodeColor to it.
        bo jung = view.J();
        gt style = jung.J();
        style.g(style.a() * 1.5d);
        style.a(defaultNodeColor);
        jung.K().b(d.j.k.b);
    }

    public void clearGraph()
    {
        // History is discarded first because the recorded edits refer to user objects that would
        // no longer map to nodes once the maps below are cleared.
        getEditHistory().discardAll();
        removeAllNodes();
        fitGraphToView();
        view.F();

        objectNodes.clear();
        referenceByRef.clear();
        refByKey.clear();
        edgeLabels.clear();
        rows = null;
        previousSelection = null;
    }

    public void setExpanded(boolean expanded)
    {
        setExpandedState(expanded);
    }

    /**
     * Adds the edge without path highlighting; with a null edit nothing is recorded for undo.
     */
    public void addReference(HeapReference ref, HeapObject predecessor, GraphEdit edit)
    {
        addReferenceEdge(ref, predecessor, edit, false);
    }

    /**
     * Makes sure both end nodes exist, then adds one edge between the referrer's node (or the root
     * reference node) and the predecessor's node, unless an equal edge is already present. A null
     * ref is rejected before any node is created.
     */
    private void addReferenceEdge(HeapReference ref, HeapObject predecessor, GraphEdit edit, boolean highlight)
    {
        if (ref == null)
        {
            throw new IllegalArgumentException("reference must not be null");
        }

        bo jung = view.J();

        r predRef = addObjectNode(predecessor, edit);
        r refRef = addReferenceNode(ref, edit);

        String label = describeReference(ref, true);

        // an edge with the same label between the same nodes is reused
        boolean found = false;
        // Searches refRef's edges for one that ends at predRef and has the same short label; two
        // null labels also count as equal. For example, two equal references from one referrer to
        // one object produce a single edge.
        for (d.c.g it = refRef.l(); it.d() && !found; it.b())
        {
            f edge = it.h();
            ReferenceLabel edgeLabel = edgeLabels.get(edge);
            String edgeRefString = edgeLabel != null ? edgeLabel.label : null;
            found = edge.d().equals(predRef) && ((label == null && edgeRefString == null) || (label != null && label.equals(edgeRefString)));
            // An existing edge that becomes part of a path is recorded in the pending list rather
            // than as an added edge, so undo turns it back to black instead of removing it. This
            // happens only when an edit is given and the edge is still black.
            if (highlight && found)
            {
                bf edgeStyle = jung.k(edge);
                if (edit != null && Color.BLACK.equals(edgeStyle.D()))
                {
                    edit.addEdge(new PendingEdge(ref, predecessor, false));
                    edgeStyle.a(Color.RED);
                }
            }
        }
        if (!found)
        {
            // The short label is stored with the new edge so later calls and findEdge can match
            // it.
            f edge = jung.a(refRef, predRef);
            edgeLabels.put(edge, new ReferenceLabel(label, ref));

            if (highlight)
            {
                jung.k(edge).a(Color.RED);
            }

            if (edit != null)
            {
                // The highlight flag is kept so that redoing the edit restores the red color.
                edit.recordAddedEdge(new PendingEdge(ref, predecessor, highlight));
            }
        }
    }

    /**
     * Makes the given objects the selection in one undoable edit. Previously selected nodes are
     * switched to DESELECTED_COLOR, missing objects are added, and each object is expanded in any
     * direction for which the controller returns a count of zero or more.
     */
    public void selectObjects(List<HeapObject> objects)
    {
        bo jung = view.J();

        GraphEdit edit = createEdit();
        // Only a single object becomes the edit's selection; with several objects none is stored.
        if (objects.size() == 1)
        {
            edit.setSelection(objects.get(0));
        }

        for (r node : objectNodes.keySet())
        {
            gt style = jung.l(node);
            if (style.s().equals(SELECTED_COLOR))
            {
                if (style instanceof GraphPanel.NodeStyle)
                {
                    // The old state is recorded before the color change so undo can restore it.
                    edit.recordNodeState(node, (GraphPanel.NodeStyle) style);
                }
                style.a(DESELECTED_COLOR);
            }
        }

        SelectionController sc = frontend.getSelectionController();
        // Expansions below record their nodes and edges into this edit; the current edit is set to
        // null again after the loop.
        sc.setCurrentEdit(edit);

        for (HeapObject object : objects)
        {
            r ref = refByKey.get(object);
            GraphPanel.NodeStyle style;
            if (ref == null)
            {
                // A newly created node is also added to the edit's nodes set; an existing node has
                // its state recorded before recoloring.
                ref = addObjectNode(object, edit);
                style = (GraphPanel.NodeStyle) jung.l(ref);
                edit.nodes.add(object);
            }
            else
            {
                style = (GraphPanel.NodeStyle) jung.l(ref);
                edit.recordNodeState(ref, style);
            }
            style.a(SELECTED_COLOR);
            edit.recordNodeState(ref, style);

            int watchCount = sc.getIncomingCount(object);
            // A negative count means this direction is not expanded.
            if (watchCount >= 0)
            {
                style.setInboundExpanded(true);
                sc.expandIncoming(object, watchCount, 0);
            }

            int expandCount = sc.getOutgoingCount(object);
            if (expandCount >= 0)
            {
                style.setOutboundExpansion(ExpansionState.FULL);
                sc.expandOutgoing(object, expandCount, 0);
            }
        }
        sc.setCurrentEdit(null);

        addEdit(edit);
        // The edit is registered before the rebuild, so the new nodes are already part of the
        // history when labels and layout are regenerated.
        rebuildGraph(true);

        if (objects.size() > 0)
        {
            // The scroll runs later on the event queue. addObjectNode returns the node created or
            // found above, so nothing further is recorded in the edit.
            EventQueue.invokeLater(() -> scrollToNode(addObjectNode(objects.get(0), edit)));
        }
        else
        {
            // With no objects, the view is centered on the bounds with a 50-pixel margin on each
            // side, e.g. bounds at 100,80 sized 400x300 become 50,30 sized 500x400.
            Rectangle bounds = jung.a();
            view.a(bounds.getCenterX(), bounds.getCenterY());
            view.a((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100, (int) bounds.getHeight() + 100);
        }

        view.F();
    }

    public void addReferences(Collection<HeapReference> refs, HeapObject predecessor, GraphEdit edit)
    {
        for (HeapReference ref : refs)
        {
            addReference(ref, predecessor, edit);
        }
    }

    /**
     * Walks the tree depth first: each child adds an edge to the current predecessor, then
     * recurses with that reference's referrer as the new predecessor until a root reference ends
     * the branch. The recursion depth equals the chain length.
     */
    public void addReferenceChain(ReferenceTree<HeapReference> chain, HeapObject predecessor, GraphEdit edit)
    {
        for (Iterator it = chain.children(); it.hasNext();)
        {
            ReferenceTree next = (ReferenceTree) it.next();
            HeapReference ref = (HeapReference) next.getValue();
            addReference(ref, predecessor, edit);

            if (! ref.isRoot())
            {
                addReferenceChain(next, ref.getReferrer(), edit);
            }
        }
    }

    public void refreshView()
    {
        rebuildGraph(true);
        repaint();
    }

    public HeapWalkerView getFrontend()
    {
        return frontend;
    }

    public GraphEditor getEditor()
    {
        return viewAdapter;
    }

    @Override
    public void collectExportData(List comments)
    {
        // The decorator's export data is appended after the superclass's, so its comments follow
        // the graph's own.
        super.collectExportData(comments);
        frontend.getObjectDecorator().collectExportData(comments);
    }

    @Override
    public void writeExport(PrintWriter writer, File snapshot)
    {
        super.writeExport(writer, snapshot);
        frontend.getObjectDecorator().writeExport(writer, snapshot);
    }

    /**
     * Rebuilds the selection rows and enables actions. Object-based actions depend on the primary
     * node being an object while no layout is running. Find Path needs exactly two selected nodes,
     * both objects; relative becomes true as soon as any selected node is a root reference.
     */
    @Override
    protected void updateSelection(boolean force)
    {
        r n = getSelectedNode();

        boolean relative = false;
        Collection<r> selection = getSelectedNodes();
        rows = new ArrayList<SelectionEntry>(selection.size());
        for (r node : selection)
        {
            HeapObject object = getObjectOf(node);
            rows.add(new SelectionEntry(object, referenceByRef.get(node)));
            if (object == null)
            {
                relative = true;
            }
        }
        frontend.getSelectionController().setSelectionRows(rows);

        HeapObject object = getObjectOf(n);
        boolean containsObjects = object != null && ! isLayoutRunning();
        frontend.getOpenObjectAction().setEnabled(containsObjects);
        frontend.getUseSelectedAction().setEnabled(containsObjects);

        // Inspect is limited to instances, object arrays and classes, e.g. a primitive value node
        // enables Open but not Inspect.
        boolean inspect = containsObjects && (object.getKind() == ObjectKind.INSTANCE || object.getKind() == ObjectKind.OBJECT_ARRAY || object.getKind() == ObjectKind.CLASS);
        frontend.getInspectAction().setEnabled(inspect);

        frontend.getRemoveNodesAction().setEnabled(n != null && ! isLayoutRunning());
        frontend.getShowSourceAction().setEnabled(n != null && ! isLayoutRunning());
        frontend.getCopyObjectAction().setEnabled(containsObjects);

        frontend.getFindPathAction().setEnabled(containsObjects && ! relative && selection.size() == 2);
    }

    @Override
    protected String getExportTitle()
    {
        return "Heap walker - Reference Graph";
    }

    @Override
    protected void appendNodeText(StringBuilder buffer, r ref)
    {
        // Object nodes get their class or display name, escaped for HTML; root reference nodes use
        // the superclass text.
        ObjectNode objectNode = objectNodes.get(ref);
        if (objectNode != null)
        {
            appendObjectDescription(buffer, objectNode.object);
        }
        else
        {
            super.appendNodeText(buffer, ref);
        }
    }

    private void appendObjectDescription(StringBuilder buffer, HeapObject object)
    {
        if (object instanceof ClassObject)
        {
            ClassObject classObj = (ClassObject) object;
            buffer.append("class ");
            HtmlText.appendEscaped(buffer, classObj.getTypeInfo().getName(), false, false);
        }
        else
        {
            HtmlText.appendEscaped(buffer, object.getDisplayName(((FrontendContext) getPanelOwner().getContext()).getSession().getClassRegistry()), false, false);
        }
    }
    
    @Override
    protected String getEdgeText(f edge)
    {
        // The long form is built here (shortLabel false), while edgeLabels holds the short form
        // used only for matching and edge tooltips.
        ReferenceLabel label = edgeLabels.get(edge);
        if (label != null && label.reference != null)
        {
            return describeReference(label.reference, false);
        }
        return null;
   }

    /**
     * Covers three cases: an edge, an object node, and a root reference node of type JAVA_FRAME.
     * Any other item yields null.
     */
    @Override
    protected String getToolTip(dr item)
    {
        f edge = item.o();

        if (edge != null)
        {
            ReferenceLabel label = edgeLabels.get(edge);
            if (label != null && label.label != null)
            {
                StringBuilder buffer = new StringBuilder();
                // The label is wrapped in HTML unless it already starts with the html tag, so the
                // br separators below are rendered.
                if (!label.label.startsWith("<html>"))
                {
                    buffer.append("<html>");
                }
                buffer.append(label.label);
                // Root references have no referrer object, so the "of" line is skipped for them.
                if (!label.reference.isRoot())
                {
                    appendEdgeEndpoint(buffer, edge, true, "<br>of ");
                }
                appendEdgeEndpoint(buffer, edge, false, "<br>" + ARROW_TEXT + " ");
                return buffer.toString();
            }
        }
        else if (item.m() != null)
        {
            ObjectNode objectNode = objectNodes.get(item.m());
            if (objectNode != null)
            {
                boolean showNativeSnapshotComments = frontend.getSelectionController().isShowNativeComments();
                // With native comments shown, non-value objects get an HTML description followed
                // by the escaped tooltip comment.
                if (showNativeSnapshotComments && !objectNode.object.getKind().isValueKind())
                {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("<html>");
                    appendObjectDescription(buffer, objectNode.object);
                    if (objectNode.label != null)
                    {
                        buffer.append("<br>");
                        HtmlText.appendEscaped(buffer, objectNode.label, false, false);
                    }
                    return buffer.toString();
                }
                else
                {
                    // Returns the long comment stored by updateObjectLabels, which stays null
                    // unless a comment had to be shortened in the node.
                    return objectNode.label;
                }
            }
            else
            {
                HeapReference reference = referenceByRef.get(item.m());
                if (reference != null && reference.getType() == ReferenceType.JAVA_FRAME)
                {
                    // A stack trace is only looked up for HPROF snapshots with a nonzero owner id;
                    // when the trace is null, the method information is shown instead.
                    if (isHprofHeap() && reference.getOwnerId() != 0)
                    {
                        List stackTrace = getFrontend().getController().getStackTrace(reference.getOwnerId(), reference.getFrameIndex());
                        if (stackTrace != null)
                        {
                            StringBuilder buffer = new StringBuilder("<html>");
                            buffer.append(StackTraceFormatter.format(((FrontendContext) getFrontend().getContext()).getSession(), stackTrace, "<br>", false, true, 20));
                            return buffer.toString();
                        }
                    }

                    StringBuilder buffer = new StringBuilder();
                    appendReferenceInfo(buffer, reference, "", new NameFormatter.Options().setIncludeClass(true).setHtml(true));
                    return buffer.toString();
                }
            }
        }
        return null;
    }

    private boolean isHprofHeap()
    {
        return ((FrontendContext) getFrontend().getContext()).getSnapshotInfo().getFormat() == SnapshotFormat.HPROF;
    }

    @Override
    protected void nodeActivated()
    {
        r n = getSelectedNode();
        if (n != null && ! isLayoutRunning())
        {
            // Nodes whose c() is zero run Inspect and all other nodes run Open Object, in each
            // case only if that action is enabled and no layout is running.
            if (n.c() == 0)
            {
                if (frontend.getInspectAction().isEnabled())
                {
                    frontend.getInspectAction().actionPerformed(new ActionEvent(this, 0, null));
                }
            }
            else
            {
                if (frontend.getOpenObjectAction().isEnabled())
                {
                    frontend.getOpenObjectAction().actionPerformed(new ActionEvent(this, 0, null));
                }
            }
        }
    }

    @Override
    protected void performAction(r mainNode, LinkedHashSet selectedNodes, Action action)
    {
        // All actions are ignored while a layout is running.
        if (isLayoutRunning())
        {
            return;
        }

        HeapObject mainObject = getObjectOf(mainNode);

        // Expanding and showing all references need the main node to be an object; removing,
        // hiding, isolating and path finding work on any selection.
        if (mainObject != null)
        {
            if (action instanceof ExpandAction)
            {
                applyExpansion(mainNode, (ExpandAction) action, mainObject);
            }
            else if (action instanceof ShowAllReferencesAction)
            {
                GraphEdit edit = createEdit();
                edit.setSelection(mainObject);
                frontend.getSelectionController().setCurrentEdit(edit);
                frontend.getSelectionController().showAllReferences(mainObject);
            }
        }

        if (action instanceof RemoveNodesAction)
        {
            // All removed nodes go into one edit, so a single undo restores them; the selection is
            // recorded only when exactly one node is removed.
            GraphEdit edit = createEdit();
            for (r node : (LinkedHashSet<r>) selectedNodes)
            {
                removeNode(node, edit, selectedNodes.size() == 1);
            }
            addEdit(edit);
        }
        else if (action instanceof HideNodesAction)
        {
            hideNodes((Collection) selectedNodes);
        }
        else if (action instanceof IsolateNodesAction)
        {
            isolateNodes(selectedNodes);
        }
        else if (action instanceof FindPathAction)
        {
            // Deferred to the event queue so the path search and any dialog it opens run after the
            // current action finishes.
            EventQueue.invokeLater(() -> showPathBetween(selectedNodes));
        }
    }

    /**
     * Removes a node along with its edges and map entries, recording everything in edit for undo.
     * The user object is the root HeapReference when the node is in referenceByRef, otherwise the
     * HeapObject from objectNodes.
     */
    protected void removeNode(r node, GraphEdit edit, boolean selected)
    {
        Object userObject = referenceByRef.remove(node);
        HeapObject object = null;
        if (userObject == null)
        {
            ObjectNode objectNode = objectNodes.remove(node);
            if (objectNode != null)
            {
                object = objectNode.object;
                userObject = object;
            }
        }

        if (selected)
        {
            edit.setSelection(userObject);
        }

        // The node's state is recorded before anything is removed so undo can restore its color
        // and expansion flags.
        edit.recordRemovedNode(userObject, graph.l(node));

        // Edges in the first set use the removed object as owner; for the second set, the owner is
        // looked up from each edge's d() end, which must happen while those nodes still exist.
        removeEdges(node.k(), object, edit);
        removeEdges(node.l(), null, edit);

        refByKey.remove(userObject);

        // The graph node is removed last, after its edges and map entries.
        removeGraphNode(node);
    }

    protected GraphEdit createEdit()
    {
        return new GraphEdit();
    }

    /**
     * Deletes each edge from the iterator. Both end nodes have their states recorded and their
     * expansion flags reset, because neither end can count as fully expanded once an edge is gone.
     */
    private void removeEdges(d.c.g it, HeapObject userObject, GraphEdit edit)
    {
        bo jung = view.J();
        while (it.d())
        {
            f edge = it.h();

            GraphPanel.NodeStyle from = (GraphPanel.NodeStyle) jung.l(edge.c());
            edit.recordNodeState(edge.c(), from);
            from.setOutboundExpansion(ExpansionState.UNEXPANDED);

            GraphPanel.NodeStyle to = (GraphPanel.NodeStyle) jung.l(edge.d());
            edit.recordNodeState(edge.d(), to);
            to.setInboundExpanded(false);

            ReferenceLabel referenceLabel = edgeLabels.remove(edge);
            if (referenceLabel != null)
            {
                // The highlight flag is read from the edge's red color before the edge is deleted,
                // so redoing a removed path restores it in red.
                PendingEdge removedEdge = new PendingEdge(referenceLabel.reference,
                                                 userObject != null ? userObject : getObjectOf(edge.d()),
                                                 Color.RED.equals(jung.k(edge).D()));
                edit.recordRemovedEdge(removedEdge);
            }
            jung.c(edge);

            it.b();
        }
    }

    /**
     * Expands the main object in the directions the action asks for, recording into one edit. A
     * negative count from the controller makes the method return at that point.
     */
    private void applyExpansion(r mainNode, ExpandAction expandAction, HeapObject mainObject)
    {
        GraphEdit edit = createEdit();

        GraphPanel.NodeStyle style = (GraphPanel.NodeStyle) view.J().l(mainNode);
        edit.recordNodeState(mainNode, style);

        SelectionController sc = frontend.getSelectionController();
        sc.setCurrentEdit(edit);

        if (expandAction.isIncoming())
        {
            int count = sc.getIncomingCount(mainObject);
            if (count < 0)
            {
                return;
            }
            style.setInboundExpanded(true);
            sc.expandIncoming(mainObject, count, 0);
        }

        if (expandAction.isOutgoing())
        {
            int count = sc.getOutgoingCount(mainObject);
            if (count < 0)
            {
                return;
            }
            style.setOutboundExpansion(ExpansionState.FULL);
            sc.expandOutgoing(mainObject, count, 0);
        }

        sc.setCurrentEdit(null);

        edit.setSelection(mainObject);
        addEdit(edit);
        rebuildGraph(true);
        refreshOnEdt();
    }

    private r addReferenceNode(HeapReference reference, GraphEdit edit)
    {
        // Root references get their own node, colored REFERENCE_COLOR and marked as expanded in
        // both directions. Any other reference resolves to its referrer's object node.
        if (reference.isRoot())
        {
            r refRef = refByKey.get(reference);
            if (refRef == null)
            {
                // Types with computed labels start with an empty name; updateReferenceLabels fills
                // it in during rebuilds.
                refRef = createNode(getReferenceName(reference));
                if (edit != null)
                {
                    edit.recordAddedNode(reference);
                }

                referenceByRef.put(refRef, reference);
                refByKey.put(reference, refRef);

                GraphPanel.NodeStyle style = (GraphPanel.NodeStyle) graph.l(refRef);
                style.a(REFERENCE_COLOR);
                adjustNodeSize(style);
                style.setInboundExpanded(true);
                style.setOutboundExpansion(ExpansionState.FULL);
            }
            return refRef;
        }
        else
        {
            return addObjectNode(reference.getReferrer(), edit);
        }
    }

    /**
     * Builds the label for a reference type with a computed label: the type description, " of "
     * plus the owner name when the owner id is nonzero and the name is not empty, then the method
     * on a new line. For example, description X and owner T give "X of T in" followed by the
     * method.
     */
    private String buildNodeLabel(HeapReference reference)
    {
        StringBuilder buffer = new StringBuilder(reference.getType().getDescription().getText());

        if (reference.getOwnerId() != 0)
        {
            String typeName = ReferenceType.getOwnerName(reference.getOwnerId(), ((FrontendContext) getPanelOwner().getContext()).getSession().getSnapshotHistory());
            if (typeName != null && ! typeName.isEmpty())
            {
                buffer.append(" of ").append(typeName);
            }
        }

        appendReferenceInfo(buffer, reference, " in\n", new NameFormatter.Options().setShowNativeComments(frontend.getSelectionController().isShowNativeComments()).setLineSeparator("\n").setIncludeClass(true));

        return buffer.toString();
    }

    /**
     * Appends intro and the formatted method only when the method id is nonzero and the registry
     * resolves it; otherwise the buffer is left unchanged, so intro never stands alone.
     */
    private void appendReferenceInfo(StringBuilder buffer, HeapReference reference, String intro, NameFormatter.Options flags)
    {
        long methodId = reference.getMethodId();
        SessionPanel snapshot = ((FrontendContext) getPanelOwner().getContext()).getSession();
        if (methodId != 0l)
        {
            MethodDescriptor2 methodDesc = (MethodDescriptor2) snapshot.getMethodRegistry().getMethod(methodId);
            if (methodDesc != null)
            {
                buffer.append(intro);
                NameFormatter.appendMethod(flags, buffer, methodDesc.getOwnerClass(), methodDesc, -1, snapshot);
            }
        }
    }

    private String getReferenceName(HeapReference reference)
    {
        SessionPanel snapshot = ((FrontendContext) getPanelOwner().getContext()).getSession();
        if (reference.getType().hasComputedLabel())
        {
            return "";
        }
        else
        {
            return reference.getDescriptor().getNameWithStyle(snapshot.getClassRegistry(), snapshot.getMethodRegistry(), snapshot.getSnapshotHistory()).getText();
        }
    }

    /**
     * Root and INSTANCE_OF_CLASS references use the descriptor's styled name; any other reference
     * asks its referrer for short or long text. A missing referrer yields null, and edge matching
     * treats two null labels as equal.
     */
    private String describeReference(HeapReference ref, boolean shortLabel)
    {
        if (ref.isRoot() || ref.getType() == ReferenceType.INSTANCE_OF_CLASS)
        {
            SessionPanel snapshot = ((FrontendContext) getPanelOwner().getContext()).getSession();
            return ref.getDescriptor().getNameWithStyle(snapshot.getClassRegistry(), snapshot.getMethodRegistry(), snapshot.getSnapshotHistory()).getText();
        }
        else
        {
            HeapObject referrer = ref.getReferrer();
            if (referrer != null)
            {
                return referrer.getReferenceText(ref.getDescriptor(), shortLabel);
            }
            else
            {
                return null;
            }
       }
    }

    /**
     * Returns the object's existing node or creates one. Only a newly created node is recorded in
     * the edit, and it starts with empty text that updateObjectLabels replaces.
     */
    private r addObjectNode(HeapObject object,
                            GraphEdit edit)
    {
        r node = refByKey.get(object);
        if (node == null)
        {
            if (edit != null)
            {
                edit.recordAddedNode(object);
            }
            node = createNode("");
            objectNodes.put(node, new ObjectNode(object));
            refByKey.put(object, node);

            GraphPanel.NodeStyle style = (GraphPanel.NodeStyle) graph.l(node);
            adjustNodeSize(style);
            // Objects without outgoing references are marked as fully expanded outbound at once.
            if (! object.hasOutgoingReferences())
            {
                style.setOutboundExpansion(ExpansionState.FULL);
            }
        }
        return node;
    }

    /**
     * Runs the refresh directly on the event dispatch thread and otherwise queues it there.
     */
    public void refreshOnEdt()
    {
        Runnable runnable = () ->
        {
            updateSelection(false);
            view.F();
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Regenerates every object node's text from its name, decoration and comment, then the
     * computed reference labels. It works on a copy taken under the map lock, so the map is not
     * locked during the loop.
     */
    private void updateObjectLabels()
    {
        List<Map.Entry<r, ObjectNode>> copy;
        synchronized (objectNodes)
        {
            copy = new ArrayList<Map.Entry<r, ObjectNode>>(objectNodes.entrySet());
        }
        boolean showNativeSnapshotComments = frontend.getSelectionController().isShowNativeComments();
        for (Map.Entry<r, ObjectNode> entry : copy)
        {
            r node = entry.getKey();
            gt style = view.J().l(node);

            boolean isHighlighted = isHighlighted(style);

            HeapObject object = entry.getValue().object;

            StringBuilder label = new StringBuilder();
            if (object instanceof ClassObject)
            {
                ClassObject classObj = (ClassObject) object;
                label.append("class ");
                NameFormatter.appendClassName(label, classObj.getTypeInfo().getName(), showNativeSnapshotComments);
                // Selection colors win: class nodes are given the class color only when they do
                // not carry SELECTED_COLOR or DESELECTED_COLOR.
                if (!isHighlighted)
                {
                    style.a(CLASS_HIGHLIGHT_COLOR);
                }
            }
            else
            {
                NameFormatter.appendClassName(label, object.getDisplayName(((FrontendContext) getPanelOwner().getContext()).getSession().getClassRegistry()), showNativeSnapshotComments);
            }

            if (object.supportsComments())
            {
                String comment = frontend.getController().getComment(object);
                if (frontend.getSelectionController().isShowDecorations())
                {
                    // For comment-capable objects, the decoration goes on the name line and the
                    // comment on a new line below it.
                    label.append(" ").append(frontend.getObjectDecorator().getDecoration(object));
                }
                if (comment != null)
                {
                    // long comments are shortened in the node, the tooltip gets a longer version
                    String shortComment = comment;
                    // The limit is the label length, but at least 40. For example, a 25-character
                    // name and a 60-character comment give a limit of 40: the node shows the
                    // shortened comment, and the tooltip label gets the comment cut to 150
                    // characters.
                    int labelLength = Math.max(40, label.length());
                    if (shortComment.length() > labelLength)
                    {
                        shortComment = StringUtils.truncateWithEllipsis(shortComment, labelLength);
                        entry.getValue().label = StringUtils.truncateWithEllipsis(comment, MAX_TOOLTIP_LENGTH);
                    }
                    label.append("\n").append(shortComment);
                }
            }
            else
            {
                if (frontend.getSelectionController().isShowDecorations())
                {
                    // Objects without comment support show the decoration on its own line instead.
                    label.append("\n").append(frontend.getObjectDecorator().getDecoration(object));
                }
            }
            setNodeLabel(style, label.toString());
            adjustNodeSize(style);
        }

        updateReferenceLabels();
    }

    /**
     * Only reference types with computed labels are refreshed; other root nodes keep the name
     * given at creation. Nodes with a null style are skipped.
     */
    private void updateReferenceLabels()
    {
        List<Map.Entry<r, HeapReference>> copy;
        synchronized (referenceByRef)
        {
            copy = new ArrayList<Map.Entry<r, HeapReference>>(referenceByRef.entrySet());
        }
        for (Map.Entry<r, HeapReference> entry : copy)
        {
            if (entry.getValue().getType().hasComputedLabel())
            {
                r node = entry.getKey();
                gt style = view.J().l(node);
                if (style != null)
                {
                    setNodeLabel(style, buildNodeLabel(entry.getValue()));
                    adjustNodeSize(style);
                }
            }
        }
    }

    /**
     * Either selection color counts as highlighted.
     */
    private boolean isHighlighted(gt style)
    {
        return style.s().equals(SELECTED_COLOR) || style.s().equals(DESELECTED_COLOR);
    }

    public void rebuildGraph(boolean rebuildLayout)
    {
        // The third argument is true when no layout rebuild is requested or graph.g() is below
        // 3000.
        runWithProgress(this::updateObjectLabels, "Generating graph", ! rebuildLayout ||  graph.g() < 3000);

        // Layout failures are ignored so the view is still fitted afterwards.
        try
        {
            layoutGraph(rebuildLayout);
        }
        catch(RuntimeException ignored)
        {
        }
        
        fitGraphToView();
    }

    /**
     * Runs on the event thread and pads the view's bounds by 50 pixels on each side, e.g. 0,0
     * sized 800x600 becomes -50,-50 sized 900x700.
     */
    private void fitGraphToView()
    {
        EditorUiUtils.runOnEventThread(() ->
        {
            view.a(0, 0, 0, 0);
            view.G();

            Rectangle bounds = view.u();
            view.a((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100, (int) bounds.getHeight() + 100);
        });
    }

    /**
     * Returns the type info of the selected object; for a root reference whose type is a class
     * reference, the type info is looked up by owner id. Nothing selected, or any other node,
     * gives null.
     */
    public MethodInfo getSelectedMethodInfo()
    {
        MethodInfo methodInfo = null;

        r n = getSelectedNode();
        HeapObject object = getObjectOf(n);
        if (object != null)
        {
            methodInfo = object.getTypeInfo();
        }
        else
        {
            HeapReference ref = referenceByRef.get(n);
            if (ref != null && ref.getType().isClassReference())
            {
                methodInfo = ((FrontendContext) getPanelOwner().getContext()).getSession().getTypeInfo(ref.getOwnerId());
            }
        }
        return methodInfo;
    }

    public void showPathBetween(LinkedHashSet<r> selection)
    {
        bo jung = view.J();

        // Every edge is set back to black first, which clears earlier path highlights without
        // recording an undo step.
        for (d.c.g it = jung.O().a(); it.d(); it.b())
        {
            f edge = it.h();
            jung.k(edge).a(Color.BLACK);
        }

        if (selection.size() == 2)
        {
            Iterator<r> it = selection.iterator();
            r n1 = it.next();
            r n2 = it.next();
            HeapObject o1 = getObjectOf(n1);
            HeapObject o2 = getObjectOf(n2);

            // Both nodes must be objects; otherwise only the edge reset above takes place.
            if (o1 != null && o2 != null)
            {
                // Searches from the first to the second node, then the reverse direction, and
                // finally with the flag false, stopping at the first non-empty result.
                h path = w.a(jung, n1, n2, true, UNIT_WEIGHT);
                if (path.size() == 0)
                {
                    path = w.a(jung, n2, n1, true, UNIT_WEIGHT);
                }
                if (path.size() == 0)
                {
                    path = w.a(jung, n2, n1, false, UNIT_WEIGHT);
                }
                // pathTarget is set before the request is executed so that onPathResult knows
                // where to scroll; a canceled dialog sends nothing.
                if (path.size() == 0)
                {
                    // no path in the displayed graph, search the heap instead
                    if (pathQuery == null)
                    {
                        pathQuery = new PathFinderDialog(frontend.getController());
                    }

                    pathQuery.display(true);
                    if (! pathQuery.isCanceled())
                    {
                        pathTarget = n2;
                        FindPathRequest query = new FindPathRequest(o1.getId(), o2.getId(),
                                pathQuery.getSearchScope(), pathQuery.getReferenceFilter(), pathQuery.getMaximumDepth(), pathQuery.getMaximumPaths(), pathQuery.getSearchMode());
                        frontend.getController().execute(query);
                    }
                }
                else
                {
                    // A path found in the displayed graph is colored red directly, with no undo
                    // edit.
                    for (d.c.g it2 = path.a(); it2.d(); it2.b())
                    {
                        f edge = it2.h();
                        jung.k(edge).a(Color.RED);
                    }
                    view.F();
                }
            }
        }
    }

    protected HeapObject getObjectOf(r node)
    {
        ObjectNode objectNode = objectNodes.get(node);
        return objectNode == null ? null : objectNode.object;
    }

    /**
     * Handles the answer to a heap path search. Failure clears the busy indicator and cancellation
     * just forgets the target; a null path shows a message. Otherwise every path reference is
     * added as a red edge in one edit, with the target object as its selection.
     */
    public void onPathResult(PathSearchResult result)
    {
        List<PathReference> path = result.getPath();
        if (result.isFailed())
        {
            SwingUtilities.invokeLater(() -> BusyIndicator.setBusy(false));
            pathTarget = null;
        }
        else if (result.isCanceled())
        {
            pathTarget = null;
        }
        else if (path == null)
        {
            SwingUtilities.invokeLater(() ->
                    DialogUtil.showMessage(getFrontend().getController().getWindow(), "No path was found between the selected items.", null, 1));

            pathTarget = null;
        }
        else
        {
            GraphEdit edit = createEdit();
            for (PathReference ref : path)
            {
                // Each step uses its target as predecessor, so missing nodes along the path are
                // created and existing equal edges are turned red.
                addReferenceEdge(ref, ref.getTarget(), edit, true);
            }
            edit.setSelection(getObjectOf(pathTarget));

            addEdit(edit);
            rebuildGraph(true);

            // pathTarget is cleared only inside this later runnable, after it has been used for
            // scrolling.
            SwingUtilities.invokeLater(() ->
            {
                updateSelection(false);
                scrollToNode(pathTarget);
                view.F();
                pathTarget = null;
            });
        }
    }

    @Override
    protected String toPlainText(String s)
    {
        // Null passes through unchanged.
        return s != null ? s.replaceAll("\u2192", "->") : null;
    }

    @Override
    protected GraphChange createGraphChange()
    {
        return createEdit();
    }

    @Override
    protected void deleteNode(r n, GraphChange edit, boolean explicit)
    {
        // GraphPanel's delete hook reuses removeNode, so deletions it triggers keep the maps in
        // step as well.
        removeNode(n, (GraphEdit) edit, explicit);
    }

    /**
     * Change record for this panel. Besides the nodes, edges and styles handled by GraphChange,
     * pending lists existing edges that were turned red for a path, which undo turns black and
     * redo turns red again.
     */
    public class GraphEdit extends GraphChange<Object, PendingEdge>
    {
        private List<PendingEdge> pending = new ArrayList<PendingEdge>();
        private Set<Object> nodes = new HashSet<Object>();

        public void addEdge(PendingEdge edge)
        {
            pending.add(edge);
        }

        @Override
        protected Object getUserObject(r n)
        {
            // Object nodes map to their HeapObject and root nodes to their HeapReference; any
            // other node gives null.
            HeapObject object = getObjectOf(n);
            if (object != null)
            {
                return object;
            }
            else
            {
                return referenceByRef.get(n);
    }
        }

        @Override
        public boolean isEmpty()
        {
            // An edit that only recolored edges still counts as non-empty, so it stays in the
            // history.
            return super.isEmpty() && pending.isEmpty();
        }

        @Override
        public void undo() throws CannotUndoException
        {
            super.undo();
            recolorEdges(Color.BLACK);
        }

        @Override
        public void redo() throws CannotRedoException
        {
            super.redo();
            recolorEdges(Color.RED);
        }

        /**
         * Each pending edge is located again by end nodes and label; edges no longer in the graph
         * are skipped.
         */
        protected void recolorEdges(Color color)
        {
            List<PendingEdge> newPending = new ArrayList<PendingEdge>();

            for (PendingEdge edge : pending)
            {
                f e = findEdge(edge);
                if (e != null)
                {
                    bf style = graph.k(e);
                    boolean highlighted = Color.RED.equals(style.D());

                    newPending.add(new PendingEdge(edge.reference, edge.owner, highlighted));
                    style.a(color);
                }
            }
        }

        /**
         * Applies one direction of a change. Nodes are restored before edges so the edges can find
         * their endpoints, edges are removed before nodes, and the states replaced by node
         * removals and styleChanges are returned. Afterwards the graph is rebuilt and the stored
         * selection is selected again if it still has a node.
         */
        @Override
        protected Map<Object, GraphPanel.NodeState> apply(List<Object> nodesToRestore,
                                                        List<Object> nodesToRemove,
                                                        List<PendingEdge> edgesToRestore,
                                                        List<PendingEdge> edgesToRemove,
                                                        Map<Object, GraphPanel.NodeState> styleChanges)
        {
            for (Object userObject : nodesToRestore)
            {
                if (userObject instanceof HeapObject)
                {
                    // A null edit keeps the restore itself from being recorded as a new change.
                    addObjectNode((HeapObject) userObject, null);
                }
                else
                {
                    addReferenceNode((HeapReference) userObject, null);
                }
            }

            for (PendingEdge edge : edgesToRestore)
            {
                addReferenceEdge(edge.reference, edge.owner, null, edge.highlighted);
            }

            for (PendingEdge pendingEdge : edgesToRemove)
            {
                f edge = findEdge(pendingEdge);
                if (edge != null)
                {
                    edgeLabels.remove(edge);
                    graph.c(edge);
                }
            }

            Map<Object, GraphPanel.NodeState> oldStyles = new HashMap<Object, GraphPanel.NodeState>();

            for (Object userObject : nodesToRemove)
            {
                // Removing the refByKey entry first means later lookups in this call no longer
                // find the node.
                r n = refByKey.remove(userObject);
                if (n != null)
                {
                    gt style = graph.l(n);
                    if (style instanceof GraphPanel.NodeStyle)
                    {
                        GraphPanel.NodeStyle statement = (GraphPanel.NodeStyle) style;
                        oldStyles.put(userObject, statement.getState());
                    }
                    graph.c(n);
                }
            }

            if (styleChanges != null)
            {
                for (Map.Entry<Object, GraphPanel.NodeState> e : styleChanges.entrySet())
                {
                    r n = refByKey.get(e.getKey());
                    if (n != null)
                    {
                        gt style = graph.l(n);
                        if (style instanceof GraphPanel.NodeStyle)
                        {
                            GraphPanel.NodeStyle statement = (GraphPanel.NodeStyle) style;
                            oldStyles.put(e.getKey(), statement.getState());
                            statement.a(e.getValue().getColor());
                            statement.setInboundExpanded(e.getValue().isInboundExpanded());
                            statement.setOutboundExpansion(e.getValue().getOutboundExpansion());
                        }
                    }
                }
            }

            ReferenceGraphPanel.this.rebuildGraph(true);

            if (selection != null)
            {
                r n = refByKey.get(selection);
                if (n != null)
                {
                    ReferenceGraphPanel.this.selectNode(n, true);
                }
            }

            view.F();

            return oldStyles;
        }

        /**
         * Uses the same test as addReferenceEdge: the owner's node, the reference's node (the root
         * node or the referrer's node), and an equal short label, with two nulls treated as equal.
         */
        private f findEdge(PendingEdge edge)
        {
            r n1 = refByKey.get(edge.owner);
            r n2;
            if (edge.reference.isRoot())
            {
                n2 = refByKey.get(edge.reference);
            }
            else
            {
                n2 = refByKey.get(edge.reference.getReferrer());
            }

            if (n1 != null && n2 != null)
            {
                String label = describeReference(edge.reference, true);

                for (d.c.g it = n2.l(); it.d(); it.b())
                {
                    f candidate = it.h();
                    ReferenceLabel edgeLabel = edgeLabels.get(candidate);
                    String edgeRefString = edgeLabel != null ? edgeLabel.label : null;

                    if (candidate.d().equals(n1) && ((label == null && edgeRefString == null) || (label != null && label.equals(edgeRefString))))
                    {
                        return candidate;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The label is the tooltip comment for object nodes and the short reference text for edges.
     */
    private static class LabelledNode
    {
        String label;
    }

    private static class ObjectNode extends LabelledNode
    {
        HeapObject object;

        private ObjectNode(HeapObject object)
        {
            this.object = object;
        }
    }

    private static class ReferenceLabel extends LabelledNode
    {
        HeapReference reference;

        private ReferenceLabel(String label, HeapReference reference)
        {
            this.label = label;
            this.reference = reference;
        }
    }

    /**
     * Holds what is needed to find or rebuild an edge: the reference, the owner object that
     * becomes the predecessor, and whether the edge was red.
     */
    private static class PendingEdge
    {
        HeapReference reference;
        HeapObject owner;
        boolean highlighted;

        public PendingEdge(HeapReference reference, HeapObject owner, boolean highlighted)
        {
            this.reference = reference;
            this.owner = owner;
            this.highlighted = highlighted;
        }
    }
}
