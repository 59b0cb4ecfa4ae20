/*
 * Shows the biggest objects of a heap snapshot in two forms: a tree table (tree or list view mode)
 * and a tree map panel, both sharing this panel's controller and data model. Children load lazily:
 * loadChildren clears a pending node, stores it as currentNode, empties nodeInfo and calls
 * loadObjects, which asks the data model to load and then reads summary and nodeInfo to build the
 * child nodes. In tree map mode, applyTreeModel expands the displayed root up to 25 levels before
 * handing it to the tree map, using a background run under a progress dialog when nodes still need
 * loading. A tree map selection can be carried into the tree through pendingPath, which findPath
 * resolves by matching heap objects level by level.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.renderer.RendererContext;
import com.welneria.framework.gui.renderer.RendererDecorator;
import com.welneria.framework.gui.tree.ExtendedTreeNode;
import com.zendeno.config.session.ThreadDumpSettings;
import com.zendeno.config.session.ViewSettings;
import com.zendeno.settings.option.SizeUnit;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ReferenceInfo;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.core.snapshot.analysis.BiggestObjectsResult;
import com.zendeno.core.snapshot.references.ReferenceDirection;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.shared.components.FormatUtils;
import com.zendeno.frontend.shared.components.actions.ColumnAction;
import com.zendeno.frontend.shared.components.format.TreeScope;
import com.zendeno.frontend.shared.components.treemap.TreeMapPanel;
import com.zendeno.frontend.shared.components.treemap.ViewMode;
import com.zendeno.frontend.shared.components.treemap.ViewModeSettings;
import com.zendeno.frontend.shared.components.treetable.TreeTable;
import com.zendeno.frontend.views.components.renderers.CountCellRenderer;
import com.zendeno.frontend.views.snapshot.base.ViewController;
import com.zendeno.frontend.views.snapshot.heapwalker.HeapWalkerController;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.HeapDataModel;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.PlaceholderNode;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.common.HeapTreeModel;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.common.HeapTreeNode;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.common.HeapTreeView;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.common.ViewExtension;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.common.ViewState;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.references.ObjectReferenceNode;
import com.zendeno.frontend.heapwalker.ui.tree.references.ReferenceMessageNode;
import com.zendeno.frontend.views.snapshot.heapwalker.panels.references.ReferenceNode;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class BiggestObjectsPanel extends HeapTreeView
{
  /**
   * Matches the model index, 2, that createColumnModel gives the instance count column.
   */
  public static final int DEFAULT_COLUMN = 2;
  private static final String TREE_MAP_KEY = "treeMap";
  /**
   * Read by populateChildren and collectRetainedIds, so setSummary must have supplied a result
   * before loadObjects runs.
   */
  private BiggestObjectsResult summary;
  /**
   * The node whose children are being loaded; buildNodes attaches every new node to it.
   */
  private DefaultMutableTreeNode currentNode;
  /**
   * Reference info registered per heap object during one load. addObjectNode removes each entry as
   * it uses it, and loadChildren clears the map before each load.
   */
  private Map<HeapObject, ReferenceInfo> nodeInfo = new HashMap<HeapObject, ReferenceInfo>();
  private TreeMapPanel treeMapPanel;
  /**
   * Volatile because expandLevels may read it on the progress dialog's worker thread while it is
   * set on the calling thread.
   */
  private volatile boolean cancelled;
  /**
   * Path from the tree map, stored by showSelectionInTree and consumed at most once by
   * selectPendingPath.
   */
  private TreePath pendingPath;
  /**
   * Created in createColumnModel; refreshColumnVisibility, setInstanceColumnEnabled and
   * getOptionalColumns all dereference it.
   */
  private TableColumn instanceCountColumn;

  public BiggestObjectsPanel(HeapWalkerController controller)
  {
    super(controller);
    setViewDescription("Heap walker - Biggest objects");
  }

  /**
   * The grouping label is exported as a visible entry, while the two grouping flags go in as
   * hidden "true"/"false" strings.
   */
  protected void collectDetails(List<SelectableItem> entries)
  {
    super.collectDetails(entries);

    BiggestObjectsOptions options = getController().getBiggestObjectsOptions();

    entries.add(new SelectableItem("Grouping", options.getGrouping()).asVisible());
    entries.add(new SelectableItem("classGrouping", String.valueOf(options.isClassGrouping())).asHidden());
    entries.add(new SelectableItem("classLoaderGrouping", String.valueOf(options.isClassLoaderGrouping())).asHidden());
  }

  /**
   * False only when class grouping is on and class loader grouping is off; the object argument is
   * not consulted.
   */
  public boolean isObjectSupported(HeapObject object)
  {
    BiggestObjectsOptions options = getController().getBiggestObjectsOptions();
    return (!options.isClassGrouping()) || (options.isClassLoaderGrouping());
  }

  protected BiggestObjectsTreeModel createMenuModel() {
    return new BiggestObjectsTreeModel(this, false);
  }

  protected ViewExtension createViewExtension() {
    return new BiggestObjectsViewExtension(this);
  }

  protected BiggestObjectsDataModel createDataModel() {
    return new BiggestObjectsDataModel(this);
  }

  public HeapWalkerController getController()
  {
    return (HeapWalkerController)super.getBaseController();
  }

  public BiggestObjectsDataModel getDataModel()
  {
    return (BiggestObjectsDataModel)super.getBaseDataModel();
  }

  /**
   * Only flags the controller; the reload itself is left to whoever checks that flag.
   */
  public void requestReload()
  {
    HeapWalkerController controller = getController();
    controller.setReloadNeeded(true);
  }

  /**
   * Collects the id of each object in the summary; an empty object list gives an empty set.
   */
  private Set<Long> collectRetainedIds()
  {
    List objects = this.summary.getObjects();

    HashSet ids = new HashSet(objects.size());
    Iterator iterator = objects.iterator();

    while (iterator.hasNext()) {
      HeapObject object = (HeapObject)iterator.next();
      Long id = object.getId();
      ids.add(id);
    }
    return ids;
  }

  public TreeCellRenderer createTreeCellRenderer()
  {
    return new BiggestObjectsCellRenderer(this, getDataModel());
  }

  protected ViewModeSettings getViewModeSettings() {
    return getController().getViewModeSettings();
  }

  public String getTitle()
  {
    return "Biggest Objects";
  }

  protected int getDefaultWidth()
  {
    return 250;
  }

  protected int getDefaultHeight()
  {
    return 250;
  }

  public ThreadDumpSettings getThreadDumpSettings()
  {
    return getSessionFrame().getThreadDumpSettings();
  }

  protected ReferenceDirection getReferenceDirection()
  {
    return ReferenceDirection.OUTGOING;
  }

  /**
   * Does work only for a node whose load is pending and returns that pending flag, so false means
   * the children were already there. A pending node with no heap object ends up with no children.
   */
  protected boolean loadChildren(ObjectReferenceNode node, boolean fireEvents, TreeExpansionEvent event)
    throws ExpandVetoException
  {
    boolean pending = node.isLoadPending();
    if (pending)
    {
      node.removeAllChildren();

      HeapObject object = node.getHeapObject();
      if (object != null)
        try {
          // With fireEvents set, the load is bracketed by beginUpdate/endUpdate; the finally block
          // makes sure endUpdate runs even if loading throws.
          if (fireEvents)
            beginUpdate();
          this.currentNode = node;
          // Prevents reference info from an earlier load from being attached to this node's
          // children.
          this.nodeInfo.clear();

          loadObjects(object);
        }
        finally
        {
          if (fireEvents) {
            endUpdate();
          }
        }
    }
    return pending;
  }

  public void registerNodeInfo(ReferenceInfo info, HeapObject object)
  {
    // Keyed by object, so a second registration for the same object replaces the first.
    this.nodeInfo.put(object, info);
  }

  public void setSummary(BiggestObjectsResult summary)
  {
    this.summary = summary;
  }

  /**
   * Builds the child nodes under currentNode, then appends one summary node for objects not listed
   * individually. Its text uses the "{value:bold}" markup around the count and the two formatted
   * sizes.
   */
  private void populateChildren()
  {
    DefaultMutableTreeNode parent = buildNodes(this.summary.getObjects());

    // No summary node is added when the remaining count is zero.
    if (this.summary.getRemainingCount() > 0) {
      StringBuilder builder = new StringBuilder();

      builder.append("Another {");
      builder.append(this.summary.getRemainingCount());
      builder.append(":bold} instances with a total retained size of {");
      FormatUtils.appendFormatted(builder, this.summary.getRemainingTotalSize(), TreeScope.SIZE, SizeUnit.AUTOMATIC);
      builder.append(":bold} and a maximum single retained size of {");
      FormatUtils.appendFormatted(builder, this.summary.getRemainingMaxSize(), TreeScope.SIZE, SizeUnit.AUTOMATIC);
      builder.append(":bold}");
      parent.add(new RemainingObjectsNode(builder.toString(), this.summary.getRemainingCount(), this.summary.getRemainingTotalSize(), this.summary.getRemainingMaxSize()));
    }
  }

  private DefaultMutableTreeNode buildNodes(List<HeapObject> objects)
  {
    // Sorts a copy, so the summary's list keeps its order. Descending retained size: sizes 10, 50,
    // 30 become 50, 30, 10.
    ArrayList sortedObjects = new ArrayList(objects);
    sortedObjects.sort(Comparator.comparingLong(HeapObject::getRetainedSize).reversed());

    DefaultMutableTreeNode parent = this.currentNode;
    Iterator iterator = sortedObjects.iterator();
    while (iterator.hasNext()) {
      HeapObject object = (HeapObject)iterator.next();
      addObjectNode(parent, object);
    }
    return parent;
  }

  private void addObjectNode(DefaultMutableTreeNode parent, HeapObject object)
  {
    // Removing the entry means each registered info is used by at most one node. Objects without
    // one get an UNKNOWN reference with a null first argument and 0.
    ReferenceInfo info = (ReferenceInfo)this.nodeInfo.remove(object);
    if (info == null) {
      info = new ReferenceInfo(null, ReferenceKind.UNKNOWN, 0);
    }
    if (getViewMode() == ViewMode.TREE)
      addTreeNode(info, object, parent);
    else
      addListNode(object, parent);
  }

  /**
   * Builds a node that shows the retained size and inserts it in order among the parent's existing
   * children.
   */
  private void addTreeNode(ReferenceInfo info, HeapObject object, DefaultMutableTreeNode parent)
  {
    BiggestObjectNode node = new BiggestObjectNode(object, info, getController());
    node.setShowRetainedSize(true);

    clearPlaceholder(parent);

    // keep the children ordered by inserting behind the last node that does not sort after the new one
    int index = parent.getChildCount();
    // Walks back from the end while the new node sorts before the child just before index. If it
    // sorts before the last two children but not the third-to-last, index ends at childCount - 2.
    // Equal nodes stay after existing ones, keeping insertion order.
    while ((index > 0) && (node.compareNode((ReferenceNode)parent.getChildAt(index - 1)) < 0)) {
      index--;
    }
    parent.insert(node, index);
  }

  /**
   * Appends in the order given, which buildNodes has already sorted. The parent must be a
   * BiggestObjectListNode, because its owner is passed on to the new node.
   */
  private void addListNode(HeapObject object, DefaultMutableTreeNode parent) {
    clearPlaceholder(parent);

    parent.add(new BiggestObjectListNode(object, ((BiggestObjectListNode)parent).getOwner()));
  }

  // removes the single placeholder child before real children are added
  private void clearPlaceholder(DefaultMutableTreeNode parent)
  {
    // Only a lone placeholder child is removed; a placeholder alongside other children is left in
    // place.
    boolean onlyPlaceholder = (parent.getChildCount() == 1) && ((parent.getChildAt(0) instanceof PlaceholderNode));

    if (onlyPlaceholder)
      parent.removeAllChildren();
  }

  /**
   * Gives the tree map a fresh model and resets its root to that model's root, so it stops showing
   * nodes from the previous tree.
   */
  public void rebuildTree()
  {
    super.rebuildTree();

    this.treeMapPanel.getTree().setModel(new BiggestObjectsTreeModel(this, true));
    this.treeMapPanel.setRootNode((ExtendedTreeNode)this.treeMapPanel.getTree().getModel().getRoot());
    this.treeMapPanel.refresh();
  }

  protected void createComponents()
  {
    super.createComponents();

    // Column visibility is refreshed only after super.createComponents, because it needs the tree
    // table, and after createColumnModel has set instanceCountColumn.
    this.treeMapPanel = new BiggestObjectsTreeMap(this, new BiggestObjectsTreeModel(this, true));
    refreshColumnVisibility();
  }

  protected void layoutComponents()
  {
    super.layoutComponents();

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(EditorUiUtils.getPanelBackground());
    panel.add(this.treeMapPanel, "Center");
    panel.add(new TreeMapLegend(getTreeMap().getColorModel()), "South");
    // Registered under the "treeMap" key, which viewModeChanged shows in tree map mode.
    addCard(wrapComponent(panel), "treeMap");
  }

  protected void addListeners()
  {
    super.addListeners();

    // Tree map selection changes go through selectionChanged, which also calls syncSelection on
    // the tree map.
    this.treeMapPanel.getTree().addTreeSelectionListener(event -> selectionChanged());
  }

  public void selectionChanged()
  {
    super.selectionChanged();
    this.treeMapPanel.syncSelection();
  }

  public RendererDecorator createRendererDecorator(RendererContext context, TreeCellRenderer renderer)
  {
    return new BiggestObjectsRendererDecorator(this, context, renderer);
  }

  public void viewModeChanged()
  {
    super.viewModeChanged();
    getController().updateToolbar();

    // Tree map mode shows the tree map card; every other mode shows the "enabled" card.
    showCard(getViewMode() == ViewMode.TREE_MAP ? "treeMap" : "enabled");
    getExpandAction().setEnabled(isExpandEnabled(true));

    updateActions();
  }

  /**
   * The result depends only on the view mode, true just in TREE mode; the argument is not read.
   */
  protected boolean isExpandEnabled(boolean enabled)
  {
    return getViewMode() == ViewMode.TREE;
  }

  /**
   * First makes a check-only pass. If nothing down to 25 levels is pending, the model is swapped
   * on the event thread at once. Otherwise the full expansion runs under a progress dialog, and
   * the swap is queued from there.
   */
  private void populateTreeMap(final HeapTreeNode root)
  {
    if (!isViewAvailable()) {
      return;
    }
    // Cleared so that a cancel from an earlier run does not stop this one immediately.
    this.cancelled = false;

    final Runnable replaceTree = new Runnable()
    {
      public void run() {
        BiggestObjectsPanel.this.treeMapPanel.getTree().setModel(root.getTreeModel());
        BiggestObjectsPanel.this.treeMapPanel.setRootNode(root);
        BiggestObjectsPanel.this.treeMapPanel.repaint();
      }
    };
    if (!expandLevels(root, 25, true)) {
      SwingUtilities.invokeLater(replaceTree);
      return;
    }

    Runnable calculate = new Runnable()
    {
      public void run() {
        BiggestObjectsPanel.this.expandLevels(root, 25, false);
        SwingUtilities.invokeLater(replaceTree);
      }
    };
    ProgressDialog dialog = new ProgressDialog(getApplicationContext().getFrame(), "Please wait", false, "Calculating data for tree map ...", null, true, null, calculate);

    dialog.setVisible(true);
    dialog.dispose();

    // Once set, any expandLevels call that checks the flag returns false at once.
    if (dialog.isCancelled())
      this.cancelled = true;
  }

  // with checkOnly set, only reports whether any node down to the given depth still has to be loaded
  private boolean expandLevels(HeapTreeNode node, int depth, boolean checkOnly)
  {
    if (this.cancelled) {
      return false;
    }
    boolean result = false;
    try
    {
      result = (checkOnly) ? node.isLoadPending() : expandNode(node, false, null);
    }
    catch (ExpandVetoException e) {
      e.printStackTrace();
    }
    if (depth > 0) {
      int childCount = node.getChildCount();
      if (childCount > 0) {
        Enumeration children = node.children();
        while (children.hasMoreElements()) {
          if (this.cancelled) {
            return false;
          }
          Object child = children.nextElement();
          if ((child instanceof HeapTreeNode)) {
            result |= expandLevels((HeapTreeNode)child, depth - 1, checkOnly);
          }
        }
      }
    }
    return result;
  }

  protected JTree getActiveTree()
  {
    // In tree map mode, shared tree actions act on the tree map's tree instead of the table's.
    if (getViewMode() == ViewMode.TREE_MAP) {
      return this.treeMapPanel.getTree();
    }
    return super.getActiveTree();
  }

  public TreeMapPanel getTreeMap()
  {
    return this.treeMapPanel;
  }

  protected void applyTreeModel(DefaultTreeModel model)
  {
    if (getViewMode() == ViewMode.TREE_MAP) {
      // Keeps the tree map on its current drilled-down root if it has one, and falls back to the
      // model's root otherwise.
      HeapTreeNode root = (HeapTreeNode)this.treeMapPanel.getDisplayedRoot();
      if (root == null) {
        root = (HeapTreeNode)model.getRoot();
      }
      // An empty root leaves the tree map as it is.
      if (root.getChildCount() > 0)
        populateTreeMap(root);
    }
    else {
      super.applyTreeModel(model);
    }
  }

  public void saveState(ViewState state) {
    super.saveState(state);
    // Tree map history and selection are saved with the base view state so restoreState can
    // restore them.
    state.setHistory(this.treeMapPanel.getHistory());
    state.setSelection(this.treeMapPanel.getSelection());
  }

  public void restoreState(ViewState state) {
    // The view mode is set before super.restoreState so the base restore runs in the saved mode.
    getViewModeSettings().setViewMode(state.getViewMode());

    super.restoreState(state);
    state.restoreTreeMap(this.treeMapPanel);
    // In tree map mode, selectionChanged is called again after the restore so the tree map's
    // selection gets synced.
    if (state.getViewMode() == ViewMode.TREE_MAP)
      selectionChanged();
  }

  public void showSelectionInTree()
  {
    // Requires a node to be selected in the tree map. The path waits in pendingPath until
    // selectPendingPath.
    this.pendingPath = new TreePath(this.treeMapPanel.getSelectedNode().getPath());
    getViewModeSettings().setViewMode(ViewMode.TREE);
  }

  public void selectPendingPath()
  {
    // The finally block clears the path even if selection throws, so it is never applied twice.
    if (this.pendingPath != null)
      try {
        selectPath(this.pendingPath);
      } finally {
        this.pendingPath = null;
      }
  }

  /**
   * Tries first without loading anything. If the path resolves, it is selected and scrolled to at
   * once. Otherwise the search loads nodes on a worker thread under a progress dialog and selects
   * the result on the event thread, or does nothing if it is not found.
   */
  private void selectPath(final TreePath requestedPath) {
    if (!isViewAvailable()) {
      return;
    }
    final TreeTable treeTable = getTreeTable();
    TreePath path = findPath(requestedPath, true);
    if (path != null) {
      treeTable.setSelectionPath(path);
      treeTable.scrollPathToVisible(path);
      return;
    }

    Runnable search = new Runnable()
    {
      public void run() {
        TreePath foundPath = BiggestObjectsPanel.this.findPath(requestedPath, false);
        SwingUtilities.invokeLater(() -> {
          if (foundPath != null) {
            treeTable.setSelectionPath(foundPath);
            treeTable.scrollPathToVisible(foundPath);
          }
        });
      }
    };
    ProgressDialog dialog = new ProgressDialog(getApplicationContext().getFrame(), "Please wait", false, "Calculating data for tree ...", null, true, null, search);

    dialog.setVisible(true);
    dialog.dispose();
  }

  // maps a tree map path onto the tree, loading nodes on the way unless checkOnly is set
  private TreePath findPath(TreePath path, boolean checkOnly)
  {
    Object[] elements = path.getPath();
    Stack stack = new Stack();

    for (int i = elements.length - 1; i >= 1; i--) {
      stack.add((ExtendedTreeNode)elements[i]);
    }
    ExtendedTreeNode node = (ExtendedTreeNode)getTreeTable().getModel().getRoot();
    while (((node instanceof ObjectReferenceNode)) && (!stack.isEmpty())) {
      ExtendedTreeNode target = (ExtendedTreeNode)stack.pop();
      HeapObject object = null;
      if ((target instanceof HeapTreeNode)) {
        object = ((HeapTreeNode)target).getHeapObject();
      }
      node = findChildNode((ObjectReferenceNode)node, object);

      if (((node instanceof ObjectReferenceNode)) && (((ObjectReferenceNode)node).isLoadPending())) {
        if (checkOnly) {
          return null;
        }
        try
        {
          loadChildren((ObjectReferenceNode)node, false, null);
        }
        catch (ExpandVetoException e) {
          e.printStackTrace();
        }
      }
    }
    return (node == null) || (node.getParent() == null) ? null : new TreePath(node.getPath());
  }

  /**
   * Returns the first child whose heap object equals the given one. A null object matches the
   * first ReferenceMessageNode, and no match gives null.
   */
  private ExtendedTreeNode findChildNode(ObjectReferenceNode parent, HeapObject object) {
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      ExtendedTreeNode child = (ExtendedTreeNode)parent.getChildAt(i);
      if ((object == null) && ((child instanceof ReferenceMessageNode))) {
        return child;
      }
      if ((child instanceof ObjectReferenceNode)) {
        ObjectReferenceNode referenceNode = (ObjectReferenceNode)child;
        if (referenceNode.getHeapObject().equals(object)) {
          return referenceNode;
        }
      }
    }
    return null;
  }

  private void loadObjects(HeapObject object) {
    BiggestObjectsDataModel dataModel = getDataModel();
    dataModel.loadObject(object);
    // Retained references are loaded only in TREE mode and only when the summary has at least one
    // object, with both trailing arguments set to 0.
    if ((getViewMode() == ViewMode.TREE) && (collectRetainedIds().size() > 0))
    {
      dataModel.loadRetainedReferences(object, collectRetainedIds(), 0, 0);
    }

    // Runs after the data model calls, which are expected to have filled summary and nodeInfo.
    populateChildren();
  }

  public DefaultTableColumnModel createColumnModel(TreeTable treeTable)
  {
    // Model index 2, preferred width 150 and limited to between 50 and 200 pixels; it is built
    // before the super call returns the column model.
    this.instanceCountColumn = new TableColumn(2);
    this.instanceCountColumn.setHeaderValue("Instance Count");
    this.instanceCountColumn.setPreferredWidth(150);
    this.instanceCountColumn.setMinWidth(50);
    this.instanceCountColumn.setMaxWidth(200);
    this.instanceCountColumn.setCellRenderer(new CountCellRenderer());

    return super.createColumnModel(treeTable);
  }

  public void refreshColumnVisibility() {
    // The "hidden" option both hides the column and disables its column action.
    boolean visible = !getController().getBiggestObjectsOptions().isInstanceCountHidden();
    getTreeTable().setColumnVisible(this.instanceCountColumn, visible);
    setInstanceColumnEnabled(visible);
  }

  private void setInstanceColumnEnabled(boolean enabled) {
    // Enables or disables only the first column action whose index matches the column's model
    // index.
    Iterator iterator = getColumnActions().iterator();
    while (iterator.hasNext()) {
      ColumnAction action = (ColumnAction)iterator.next();
      if (action.getColumnIndex() == this.instanceCountColumn.getModelIndex()) {
        action.setEnabled(enabled);
        break;
      }
    }
  }

  protected List<TableColumn> getOptionalColumns() {
    // Appends the instance count column to the list the base class returns.
    List columns = super.getOptionalColumns();
    columns.add(this.instanceCountColumn);
    return columns;
  }

  /**
   * These overrides route the base class's generic accessors and factories to this panel's typed
   * versions.
   */
  public HeapDataModel getBaseDataModel() {
    return getDataModel();
  }

  public ViewController getBaseController() {
    return getController();
  }

  protected HeapDataModel createHeapDataModel() {
    return createDataModel();
  }

  protected HeapTreeModel createHeapTreeModel() {
    return createMenuModel();
  }

  public ViewSettings getViewSettings() {
    // Returns the thread dump settings from the session frame as this view's settings.
    return getThreadDumpSettings();
  }
}
