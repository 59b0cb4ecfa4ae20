/*
 * Shows a heap reference graph in which heap items and root references become nodes, and each
 * reference becomes a labelled edge joining its referrer's node, or its own root node, to the
 * referenced item's node. Callers add content through addReference, addReferences,
 * addReferencePath or showItems, usually inside a GraphEdit that records added nodes, edges,
 * colours and expansion states so that undo and redo can replay them through applyChanges. Four
 * maps are kept in step: cachedNodes and references map each handle to its item or root reference,
 * handles maps back from those keys, and edgeLabels holds each edge's description and reference.
 * After structural changes, updateGraph rebuilds the node labels, lays the graph out and recenters
 * the view. Path finding first searches among the shown nodes and otherwise asks the heap walker,
 * whose answer arrives later in onPathResult.
 */
package com.zendeno.frontend.graph.view;

import c.a.w;
import c.c.r;
import c.i.m;
import c.j.bf;
import c.j.bo;
import c.j.dr;
import c.j.gt;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.util.HtmlUtil;
import com.welneria.framework.util.StringUtil;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.ClassItem;
import com.zendeno.core.dump.HeapItem;
import com.zendeno.core.dump.HeapReference;
import com.zendeno.core.dump.ItemType;
import com.zendeno.core.dump.MethodInfo;
import com.zendeno.core.dump.ReferencePathElement;
import com.zendeno.core.dump.ReferenceType;
import com.zendeno.core.dump.TreeNode;
import com.zendeno.core.protocol.DataProvider;
import com.zendeno.core.protocol.SnapshotFormat;
import com.zendeno.core.protocol.requests.heap.FindPathRequest;
import com.zendeno.core.protocol.results.PathSearchResult;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.MemoryAlerts;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.SnapshotData;
import com.zendeno.frontend.ui.common.NameFormatter;
import com.zendeno.frontend.ui.common.graph.ExpandAction;
import com.zendeno.frontend.ui.common.graph.ExpansionState;
import com.zendeno.frontend.ui.common.graph.GraphPanel;
import com.zendeno.frontend.ui.common.graph.GraphUndoableEdit;
import com.zendeno.frontend.view.common.StackTraceFormatter;
import com.zendeno.frontend.view.heapwalker.HeapWalkerStrings;
import com.zendeno.frontend.view.heapwalker.pages.reference.SelectedNode;
import com.zendeno.frontend.view.heapwalker.pages.reference.graph.actions.FindPathAction;
import com.zendeno.frontend.view.heapwalker.pages.reference.graph.actions.IsolateNodesAction;
import com.zendeno.frontend.view.heapwalker.pages.reference.graph.actions.RemoveNodesAction;
import com.zendeno.frontend.view.heapwalker.pages.reference.graph.actions.SelectNeighborsAction;
import com.zendeno.frontend.view.heapwalker.pages.reference.graph.actions.ShowItemAction;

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

public class ReferenceGraphView extends GraphPanel
{
  /**
   * Item nodes only: handle to the cached heap item plus an optional full value text for tooltips.
   * It is a synchronized map, and updateNodeLabels also locks it while copying the entry set.
   */
  private final Map<r,CachedItem> cachedNodes = Collections.synchronizedMap(new HashMap<r,CachedItem>());
  /**
   * Root reference nodes only: handle to the reference it stands for. getItemHandle never writes
   * here, so a handle lives in either this map or cachedNodes, and removeNode checks this one
   * first.
   */
  private final Map<r,HeapReference> references = new HashMap<r,HeapReference>();
  /**
   * Reverse lookup from a node key to its handle; keys are HeapItem objects for item nodes and
   * HeapReference objects for root nodes, the same keys GraphEdit.getNodeKey returns.
   */
  private Map<Object, r> handles = new HashMap<Object, r>();
  /**
   * Per edge, the long reference description used for duplicate detection and edge tooltips, plus
   * the reference used to build the short on-canvas label.
   */
  private Map<c.c.f, EdgeLabel> edgeLabels = new HashMap<c.c.f, EdgeLabel>();
  private static final Color SELECTED_COLOR = new LightOrDarkColor(new Color(114, 161, 240), new Color(43, 61, 89));
  private static final Color HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(195, 212, 240), new Color(104, 113, 127));
  private static final Color ROOT_COLOR = new LightOrDarkColor(new Color(223, 166, 148), new Color(121, 59, 55));
  private static final Color CLASS_HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(255, 228, 25), new Color(102, 89, 10));
  private static final int MAX_LABEL_LENGTH = 150;
  private static final char ARROW_CHAR = '\u2192';
  /**
   * Falls back to "->" when the default label font cannot draw the arrow glyph; toPlainText
   * performs the same substitution for plain-text output.
   */
  private static final String ARROW = UIManager.getFont("Label.font").canDisplay(ARROW_CHAR) ? "\u2192" : "->";
  private com.zendeno.frontend.graph.view.CallGraphView parentView;
  private com.zendeno.frontend.view.heapwalker.pages.reference.graph.PathOptionsDialog pathOptions;
  private com.zendeno.frontend.graph.view.ViewMenu interactionHandler;
  /**
   * End node of a heap path search that is still running; set in highlightPath and cleared by
   * every branch of onPathResult.
   */
  private r pendingTarget;
  /**
   * Snapshot of the current selection rebuilt by updateSelection and handed to the graph tab;
   * reset drops it.
   */
  private List<SelectedNode> rows;
  // every edge counts with length 1 in shortest path searches
  private static final c.c.e unitLengthFunction = new m()
  {
    @Override
    public double b(Object edge)
    {
      return 1.0;
    }
  };

  /**
   * Passes the parent view's heap walker and 1 to GraphPanel, installs a ViewMenu as interaction
   * handler and enables tooltips, then scales one style value of the graph by 1.5 and applies the
   * default edge style.
   */
  public ReferenceGraphView(com.zendeno.frontend.graph.view.CallGraphView parentView)
  {
    super(parentView.getHeapWalker(), 1);
    this.parentView = parentView;
    interactionHandler = new com.zendeno.frontend.graph.view.ViewMenu(this);
    setInteractionHandler(interactionHandler);
    setToolTipsEnabled(true);
    bo jgraph = graph.J();
    gt style = jgraph.J();
    style.g(style.ak_() * 1.5);
    style.a(defaultEdgeStyle);
    jgraph.K().b(c.j.k.b);
  }

  /**
   * Undo history is cleared before the graph and the maps, so no recorded edit is left pointing at
   * nodes that no longer exist. The layout cache is dropped as well, so the next layout starts
   * fresh.
   */
  public void reset()
  {
    getUndoManager().clearEdits();
    clearGraph();
    centerView();
    graph.F();
    cachedNodes.clear();
    references.clear();
    handles.clear();
    edgeLabels.clear();
    rows = null;
    layoutCache = null;
  }

  public void setExpanded(boolean expanded)
  {
    updateExpanded(expanded);
  }

  /**
   * Adds the edge without the red highlight; see addReferenceEdge for how duplicates are handled.
   */
  public void addReference(HeapReference ref, HeapItem parent, GraphEdit undoable)
  {
    addReferenceEdge(ref, parent, undoable, false);
  }

  /**
   * Finds or creates both end nodes, then adds an edge unless an equivalent one already exists.
   * Equivalence means the same parent handle at the d() end and an equal long description, with
   * two null descriptions also counting as equal. For example, adding the same field reference
   * from the same referrer twice leaves a single edge. With highlight set, an existing black edge
   * turns red and the recolouring is recorded as an action so that undo and redo can toggle it.
   */
  private void addReferenceEdge(HeapReference ref, HeapItem parent, GraphEdit undoable, boolean highlight)
  {
    if (ref == null) throw new IllegalArgumentException("reference must not be null");
    bo jgraph = graph.J();
    r parentHandle = getItemHandle(parent, undoable);
    r refHandle = getReferenceHandle(ref, undoable);
    String refDesc = describeReference(ref, true);
    boolean edgeExists = false;

    // Stops at the first matching edge; any edges left in the cursor are not visited.
    c.c.g edges = refHandle.l();
    while (edges.d() && !edgeExists)
    {
      c.c.f edge = edges.h();
      EdgeLabel edgeLabel = edgeLabels.get(edge);
      String oldDesc = edgeLabel != null ? edgeLabel.label : null;
      edgeExists = edge.d().equals(parentHandle) && (refDesc == null && oldDesc == null || refDesc != null && refDesc.equals(oldDesc));
      if (highlight && edgeExists)
      {
        bf jEdge = jgraph.k(edge);
        // Recolouring happens only with a recording edit and only for black edges, so an edge that
        // is already red is not recorded a second time.
        if (undoable != null && Color.BLACK.equals(jEdge.D()))
        {
          undoable.recordAction(new ExpansionRecord(ref, parent, false));
          jEdge.a(Color.RED);
        }
      }

      edges.b();
    }

    if (!edgeExists)
    {
      // New edges are stored with the long description, and the highlight flag is recorded with
      // the added edge so that redo recreates it in red.
      c.c.f edge = jgraph.a(refHandle, parentHandle);
      edgeLabels.put(edge, new EdgeLabel(refDesc, ref));
      if (highlight) jgraph.k(edge).a(Color.RED);
      if (undoable != null) undoable.recordAddedEdge(new ExpansionRecord(ref, parent, highlight));
    }
  }

  /**
   * Selects the given items: nodes currently in SELECTED_COLOR are demoted to HIGHLIGHT_COLOR,
   * then each item's node is created if needed, coloured as selected and expanded fully in both
   * directions. The graph tab's current edit is set to this edit during the expansions so that the
   * nodes and edges they add are recorded in the same undo step; it is unset before the edit is
   * registered.
   */
  public void showItems(List<HeapItem> items)
  {
    bo jgraph = graph.J();
    GraphEdit undoable = newEdit();
    // Only a single item becomes the selection restored after undo or redo.
    if (items.size() == 1) undoable.setSelectedItem(items.get(0));
    // Iterates only item nodes, so root reference nodes keep their ROOT_COLOR.
    for (r handle : cachedNodes.keySet())
    {
      gt cell = jgraph.l(handle);
      if (cell.s().equals(SELECTED_COLOR))
      {
        if (cell instanceof GraphPanel.GraphNode) undoable.recordNodeState(handle, (GraphPanel.GraphNode)cell);
        cell.a(HIGHLIGHT_COLOR);
      }
    }
    GraphTab graphTab = parentView.getGraphTab();
    graphTab.setCurrentEdit(undoable);
    for (HeapItem item : items)
    {
      r handle = handles.get(item);
      GraphPanel.GraphNode hCell;
      if (handle == null)
      {
        handle = getItemHandle(item, undoable);
        hCell = (GraphPanel.GraphNode)jgraph.l(handle);
        undoable.createdItems.add(item);
      }
      else
      {
        hCell = (GraphPanel.GraphNode)jgraph.l(handle);
        undoable.recordNodeState(handle, hCell);
      }
      hCell.a(SELECTED_COLOR);
      undoable.recordNodeState(handle, hCell);
      int incomingCount = graphTab.countIncomingReferences(item);
      // A negative count from the graph tab means the expansion is skipped; the expanded flag is
      // set only when the expansion actually runs.
      if (incomingCount >= 0)
      {
        hCell.setIncomingExpanded(true);
        graphTab.expandIncoming(item, incomingCount, 0);
      }
      int outgoingCount = graphTab.countOutgoingReferences(item);
      if (outgoingCount >= 0)
      {
        hCell.setOutgoingState(ExpansionState.FULL);
        graphTab.expandOutgoing(item, outgoingCount, 0);
      }
    }
    graphTab.setCurrentEdit((GraphEdit)null);
    addEdit(undoable);
    updateGraph(true);
    if (items.size() > 0)
    {
      // Deferred to the event queue so that scrolling happens after the layout pass has placed the
      // node; getItemHandle returns the existing handle here.
      EventQueue.invokeLater(() -> scrollToNode(getItemHandle(items.get(0), undoable)));
    }
    else
    {
      // With nothing to show, the view is centered on the graph bounds and the visible area is
      // padded by 50 on each side, so the width and height grow by 100.
      Rectangle bounds = jgraph.a();
      graph.a(bounds.getCenterX(), bounds.getCenterY());
      graph.a((int)bounds.getX() - 50,
        (int)bounds.getY() - 50,
        (int)bounds.getWidth() + 100,
        (int)bounds.getHeight() + 100);
    }
    graph.F();
  }

  public void addReferences(Collection<HeapReference> references, HeapItem parent, GraphEdit undoable)
  {
    for (HeapReference ref : references)
    {
      addReference(ref, parent, undoable);
    }
  }

  /**
   * Walks the tree depth first. Each child reference gets an edge to the current parent item, and
   * unless it is a root the recursion continues with the child's own children, using that
   * reference's referrer as their parent. A chain from a root through A to B thus adds the edge
   * into B, then the edge into A, then the root edge.
   */
  public void addReferencePath(TreeNode<HeapReference> references, HeapItem parent, GraphEdit undoable)
  {
    for (Iterator iter = references.children(); iter.hasNext();)
    {
      TreeNode entry = (TreeNode)iter.next();
      HeapReference ref = (HeapReference)entry.getValue();
      addReference(ref, parent, undoable);

      if (!ref.isRoot()) addReferencePath(entry, ref.getReferrer(), undoable);
    }
  }

  public void refreshGraph()
  {
    updateGraph(true);
    repaint();
  }

  public com.zendeno.frontend.graph.view.CallGraphView getParentView()
  {
    return parentView;
  }

  public com.zendeno.frontend.graph.view.ViewMenu getInteractionHandler()
  {
    return interactionHandler;
  }

  @Override
  public void addExportInfo(List items)
  {
    super.addExportInfo(items);
    parentView.getSizeInfo().addExportInfo(items);
  }

  @Override
  public void exportTo(PrintWriter writer, File file)
  {
    super.exportTo(writer, file);
    parentView.getSizeInfo().exportTo(writer, file);
  }

  @Override
  protected void updateSelection(boolean focusCell)
  {
    r cellHandle = getSelectedNode();
    boolean unknownItems = false;
    Collection selectedCells = getSelectedNodes();
    rows = new ArrayList(selectedCells.size());
    for (Iterator iter = selectedCells.iterator(); iter.hasNext();)
    {
      r element = (r)iter.next();
      HeapItem item = getItem(element);
      rows.add(new SelectedNode(item, references.get(element)));
      if (item == null) unknownItems = true;
    }

    parentView.getGraphTab().setSelectedNodes(rows);
    HeapItem parent = getItem(cellHandle);
    boolean instanceSelection = (parent != null) && (!isBusy());
    parentView.getShowIncomingAction().setEnabled(instanceSelection);
    parentView.getShowInHeapWalkerAction().setEnabled(instanceSelection);
    parentView.getShowOutgoingAction().setEnabled((instanceSelection) && ((parent.getItemType() == ItemType.INSTANCE) || (parent.getItemType() == ItemType.OBJECT_ARRAY) || (parent.getItemType() == ItemType.CLASS)));
    parentView.getRemoveNodeAction().setEnabled((cellHandle != null) && (!isBusy()));
    parentView.getHideNodeAction().setEnabled((cellHandle != null) && (!isBusy()));
    parentView.getSelectAdjacentAction().setEnabled(instanceSelection);
    parentView.getFindPathAction().setEnabled((instanceSelection) && (!unknownItems) && (selectedCells.size() == 2));
  }

  @Override
  protected String getTitle()
  {
    return HeapWalkerStrings.getString("heap.walker.reference.graph.title");
  }

  @Override
  protected void appendNodeDescription(StringBuilder buffer, r element)
  {
    CachedItem item = cachedNodes.get(element);
    if (item != null) appendItemDescription(buffer, item.item); else
      super.appendNodeDescription(buffer, element);
  }

  /**
   * Output is HTML-escaped, because it is embedded in HTML tooltips. Class items print as "class "
   * followed by the class name, and other items use their description from the snapshot data.
   */
  private void appendItemDescription(StringBuilder buffer, HeapItem item)
  {
    if ((item instanceof ClassItem))
    {
      ClassItem clsDump = (ClassItem)item;
      buffer.append("class ");
      HtmlUtil.appendEscaped(buffer, clsDump.getClassDesc().getClassName(), false, false);
    }
    else
    {
      HtmlUtil.appendEscaped(buffer, item.getDescription(((MainFrame)getParentComponent().getMainFrame()).getSnapshotData()), false, false);
    }
  }

  @Override
  protected String getEdgeLabel(c.c.f edge)
  {
    EdgeLabel edgeLabel = edgeLabels.get(edge);
    if ((edgeLabel != null) && (edgeLabel.reference != null)) {
      return describeReference(edgeLabel.reference, false);
    }
    return null;
  }

  @Override
  protected String getToolTipText(dr cell)
  {
    c.c.f edge = cell.o();
    if (edge != null) {
      EdgeLabel edgeLabel = edgeLabels.get(edge);
      if ((edgeLabel != null) && (edgeLabel.label != null)) {
        StringBuilder sb = new StringBuilder();
        if (!edgeLabel.label.startsWith("<html>")) {
          sb.append("<html>");
        }
        sb.append(edgeLabel.label);
        if (!edgeLabel.reference.isRoot()) {
          appendEdgeEndpoint(sb, edge, true, new StringBuilder("<br>").append(HeapWalkerStrings.getString("of.node.label")).append(" ").toString());
        }
        appendEdgeEndpoint(sb, edge, false, "<br>" + ARROW + " ");
        return sb.toString();
      }
    }
    else if (cell.m() != null) {
      CachedItem items = cachedNodes.get(cell.m());
      if (items != null) {
        if ((parentView.getGraphTab().isShowDetails()) && (!items.item.getItemType().isPrimitive())) {
          StringBuilder sb = new StringBuilder();
          sb.append("<html>");
          appendItemDescription(sb, items.item);
          if (items.label != null) {
            sb.append("<br>");
            HtmlUtil.appendEscaped(sb, items.label, false, false);
          }
          return sb.toString();
        }
        return items.label;
      }
      HeapReference ref = references.get(cell.m());
      if ((ref != null) && (ref.getType() == ReferenceType.JAVA_FRAME)) {
        if ((isHprof()) && (ref.getContextId() != 0L)) {
          // A null stack trace falls through to the method-details tooltip below.
          List elements = getParentView().getHeapWalker().getStackTrace(ref.getContextId(), ref.getFrameIndex());
          if (elements != null) {
            StringBuilder sb = new StringBuilder("<html>");
            sb.append(StackTraceFormatter.format(((MainFrame)getParentView().getMainFrame()).getSnapshotData(), elements, "<br>", false, true, 20));
            return sb.toString();
          }
        }
        StringBuilder sb = new StringBuilder();
        addReferenceDetails(sb, ref, "", new NameFormatter.Options().setCompact(true).setHtml(true));
        return sb.toString();
      }
    }

    return null;
  }

  private boolean isHprof() {
    return ((MainFrame)getParentView().getMainFrame()).getSessionInfo().getSnapshotFormat() == SnapshotFormat.HPROF;
  }

  @Override
  protected void handleDoubleClick()
  {
    r selected = getSelectedNode();
    if ((selected != null) && (!isBusy())) {
      if (selected.c() == 0) {
        if (parentView.getShowOutgoingAction().isEnabled()) {
          parentView.getShowOutgoingAction().actionPerformed(new ActionEvent(this, 0, null));
        }
      }
      else if (parentView.getShowIncomingAction().isEnabled()) {
        parentView.getShowIncomingAction().actionPerformed(new ActionEvent(this, 0, null));
      }
    }
  }

  @Override
  protected void performAction(r cell, LinkedHashSet mergeCells, Action action)
  {
    if (isBusy()) return;
    HeapItem item = getItem(cell);
    if (item != null)
    {
      if ((action instanceof ExpandAction)) {
        applyAction(cell, (ExpandAction)action, item);
      }
      else if ((action instanceof ShowItemAction)) {
        GraphEdit undoable = newEdit();
        undoable.setSelectedItem(item);
        parentView.getGraphTab().setCurrentEdit(undoable);
        parentView.getGraphTab().showItem(item);
      }
    }

    if ((action instanceof RemoveNodesAction)) {
      // Every node removed in one action shares a single undo step, and the selection is restored
      // on undo only when exactly one node was removed.
      GraphEdit undoable = newEdit();
      for (Iterator iter = mergeCells.iterator(); iter.hasNext();)
      {
        r toRemove = (r)iter.next();
        removeNode(toRemove, undoable, mergeCells.size() == 1);
      }
      addEdit(undoable);
    }
    else if ((action instanceof IsolateNodesAction)) {
      isolateNodes((Collection)mergeCells);
    }
    else if ((action instanceof SelectNeighborsAction)) {
      selectNeighbors(mergeCells);
    }
    else if ((action instanceof FindPathAction))
      EventQueue.invokeLater(() -> highlightPath(mergeCells));
  }

  /**
   * The node key is looked up in references first, then in cachedNodes, so root nodes leave
   * cachedItem null. Both edge cursors of the cell are dismantled before the node itself is
   * removed. The first pass records its edges with the removed item as the parent; the second
   * passes null, so each edge's parent is derived from its d() end.
   */
  protected void removeNode(r cell, GraphEdit undoable, boolean undoableSingle)
  {
    HeapItem cachedItem = null;
    Object refButItem = references.remove(cell);
    if (refButItem == null) {
      CachedItem item = cachedNodes.remove(cell);
      if (item != null) {
        cachedItem = item.item;
        refButItem = cachedItem;
      }
    }
    if (undoableSingle) undoable.setSelectedItem(refButItem);
    undoable.recordRemovedNode(refButItem, model.l(cell));

    restoreEdges(cell.k(), cachedItem, undoable);
    restoreEdges(cell.l(), null, undoable);

    handles.remove(refButItem);
    removeGraphNode(cell);
  }

  /**
   * Factory shared by every action in this view and by createEdit, so each undo step is a
   * GraphEdit bound to this view's maps.
   */
  protected GraphEdit newEdit()
  {
    return new GraphEdit();
  }

  /**
   * For each edge, the node at its c() end loses its outgoing expansion and the node at its d()
   * end loses its incoming expansion, so both can be expanded again. Their prior states are
   * recorded first. The removed edge is recorded together with whether it was red, so undo
   * recreates it with the same colour.
   */
  private void restoreEdges(c.c.g edges, HeapItem parent, GraphEdit undoable)
  {
    bo myGraph = graph.J();
    while (edges.d())
    {
      c.c.f edge = edges.h();
      GraphPanel.GraphNode from = (GraphPanel.GraphNode)myGraph.l(edge.c());
      undoable.recordNodeState(edge.c(), from);
      from.setOutgoingState(ExpansionState.UNEXPANDED);

      GraphPanel.GraphNode to = (GraphPanel.GraphNode)myGraph.l(edge.d());
      undoable.recordNodeState(edge.d(), to);
      to.setIncomingExpanded(false);

      EdgeLabel edgeLabel = edgeLabels.remove(edge);
      if (edgeLabel != null) {
        undoable.recordRemovedEdge(new ExpansionRecord(edgeLabel.reference, parent != null ? parent : getItem(edge.d()), Color.RED.equals(myGraph.k(edge).D())));
      }
      myGraph.c(edge);
      edges.b();
    }
  }

  private void applyAction(r handle, ExpandAction action, HeapItem item)
  {
    GraphEdit undoable = newEdit();
    GraphPanel.GraphNode hCell = (GraphPanel.GraphNode)graph.J().l(handle);
    undoable.recordNodeState(handle, hCell);
    GraphTab graphTab = parentView.getGraphTab();
    graphTab.setCurrentEdit(undoable);
    int maxElements;
    if (action.isIncoming())
    {
      maxElements = graphTab.countIncomingReferences(item);
      if (maxElements < 0) return;
      hCell.setIncomingExpanded(true);
      graphTab.expandIncoming(item, maxElements, 0);
    }

    if (action.isOutgoing()) {
      maxElements = graphTab.countOutgoingReferences(item);
      if (maxElements < 0) return;
      hCell.setOutgoingState(ExpansionState.FULL);
      graphTab.expandOutgoing(item, maxElements, 0);
    }
    graphTab.setCurrentEdit((GraphEdit)null);

    undoable.setSelectedItem(item);
    addEdit(undoable);
    updateGraph(true);
    refreshOnEdt();
  }

  /**
   * Root references get a node of their own, while any other reference resolves to the node of its
   * referrer item. Root nodes start fully expanded both ways and coloured ROOT_COLOR. Their
   * initial text is the descriptor's name, or empty for context-labelled types, whose text
   * buildLabel supplies later through updateRootLabels.
   */
  private r getReferenceHandle(HeapReference reference, GraphEdit undoable) {
    if (reference.isRoot()) {
      r handle = handles.get(reference);
      if (handle == null) {
        handle = createNode(getReferenceClassName(reference));
        if (undoable != null) undoable.recordAddedNode(reference);
        references.put(handle, reference);
        handles.put(reference, handle);
        GraphPanel.GraphNode hCell = (GraphPanel.GraphNode)model.l(handle);
        hCell.a(ROOT_COLOR);
        updateNodeSize(hCell);
        hCell.setIncomingExpanded(true);
        hCell.setOutgoingState(ExpansionState.FULL);
      }
      return handle;
    }

    return getItemHandle(reference.getReferrer(), undoable);
  }

  /**
   * Produces the category display name, then " of " and the context name when the context id is
   * non-zero and the name is non-empty, then the method on a new line prefixed by " in". Lines are
   * separated with "\n", and names are fully qualified only when details are shown.
   */
  private String buildLabel(HeapReference ref)
  {
    StringBuilder nodeLabel = new StringBuilder(ref.getType().getCategory().getDisplayName());

    if (ref.getContextId() != 0L) {
      String name = ReferenceType.getContextName(ref.getContextId(), (DataProvider)((MainFrame)getParentComponent().getMainFrame()).getSnapshotData());
      if ((name != null) && (!name.isEmpty())) {
        nodeLabel.append(" of ").append(name);
      }
    }

    addReferenceDetails(nodeLabel, ref, " in\n", new NameFormatter.Options().setFullyQualified(parentView.getGraphTab().isShowDetails()).setLineSeparator("\n").setCompact(true));

    return nodeLabel.toString();
  }

  /**
   * Appends nothing when the method id is 0 or the snapshot has no method info for it; the prefix
   * is written only together with a method.
   */
  private void addReferenceDetails(StringBuilder buffer, HeapReference ref, String prefix, NameFormatter.Options options)
  {
    long methodId = ref.getMethodId();
    SnapshotData hp = ((MainFrame)getParentComponent().getMainFrame()).getSnapshotData();

    if (methodId != 0L)
    {
      MethodInfo mi = hp.getMethodInfo(methodId);
      if (mi != null) {
        buffer.append(prefix);
        NameFormatter.appendMethod(options, buffer, mi.getClassName(), mi, -1, hp);
      }
    }
  }

  private String getReferenceClassName(HeapReference ref) {
    SnapshotData analysis = ((MainFrame)getParentComponent().getMainFrame()).getSnapshotData();
    if (ref.getType().hasContextLabel()) return "";
    return ref.getDescriptor().getNameWithStyle(analysis, analysis, analysis).getText();
  }

  /**
   * Roots and INSTANCE_OF_CLASS references are described by their descriptor's name. Any other
   * reference asks its referrer for the label of the descriptor, with try_long choosing the long
   * or short form. With no referrer the result is null, which the edge equality checks treat as a
   * matching value.
   */
  private String describeReference(HeapReference reference, boolean try_long)
  {
    if ((reference.isRoot()) || (reference.getType() == ReferenceType.INSTANCE_OF_CLASS))
    {
      SnapshotData hp = ((MainFrame)getParentComponent().getMainFrame()).getSnapshotData();
      return reference.getDescriptor().getNameWithStyle(hp, hp, hp).getText();
    }
    HeapItem parent = reference.getReferrer();
    if (parent != null) return parent.getReferenceLabel(reference.getDescriptor(), try_long);
    return null;
  }

  /**
   * Creates item nodes lazily with an empty label that updateNodeLabels fills in later. Items with
   * no outgoing references are marked fully expanded outgoing, so no further outgoing expansion is
   * offered for them. A null edit, as used by applyChanges, creates the node without recording it.
   */
  private r getItemHandle(HeapItem item, GraphEdit undoable)
  {
    r handle = handles.get(item);
    if (handle == null) {
      if (undoable != null) undoable.recordAddedNode(item);
      handle = createNode("");
      cachedNodes.put(handle, new CachedItem(item));
      handles.put(item, handle);
      GraphPanel.GraphNode hCell = (GraphPanel.GraphNode)model.l(handle);
      updateNodeSize(hCell);
      if (!item.hasOutgoingReferences()) hCell.setOutgoingState(ExpansionState.FULL);
    }

    return handle;
  }

  /**
   * Runs directly when already on the event dispatch thread, and otherwise queues the work there.
   */
  public void refreshOnEdt()
  {
    Runnable runnable = () -> {
      updateSelection(false);

      graph.F();
    };
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * Entries are copied under the map's lock so that labels can be built without holding it. Class
   * items read "class <name>" and are painted CLASS_HIGHLIGHT_COLOR unless already selected or
   * highlighted. Items with a value get the optional size on the first line and the value on a
   * second line, truncated to at least 40 characters or the first line's length. For example, a
   * 16-character first line with a 100-character value gives a width of 40, so the shown value is
   * truncated to 40 and the stored tooltip text is truncated to 150.
   */
  private void updateNodeLabels() {
    List entries;
    synchronized (cachedNodes) {
      entries = new ArrayList(cachedNodes.entrySet());
    }
    boolean showDetails = parentView.getGraphTab().isShowDetails();
    for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      r handle = (r)entry.getKey();
      gt cell = graph.J().l(handle);
      boolean alreadyHighlighted = isHighlighted(cell);
      HeapItem item = ((CachedItem)entry.getValue()).item;
      StringBuilder nodeLabel = new StringBuilder();
      if ((item instanceof ClassItem)) {
        ClassItem clsDump = (ClassItem)item;
        nodeLabel.append("class ");
        NameFormatter.appendClassName(nodeLabel, clsDump.getClassDesc().getClassName(), showDetails);
        if (!alreadyHighlighted) {
          cell.a(CLASS_HIGHLIGHT_COLOR);
        }
      } else {
        NameFormatter.appendClassName(nodeLabel, item.getDescription(((MainFrame)getParentComponent().getMainFrame()).getSnapshotData()), showDetails);
      }
      if (item.hasValue()) {
        String fullLabel = parentView.getHeapWalker().getValueString(item);
        if (parentView.getGraphTab().isShowSizes()) {
          nodeLabel.append(" ").append(parentView.getSizeInfo().getSizeLabel(item));
        }
        if (fullLabel != null) {
          String truncatedLabel = fullLabel;
          int minLabelWidth = Math.max(40, nodeLabel.length());
          if (truncatedLabel.length() > minLabelWidth) {
            truncatedLabel = StringUtil.truncate(truncatedLabel, minLabelWidth);
            ((CachedItem)entry.getValue()).label = StringUtil.truncate(fullLabel, 150);
          }
          nodeLabel.append("\n").append(truncatedLabel);
        }
      } else if (parentView.getGraphTab().isShowSizes()) {
        nodeLabel.append("\n").append(parentView.getSizeInfo().getSizeLabel(item));
      }
      setNodeLabel(cell, nodeLabel.toString());
      updateNodeSize(cell);
    }

    // Root nodes are labelled in a separate pass because they have no CachedItem.
    updateRootLabels();
  }

  /**
   * Only context-labelled root references are relabelled here, and handles without a cell are
   * skipped.
   */
  private void updateRootLabels() {
    List entries;
    synchronized (references) {
      entries = new ArrayList(references.entrySet());
    }
    for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      if (((HeapReference)entry.getValue()).getType().hasContextLabel()) {
        r handle = (r)entry.getKey();
        gt cell = graph.J().l(handle);
        if (cell != null) {
          setNodeLabel(cell, buildLabel((HeapReference)entry.getValue()));
          updateNodeSize(cell);
        }
      }
    }
  }

  /**
   * Used to avoid overwriting the selection colours with the class colour when labels are rebuilt.
   */
  private boolean isHighlighted(gt cell) {
    return (cell.s().equals(SELECTED_COLOR)) || (cell.s().equals(HIGHLIGHT_COLOR));
  }

  /**
   * Labels are regenerated under a progress indicator, whose last argument is true when no layout
   * is required or model.g() is below 3000. The view is recentered after layout, and that step
   * still runs when layout throws a RuntimeException.
   */
  public void updateGraph(boolean layoutRequired) {
    runWithProgress(this::updateNodeLabels, Messages.getString("generating.graph.label"), (!layoutRequired) || (model.g() < 3000));

    try
    {
      layoutGraph(layoutRequired);
    }
    catch (RuntimeException e)
    {
    }
    centerView();
  }

  /**
   * Runs on the event thread and pads the graph bounds by 50 on every side, the same margin that
   * showItems uses.
   */
  private void centerView() {
    ComponentBinder.runOnEventThread(() -> {
      graph.a(0, 0, 0, 0);
      graph.G();
      Rectangle bounds = graph.u();
      graph.a((int)bounds.getX() - 50, 
        (int)bounds.getY() - 50, 
        (int)bounds.getWidth() + 100, 
        (int)bounds.getHeight() + 100);
    });
  }

  /**
   * Uses the class of the selected item, or, for a class-context root reference, the class looked
   * up by its context id. Returns null for any other selection.
   */
  public ClassDesc getClassDesc2() {
    ClassDesc classDesc = null;
    r selected = getSelectedNode();
    HeapItem item1 = getItem(selected);
    if (item1 != null) {
      classDesc = item1.getClassDesc();
    } else {
      HeapReference ref = references.get(selected);
      if ((ref != null) && (ref.getType().isClassContext()))
        classDesc = ((MainFrame)getParentComponent().getMainFrame()).getSnapshotData().getClassDesc(ref.getContextId());
    }
    return classDesc;
  }

  /**
   * All edges are first reset to black, which also clears red edges from earlier paths and
   * expansions. The method then acts only when exactly two item nodes are given. It calls w.a with
   * the start and end in order and true, then with the ends swapped, and finally with the ends
   * swapped and false, stopping at the first non-empty path. If all three are empty, the heap
   * walker is asked to search the heap with options from a dialog, and the answer arrives in
   * onPathResult.
   */
  public void highlightPath(LinkedHashSet<r> path) {
    bo myGraph = graph.J();

    c.c.g allEdges = myGraph.O().a();
    while (allEdges.d()) {
      c.c.f edge = allEdges.h();
      myGraph.k(edge).a(Color.BLACK);
      allEdges.b();
    }
    if (path.size() == 2) {
      Iterator iter = path.iterator();
      r start = (r)iter.next();
      r end = (r)iter.next();
      HeapItem startItem = getItem(start);
      HeapItem endItem = getItem(end);
      if ((startItem != null) && (endItem != null)) {
        c.c.h jgraphPath = w.a(myGraph, start, end, true, unitLengthFunction);
        if (jgraphPath.size() == 0) jgraphPath = w.a(myGraph, end, start, true, unitLengthFunction);
        if (jgraphPath.size() == 0) jgraphPath = w.a(myGraph, end, start, false, unitLengthFunction);
        if (jgraphPath.size() == 0)
        {
          // no path among the shown nodes, so search the heap for one
          if (pathOptions == null) pathOptions = new com.zendeno.frontend.view.heapwalker.pages.reference.graph.PathOptionsDialog(parentView.getHeapWalker());

          pathOptions.showDialog(true);
          if (!pathOptions.isCanceled()) {
            // Remembered so that onPathResult can select and scroll to the end node once the
            // asynchronous result comes back.
            pendingTarget = end;
            FindPathRequest findPathRequest = new FindPathRequest(startItem.getId(), endItem
              .getId(), pathOptions.getSearchType(), pathOptions
              .getMaxPathCount(), pathOptions.isWeakReferencesIncluded(), pathOptions
              .isSoftReferencesIncluded(), pathOptions
              .isPhantomReferencesIncluded());
            parentView.getHeapWalker().findPath(findPathRequest);
          }
        }
        else {
          // Each edge of the local path is painted red, and these recolourings are not recorded in
          // any undo step.
          c.c.g it = jgraphPath.a();
          while (it.d()) {
            c.c.f edge = it.h();
            myGraph.k(edge).a(Color.RED);
            it.b();
          }
          graph.F();
        }
      }
    }
  }

  /**
   * Returns null for root reference nodes, for unknown handles and for a null handle.
   */
  protected HeapItem getItem(r handle) {
    CachedItem cachedItem = cachedNodes.get(handle);
    return cachedItem == null ? null : cachedItem.item;
  }

  /**
   * Out-of-memory, cancelled and empty results each show their message where applicable and clear
   * pendingTarget. Otherwise each path element is added as a red edge into its referenced item
   * within one undo step. Selection, scrolling and the clearing of pendingTarget are queued
   * together on the event thread, so the target is still set when the scroll runs.
   */
  public void onPathResult(PathSearchResult result)
  {
    List path = result.getPaths();
    if (result.isOutOfMemory()) {
      SwingUtilities.invokeLater(() -> MemoryAlerts.showLowMemoryAlert(false));
      pendingTarget = null;
    }
    else if (result.isCanceled()) {
      pendingTarget = null;
    } else if (path == null) {
      SwingUtilities.invokeLater(() -> Dialogs.showMessage(getParentView()
        .getHeapWalker()
        .getWindow(), 
        HeapWalkerStrings.getString("no.path.between.items.found.alert"), null, 1));
      pendingTarget = null;
    } else {
      GraphEdit undoable = newEdit();
      for (Iterator iter = path.iterator(); iter.hasNext(); )
      {
        ReferencePathElement refPath = (ReferencePathElement)iter.next();
        addReferenceEdge(refPath, refPath.getReferencedItem(), undoable, true);
      }
      undoable.setSelectedItem(getItem(pendingTarget));
      addEdit(undoable);
      updateGraph(true);
      SwingUtilities.invokeLater(() -> {
        updateSelection(false);

        scrollToNode(pendingTarget);

        graph.F();
        pendingTarget = null;
      });
    }
  }

  @Override
  protected String toPlainText(String nodeLabel)
  {
    // Replaces the arrow glyph with "->" so that plain-text output does not depend on the font or
    // the encoding.
    return nodeLabel != null ? nodeLabel.replaceAll("\u2192", "->") : null;
  }

  @Override
  protected GraphUndoableEdit createEdit()
  {
    return newEdit();
  }

  @Override
  protected void deleteNode(r cell, GraphUndoableEdit modelEdit, boolean undoableSingle)
  {
    removeNode(cell, (GraphEdit)modelEdit, undoableSingle);
  }

  /**
   * For an edge this holds the long reference description; for an item node it holds the full
   * value text used in tooltips, or null when no truncation happened.
   */
  private static class Labelled
  {
    String label;
  }

  private static class EdgeLabel extends ReferenceGraphView.Labelled
  {
    HeapReference reference;

    private EdgeLabel(String label, HeapReference reference)
    {
      this.label = label;
      this.reference = reference;
    }
  }

  private static class CachedItem extends ReferenceGraphView.Labelled {
    HeapItem item;

    private CachedItem(HeapItem item) {
      this.item = item;
    }
  }

  /**
   * The expanded flag means the edge is drawn red; it is recorded so that recreated edges regain
   * that colour.
   */
  private static class ExpansionRecord {
    HeapReference reference;
    HeapItem item;
    boolean expanded;

    public ExpansionRecord(HeapReference reference, HeapItem item, boolean expanded) {
      this.reference = reference;
      this.item = item;
      this.expanded = expanded;
    }
  }

  /**
   * Adds red-edge recolouring actions and the set of items created by showItems to the base edit.
   * As an inner class it reads and writes the view's maps directly.
   */
  public class GraphEdit extends GraphUndoableEdit<Object, ReferenceGraphView.ExpansionRecord>
  {
    private List<ReferenceGraphView.ExpansionRecord> undoActions = new ArrayList();
    private Set<Object> createdItems = new HashSet();

    public void recordAction(ReferenceGraphView.ExpansionRecord action) {
      undoActions.add(action);
    }

    @Override
    protected Object getNodeKey(r h) {
      HeapItem item = getItem(h);
      if (item != null) return item;
      return references.get(h);
    }

    @Override
    public boolean isEmpty() {
      return (super.isEmpty()) && (undoActions.isEmpty());
    }

    @Override
    public void undo()
      throws CannotUndoException
    {
      super.undo();
      applyColor(Color.BLACK);
    }

    @Override
    public void redo() throws CannotRedoException
    {
      super.redo();
      applyColor(Color.RED);
    }

    /**
     * Edges that can no longer be found are skipped, since findEdge returns null once either end
     * node is gone.
     */
    protected void applyColor(Color color) {
      List actions = new ArrayList();
      for (Iterator iter = undoActions.iterator(); iter.hasNext();) {
        ReferenceGraphView.ExpansionRecord action = (ReferenceGraphView.ExpansionRecord)iter.next();
        c.c.f edge = findEdge(action);
        if (edge != null) {
          bf cell = model.k(edge);
          boolean alreadyExpanded = Color.RED.equals(cell.D());
          actions.add(new ReferenceGraphView.ExpansionRecord(action.reference, action.item, alreadyExpanded));
          cell.a(color);
        }
      }
    }

    @Override
    protected Map<Object, GraphPanel.NodeState> applyChanges(List<Object> removedNodes, List<Object> removedEdges, List<ReferenceGraphView.ExpansionRecord> restoredEdges, List<ReferenceGraphView.ExpansionRecord> removedEdges2, Map<Object, GraphPanel.NodeState> nodeStyleChanges)
    {
      for (Iterator iter = removedNodes.iterator(); iter.hasNext();) {
        Object removedNode = iter.next();
        if ((removedNode instanceof HeapItem))
          getItemHandle((HeapItem)removedNode, null);
        else {
          getReferenceHandle((HeapReference)removedNode, null);
        }
      }
      for (Iterator iter = restoredEdges.iterator(); iter.hasNext();) {
        ReferenceGraphView.ExpansionRecord action = (ReferenceGraphView.ExpansionRecord)iter.next();
        addReferenceEdge(action.reference, action.item, null, action.expanded);
      }
      for (Iterator iter = removedEdges2.iterator(); iter.hasNext();) {
        ReferenceGraphView.ExpansionRecord action = (ReferenceGraphView.ExpansionRecord)iter.next();
        c.c.f edge = findEdge(action);
        if (edge != null) {
          edgeLabels.remove(edge);
          model.c(edge);
        }
      }

      Map undoEdges = new HashMap();
      for (Iterator iter = removedEdges.iterator(); iter.hasNext();) {
        Object removedEdge = iter.next();
        r handle = handles.remove(removedEdge);
        if (handle != null) {
          gt cell = model.l(handle);
          if ((cell instanceof GraphPanel.GraphNode)) {
            GraphPanel.GraphNode hCell = (GraphPanel.GraphNode)cell;
            undoEdges.put(removedEdge, hCell.getNodeState());
          }
          model.c(handle);
        }
      }

      if (nodeStyleChanges != null) {
        for (Iterator iter = nodeStyleChanges.entrySet().iterator(); iter.hasNext();) {
          Map.Entry entry = (Map.Entry)iter.next();
          r handle = handles.get(entry.getKey());
          if (handle != null) {
            gt cell = model.l(handle);
            if ((cell instanceof GraphPanel.GraphNode)) {
              GraphPanel.GraphNode hCell = (GraphPanel.GraphNode)cell;
              undoEdges.put(entry.getKey(), hCell.getNodeState());
              hCell.setIncomingExpanded(((GraphPanel.NodeState)entry.getValue()).isIncomingExpanded());
              hCell.setOutgoingState(((GraphPanel.NodeState)entry.getValue()).getOutgoingState());
              hCell.a(((GraphPanel.NodeState)entry.getValue()).getColor());
            }
          }
        }
      }
      ReferenceGraphView.this.updateGraph(true);
      // The remembered selection is reselected only if its node still exists after the changes.
      if (selectedItem != null) {
        r handle = handles.get(selectedItem);
        if (handle != null) {
          ReferenceGraphView.this.selectNode(handle, true);
        }
      }
      graph.F();
      return undoEdges;
    }

    private c.c.f findEdge(ReferenceGraphView.ExpansionRecord action)
    {
      r parentHandle = handles.get(action.item);
      r refHandle;
      if (action.reference.isRoot())
        refHandle = handles.get(action.reference);
      else {
        refHandle = handles.get(action.reference.getReferrer());
      }
      if ((refHandle != null) && (parentHandle != null)) {
        String expectedLabel = describeReference(action.reference, true);
        c.c.g edges = refHandle.l();
        while (edges.d()) {
          c.c.f edge = edges.h();
          ReferenceGraphView.EdgeLabel edgeLabel = edgeLabels.get(edge);
          String refDesc = edgeLabel != null ? edgeLabel.label : null;
          if (edge.d().equals(parentHandle) && (expectedLabel == null && refDesc == null || expectedLabel != null && expectedLabel.equals(refDesc))) {
            return edge;
          }
          edges.b();
        }
      }
      return null;
    }
  }
}
