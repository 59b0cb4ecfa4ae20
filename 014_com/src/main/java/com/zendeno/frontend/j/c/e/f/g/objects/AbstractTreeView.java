/*
 * Shows heap objects in a CallTree inside a scroll pane, and leaves the tree model, node
 * comparator, presenter, reference filter and node expansion to subclasses. createComponents
 * depends on createActions having run first, because it builds its two buttons from expandAction2
 * and singleSelectAction. addListeners then connects expansion, selection and mouse events to the
 * tree. Every selection change becomes a list of PathSearchRequest values: the presenter receives
 * it, and it decides which actions are enabled. computeToStrings collects the displayed objects
 * that lack a toString value, sends one request over the session connection, and writes the
 * answers back into the tree on the event dispatch thread.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.PopupHelper;
import com.welneria.framework.gui.renderer.TableCellRendererBase;
import com.welneria.framework.gui.table.HeaderRenderer;
import com.welneria.framework.gui.table.SortableTreeColumn;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.tree.RefreshableNode;
import com.zendeno.settings.FilterEvent;
import com.zendeno.export.MessageFlag;
import com.zendeno.view.ObjectSettings;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.LazyItem;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.core.messages.SingleItemRequest;
import com.zendeno.core.snapshot.NameTable;
import com.zendeno.core.util.collections.primitive.ClassLookup;
import com.zendeno.core.util.collections.primitive.ClassMap;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.DetailDialog;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.treeview.TreeNavigator;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.calltree.CallTree;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.calltree.SortableTreeView;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.pathtogc.PathSearchRequest;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.trees.TreePresenter;
import com.zendeno.frontend.views.heapwalker.panels.trees.TreeViewHost;
import com.zendeno.frontend.dominator.CutoffNode;
import com.zendeno.frontend.heapwalker2.AbstractHeapTreeNode;
import com.zendeno.frontend.heapwalker2.ObjectNode;
import com.zendeno.frontend.heapwalker2.PlaceholderNode;
import com.zendeno.frontend.heapwalker.actions.RunScriptAction;
import com.zendeno.frontend.heapwalker.actions.ShowInGraphAction;
import com.zendeno.frontend.heapwalker.actions.ToStringAction;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base class for heap walker views that show objects in a tree.
 */
public abstract class AbstractTreeView extends SortableTreeView<SessionFrame> implements TreeViewHost {

    public static final int ROW_LIMIT = 25;

    /**
     * Static, so every instance shares it. It is set after the first toString update shows the
     * overhead message, so later updates in any view skip that message.
     */
    private static boolean overheadWarned;

    private CallTree tree;
    private JScrollPane scrollPane;
    /**
     * Built by createSortActions. When it is null, sortTree and loadModel leave the node order
     * unchanged.
     */
    private Comparator<BaseTreeNode> nodeComparator;
    private ObjectSetPanel context;
    private TreePresenter presenter;
    private ToStringAction toolbarActions;
    private ShowInGraphAction expandAction2;
    private JButton refreshButton;
    private RunScriptAction singleSelectAction;
    private JButton toStringButton;

    public AbstractTreeView(ObjectSetPanel context) {
        super(context.getController().getHeapWalkerView().getSessionContext());

        this.context = context;
    }

    public abstract ObjectSettings getSnapshotInfo();

    protected abstract ReferenceDirection getFilter();

    protected abstract ObjectTreeModel createTreeModel();

    protected abstract ObjectComparator createSortActions();

    protected abstract TreePresenter createPresenter();

    /**
     * Called from treeWillExpand with reverse set to true, and only for ObjectNode paths. Throwing
     * ExpandVetoException cancels the expansion, and the listener ignores the boolean result.
     */
    protected abstract boolean expandNode(ObjectNode node, boolean reverse, TreeExpansionEvent event) throws ExpandVetoException;

    public ObjectSetPanel getContext() {
        return context;
    }

    public ToStringAction getToolbarActions() {
        return toolbarActions;
    }

    protected CallTree getTree() {
        return tree;
    }

    @Override
    protected boolean hasThreadSelector() {
        return false;
    }

    @Override
    public ClassData getSelectedClassData() {
        // Uses only the first selected path. Returns null when nothing is selected or when the
        // last node of that path is not an ObjectNode.
        TreePath selectionPath = getJTree().getSelectionPath();
        if (selectionPath != null) {
            DefaultMutableTreeNode selectedTreeNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            if (selectedTreeNode instanceof ObjectNode)
                return ((ObjectNode) selectedTreeNode).getClassData();
        }
        return null;
    }

    @Override
    public void filterChanged(FilterEvent e) {
        // The base class handles the event first. Then the layout is reapplied, every node is
        // refreshed, and the presenter is told last, so it sees the updated tree.
        super.filterChanged(e);
        updateRootModel();
        refreshNodes();
        presenter.filterChanged();
    }

    public TreePresenter getPresenter() {
        return presenter;
    }

    public void refreshSelection() {
        updateRootModel();
        presenter.refresh();
    }

    protected void updateRootModel() {
        // The layout comes from the subclass's snapshot settings, so it can change with each
        // filter change or selection refresh.
        getTree().applyLayout(getSnapshotInfo().getLayout());
    }

    public void refreshNodes() {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

        // A depth-first enumeration visits children before their parents and returns the root
        // last. Every node gets nodeChanged, including nodes that are not RefreshableNode, so each
        // row is repainted.
        Enumeration nodes = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node instanceof RefreshableNode)
                ((RefreshableNode) node).refresh();
            model.nodeChanged(node);
        }
    }

    @Override
    protected void addActions(MenuBuilder menuBuilder) {
        // This view's own entries use PRIORITY_NORMAL + 10 and are added before the base class
        // adds its actions. The graph and script actions are added afterwards at PRIORITY_NORMAL +
        // 20.
        menuBuilder.add(getFindAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.add(getCopyAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.add(presenter.getShowPathsAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.add(presenter.getShowReferencesAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.add(toolbarActions, MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.add(presenter.getShowAllocationAction(), MenuBuilder.PRIORITY_NORMAL + 10);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 10);

        super.addActions(menuBuilder);

        menuBuilder.add(getExpandAction2(), MenuBuilder.PRIORITY_NORMAL + 20);
        menuBuilder.add(getSingleSelectAction(), MenuBuilder.PRIORITY_NORMAL + 20);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 20);
    }

    @Override
    protected boolean hasAggregationSelector() {
        return false;
    }

    @Override
    protected boolean hasViewFilter() {
        return false;
    }

    @Override
    protected boolean hasNavigator() {
        return false;
    }

    @Override
    public void setViewActive(boolean active) {
        super.setViewActive(active);
        // The view component stays enabled even when the view is deactivated.
        getViewComponent().setEnabled(true);
    }

    public ShowInGraphAction getExpandAction2() {
        return expandAction2;
    }

    public JButton getRefreshButton() {
        return refreshButton;
    }

    public RunScriptAction getSingleSelectAction() {
        return singleSelectAction;
    }

    public JButton getToStringButton() {
        return toStringButton;
    }

    @Override
    protected void createActions() {
        // The three actions receive this view. createComponents needs two of them to exist before
        // it can build its buttons.
        super.createActions();
        toolbarActions = new ToStringAction(this);
        expandAction2 = new ShowInGraphAction(this);
        singleSelectAction = new RunScriptAction(this);
    }

    @Override
    protected void createComponents() {
        // The presenter is created before the base components and the tree. addActions,
        // createPopupMenu and the selection code all dereference it.
        presenter = createPresenter();

        super.createComponents();

        tree = new CallTree(this, createTreeModel());
        getCopyAction().install(tree);
        getFindAction().install(tree);
        scrollPane = new JScrollPane(tree);
        nodeComparator = createSortActions();

        // These calls use the actions made in createActions. If that method has not run yet, they
        // fail with a NullPointerException.
        refreshButton = expandAction2.createButton();
        toStringButton = singleSelectAction.createButton(false);
    }


    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        JPanel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Only expansion of an ObjectNode does extra work. An ExpandVetoException thrown by
        // expandNode passes through and keeps the node collapsed. Collapsing is never vetoed.
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                Object comp = event.getPath().getLastPathComponent();
                if (comp instanceof ObjectNode)
                    expandNode((ObjectNode) comp, true, event);
            }


            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }
        });
        // Selection state is updated before the selectionChanged hook runs, so the presenter and
        // the actions already reflect the new selection.
        tree.addTreeSelectionListener(e -> {
            updateSelectionState();
            selectionChanged();
        });
        // Clicked, pressed and released events all go to PopupHelper, because depending on the
        // platform the popup trigger can arrive on press or on release.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouse(e);
            }
        });
    }

    protected boolean isEnabledFlag() {
        // True only while the session frame's connection is connected.
        return ((SessionFrame) getSession().getFrame()).getConnection().isConnected();
    }

    public HeapWalkerView getSession() {
        return context.getController().getHeapWalkerView();
    }

    private void handleMouse(MouseEvent e) {
        PopupHelper.showPopup(e, getPopupMenu(), tree);
    }

    public void updateSelectionState() {
        // While disconnected, this returns without touching the presenter, the actions or the
        // detail dialog, and they keep their previous state.
        if (!((SessionFrame) getSession().getFrame()).getConnection().isConnected())
            return;

        CallTree callTree = getTree();
        TreePath[] treePaths = callTree.getSelectionPaths();
        List<PathSearchRequest> selections = new ArrayList<>();
        // Becomes true if any selected heap node reports itself as cut off, and is then passed on
        // to updateActions.
        boolean cutOff = false;

        if (treePaths != null) {
            for (TreePath treePath : treePaths) {
                Object comp = treePath.getLastPathComponent();
                // The first matching branch wins, so a node that is an instance of more than one
                // of these types is handled by the earliest check. Selected nodes of other types
                // add no request.
                if (comp instanceof AbstractHeapTreeNode) {
                    AbstractHeapTreeNode node = (AbstractHeapTreeNode) comp;
                    cutOff = cutOff || node.isCutOff();
                    BaseTreeModel item = node.getItem();
                    // When the reference is weak and its type is known, the request is built with
                    // a null item. hasSelectableItems then does not count it, so it alone cannot
                    // enable the graph or script action.
                    if (node.getReference().isWeak() && node.getReference().getReferenceType() != ReferenceType.UNKNOWN)
                        item = null;
                    selections.add(new PathSearchRequest(item, node.getReference()));
                } else if (comp instanceof BaseTreeNode) {
                    selections.add(new PathSearchRequest(((BaseTreeNode) comp).getItem()));
                } else if (comp instanceof PlaceholderNode) {
                    PlaceholderNode node = (PlaceholderNode) comp;
                    selections.add(new PathSearchRequest(node.getSourceItem(), node.getSourceReference()));
                } else if (comp instanceof CutoffNode) {
                    CutoffNode node = (CutoffNode) comp;
                    // The request uses the item of the cutoff node's parent, which must be an
                    // ObjectNode or the cast fails, together with a true flag.
                    selections.add(new PathSearchRequest(((ObjectNode) node.getParent()).getItem(), true));
                }
            }
        }

        // Copy is enabled whenever any path is selected, and find is always enabled here.
        getCopyAction().setEnabled(treePaths != null);
        getFindAction().setEnabled(true);

        DetailDialog dlg = ((SessionFrame) getFrame()).getDetailDialog();
        // The detail dialog is refreshed only while it is open, using the title and text computed
        // from the whole selection.
        if (dlg != null && dlg.isOpen()) {
            dlg.showDetails(callTree.getDetailTitle(treePaths), callTree.getDetailText(treePaths), null);
        }

        updateActions(selections, cutOff, treePaths);
    }

    protected void updateActions(List<PathSearchRequest> selections, boolean cutOff, TreePath[] treePaths) {
        presenter.setSelection(selections);

        // Example: two selected object nodes, each with an item and not following weak references,
        // enable the graph action but disable the script action, because the script action needs
        // exactly one request.
        boolean selectable = hasSelectableItems(selections);
        getExpandAction2().setEnabled(selectable);
        getSingleSelectAction().setEnabled(selectable && selections.size() == 1);
    }

    private boolean hasSelectableItems(List<PathSearchRequest> selections) {
        // Returns at the first request that has a source and does not follow weak references. An
        // empty list gives false.
        for (PathSearchRequest selection : selections) {
            if (!selection.isFollowWeak() && selection.getSource() != null)
                return true;
        }
        return false;
    }

    @Override
    public void expandLevels(DefaultMutableTreeNode node, int i, int j) {
        expandLevels(node, i, j, tree);
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return AggregationLevel.CLASS;
    }

    @Override
    public ViewFilterPanel<?> getViewFilterPanel() {
        return null;
    }

    @Override
    public void sortTree() {
        // This does nothing when there is no comparator. After the root's children are reordered,
        // nodeStructureChanged on the root makes the tree redraw the whole structure.
        if (nodeComparator != null) {
            DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
            sortChildren(treeModel);
            treeModel.nodeStructureChanged((TreeNode) treeModel.getRoot());
        }
    }

    private void sortChildren(DefaultTreeModel treeModel) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        // Only the root's direct children are sorted, and deeper levels keep their order. Every
        // root child must be a BaseTreeNode, or the cast throws. Example: children B, A, C, with a
        // comparator ordering by name, are removed and added back as A, B, C. No model event is
        // fired here, so callers must fire one or install the model afterwards.
        ArrayList<BaseTreeNode> sortedList = new ArrayList<BaseTreeNode>(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            sortedList.add((BaseTreeNode) root.getChildAt(i));
        }
        sortedList.sort(nodeComparator);
        root.removeAllChildren();
        for (BaseTreeNode baseTreeNode : sortedList) {
            root.add(baseTreeNode);
        }
    }

    @Override
    public HeaderRenderer createHeaderRenderer(SortableTreeColumn sortableTreeColumn, TreeCellRenderer delegate) {
        return new ObjectTreeCellRenderer(this, sortableTreeColumn, delegate);
    }

    @Override
    protected JTree getJTree() {
        return tree;
    }

    @Override
    public TreeNavigator getTreeNavigator() {
        return null;
    }

    @Override
    public DefaultTableColumnModel buildColumnModel(CallTree callTree) {
        return createColumnModel(callTree);
    }

    @Override
    protected String getSizeColumnName() {
        return "Retained size";
    }

    @Override
    protected String getSizeColumnTooltip() {
        return "<html>The size of the object and all objects that are exclusively referenced by this object.<br>" +
                "If this object were garbage collected, you would save this amount of memory.</html>";
    }

    @Override
    protected String getNameColumnName() {
        return "Object";
    }

    public void loadModel(DefaultTreeModel model) {
        // Sorting happens before the model is installed, so the tree shows the sorted order
        // without a separate structure event. Then the selection state is recomputed and the
        // onModelChanged hook runs.
        if (nodeComparator != null)
            sortChildren(model);
        setTreeModel(model);
        updateSelectionState();
        onModelChanged();
    }

    protected void setTreeModel(DefaultTreeModel model) {
        tree.setModel(model);
    }

    @Override
    protected ContextMenu createContextMenu() {
        return new ObjectContextMenu(this);
    }

    @Override
    public String getViewName() {
        return "Instances";
    }

    @Override
    protected TableCellRendererBase createCellRenderer() {
        return new ObjectTableCellRenderer(this);
    }

    public JPopupMenu createPopupMenu() {
        ActionPopupMenu menu = new ActionPopupMenu();
        presenter.fillPopupMenu(menu);
        return menu;
    }

    public void clearSelection() {
        // The presenter clears its own state, and the four selection-dependent actions are
        // disabled directly.
        presenter.clearSelection();

        getCopyAction().setEnabled(false);
        getFindAction().setEnabled(false);
        expandAction2.setEnabled(false);
        singleSelectAction.setEnabled(false);
    }

    public void setActive(boolean active) {
        // The toString action depends on isExpandable, which subclasses can override. In this
        // class it simply returns the active flag.
        toolbarActions.setEnabled(isExpandable(active));
        getFindAction().setEnabled(active);

        if (!active) {
            clearSelection();
        } else {
            updateSelectionState();
        }
    }

    protected boolean isExpandable(boolean status) {
        return status;
    }

    /**
     * Stores the live model object, the view settings and the selected paths, so restoreState can
     * reinstall that same model.
     */
    public void saveState(TreeModelState state) {
        JTree tree = getJTree();
        state.setViewSettings(getViewSettings());
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        state.setModel(model);
        state.setSelectionPaths(tree.getSelectionPaths());
    }

    public void restoreState(TreeModelState state) {
        // The saved model is loaded only in TREE view mode. Restoring the selection is always
        // attempted, with updateSelectionState as the callback.
        if (state.getViewMode() == TreeViewMode.TREE)
            loadModel(state.getModel());
        state.restoreSelection(getJTree(), this::updateSelectionState);
    }

    /**
     * Empty hook. loadModel calls it last, after the model and the selection state are updated.
     */
    public void onModelChanged() {
    }

    public List<PathSelection> getSelectedItems() {
        return PathSelection.fromSelection(tree, getFilter());
    }

    @Override
    protected void appendSummaryRows(List<ActionDescriptor> toAppend) {
        getContext().addSummaryRows(toAppend);
        super.appendSummaryRows(toAppend);
    }

    @Override
    protected synchronized boolean writeHtml(PrintWriter out, File file) {
        super.writeHtml(out, file);
        getContext().writeSelectionHtml(out, file);
        return true;
    }

    public void computeToStrings() {
        // Nothing is requested unless the session reports that it is live.
        if (!getSession().checkLiveSession())
            return;

        SingleItemRequest singleItemRequest = new SingleItemRequest();

        // all nodes that are toStringed, by object id
        ClassLookup<ObjectNode> nodes = new ClassMap<>();

        // Only ObjectNodes whose item is resolved and has no toString value yet are collected. If
        // two nodes share an object id, the node visited later replaces the earlier one in the
        // map.
        Enumeration nodeEnum = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (nodeEnum.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeEnum.nextElement();
            if (node instanceof ObjectNode) {
                ObjectNode objectNode = (ObjectNode) node;
                BaseTreeModel item = resolveObject(objectNode);
                if (item != null) {
                    if (item.getToStringValue() == null) {
                        long toStringId = item.getId();
                        nodes.put(toStringId, objectNode);

                        // For an item of type CLASS, the request gets the class data id and a true
                        // flag. Otherwise, for example, object id 42 is added as (42, 42, false).
                        boolean toStringSpecified = item.getType() == HeapObjectType.CLASS;
                        singleItemRequest.addItem(toStringId, toStringSpecified ? item.getClassData().getId() : toStringId, toStringSpecified);
                    }
                }
            }
        }

        // The request is sent only if at least one node was collected. The callback resets the
        // context on the thread that delivers the result and posts the tree update to the event
        // dispatch thread, where Swing models must be changed.
        if (nodes.size() > 0) {
            getContext().beginWaiting();
            ((SessionFrame) getSession().getFrame()).getConnection().sendRequest(singleItemRequest, result -> {
                getContext().reset();
                final NameTable nameTable = (NameTable) result.getResult();
                EventQueue.invokeLater(() -> updateToStringValues(nodes, nameTable.getNames()));
            });
        }
    }

    protected BaseTreeModel resolveObject(ObjectNode objectNode) {
        // An unresolved LazyItem gives null, so computeToStrings skips that node. Any other item,
        // including a null one, is returned as it is.
        BaseTreeModel item = objectNode.getItem();
        if (item instanceof LazyItem) {
            if (!((LazyItem) item).isResolved())
                return null;
        }
        return objectNode.getItem();
    }

    private void updateToStringValues(ClassLookup<ObjectNode> nodes, ClassLookup<String> toStringValues) {
        final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        // Each returned id is looked up in the map of requested nodes. The value is stored through
        // the current view, and nodeChanged repaints the row so the new text shows.
        toStringValues.forEach((objectId, toString) -> {
            ObjectNode objectNode = nodes.get(objectId);
            getSession().getCurrentView().setToString(resolveObject(objectNode), toString);
            model.nodeChanged(objectNode);
        });

        // The message is shown after the first batch of results and then suppressed for every
        // view, because the flag is static.
        if (!overheadWarned) {
            IconLoader.showMessage(this, "Overhead warning", "Calculating toString values can be an expensive or invasive operation and is never done automatically.\n\n" +
                    "When you open or add further references, you have to invoke this action again in order to see the\ntoString values of the newly displayed objects.",
                JOptionPane.INFORMATION_MESSAGE, MessageFlag.TO_STRING_MESSAGE);
            overheadWarned = true;
        }
    }

    public void copySelected() {
        // Only non-null items of selected ObjectNodes are collected. With no selection nothing
        // happens, but a selection without object nodes still passes an empty list to the history.
        List<BaseTreeModel> items = new ArrayList<>();
        TreePath[] treePaths = getTree().getSelectionPaths();
        if (treePaths != null) {
            for (TreePath treePath : treePaths) {
                Object node = treePath.getLastPathComponent();
                if (node instanceof ObjectNode) {
                    BaseTreeModel item = ((ObjectNode) node).getItem();
                    if (item != null)
                        items.add(item);
                }
            }

            getContext().getController().getHistory().getCurrent().setSelectedItems(items);
            getContext().getController().getUseSelectedAction().actionPerformed(new ActionEvent(this, 0, null));
        }
    }

    public void expandAll() {
        tree.expandAll();
    }

    @Override
    protected boolean isExportable(DefaultMutableTreeNode node) {
        // Only BaseTreeNode nodes are exported. Other nodes, such as placeholder or cutoff nodes,
        // are left out.
        return node instanceof BaseTreeNode;
    }

    public TreePath[] getSelectionPaths2() {
        return getTree().getSelectionPaths();
    }

    /**
     * Returns false for every item in this class.
     */
    public boolean isSelectable(BaseTreeModel t) {
        return false;
    }

}
