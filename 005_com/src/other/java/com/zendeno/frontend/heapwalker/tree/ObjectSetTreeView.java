/*
 * Abstract panel that shows a heap object set as a table tree whose selection drives a group of
 * actions. Subclasses supply the tree model, sort comparator, references helper, query direction
 * and expansion handling. Setup runs in four steps: initColumnActions creates the three actions,
 * initTableState builds the helper, tree, scroll pane, comparator and buttons, initSort places the
 * scroll pane, and addListeners wires expansion, selection and mouse events. Every selection
 * change goes through updateSelection, which hands the selection to the helper and sets which
 * actions are enabled. restoreState puts a saved model and selection back while suppressSelection
 * keeps expansion callbacks quiet. loadToStringValues sends one request for the missing toString
 * texts and applies the answers on the event thread.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.renderer.CellRendererHolder;
import com.welneria.framework.gui.renderer.RendererContext;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.Feature;
import com.zendeno.view.settings.SizeScaleSettings;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.core.comm.request.params.ToStringRequest;
import com.zendeno.core.snapshot.StringTableData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.Sourced;
import com.zendeno.core.util.collections.primitive.Cache;
import com.zendeno.core.util.collections.primitive.NodeMap;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.calltree.legend.AbstractTableTreePanel;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree.legend.TableTreeView;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.HeapObjectProvider;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heap.walker.references.view.SelectionEntry;
import com.zendeno.frontend.graph.tree.ReferenceNode;
import com.zendeno.frontend.graph.tree.TreeNodeBase;
import com.zendeno.frontend.instanceactions.RunScriptOnInstanceAction;
import com.zendeno.frontend.instanceactions.ShowNodesInGraphAction;
import com.zendeno.frontend.instanceactions.ToStringAction;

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
 * Base class view for a tree showing objects.
 */
public abstract class ObjectSetTreeView extends AbstractTableTreePanel<FrontendContext> implements HeapObjectProvider
{

    /**
     * Static, so it is shared by every instance of this class. Once any view has shown the
     * toString overhead message, no view shows it again.
     */
    private static boolean sizeWarningShown;

    private ScrollPane scrollPane;

    /**
     * Created in initTableState and null before then. Most methods here use it without a null
     * check.
     */
    private TableTreeView tree;
    /**
     * Null when createComparator returns null; refreshColumns and setModelAndRefresh then skip
     * sorting.
     */
    private Comparator<ObjectTreeNode> sortComparator;
    private BaseViewPanel host;
    private ToStringAction filterAction;
    private ShowNodesInGraphAction removeAction;
    private JButton actionButton;
    private RunScriptOnInstanceAction detailAction;
    private JButton detailButton;
    private AbstractReferencesView helper;
    /**
     * True only while restoreState runs. During that time the will-expand listener skips
     * onNodeExpanding, and isRestoring reports the flag to subclasses.
     */
    private boolean suppressSelection;

    /**
     * The view settings are read from the host's heap walker session, so the host must already
     * have a walker with a session.
     */
    public ObjectSetTreeView(BaseViewPanel host)
    {
        super(host.getHeapWalker().getSession().getViewSettings());
        this.host = host;
    }

    public abstract SizeScaleSettings getDataSource();

    protected abstract ReferenceDirection getQueryRequest();

    protected abstract SizeSortedTreeView createTreeModel();

    protected abstract ObjectComparator createComparator();

    protected abstract AbstractReferencesView createHelper();

    /**
     * The will-expand listener calls this with includingIdentical set to true. An
     * ExpandVetoException thrown here cancels the expansion.
     */
    protected abstract boolean onNodeExpanding(TreeNodeBase src, boolean includingIdentical, TreeExpansionEvent event) throws
                                                                                                                       ExpandVetoException;

    public BaseViewPanel getHost()
    {
        return host;
    }

    public ToStringAction getFilterAction()
    {
        return filterAction;
    }

    protected TableTreeView getTree3()
    {
        return tree;
    }

    @Override
    protected boolean isExportable()
    {
        return false;
    }

    /**
     * Looks only at the first selected path. Returns null when nothing is selected or when the
     * last component is not a TreeNodeBase.
     */
    @Override
    public ClassInfo getHeapObject()
    {
        TreePath tp = getTree().getSelectionPath();
        if (tp != null)
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) tp.getLastPathComponent();
            if (n instanceof TreeNodeBase)
            {
                return ((TreeNodeBase) n).getHeapInfo();
            }

        }
        return null;
    }

    @Override
    public void applyConfiguration(SettingsChangeEvent kind)
    {
        // The base settings are applied first. Then the scale statistics are updated, every node
        // is repainted and the helper re-applies its selection.
        super.applyConfiguration(kind);
        updateRootData();
        refreshNodes();
        helper.refreshSelection();
    }

    public AbstractReferencesView getHelper()
    {
        return helper;
    }

    /**
     * Unlike applyConfiguration, this resets the helper's selection instead of refreshing it and
     * does not repaint the nodes.
     */
    public void refresh()
    {
        updateRootData();
        helper.resetSelection();
    }

    protected void updateRootData()
    {
        getTree3().updateStats(getDataSource().getSizeScale());
    }

    /**
     * Walks the whole tree depth first, children before their parents. Hyperlink nodes have their
     * state reset, and nodeChanged fires for every node so the renderers recompute. The model root
     * must be a DefaultMutableTreeNode.
     */
    public void refreshNodes()
    {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        Enumeration<?> nodeEnum = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration();
        while (nodeEnum.hasMoreElements())
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodeEnum.nextElement();
            if (n instanceof HyperlinkContainer)
            {
                ((HyperlinkContainer) n).resetState();
            }
            model.nodeChanged(n);
        }
    }

    @Override
    protected void buildToolbar(MenuBuilder toolbar)
    {
        toolbar.addAction(getLegendToggleAction(), MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addAction(getSelectAction(), MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addAction(helper.getSelectedObjectsAction(), MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addAction(helper.getReferencesAction(), MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addAction(filterAction, MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addItem(helper.createToggleMenuItem(), MenuBuilder.PRIORITY_MEDIUM);
        toolbar.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

        // The base toolbar items sit between this class's medium-priority group and its
        // low-priority group.
        super.buildToolbar(toolbar);

        toolbar.addAction(getRemoveAction(), MenuBuilder.PRIORITY_LOW);
        toolbar.addAction(getDetailAction(), MenuBuilder.PRIORITY_LOW);
        toolbar.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected boolean showsExpandActions()
    {
        return false;
    }

    @Override
    protected boolean showsSelectAction()
    {
        return false;
    }

    @Override
    protected boolean showsCallTreeActions()
    {
        return false;
    }

    @Override
    public void setActive(boolean active)
    {
        // The view settings action is enabled whatever the active flag says.
        super.setActive(active);
        getViewSettingsAction().setEnabled(true);
    }

    public ShowNodesInGraphAction getRemoveAction()
    {
        return removeAction;
    }

    public JButton getActionButton()
    {
        return actionButton;
    }

    public RunScriptOnInstanceAction getDetailAction()
    {
        return detailAction;
    }

    public JButton getDetailButton()
    {
        return detailButton;
    }

    @Override
    protected void initColumnActions()
    {
        super.initColumnActions();

        // These three actions must exist before initTableState, which creates buttons from two of
        // them. updateSelectionState and clearSelectionState also use all three without null
        // checks.
        filterAction = new ToStringAction(this);
        removeAction = new ShowNodesInGraphAction(this);
        detailAction = new RunScriptOnInstanceAction(this);
    }

    @Override
    protected void initTableState()
    {
        // The helper is used without null checks by buildToolbar, refresh, applyConfiguration and
        // the selection methods, so it is created first.
        helper = createHelper();
        super.initTableState();
        tree = new TableTreeView(this, createTreeModel());
        // Rows are two pixels taller than the standard tree row height.
        tree.setRowHeight(TreeUtils.rowHeight + 2);
        getSelectAction().setTree(tree);
        getLegendToggleAction().setTree(tree);

        scrollPane = new ScrollPane(tree);
        sortComparator = createComparator();

        // This fails if initColumnActions has not run yet, because removeAction and detailAction
        // would still be null.
        actionButton = removeAction.createButton();
        detailButton = detailAction.createButton(false);
    }

    @Override
    protected void initSort()
    {
        super.initSort();

        // The content panel switches to BorderLayout so the scroll pane fills its center.
        JPanel sortPanel = getContentPanel();
        sortPanel.setLayout(new BorderLayout());

        sortPanel.add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        tree.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            @Override
            public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException
            {
                // While a saved state is being restored, expanding the restored paths must not
                // start onNodeExpanding's work.
                if (suppressSelection)
                {
                    return;
                }
                final Object node = e.getPath().getLastPathComponent();
                if (node instanceof TreeNodeBase)
                {
                    onNodeExpanding((TreeNodeBase) node, true, e);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException
            {
            }
        });

        // Each selection change first recomputes the action states and only then notifies
        // listeners, so listeners see the updated actions.
        tree.addTreeSelectionListener((event) -> {
            updateSelection();
            notifySelectionChanged();
        });

        // Swing reports the popup trigger on press on some platforms and on release on others, so
        // all three mouse events are forwarded.
        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                onMouse(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                onMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                onMouse(e);
            }
        });
    }

    protected boolean isDisplayEnabled()
    {
        // Same availability check that makes updateSelection return early.
        return ((FrontendContext) getSession().getContext()).getDataState().isAvailable();
    }

    public DescriptionContext getSession()
    {
        return host.getHeapWalker().getSession();
    }

    private void onMouse(MouseEvent e)
    {
        TreeUtils.showPopupMenu(e, getPopupMenu(), tree);
    }

    public void updateSelection()
    {
        // When the data state is unavailable, nothing changes: the actions keep their old states.
        if (!((FrontendContext) getSession().getContext()).getDataState().isAvailable())
        {
            return;
        }
        TableTreeView tree = getTree3();
        TreePath[] paths = tree.getSelectionPaths();
        List<SelectionEntry> selection = new ArrayList<SelectionEntry>();
        boolean commentsDisabled = false;
        if (paths != null)
        {
            for (TreePath path : paths)
            {
                TreeNode last = (TreeNode) path.getLastPathComponent();
                // SelectionEntry.from may return null, and those nodes are simply left out of the
                // list. commentsDisabled becomes true as soon as any selected ReferenceNode
                // reports isSelected; for example, two selected reference nodes where one is
                // selected give true.
                SelectionEntry entry = SelectionEntry.from(last);
                if (entry != null)
                {
                    selection.add(entry);
                }
                if (last instanceof ReferenceNode)
                {
                    commentsDisabled = commentsDisabled || ((ReferenceNode) last).isSelected();
                }
            }
        }
        // The select action is enabled whenever at least one path is selected. The legend toggle
        // is always enabled here.
        getSelectAction().setEnabled(paths != null);
        getLegendToggleAction().setEnabled(true);

        DetailDialog detailDialog = getFrontendContext().getDetailDialog();
        // The detail dialog is updated only when it exists and is currently visible.
        if (detailDialog != null && detailDialog.isDetailVisible())
        {
            String selectedText = tree.getSelectionText(paths);
            detailDialog.showTextInView(selectedText, tree.getSelectionKind(paths), null);
        }

        // An empty selection is passed on too, which disables the remove and detail actions.
        updateSelectionState(selection, commentsDisabled, paths);

    }

    /**
     * Updates action states for the provided selection.
     * @param selection a selection resolved to SelectionEntry entities.
     * @param commentsDisabled flag collected from the selected reference nodes.
     * @param paths the selected tree paths.
     */
    protected void updateSelectionState(List<SelectionEntry> selection, boolean commentsDisabled, TreePath[] paths)
    {
        helper.setSelection(selection);
        // With two entries where only one is copyable, removeAction is enabled but detailAction is
        // not, because detailAction needs exactly one entry. A single copyable entry enables both.
        boolean haveCopyable = hasCopyableSelection(selection);
        removeAction.setEnabled(haveCopyable);
        detailAction.setEnabled(haveCopyable && selection.size() == 1);
    }

    /**
     * Returns true at the first entry that is not blocked and has a target. An empty list gives
     * false.
     */
    private boolean hasCopyableSelection(List<SelectionEntry> selection)
    {
        for (SelectionEntry entry : selection)
        {
            if (!entry.isBlocked() && entry.getTarget() != null)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void expandToLevel(DefaultMutableTreeNode node, int currentLevel, int level)
    {
        // The expansion always uses this view's own tree, whatever tree the caller had in mind.
        expandRecursively(node, currentLevel, level, tree);
    }

    @Override
    public AggregationLevel getAggregationLevel()
    {
        return AggregationLevel.CLASS;
    }

    @Override
    public ViewFilterPanel<?> getTreeFilter()
    {
        return null;
    }

    @Override
    public void refreshColumns()
    {
        // Only the root's direct children are re-sorted. nodeStructureChanged on the root then
        // makes the tree rebuild its display from the new order.
        if (sortComparator != null)
        {
            DefaultTreeModel tmodel = (DefaultTreeModel) tree.getModel();
            sortRootChildren(tmodel);
            tmodel.nodeStructureChanged((TreeNode) tmodel.getRoot());
        }

    }

    /**
     * Every root child is cast to ObjectTreeNode, so any other child type would throw
     * ClassCastException. List.sort is stable, so equal nodes keep their previous relative order.
     * All children are removed and re-added in sorted order.
     */
    private void sortRootChildren(DefaultTreeModel tmodel)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tmodel.getRoot();
        ArrayList<ObjectTreeNode> children = new ArrayList<ObjectTreeNode>(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++)
        {
            children.add((ObjectTreeNode) root.getChildAt(i));
        }

        children.sort(sortComparator);

        root.removeAllChildren();
        for (ObjectTreeNode child : children)
        {
            root.add(child);
        }
    }

    @Override
    public CellRendererHolder createHeaderUi(RendererContext holder, TreeCellRenderer defaultRenderer)
    {
        // Each header renderer is an InstanceNodeView bound to this view, which it uses to check
        // the session for retained sizes.
        return new InstanceNodeView(this, holder, defaultRenderer);
    }

    @Override
    protected JTree getTree()
    {
        return tree;
    }

    @Override
    public DefaultTableColumnModel buildColumnModel(TableTreeView treeView)
    {
        return createColumns(treeView);
    }

    @Override
    protected String getNameKey()
    {
        return HeapWalkerMessages.getString("retained.size.column");
    }

    @Override
    protected String getNameTooltip()
    {
        return HeapWalkerMessages.getHtml("heap.walker.references.value.description",
                                     "The size of the object and all objects that are exclusively referenced by this object.<p>If this object were garbage collected, you would save this amount of memory.</p>");
    }

    @Override
    protected String getValueKey()
    {
        return HeapWalkerMessages.getString("object.column");
    }

    /**
     * Sorting happens before the model is installed, so the tree first appears already sorted. The
     * actions are then recomputed for whatever selection the new model leaves, and the
     * afterRefresh hook runs last.
     */
    public void setModelAndRefresh(DefaultTreeModel model)
    {
        if (sortComparator != null)
        {
            sortRootChildren(model);
        }
        setModel(model);
        updateSelection();
        afterRefresh();
    }

    protected void setModel(DefaultTreeModel model)
    {
        tree.setModel(model);
    }

    @Override
    protected NodeContextMenu createColumnHandler()
    {
        return new ObjectContextMenu(this);
    }

    @Override
    public String getSortTitle()
    {
        return HeapWalkerMessages.getString("instances.label");
    }

    @Override
    protected SearchCellRenderer createColumnRenderer()
    {
        return new ObjectTableCellRenderer(this);
    }

    public DefaultPopupMenu buildSummary()
    {
        DefaultPopupMenu summary = new DefaultPopupMenu();
        helper.addMenuItems(summary);
        return summary;
    }

    /**
     * Disables every selection-driven action and tells the helper it is hidden. setEnabledState
     * calls this when the view is switched off.
     */
    public void clearSelectionState()
    {
        helper.onHide();
        getSelectAction().setEnabled(false);
        getLegendToggleAction().setEnabled(false);
        removeAction.setEnabled(false);
        detailAction.setEnabled(false);
    }

    public void setEnabledState(boolean enabled)
    {
        // Going through isEnabledFor lets a subclass keep filterAction disabled even when the view
        // is enabled. Disabling clears all selection state, while enabling recomputes it from the
        // current selection.
        filterAction.setEnabled(isEnabledFor(enabled));
        getLegendToggleAction().setEnabled(enabled);
        if (!enabled)
        {
            clearSelectionState();
        }
        else {updateSelection();}
    }

    protected boolean isEnabledFor(boolean enabled)
    {
        return enabled;
    }

    public void saveState(TreeModelState modelState)
    {
        // The model object itself is stored, not a copy, so restoreState puts the same model
        // instance back.
        JTree t = getTree();
        modelState.setModel((DefaultTreeModel) t.getModel());
        modelState.setSelectionPaths(t.getSelectionPaths());
    }

    public void restoreState(TreeModelState modelState)
    {
        // The finally block resets the flag even if restoring throws. Without it, later expansions
        // would never reach onNodeExpanding.
        suppressSelection = true;
        try
        {
            setModelAndRefresh(modelState.getModel());
            // updateSelection is passed as a callback so the actions follow the restored
            // selection.
            modelState.restoreSelection(getTree(), this::updateSelection);
        }
        finally
        {
            suppressSelection = false;
        }
    }

    protected boolean isRestoring()
    {
        return suppressSelection;
    }

    public void afterRefresh()
    {
    }

    public List<SelectedNode> getSelectedItems()
    {
        // The reference direction comes from the subclass through getQueryRequest.
        return SelectedNode.fromTree(tree, getQueryRequest());
    }

    @Override
    protected void onItemsAdded(List<ItemDescriptor> items)
    {
        // The host receives the added items before the base class handles them.
        getHost().addParameters(items);
        super.onItemsAdded(items);
    }

    @Override
    protected synchronized boolean exportToFile(PrintWriter writer, File file)
    {
        super.exportToFile(writer, file);
        getHost().writeSelection(writer, file);
        return true;
    }

    public void loadToStringValues()
    {
        // Outside a live session nothing is requested.
        if (!getSession().isLive())
        {
            return;
        }

        final ToStringRequest request = new ToStringRequest();
        // Nodes are keyed by object id so that each returned text can be matched to the node it
        // belongs to.
        final Cache<TreeNodeBase> nodes = new NodeMap<TreeNodeBase>();
        Enumeration<?> enumeration = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            if (node instanceof TreeNodeBase)
            {
                TreeNodeBase treeNode = (TreeNodeBase) node;
                HeapItem instanceInfo = getValueOf(treeNode);
                // Items that already have a toString value are skipped, as are those for which
                // getValueOf returns null.
                if (instanceInfo != null && instanceInfo.getToStringValue() == null)
                {
                    long id = instanceInfo.getId();
                    nodes.put(id, treeNode);
                    boolean isClass = instanceInfo.getType() == HeapObjectType.CLASS;
                    // For a class object, the class info's class-object id goes in the second
                    // argument with the flag set to true. Any other object passes its own id twice
                    // with the flag false.
                    request.addObject(id, isClass ? instanceInfo.getClassInfo().getClassObjectId() : id, isClass);
                }
            }
        }
        // No request is sent and no progress is shown when no node needs a value.
        if (nodes.size() > 0)
        {
            getHost().startProgress();
            ((FrontendContext) getSession().getContext()).getCommandExecutor().execute(CommandType.HEAP_DUMP_DATA_TO_STRING, request, StringTableData.class, data -> {
                // Progress stops inside the callback. The tree changes are posted to the event
                // dispatch thread with invokeLater.
                getHost().stopProgress();
                EventQueue.invokeLater(() -> applyToStringValues(nodes, data.getStringTable()));
            });
        }
    }

    /**
     * A Sourced item that is not local gives null. It is then neither requested nor stored, and
     * applyToStringValues would store it under a null key if it ever received one.
     */
    protected HeapItem getValueOf(TreeNodeBase treeNode)
    {
        HeapItem instanceInfo = treeNode.getObject();
        if (instanceInfo instanceof Sourced && !((Sourced) instanceInfo).isLocal())
        {
            return null;
        }
        return treeNode.getObject();
    }

    private void applyToStringValues(final Cache<TreeNodeBase> nodes, Cache<String> toStringCache)
    {
        // Each returned id that has a matching node stores its text in the session's toString
        // values, keyed by the heap item, and repaints that node. Ids with no matching node are
        // ignored.
        final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        toStringCache.forEach((objectID, text) -> {
            TreeNodeBase treeNode = nodes.get(objectID);
            if (treeNode != null)
            {
                getSession().getToStringValues().put(getValueOf(treeNode), text);
                model.nodeChanged(treeNode);
            }
        });
        // The overhead message appears after the first set of values has been applied, and at most
        // once in total because the flag is static.
        if (!sizeWarningShown)
        {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("overhead.warning.alert"),
                                   HeapWalkerMessages
                                           .getText("to.string.overhead.warning.message",
                                                    "Calculating toString values can be an expensive or invasive operation and is never done automatically.\n\nWhen you open or add further references, you have to invoke this action again in order to see the\ntoString values of the newly displayed objects."), JOptionPane.INFORMATION_MESSAGE, Feature.TO_STRING_MESSAGE);
            sizeWarningShown = true;
        }
    }

    /**
     * Collects the non-null heap items of the selected TreeNodeBase nodes, makes them the pending
     * objects and fires the show-objects action with a synthetic event whose id is 0. When nothing
     * is selected, nothing happens. When paths are selected but none holds an item, an empty list
     * is still passed on.
     */
    public void openSelectedObjects()
    {
        List<HeapItem> selectedItems = new ArrayList<HeapItem>();
        TreePath[] paths = getTree3().getSelectionPaths();
        if (paths != null)
        {
            for (TreePath path : paths)
            {
                Object selection = path.getLastPathComponent();
                if (selection instanceof TreeNodeBase)
                {
                    HeapItem instanceInfo = ((TreeNodeBase) selection).getObject();
                    if (instanceInfo != null)
                    {
                        selectedItems.add(instanceInfo);
                    }
                }
            }
            getHost().getHeapWalker().getObjectSets().getPendingObjects().setObjects(selectedItems);
            getHost().getHeapWalker().getShowObjectsAction().actionPerformed(new ActionEvent(this, 0, null));
        }
    }

    public void expandAll()
    {
        tree.expandAll();
    }

    @Override
    protected boolean isExportableNode(DefaultMutableTreeNode node)
    {
        // Only object nodes are written when exporting, so any other node type in the tree is left
        // out.
        return node instanceof ObjectTreeNode;
    }

    public TreePath[] getSelectionPaths2()
    {
        return getTree3().getSelectionPaths();
    }

    public boolean isVisibleNode(HeapItem item)
    {
        // Every item counts as visible here, whatever its value.
        return true;
    }

}
