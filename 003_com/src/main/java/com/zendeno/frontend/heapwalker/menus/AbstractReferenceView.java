/*
 * Shows the objects and references of one heap snapshot as a Swing tree with table columns, while
 * subclasses supply the reference direction, node factory, root-level comparator, controller and
 * the logic that fills a node when it expands. `initSortActions` must run before `initComponents`,
 * because the latter builds toolbar buttons from the pin and release actions. The tree's content
 * is swapped through `resetModel` or `applyState`, and the `loading` flag keeps expansion from
 * fetching nodes during a restore. Each selection change recomputes the controller's items and the
 * enabled state of the actions. `toString` values are requested from the session in one batch and
 * applied later on the event thread.
 */
package com.zendeno.frontend.heapwalker.menus;

import com.welneria.framework.gui.LafListeners;
import com.welneria.framework.gui.MenuModel;
import com.welneria.framework.gui.PopupTrigger;
import com.welneria.framework.gui.ProfilingInfoSaver;
import com.welneria.framework.gui.TreeScrollPane;
import com.welneria.framework.gui.UiFonts;
import com.welneria.framework.gui.UiScale;
import com.welneria.framework.gui.header.HeaderRenderer;
import com.welneria.framework.gui.nodes.RefreshableNode;
import com.welneria.framework.gui.render.TableTreeCellRenderer;
import com.welneria.framework.gui.render.TableTreeRendererContext;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.util.collections.HashItemMap;
import com.zendeno.agent.util.collections.ItemMap;
import com.zendeno.agent.util.collections.LongObjectConsumer;
import com.zendeno.config.ProfilerConfig;
import com.zendeno.config.data.DataType;
import com.zendeno.config.views.ViewDataModel;
import com.zendeno.core.heap.AggregatedObject;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.protocol.CommandType;
import com.zendeno.core.protocol.heap.HeapItemType;
import com.zendeno.core.protocol.heap.ReferenceDirection;
import com.zendeno.core.protocol.heap.request.ToStringRequest;
import com.zendeno.core.protocol.response.ToStringResponse;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.common.view.ExportRunner;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.tree.node.AbstractTableTreeView;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.ObjectTree;
import com.zendeno.frontend.views.memory.ObjectAnnotator;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.memory.context.SnapshotContext;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.views.memory.heapwalker.references.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceListItem;
import com.zendeno.frontend.heapwalker.references.ViewElement;
import com.zendeno.frontend.views.memory.heapwalker.references.menus.actions.PinAction;
import com.zendeno.frontend.views.memory.heapwalker.references.menus.actions.ReleaseAction;
import com.zendeno.frontend.views.memory.heapwalker.references.menus.actions.ViewAction;
import com.zendeno.frontend.heapwalker.outgoing.AbstractObjectNode;
import com.zendeno.frontend.heapwalker.outgoing.AbstractReferenceNode;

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
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractReferenceView extends AbstractTableTreeView<FrontendSession> implements HeapWalkerView {
    /**
     * Static, so it is shared by every instance of this class: the `toString` overhead dialog
     * appears after the first successful load in any view, never again.
     */
    private static boolean overheadWarningShown;
    private ObjectTree tree;
    private TreeScrollPane scrollPane;
    private Comparator<ReferenceNode> comparator;
    private SnapshotContext context;
    private AbstractReferenceController controller;
    private ViewAction viewActions;
    private PinAction pinAction;
    private JButton firstButton;
    private ReleaseAction releaseAction;
    private JButton secondButton;
    /**
     * True only while `applyState` runs; the will-expand listener checks it so that nodes expanded
     * by a restored state are not filled again through `expandNode`.
     */
    private boolean loading;

    /**
     * The superclass receives the view context of the heap walker's session, and the snapshot
     * context is kept for heap walker, export and progress access.
     */
    public AbstractReferenceView(SnapshotContext context) {
        super(context.getHeapWalker().getSession().getViewContext());
        this.context = context;
    }

    public abstract ViewDataModel createDataModel();
    protected abstract ReferenceDirection getDataSource();

    protected abstract NodeFactory createNodeFactory();

    protected abstract ReferenceNodeComparator createSortActions();

    protected abstract AbstractReferenceController createController();

    public SnapshotContext getContext() {
        return this.context;
    }

    public ViewAction getViewAction() {
        return this.viewActions;
    }

    protected ObjectTree getTree() {
        return this.tree;
    }

    @Override
    protected boolean hasFilterBar() {
        return false;
    }

    @Override
    public ClassDescriptor2 getSelectedClass() {
        // Only the path returned by `getSelectionPath` counts, not the whole multi-selection, and
        // nodes other than object nodes yield null.
        TreePath selectionPath = this.getTreeComponent().getSelectionPath();
        if (selectionPath != null) {
            DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            if (mutableTreeNode instanceof AbstractObjectNode) {
                return ((AbstractObjectNode) mutableTreeNode).getHeapItem();
            }
        }
        return null;
    }

    @Override
    public void applyConfiguration(ProfilerConfig configuration) {
        // Tree settings are reapplied first, then every node re-reads its data, and only then is
        // the controller told, so it sees the refreshed tree.
        super.applyConfiguration(configuration);
        this.refreshModel();
        this.refreshNodes();
        this.controller.onConfigurationChanged();
    }

    public AbstractReferenceController getController() {
        return this.controller;
    }

    public void refreshAll() {
        // Unlike `applyConfiguration`, this does not refresh existing nodes; the controller is
        // asked to rebuild instead.
        this.refreshModel();
        this.controller.refresh();
    }

    protected void refreshModel() {
        // A fresh data model is created on each call only to read its current tree settings.
        this.getTree().applyTreeSettings(this.createDataModel().getTreeSettings());
    }

    public void refreshNodes() {
        // The walk is depth-first, so children are handled before their parents, and `nodeChanged`
        // is fired for every node, refreshable or not, so each row is re-rendered.
        DefaultTreeModel treeModel = (DefaultTreeModel) this.tree.getModel();
        final Enumeration<TreeNode> e = ((DefaultMutableTreeNode) treeModel.getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node instanceof RefreshableNode) {
                RefreshableNode referenceNode = (RefreshableNode) node;
                referenceNode.refresh();
            }
            treeModel.nodeChanged(node);
        }
    }

    @Override
    protected void buildToolbar(ToolBarBuilder builder) {
        // The navigation group (find, copy, back, forward, view, history) uses one priority and
        // pin/release another, around whatever the superclass contributes; `controller` and
        // `viewActions` must already be set here.
        builder.addAction(this.getFindAction(), ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.addAction(this.getCopyAction(), ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.add(this.controller.getBackButton(), ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.add(this.controller.getForwardButton(), ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.addAction(this.viewActions, ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.add(this.controller.getHistoryButton(), ToolBarBuilder.PRIORITY_HIGH + 10);
        builder.addSeparator(ToolBarBuilder.PRIORITY_HIGH + 10);

        super.buildToolbar(builder);

        builder.addAction(this.getPinAction(), ToolBarBuilder.PRIORITY_NORMAL + 80);
        builder.addAction(this.getReleaseAction(), ToolBarBuilder.PRIORITY_NORMAL + 80);
        builder.addSeparator(ToolBarBuilder.PRIORITY_NORMAL + 80);
    }

    @Override
    protected boolean hasExpandActions() {
        return false;
    }

    @Override
    protected boolean hasSortActions() {
        return false;
    }

    @Override
    protected boolean hasFilterActions() {
        return false;
    }

    @Override
    public void setOpen(boolean open) {
        super.setOpen(open);
        // The options action is enabled after the superclass call, whatever state the superclass
        // left it in.
        this.getOptionsAction().setEnabled(true);
    }

    public PinAction getPinAction() {
        return this.pinAction;
    }

    public JButton getFirstButton() {
        return this.firstButton;
    }

    public ReleaseAction getReleaseAction() {
        return this.releaseAction;
    }

    public JButton getSecondButton() {
        return this.secondButton;
    }

    @Override
    protected void initSortActions() {
        super.initSortActions();
        // The three actions are created here, not in `initComponents`, because `initComponents`
        // calls `createToolbarButton` and `createButton` on them and would fail if they were still
        // null.
        this.viewActions = new ViewAction(this);
        this.pinAction = new PinAction(this);
        this.releaseAction = new ReleaseAction(this);
    }

    @Override
    protected void initComponents() {
        // The controller is created before the superclass setup so that it is already set for code
        // that reads it, such as `buildToolbar` and `applyConfiguration`.
        this.controller = this.createController();
        super.initComponents();
        this.tree = new ObjectTree(this, this.createNodeFactory());
        // The row height is recomputed through the look-and-feel listener, so it follows font
        // changes; with a font height of 15 and a scale factor of 1 the rows are 17 pixels high.
        LafListeners.register(this.tree, AbstractReferenceView::applyRowHeight);
        this.getCopyAction().install(this.tree);
        this.getFindAction().install(this.tree);
        this.scrollPane = new TreeScrollPane(this.tree);
        this.comparator = this.createSortActions();
        this.firstButton = this.pinAction.createToolbarButton();
        this.secondButton = this.releaseAction.createButton(false);
    }

    /**
     * Font height plus two scaled pixels of padding.
     */
    private static void applyRowHeight(ObjectTree tree) {
        tree.setRowHeight(UiFonts.getFontHeight() + UiScale.scale(2));
    }

    @Override
    protected void restoreDefaultSort() {
        super.restoreDefaultSort();

        // Besides restoring the sort, this is where the tree's scroll pane fills the content
        // panel's centre.
        JPanel mainPanel = this.getContentPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(this.scrollPane, BorderLayout.CENTER);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Only `AbstractObjectNode` rows are filled on expansion, with `addEntries` set to true;
        // an `ExpandVetoException` thrown by `expandNode` cancels the expansion.
        this.tree.addTreeWillExpandListener(new javax.swing.event.TreeWillExpandListener() {
            @Override
            public void treeWillExpand(javax.swing.event.TreeExpansionEvent event) throws javax.swing.tree.ExpandVetoException {
                // nodes are not expanded on demand while a saved state is being applied
                if (loading) {
                    return;
                }
                Object lastPathComponent = event.getPath().getLastPathComponent();
                if (lastPathComponent instanceof AbstractObjectNode) {
                    AbstractObjectNode node = (AbstractObjectNode) lastPathComponent;
                    expandNode(node, true, event);
                }
            }

            @Override
            public void treeWillCollapse(javax.swing.event.TreeExpansionEvent event) throws javax.swing.tree.ExpandVetoException {
            }
        });

        // Action states are updated before listeners are notified, so listeners see the new
        // enabled state.
        this.tree.addTreeSelectionListener(e -> {
            this.updateSelectionState();
            this.fireSelectionChanged();
        });
        // Clicked, pressed and released events all go to the same handler, so `PopupTrigger` sees
        // every stage of the mouse gesture.
        this.tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                handleMouse(event);
            }

            @Override
            public void mousePressed(MouseEvent event) {
                handleMouse(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                handleMouse(event);
            }
        });
    }

    protected boolean isToStringEnabled() {
        return ((FrontendSession) this.getSession().getFrontendSession()).getSettings().isToStringEnabled();
    }

    /**
     * Called by the will-expand listener with `addEntries` true; subclasses may veto the expansion
     * by throwing.
     */
    protected abstract boolean expandNode(AbstractObjectNode node, boolean addEntries, TreeExpansionEvent event) throws ExpandVetoException;

    public ObjectAnnotator getSession() {
        return this.context.getHeapWalker().getSession();
    }

    private void handleMouse(MouseEvent event) {
        PopupTrigger.handle(event, this.getColumnSorter(), this.tree);
    }

    /**
     * When `toString` display is switched off, the method returns at once and copy, find, export
     * and the edit actions keep their previous state.
     */
    public void updateSelectionState() {
        if (!((FrontendSession) this.getSession().getFrontendSession()).getSettings().isToStringEnabled()) {
            return;
        }
        ObjectTree tree = this.getTree();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        // `items` only gets nodes for which `ReferenceListItem.fromNode` returns non-null, and
        // `expanded` becomes true as soon as any selected reference node is expanded.
        List<ReferenceListItem> items = new ArrayList<>();
        boolean expanded = false;
        if (selectionPaths != null) {
            for (TreePath treePath : selectionPaths) {
                TreeNode node = (TreeNode) treePath.getLastPathComponent();
                ReferenceListItem item = ReferenceListItem.fromNode(node);
                if (item != null) {
                    items.add(item);
                }
                if (node instanceof AbstractReferenceNode) {
                    AbstractReferenceNode referenceNode = (AbstractReferenceNode) node;
                    expanded = expanded || referenceNode.isExpanded();
                }
            }
        }

        // Copy needs at least one selected path; find stays available with or without a selection.
        this.getCopyAction().setEnabled(selectionPaths != null);
        this.getFindAction().setEnabled(true);

        ExportRunner exportRunner = ((FrontendSession) this.getFrontendSession()).getExportRunner();
        // An active export runner is fed the selected rows and nodes so its output follows the
        // selection.
        if (exportRunner != null && exportRunner.isActive()) {
            exportRunner.update(tree.getRows(selectionPaths), tree.getNodes(selectionPaths), null);
        }

        // The value passed as `allCollapsed` is the `expanded` flag from above, which is true when
        // any selected reference node is expanded.
        this.updateActions(items, expanded, selectionPaths);
    }

    protected void updateActions(List<ReferenceListItem> items, boolean allCollapsed, TreePath[] selectionPaths) {
        this.controller.updateSelection(items);
        // Pin needs at least one item that is not read-only and has an object. Release also needs
        // exactly one item in total; for example, two items with one editable enable pin but not
        // release.
        boolean enableEditActions = this.hasEditableSelection(items);
        this.pinAction.setEnabled(enableEditActions);
        this.releaseAction.setEnabled(enableEditActions && items.size() == 1);
    }

    private boolean hasEditableSelection(List<ReferenceListItem> items) {
        // Returns at the first qualifying item; an empty list gives false.
        for (ReferenceListItem item : items) {
            if (!item.isReadOnly() && item.getObject() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void selectNode(DefaultMutableTreeNode sourceNode, int selectedField, int selectedLevel) {
        this.selectNode(sourceNode, selectedField, selectedLevel, this.tree);
    }

    @Override
    public HeapItemType getHeapItemType() {
        return HeapItemType.CLASS;
    }

    @Override
    public TableModelSource<?> getTableModelSource() {
        return null;
    }

    /**
     * Nothing happens without a comparator; otherwise the root's children are reordered and a
     * structure change is fired from the root so the tree rebuilds its rows.
     */
    @Override
    public void applySort() {
        if (this.comparator != null) {
            DefaultTreeModel treeModel = (DefaultTreeModel) this.tree.getModel();
            this.sortChildren(treeModel);
            treeModel.nodeStructureChanged((TreeNode) treeModel.getRoot());
        }
    }

    /**
     * Only the root's direct children are sorted, and each must be a `ReferenceNode` or the cast
     * fails. The same node objects are removed and re-added in comparator order without firing
     * events, so callers fire them.
     */
    private void sortChildren(DefaultTreeModel treeModel) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
        ArrayList<ReferenceNode> children = new ArrayList<>(rootNode.getChildCount());
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            children.add((ReferenceNode) rootNode.getChildAt(i));
        }
        children.sort(this.comparator);
        rootNode.removeAllChildren();
        for (ReferenceNode child : children) {
            rootNode.add(child);
        }
    }

    @Override
    public TableTreeCellRenderer createTableHeader(TableTreeRendererContext object, TreeCellRenderer renderer) {
        return new ReferenceCellRenderer(this, object, renderer);
    }

    @Override
    protected JTree getTreeComponent() {
        return this.tree;
    }

    @Override
    public DefaultTableColumnModel createColumnModel(ObjectTree objectTree) {
        return this.buildColumnModel(objectTree);
    }

    @Override
    protected String getSecondaryHeader() {
        return HeapWalkerMessages.getString("retained.size.column");
    }

    @Override
    protected String getSecondaryHeaderTooltip() {
        // The second argument is the fallback text, which contains HTML paragraph tags for the
        // tooltip.
        return HeapWalkerMessages.getText(
                "heap.walker.references.value.description",
                "The size of the object and all objects that are exclusively referenced by this object.<p>If this object were garbage collected, you would save this amount of memory.</p>");
    }

    @Override
    protected String getPrimaryHeader() {
        return HeapWalkerMessages.getString("object.column");
    }

    /**
     * Sorting happens before the model is installed, so no extra event is needed;
     * selection-dependent state and the `onStateLoaded` hook run after installation.
     */
    public void resetModel(DefaultTreeModel treeModel) {
        if (this.comparator != null) {
            this.sortChildren(treeModel);
        }
        this.setTreeModel(treeModel);
        this.updateSelectionState();
        this.onStateLoaded();
    }

    protected void setTreeModel(DefaultTreeModel treeModel) {
        this.tree.setModel(treeModel);
    }

    @Override
    protected NodeMenuBuilder createColumnSorter() {
        return new ReferenceNodeMenu(this);
    }

    @Override
    public String getTypeName() {
        return HeapWalkerMessages.getString("instances.label");
    }

    @Override
    protected HeaderRenderer createHeaderRenderer() {
        return new ReferenceHeaderRenderer(this);
    }

    public MenuModel createExportMenu() {
        MenuModel exportMenu = new MenuModel();
        // The controller decides which export entries the menu holds.
        this.controller.fillMenu(exportMenu);
        return exportMenu;
    }

    /**
     * Turns off the controller's actions and copy, find, pin and release; `viewActions` is left to
     * `setViewEnabled`.
     */
    public void disableControls() {
        this.controller.disableActions();
        this.getCopyAction().setEnabled(false);
        this.getFindAction().setEnabled(false);
        this.pinAction.setEnabled(false);
        this.releaseAction.setEnabled(false);
    }

    public void setViewEnabled(boolean enabled) {
        // `viewActions` goes through the `isEnabledFor` hook, which subclasses can override; when
        // enabling, the other actions are recomputed from the current selection rather than simply
        // switched on.
        this.viewActions.setEnabled(this.isEnabledFor(enabled));
        this.getFindAction().setEnabled(enabled);
        if (!enabled) {
            this.disableControls();
        }
        else {
            this.updateSelectionState();
        }
    }

    protected boolean isEnabledFor(boolean enabled) {
        return enabled;
    }

    /**
     * The model object itself is stored, not a copy, along with the selection paths.
     */
    public void saveState(ViewState state) {
        JTree tree = this.getTreeComponent();
        state.setModel((DefaultTreeModel) tree.getModel());
        state.setSelectionPaths(tree.getSelectionPaths());
    }

    /**
     * `loading` stays true during model reset and state restore so that expansions replayed by
     * `restore` do not call `expandNode`; the `finally` clause clears it even if restoring throws.
     */
    public void applyState(ViewState state) {
        this.loading = true;
        try {
            this.resetModel(state.getModel());
            state.restore(this.getTreeComponent(), this::updateSelectionState);
        }
        finally {
            this.loading = false;
        }
    }

    protected boolean isLoading() {
        return this.loading;
    }

    /**
     * Empty hook, called at the end of every `resetModel`.
     */
    public void onStateLoaded() {
    }

    public List<ViewElement> findItems() {
        return ViewElement.collect(this.tree, this.getDataSource());
    }

    @Override
    protected void addExportColumns(List<ColumnSpec> spec) {
        this.getContext().addExportColumns(spec);
        super.addExportColumns(spec);
    }

    @Override
    protected synchronized boolean writeExport(PrintWriter out, File rootDir, ProfilingInfoSaver profilingInfoSaver) {
        super.writeExport(out, rootDir, profilingInfoSaver);
        this.getContext().writeExport(out, rootDir);
        return true;
    }

    /**
     * Nothing is sent when the session is disconnected or no object node lacks a `toString` value,
     * and progress is only shown once a request goes out.
     */
    public void loadToStringValues() {
        if (!this.getSession().isConnected()) {
            return;
        }
        final ToStringRequest request = new ToStringRequest();
        ItemMap<AbstractObjectNode> idToNode = new HashItemMap<>();
        Enumeration<TreeNode> e = ((DefaultMutableTreeNode) this.tree.getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (!(node instanceof AbstractObjectNode)) {
                continue;
            }
            AbstractObjectNode objectNode = (AbstractObjectNode) node;
            HeapObject heapObject = this.toHeapObject(objectNode);
            // Skips rows that `toHeapObject` rejects and objects whose `toString` value is already
            // known, so repeated calls only ask for the missing ones.
            if (heapObject == null || heapObject.getToStringValue() != null) {
                continue;
            }
            long id = heapObject.getId();
            idToNode.put(id, objectNode);
            // For class objects the request carries the class object's id as the second value; in
            // every case the node is keyed by the heap object's own id.
            boolean isClass = heapObject.getKind() == ObjectKind.CLASS;
            request.add(id, isClass ? heapObject.getClassDescriptor().getClassObjectId() : id, isClass);
        }
        if (idToNode.isEmpty()) {
            return;
        }
        this.getContext().showProgress();
        FrontendSession session = (FrontendSession) this.getSession().getFrontendSession();
        // The response callback hides the progress indicator and then hands the tree update to the
        // event thread through `invokeLater`.
        session.getCommandExecutor().execute(CommandType.HEAP_DUMP_DATA_TO_STRING, request, ToStringResponse.class, response -> {
            getContext().hideProgress();
            Runnable command = () -> {
                this.applyToStringValues(idToNode, response.getValues());
            };
            EventQueue.invokeLater(command);
        });
    }

    /**
     * Aggregated objects that cannot be resolved give null, so `loadToStringValues` leaves them
     * out of the request.
     */
    protected HeapObject toHeapObject(AbstractObjectNode objectNode) {
        HeapObject object = objectNode.getObject();
        if (object instanceof AggregatedObject && !((AggregatedObject) object).isResolvable()) {
            return null;
        }
        return objectNode.getObject();
    }

    private void applyToStringValues(ItemMap<AbstractObjectNode> idToObject, ItemMap<String> idToToString) {
        DefaultTreeModel treeModel = (DefaultTreeModel) this.tree.getModel();
        // Returned ids without a matching node are ignored; each match is stored in the session's
        // `toString` cache and its row is re-rendered.
        idToToString.forEach((LongObjectConsumer<String>) (id, toString) -> {
            AbstractObjectNode objectNode = idToObject.get(id);
            if (objectNode != null) {
                this.getSession().getToStringCache().setToString(this.toHeapObject(objectNode), toString);
                treeModel.nodeChanged(objectNode);
            }
        });
        // the overhead warning is shown only once
        if (!overheadWarningShown) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("overhead.warning.alert"),
                    HeapWalkerMessages.getText("to.string.overhead.warning.message", "Calculating toString values can be an expensive or invasive operation and is never done automatically.\n\nWhen you open or add further references, you have to invoke this action again to see the\ntoString values of the newly displayed objects."),
                    1, DataType.TO_STRING_MESSAGE);
            overheadWarningShown = true;
        }
    }

    /**
     * Nothing happens without a selection; a selection with no object nodes still sets an empty
     * object list and fires the show-selection action.
     */
    public void openSelectedObjects() {
        List<HeapObject> objects = new ArrayList<>();
        TreePath[] selectionPaths = this.getTree().getSelectionPaths();
        if (selectionPaths != null) {
            for (TreePath treePath : selectionPaths) {
                Object lastPathComponent = treePath.getLastPathComponent();
                if (lastPathComponent instanceof AbstractObjectNode) {
                    HeapObject object = ((AbstractObjectNode) lastPathComponent).getObject();
                    if (object != null) {
                        objects.add(object);
                    }
                }
            }

            SnapshotContext context = this.getContext();
            // The selected objects replace the heap walker's selection set before the show action
            // runs, so the action works on this selection.
            context.getHeapWalker().getObjectSets().getSelection().setObjects(objects);
            context.getHeapWalker().getShowSelectionAction().actionPerformed(new ActionEvent(this, 0, null));
        }
    }

    public void reloadTree() {
        this.tree.reload();
    }

    @Override
    protected boolean includeNodeInExport(DefaultMutableTreeNode node) {
        // Only reference nodes are written to exports; other node types are skipped.
        return node instanceof ReferenceNode;
    }

    public TreePath[] getSelectionPaths2() {
        return this.getTree().getSelectionPaths();
    }

    /**
     * Hook that accepts every object here; subclasses can narrow it.
     */
    public boolean isSelectable(HeapObject object) {
        return true;
    }
}
