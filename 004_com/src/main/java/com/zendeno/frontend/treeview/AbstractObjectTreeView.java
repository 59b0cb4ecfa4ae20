/*
 * Provides the shared Swing tree view for heap objects and their references. Subclasses supply the
 * reference direction, the columns, the sort comparator, the presenter and node expansion, and
 * this class builds the tree, toolbar, actions and listeners around them. A tree selection change
 * runs through updateSelection, which turns each selected node into a HeapSelection and passes the
 * list to applySelection, and from there to the presenter and the export and script actions.
 * createComponents relies on createActions having run first, because it builds buttons from those
 * actions. Models can be swapped with replaceModel and kept in a TreeViewState, and toString
 * values come from the live connection in one batch request that is applied back on the event
 * thread.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.StandardScrollPane;
import com.welneria.framework.gui.handler.TreeHandler;
import com.welneria.framework.gui.render.RenderContext;
import com.welneria.framework.gui.render.RendererDecorator;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.tree.RefreshableNode;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.settings3.Feature;
import com.zendeno.backend.settings.TreeSettings;
import com.zendeno.core.config.queries.AggregationLevel;
import com.zendeno.core.config.queries.ReferenceDirection;
import com.zendeno.core.config.queries.requests.AggregateRequest;
import com.zendeno.core.config.responses.AggregateResponse;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.util.collections.longs.LongKeyHashMap;
import com.zendeno.core.util.collections.longs.LongKeyMap;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ColumnDescriptor;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.ValueKind;
import com.zendeno.frontend.display.base.options.NodeFilter;
import com.zendeno.frontend.display.base.options.TreeViewMode;
import com.zendeno.frontend.tree.legend.BaseTreeView;
import com.zendeno.frontend.tree.legend.ColumnModel;
import com.zendeno.frontend.display.base.tree.ObjectTree;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.context.ViewContext;
import com.zendeno.frontend.views.heapwalker.panels.references.ChildSelection;
import com.zendeno.frontend.references.HeapSelection;
import com.zendeno.frontend.references.ReferenceInfoProvider;
import com.zendeno.frontend.references.ReferencesView;
import com.zendeno.frontend.views.heapwalker.panels.references.grouping.GroupingNode;
import com.zendeno.frontend.heapwalker.outgoing.HeapNode;
import com.zendeno.frontend.views.heapwalker.panels.references.nodes.OutgoingNode;
import com.zendeno.frontend.heapwalker.outgoing.ReferenceNodeBase;
import com.zendeno.frontend.heap.actions.RunScriptAction;
import com.zendeno.frontend.heap.actions.ShowNodesInGraphAction;
import com.zendeno.frontend.heap.actions.ToStringAction;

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

public abstract class AbstractObjectTreeView extends BaseTreeView<MainWindow> implements ReferenceInfoProvider
{
    public static final int DEFAULT_PAGE_SIZE = 25;

    private ObjectTree tree;
    private StandardScrollPane treePane;
    /**
     * Reorders only the root's direct children; a null comparator turns resort and the sorting in
     * replaceModel into no-ops.
     */
    private Comparator<ObjectTreeNodeBase> comparator;
    private ViewContext context;
    /**
     * Built at the start of createComponents, before the superclass components; it receives
     * selections, data updates and reloads, and supplies toolbar and popup actions.
     */
    private ReferencesView presenter;
    private ToStringAction toggleAction;
    private ShowNodesInGraphAction exportAction;
    private JButton exportButton;
    private RunScriptAction dumpAction;
    private JButton dumpButton;
    /**
     * Static, so the toString overhead dialog is shown at most once across all views in the
     * process, not once per view.
     */
    private static boolean toStringWarningShown;

    public abstract TreeSettings getTreeSettings();
    protected abstract ReferenceDirection getQuery();
    protected abstract ObjectTreeConfig createColumnModel();
    protected abstract ObjectNodeComparator createSortComparator();
    protected abstract ReferencesView createPresenter();
    /**
     * Called by the will-expand listener with setNodesAsLoaded true; throwing ExpandVetoException
     * cancels the expansion.
     */
    protected abstract boolean expandNode(HeapNode heapNode, boolean setNodesAsLoaded,
                                          TreeExpansionEvent event) throws ExpandVetoException;

    public AbstractObjectTreeView(ViewContext vc)
    {
        super(vc.getController().getHeapWalkerView().getMainWindow());
        this.context = vc;
    }

    public ViewContext getContext()
    {
        return context;
    }

    public ToStringAction getToggleAction()
    {
        return toggleAction;
    }

    protected ObjectTree getTree()
    {
        return tree;
    }

    @Override
    protected boolean isColumnConfigurable()
    {
        return false;
    }

    @Override
    public ClassRecord getReferenceInfo()
    {
        // Only the lead selection path counts; the result is null when nothing is selected or the
        // last node is not a HeapNode.
        TreePath path = getTreeComponent().getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node instanceof HeapNode) return ((HeapNode) node).getClassDescriptor();
        }
        return null;
    }

    @Override
    public void handleUpdate(UpdateEvent updateEvent)
    {
        // Tree options are reapplied before the nodes refresh, and the presenter is told last,
        // once the tree already reflects the update.
        super.handleUpdate(updateEvent);
        refreshTreeModel();
        refreshNodes();
        presenter.dataUpdated();
    }

    public ReferencesView getPresenter()
    {
        return presenter;
    }

    public void refresh()
    {
        // Unlike handleUpdate, existing nodes are not refreshed; the presenter is asked to reload
        // instead.
        refreshTreeModel();
        presenter.reload();
    }

    protected void refreshTreeModel()
    {
        getTree().applyOptions(getTreeSettings().getTreeOptions());
    }

    public void refreshNodes()
    {
        DefaultTreeModel dtm = (DefaultTreeModel) tree.getModel();
        // Depth-first enumeration yields children before their parents and the root last; every
        // node is reported changed, refreshable or not, so each row repaints.
        Enumeration enumeration = ((DefaultMutableTreeNode) dtm.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) enumeration.nextElement();
            if (defaultMutableTreeNode instanceof RefreshableNode) {
                RefreshableNode thisNode = (RefreshableNode) defaultMutableTreeNode;
                thisNode.refresh();
            }
            dtm.nodeChanged(defaultMutableTreeNode);
        }
    }

    @Override
    protected void fillToolBar(ToolBarBuilder builder)
    {
        // Main group holds search, clipboard, the presenter's instance and reference actions, then
        // toString and inspection; superclass items follow, and the extra group gets graph export
        // and the script action.
        builder.addAction(getSearchAction(), ToolBarBuilder.MAIN_GROUP);
        builder.addAction(getClipboardAction(), ToolBarBuilder.MAIN_GROUP);
        builder.addAction(presenter.getShowInstancesAction(), ToolBarBuilder.MAIN_GROUP);
        builder.addAction(presenter.getShowReferencesAction(), ToolBarBuilder.MAIN_GROUP);
        builder.addSeparator(ToolBarBuilder.MAIN_GROUP);
        builder.addAction(toggleAction, ToolBarBuilder.MAIN_GROUP);
        builder.addAction(presenter.getInspectionAction(), ToolBarBuilder.MAIN_GROUP);
        builder.addSeparator(ToolBarBuilder.MAIN_GROUP);
        super.fillToolBar(builder);
        builder.addAction(getCopyAction(), ToolBarBuilder.EXTRA_GROUP);
        builder.addAction(getDumpAction(), ToolBarBuilder.EXTRA_GROUP);
        builder.addSeparator(ToolBarBuilder.EXTRA_GROUP);
    }

    @Override
    protected boolean isSearchable()
    {
        return false;
    }

    @Override
    protected boolean isFilterable()
    {
        return false;
    }

    @Override
    protected boolean isExportable()
    {
        return false;
    }

    @Override
    public void setControlsEnabled(boolean b)
    {
        super.setControlsEnabled(b);
        // The header stays enabled even when the superclass has just disabled the other controls.
        getHeaderComponent().setEnabled(true);
    }

    public ShowNodesInGraphAction getCopyAction()
    {
        return exportAction;
    }

    public JButton getExportButton()
    {
        return exportButton;
    }

    public RunScriptAction getDumpAction()
    {
        return dumpAction;
    }

    public JButton getDumpButton()
    {
        return dumpButton;
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        // Created here so that createComponents can build the export and script buttons from them.
        toggleAction = new ToStringAction(this);
        exportAction = new ShowNodesInGraphAction(this);
        dumpAction = new RunScriptAction(this);
    }

    @Override
    protected void createComponents()
    {
        // The presenter is created first so it exists before the superclass components are built.
        presenter = createPresenter();
        super.createComponents();
        tree = new ObjectTree(this, createColumnModel());
        // Rows are two pixels taller than the standard line height.
        tree.setRowHeight(GuiHelper.LINE_HEIGHT + 2);
        getClipboardAction().attachTo(tree);
        getSearchAction().attachTo(tree);
        treePane = new StandardScrollPane(tree);

        comparator = createSortComparator();
        // exportAction and dumpAction are dereferenced here, so createActions must already have
        // run.
        exportButton = exportAction.createButton();
        dumpButton = dumpAction.createButton(false);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        JPanel center = getContentPanel();
        center.setLayout(new BorderLayout());
        center.add(treePane, BorderLayout.CENTER);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        tree.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent event)
                throws ExpandVetoException
            {
                TreePath p = event.getPath();
                Object o = p.getLastPathComponent();
                // Only HeapNode paths reach expandNode; other node types expand without loading
                // anything.
                if (o instanceof HeapNode) {
                    expandNode((HeapNode) o, true, event);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent treeExpandEvent)
                throws ExpandVetoException
            {
            }
        });

        // The selection is rebuilt before action states update, so the states can reflect the new
        // selection.
        tree.addTreeSelectionListener(x -> {
            updateSelection();
            updateActionStates();
        });

        // Press, release and click are all forwarded to the popup helper, since Swing reports the
        // popup trigger on different events on different platforms.
        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                handleMouse(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                handleMouse(e);
            }
        });
    }

    protected boolean isFeatureEnabled()
    {
        // True only while the main window's connection is live.
        return ((MainWindow) getSession().getOwner()).getConnection().isLive();
    }

    public HeapWalkerView getSession()
    {
        return context.getController().getHeapWalkerView();
    }

    private void handleMouse(MouseEvent e)
    {
        GuiHelper.showPopup(e, getPopupMenuProvider(), tree);
    }

    public void updateSelection()
    {
        // Without a live connection the method returns at once, leaving the presenter and actions
        // in their previous state.
        if (!((MainWindow) getSession().getOwner()).getConnection().isLive()) return;
        ObjectTree tree = getTree();
        TreePath[] paths = tree.getSelectionPaths();
        List<HeapSelection> selected = new ArrayList<>();

        // Set when at least one selected reference node is extra.
        boolean allSelectedExtra = false;
        if (paths != null) {
            for (TreePath path : paths) {
                Object o = path.getLastPathComponent();
                // Checks run in this order, so a node is classified by the first type it matches;
                // nodes of other types add no selection.
                if (o instanceof ReferenceNodeBase) {
                    ReferenceNodeBase rn = (ReferenceNodeBase) o;
                    allSelectedExtra = allSelectedExtra || rn.isExtra();
                    HeapItem item = rn.getItem();
                    // A synthetic reference with a known source is selected without its item, so
                    // only the reference is carried; a synthetic reference with source UNKNOWN
                    // keeps its item.
                    if (rn.getReference().isSynthetic() && rn.getReference().getSource() != HeapObjectSource.UNKNOWN) {
                        item = null;
                    }
                    selected.add(new HeapSelection(item, rn.getReference()));
                }
                else if (o instanceof ObjectTreeNodeBase) {
                    selected.add(new HeapSelection(((ObjectTreeNodeBase<?>) o).getItem()));
                }
                else if (o instanceof OutgoingNode) {
                    OutgoingNode on = (OutgoingNode) o;
                    selected.add(new HeapSelection(on.getReferencedItem(), on.getClassDescriptor()));
                }
                else if (o instanceof GroupingNode) {
                    GroupingNode gn = (GroupingNode) o;
                    // A grouping node selects its parent's item flagged as a group; the parent
                    // must be a HeapNode or the cast fails.
                    selected.add(new HeapSelection(((HeapNode) gn.getParent()).getItem(), true));
                }
            }
        }
        // Clipboard is enabled whenever any path is selected, even if no HeapSelection was built
        // from it.
        getClipboardAction().setEnabled(paths != null);
        getSearchAction().setEnabled(true);

        ValueKind valueKind = ((MainWindow) getOwnerWindow()).getValueKind();
        // The value panel is fed only while it is displayed; it gets both the items and the nodes
        // of the selected paths.
        if (valueKind != null && valueKind.isDisplayed()) {
            valueKind.showValues(tree.getItemsFor(paths), tree.getNodesFor(paths), null);
        }
        applySelection(selected, allSelectedExtra, paths);
    }

    protected void applySelection(List<HeapSelection> selected, boolean allSelectedExtra, TreePath[] selectionPaths)
    {
        presenter.setSelection(selected);
        boolean any = hasExportableItems(selected);
        exportAction.setEnabled(any);
        // Two selected objects enable export but not the script action, which needs exactly one
        // selection; a selection holding only a group enables neither.
        dumpAction.setEnabled(any && selected.size() == 1);
    }

    private boolean hasExportableItems(List<HeapSelection> selected)
    {
        // True as soon as one selection is not a group and has a non-null item; an empty list
        // gives false.
        boolean any = false;
        for (HeapSelection heapSelection : selected) {
            if (!heapSelection.isGroup() && heapSelection.getSelectedItem() != null) {
                any = true;
                break;
            }
        }
        return any;
    }

    @Override
    public void updateRows(DefaultMutableTreeNode node, int first, int last)
    {
        updateRows(node, first, last, tree);
    }

    @Override
    public AggregationLevel getAggregationLevel()
    {
        // Aggregation is fixed at class level for every subclass that does not override it.
        return AggregationLevel.CLASS;
    }

    @Override
    public ColumnDescriptor<?> getExtraColumn()
    {
        return null;
    }

    @Override
    public void resort()
    {
        // nodeStructureChanged on the root makes JTree drop the expansion state of everything
        // below it.
        if (comparator != null) {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            sortChildren(model);
            model.nodeStructureChanged((TreeNode) model.getRoot());
        }
    }

    private void sortChildren(DefaultTreeModel model)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        // Every root child must be an ObjectTreeNodeBase or the cast fails; deeper levels keep
        // their order.
        ArrayList<ObjectTreeNodeBase> nodes = new ArrayList<>(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            nodes.add((ObjectTreeNodeBase) root.getChildAt(i));
        }
        nodes.sort(comparator);
        // Children are removed and re-added in sorted order without model events; callers fire the
        // structure change or install the model afterwards.
        root.removeAllChildren();
        for (ObjectTreeNodeBase node : nodes) {
            root.add(node);
        }
    }

    @Override
    public RendererDecorator createRendererDecorator(RenderContext cookie, TreeCellRenderer renderer)
    {
        // Each renderer decorator gets this view together with the render context and the wrapped
        // renderer.
        return new NodeUtils(this, cookie, renderer);
    }

    @Override
    protected JTree getTreeComponent()
    {
        return tree;
    }

    @Override
    public NodeFilter getNodeFilter()
    {
        return null;
    }

    @Override
    public DefaultTableColumnModel getColumnModel(ObjectTree tree)
    {
        return buildColumnModel(tree);
    }

    @Override
    protected String getValueColumnName()
    {
        return FrontendMessages.getMessage("retained.size.column");
    }

    @Override
    protected String getValueColumnDescription()
    {
        return FrontendMessages.getHtml("heap.walker.references.value.description",
                                        "The size of the object and all objects that are exclusively referenced by this object." +
                                          "<p>If this object were garbage collected, you would save this amount of memory.</p>");
    }

    @Override
    protected String getNameColumnName()
    {
        return FrontendMessages.getMessage("object.column");
    }

    public void replaceModel(DefaultTreeModel model)
    {
        // Sorting happens before the model is installed, so no separate structure event is needed.
        if (comparator != null) {
            sortChildren(model);
        }
        applyModel(model);
        // The selection is recomputed against the new model before the afterModelUpdate hook runs.
        updateSelection();
        afterModelUpdate();
    }

    protected void applyModel(DefaultTreeModel model)
    {
        tree.setModel(model);
    }

    @Override
    protected ColumnModel createTreeColumnModel()
    {
        return new ObjectColumnModel(this);
    }

    @Override
    public String getViewTitle()
    {
        return FrontendMessages.getMessage("instances.label");
    }

    @Override
    protected TreeHandler createTreeHandler()
    {
        return new ObjectTreeHandler(this);
    }

    public JPopupMenu createContextMenu()
    {
        ActionPopupMenu menu = new ActionPopupMenu();
        presenter.fillPopupMenu(menu);
        return menu;
    }

    public void disableActions()
    {
        presenter.clearSelection();
        getClipboardAction().setEnabled(false);
        getSearchAction().setEnabled(false);
        exportAction.setEnabled(false);
        dumpAction.setEnabled(false);
    }

    public void setActive(boolean active)
    {
        toggleAction.setEnabled(shouldBeEnabled(active));
        getSearchAction().setEnabled(active);
        if (!active) {
            disableActions();
        }
        else {
            updateSelection();
        }
    }

    protected boolean shouldBeEnabled(boolean active)
    {
        return active;
    }

    public void saveState(TreeViewState state)
    {
        JTree tree = getTreeComponent();
        // The same model object the tree shows is stored, along with the history and the selected
        // paths.
        state.setHistory(getHistory());
        state.setTreeModel((DefaultTreeModel) tree.getModel());
        state.setPaths(tree.getSelectionPaths());
    }

    public void restoreState(TreeViewState state)
    {
        // The model is reinstalled only in tree view mode; the selection is restored in every
        // mode, with updateSelection run after it.
        if (state.getViewMode() == TreeViewMode.TREE) {
            replaceModel(state.getTreeModel());
        }
        state.selectAndReveal(getTreeComponent(), this::updateSelection);
    }

    /**
     * Empty hook, called last by replaceModel.
     */
    public void afterModelUpdate()
    {
    }

    public List<ChildSelection> getSelectedItems()
    {
        // Selected children are collected using the subclass's reference direction.
        return ChildSelection.collect(tree, getQuery());
    }

    @Override
    protected void addParameters(List<ParameterEntry> parameters)
    {
        // Context parameters are added before those of the superclass.
        getContext().contributeParameters(parameters);
        super.addParameters(parameters);
    }

    @Override
    protected synchronized boolean writeExport(PrintWriter writer, File file)
    {
        // The superclass export is written first, then the context's data; the method returns true
        // whatever the superclass returned.
        super.writeExport(writer, file);
        getContext().writeExportData(writer, file);
        return true;
    }

    public void loadToStringValues()
    {
        // Nothing is requested unless requireLiveSession reports a live session.
        if (!getSession().requireLiveSession()) return;

        AggregateRequest request = new AggregateRequest();
        // Keyed by item id; if two nodes show the same id, the later one in the enumeration keeps
        // the map slot, while the request receives the id twice.
        final LongKeyMap<HeapNode> nodeMap = new LongKeyHashMap<>();
        Enumeration enu = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (enu.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enu.nextElement();
            if (node instanceof HeapNode) {
                HeapNode heapNode = (HeapNode) node;
                HeapItem item = getReferenceOf(heapNode);
                if (item == null) continue;
                // Only items without a toString value yet are requested, so repeated calls fetch
                // just the new nodes.
                if (item.getToStringValue() == null) {
                    long id = item.getId();
                    nodeMap.put(id, heapNode);
                    // class items are requested through the id of their class object
                    boolean classLoader = item.getType() == ItemType.CLASS;
                    // A class item with id 7 whose class object id is 42 adds (7, 42, true); an
                    // ordinary object with id 9 adds (9, 9, false).
                    request.add(id, classLoader ? item.getClassDesc().getClassObjectId() : id, classLoader);
                }
            }
        }
        // When every item already has a value, no request is sent and no busy indicator is shown.
        if (nodeMap.size() > 0) {
            getContext().startBusy();
            ((MainWindow) getSession().getOwner()).getConnection().send(request, response -> {
                // The busy indicator stops in the response callback, and applying the values is
                // posted to the event dispatch thread because it changes the Swing model.
                getContext().stopBusy();
                AggregateResponse result = (AggregateResponse) response.getResult();
                EventQueue.invokeLater(() -> applyToStringValues(nodeMap, result.getToStringValues()));
            });
        }
    }

    protected HeapItem getReferenceOf(HeapNode heapNode)
    {
        HeapItem item = heapNode.getItem();
        // A HeapDataSource that is not pending yields null and is skipped; any other node yields
        // its item, which can itself be null.
        if (item instanceof HeapDataSource && !((HeapDataSource) item).isPending()) {
            return null;
        }
        return heapNode.getItem();
    }

    private void applyToStringValues(final LongKeyMap<HeapNode> nodeMap, LongKeyMap<String> objMap)
    {
        final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        // Ids in the response that have no node in nodeMap are ignored; values go into the current
        // set state, and nodeChanged repaints the row.
        objMap.forEach((key, value) -> {
            HeapNode heapNode = nodeMap.get(key);
            if (heapNode != null) {
                getSession().getCurrentSetState().setToStringValue(getReferenceOf(heapNode), value);
                model.nodeChanged(heapNode);
            }
        });
        // The information dialog follows the first applied batch, and the static flag then
        // suppresses it everywhere.
        if (!toStringWarningShown) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("overhead.warning.alert"),
                                   FrontendMessages.getText("to.string.overhead.warning.message",
                                                            "Calculating toString values can be an expensive or invasive operation and is never done automatically." +
                                                              "\n\nWhen you open or add further references, you have to invoke this action again in order to see the" +
                                                              "\ntoString values of the newly displayed objects."), JOptionPane.INFORMATION_MESSAGE,
                                   Feature.TO_STRING_MESSAGE);
            toStringWarningShown = true;
        }
    }

    public void invokeSelectedAction()
    {
        // With no selection nothing happens; with a selection but no heap items, an empty list is
        // still set and the action still fires.
        List<HeapItem> items = new ArrayList<>();
        TreePath[] paths = getTree().getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                Object node = path.getLastPathComponent();
                if (node instanceof HeapNode) {
                    HeapItem item = ((HeapNode) node).getItem();
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            getContext().getController().getNavigator().getObjectSelection().setObjects(items);
            // The action receives this view as source with event id 0 and a null command.
            getContext().getController().getUseObjectsAction().actionPerformed(new ActionEvent(this, 0, null));
        }
    }

    public void rebuildTree()
    {
        tree.rebuild();
    }

    @Override
    protected boolean isTopLevelNode(DefaultMutableTreeNode node)
    {
        // Only ObjectTreeNodeBase nodes count as top-level nodes.
        return node instanceof ObjectTreeNodeBase;
    }

    public TreePath[] getSelectedPaths()
    {
        return getTree().getSelectionPaths();
    }

    public boolean isVisibleObject(HeapItem item)
    {
        // Every item counts as visible unless a subclass overrides this.
        return true;
    }
}
