/*
 * Drives an abstract Swing view that shows an allocation call tree for one memory section and lets
 * subclasses supply the data and reload logic. The actions built in createActions and the panels
 * built in createPanels are read by most other methods, so those hooks must run first. From the
 * command line, applyProperties turns class, package, aggregation and liveness settings into one
 * calculation on the owning allocation view. Data-change and refresh events reload the tree only
 * while that view is active and the event bus is connected. Liveness mode is held here and
 * mirrored into the reset-GC action and the context menu.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.ViewListener;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CliOutput;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.data.request.types.TreeType;
import com.zendeno.core.data.snapshot.ArrayRecord;
import com.zendeno.core.snapshot.BaseMessage;
import com.zendeno.core.data.snapshot.ObjectRecord;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.response.tree.MethodGroupNode;
import com.zendeno.core.response.tree.SortableTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.views.ViewPolicy;
import com.zendeno.frontend.views.allocation.AllocationDataSource;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.allocation2.AttachModeWarningPanel;
import com.zendeno.frontend.allocation2.MarkView;
import com.zendeno.frontend.allocation2.RecordingView;
import com.zendeno.frontend.actions2.ResetGcHistoryAction;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.allocation4.AllocationTreeProvider;
import com.zendeno.frontend.allocation4.ShowClassesAction;
import com.zendeno.frontend.bookmarks.GlobalFilterView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.ActionMenu;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.views.common.hotspots.nodes.NodeView;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AllocationViewBase extends AbstractAllocationTreeView
        implements ViewListener, Executable,
                BacktraceDataSource,
                AllocationTreeProvider,
                AllocationDataSource {
    /**
     * Property and CLI option keys for the class and package selection; applyProperties rejects a
     * run that sets both.
     */
    private static final String PACKAGE_KEY = "package";
    private static final String CLASS_KEY = "class";

    /**
     * Owning allocation view: it runs the calculations, reports whether it is active and supplies
     * the record toggle and a data source for node views.
     */
    private AbstractAllocationView allocationsView;

    // Menu/toolbar items
    private ShowInHeapWalkerAction filterMenu;
    /**
     * Reset-GC-history action; it is available and shown in the context menu only when liveness is
     * not LIVE, and it is enabled only when controls are live and the bus is writable.
     */
    private ResetGcHistoryAction toolBar;
    /**
     * Action menu that backs both the menu and the toolbar; getDataSource3 returns it, and it is
     * reset on close and on removal.
     */
    private ActionMenu treeNodes;

    // Panels
    private AttachModeWarningPanel header;
    /**
     * Selection panel that holds the aggregation level, the selection name and the root, removal
     * and filter sub-selectors.
     */
    private AllocationSelectionPanel options;
    /**
     * Filter panel from the subclass's createTable; it is laid out south of the content and
     * returned by getFilterPanel.
     */
    private GlobalFilterView table;

    /**
     * Null means no class restriction, which makes getSelectedKeys return null.
     */
    private ClassFilter nodeFilter;
    /**
     * Starts as LIVE; applyProperties and setLivenessMode overwrite it.
     */
    private LivenessMode livenessMode = LivenessMode.LIVE;

    public AllocationViewBase(MemorySection session, AbstractAllocationView allocationsView) {
        super(session, ViewPolicy.DEFAULT_POLICY);
        this.allocationsView = allocationsView;
        // Registers this view with the frontend as an Executable.
        session.getFrontend().addListener((Executable) this);
    }

    public MemorySection getSession() {
        // The session is the tree model cast to MemorySection.
        return (MemorySection) super.getTreeModel();
    }

    @Override
    protected void addCliOptions(List<CliOption> options) {
        // Each help text takes the other key as its parameter, so the class and package options
        // point at each other as alternatives.
        super.addCliOptions(options);
        options.add(new CliOption(CLASS_KEY, "<fully qualified class name>",
                Messages2.getMessage("allocations.class.help.console", new Object[]{PACKAGE_KEY})));
        options.add(new CliOption(PACKAGE_KEY, "<fully qualified package name>",
                Messages2.getMessage("allocations.package.help.console", new Object[]{CLASS_KEY})));
        options.add(livenessOption);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportFormat format) {
        if (!super.applyProperties(properties, format)) {
            return false;
        }
        // A missing aggregation property arrives as null; the selection panel decides whether it
        // is acceptable.
        String aggregationName = properties.getProperty("aggregation", null);
        if (!options.hasAggregation(aggregationName)) {
            return false;
        }

        String className = properties.getProperty(CLASS_KEY, "");
        String packageName = properties.getProperty(PACKAGE_KEY, "");
        String livenessName = properties.getProperty("liveness", null);
        // A name that fromValue does not map yields null, which is reported as an invalid liveness
        // mode.
        livenessMode = LivenessMode.fromValue(livenessName);
        if (livenessMode == null) {
            CliOutput.error(Messages2.getMessage("liveness.mode.0.invalid.console",
                    new Object[]{livenessName}));
            return false;
        }
        // Example: class=a.B together with package=a is refused, and neither selection is applied.
        if (className.length() > 0 && packageName.length() > 0) {
            CliOutput.error(Messages2.getMessage("options.0.and.1.exclusive.console", CLASS_KEY,
                    PACKAGE_KEY));
            return false;
        }
        AllocationViewOptionsPanel allocationPanel = ((MemorySection) getTreeModel()).getAllocationPanel();
        AbstractAllocationView view = getAllocationsView();
        if (className.length() > 0) {
            // Only a MethodGroupNode counts as a found class; any other node type, or no match, is
            // reported as not found.
            SortableTreeNode node = allocationPanel.getClassSelection().findClass(className);
            if (!(node instanceof MethodGroupNode)) {
                CliOutput.error(Messages2.getMessage("class.name.0.not.found.console",
                        new Object[]{className}));
                return false;
            }
            ClassInfo[] classes = ((MethodGroupNode) node).getNodes();
            // One key per ClassInfo in the group, all using the group node's style. A group
            // holding three classes yields three keys with three class ids.
            ClassOrArrayKey[] keys = new ClassOrArrayKey[classes.length];
            for (int i = 0; i < classes.length; ++i) {
                keys[i] = new ClassOrArrayKey(node.getStyle(), classes[i].getClassId());
            }

            if (!view.calculateFromNodes(keys, livenessMode)) {
                return false;
            }
        } else if (packageName.length() > 0) {
            if (!view.calculateFromPath(packageName, livenessMode)) {
                return false;
            }
        } else {
            // With neither key given, the selection is cleared and only liveness is applied.
            // Success then depends on whether the view can calculate.
            allocationPanel.resetSelection();
            allocationPanel.setLivenessMode(livenessMode);
            if (!view.isCalculationEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deliberately empty; the panel is not added.
     */
    @Override
    public void add(JPanel panel) {
    }

    @Override
    public void refreshSession() {
        getSession().refreshViews(false);
    }

    @Override
    public void onDataChanged() {
        // Reloads only when the bus is connected and the allocations view is active; otherwise the
        // change is ignored.
        EventBus bus = ((Frontend) getFrontend()).getEventBus();
        if (bus.isConnected()) {
            if (getAllocationsView().isActive()) {
                reloadDefault();
            }
        }
    }

    @Override
    protected void reloadDefault() {
        // Reloads without showing errors and without forcing.
        reload(false, false);
    }

    @Override
    public int getObjectCount() {
        // Only legacy mode counts instances, adding object and array records together; otherwise 0
        // is reported.
        if (((Frontend) getFrontend()).getSessionConf().isLegacyMode()) {
            return ((Frontend) getFrontend()).getEventBus()
                    .countInstances(ObjectRecord.class, ArrayRecord.class);
        }
        return 0;
    }

    /**
     * Applies the message's context to the session config and refreshes the whole section. It then
     * clears the pending flag and the wait cursor that refreshView set.
     */
    protected void applySessionConfig(BaseMessage perspectiveMessage) {
        ((Frontend) getFrontend()).getSessionConf().setContext(perspectiveMessage.getContext());
        ((MemorySection) getTreeModel()).refreshAll();

        getAllocationsView().setPending(false);
        clearWaitCursor();
    }

    @Override
    public void updateState(boolean haveTree, JTree tree) {
        super.updateState(haveTree, tree);
        EventBus bus = ((Frontend) getFrontend()).getEventBus();
        // Heap-walker navigation needs both a tree and a connected bus.
        filterMenu.setEnabled(haveTree && bus.isConnected());
    }

    @Override
    public void onSessionRefresh() {
        // The owning view is refreshed before this tree reloads from it.
        allocationsView.refresh();
        refreshView();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshView();
    }

    private void refreshView() {
        // Same guard as onDataChanged. Legacy mode passes true as the showError argument. This
        // view is scheduled as an executable only while it is on screen.
        if (allocationsView.isActive() && ((Frontend) getFrontend()).getEventBus().isConnected()) {
            showWaitCursor();
            reload(((Frontend) getFrontend()).getSessionConf().isLegacyMode(), false);
            if (isShowing()) {
                ((Frontend) getFrontend()).getScheduler().schedule(this);
            }
        }
    }

    public void applyFilter(String text, LivenessMode livenessMode) {
        options.setSelection(text, livenessMode);
    }

    public void setLivenessMode(LivenessMode mode) {
        // The callback fires only on an actual change, so LIVE to LIVE updates the action and menu
        // item again but skips onLivenessChanged. Every mode other than LIVE makes the reset-GC
        // action available and its menu item visible.
        boolean changed = mode != livenessMode;
        livenessMode = mode;
        boolean filtered = mode != LivenessMode.LIVE;
        toolBar.setGcAvailable(mode != LivenessMode.LIVE);
        ((AllocationViewMenu) getViewMenu()).setItemVisible(filtered);
        if (changed) {
            onLivenessChanged();
        }
    }

    @Override
    public synchronized void setTreeRoot(CallTreeNode2 nodes) {
        // Synchronized so that setting the root is serialized with this object's other
        // synchronized methods.
        super.setTreeRoot(nodes);
    }

    @Override
    protected void onDisplayed() {
        super.onDisplayed();
        // Scheduling is skipped when the view is displayed but not showing.
        if (isShowing()) {
            ((Frontend) getFrontend()).getScheduler().schedule(this);
        }
    }

    public AbstractAllocationView getAllocationsView() {
        return allocationsView;
    }

    public ShowInHeapWalkerAction getFilterMenu() {
        return filterMenu;
    }

    public ResetGcHistoryAction getToolBar() {
        return toolBar;
    }

    @Override
    public ActionMenu getDataSource3() {
        return treeNodes;
    }

    public ClassFilter getNodeFilter() {
        return nodeFilter;
    }

    public void setNodeFilter(ClassFilter filter) {
        // A filter that restricts classes hides the attach-mode warnings. A null filter or an
        // all-classes filter re-evaluates the warnings against the frontend.
        nodeFilter = filter;
        if (filter != null && !filter.isAllClasses()) {
            header.setVisible(false);
        } else {
            header.updateWarnings((Frontend) getFrontend());
        }
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        // The aggregation level is stored only in the selection panel, not in this class.
        return options.getAggregation();
    }

    @Override
    public void setAggregationLevel(AggregationLevel a_) {
        options.selectAggregation(a_);
    }

    @Override
    public ProfileEvent getCurrentEvent() {
        return null;
    }

    @Override
    public AllocationDataSource.Selection getDataSourceSelection() {
        return null;
    }

    @Override
    protected boolean supportsNodeSelection() {
        return true;
    }

    @Override
    public ClassOrArrayKey[] getSelectedKeys() {
        if (nodeFilter == null) {
            return null;
        }
        if (nodeFilter.hasPatterns()) {
            return nodeFilter.getPatterns();
        } else if (nodeFilter.hasClassPrefix()) {
            List<ClassOrArrayKey> keys = new ArrayList<>();
            collectLeaves(keys, nodeFilter.getClassSet());
            if (keys.size() == 0) {
                return null;
            }
            ClassOrArrayKey[] ar = keys.toArray(new ClassOrArrayKey[0]);
            return ar;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAlwaysVisible() {
        return true;
    }

    @Override
    public TrackingSet getTrackingSet() {
        return getSession().getTracking();
    }

    /**
     * Rejects roots, view filters and removed nodes.
     */
    @Override
    public boolean validateState() {
        // The checks run in this order and only the first failure is shown to the user.
        List<ObjectLocation> nodes = getNodes();
        if (nodes != null && !nodes.isEmpty()) {
            DialogUtil.showMessage(this, Messages2.getMessage("root.not.supported.alert"),
                    Messages2.getMessage("root.not.supported.message"), 2);
            return false;
        }
        EventBus bus = ((Frontend) getFrontend()).getEventBus();
        ViewFilter filter = bus.getGlobalFilter();
        if (filter != null && !filter.getEntries().isEmpty()) {
            DialogUtil.showMessage(this, Messages2.getMessage("call.tree.view.filter.not.supported.alert"),
                    Messages2.getMessage("call.tree.view.filter.not.supported.message"), 2);
            return false;
        }
        ProfileFilters filters = getProfileFilters();
        if (filters != null && !filters.isEmpty()) {
            DialogUtil.showMessage(this, Messages2.getMessage("removed.nodes.not.supported.alert"),
                    Messages2.getMessage("removed.nodes.not.supported.message"), 2);
            return false;
        }
        return true;
    }

    /**
     * Default implementation: no markers.
     **/
    @Override
    public Marker getPrimaryMarker() {
        return null;
    }

    /**
     * Default implementation: no markers.
     **/
    @Override
    public Marker getSecondaryMarker() {
        return null;
    }

    @Override
    public boolean isGroupable() {
        return false;
    }

    @Override
    public boolean supportsSorting() {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Only "resetGC" is handled here; it comes from the reset-GC action, which registers this
        // view as its listener in createActions. All other properties go to the superclass.
        if (e.getPropertyName().equals("resetGC")) {
            ((Frontend) getFrontend()).getCommandRunner().execute(CommandType.RESET_GC_ALLOCATIONS);
        } else {
            super.propertyChange(e);
        }
    }

    @Override
    public void onDeactivated() {
        // Deactivation disables the aggregation choice and all controls, while onActivated
        // re-enables only the aggregation choice.
        super.onDeactivated();
        options.setAggregationEnabled(false);
        setControlsEnabled(false);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        options.setAggregationEnabled(true);
    }

    @Override
    public void onClosed() {
        // Clears the class filter before column settings are reapplied, then resets the tree-node
        // actions and drops the warnings.
        super.onClosed();
        nodeFilter = null;
        applyColumnSettings();
        treeNodes.resetActions();
        header.clearWarnings();
    }

    @Override
    public void onRemoved() {
        // Unlike onClosed, cleanup runs before the superclass removal.
        treeNodes.resetActions();
        table.refreshFilter();
        options.refresh();
        super.onRemoved();
    }

    public void setControlsEnabled(boolean live) {
        // The reset-GC action needs a writable bus and live controls. The heap-walker action is
        // only ever disabled here; updateState is what turns it back on.
        boolean readOnly = ((Frontend) getFrontend()).getEventBus().isReadOnly();
        toolBar.setEnabled(!readOnly && live);
        if (!live) {
            filterMenu.setEnabled(false);
        }
        options.setEnabled(live);
    }

    public abstract void reload(boolean showError, boolean force);

    public abstract boolean hasPendingData();

    protected abstract GlobalFilterView createTable();

    public abstract List<ObjectLocation> getNodes();

    protected abstract HotSpotConfig getHotSpotConfig();

    protected abstract long getTimestamp();

    protected LivenessMode getLivenessMode() {
        return livenessMode;
    }

    protected TreeType getTreeType() {
        // Legacy sessions have no allocation tree type.
        if (((Frontend) getFrontend()).getSessionConf().isLegacyMode()) {
            return TreeType.NONE;
        }
        return TreeType.ALLOCATION_TREE;
    }

    /**
     * Hook for subclasses, called from setLivenessMode only when the mode changes.
     */
    protected void onLivenessChanged() {

    }

    @Override
    protected void createActions() {
        // The actions are created before super.createActions, so they exist for any menu or
        // toolbar building the superclass triggers.
        filterMenu = new ShowInHeapWalkerAction(this);
        toolBar = new ResetGcHistoryAction();
        toolBar.addPropertyChangeListener(this);
        treeNodes = new ActionMenu(this);
        super.createActions();
    }

    @Override
    public ViewFilterPanel<?> getFilterPanel() {
        return table;
    }

    @Override
    protected void createPanels() {
        // The superclass panels come first, and then the subclass supplies the filter table
        // through createTable.
        super.createPanels();

        header = new AttachModeWarningPanel();
        options = new AllocationSelectionPanel(this, this);
        table = createTable();
    }

    @Override
    protected String getCardName() {
        return "innerView";
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel panel = getContentPanel();
        // This local shadows the options field, so this.options below is needed to reach the
        // selection panel. The warning header sits above the selection panel, and the pair goes
        // north with the filter table south.
        JPanel options = new JPanel(new BorderLayout());
        options.add(header, BorderLayout.NORTH);
        options.add(this.options, BorderLayout.SOUTH);
        panel.add(options, BorderLayout.NORTH);
        panel.add(table, BorderLayout.SOUTH);
    }

    @Override
    protected void populateMenu(MenuBuilder menu) {
        super.populateMenu(menu);
        menu.addAction(filterMenu, MenuBuilder.PRIORITY_LOWEST);
        menu.addAction(toolBar, MenuBuilder.PRIORITY_LOW);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW + 1);

        if (this instanceof MarkView) {
            MarkView mv = (MarkView) this;
            menu.addAction(mv.getMarkAction(), MenuBuilder.PRIORITY_MEDIUM);
            menu.addAction(mv.getUnmarkAction(), MenuBuilder.PRIORITY_MEDIUM);
            menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        }
        JMenu treeNodesMenu = treeNodes.createMenuIfNonEmpty();
        menu.addItem(treeNodesMenu, MenuBuilder.PRIORITY_MEDIUM + 1);
    }

    @Override
    protected void populateToolBar(ToolBarBuilder tb) {
        super.populateToolBar(tb);
        tb.addPlainButton(filterMenu, ToolBarBuilder.PRIORITY_MEDIUM);
        tb.appendButton(treeNodes.createBoundButton(true), ToolBarBuilder.PRIORITY_MEDIUM);
        tb.addPlainButton(toolBar, ToolBarBuilder.PRIORITY_MEDIUM);
        if (this instanceof MarkView) {
            tb.addPlainButton(((MarkView) this).getMarkAction(), ToolBarBuilder.PRIORITY_MEDIUM);
        }

    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new AllocationViewMenu(this);
    }

    @Override
    protected void addDescriptors(List<ItemDescriptor> items) {
        super.addDescriptors(items);
        items.add(new ItemDescriptor(LivenessMode.RADIO_LABEL, "livenessMode",
                livenessMode.getLabel()));
        RecordingView.addRecordingRateParameter(
                ((Frontend) getFrontend()).getSessionConf().getRecordingSettings(), items);
        items.add(new ItemDescriptor(FrontendMessages.getMessage("allocations.of.parameter.label"),
                "allocationsOf", options.getSelectionName()));
        items.add(new ItemDescriptor(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel",
                options.getAggregation().getName()));
    }

    /**
     * Depth-first walk in which each MethodGroupNode child contributes one key per class and is
     * not descended. Every other child is searched recursively. Each child is cast to
     * SortableTreeNode.
     */
    private void collectLeaves(List<ClassOrArrayKey> keys, DefaultMutableTreeNode node) {
        int max = node.getChildCount();
        for (int i = 0; i < max; ++i) {
            SortableTreeNode child = (SortableTreeNode) node.getChildAt(i);
            if (child instanceof MethodGroupNode) {
                for (ClassInfo nc : ((MethodGroupNode) child).getNodes()) {
                    ClassOrArrayKey key = new ClassOrArrayKey(child.getStyle(), nc.getClassId());
                    keys.add(key);
                }
            } else {
                collectLeaves(keys, child);
            }
        }
    }

    public void populateList(List<ObjectLocation> nodes) {
        // The root, removal and search selections all live in sub-selectors of the selection
        // panel; the first two also take the current aggregation level.
        options.getRootSelector().populate(nodes, getAggregationLevel());
    }

    public void applyRemovalPlan(RemovalPlan plan) {
        options.getRemovedNodesSelector().apply(plan, getAggregationLevel());
    }

    public void applySearch(String search) {
        options.getFiltersSelector().apply(search);
    }

    @Override
    public boolean acceptsState(SnapshotReader.RecordedState state) {
        return !state.hasAllocations();
    }

    public AllocationsView createNodeView(DefaultMutableTreeNode root, List<ObjectLocation> nodes,
            ActionContext ac) {
        // Collects the current filters, selections and settings into a new node view. Object
        // tracking being disabled is passed in negated form.
        EventBus bus = ((Frontend) getFrontend()).getEventBus();
        ViewFilter globalFilter = bus.getGlobalFilter();
        ViewFilterPanel<?> viewFilter = getFilterPanel();
        return new AllocationsView(root, ac, nodes, getAggregationLevel(), getLivenessMode(),
                getNodeFilter(), !isObjectTrackingEnabled(), getAllocationsView(),
                getSession().getTracking(), getFilterSettings(), globalFilter,
                viewFilter.getFilterText(), viewFilter.getSelectedFilter(), getHotSpotConfig(),
                getDisplayOptions(), getTimestamp(), getAllocationsView().getDataSource4(),
                getTreeType());
    }

    @Override
    public void addActions(List<NodeAction> nodeActions) {
        // Adds one action that shows the classes matching the current class patterns.
        nodeActions.add(new ShowClassesAction(this, getClassPatterns()));
    }

    public String getSearchText() {
        return options.getLabelText();
    }

    @Override
    public NodeView buildView(DefaultMutableTreeNode ancestry, List nodes,
            ActionContext ac) {
        // Builds the node view through createNodeView, passing the raw node list unchanged.
        return createNodeView(ancestry, nodes, ac);
    }
}
