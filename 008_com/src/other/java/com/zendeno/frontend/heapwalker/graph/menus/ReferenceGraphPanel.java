/*
 * Builds and maintains an interactive reference graph of heap objects. Each heap object, and each
 * reference that has its own target, becomes one node, and edges run from the referencing node to
 * the referenced object. Lookup maps keyed by node and by object or reference keep one node per
 * key and stop duplicate edges with the same label. Selection changes enable the view's actions,
 * and graph actions expand, remove or use nodes. layoutGraph refreshes labels, lays out the graph
 * and refits the view. Path finding searches the existing graph first, and otherwise sends a query
 * whose answer onPathsFound adds as red edges.
 */
package com.zendeno.frontend.heapwalker.graph.menus;

import com.welneria.obf.graph.algo.ShortestPaths;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.util.Filter;
import com.welneria.obf.diagram.ArrowStyle;
import com.welneria.obf.graph.view.GraphView;
import com.welneria.obf.diagram.HitInfo;
import com.welneria.obf.diagram.Label;
import com.welneria.obf.diagram.NodeRealizer;
import com.zendeno.core.comm.request.heap.ObjectQuery;
import com.zendeno.core.comm.response.ObjectSetMessage;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.NodeWithParent;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.components.views.graph.AbstractGraphPanel;
import com.zendeno.frontend.E.A.actions.ToggleBase;
import com.zendeno.frontend.references.ReferenceViewBase;
import com.zendeno.frontend.graph.actions.FindPathAction;
import com.zendeno.frontend.graph.actions.InstallableGraphAction;
import com.zendeno.frontend.graph.actions.RemoveAllButSelectedAction;
import com.zendeno.frontend.graph.actions.RemoveItemAction;
import com.zendeno.frontend.graph.actions.RemoveUnconnectedItemsAction;
import com.welneria.framework.gui.SwingLafUtils;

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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ReferenceGraphPanel extends AbstractGraphPanel<MainWindow>
{
  /**
   * Node to heap object, for nodes made by getNodeFor. It is the one synchronized map because
   * updateLabels copies its entries under the map's lock before iterating.
   */
  private final Map<Node2, HeapItemDump> nodesByObject = Collections.synchronizedMap(new HashMap<Node2, HeapItemDump>());
  /**
   * Node to reference, only for nodes made for references that have a target; a node appears in
   * this map or in nodesByObject, not both.
   */
  private Map<Node2, ContextualPath> referencesByNode = new HashMap<Node2, ContextualPath>();
  /**
   * Reverse lookup keyed by either a HeapItemDump or a ContextualPath; it guarantees that adding
   * the same object or reference again reuses its existing node.
   */
  private Map<Object, Node2> nodesByKey = new HashMap<Object, Node2>();
  /**
   * Per-edge label and reference, used for the duplicate-edge check in addReferenceHighlighted and
   * for edge tooltips.
   */
  private Map<Edge, NodeInfo> infoByReference = new HashMap<Edge, NodeInfo>();
  /**
   * Fill of currently selected nodes; selectNodes demotes earlier selections to highlightColor,
   * and both colors count as highlighted so updateLabels does not repaint them.
   */
  private static final Color selectedColor = new Color(114, 161, 240);
  private static final Color highlightColor = new Color(195, 212, 240);
  private static final Color neutralColor = new Color(210, 210, 210);
  private static final Color referenceColor = new Color(223, 166, 148);
  private static final Color classColor = new Color(255, 228, 25);
  private static final Color instancesColor = new Color(153, 204, 102);
  private HeapGraphView view;
  private PathOptionsDialog pathFinder;
  private GraphViewMenu menu;
  /**
   * When true, updateGraph runs a layout before refreshing selection and view, then clears it.
   */
  private boolean needsRefresh = false;
  /**
   * Node to focus once the server answers a path query; set in highlightPath and cleared in every
   * branch of onPathsFound.
   */
  private Node2 pathTarget;
  /**
   * Snapshot of the current selection paired with objects and references, rebuilt on each
   * updateSelection and dropped by reset.
   */
  private List<ReferenceViewBase> nodes;

  /**
   * Gives every edge weight 1, so the shortest-path searches return the path with the fewest
   * edges.
   */
  private static final DataProvider noWeight = new Filter()
  {
    @Override
    public double getDouble(Object node)
    {
      return 1d;
    }
  };


  /**
   * Nodes and edges created later take their look from these defaults: nodes 1.5 times the default
   * width with a neutral fill, and edges with a target arrow.
   */
  public ReferenceGraphPanel(HeapGraphView view)
  {
    super(view.getSession(), 1);
    this.view = view;
    this.menu = new GraphViewMenu(this);
    setActionMenu(menu);
    setTooltipsEnabled(true);
    GraphView graph = graphCanvas.getGraph();
    NodeRealizer defaultRealizer = graph.getDefaultNodeRealizer();
    defaultRealizer.setWidth(defaultRealizer.getWidth() * 1.5);
    defaultRealizer.setFillColor(neutralColor);
    graph.getDefaultEdgeRealizer().setTargetArrow(ArrowStyle.STANDARD);
  }


  /**
   * Clears the graph together with all four lookup maps, so no stale node stays reachable through
   * a key.
   */
  public void reset()
  {
    graphCanvas.getGraph().clear();
    nodesByObject.clear();
    referencesByNode.clear();
    nodesByKey.clear();
    infoByReference.clear();
    nodes = null;
    cachedSelection = null;
  }


  public void setCompact(final boolean compact)
  {
    setCompactMode(compact);
  }


  public void addReference(ContextualPath reference, HeapItemDump rootNode)
  {
    addReferenceHighlighted(reference, rootNode, false);
  }


  /**
   * Edge goes from the reference's node (or its context object's node) to the root object's node.
   * An edge with the same target and the same label, where both labels are null or equal, counts
   * as existing and is not duplicated. For example, adding a field reference labelled "next" twice
   * yields one edge. With selected, the matching or new edge is drawn red.
   */
  public void addReferenceHighlighted(ContextualPath reference, HeapItemDump rootNode,
                                      boolean selected)
  {
    if (reference == null)
      throw new IllegalArgumentException("reference must not be null");

    GraphView graph = graphCanvas.getGraph();
    Node2 rootNodeObject = getNodeFor(rootNode);
    Node2 sourceNode = getNodeForReference(reference);
    String lbl = getReferenceLabel(reference);
    boolean connectionExists = false;
    // The loop stops at the first matching edge, so only that edge is colored.
    for (EdgeCursor cursor = sourceNode.outEdges(); cursor.isValid() && !connectionExists; cursor.next())
    {
      Edge edge = cursor.edge();
      NodeInfo nodeInfo = infoByReference.get(edge);
      String curLabel = (nodeInfo != null ? nodeInfo.label : null);
      connectionExists = edge.target().equals(rootNodeObject)
              && ((lbl == null && curLabel == null) || (lbl != null && lbl.equals(curLabel)));
      if (selected && connectionExists)
      {
        graph.getEdgeRealizer(edge).setLineColor(Color.RED);
      }
    }
    if (!connectionExists)
    {
      Edge edge = graph.createEdge(sourceNode, rootNodeObject);
      infoByReference.put(edge, new NodeInfo(lbl, reference));
      if (selected)
      {
        graph.getEdgeRealizer(edge).setLineColor(Color.RED);
      }
    }
  }


  /**
   * Previously selected nodes are first demoted to highlightColor. Each requested object then gets
   * a node if it has none, is painted as selected, and has incoming and outgoing references
   * expanded where the controller reports a non-negative index. Afterwards the graph is laid out
   * and the first object is focused.
   */
  public void selectNodes(List<HeapItemDump> nodes)
  {
    GraphView graph = graphCanvas.getGraph();
    for (Node2 node : nodesByObject.keySet())
    {
      NodeRealizer realizer = graph.getNodeRealizer(node);
      Color color = realizer.getFillColor();
      if (color.equals(selectedColor))
        realizer.setFillColor(highlightColor);
    }
    GraphController controller = view.getGraphController();
    for (HeapItemDump node : nodes)
    {
      // The cast relies on every realizer in this graph being an ExpandableNodeRealizer.
      ExpandableNodeRealizer realizer = (ExpandableNodeRealizer) graph.getNodeRealizer(getNodeFor(node));
      realizer.setFillColor(selectedColor);
      int d = controller.getIncomingIndex(node);
      if (d >= 0)
      {
        realizer.setIncomingExpanded(true);
        controller.expandIncoming(node, d, 0);
      }
      int s = controller.getOutgoingIndex(node);
      if (s >= 0)
      {
        realizer.setOutgoingExpanded(true);
        controller.expandOutgoing(node, s, 0);
      }
    }
    layoutGraph();
    if (nodes.size() > 0)
    {
      focusNode(getNodeFor(nodes.get(0)));
    }
    else
    {
      // With no objects to focus, the whole graph is centered and given a 50-pixel margin; e.g.
      // bounds (10,20,200,100) become world rect (-40,-30,300,200).
      Rectangle bounds = graph.getBoundingBox();
      graphCanvas.setCenter(bounds.getCenterX(), bounds.getCenterY());
      graphCanvas.setWorldRect((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100,
              (int) bounds.getHeight() + 100);
      graphCanvas.updateView();
    }
  }


  public void addReferences(Collection<ContextualPath> references, HeapItemDump rootNode)
  {
    for (ContextualPath reference : references)
      addReference(reference, rootNode);
  }


  /**
   * Walks the tree depth first, linking each child reference to rootNode. For a child without its
   * own target, the recursion continues with the child's context object as the new root, so nested
   * references chain from object to object.
   */
  public void addReferenceTree(TreeNode2 node, HeapItemDump rootNode)
  {
    for (Iterator<TreeNode2> iter = node.childIterator(); iter.hasNext();)
    {
      TreeNode2 childNode = iter.next();
      ContextualPath childReference = (ContextualPath) childNode.getPayload();
      addReference(childReference, rootNode);
      if (!childReference.hasTarget())
        addReferenceTree(childNode, childReference.getContext());
    }
  }


  public void refresh()
  {
    layoutGraph();
    repaint();
  }


  public HeapGraphView getView()
  {
    return view;
  }


  public GraphViewMenu getMenu()
  {
    return menu;
  }


  @Override
  public void addExportProperties(List<SelectableItem> properties)
  {
    super.addExportProperties(properties);
    view.getDisplaySupport().addExportProperties(properties);
  }


  @Override
  public void exportCsv(PrintWriter writer, File parentDirObjectCSV)
  {
    super.exportCsv(writer, parentDirObjectCSV);
    view.getDisplaySupport().exportCsv(writer, parentDirObjectCSV);
  }


  /**
   * A selected node that is a reference node rather than a heap object has a null item, which
   * marks the selection as unresolved. That blocks path finding, which needs two heap objects.
   */
  @Override
  protected void updateSelection(boolean force)
  {
    Node2 currentNode = getSelectedNode();
    boolean haveUnresolvedReference = false;
    Collection<Node2> items = getSelectedNodes();
    nodes = new ArrayList<ReferenceViewBase>(items.size());
    for (Iterator<Node2> iter = items.iterator(); iter.hasNext();)
    {
      Node2 node = iter.next();
      HeapItemDump nodeItem = nodesByObject.get(node);
      nodes.add(new ReferenceViewBase(nodeItem, referencesByNode.get(node)));
      if (nodeItem == null)
        haveUnresolvedReference = true;
    }
    view.getGraphController().setSelectedItems(nodes);

    // currentNode may be null; the lookup then yields null and the object actions are disabled.
    HeapItemDump nodeItem = nodesByObject.get(currentNode);
    boolean hasItem = nodeItem != null && !isBusy();
    view.getIncomingReferencesAction().setEnabled(hasItem);
    view.getPathToRootAction().setEnabled(hasItem);
    // Outgoing references are offered only for class instances, object arrays and concrete
    // classes.
    view.getOutgoingReferencesAction().setEnabled(hasItem && (nodeItem.getType() == TypeTag.INSTANCE_OF_CLASS
            || nodeItem.getType() == TypeTag.OBJECT_ARRAY || nodeItem.getType() == TypeTag.CONCRETE_CLASS));
    view.getRemoveSelectedAction().setEnabled(currentNode != null && !isBusy());
    view.getRemoveOthersAction().setEnabled(currentNode != null && !isBusy());
    view.getUseSelectedAction().setEnabled(hasItem);
    // Find path needs exactly two selected nodes, both heap objects.
    view.getFindPathAction().setEnabled(hasItem && !haveUnresolvedReference && items.size() == 2);
  }
  
  
  @Override
  protected String getViewTitle()
  {
    return "Heap walker - Reference Graph";
  }


  @Override
  protected String getEdgeToolTip(HitInfo item)
  {
    NodeInfo nodeInfo = infoByReference.get(item.getHitEdge());
    return nodeInfo != null ? nodeInfo.label : null;
  }


  /**
   * A node with no out-edges refers to nothing shown yet, so a double click fetches its outgoing
   * references; otherwise it fetches its incoming ones. Either action is invoked directly with a
   * synthetic event, and only if enabled.
   */
  @Override
  protected void handleDoubleClick()
  {
    Node2 node = getSelectedNode();
    if (node == null || isBusy())
      return;
    if (node.outDegree() == 0)
    {
      if (view.getOutgoingReferencesAction().isEnabled())
        view.getOutgoingReferencesAction().actionPerformed(new ActionEvent(this, 0, null));
    }
    else
    {
      if (view.getIncomingReferencesAction().isEnabled())
        view.getIncomingReferencesAction().actionPerformed(new ActionEvent(this, 0, null));
    }
  }


  /**
   * Node actions (expand toggles, use item) apply only when the preview node is a heap object.
   * Removal and path actions work on the whole selected set.
   */
  @Override
  protected void performGraphAction(Node2 previewNode, final LinkedHashSet<Node2> nodes, Action action)
  {
    if (isBusy())
      return;
    HeapItemDump nodeItem = nodesByObject.get(previewNode);
    if (nodeItem != null)
    {
      if (action instanceof ToggleBase)
        applyNodeAction(previewNode, (ToggleBase) action, nodeItem);
      else if (action instanceof InstallableGraphAction)
        view.getGraphController().useItem(nodeItem);
    }
    if (action instanceof RemoveItemAction)
    {
      for (Iterator<Node2> iter = nodes.iterator(); iter.hasNext();)
      {
        Node2 node = iter.next();
        removeGraphNode(node);
      }
    }
    else if (action instanceof RemoveUnconnectedItemsAction)
      removeUnconnectedNodes(nodes);
    else if (action instanceof RemoveAllButSelectedAction)
      removeAllExcept(nodes);
    else if (action instanceof FindPathAction)
    {
      // Path highlighting is posted to the event queue so it runs after the current event, because
      // it may open a modal options dialog and send a request.
      EventQueue.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          highlightPath(nodes);
        }
      });
    }
  }


  /**
   * The node's key is its reference if it is a reference node, otherwise its heap object. Removing
   * that key from nodesByKey makes a later add create a fresh node. Edges are removed before the
   * node so the neighbors' expanded flags are reset.
   */
  @Override
  protected void removeGraphNode(Node2 node)
  {
    Object cacheKey = referencesByNode.remove(node);
    if (cacheKey == null)
      cacheKey = nodesByObject.remove(node);
    nodesByKey.remove(cacheKey);
    unselectReferences(node.edges());
    graphCanvas.getGraph().removeNode(node);
  }


  /**
   * For each edge, the source is marked as not outgoing-expanded and the target as not
   * incoming-expanded, so their expanders offer the fetch again after the edge is gone.
   */
  private void unselectReferences(EdgeCursor cursor)
  {
    GraphView graph = graphCanvas.getGraph();
    while (cursor.isValid())
    {
      Edge edge = cursor.edge();

      NodeRealizer neighbor = graph.getNodeRealizer(edge.source());
      ExpandableNodeRealizer source = (ExpandableNodeRealizer) neighbor;
      source.setOutgoingExpanded(false);

      neighbor = graph.getNodeRealizer(edge.target());
      ExpandableNodeRealizer target = (ExpandableNodeRealizer) neighbor;
      target.setIncomingExpanded(false);

      graph.removeEdge(edge);
      cursor.next();
    }
  }


  /**
   * Incoming is handled before outgoing. A negative index returns at once, which skips the
   * outgoing step and the relayout as well.
   */
  private void applyNodeAction(Node2 previewNode, ToggleBase action, HeapItemDump nodeItem)
  {
    NodeRealizer preview = graphCanvas.getGraph().getNodeRealizer(previewNode);
    ExpandableNodeRealizer realizer = (ExpandableNodeRealizer) preview;
    GraphController controller = view.getGraphController();
    if (action.isIncoming())
    {
      int d = controller.getIncomingIndex(nodeItem);
      if (d < 0)
        return;
      realizer.setIncomingExpanded(true);
      controller.expandIncoming(nodeItem, d, 0);
    }
    if (action.isOutgoing())
    {
      int s = controller.getOutgoingIndex(nodeItem);
      if (s < 0)
        return;
      realizer.setOutgoingExpanded(true);
      controller.expandOutgoing(nodeItem, s, 0);
    }
    layoutGraph();
    updateGraph();
  }


  /**
   * A reference with a target gets its own node, keyed by the reference, colored by kind and
   * marked as expanded both ways. A reference without a target is represented by its context
   * object's node.
   */
  private Node2 getNodeForReference(ContextualPath reference)
  {
    if (reference.hasTarget())
    {
      Node2 sourceNode = nodesByKey.get(reference);
      if (sourceNode == null)
      {
        GraphView graph = graphCanvas.getGraph();
        sourceNode = graph.createNode(0, 0, getReferenceText(reference));
        referencesByNode.put(sourceNode, reference);
        nodesByKey.put(reference, sourceNode);
        ExpandableNodeRealizer source = (ExpandableNodeRealizer) graph.getNodeRealizer(sourceNode);
        if (reference.isInstancesKind())
          source.setFillColor(instancesColor);
        else
          source.setFillColor(referenceColor);
        adjustRealizer(source);
        source.setIncomingExpanded(true);
        source.setOutgoingExpanded(true);
      }
      return sourceNode;
    }
    else
    {
      Node2 contextNode = getNodeFor(reference.getContext());
      return contextNode;
    }
  }


  private String getReferenceText(ContextualPath reference)
  {
    @SuppressWarnings("synthetic-access")
    SessionViewPanel owner = ((MainWindow) getSession().getMainWindow()).getSessionPanel();
    return reference.describe(owner.getNameResolver(), owner.getThreadsById()).getText();
  }


  /**
   * With a target, the label equals the node text. Otherwise it is the context object's name for
   * the reference, or null when there is no context. A null label only matches another null label
   * in the duplicate check.
   */
  private String getReferenceLabel(ContextualPath reference)
  {
    if (reference.hasTarget())
    {
      @SuppressWarnings("synthetic-access")
      SessionViewPanel owner = ((MainWindow) getSession().getMainWindow()).getSessionPanel();
      return reference.describe(owner.getNameResolver(), owner.getThreadsById()).getText();
    }
    HeapItemDump referencingObject = reference.getContext();
    if (referencingObject != null)
      return referencingObject.getRefName(reference);
    return null;
  }


  /**
   * New object nodes start with an empty label; updateLabels fills it during the next layoutGraph.
   * Non-leaf objects are marked as outgoing-expanded.
   */
  private Node2 getNodeFor(HeapItemDump node)
  {
    Node2 nodeObject = nodesByKey.get(node);
    if (nodeObject == null)
    {
      GraphView graph = graphCanvas.getGraph();
      nodeObject = graph.createNode(0, 0, "");
      nodesByObject.put(nodeObject, node);
      nodesByKey.put(node, nodeObject);
      ExpandableNodeRealizer nodeRealizer = (ExpandableNodeRealizer) graph.getNodeRealizer(nodeObject);
      adjustRealizer(nodeRealizer);
      if (!node.isLeaf())
        nodeRealizer.setOutgoingExpanded(true);
    }
    return nodeObject;
  }


  /**
   * The selection and view update runs directly on the event dispatch thread and is posted to it
   * from any other thread.
   */
  public void updateGraph()
  {
    if (needsRefresh)
    {
      layoutGraph();
      needsRefresh = false;
    }
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        updateSelection(false);
        graphCanvas.updateView();
      }
    };
    if (SwingUtilities.isEventDispatchThread())
      runnable.run();
    else
      SwingUtilities.invokeLater(runnable);
  }


  /**
   * Entries are copied under the map's lock because iterating a synchronized map needs manual
   * locking; the loop then runs without holding it.
   */
  private void updateLabels()
  {
    List<Map.Entry<Node2, HeapItemDump>> nodeEntries = new ArrayList<Map.Entry<Node2, HeapItemDump>>();
    synchronized (nodesByObject)
    {
      nodeEntries.addAll(nodesByObject.entrySet());
    }
    for (Iterator<Map.Entry<Node2, HeapItemDump>> iter = nodeEntries.iterator(); iter.hasNext();)
    {
      Map.Entry<Node2, HeapItemDump> item = iter.next();
      Node2 nodeObject = (Node2) item.getKey();
      NodeRealizer nodeRealizer = graphCanvas.getGraph().getNodeRealizer(nodeObject);
      Label nodeLabel = nodeRealizer.getLabel();
      boolean hasColor = isHighlighted(nodeRealizer);
      HeapItemDump nodeItem = (HeapItemDump) item.getValue();
      String lbl;
      // Class nodes are labelled "class <name>" and turned yellow unless they carry a selection
      // color.
      if (nodeItem instanceof ClassInfo)
      {
        ClassInfo classInfo = (ClassInfo) nodeItem;
        lbl = "class " + classInfo.getClassDesc().getClassName();
        if (!hasColor)
          nodeRealizer.setFillColor(classColor);
      }
      else
      {
        @SuppressWarnings("synthetic-access")
        SessionViewPanel owner = ((MainWindow) getSession().getMainWindow()).getSessionPanel();
        lbl = nodeItem.getName(owner.getNameResolver());
      }
      // Strings show name and optional object id on the first line and the value on the second.
      // Values over 70 characters are cut, e.g. a 100-character value becomes its first 70
      // characters plus "...".
      if (nodeItem.isStringInstance())
      {
        String value = view.getSession().getStringValue(nodeItem);
        if (view.getGraphController().isShowObjectIds())
          lbl += " " + view.getDisplaySupport().getObjectIdText(nodeItem);
        if (value != null && value.length() > 70)
          value = value.substring(0, 70) + "...";
        lbl += "\n" + value;
      }
      else if (view.getGraphController().isShowObjectIds())
        lbl += "\n" + view.getDisplaySupport().getObjectIdText(nodeItem);
      nodeLabel.setText(lbl);
      adjustRealizer(nodeRealizer);
    }
  }


  private boolean isHighlighted(NodeRealizer nodeRealizer)
  {
    return nodeRealizer.getFillColor().equals(selectedColor) || nodeRealizer.getFillColor().equals(highlightColor);
  }


  /**
   * Labels are refreshed before the layout so it runs on current text. A failing layout leaves the
   * old positions.
   */
  public void layoutGraph()
  {
    updateLabels();
    try
    {
      performLayout();
    }
    catch (RuntimeException e)
    {
      // a failed layout is ignored, the graph keeps its current layout
    }
    SwingLafUtils.runLater(new Runnable()
    {
      @Override
      public void run()
      {
        // After the queued layout, the world rect is zeroed, the content is fitted, and the rect
        // is widened by 50 pixels on each side, as in selectNodes.
        graphCanvas.setWorldRect(0, 0, 0, 0);
        graphCanvas.fitContent();
        Rectangle bounds = graphCanvas.getContentBounds();
        graphCanvas.setWorldRect((int) bounds.getX() - 50, (int) bounds.getY() - 50, (int) bounds.getWidth() + 100,
                (int) bounds.getHeight() + 100);
      }
    });
  }


  /**
   * An object node yields its class. A reference node of class kind yields the class found by its
   * id. Anything else, including no selection, yields null.
   */
  public CallNodeData getSelectedClass()
  {
    CallNodeData selectedClass = null;
    Node2 node = getSelectedNode();
    HeapItemDump nodeItem = (HeapItemDump) nodesByObject.get(node);
    if (nodeItem != null)
    {
      selectedClass = nodeItem.getClassDesc();
    }
    else
    {
      ContextualPath selectedReference = (ContextualPath) referencesByNode.get(node);
      if (selectedReference != null && selectedReference.getKind().isClass())
      {
        @SuppressWarnings("synthetic-access")
        SessionViewPanel owner = ((MainWindow) getSession().getMainWindow()).getSessionPanel();
        selectedClass = owner.findClass(selectedReference.getId());
      }
    }
    return selectedClass;
  }


  /**
   * All edges first go back to black, which clears any earlier red path. A path is then sought
   * only between exactly two heap-object nodes.
   */
  public void highlightPath(LinkedHashSet<Node2> nodes)
  {
    GraphView graph = graphCanvas.getGraph();

    EdgeCursor oldPath = graph.getEdgeList().edges();
    while (oldPath.isValid())
    {
      Edge edge = oldPath.edge();
      graph.getEdgeRealizer(edge).setLineColor(Color.BLACK);
      oldPath.next();
    }

    if (nodes.size() != 2)
      return;

    Iterator<Node2> selectIter = nodes.iterator();
    Node2 node1 = (Node2) selectIter.next();
    Node2 node2 = (Node2) selectIter.next();

    HeapItemDump item1 = (HeapItemDump) nodesByObject.get(node1);
    HeapItemDump item2 = (HeapItemDump) nodesByObject.get(node2);
    if (item1 == null || item2 == null)
      return;

    // Look for a path among the nodes that are already in the graph first
    EdgeList path = ShortestPaths.findPath(graph, node1, node2, true, noWeight);
    if (path.size() == 0)
      path = ShortestPaths.findPath(graph, node2, node1, true, noWeight);
    if (path.size() == 0)
      path = ShortestPaths.findPath(graph, node2, node1, false, noWeight);

    // With no path in the graph, the options dialog is created once and reused. Unless it is
    // canceled, a path query with its limits and reference-kind flags goes to the session, and
    // node2 is kept for focusing when the answer arrives.
    if (path.size() == 0)
    {
      if (pathFinder == null)
        pathFinder = new PathOptionsDialog(view.getMainWindow());

      pathFinder.showDialog(true);
      if (pathFinder.isCanceled())
        return;
      pathTarget = node2;
      ObjectQuery query = new ObjectQuery(item1.getObjectId(), item2.getObjectId(),
              pathFinder.getMaxPaths(), pathFinder.isIncludeWeak(), pathFinder.isIncludeSoft(),
              pathFinder.isIncludePhantom(), pathFinder.isIncludeFinalizer());
      view.getSession().sendRequest(query);
    }
    else
    {
      EdgeCursor ec = path.edges();
      while (ec.isValid())
      {
        Edge edge = ec.edge();
        graph.getEdgeRealizer(edge).setLineColor(Color.RED);
        ec.next();
      }
    }
  }


  /**
   * An out-of-memory result or a null list shows a hint or message and clears pathTarget.
   * Otherwise each reference is added as a red edge to its parent, the graph is relaid out, and
   * pathTarget is focused on the event thread. An empty list takes this last branch and adds
   * nothing.
   */
  public void onPathsFound(ObjectSetMessage response)
  {
    List<ContextualPath> pathRefs = response.getReferences();
    if (response.isOutOfMemory())
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          GuiHelper.showOutOfMemoryHint();
        }
      });
      pathTarget = null;
    }
    else if (pathRefs == null)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          GuiHelper.showMessage(getView().getSession().getParentComponent(),
                  "No path was found between the selected items.",
                  javax.swing.JOptionPane.INFORMATION_MESSAGE);
        }
      });
      pathTarget = null;
    }
    else
    {
      for (Iterator<ContextualPath> iter = pathRefs.iterator(); iter.hasNext();)
      {
        // The cast relies on every reference in the response being a NodeWithParent.
        NodeWithParent reference = (NodeWithParent) iter.next();
        addReferenceHighlighted(reference, reference.getParent(), true);
      }
      layoutGraph();
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          updateSelection(false);
          focusNode(pathTarget);
          pathTarget = null;
        }
      });
    }
  }


  /**
   * Per-edge data: the label compared in duplicate checks and shown as tooltip, plus the reference
   * the edge was made for.
   */
  private static class NodeInfo
  {
    String label;
    ContextualPath reference;


    private NodeInfo(String label, ContextualPath reference)
    {
      this.label = label;
      this.reference = reference;
    }
  }
}
