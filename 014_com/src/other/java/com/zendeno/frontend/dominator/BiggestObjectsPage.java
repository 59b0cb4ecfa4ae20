/*
 * Builds and drives the biggest-objects view, which shows the same objects either as a sortable
 * tree or as a tree map held in a separate navigator. Expanding a node that needs loading makes it
 * the insertion root and asks the presenter for the object. It then inserts the summary's objects,
 * largest retained size first, and adds a CutoffNode for the remainder, using references recorded
 * through putRetainedNode. In tree-map mode, setTreeModel preloads up to 25 levels below the focus
 * node before it commits the model on the event thread, and it shows a progress dialog only when
 * something must be loaded. Switching to the tree carries the selected tree-map path over and
 * reselects it by object once the model changes.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.treemap.LayoutNode;
import com.welneria.framework.gui.treetable.CellRendererWrapper;
import com.welneria.framework.gui.treetable.RendererHandler;
import com.zendeno.view.BiggestObjectsSettings;
import com.zendeno.view.ObjectSettings;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.core.snapshot.SampleResponse;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.view.detail.action.MoveItemAction;
import com.zendeno.frontend.calltree.CallTree;
import com.zendeno.frontend.gui.widgets.format.ValueKind;
import com.zendeno.frontend.treeview.TreeNavigator;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.treeview.TreeViewModeCombo;
import com.zendeno.frontend.views.common.renderers.InstanceCountRenderer;
import com.zendeno.frontend.views.heapwalker.objects.BiggestObjectsView;
import com.zendeno.frontend.views.heapwalker.objects.tree.PathToGcView;
import com.zendeno.frontend.views.heapwalker.objects.tree.PlaceholderNode;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectComparator;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeModel;
import com.zendeno.frontend.j.c.e.f.g.objects.TreeModelState;
import com.zendeno.frontend.heapwalker2.ObjectNode;
import com.zendeno.frontend.views.heapwalker.objects.tree.nodes.SortableObjectNode;
import com.zendeno.frontend.heapwalker2.StatusNode;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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

public class BiggestObjectsPage extends AbstractTreeView
{
  public static final int PREVIEW_DEPTH = 2;
  private static final String TREE_MAP_KEY = "treeMap";
  /**
   * Read by loadObject after fetchObject returns, so setSummary must have stored the current
   * result by then.
   */
  private SampleResponse summary;
  /**
   * Reassigned by every expandNode call that loads an object, so overlapping loads would share it.
   */
  private DefaultMutableTreeNode rootNode;
  /**
   * Filled by putRetainedNode and drained by insertObject; it is cleared at the start of each load
   * so entries never carry over to another node.
   */
  private Map<BaseTreeModel, ObjectReference> nodesByObject = new HashMap<>();

  private TreeNavigator treeView;
  /**
   * Volatile so that a cancel written on one thread is seen by a preload running on another.
   */
  private volatile boolean cancelled;
  /**
   * Holds the tree-map selection taken before switching to the tree; onModelChanged consumes it
   * once.
   */
  private TreePath pendingPath;
  /**
   * Only buildColumnModel assigns this, and updateColumnVisibility, setInstanceCountEnabled and
   * getSortableColumns dereference it, so buildColumnModel must run first.
   */
  private TableColumn instanceCountColumn;

  public BiggestObjectsPage(BiggestObjectsView bgmv)
  {
    super(bgmv);
    setTitle("Heap walker - Biggest objects");
  }

  @Override
  protected void addDescriptors(List<ActionDescriptor> descriptors){
    super.addDescriptors(descriptors);
    GroupingOptions bp = getView().createBoxPanel();
    // The grouping description is marked selected; the two flags follow as enabled "true" or
    // "false" strings.
    descriptors.add(new ActionDescriptor("Grouping", bp.describe()).select());
    descriptors.add(new ActionDescriptor("classGrouping", String.valueOf(bp.isGroupByClass())).enable());
    descriptors.add(new ActionDescriptor("classLoaderGrouping", String.valueOf(bp.isGroupByClassLoader())).enable());
  }

  @Override
  public boolean isSelectable(BaseTreeModel object) {
    // The object is ignored: class grouping alone gives false, while no grouping or class plus
    // class-loader grouping gives true.
    GroupingOptions bp = getView().createBoxPanel();
    return!bp.isGroupByClass() || bp.isGroupByClassLoader();
  }

  protected BiggestObjectsTreeView createTreeModel2()
  {
    // Built in tree mode, unlike the tree-map models created in initialize and refreshModel.
    return new BiggestObjectsTreeView(this, false);
  }

  @Override
  protected ObjectComparator createSortActions(){
    return new DominatorRowComparator(this);
  }

  protected BiggestObjectsPresenter createView()
  {
    return new BiggestObjectsPresenter(this);
  }

  public BiggestObjectsView getView(){
    return (BiggestObjectsView)super.getContext();
  }

  public BiggestObjectsPresenter getBiggestModel(){
    return (BiggestObjectsPresenter)super.getPresenter();
  }

  @Override
  public ObjectSetPanel getContext()
  {
    return getView();
  }

  @Override
  public void extRefreshModel()
  {
    getView().showWaitDialog(true);
  }

  /**
   * A HashSet collapses duplicate ids; an empty summary gives an empty set, and loadObject then
   * skips loadRetained.
   */
  private Set<Long> collectRetainedIds(){
    List<BaseTreeModel> objects = summary.getObjects();
    Set<Long> ids = new HashSet<>(objects.size());
    for (BaseTreeModel object : objects) {
      ids.add(object.getId());
    }
    return ids;
  }

  @Override
  public TreeCellRenderer createCellRenderer()
  {
    return new OutgoingReferenceView(this, getBiggestModel());
  }

  @Override
  protected TreeViewModeCombo createModeCombo()
  {
    return getView().startProgress();
  }

  @Override
  public String getTitle()
  {
    return "Biggest Objects";
  }

  @Override
  protected int getLabelColumnWidth()
  {
    return 250;
  }

  @Override
  protected int getDataColumnWidth()
  {
    return 250;
  }

  public BiggestObjectsSettings getSessionConf4(){
    // Requires the frame to be a SessionFrame, otherwise the cast throws.
    return ((SessionFrame)getFrame()).getSessionConf().getBiggestObjectsSettings();
  }

  @Override
  protected ReferenceDirection getFilter()
  {
    return ReferenceDirection.OUTGOING;
  }

  @Override
  protected boolean expandNode(ObjectNode node, boolean auto, TreeExpansionEvent event) throws ExpandVetoException{
    // Only a node that needs loading is rebuilt. The result reports that need even when the node
    // has no object and stays empty, and preloadChildren uses it to tell whether work was done.
    boolean needsLoad = node.needsLoad();
    if (needsLoad)
    {
      node.removeAllChildren();
      BaseTreeModel object = node.getObject();
      if (object != null)
        try
      {
        // The finally block ends the waiting state even if loading throws; preload and path search
        // pass false and show their own dialog.
        if (auto)
          startWaiting();
        this.rootNode = node;
        this.nodesByObject.clear();
        loadObject(object);
      }
      finally
      {
        if (auto)
          endWaiting();
      }
    }
    return needsLoad;
  }

  public void putRetainedNode(ObjectReference ref, BaseTreeModel object)
  {
    // A later call for an equal object replaces the earlier reference.
    this.nodesByObject.put(object, ref);
  }

  public void setSummary(SampleResponse summary)
  {
    this.summary = summary;
  }

  /**
   * A count of zero adds no cutoff node. The summary's end value is shown as the total retained
   * size and its start value as the largest single size.
   */
  private void addCutoffNode(){
    DefaultMutableTreeNode parent = hasSelectableItems(summary.getObjects());
    if (summary.getCount() > 0){
      StringBuilder sb = new StringBuilder();
      sb.append("Another {");
      sb.append(summary.getCount());
      sb.append(":bold} instances with a total retained size of {");
      ValueFormatter.appendValue(sb, summary.getEnd(), ValueKind.SIZE, SizeUnit.AUTOMATIC);
      sb.append(":bold} and a maximum single retained size of {");
      ValueFormatter.appendValue(sb, summary.getStart(), ValueKind.SIZE, SizeUnit.AUTOMATIC);
      sb.append(":bold}");
      parent.add(new CutoffNode(sb.toString(), summary.getCount(), summary.getEnd(), summary.getStart()));
    }
  }

  private DefaultMutableTreeNode hasSelectableItems(List<BaseTreeModel> elements)
  {
    // Sorting a copy leaves the summary's list in its original order. For example, sizes 10, 40,
    // 25 are inserted as 40, 25, 10.
    List<BaseTreeModel> elementsList = new ArrayList<>(elements);
    elementsList.sort(Comparator.comparingLong(BaseTreeModel::getRetainedSize).reversed());
    DefaultMutableTreeNode parent = this.rootNode;

    for (BaseTreeModel object : elementsList) {
      insertObject(parent, object);
    }
    return parent;
  }

  private void insertObject(DefaultMutableTreeNode parent, BaseTreeModel object){
    // Each recorded reference is used at most once. An object without one gets a reference built
    // from null, UNKNOWN and 0.
    ObjectReference ref = this.nodesByObject.remove(object);
    if (ref == null) {
      ref = new ObjectReference(null, ReferenceType.UNKNOWN, 0);
    }
    if (getDisplayMode() == TreeViewMode.TREE)
      insertRetained(ref, object, parent);
    else
      insertInstance(object, parent);
  }

  private void insertRetained(ObjectReference ref, BaseTreeModel object, DefaultMutableTreeNode parent){
    SortableObjectNode dominatorObjectNode = new DominatorObjectNode(object, ref, getView());
    dominatorObjectNode.setAutoExpand(true);
    // Runs first so that the loop below never casts a PlaceholderNode to SortableObjectNode.
    clearPlaceholder(parent);
    // keep the children sorted: insert after the last child that does not compare greater
    int size = parent.getChildCount();
    // With children A ≤ B ≤ C and a new X where B ≤ X < C, size goes from 3 to 2 and X lands at
    // index 2. An equal child stops the walk, so the new node follows existing equals, and an
    // empty parent receives it at index 0.
    while (size > 0) {
      SortableObjectNode node = (SortableObjectNode)parent.getChildAt(size - 1);
      if (dominatorObjectNode.compareTo(node) < 0)
        size--;
      else
        break;
    }
    parent.insert(dominatorObjectNode, size);
  }

  private void insertInstance(BaseTreeModel object, DefaultMutableTreeNode parent){
    clearPlaceholder(parent);
    // The parent must be a DominatorTreeNode. Appending keeps the descending order set up by
    // hasSelectableItems.
    parent.add(new DominatorTreeNode(object, ((DominatorTreeNode)parent).getModel()));
  }

  private void clearPlaceholder(DefaultMutableTreeNode parent)
  {
    // A placeholder that sits next to other children is kept.
    boolean isPlaceholder = (parent.getChildCount() == 1) && ((parent.getChildAt(0) instanceof PlaceholderNode));
    if (isPlaceholder)
      parent.removeAllChildren();
  }

  @Override
  public void refreshModel()
  {
    super.refreshModel();
    // The new tree-map model restarts navigation from its own root, and the history that pointed
    // into the old model is dropped.
    treeView.getTree().setModel(new BiggestObjectsTreeView(this, true));
    treeView.setRootNode((LayoutNode) this.treeView.getTree().getModel().getRoot());
    treeView.clearHistory();
  }

  @Override
  protected void initialize()
  {
    super.initialize();
    // treeView exists only from here on, so createPanel and addListeners, which dereference it,
    // must run after initialize.
    treeView = new DominatorTabPanel(this, new BiggestObjectsTreeView(this, true));
    updateColumnVisibility();
  }

  @Override
  protected void createPanel()
  {
    super.createPanel();
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(Color.WHITE);
    panel.add(treeView, "Center");
    panel.add(new PercentageFooter(getTreeNavigator().getNavigationHandler()), "South");
    // onDisplayModeChanged uses the same key as the title key in tree-map mode.
    addView(wrapWithSidePanel(panel), TREE_MAP_KEY);
  }

  @Override
  protected void addListeners(){
    super.addListeners();
    treeView.getTree().addTreeSelectionListener(event -> updateSelectionState());
  }

  @Override
  public void updateSelectionState(){
    super.updateSelectionState();
    treeView.updateActions();
  }

  @Override
  public CellRendererWrapper createCellRendererWrapper(RendererHandler handler, TreeCellRenderer renderer){
    return new DominatorCellRenderer(this, handler, renderer);
  }

  @Override
  public void onDisplayModeChanged()
  {
    super.onDisplayModeChanged();
    getView().refreshLayout();
    setTitleKey(getDisplayMode() == TreeViewMode.TREE_MAP ? TREE_MAP_KEY : secondaryChooser);
    // isExpandable ignores its argument, so the toolbar is enabled only in tree mode.
    getToolbarActions().setEnabled(isExpandable(true));
    updateLayout();
  }

  @Override
  protected boolean isExpandable(boolean forToolbar)
  {
    return getDisplayMode() == TreeViewMode.TREE;
  }

  private void calculateTreeMap(BaseTreeNode root)
  {
    if (!isEnabledFlag())
    {
      return;
    }
    // Resetting the flag keeps a cancel from an earlier run from stopping this one.
    this.cancelled = false;
    // Swaps the model and root together and repaints; it is always posted to the event thread.
    Runnable commit = () -> {
      this.treeView.getTree().setModel(root.getTypedModel());
      this.treeView.setRootNode(root);
      this.treeView.repaint();
    };
    // only show the progress dialog if some nodes still have to be loaded
    if (!preloadChildren(root, 25, true))
    {
      SwingUtilities.invokeLater(commit);
      return;
    }
    // This pass loads nodes through expandNode before committing, so the tree map receives loaded
    // children.
    Runnable work = () -> {
      preloadChildren(root, 25, false);
      SwingUtilities.invokeLater(commit);
    };
    ProgressDialog progress = new ProgressDialog(getSession().getParentWindow(), "Please wait", false, "Calculating data for tree map ...", null, true, null, work);
    progress.setVisible(true);
    progress.dispose();

    // Any preload still walking the tree stops at its next check and returns false.
    if (progress.isCancelled())
      this.cancelled = true;
  }

  private boolean preloadChildren(BaseTreeNode node, int depth, boolean necessary)
  {
    if (this.cancelled)
      return false;
    // With necessary set, the walk only asks needsLoad. Without it, each node is expanded, and
    // expandNode's result tells whether a load happened. A veto is printed and counted as no load.
    boolean needsCalc = false;
    try
    {
      needsCalc = necessary ? node.needsLoad() : expandNode(node, false, null);
    } catch (ExpandVetoException ex) {
      ex.printStackTrace();
    }
    // Expansion happens before this check, so freshly loaded children are walked too. Starting at
    // 25 covers the start node plus 25 levels below it; at depth 0 the node is handled but its
    // children are not.
    if ((depth > 0) && (node.getChildCount() > 0)) {
      Enumeration children = node.children();
      while (children.hasMoreElements()) {
        // An aborted walk returns false, so callers treat it as needing no load.
        if (this.cancelled)
          return false;
        Object child = children.nextElement();
        if ((child instanceof BaseTreeNode)) {
          // The |= operator always evaluates the recursive call, so every child is visited.
          // Children that are not BaseTreeNodes are skipped.
          needsCalc |= preloadChildren((BaseTreeNode)child, depth - 1, necessary);
        }
      }
    }
    return needsCalc;
  }

  @Override
  protected JTree getTreeComponent()
  {
    if (getDisplayMode() == TreeViewMode.TREE_MAP) {
      return this.treeView.getTree();
    }
    return super.getTreeComponent();
  }

  @Override
  public TreeNavigator getTreeNavigator()
  {
    return this.treeView;
  }

  @Override
  protected void setTreeModel(DefaultTreeModel treeModel)
  {
    // In tree-map mode the model is not passed to the superclass. The tree map is rebuilt from the
    // navigator's focus, or from the model root when nothing has focus, and a focus without
    // children leaves the current map as it is.
    if (getDisplayMode() == TreeViewMode.TREE_MAP) {
      BaseTreeNode focus = (BaseTreeNode) this.treeView.getFocusNode();
      if (focus == null) {
        focus = (BaseTreeNode) treeModel.getRoot();
      }
      if (focus.getChildCount() > 0)
        calculateTreeMap(focus);
    }
    else {
      super.setTreeModel(treeModel);
    }
  }

  @Override
  public void saveState(TreeModelState state)
  {
    super.saveState(state);
    // The navigator's history and focus entry are stored in the same state object.
    state.setHistory(this.treeView.getHistory());
    state.setFocusEntry(this.treeView.getFocusEntry());
  }

  @Override
  public void restoreState(TreeModelState state)
  {
    // The mode is set before the inherited restore, so the restore runs in the saved mode.
    TreeViewModeCombo mc = createModeCombo();
    mc.setMode(state.getViewMode());
    super.restoreState(state);
    state.setNavigator(this.treeView);
    if (state.getViewMode() == TreeViewMode.TREE_MAP)
    {
      updateSelectionState();
    }
  }

  @Override
  public void switchToTree()
  {
    // Requires a selected node in the navigator.
    this.pendingPath = new TreePath(this.treeView.getSelectedNode().getPath());
    TreeViewModeCombo mc = createModeCombo();
    mc.setMode(TreeViewMode.TREE);
  }

  @Override
  public void onModelChanged()
  {
    if (this.pendingPath != null)
      try
    {
      selectPath(this.pendingPath);
    }
      finally {
      // Clearing the path in finally means it is applied at most once, even if selecting throws.
      this.pendingPath = null;
    }
  }

  private void selectPath(TreePath modelPath)
  {
    if (!isEnabledFlag())
      return;
    CallTree tree = getTree();
    // The tree-map nodes belong to another model, so they are matched by object. If the whole path
    // is already loaded it is selected at once; otherwise a second pass loads the missing nodes
    // behind a dialog and selects on the event thread.
    TreePath treePath = findPath(modelPath, true);
    if (treePath != null)
    {
      tree.setSelectionPath(treePath);
      tree.scrollPathToVisible(treePath);
      return;
    }

    Runnable work = () -> {
      TreePath path = findPath(modelPath, false);
      SwingUtilities.invokeLater(() -> {
        if (path != null) {
          tree.setSelectionPath(path);
          tree.scrollPathToVisible(path);
        }
      });
    };
    ProgressDialog progress = new ProgressDialog(
      getSession().getParentWindow(), "Please wait", false, "Calculating data for tree ...", null, true, null, work);
    progress.setVisible(true);
    progress.dispose();
  }

  // on the first pass, returns null as soon as a node on the path still has to be loaded
  private TreePath findPath(TreePath path, boolean firstPass)
  {
    // Pushing from the last entry down to index 1 makes pops come out root-first and skips the
    // tree-map root. For [R, A, B], A is matched first.
    Object[] nodes = path.getPath();
    Stack<LayoutNode> remaining = new Stack<>();
    for (int i = nodes.length - 1; i >= 1; i--)
    {
      remaining.add((LayoutNode)nodes[i]);
    }

    LayoutNode parent = (LayoutNode)getTree().getModel().getRoot();
    // In the second pass a matched node that needs loading is expanded before its children are
    // searched, and this includes the final node.
    while ((parent != null) && ((parent instanceof ObjectNode)) && (!remaining.isEmpty())) {
      LayoutNode next = remaining.pop();
      BaseTreeModel expectedObject = null;
      // Entries that are not BaseTreeNodes are searched with a null object, which findChild
      // matches to a status node.
      if ((next instanceof BaseTreeNode)) {
        expectedObject = ((BaseTreeNode)next).getObject();
      }
      parent = findChild((ObjectNode)parent, expectedObject);
      // Here continue ends the walk, because the loop condition fails for null or a
      // non-ObjectNode.
      if ((parent == null) || (!(parent instanceof ObjectNode)))
        continue;
      ObjectNode objNode = (ObjectNode)parent;
      if (!objNode.needsLoad()) {
        continue;
      }
      if (firstPass)
        return null;
      try
      {
        expandNode(objNode, false, null);
      } catch (ExpandVetoException e) {
        e.printStackTrace();
      }
    }
    // A missing match gives null. A path of only the root also gives null, because the root has no
    // parent.
    if ((parent != null) && (parent.getParent() != null)) {
      return new TreePath(parent.getPath());
    }
    return null;
  }

  private LayoutNode findChild(ObjectNode parent, BaseTreeModel expectedObject)
  {
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      LayoutNode node = (LayoutNode)parent.getChildAt(i);
      // A null object matches the first StatusNode child; otherwise the first ObjectNode whose
      // object equals the expected one is returned.
      if ((expectedObject == null) && ((node instanceof StatusNode))) {
        return node;
      }
      if ((node instanceof ObjectNode)) {
        ObjectNode child = (ObjectNode)node;
        if (child.getObject().equals(expectedObject)) {
          return child;
        }
      }
    }
    return null;
  }

  private void loadObject(BaseTreeModel object)
  {
    BiggestObjectsPresenter bgmv = getBiggestModel();
    bgmv.fetchObject(object);
    // loadRetained is called only in tree mode and only for a non-empty id set, while the cutoff
    // step runs in every mode.
    if (getDisplayMode() == TreeViewMode.TREE)
    {
      Set<Long> ids = collectRetainedIds();
      if (ids.size() > 0)
        bgmv.loadRetained(object, ids, 0, 0);
    }
    addCutoffNode();
  }

  @Override
  public DefaultTableColumnModel buildColumnModel(CallTree tree)
  {
    // Each call replaces the field with a new column that has model index 2.
    instanceCountColumn = new TableColumn(2);
    instanceCountColumn.setHeaderValue("Instance Count");
    instanceCountColumn.setPreferredWidth(150);
    instanceCountColumn.setMinWidth(50);
    instanceCountColumn.setMaxWidth(200);
    instanceCountColumn.setCellRenderer(new InstanceCountRenderer());
    return super.buildColumnModel(tree);
  }

  public void updateColumnVisibility(){
    // The column's visibility and its sort action's enabled state always follow the same flag.
    boolean groupingEnabled = !getView().createBoxPanel().isNone();
    getTree().setColumnVisible(instanceCountColumn, groupingEnabled);
    setInstanceCountEnabled(groupingEnabled);
  }

  private void setInstanceCountEnabled(boolean selected) {
    for (MoveItemAction action : getSortOptions()) {
      // Only the first action whose index matches the column's model index is toggled.
      if (action.getIndex() == instanceCountColumn.getModelIndex()) {
        action.setEnabled(selected);
        break;
      }
    }
  }

  @Override
  protected List<TableColumn> getSortableColumns(){
    List<TableColumn> columns = super.getSortableColumns();
    // Appends to the list returned by the superclass.
    columns.add(instanceCountColumn);
    return columns;
  }

  @Override
  public PathToGcView getPresenter(){
    return getBiggestModel();
  }

  @Override
  protected PathToGcView createPresenter()
  {
    return createView();
  }

  @Override
  protected ObjectTreeModel createTreeModel()
  {
    return createTreeModel2();
  }

  @Override
  public ObjectSettings getSnapshotInfo()
  {
    return getSessionConf4();
  }
}
