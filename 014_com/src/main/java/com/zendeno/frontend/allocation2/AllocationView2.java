/*
 * Abstract allocation view that sits between a MemoryView host and an AllocationView data source,
 * and wires the menus, toolbar, filter panel and configuration panel to reloads of allocation
 * data. The actions and components are created in createActions and createComponents, and these
 * must run before layout, menu building or applyProperties, because fields such as configPanel,
 * gcModeMenuItem and gcModeButton stay null until then. Update notifications, snapshot closes and
 * display events all reach the abstract reload, which subclasses implement, through reloadDefault
 * or refreshData. A ClassFilter selection is turned into ClassItem arrays for recording and heap
 * walker actions, and the liveness scope decides whether the GC reset controls are visible.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.ViewListener;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.data.events.ProfilingEvent;
import com.zendeno.core.data.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.ProfileFilters;
import com.zendeno.core.recording.tree.ViewKind;
import com.zendeno.core.snapshot.AllocationData;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.data.snapshot.classes.ClassGroup;
import com.zendeno.core.data.snapshot.classes.TreeItem;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.stacktrace.FilterPopupMenu;
import com.zendeno.frontend.views.calltree.analysis.CollapseListener;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AllocationsView;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.analysis.actions.AnalysisOptions;
import com.zendeno.frontend.analysis.actions.AnalyzeMenu;
import com.zendeno.frontend.calltree2.ActionSupport;
import com.zendeno.frontend.views.calltree.tree.nodes.TreeNodeModel;
import com.zendeno.frontend.recordedobjects.DetailProvider;
import com.zendeno.frontend.views.recordedobjects.ExtraPanelsProvider;
import com.zendeno.frontend.views.recordedobjects.ScopeFilterPanel;
import com.zendeno.frontend.recordedobjects.actions.ResetGcHistoryAction;
import com.zendeno.frontend.recordedobjects.actions.ShowInHeapWalkerAction;
import com.zendeno.frontend.j.allocationview.AllocationResolver;
import com.zendeno.frontend.j.allocationview.ShowClassesAction;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AllocationView2 extends AllocationViewBase implements ViewListener, ProfilingListener, UpdateListener, CollapseListener, AllocationResolver, DetailProvider {
    private static final String PACKAGE_OPTION = "package";
    private static final String CLASS_OPTION = "class";

    /**
     * Data source that owns recording state; it is queried for isAllocationsActive and told to
     * stop waiting when allocation data arrives.
     */
    private AllocationView view;

    private ShowInHeapWalkerAction viewMenu;
    private ResetGcHistoryAction modeMenu;
    private AnalyzeMenu aggregationModel;
    private JMenuItem gcModeMenuItem;
    private AbstractButton gcModeButton;
    private ScopeFilterPanel filterPanel;
    private AllocationConfigPanel configPanel;
    private FilterPopupMenu innerView;
    private ClassFilter selection;

    /**
     * The view starts with live objects, which is why the GC reset controls are initially hidden
     * by buildMenu and buildToolbar.
     */
    private ObjectScope livenessMode = ObjectScope.LIVE;

    /**
     * The view registers itself with the host's update hub, so notifyUpdate is called from then on
     * with no further setup.
     */
    public AllocationView2(MemoryView host, AllocationView view) {
        super(host, CpuViewBase.availability);
        this.view = view;

        host.getUpdateHub().addListener((UpdateListener) this);
    }

    public MemoryView getHost() {
        return (MemoryView) super.getHostView();
    }

    @Override
    protected void addCliOptions(List<CliOption> options) {
        super.addCliOptions(options);
        options.add(new CliOption(CLASS_OPTION, "<fully qualified class name>", "Specifies the class for which the allocation data should be calculated. If empty, allocations of all classes will be shown. Cannot be used together with the package option."));
        options.add(new CliOption(PACKAGE_OPTION, "<fully qualified package name>", "Specifies the package for which the allocation data should be calculated. If empty, allocations of all packages will be shown. Cannot be used together with the class option."));
        // extraOption comes from the superclass and is appended after the class and package
        // options.
        options.add(extraOption);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportFormat exportFormat) {
        if (!super.applyProperties(properties, exportFormat)) {
            return false;
        }
        String aggregation = properties.getProperty("aggregation", null);
        // configPanel must already exist; calling this before createComponents throws a
        // NullPointerException.
        if (!configPanel.validateAggregation(aggregation)) {
            return false;
        }
        String allocationsFor = properties.getProperty(CLASS_OPTION, "");
        String allocationsForPackage = properties.getProperty(PACKAGE_OPTION, "");
        String liveness = properties.getProperty("liveness", null);
        // An unknown key, or a missing liveness property passed as null, counts as a failure only
        // if fromKey returns null for it.
        livenessMode = ObjectScope.fromKey(liveness);
        if (livenessMode == null) {
            System.err.println("Could not find liveness mode with name \"" + liveness + "\"");
            return false;
        }
        if (allocationsFor.length() > 0 && allocationsForPackage.length() > 0) {
            System.err.println("The options \"" + CLASS_OPTION + "\" and \"" + PACKAGE_OPTION + "\" cannot be used together.");
            return false;
        }
        AllocationSessionModel model = ((MemoryView) getHostView()).getSummaryPanel();
        AllocationView delegate = getDataSource();
        if (allocationsFor.length() > 0) {
            // The class name has to resolve to a ClassGroup node in the summary's class tree; any
            // other node type, or no node at all, is reported as an unknown class.
            TreeItem treeItem = model.getClassTree().findNode(allocationsFor);
            if (!(treeItem instanceof ClassGroup)) {
                System.err.println("Could not find class with name \"" + allocationsFor + "\"");
                return false;
            }
            ClassData[] classData = ((ClassGroup) treeItem).getClasses();
            ClassItem[] items = new ClassItem[classData.length];
            for (int i = 0; i < classData.length; i++) {
                // Each ClassItem pairs the group's name with one class id, so a group with three
                // loaded classes of that name yields three items.
                items[i] = new ClassItem(treeItem.getName(), classData[i].getClassId());
            }
            if (!delegate.startRecordingClasses(items, livenessMode)) {
                return false;
            }
        } else if (allocationsForPackage.length() > 0) {
            if (!delegate.startRecordingPackage(allocationsForPackage, livenessMode)) {
                return false;
            }
        } else {
            // The model is reset and its liveness set before the allowance check, so these changes
            // remain even if the check fails.
            model.reset();
            model.setLivenessMode(livenessMode);
            if (!delegate.checkAllocationsAllowed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void refreshView() {
        getHost().refreshAll(false);
    }

    @Override
    public void notifyUpdate() {
        // Reloads only while connected and while the data source is recording allocations; at any
        // other time, updates are ignored.
        if (((SessionFrame) getFrame()).getController().isConnected()) {
            if (getDataSource().isAllocationsActive()) {
                reloadDefault();
            }
        }
    }

    @Override
    protected void reloadDefault() {
        reload(false, false, false);
    }

    @Override
    public int getAllocationCount() {
        // Only snapshot-only sessions report a count, taken from the controller's effective
        // capacity for allocation and entry list data; live sessions always return 0.
        return ((SessionFrame) getFrame()).getSessionConf().isSnapshotOnly() ? ((SessionFrame) getFrame()).getController().getEffectiveCapacity(AllocationData.class, EntryListData.class) : 0;
    }

    @Override
    public synchronized void profilingDataAvailable(ProfilingEvent event) {
        if (event.getData() instanceof EntryListData || event.getData() instanceof AllocationData) {
            ((MemoryView) getHostView()).refreshSnapshots();
            view.setWaiting(false);
        }
        super.profilingDataAvailable(event);
    }

    @Override
    public void setTreeState(boolean rootAvailable, JTree tree) {
        super.setTreeState(rootAvailable, tree);
        ProfilingController controller = ((SessionFrame) getFrame()).getController();
        // The heap walker action needs both a tree root and a live connection; disabling it here
        // is the only path that can turn it back on after setControlsEnabled(false).
        viewMenu.setEnabled(rootAvailable && controller.isConnected());
    }

    @Override
    public void onSnapshotClosed() {
        // The data source is shown again before the data is refreshed, so refreshData sees its
        // state after the snapshot has closed.
        view.onDisplay();
        refreshData();
    }

    @Override
    public void onDisplay() {
        super.onDisplay();

        refreshData();
    }

    /**
     * Nothing happens unless allocations are active and the controller is connected. When both
     * hold, data is loaded first and then the view is reloaded, forced only in snapshot-only
     * sessions. Menus are rebuilt only when the view is visible.
     */
    private void refreshData() {
        if (view.isAllocationsActive()) {
            ProfilingController controller = ((SessionFrame) getFrame()).getController();
            if (controller.isConnected()) {
                loadData();
                reload(false, ((SessionFrame) getFrame()).getSessionConf().isSnapshotOnly(), false);
                if (isShowing()) {
                    ((SessionFrame) getFrame()).createMenus().refresh(this);
                }
            }
        }
    }

    public void applyFilter(String allocationFilter, ObjectScope liveness) {
        configPanel.applyFilter(allocationFilter, liveness);
    }

    public void setLivenessMode(ObjectScope livenessMode) {
        // The comparison is by reference, so only a real change of scope triggers
        // onLivenessChanged, while the visibility updates always run.
        boolean changed = livenessMode != this.livenessMode;
        this.livenessMode = livenessMode;
        // GC reset controls matter only for scopes other than LIVE. The menu item, the toolbar
        // button and the context menu item are all toggled together, which requires that menus and
        // toolbar have been built and that getToolbar returns an AllocationViewToolbar.
        boolean showGcControls = this.livenessMode != ObjectScope.LIVE;
        gcModeMenuItem.setVisible(showGcControls);
        gcModeButton.setVisible(showGcControls);
        ((AllocationViewToolbar) getToolbar()).setGcModeVisible(showGcControls);
        if (changed) {
            onLivenessChanged();
        }
    }

    @Override
    public synchronized void handleUpdate(CallTreeNode update) {
        super.handleUpdate(update);
    }

    @Override
    protected void onShown() {
        super.onShown();
        // The view is checked again after super.onShown, so menus are refreshed only if the view
        // is actually visible.
        if (isShowing()) {
            ((SessionFrame) getFrame()).createMenus().refresh(this);
        }
    }

    /**
     * retainSelection keeps the current tree selection, force reloads even when nothing has
     * changed, and showProgress shows a progress indicator; refreshData, reloadDefault and
     * propertyChange pass different combinations.
     */
    public abstract void reload(boolean retainSelection, boolean force, boolean showProgress);

    public abstract boolean isReady();

    protected abstract FilterPopupMenu createInnerView();

    public abstract List<ObjectLocation> getRootNodes();

    protected ObjectScope getLivenessMode() {
        return livenessMode;
    }

    protected ViewKind getAllocationTreeMode() {
        // Snapshot-only sessions get no allocation tree mode; all other sessions ask for the
        // allocation tree.
        return ((SessionFrame) getFrame()).getSessionConf().isSnapshotOnly() ? ViewKind.NONE : ViewKind.ALLOCATION_TREE;
    }

    /**
     * Hook for subclasses, called by setLivenessMode only after the field and the GC control
     * visibility have been updated.
     */
    protected void onLivenessChanged() {
    }

    @Override
    protected void createActions() {
        viewMenu = new ShowInHeapWalkerAction(this);
        modeMenu = new ResetGcHistoryAction();
        // The view listens to the reset action so that its resetGC property change reaches
        // propertyChange and forces a reload.
        modeMenu.addPropertyChangeListener(this);
        aggregationModel = new AnalyzeMenu(this);
        super.createActions();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        filterPanel = new ScopeFilterPanel();
        // The view is passed twice, once as owner and once as the listener or resolver the panel
        // calls back.
        configPanel = new AllocationConfigPanel(this, this);
        // The inner view comes from the subclass factory, and layoutPanels and getInnerView both
        // depend on it being non-null.
        innerView = createInnerView();
    }

    @Override
    protected String getCardName() {
        return "innerView";
    }

    @Override
    protected void layoutPanels() {
        super.layoutPanels();
        JPanel bodyPanel = getBodyPanel();
        // The scope filter panel sits above the configuration panel in a nested panel, and that
        // nested panel sits above the inner view in the body.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(filterPanel, BorderLayout.NORTH);
        panel.add(configPanel, BorderLayout.SOUTH);
        bodyPanel.add(panel, BorderLayout.NORTH);
        bodyPanel.add(innerView, BorderLayout.SOUTH);
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        builder.addAction(viewMenu, MenuBuilder.PRIORITY_NORMAL + 50);
        // The priorities fix the menu order: heap walker at +50, GC reset at +60, a separator at
        // +61, extra panels at +70, and the aggregation menu at +71, just after them.
        gcModeMenuItem = builder.addAction(modeMenu, MenuBuilder.PRIORITY_NORMAL + 60);
        // The item is kept so setLivenessMode can hide it in LIVE scope, the starting scope.
        gcModeMenuItem.setVisible(livenessMode != ObjectScope.LIVE);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 60 + 1);
        if (this instanceof ExtraPanelsProvider) {
            ExtraPanelsProvider provider = (ExtraPanelsProvider) this;
            builder.addComponent(provider.getExtraView(), MenuBuilder.PRIORITY_NORMAL + 70);
            builder.addComponent(provider.getExtraControl(), MenuBuilder.PRIORITY_NORMAL + 70);
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 70);
        }
        builder.addItem(aggregationModel.buildMenu(), MenuBuilder.PRIORITY_NORMAL + 70 + 1);
    }

    @Override
    protected void buildToolbar(ToolBarBuilder toolbar) {
        super.buildToolbar(toolbar);
        toolbar.addAction(viewMenu, ToolBarBuilder.PRIORITY_NORMAL);
        toolbar.add(aggregationModel.createButton(true), ToolBarBuilder.PRIORITY_NORMAL);
        // The button is stored for the same reason as gcModeMenuItem; setLivenessMode throws if
        // the toolbar has not been built yet.
        gcModeButton = toolbar.addAction(modeMenu, ToolBarBuilder.PRIORITY_NORMAL);
        gcModeButton.setVisible(livenessMode != ObjectScope.LIVE);
        if (this instanceof ExtraPanelsProvider) {
            toolbar.addButton(((ExtraPanelsProvider) this).getExtraView(), ToolBarBuilder.PRIORITY_NORMAL);
        }
    }

    @Override
    protected ContextMenu createContextMenu() {
        return new AllocationViewToolbar(this);
    }

    @Override
    protected void addDescriptors(List<ActionDescriptor> list) {
        super.addDescriptors(list);
        // Three descriptors record the current GC scope label, the allocation target text from the
        // configuration panel, and the aggregation level label.
        list.add(new ActionDescriptor("Garbage collector mode", livenessMode.getLabel()));
        list.add(new ActionDescriptor("Allocations of", configPanel.getAllocationsOf()));
        list.add(new ActionDescriptor("Aggregation level", configPanel.getAggregationLevel().getLabel(), null));
    }

    // Recursively collects the classes of all class groups below the given node.
    private void collectAllocations(ArrayList<ClassItem> allocations, DefaultMutableTreeNode node) {
        for (int i = 0, count = node.getChildCount(); i < count; i++) {
            // Children of a node in the class tree must be TreeItems; any other node type makes
            // the cast fail.
            TreeItem item = (TreeItem) node.getChildAt(i);
            // A ClassGroup is a leaf for this walk: its classes are added and its subtree is not
            // searched further. Only non-group nodes lead to the recursive call.
            if (item instanceof ClassGroup) {
                for (ClassData classData : ((ClassGroup) item).getClasses()) {
                    allocations.add(new ClassItem(item.getName(), classData.getClassId()));
                }
            } else {
                collectAllocations(allocations, item);
            }
        }
    }

    public void filterCallTree(List<ObjectLocation> treeFilter) {
        // Both tree filter paths pass the current aggregation level, so the configuration panel's
        // providers rebuild at the level now selected.
        configPanel.getListProvider().updateList(treeFilter, getAggregationLevel());
    }

    public void applyTreeFilter(TreeNodeModel rootNode) {
        configPanel.getTreeProvider().updateTree(rootNode, getAggregationLevel());
    }

    public void applyNameFilter(String classFilter) {
        configPanel.getFilterField().setFilterText(classFilter);
    }

    @Override
    public boolean acceptsState(SnapshotData.RecordedState state) {
        // Recorded states that hold allocation data are rejected, and every other state is
        // accepted.
        return !state.isAllocationData();
    }

    public AllocationsView createTreeModel(DefaultMutableTreeNode node, List<ObjectLocation> treeFilter, AnalysisOptions options) {
        // The controller's call tree view filter is passed with the inner view's text filter and
        // selection, so the analysis sees the same filtering as the screen.
        ClassSelection classSelection = ((SessionFrame) getFrame()).getController().getViewFilter();
        ViewFilterPanel innerView = getInnerView();
        return new AllocationsView(node, options, treeFilter, getAggregationLevel(), getLivenessMode(), getSelection(),
                !isSingleMode(), getDataSource(), getHost().getSelection(), getContextHost(), classSelection,
                innerView.getFilterText(), innerView.getSelection(), getAllocationTreeMode());
    }

    @Override
    public void addActions(List<AnalysisAction> actions) {
        actions.add(new ShowClassesAction(this, getSource()));
    }

    @Override
    protected ActionSupport createActionSupport() {
        return new AllocationPresenter(this);
    }

    @Override
    public ViewFilterPanel<?> getInnerView() {
        return innerView;
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return false;
    }

    public String getAllocationFilter() {
        return configPanel.getFilterValue();
    }

    @Override
    public boolean isSortingAllowed() {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A resetGC event forces a reload that keeps the current selection and shows no progress;
        // every other property is handled by the superclass.
        if (evt.getPropertyName().equals("resetGC")) {
            reload(true, true, false);
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        // Hiding disables the aggregation menu, the configuration panel and the controls;
        // onActivate re-enables only the configuration panel.
        aggregationModel.setEnabled(false);
        configPanel.setActive(false);
        setControlsEnabled(false);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        configPanel.setActive(true);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // The field is cleared directly rather than through setSelection, so the filter panel's
        // visibility is left as it was.
        selection = null;
        clearState();
        aggregationModel.refreshActions();
    }

    @Override
    public void onClose() {
        aggregationModel.refreshActions();
        super.onClose();
    }

    public void setControlsEnabled(boolean enabled) {
        // The GC reset action stays disabled while a snapshot is open, whatever the value of
        // enabled.
        boolean readOnly = ((SessionFrame) getFrame()).getController().isSnapshotOpen();
        modeMenu.setEnabled(!readOnly && enabled);
        // Enabling does not turn the heap walker action back on; only setTreeState does that, once
        // a root and a connection exist.
        if (!enabled) {
            viewMenu.setEnabled(false);
        }
        configPanel.setEnabled(enabled);
    }

    public ClassFilter getSelection() {
        return selection;
    }

    public void setSelection(ClassFilter selection) {
        this.selection = selection;
        // A missing selection, or one covering all classes, shows the scope filter panel attached
        // to the frame; a narrower selection hides it.
        if (selection == null || selection.isAll()) {
            filterPanel.attach((SessionFrame) getFrame());
        } else {
            filterPanel.setVisible(false);
        }
    }

    @Override
    public AnalyzeMenu getAggregationModel() {
        return aggregationModel;
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return configPanel.getAggregationLevel();
    }

    @Override
    public void setAggregationLevel(AggregationLevel aggregationLevel) {
        configPanel.setAggregationLevel(aggregationLevel);
    }

    public ShowInHeapWalkerAction getViewMenu() {
        return viewMenu;
    }

    public ResetGcHistoryAction getModeMenu() {
        return modeMenu;
    }

    public AllocationView getDataSource() {
        return view;
    }

    @Override
    protected boolean isSelectionSupported() {
        return true;
    }

    @Override
    public ClassItem[] getSelectedObjects() {
        // Explicit specs win over a name. A name match is expanded through collectAllocations from
        // the selection's target node, and no selection, an empty expansion, or a filter with
        // neither specs nor a name yields null.
        if (selection == null) {
            return null;
        }
        if (selection.hasSpecs()) {
            return selection.getSpecs();
        }
        if (selection.hasName()) {
            ArrayList<ClassItem> allocations = new ArrayList<ClassItem>();
            collectAllocations(allocations, selection.getTarget());
            if (allocations.size() == 0) {
                return null;
            }

            return allocations.toArray(new ClassItem[allocations.size()]);
        }
        return null;
    }

    @Override
    public MonitorEntry getSelectedMonitor() {
        return null;
    }

    @Override
    public Info getDetailInfo() {
        return null;
    }

    @Override
    public ProbeSelection getProbeSelection() {
        return getHost().getSelection();
    }

    @Override
    public boolean isFilterSupported() {
        return true;
    }

    @Override
    public boolean canShowInHeapWalker() {
        // The checks run in order (call tree roots, the call tree view filter, then removed
        // nodes), and only the first failing one is shown to the user before false is returned.
        List<ObjectLocation> roots = getRootNodes();
        if (roots != null && !roots.isEmpty()) {
            IconLoader.showMessage(this, "Root not supported", "Please remove the call tree root in order to show the selection in the heap walker", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        ClassSelection classes = ((SessionFrame) getFrame()).getController().getViewFilter();
        if (classes != null && !classes.getItems().isEmpty()) {
            IconLoader.showMessage(this, "Call tree view filter not supported", "Please remove the call tree view filter in order to show the selection in the heap walker", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        ProfileFilters removedNodes = getProfileFilters();
        if (removedNodes != null && !removedNodes.isEmpty()) {
            IconLoader.showMessage(this, "Removed nodes not supported", "Please re-add all removed nodes in order to show the selection in the heap walker", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    @Override
    public SelectionDetails getSelectionDetails() {
        return null;
    }

    @Override
    public SelectionDetails getCurrentDetails() {
        return null;
    }

    @Override
    public AbstractAnalysis createAnalysis(DefaultMutableTreeNode node, List treeFilter, AnalysisOptions options) {
        return createTreeModel(node, treeFilter, options);
    }
}
