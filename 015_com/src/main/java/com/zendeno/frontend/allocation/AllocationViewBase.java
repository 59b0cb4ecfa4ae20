/*
 * Abstract base for the allocation views. It lays out a warning strip, an allocation controls
 * panel and a content view that the subclass supplies, and it keeps the current liveness mode and
 * class or package selection, which each AllocationTreeModel it builds receives. Allocation tree
 * and hot-spot responses update the session's recording state and mark the owning ViewController
 * as not current before the superclass handles them. For command-line export,
 * applyCommandLineOptions tells the controller to show one class, one package or everything. The
 * actions are created in createActions and the panels in createComponents, and most other methods
 * dereference those fields, so both hooks must run before menus, toolbars, options or selections
 * are used.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.ViewCallbacks;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.config.export.ExportSettings;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.data.ClassDescriptor;
import com.zendeno.core.model.ClassReference;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.data.ProfileFilter;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.protocol.request.AllocationSelection;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.request.MergeConfig;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.protocol.request.view.RootNodeType;
import com.zendeno.core.protocol.response.AllocationHotSpotResponse;
import com.zendeno.core.protocol.response.AllocationTreeResponse;
import com.zendeno.core.protocol.response.ClientState;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.response.RecordingResponse;
import com.zendeno.core.protocol.response.tree.ClassNode;
import com.zendeno.core.protocol.response.tree.ClassTreeNode;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.components.view.DataPanel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.components.view.FrontendListener;
import com.zendeno.frontend.components.view.toolbar.ViewToolbar;
import com.zendeno.frontend.views.SessionFrontend;
import com.zendeno.frontend.views.ViewCategory;
import com.zendeno.frontend.views.calltree.CallTreePanel;
import com.zendeno.frontend.views.calltree.async.TreeModelFactory;
import com.zendeno.frontend.views.calltree.async.model.AllocationSelectionHandler;
import com.zendeno.frontend.views.calltree.async.model.AllocationTreeModel;
import com.zendeno.frontend.views.calltree.async.model.CallTreeModel;
import com.zendeno.frontend.views.calltree.async.model.TreeContext;
import com.zendeno.frontend.views.calltree.async.model.TreeExtension;
import com.zendeno.frontend.views.calltree.tracking.TreeSettings;
import com.zendeno.frontend.removal.RemovalSelection;
import com.zendeno.frontend.aggregation.NoArrayAllocationsWarning;
import com.zendeno.frontend.views.memory.RecordingDetails;
import com.zendeno.frontend.aggregation.SelectionProvider;
import com.zendeno.frontend.views.memory.TreeActionProvider;
import com.zendeno.frontend.views.memory.actions.AggregateAction;
import com.zendeno.frontend.views.memory.actions.GcAction;
import com.zendeno.frontend.j.e.allocations.AllocationProvider;
import com.zendeno.frontend.views.memory.heapwalker.HeapWalkerExtension;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AllocationViewBase extends TreeViewBase implements ViewCallbacks, DataListener, FrontendListener, TreeModelFactory, AllocationProvider, SelectionProvider {

    /**
     * Option keys serve both the help text in addCommandLineOptions and the lookups and error
     * messages in applyCommandLineOptions, so renaming one changes the command-line syntax.
     */
    private static final String PACKAGE_OPTION = "package";
    private static final String CLASS_OPTION = "class";

    /**
     * The controller that owns this view, fixed by the constructor; it receives the show, clear
     * and setCurrent calls made here.
     */
    private ViewController mainView;

    private AggregateAction aggregateButton;
    private GcAction toggleAction;
    /**
     * Created in createActions, and cleared in both clearView and disposeView.
     */
    private AllocationSelectionHandler selectionHandler;

    /**
     * Updated when the selection is null or includes arrays, and hidden otherwise (see
     * setSelection).
     */
    private NoArrayAllocationsWarning filterPanel;
    private AllocationControlsPanel controlsPanel;

    private CallTreePanel contentView;

    /**
     * Null means no selection, and getSelectedItems then returns null; clearView resets it to
     * null.
     */
    private AllocationSelection selection;

    /**
     * Starts as LIVE and is replaced by applyCommandLineOptions or setLivenessMode.
     */
    private LivenessMode livenessMode = LivenessMode.LIVE;

    public AllocationViewBase(SessionFrontend frontend, ViewController mainView) {
        super(frontend, ViewCategory.ALLOCATIONS);
        this.mainView = mainView;

        // The cast fixes which of this class's several listener types the registration is made
        // under.
        frontend.getViewManager().register((FrontendListener) this);
    }

    public SessionFrontend getFrontend() {
        return (SessionFrontend) super.getViewHost();
    }

    @Override
    protected void addCommandLineOptions(List<CliOption> optionHelps) {
        super.addCommandLineOptions(optionHelps);
        optionHelps.add(new CliOption(CLASS_OPTION, "<fully qualified class name>",
                "Specifies the class for which the allocation data should be calculated. If empty, "
                        + "allocations of all classes will be shown. Cannot be used together with the package option."));
        optionHelps.add(new CliOption(PACKAGE_OPTION, "<fully qualified package name>",
                "Specifies the package for which the allocation data should be calculated. If empty, "
                        + "allocations of all packages will be shown. Cannot be used together with the class option."));
        optionHelps.add(sharedOptionHelp);
    }

    @Override
    public boolean applyCommandLineOptions(Properties options, ExportSettings config) {
        // Superclass options are applied first, and a failure there returns before any of this
        // view's state is touched.
        if (!super.applyCommandLineOptions(options, config))
            return false;

        // A missing aggregation option arrives as null, and controlsPanel.selectAggregation
        // decides whether that is acceptable.
        String selectedAggregation = options.getProperty("aggregation", null);
        if (!controlsPanel.selectAggregation(selectedAggregation))
            return false;

        // Both default to an empty string, so a length above zero is the test for whether an
        // option was given.
        String className = options.getProperty(CLASS_OPTION, "");
        String packageName = options.getProperty(PACKAGE_OPTION, "");

        String liveness = options.getProperty("liveness", null);
        // A null result from fromLabel is treated as an unknown label, and the method reports it
        // and returns false.
        livenessMode = LivenessMode.fromLabel(liveness);
        if (livenessMode == null) {
            System.err.println("Could not find liveness mode with name \"" + liveness + "\"");
            return false;
        }

        // Example: class=a.B together with package=a fails here, but either one alone passes.
        if (className.length() > 0 && packageName.length() > 0) {
            System.err.println("The options \"" + CLASS_OPTION + "\" and \"" + PACKAGE_OPTION + "\" cannot be used together.");
            return false;
        }

        AllocationData session = ((SessionFrontend) getViewHost()).getAllocationData();

        ViewController mainView = getMainView();
        if (className.length() > 0) {
            // findClass may yield a package node or null; the instanceof test rejects both, so
            // only a class node is accepted.
            ClassTreeNode topNode = session.getClassTree().findClass(className);
            if (!(topNode instanceof ClassNode)) {
                System.err.println("Could not find class with name \"" + className + "\"");
                return false;
            }

            // One class node can hold several descriptors; each becomes a ClassReference that
            // pairs the node id with the descriptor id, so a node with two descriptors gives an
            // array of two references.
            ClassDescriptor[] methods = ((ClassNode) topNode).getClasses();
            ClassReference[] idInfo = new ClassReference[methods.length];
            for (int i = 0; i < methods.length; i++)
                idInfo[i] = new ClassReference(topNode.getId(), methods[i].getId());

            if (!mainView.showClasses(idInfo, livenessMode))
                return false;
        }
        else if (packageName.length() > 0) {
            if (!mainView.showPackage(packageName, livenessMode))
                return false;
        }
        else {
            // With neither filter given, the allocation data is reset and the liveness mode is
            // stored on it before showAll; the class and package branches pass the mode to their
            // show call instead.
            session.reset();
            session.setLivenessType(livenessMode);

            if (!mainView.showAll())
                return false;
        }

        return true;
    }

    @Override
    public void deactivate() {
        getFrontend().setViewActive(false);
    }

    @Override
    public void updateIfActive() {
        // The reload only happens while connected and while the owning controller is active.
        if (((FrontendContext) getContext()).getActionHost().isConnected() && getMainView().isActive())
            reloadData();
    }

    @Override
    protected void reloadData() {
        reload(false, false);
    }

    @Override
    public int getDataRequestCount() {
        // Counts pending tree and hot-spot requests only while recording is active; otherwise it
        // reports zero.
        return ((FrontendContext) getContext()).getSessionConf().isRecordingActive()
                ? ((FrontendContext) getContext()).getActionHost().getRequestCount(AllocationTreeResponse.class, AllocationHotSpotResponse.class)
                : 0;
    }

    /**
     * Synchronized on the view, the same lock used by setTree.
     */
    @Override
    public synchronized void profilingDataAvailable(DataEvent event) {
        ProfilingData response = event.getResponse();
        // Both response types are cast to RecordingResponse to read the recording state.
        if (response instanceof AllocationHotSpotResponse || response instanceof AllocationTreeResponse) {
            ((FrontendContext) getContext()).getSessionConf().setRecordingState(((RecordingResponse) response).getRecordingState());
            ((SessionFrontend) getViewHost()).refreshSettings();

            // Marks the controller as no longer current before the superclass processes the event.
            mainView.setCurrent(false);
        }

        super.profilingDataAvailable(event);
    }

    @Override
    public void updateActions(boolean selected, JTree treeTable) {
        super.updateActions(selected, treeTable);

        ActionHost actionHost = ((FrontendContext) getContext()).getActionHost();
        // The aggregate action is enabled only when a row is selected and the host is connected.
        aggregateButton.setEnabled(selected && actionHost.isConnected());
    }

    @Override
    public void resetView() {
        mainView.clear();
        refreshIfShowing();
    }

    @Override
    public void clearData() {
        super.clearData();
        refreshIfShowing();
    }

    /**
     * Does nothing unless the controller is active and the host connected; it then clears the
     * tree, reloads with refresh set to whether recording is active, and updates statistics only
     * while the view is on screen.
     */
    private void refreshIfShowing() {
        if (mainView.isActive() && (((FrontendContext) getContext()).getActionHost()).isConnected()) {
            clearTree();
            reload(((FrontendContext) getContext()).getSessionConf().isRecordingActive(), false);

            if (isShowing())
                ((FrontendContext) getContext()).getStatistics().update(this);
        }
    }

    public void setAllocationFilter(String item, LivenessMode mode) {
        controlsPanel.setAllocationFilter(item, mode);
    }

    public void setLivenessMode(LivenessMode livenessMode) {
        // Compared before assigning, so onLivenessChanged fires only on a real change, while the
        // visibility updates below run on every call.
        boolean changed = (livenessMode != this.livenessMode);
        this.livenessMode = livenessMode;

        boolean nonLiveView = (livenessMode != LivenessMode.LIVE);
        // Any mode other than LIVE shows both the GC toggle action and the toolbar's mode menu
        // item; LIVE hides both.
        toggleAction.putValue("buttonVisible", (livenessMode != LivenessMode.LIVE));
        ((AllocationViewToolbar) getToolbar()).setMenuItemVisible(nonLiveView);

        if (changed)
            onLivenessChanged();
    }

    @Override
    public synchronized void setTree(CallTree callTree) {
        super.setTree(callTree);
    }

    @Override
    protected void onDataLoaded() {
        super.onDataLoaded();

        if (isShowing())
            ((FrontendContext) getContext()).getStatistics().update(this);
    }

    public ViewController getMainView() {
        return mainView;
    }

    public AggregateAction getAggregateButton() {
        return aggregateButton;
    }

    public GcAction getToggleAction() {
        return toggleAction;
    }

    @Override
    public AllocationSelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    public AllocationSelection getSelection() {
        return selection;
    }

    public void setSelection(AllocationSelection selection) {
        this.selection = selection;

        // A null selection also refreshes the warning, so it is hidden only for a selection that
        // excludes arrays.
        if (selection == null || selection.includesArrays())
            filterPanel.update((FrontendContext) getContext());
        else
            filterPanel.setVisible(false);
    }

    @Override
    public ProfileScope getAggregationLevel() {
        return controlsPanel.getAggregationLevel();
    }

    @Override
    public void setAggregationLevel(ProfileScope profileScope) {
        controlsPanel.setAggregationLevel(profileScope);
    }

    @Override
    public ProfileEvent getLockEvent() {
        return null;
    }

    @Override
    public SelectionProvider.ItemInfo getItemInfo() {
        return null;
    }

    @Override
    protected boolean showsAllocations() {
        return true;
    }

    @Override
    public ClassReference[] getSelectedItems() {
        // Returns null when nothing is selected, when a package holds no classes, and when the
        // selection is neither a class nor a package.
        if (selection == null)
            return null;

        if (selection.isClassSelection())
            return selection.getClassReferences();
        else if (selection.isPackageSelection()) {
            ArrayList<ClassReference> items = new ArrayList<ClassReference>();

            collectClasses(items, selection.getPackageNode());
            if (items.size() == 0)
                return null;
            else
                return items.toArray(new ClassReference[0]);
        }

        return null;
    }

    // Recursively collects all classes below the given package node
    private void collectClasses(ArrayList<ClassReference> result, DefaultMutableTreeNode node) {
        int childCount = node.getChildCount();

        for (int i = 0; i < childCount; i++) {
            // Depth first: each ClassNode child adds one reference per descriptor, and any other
            // child is treated as a package and descended into. Example: a package holding a
            // ClassNode with two descriptors and a subpackage with one single-descriptor class
            // yields three references.
            ClassTreeNode treeObj = (ClassTreeNode) node.getChildAt(i);

            if (treeObj instanceof ClassNode) {
                for (ClassDescriptor methodInfo : ((ClassNode) treeObj).getClasses())
                    result.add(new ClassReference(treeObj.getId(), methodInfo.getId()));
            }
            else
                collectClasses(result, treeObj);
        }
    }

    @Override
    public boolean hasSelection() {
        // Reports true whether or not the selection field is set.
        return true;
    }

    @Override
    public MergeConfig getFilter() {
        return getFrontend().getMergeConfig();
    }

    @Override
    public boolean checkSelectionSupported() {
        // The three blockers are checked in order (roots, view filter, removed nodes), so only the
        // first one found is reported in a dialog before false is returned.
        List<ObjectLocation> roots = getRootNodes();
        if (roots != null && !roots.isEmpty()) {
            DialogUtil.showMessage(this, "Root not supported",
                    "Please remove the call tree root in order to show the selection in the heap walker",
                    2);
            return false;
        }

        ProfileFilter allocationViewFilter = ((FrontendContext) getContext()).getActionHost().getViewFilter();
        if (allocationViewFilter != null && !allocationViewFilter.getEntries().isEmpty()) {
            DialogUtil.showMessage(this, "Call tree view filter not supported",
                    "Please remove the call tree view filter in order to show the selection in the heap walker",
                    2);
            return false;
        }

        ProfileFilters removedNodes = getRemovedNodes();
        if (removedNodes != null && !removedNodes.isEmpty()) {
            DialogUtil.showMessage(this, "Removed nodes not supported",
                    "Please re-add all removed nodes in order to show the selection in the heap walker",
                    2);
            return false;
        }

        return true;
    }

    @Override
    public SelectionTarget getRowSource() {
        return null;
    }

    @Override
    public SelectionTarget getSelectionModel() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // This view listens to toggleAction (registered in createActions); a "resetGC" change
        // resets the GC on the host, and every other property goes to the superclass.
        if (evt.getPropertyName().equals("resetGC"))
            ((FrontendContext) getContext()).getActionHost().resetGc();
        else
            super.propertyChange(evt);
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        // Deactivation disables the controls and, through setActionsEnabled, the GC toggle and
        // aggregate actions.
        controlsPanel.setControlsActive(false);
        setActionsEnabled(false);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        controlsPanel.setControlsActive(true);
    }

    @Override
    public void clearView() {
        super.clearView();
        // Drops the selection, the handler state and the array warning together so no stale
        // selection survives a cleared view.
        selection = null;
        clearSelection();

        selectionHandler.clear();
        filterPanel.reset();
    }

    @Override
    public void disposeView() {
        // The handler and both panels are released before the superclass disposes the rest of the
        // view.
        selectionHandler.clear();
        contentView.dispose();
        controlsPanel.dispose();
        super.disposeView();
    }

    public void setActionsEnabled(boolean enabled) {
        // In a snapshot the GC toggle stays disabled even when enabled is true; the aggregate
        // action is only switched off here and is switched back on by updateActions.
        boolean snapshot = ((FrontendContext) getContext()).getActionHost().isSnapshot();

        toggleAction.setEnabled(!snapshot && enabled);
        if (!enabled)
            aggregateButton.setEnabled(false);
        controlsPanel.setEnabled(enabled);
    }

    /**
     * Subclasses perform the actual data request; reloadData passes false for both flags, and
     * refreshIfShowing passes the recording state as refresh.
     */
    public abstract void reload(boolean refresh, boolean reactivate);

    public abstract boolean isCalculated();

    protected abstract CallTreePanel createContentView();

    public abstract List<ObjectLocation> getRootNodes();

    protected abstract TreeSettings getTreeSettings();

    protected abstract long getCutoffValue();

    protected LivenessMode getLivenessMode() {
        return livenessMode;
    }

    protected RootNodeType getRootNodeType() {
        // No root node while recording is active; otherwise an allocation-tree root.
        return (((FrontendContext) getContext()).getSessionConf().isRecordingActive() ? RootNodeType.NONE
                : RootNodeType.ALLOCATION_TREE);
    }

    /**
     * Empty hook, called from setLivenessMode only when the mode actually changes.
     */
    protected void onLivenessChanged() {
    }

    @Override
    protected void createActions() {
        aggregateButton = new AggregateAction(this);
        toggleAction = new GcAction();
        toggleAction.addPropertyChangeListener(this);

        selectionHandler = new AllocationSelectionHandler(this);

        // This view's own actions exist before the superclass step runs.
        super.createActions();
    }

    @Override
    protected String getViewKey() {
        return "innerView";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        filterPanel = new NoArrayAllocationsWarning();
        controlsPanel = new AllocationControlsPanel(this, this);
        // The subclass supplies the content view, which getContentPanel returns and disposeView
        // disposes.
        contentView = createContentView();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        JPanel panel = getMainPanel();

        // The warning strip sits above the controls, and the pair sits above the content view in
        // the main panel.
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(filterPanel, BorderLayout.NORTH);
        topPanel.add(controlsPanel, BorderLayout.SOUTH);

        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(contentView, BorderLayout.SOUTH);
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder) {
        super.buildMenu(menuBuilder);

        // The GC toggle sits at NORMAL+50 with a separator just after it at +51; the tree actions
        // follow at +80, and the selection item at +81 comes after their separator.
        menuBuilder.addItem(aggregateButton, MenuBuilder.PRIORITY_TOP);
        menuBuilder.addAction(toggleAction, MenuBuilder.PRIORITY_NORMAL + 50);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50 + 1);

        // Tree mode and option actions appear only for subclasses that implement
        // TreeActionProvider.
        if (this instanceof TreeActionProvider) {
            TreeActionProvider theThis = (TreeActionProvider) this;

            menuBuilder.addAction(theThis.getTreeModeAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            menuBuilder.addAction(theThis.getTreeOptionAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
        }

        menuBuilder.addItem(selectionHandler.getMenuItem(), MenuBuilder.PRIORITY_NORMAL + 80 + 1);
    }

    @Override
    protected void buildToolbar(LayoutLevels layoutLevels) {
        super.buildToolbar(layoutLevels);

        layoutLevels.addAction(aggregateButton, LayoutLevels.PRIORITY_HIGH);
        layoutLevels.add(selectionHandler.getButton(true), LayoutLevels.PRIORITY_HIGH);
        layoutLevels.addAction(toggleAction, LayoutLevels.PRIORITY_HIGH);

        if (this instanceof TreeActionProvider)
            layoutLevels.addAction(((TreeActionProvider) this).getTreeModeAction(), LayoutLevels.PRIORITY_HIGH);
    }

    @Override
    protected ViewToolbar createToolbar() {
        return new AllocationViewToolbar(this);
    }

    @Override
    public DataPanel<?> getContentPanel() {
        return contentView;
    }

    @Override
    protected void addDetails(List<SelectableItem> entries) {
        super.addDetails(entries);

        // Export details: the liveness label, the recording settings, the allocation target and
        // the aggregation level, in that order.
        entries.add(new SelectableItem("Liveness mode", livenessMode.getLabel()));
        RecordingDetails.addDetails(((FrontendContext) getContext()).getSessionConf().getAllocationSettings(), entries);
        entries.add(new SelectableItem("Allocations of", controlsPanel.getAllocationTargetName()));
        entries.add(new SelectableItem("Aggregation level", controlsPanel.getAggregationLevel().getDisplayName()));
    }

    public void addAllocationNodes(List<ObjectLocation> callNodes) {
        controlsPanel.getCallNodeSelector().select(callNodes, getAggregationLevel());
    }

    public void setRemovalSelection(RemovalSelection selection) {
        controlsPanel.getRemovalSelector().select(selection, getAggregationLevel());
    }

    public void setFilterText(String filterText) {
        controlsPanel.getFilterField().applyFilter(filterText);
    }

    @Override
    public boolean isSupported(ClientState.Capabilities caps) {
        // Only offline capabilities make the view unsupported.
        return !caps.isOffline();
    }

    public AllocationTreeModel createAllocationTreeModel(DefaultMutableTreeNode rootNode,
                                        List<ObjectLocation> rootNodes, TreeContext treeContext) {
        // May be null, and it is passed to the model unchanged.
        ProfileFilter allocationViewFilter = ((FrontendContext) getContext()).getActionHost().getViewFilter();

        DataPanel<?> panel = getContentPanel();
        // Every argument is read at the moment of the call, so later changes to aggregation,
        // liveness, selection or filters reach the tree only through a new model; the collapse
        // flag is passed inverted.
        return new AllocationTreeModel(rootNode, treeContext, rootNodes,
                getAggregationLevel(), getLivenessMode(), getSelection(), !isCollapsed(), getMainView(),
                getFrontend().getMergeConfig(), getTreeFilter(), allocationViewFilter, panel.getSortState(), panel.getColumnState(),
                getTreeSettings(), getDisplayOptions(), getCutoffValue(), getMainView().getOptions(), getRootNodeType());
    }

    @Override
    public void addExtensions(List<TreeExtension> extensions) {
        // Each tree model gets one heap walker extension bound to this view's tree table.
        extensions.add(new HeapWalkerExtension(this, getTreeTable()));
    }

    public String getAllocationDescription() {
        return controlsPanel.getDescription();
    }

    @Override
    public CallTreeModel createTreeModel(DefaultMutableTreeNode rootNode,
                                        List rootNodes, TreeContext treeContext) {
        // The raw rootNodes list is passed unchecked; callers must supply ObjectLocation
        // elements.
        return this.createAllocationTreeModel(rootNode, rootNodes, treeContext);
    }

}
