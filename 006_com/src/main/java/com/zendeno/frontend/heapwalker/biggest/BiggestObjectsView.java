/*
 * Shows the heap walker's biggest objects two ways on one panel: as a sortable reference tree and
 * as a tree map, with the view mode choosing the card, the JTree and the model path. Expanding a
 * tree node swaps its placeholder child for loaded children. The summary set through setSummary
 * and the entries stored through rememberParent become one node per summary object under rootNode,
 * plus a CutoffNode when some instances were collapsed. Before the tree map is drawn, nodes up to
 * 25 levels deep are expanded, under a progress dialog when any still hold placeholders. Leaving
 * the tree map for the tree carries the selection over through pendingSelection, matched object by
 * object from the root.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.zendeno.session.view.ReferencesView;
import com.zendeno.session.view.ThroughputView;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.comm.response.DominatedResponse;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.tree.SortableTreeTable;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferenceNode;
import com.zendeno.frontend.heapwalker.references3.PlaceholderNode;
import com.zendeno.frontend.heapwalker.references3.ReferenceBase;
import com.zendeno.frontend.heapwalker.references3.ReferenceNode;
import com.zendeno.frontend.heapwalker.references3.TreeNodeBase;
import com.zendeno.frontend.tree.objects.AbstractObjectRoot;
import com.zendeno.frontend.tree.objects.ModelHolderPanel;
import com.zendeno.frontend.tree.objects.NodeComparator;
import com.zendeno.frontend.tree.objects.ObjectNode;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class BiggestObjectsView extends ObjectTreePanel {
  private static final String TREE_MAP_CARD = "treeMap";
  /**
   * Latest dominated-objects result. collectRetainedIds and addCutoffNode read it, so it must be
   * set before an expansion builds children.
   */
  private DominatedResponse summary;

  /**
   * Tree map panel. It is built in createCards and left package-visible because TreeMapUpdater
   * reads it directly.
   */
  TreeViewPanel treePanel;
  /**
   * Node currently being expanded; addNodes attaches every loaded child here.
   */
  private DefaultMutableTreeNode rootNode;

  /**
   * Maps a HeapItemDump to the ReferenceEntry that leads to it. It is cleared at each expansion,
   * and addNode removes each entry as it uses it.
   */
  private Map pendingParents = new HashMap();
  private TreePath pendingSelection;
  /**
   * Volatile so that a cancel recorded by computeTreeMap is seen by expandToDepth inside the
   * calculation, whichever thread runs it.
   */
  private volatile boolean aborted;

  public BiggestObjectsView(com.zendeno.frontend.heapwalker2.BiggestObjectsView owner) {
    super(owner);
    this.setPanelName("Heap walker - Biggest objects");
  }

  protected ObjectTreeModel createTreeModel() {
    return new ObjectTreeModel(this, false);
  }

  protected BiggestObjectsTreeModel createTreeMapModel() {
    return new BiggestObjectsTreeModel(this);
  }

  /**
   * Reads super.getOwner, because getOwner below is overridden to call this method and would
   * otherwise recurse.
   */
  public com.zendeno.frontend.heapwalker2.BiggestObjectsView getHeapWalker() {
    return (com.zendeno.frontend.heapwalker2.BiggestObjectsView) super.getOwner();
  }

  @Override
  public void onRefresh() {
    com.zendeno.frontend.heapwalker2.BiggestObjectsView heapWalker = getHeapWalker();
    heapWalker.resetWait(true);
  }

  /**
   * Collects the ids of the summary objects for requestFiltered; an id listed twice counts once.
   * Needs summary to be non-null.
   */
  private Set collectRetainedIds() {
    List list = summary.getObjects();
    Set result = new HashSet(list.size());
    Iterator iterator = list.iterator();
    while (iterator.hasNext()) {
      HeapItemDump itemDump = (HeapItemDump) iterator.next();
      result.add(itemDump.getId());
    }
    return result;
  }

  @Override
  public TreeCellRenderer createCellRenderer() {
    return new PercentColumnModel(getHeapWalkerView(), this.getDataModel());
  }

  @Override
  protected TreeViewModeComboBox getViewModeSource() {
    com.zendeno.frontend.heapwalker2.BiggestObjectsView heapWalker = this.getHeapWalker();
    return heapWalker.getSelector();
  }

  @Override
  public String getTitle() {
    return "Biggest Objects";
  }

  @Override
  protected int getLabelWidth() {
    return 250;
  }

  @Override
  protected int getValueWidth() {
    return 250;
  }

  public ReferencesView getSettings2() {
    FrontendFrame frame = (FrontendFrame) this.getSession();
    return frame.getSession2().getReferencesView();
  }

  @Override
  protected ReferenceType getRowProvider() {
    return ReferenceType.OUTGOING;
  }

  /**
   * Returns true only when the node held a placeholder; that placeholder is dropped and replaced
   * by freshly loaded children. A null dump leaves the node empty. The busy cursor is shown only
   * for user-triggered expansions (newNode true); expandToDepth and resolvePath pass false.
   */
  @Override
  protected boolean expandNode(ReferenceBase referenceNode, boolean newNode, TreeExpansionEvent e) throws ExpandVetoException {
    boolean expandable = referenceNode.hasPlaceholderChild();
    if (expandable) {
      referenceNode.removeAllChildren();
      HeapItemDump dump = referenceNode.getObject();
      if (dump != null) {
        try {
          if (newNode) {
            setBusyCursor();
          }
          // Points addNodes at this node and drops entries left over from an earlier expansion
          // before loading.
          rootNode = referenceNode;
          pendingParents.clear();
          loadBiggestObjects(dump);
        } finally {
          if (newNode) {
            clearCursor();
          }
        }
      }
    }
    return expandable;
  }

  /**
   * A second entry for the same dump replaces the first.
   */
  public void rememberParent(ReferenceEntry info, HeapItemDump parent) {
    pendingParents.put(parent, info);
  }

  public void setSummary(DominatedResponse summary) {
    this.summary = summary;
  }

  /**
   * Adds the summary objects under rootNode, then one CutoffNode only when collapsedCount is
   * positive. The label uses {value:bold} markup: with 12 collapsed instances it starts "Another
   * {12:bold} instances".
   */
  private void addCutoffNode() {
    DefaultMutableTreeNode parentNode = addNodes(summary.getObjects());
    if (summary.getCollapsedCount() > 0) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Another {");
      buffer.append(summary.getCollapsedCount());
      buffer.append(":bold} instances with a total retained size of {");
      ValueFormatter.appendValue(buffer, summary.getCollapsedSize(), CallTree.SIZE, MemoryUnit.AUTOMATIC);
      buffer.append(":bold} and a maximum single retained size of {");
      ValueFormatter.appendValue(buffer, summary.getMaxCollapsedSize(), CallTree.SIZE, MemoryUnit.AUTOMATIC);
      buffer.append(":bold}");
      CutoffNode cutoffNode = new CutoffNode(buffer.toString(), summary.getCollapsedCount(), summary.getCollapsedSize(), summary.getMaxCollapsedSize());
      parentNode.add(cutoffNode);
    }
  }

  /**
   * Adds dumps in list order and returns rootNode, so the cutoff node becomes their sibling.
   */
  private DefaultMutableTreeNode addNodes(List dump) {
    DefaultMutableTreeNode parentNode = rootNode;
    Iterator iterator = dump.iterator();
    while (iterator.hasNext()) {
      HeapItemDump node = (HeapItemDump) iterator.next();
      addNode(parentNode, node);
    }
    return parentNode;
  }

  private void addNode(DefaultMutableTreeNode parentNode, HeapItemDump dump) {
    // Uses remove rather than get, so each remembered entry serves one node. A dump with no entry
    // gets a ReferenceEntry built from null, UNKNOWN and 0.
    ReferenceEntry pendingInfo = (ReferenceEntry) pendingParents.remove(dump);
    if (pendingInfo == null) {
      pendingInfo = new ReferenceEntry(null, ReferenceKind.UNKNOWN, 0);
    }
    // Only TREE mode builds sorted reference nodes; the other modes append ObjectTreeNode children
    // in list order.
    if (getViewMode() == TreeViewMode.TREE) {
      addTreeNode(pendingInfo, dump, parentNode);
    } else {
      addPlainNode(dump, parentNode);
    }
  }

  private void addTreeNode(ReferenceEntry info, HeapItemDump dump, DefaultMutableTreeNode parentNode) {
    ReferenceNode node = new OutgoingReferenceNode(dump, info, getHeapWalker());
    // Marked: loaded along a path, as ReferenceTreePanel.insertReference marks such nodes.
    node.setMarked(true);
    clearPlaceholder(parentNode);
    // keep the children sorted: insert before the first sibling that compares greater
    int index = 0;
    while (index < parentNode.getChildCount()) {
      ReferenceNode sibling = (ReferenceNode) parentNode.getChildAt(index);
      int comparison = node.compareTo(sibling);
      if (comparison < 0) {
        break;
      }
      ++index;
    }
    // Ties move past equal siblings, so equal nodes keep arrival order. If no sibling is greater,
    // index equals the child count and the node is appended.
    parentNode.insert(node, index);
  }

  private void addPlainNode(HeapItemDump dump, DefaultMutableTreeNode parentNode) {
    clearPlaceholder(parentNode);
    // The child reuses its parent's model, so the parent here must be an ObjectTreeNode.
    ObjectTreeNode node = new ObjectTreeNode(dump, ((ObjectTreeNode) parentNode).getModel());
    parentNode.add(node);
  }

  private void clearPlaceholder(DefaultMutableTreeNode node) {
    // Only a lone PlaceholderNode child is removed, so later calls leave real children already
    // added in place.
    boolean placeholder = node.getChildCount() == 1 && node.getChildAt(0) instanceof PlaceholderNode;
    if (placeholder) {
      node.removeAllChildren();
    }
  }

  @Override
  public void reload() {
    super.reload();
    // The tree map gets a fresh model, its root becomes the current root and the drill history is
    // cleared. Old drill levels would otherwise point into the replaced model.
    treePanel.getTree().setModel(new ObjectTreeModel(this, true));
    treePanel.setCurrentRoot((TreeMapNode) treePanel.getTree().getModel().getRoot());
    treePanel.clearDrillStack();
  }

  @Override
  protected void createCards() {
    super.createCards();
    // Must run before layoutPanel, which puts this.treePanel into the tree map card.
    treePanel = new ObjectTreeTabPanel(this, new ObjectTreeModel(this, true));
  }

  @Override
  protected void layoutPanel() {
    super.layoutPanel();
    // This local wrapper holds the tree map field with a HeapPercentFooter below it, then goes
    // through the sidebar wrapper into TREE_MAP_CARD.
    JPanel treePanel = new JPanel(new BorderLayout());
    treePanel.setBackground(Color.WHITE);
    treePanel.add(this.treePanel, BorderLayout.CENTER);
    treePanel.add(new HeapPercentFooter(this.getTreeViewPanel().getTreeHandler()), BorderLayout.SOUTH);
    JPanel panel = wrapWithSidebar(treePanel);
    this.addCard(panel, TREE_MAP_CARD);
  }

  @Override
  public com.welneria.framework.gui.treemap.TreeMapComponent getTreeMap() {
    return treePanel;
  }

  @Override
  protected void onLayoutDone() {
    super.onLayoutDone();
    treePanel.getTree().addTreeSelectionListener(new SelectionRefreshListener(this));
  }

  @Override
  public void updateSelection() {
    super.updateSelection();
    treePanel.updateActionStates();
  }

  @Override
  public void initTreeMap() {
    super.initTreeMap();
    com.zendeno.frontend.heapwalker2.BiggestObjectsView heapWalker = this.getHeapWalker();
    heapWalker.refresh();
    // "enabled" is the card shown for the other modes. The toggle is enabled only in TREE mode,
    // through resolveEnabled.
    this.setCurrentCard(this.getViewMode() == TreeViewMode.TREE_MAP ? TREE_MAP_CARD : "enabled");
    this.getToggleAction().setEnabled(resolveEnabled(true));
    revalidate();
  }

  @Override
  protected boolean resolveEnabled(boolean forcePackageSetting) {
    // The argument is ignored; only TREE mode answers true.
    return getViewMode() == TreeViewMode.TREE;
  }

  /**
   * Prepares and shows the tree map for a node, but only with grouping enabled. If nothing within
   * 25 levels still needs loading, the map is drawn at once. Otherwise TreeMapCalculation loads
   * under a cancellable progress dialog and then runs the same updater.
   */
  private void computeTreeMap(ObjectNode node) {
    if (!this.isGroupingEnabled()) {
      return;
    }
    // Reset here so a cancel from an earlier run does not stop this one.
    aborted = false;
    TreeMapUpdater updater = new TreeMapUpdater(this, node);
    // Dry run: with safeExpansion true nothing is loaded. It only reports whether some node within
    // 25 levels still has a placeholder.
    boolean calculateNeeded = this.expandToDepth(node, 25, true);
    if (!calculateNeeded) {
      // Nothing to load, so the map is drawn on the event thread straight away.
      SwingUtilities.invokeLater(updater);
    } else {
      TreeMapCalculation calculation = new TreeMapCalculation(this, node, updater);
      JFrame frame = this.getSession().getWindowHandle();
      ProgressDialog dialog = new ProgressDialog(frame, "Please wait", false, "Calculating data for tree map ...", null, true, null, calculation);
      dialog.setVisible(true);
      dialog.dispose();
      // Setting aborted makes expandToDepth return false at its next check.
      if (dialog.isCancelled()) {
        aborted = true;
      }
    }
  }

  /**
   * Walks the subtree and returns true if any visited node needs loading (safe mode) or was
   * expanded (otherwise). Starting at 25, each level passes one less, so 26 levels are visited:
   * nodes reached with 0 are checked, but their children are not. Only ObjectNode children are
   * followed.
   */
  boolean expandToDepth(ObjectNode node, int remainingDepth, boolean safeExpansion) {
    if (aborted) {
      return false;
    }
    boolean updated = false;
    try {
      if (safeExpansion) {
        if (node.hasPlaceholderChild()) {
          updated = true;
        }
      } else {
        updated = this.expandNode(node, false, null);
      }
    } catch (ExpandVetoException e) {
      e.printStackTrace();
    }
    if (remainingDepth > 0 && node.getChildCount() > 0) {
      Enumeration children = node.children();
      while (children.hasMoreElements()) {
        if (aborted) {
          return false;
        }
        Object child = children.nextElement();
        if (child instanceof ObjectNode) {
          updated |= expandToDepth((ObjectNode) child, remainingDepth - 1, safeExpansion);
        }
      }
    }
    return updated;
  }

  @Override
  protected JTree getTree() {
    // In tree map mode, callers of getTree get the tree map's tree instead of the superclass tree.
    if (getViewMode() == TreeViewMode.TREE_MAP) {
      return treePanel.getTree();
    }
    return super.getTree();
  }

  @Override
  public TreeViewPanel getTreeViewPanel() {
    return treePanel;
  }

  /**
   * In tree map mode the map is recomputed from the drilled-into root, or from the model root if
   * none is set. A root without children is skipped. Other modes use the superclass handling.
   */
  @Override
  protected void applyModel(DefaultTreeModel model) {
    if (getViewMode() == TreeViewMode.TREE_MAP) {
      ObjectNode rootNode = (ObjectNode) treePanel.getCurrentRoot();
      if (rootNode == null) {
        rootNode = (ObjectNode) model.getRoot();
      }
      if (rootNode.getChildCount() > 0) {
        computeTreeMap(rootNode);
      }
    } else {
      super.applyModel(model);
    }
  }

  @Override
  public void saveState(ModelHolderPanel session) {
    super.saveState(session);
    // Stores the tree map drill stack beside the superclass state so restoreState can hand it back
    // to the panel.
    session.setHistory(treePanel.getDrillStack());
    // The tree map root shown by the panel.
    session.setContext(treePanel.getRoot());
  }

  @Override
  public void restoreState(ModelHolderPanel session) {
    // Selects the saved view mode before the superclass restores its state, then syncs the tree
    // map panel. Action states are refreshed only when the saved mode is the tree map.
    this.getViewModeSource().setSelectedMode(session.getModel());
    super.restoreState(session);
    session.syncView(treePanel);
    if (session.getModel() == TreeViewMode.TREE_MAP) {
      updateSelection();
    }
  }

  @Override
  public void onViewShown() {
    // Records the tree map's selected node and switches to TREE; onModelChanged then selects the
    // same objects in the tree.
    pendingSelection = new TreePath(treePanel.getSelectedNode().getPath());
    this.getViewModeSource().setSelectedMode(TreeViewMode.TREE);
  }

  @Override
  public void onModelChanged() {
    if (pendingSelection != null) {
      try {
        this.selectPath(pendingSelection);
      } finally {
        // Cleared in finally, so a pending path is tried at most once, even if selecting throws.
        pendingSelection = null;
      }
    }
  }

  /**
   * First tries to match the path using only loaded nodes. If some node on the way still has a
   * placeholder, TreePathResolver repeats the match under a progress dialog, expanding as it goes.
   * Does nothing without grouping.
   */
  private void selectPath(TreePath path) {
    if (!isGroupingEnabled()) {
      return;
    }
    SortableTreeTable tree = this.getTree2();
    TreePath resolvedPath = resolvePath(path, true);
    if (resolvedPath != null) {
      tree.setSelectionPath(resolvedPath);
      tree.scrollPathToVisible(resolvedPath);
    } else {
      TreePathResolver pathRunnable = new TreePathResolver(this, path, tree);
      JFrame frame = this.getSession().getWindowHandle();
      ProgressDialog dialog = new ProgressDialog(frame, "Please wait", false, "Calculating data for tree ...", null, true, null, pathRunnable);
      dialog.setVisible(true);
      dialog.dispose();
    }
  }

  /**
   * Maps a path from another tree onto this tree by matching objects level by level, starting at
   * this tree's root. With calculateCachedOnly true it gives up with null at the first placeholder
   * instead of expanding. The walk stops when the path runs out, no child matches or the current
   * node is not a ReferenceBase.
   */
  TreePath resolvePath(TreePath path, boolean calculateCachedOnly) {
    Object[] componentArray = path.getPath();
    Stack pathStack = new Stack();
    // Skips the root (index 0) and pushes from the end, so pop returns the path top-down: for
    // [root, A, B], B goes in first and A comes out first.
    for (int index = componentArray.length - 1; index >= 1; --index) {
      pathStack.add((TreeMapNode) componentArray[index]);
    }
    TreeMapNode selectionItem;
    for (selectionItem = (TreeMapNode) this.getTree2().getModel().getRoot(); selectionItem != null; ) {
      if (selectionItem instanceof ReferenceBase) {
        if (!pathStack.isEmpty()) {
          TreeMapNode item = (TreeMapNode) pathStack.pop();
          HeapItemDump dump = (item instanceof ObjectNode) ? ((ObjectNode) item).getObject() : null;
          selectionItem = findChild((ReferenceBase) selectionItem, dump);
          // Expanding here loads the children that the next pop will search.
          if (selectionItem instanceof ReferenceBase && ((ReferenceBase) selectionItem).hasPlaceholderChild()) {
            if (calculateCachedOnly) {
              return null;
            }
            try {
              this.expandNode((ReferenceBase) selectionItem, false, null);
            } catch (ExpandVetoException e) {
              e.printStackTrace();
            }
          }
          continue;
        }
      }
      break;
    }
    // A null result or the root itself gives null, so a caller never selects just the root.
    return selectionItem != null && selectionItem.getParent() != null ? new TreePath(selectionItem.getPath()) : null;
  }

  /**
   * A path item that is not an ObjectNode (dump null) matches the first TreeNodeBase child, such
   * as a CutoffNode. Otherwise it matches the first ReferenceBase child whose object equals the
   * dump. Returns null when nothing matches.
   */
  private TreeMapNode findChild(ReferenceBase parent, HeapItemDump dump) {
    int childCount = parent.getChildCount();
    for (int index = 0; index < childCount; ++index) {
      TreeMapNode child = (TreeMapNode) parent.getChildAt(index);
      if (dump == null && child instanceof TreeNodeBase) {
        return child;
      }
      if (child instanceof ReferenceBase) {
        ReferenceBase referenceBase = (ReferenceBase) child;
        if (referenceBase.getObject().equals(dump)) {
          return referenceBase;
        }
      }
    }
    return null;
  }

  /**
   * Asks the model for the path to this dump. In TREE mode, when the summary lists objects, it
   * also requests the filtered outgoing references for their ids. Then addCutoffNode builds the
   * children under rootNode.
   */
  private void loadBiggestObjects(HeapItemDump dump) {
    BiggestObjectsTreeModel model = this.getDataModel();
    model.computePath(dump);
    if (this.getViewMode() == TreeViewMode.TREE && collectRetainedIds().size() > 0) {
      model.requestFiltered(dump, this.collectRetainedIds(), 0, 0);
    }
    addCutoffNode();
  }

  @Override
  protected AbstractReferenceView createActions() {
    return createTreeMapModel();
  }

  @Override
  public ThroughputView getSettings() {
    return ((FrontendFrame) this.getSession()).getSession2().getThroughputView();
  }

  @Override
  public AbstractReferenceView getReferenceActions() {
    return getDataModel();
  }

  @Override
  public AbstractSelectionPanel getOwner() {
    return getHeapWalker();
  }

  /**
   * Reads super.getReferenceActions because getReferenceActions above returns this method's result
   * and would otherwise recurse.
   */
  public BiggestObjectsTreeModel getDataModel() {
    return (BiggestObjectsTreeModel) super.getReferenceActions();
  }

  @Override
  protected AbstractObjectRoot createNodeFactory() {
    return createTreeModel();
  }

  @Override
  protected NodeComparator createComparator() {
    return new NodeComparator(this);
  }
}
