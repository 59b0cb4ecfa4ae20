/*
 * Shows a probe's payload call tree: requests go to the server through the frontend context, and
 * each response is applied on the Swing thread through SwingUtils.runLater. Loading starts from
 * refresh, reload or showCallTree. showCallTree first pushes aggregation, thread, filter and
 * tracking state into the view on the task runner, then builds a single-branch seed tree from the
 * given frames and calls loadTree with it. The pendingRunnable field holds deferred work, either
 * navigation into an analysis view or a balloon hint; it runs on the next activation and is
 * dropped on clear. filterByCallStack turns the selected tree path into a CallStackFilter on the
 * container's events view.
 */
package com.zendeno.frontend.k.h.calltree;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.data.CallTreeResponse;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.CallTreeRequest;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.calltree2.CallTreeActionState;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.async.hotspots.AbstractCallTreeView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.sections.probes.CallStackFilterSupport;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.sections.probes.common.HotSpotMarker;
import com.zendeno.frontend.hotspots.ProbeHotSpotView;
import com.zendeno.frontend.k.h.probe.CallStackFilter;
import com.zendeno.frontend.toolbar.actions2.CallStackEventsAction;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewFilterType;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Call tree view for probe payloads.
 */
public class ProbeCallTreeView extends AbstractProbeCallTreeView implements Executable, CallStackFilterSupport {
    /**
     * Name returned by getViewName.
     */
    public static final String VIEW_NAME = "ProbeCallTree";

    /**
     * Creates a new {@link ProbeCallTreeView} instance.
     *
     * @param container {@link GcTabContainer} instance to manage the view in.
     */
    public ProbeCallTreeView(GcTabContainer container) {
        super(container);
        setTitle(ProbeMessages.getString("probe.call.tree.view.title"));
        ((FrontendContext) getFrontendContext()).getEventBus().subscribe(this);
    }

    @Override
    protected ViewPanel getViewPanel() {
        return getContainer().getViewPanel();
    }


    /**
     * Null until initializeTrackers has run, because the events field is only assigned there.
     */
    public CallStackEventsAction getEvents() {
        return events;
    }

    @Override
    public void refresh() {
        // Filter combo choices and the content holder are refreshed on every call, even when the
        // tree itself is not refetched.
        getFilterPanel().applyComboItems();
        getContentHolder().refresh();
        // The tree is refetched only while the event bus reports recording and the status string
        // is "enabled", and then without reset.
        if (((FrontendContext) getFrontendContext()).getEventBus().isRecording() && getStatus().equals("enabled")) {
            refreshTree(false, false);
        }
    }

    @Override
    public void execute2() {
        // When the container has a view registered under HotSpotMarker, that hot spot view runs
        // the command instead of this one; otherwise this view only refreshes.
        ProbeHotSpotView hotSpotView = (ProbeHotSpotView) getContainer().findView(HotSpotMarker.class);
        if (hotSpotView != null) {
            hotSpotView.execute2();
        } else {
            refresh();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Clears the root only when the view becomes visible and content state already exists;
        // becoming hidden, or having no current state, leaves the tree untouched.
        if (visible && getContentHolder().getCurrent() != null) {
            setRoot((CallTreeNode2) null);
        }
    }

    /**
     * Deferred work set by showCallTree or applyPayloadFilter; onActivated queues it with
     * invokeLater and clears it, and onClear drops it.
     */
    private Runnable pendingRunnable;
    /**
     * Taken from the latest call tree response, even when the feature is disabled, and read by
     * getDescription to add the consolidation note.
     */
    private boolean payloadConsolidated;
    /**
     * Created in initializeTrackers and used by the menu, toolbar, onTreeChanged and getEvents, so
     * those must not run before the trackers are initialized.
     */
    private CallStackEventsAction events;

    @Override
    public boolean acceptsSettings(Properties properties) {
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((FrontendContext) getFrontendContext()).getEventBus().flush();
    }

    /**
     * Loads the payload call tree from the server unless the view is busy or updating.
     *
     * @param autoExpand ignored
     */
    @Override
    protected void loadTree(boolean delta, CallTreeNode2 allocationRoot, List<CallTreeNode2> roots, List<ObjectLocation> locations, boolean autoExpand) {
        // A call made while busy or updating is dropped, not queued.
        if (isBusy() || isUpdating()) {
            return;
        }

        // The event bus is flushed before each request unless the application runs in silent mode.
        if (!FrontendApplication.getInstance().isSilent()) {
            ((FrontendContext) getFrontendContext()).getEventBus().flush();
        }

        String probeIndex = getTreeKey();

        // Without a probe key no request is sent and the loading flag is never set.
        if (probeIndex == null) {
            return;
        }

        // The request combines the site filter, selected threads, active filters, probe key,
        // filter settings and the seed root; delta mode passes 10000 as the last argument and
        // non-delta mode passes 0.
        CallTreeRequest request = new CallTreeRequest(getDataManager().getSiteFilter(), getThreadSelection().getThreads(), getFilterState().getFilters(),
                probeIndex, getFilterSettings(), allocationRoot, delta ? 10000 : 0).withProbeIndex(getProbeIndex());
        // Loading is set before sending and is cleared in the callback, which runs on the Swing
        // thread.
        setLoading(true);
        ((FrontendContext) getFrontendContext()).getServer().execute(CommandType.PAYLOAD_CALLTREE_UPDATE, createRequest(request), getProbeConfig().getRequestKey(), CallTreeResponse.class, (response) -> SwingUtils.runLater(() -> {
                    setLoading(false);
                    // Recorded before the feature check, so the description follows the latest
                    // response even when a message replaces the tree.
                    payloadConsolidated = response.isConsolidated();
                    // If the probe's feature key is disabled, a message pointing to the probe
                    // settings page is shown and the response root is not used.
                    if (!((FrontendContext) getFrontendContext()).getFeatureKeys().isFeatureEnabled(getProbeName())) {
                        getContentHolder().showMessage(ProbeMessages.getString("enable.payload.recording.label"), SessionSettingsDialog.PROBE_SETTINGS);
                    } else {
                        setThreadSelection(getThreadSelection());

                        // The flag passed to showTree is true only when loadTree was given a
                        // non-null locations list.
                        showTree(response.getRoot(), locations != null, locations);
                    }
                    // finishLoading runs after both the message branch and the tree branch.
                    finishLoading();
                })
        );

    }

    /**
     * Expands a payload call tree node on the server.
     */
    @Override
    protected void expandPayload(PayloadList payloadList, Consumer<NodeTreeResponse> consumer) {
        ((FrontendContext) getFrontendContext()).getServer().execute(CommandType.EXPAND_PAYLOAD_CALLTREE_NODE, payloadList, NodeTreeResponse.class, consumer);
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        // The thread selection comes from the shared data manager, not from state held in this
        // view.
        return getDataManager().getThreadSelection();
    }

    @Override
    public void reloadData() {
        // Reloads whatever view the container currently shows, not only this tree.
        getContainer().reloadCurrent();
    }

    /**
     * Reloads the call tree.
     *
     * @param reset {@code true} if the call tree should be reset.
     */
    @Override
    protected void reload(boolean reset, boolean toggleDelta) {
        refreshTree(reset, false);
    }

    @Override
    public boolean isFeatureEnabled(String name) {
        // Only the key "probeCallTree" is reported, and only while the view is showing; every
        // other key gives false.
        return name.equals("probeCallTree") && isShowing();
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    private String getTreeKey() {
        // The probe key from the probe config; loadTree stops early when this is null.
        return getProbeConfig().getProbeKey();
    }

    @Override
    protected void onActivated() {
        super.onActivated();
        // The field is cleared right after queuing, so each assigned runnable is queued at most
        // once, on a later event-dispatch cycle.
        if (pendingRunnable != null) {
            SwingUtilities.invokeLater(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * With an allocView, the selected analysis node (if any) supplies the locations, and
     * navigation back into the analysis is deferred to the next activation; without one, the given
     * path becomes the location list. In both cases state is reset, and applyCallTree seeds and
     * loads the tree.
     */
    public void showCallTree(List<ObjectLocation> path, ThreadSelection threadSelection, AggregationLevel aggregation, CallTreeScope scope, String callTreeParameter, DataFilter dataFilter, TrackingSet trackingSet, List<ObjectLocation> allocationPath, AbstractCallTreeView allocView) {
        List<ObjectLocation> locationList = null;
        if (allocView != null) {
            TreeNodeItem analysisPath = allocView.getAnalysis();
            if (allocView.getDataSource2().hasSelectedNode()) {
                DefaultMutableTreeNode treeNode = analysisPath.getTreeNode();
                // A selected node that is not a CallTreeNode cannot yield frames, so a message is
                // shown and nothing is loaded or deferred.
                if (!(treeNode instanceof CallTreeNode)) {
                    DialogUtil.showMessage(this, ProbeMessages.getString("selected.path.not.available.from.analysis.alert"), null, 2);
                    return;
                }
                locationList = collectLocations((CallTreeNode) treeNode);
            }
            // Looks up the tree action for the analysis context. If the bus is feature-locked and
            // that action's view already shows this analysis, the view is only selected in the
            // node host; otherwise the action is performed. The action's view is then told to show
            // the path.
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    NodeAction action = getDataSource3().findNodeAction(analysisPath.getContext().getName(), false);
                    if (!(action instanceof TreeAction)) {
                        DialogUtil.showMessage(ProbeCallTreeView.this, ProbeMessages.getString("selected.path.not.available.in.analysis.alert"), null, 2);

                        return;
                    }
                    TreeAction treeAction = (TreeAction) action;
                    AbstractCallTreeView src = treeAction.getCallTreeView();
                    EventBus eventBus = ((FrontendContext) getFrontendContext()).getEventBus();
                    if (eventBus.isFeatureLocked() && src != null && analysisPath.equals(src.getPreviousAnalysis())) {
                        ((FrontendContext) getFrontendContext()).getItemHost().getNodes().select((Node2) src);
                    } else {
                        // Inside the anonymous Runnable, this refers to the runnable, so the
                        // runnable is the event source rather than the view.
                        action.actionPerformed(new ActionEvent(this, 0, null));
                    }
                    AbstractCallTreeView actionCalltreeView = treeAction.getCallTreeView();
                    if (actionCalltreeView != null) {
                        actionCalltreeView.showCallTree(path, allocView);
                    }
                }
            };
            // These assignments replace the caller's allocationPath, callTreeParameter and
            // dataFilter arguments with values taken from the analysis item.
            allocationPath = analysisPath.getAllFrames();
            callTreeParameter = analysisPath.getLabel();
            dataFilter = analysisPath.getViewState();
        } else {
            locationList = path;
        }
        // State is reset before the new thread selection and filters are applied.
        resetState();
        // Sets the thread selection only when no content state exists yet; applyPayloadFilter
        // applies it again through applySelection.
        if (getContentHolder().getCurrent() == null) {
            setThreadSelection(threadSelection);
        }
        applyCallTree(path, threadSelection, aggregation, scope, callTreeParameter, dataFilter, trackingSet, allocationPath, locationList);
    }

    private void applyCallTree(List<ObjectLocation> path, ThreadSelection threadSelection, AggregationLevel aggregation, CallTreeScope scope, String filterText, DataFilter dataFilter, TrackingSet trackingFilter, List<ObjectLocation> locations, List<ObjectLocation> allocationPath) {
        // Declared outside the try so the chain built inside it can be passed to loadTree
        // afterwards.
        CallTreeNode2 tree;

        // Loading is cleared in finally, so an exception from the task runner or from building the
        // chain does not leave the view loading; in that case loadTree is not reached.
        setLoading(true);

        try {
            getTaskRunner().execute(() -> {
                applyPayloadFilter(aggregation, threadSelection, scope, filterText, dataFilter, trackingFilter, locations);
                // The tracker commit runs in the same task, after the filter values are written.
                getProbeConfig().getTracker().commit();
            });

            tree = buildNodeChain(path);
        } finally {
            setLoading(false);
        }

        // Non-delta load with the seed chain as allocation root; loadTree still returns early if
        // the view is busy or updating.
        loadTree(false, tree, null, allocationPath, false);
    }

    private void applyPayloadFilter(AggregationLevel aggregation, ThreadSelection threadSelection, CallTreeScope callTreeScope, String filterText, DataFilter dataFilter, TrackingSet trackingFilter, List<ObjectLocation> locations) {
        // The current content state is taken to be a CallTreeActionState, and the location
        // selection and enabled flag are written into it.
        final CallTreeActionState state = (CallTreeActionState) getContentHolder().getCurrent();

        state.getSelection().setLocations(locations);
        state.setEnabled2(true);
        setAggregation(aggregation);

        // The hint is deferred only when timing is shown, the requested scope is not ALL, and
        // nothing is pending yet. In the allocView path of showCallTree the navigation runnable is
        // already set, so no hint is added there.
        if (hasTiming() && callTreeScope != CallTreeScope.ALL && pendingRunnable == null) {
            pendingRunnable = () -> {
                BalloonTooltip.create(ProbeMessages.text("probe.different.times.due.to.thread.states", "Times are different from the call tree view<br/>because <b>All thread states</b> are displayed"), getFilterState().getComponent());
            };
        }


        // The scope is always set to ALL; the callTreeScope argument only decides whether the hint
        // above is queued.
        getFilterState().setScope(CallTreeScope.ALL);

        applySelection(threadSelection);

        ViewFilterPanel viewFilter = getFilterPanel();
        // Non-empty filter text switches the filter panel to class filtering with the given data
        // filter mode; the text is selected in every case, including null or empty.
        if (filterText != null && !filterText.isEmpty()) {
            viewFilter.setViewType(ViewFilterType.CLASSES);
            viewFilter.setFilterMode(dataFilter);
        }

        viewFilter.selectFilterText(filterText);

        getTrackingProvider().getTracking().setTracking(trackingFilter);
    }

    @Override
    protected void onClear() {
        super.onClear();
        // Dropping the runnable keeps deferred navigation or hints from firing after a clear.
        pendingRunnable = null;
    }

    @Override
    protected String getDescription() {
        String text = super.getDescription();
        // After a consolidated response, the base description gets a line break and the
        // consolidation note appended.
        if (payloadConsolidated) {
            text = text + "<br/>" + ProbeMessages.getString("payload.maybe.consolidated.label");
        }
        return text;
    }

    /**
     * Builds one branch: a root made from zero values, then one child per location in list order,
     * each nested under the previous. For path [A, B] the result is root, A, B; an empty path
     * gives only the root.
     */
    private CallTreeNode2 buildNodeChain(List<ObjectLocation> path) {
        CallTreeNode2 root = new CallTreeNode2(0L, (short) 0);
        CallTreeNode2 head = root;
        for (ObjectLocation location : path) {
            // Each node takes the frame's address as its id and the frame's line number.
            CallTreeNode2 child = new CallTreeNode2(location.getAddress(), location.getLineNumber());
            head.appendChild(child);
            head = child;
        }
        return root;
    }

    @Override
    protected void initializeTrackers() {
        super.initializeTrackers();

        // Built after the inherited trackers; the menu, toolbar and tree-change handler depend on
        // it.
        events = new CallStackEventsAction(this);
    }

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        // The events action and a spacer come before the inherited menu items, both at low
        // priority.
        menuBuilder.addAction(events, MenuBuilder.PRIORITY_LOW);

        menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);

        super.addMenuItems(menuBuilder);
    }

    @Override
    protected void addToolbar(ToolBarBuilder toolBarBuilder) {
        super.addToolbar(toolBarBuilder);

        // The events button follows the inherited toolbar buttons at medium priority.
        toolBarBuilder.addPlainButton(events, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new CallTreeContextMenu(this);
    }

    @Override
    public void onTreeChanged(boolean newTree, JTree tree) {
        super.onTreeChanged(newTree, tree);

        // The events action is enabled according to the tree each time the tree changes.
        events.setEnabled(CallStackFilterSupport.isShowEventsEnabled(tree));
    }

    @Override
    public void filterByCallStack() {
        // Without a selected path nothing is added.
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath == null) {
            return;
        }

        GcTabContainer container = getContainer();

        // The full selected path, from root to node, is wrapped in a filter bound to the
        // container's events view.
        container.addFilter(new CallStackFilter(selectionPath, container.getEventsView()));
    }
}
