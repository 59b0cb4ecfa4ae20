/*
 * Shows a probe's call tree, fetched from the action host as a tracked request and built from the
 * matching payload response. requestData builds a CallTreeRequest from the thread selection,
 * aggregation level, thread-state filter, probe name and filters. It attaches a probe request
 * chosen by the probe data's selection mode. The id it gets back is kept in pendingRequestId, so
 * only one request is in flight and only its response is applied. showPath lets other views open a
 * given call path here by applying their settings, building a single-branch root and requesting
 * data for it, while work that needs the new tree waits in pendingAction until the next update.
 */
package com.zendeno.frontend.probecalltree;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ViewLayout;
import com.welneria.framework.gui.popup.HintPopup;
import com.welneria.framework.gui.view.ViewContainer;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.request.PayloadRequest;
import com.zendeno.agent.probe.request.ProbeRequest;
import com.zendeno.config.Probe;
import com.zendeno.settings.option.TimeDisplayUnit;
import com.zendeno.core.comm.response.PayloadResponse;
import com.zendeno.core.comm.response.CommandResponse;
import com.zendeno.core.comm.response.ResponseInfo;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.event.DataEvent;
import com.zendeno.core.request.CallTreeRequest;
import com.zendeno.core.request.MergeConfig;
import com.zendeno.core.comm.request.ProfileItem;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.calltree.IdLineNumberPair;
import com.zendeno.core.calltree.ProfileFilter;
import com.zendeno.core.calltree.CallTree;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.dialogs.SessionSettingsDialog;
import com.zendeno.frontend.data.model.TreeView;
import com.zendeno.frontend.data.model.DetailEntry;
import com.zendeno.frontend.data.model.ContentView;
import com.zendeno.frontend.data.model.ProbeSelection;
import com.zendeno.frontend.data.model.ProbeMode;
import com.zendeno.frontend.data.model.ProbeDataBean;
import com.zendeno.frontend.data.model.GraphContainer;
import com.zendeno.frontend.data.model.probe.ProbeRequests;
import com.zendeno.frontend.data.model.settings.ViewSettings;
import com.zendeno.frontend.calltree.view.CallTreeViewBase;
import com.zendeno.frontend.view.tree.ProbeCallTreeDataBean;
import com.zendeno.frontend.view.tree.node.menu.MenuModel;
import com.zendeno.frontend.calltree.tracking.RequestTrackingAction;
import com.zendeno.frontend.calltree.tracking.ThreadViewController;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.view.tree.node.NodeRenderer;
import com.zendeno.frontend.view.tree.node.IconContext;
import com.zendeno.frontend.calltree.async.AbstractTreeView;
import com.zendeno.frontend.view.tree.analysis.support.AnalysisAction;
import com.zendeno.frontend.view.tree.analysis.support.AnalysisParams;
import com.zendeno.frontend.view.tree.analysis.support.AnalysisQuery;
import com.zendeno.frontend.view.tree.analysis.support.AnalysisView;
import com.zendeno.frontend.analysis.actions.CallTreeAnalysisAction;
import com.zendeno.frontend.view.tree.secondary.SecondaryView;
import com.zendeno.frontend.view.probe.ProbeViewContext;
import com.zendeno.frontend.view.probe.ProbeSession;
import com.zendeno.frontend.view.probe.ProbeView;
import com.zendeno.frontend.probe.hotspot.HotSpotView;
import com.zendeno.frontend.view.probe.registry.HotSpotViewKey;
import com.zendeno.frontend.views.ViewKeys;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class ProbeCallTreeView extends CallTreeViewBase implements ContentView, ProbeView {
    public static final String NAME = "ProbeCallTree";

    /**
     * Per-view probe context, and the source of the data container, probe session, menu model and
     * sibling views such as the hot spot view.
     */
    private ProbeViewContext session;
    /**
     * Id of the outstanding tree request, or -1 when none is in flight. It is set in requestData
     * and reset to -1 in handlePayload and onStop.
     */
    private int pendingRequestId = -1;
    // runs once the next tree update has been applied
    private Runnable pendingAction;
    /**
     * Taken from the last accepted payload response and read by getEmptyMessage to add a hint when
     * the tree comes back empty.
     */
    private boolean payloadConsolidated;

    public ProbeCallTreeView(ProbeViewContext session) {
        super(session.getParentContext());
        this.session = session;
        setTitle("Probe Call Tree");
        ActionHost host = ((FrontendContext)getContext()).getActionHost();
        // Registering for PayloadResponse is what routes tree answers into profilingDataAvailable
        // and from there to handlePayload.
        host.addResponseListener(PayloadResponse.class, this);
        host.addView((ViewKeys) this);
    }

    @Override
    public boolean supportsTreeExpansion() {
        return false;
    }

    @Override
    protected GraphContainer getDataModel() {
        return session.getContainer();
    }

    @Override
    public ProbeDataBean getDataBean() {
        return getProbeData();
    }

    @Override
    public void refreshView() {
        // Bean and model are cleared before the check, so a disconnected or non-recording view
        // ends up empty rather than showing stale data.
        getProbeData().clear();
        getTreeModel().clear();
        if (((FrontendContext)getContext()).getActionHost().isConnected() && getRecordingMode().equals("enabled")) {
            reloadTree(false, false);
        }
    }

    @Override
    public void refreshContent() {
        // The hot spot view of the same probe session, when present, handles the refresh; only
        // without it does this view reload itself.
        HotSpotView hotSpotView = (HotSpotView) session.getView(HotSpotViewKey.class);
        if (hotSpotView != null) hotSpotView.refreshContent();
        else refreshView();
    }

    @Override
    protected ThreadViewController getRootProvider() {
        return session.getContainer().getViewController();
    }

    @Override
    public void clearSelection(boolean b) {
        // Clears the tree only when asked to with true and a root exists; otherwise the call does
        // nothing.
        if (b && getTreeModel().getRoot() != null) setCallTree((CallTree) null);
    }

    @Override
    public void onEventAdded(SessionData event) {
    }

    @Override
    public void onEventRemoved(SessionData event) {
    }

    @Override
    public TreeView asTreeView() {
        return this;
    }

    @Override
    public boolean canApplyProperties(Properties settings) {
        return true;
    }

    @Override
    public void resetState() {
        super.resetState();
        ((FrontendContext)getContext()).getActionHost().refresh();
    }

    @Override
    public void onOptionChanged(ResponseInfo.Kind kind, boolean value) {
        // nothing
    }

    @Override
    public ThreadTreeNode createNode(CallTree element, ThreadTreeModel model) {
        return new ProbeTreeNode(element, model);
    }

    @Override
    protected void requestData(boolean partial, CallTree root, List<CallTree> invisibleNodes) {
        // Calls made while a request is still pending are dropped, not queued, so at most one tree
        // request is outstanding at a time.
        if (isFrozen() || isUpdateSuspended() || pendingRequestId != -1) return;

        FrontendApplication app = FrontendApplication.getInstance();
        if (!app.isBatchMode()) ((FrontendContext)getContext()).getActionHost().refresh();
        String probeName = getProbeName();
        // Without a probe name no request is sent, and pendingRequestId stays -1.
        if (probeName == null) return;

        // The last constructor argument is 10000 for a partial request and 0 for a full one. The
        // probe request attached here comes from createProbeRequest.
        CallTreeRequest request = new CallTreeRequest(
            getRootProvider().getThreadSelection(),
            getViewSettings().getAggregationLevel(),
            getThreadStateSelector().getSelectedFilter(),
            probeName,
            getFilterSettings(),
            root,
            partial ? 10000 : 0).withProbeRequest(createProbeRequest());
        // indexOf submits the request to the action host, and the id it returns is passed to
        // trackRequest. handlePayload later compares responses against the stored result.
        pendingRequestId = ((FrontendContext)getContext()).getActionHost().trackRequest(indexOf(request));
    }

    private ProbeRequest createProbeRequest() {
        ProbeDataBean call = getProbeData();
        ProbeSelection selection = call.getSelection();
        ProbeMode probeMode = selection.getMode();
        // PAYLOAD mode yields a payload request and CLASSES mode a ProfileFilter keyed by the
        // probe key and selection. Any other mode throws IllegalStateException carrying the bean's
        // name, and this also applies to createTreeNodeView, which calls this method too.
        switch (probeMode) {
            case PAYLOAD: return createPayloadRequest();
            case CLASSES: return new ProfileFilter(call.getProbeKey(), selection);
            default: throw new IllegalStateException(call.getName());
        }
    }

    private PayloadRequest createPayloadRequest() {
        return ProbeRequests.createPayloadRequest(getProbeData());
    }

    @Override
    protected int indexOf(ProfileItem item) {
        // Submits the item to the action host; the returned int serves as the request id.
        return ((FrontendContext)getContext()).getActionHost().submit(item);
    }

    @Override
    protected ViewSettings getViewSettings() {
        return getRootProvider().getViewSettings();
    }

    @Override
    public void flushPending() {
        session.flush();
    }

    @Override
    protected void requestReload(boolean settingsChanged, boolean forceRefresh) {
        // forceRefresh is not passed on; the reload always gets false as its second argument.
        reloadTree(settingsChanged, false);
    }

    @Override
    protected SecondaryView getSecondaryView() {
        return null;
    }

    @Override
    public boolean hasTotals() {
        return false;
    }

    @Override
    public boolean isNamed(String sessionId) {
        // True only for the exact id "probeCallTree" and only while the view is on screen.
        return sessionId.equals("probeCallTree") && isShowing();
    }

    @Override
    public MenuModel getMenuModel() {
        return session.getMenuModel();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    protected CommandType createTreeSource() {
        return CommandType.QUICK_INFO_PAYLOAD_CALLTREE_NODE;
    }

    @Override
    protected NodeRenderer createRenderer(ThreadTreeNode node) {
        // The renderer is built with the tree source, the configured time unit and whether the
        // probe is timed.
        return new ProbeNodeRenderer(node, createTreeSource(),
                                     (TimeDisplayUnit)getViewOptions().getTimeUnit(), isTimed());
    }

    @Override
    public void onStart() {
        // prepareStart runs before the base start, and updateActions runs after it, so actions
        // reflect the started state.
        prepareStart();
        super.onStart();
        updateActions();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the id means a late response for the old request is ignored, and the next
        // requestData is not blocked by it.
        pendingRequestId = -1;
    }

    @Override
    protected void onInit() {
        super.onInit();

        // The bean learns the probe id before any request is made. The thread-state selector is
        // usable only for timed probes outside all-states mode.
        getProbeData().setProbeId(getProbeId());
        getRootProvider().addListener(this);
        getThreadStateSelector().setEnabled(isTimed() && !getViewConfig().isAllStatesMode());
    }

    @Override
    public ThreadStateFilter getAggregation() {
        // In all-states mode the aggregation is always ThreadStateFilter.ALL, whatever the base
        // class would choose.
        if (getViewConfig().isAllStatesMode()) return getDefaultAggregation();
        return super.getAggregation();
    }

    @Override
    protected void onLayoutChanged() {
        super.onLayoutChanged();
        updateLayout();
    }

    @Override
    public TreeCellRenderer getCellRenderer() {
        return new ProbeCallTreeCellRenderer(this);
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    public String getViewId() {
        return ProbeCallTreeView.NAME;
    }

    @Override
    protected ViewContainer getSelectionModel() {
        return session.getContainer();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Listening to the probe data lets changes to the probe selection reach this view in
        // addition to the base listeners.
        getProbeData().addListener(this);
    }

    protected ProbeCallTreeDataBean getSelectedName() {
        return new ProbeCallTreeDataBean((FrontendContext)getContext(), false, false);
    }

    public ProbeCallTreeDataBean getProbeData() {
        // The cast holds for beans made by createDataBean, which always returns a
        // ProbeCallTreeDataBean.
        return (ProbeCallTreeDataBean) super.getDataBean();
    }

    @Override
    protected ViewLayout getLayoutManager() {
        return session.getProbeSession().createLayout(session.getContainer());
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    private int getProbeId() {
        return getSession().getProbeId();
    }

    private String getProbeName() {
        return getSession().getProbeName();
    }

    @Override
    public ProbeSession getSession() {
        return session.getProbeSession();
    }

    @Override
    public synchronized void profilingDataAvailable(DataEvent dataEvent) {
        CommandResponse response = dataEvent.getResponse();
        if (((FrontendContext)getContext()).getSessionConf().isDetached()) return;
        if (response instanceof PayloadResponse) 
            EditorUiUtils.runInEventThread(() -> handlePayload((PayloadResponse) response));
        else super.profilingDataAvailable(dataEvent);
    }

    @Override
    protected void afterUpdate() {
        super.afterUpdate();
        // The action is posted with invokeLater rather than run here, so it executes after the
        // current update completes. Clearing the field makes it run only once.
        if (pendingAction != null) {
            SwingUtilities.invokeLater(pendingAction);
            pendingAction = null;
        }
    }

    private void handlePayload(PayloadResponse response) {
        // A response whose id differs from the pending one is ignored. This covers stale answers
        // and answers arriving after onStop.
        if (response.getRequestId() != pendingRequestId) return;

        pendingRequestId = -1;
        payloadConsolidated = response.isConsolidated();
        // With payload recording off for this probe, a message linking to the probe settings
        // replaces the tree. finishUpdate runs in both branches.
        if (!((FrontendContext)getContext()).getProbeRegistry().isPayloadRecordingEnabled(getProbeId())) {
            String message = "Please enable payload recording for this probe.";
            getTreeModel().showMessage(message, SessionSettingsDialog.PROBE_SETTINGS);
        } else {
            initViewSettings(getViewSettings());
            setCallTree(response.getCallTree());
        }
        finishUpdate();
    }

    @Override
    public ThreadStateFilter getDefaultAggregation() {
        return ThreadStateFilter.ALL;
    }

    @Override
    public boolean isRecording() {
        return getSession().isRecording();
    }

    @Override
    protected String getViewType() {
        return "nestedView";
    }

    @Override
    public AnalysisView createNodeView(DefaultMutableTreeNode node, List path, AnalysisParams params) {
        return createTreeNodeView(node, path, params);
    }

    public AnalysisQuery createTreeNodeView(DefaultMutableTreeNode node, List<IdLineNumberPair> path, AnalysisParams params) {
        ThreadViewController rootProvider = getRootProvider();
        ProbeDataBean call = getProbeData();
        return new AnalysisQuery(node,
                                 params,
                                 session.getProbeSession(),
                                 path,
                                 getActiveFilters(),
                                 rootProvider.getViewSettings().getAggregationLevel(),
                                 (ThreadStateFilter) rootProvider.getThreadStateCombo(getDefaultAggregation()).getSelectedItem(),
                                 rootProvider.getThreadGroupSelection(),
                                 getSelectionModel(),
                                 getViewConfig().getDisplayOptions(),
                                 this,
                                 createProbeRequest(),
                                 call.getProbeKey(),
                                 call.getSelection(),
                                 null,
                                 0L,
                                 session.getContainer().getNavigationState(),
                                 false);
    }

    @Override
    public boolean isTimed() {
        FrontendProbeMetaData probeMetaData = getSession().getMetaData();
        // A probe is treated as timed only when metadata exists and is not marked untimed; missing
        // metadata counts as untimed.
        return probeMetaData != null && !probeMetaData.isUntimed();
    }

    @Override
    public void setFilters(List<DetailEntry> entries) {
        // Filters are stored on the shared container first, so other views on that container see
        // the same detail entries.
        session.getContainer().setDetailEntries(entries);
        super.setFilters(entries);
    }

    @Override
    public String getTitle() {
        return getSession().getTitle(false);
    }

    @Override
    protected Icon getIcon(String name, IconContext iconMode) {
        return getSession().getIcon(name);
    }

    @Override
    public String getDescription(Probe probe) {
        return getTitle();
    }

    @Override
    public String getLabel(boolean recordCpu) {
        // With recordCpu true a fixed label is returned; otherwise the base label is asked for
        // with false.
        if (recordCpu) return "without CPU recording";
        else return super.getLabel(false);
    }

    /**
     * Navigates to a call path in one of two ways. With an analysis, selection and filters come
     * from the analysis view and reopening the analysis is deferred; without one, the path is
     * selected here directly. Both then rebuild the tree around the path.
     */
    public void showPath(final List<IdLineNumberPair> path, ViewSettings viewSettings,
                         ProfileScope scope, ThreadStateFilter threadState, String filterString,
                         ProbeSelection selection, MergeConfig mergeConfig,
                         List<IdLineNumberPair> extraPath,
                         final AbstractTreeView analysis) {
        if (analysis != null) {
            final AnalysisView view = analysis.getAnalysisView();
            // When the analysis works on its selected node, that node must be a ThreadTreeNode;
            // otherwise a message is shown and nothing changes.
            if (analysis.getAnalysisSettings().isUsingSelectedNode()) {
                DefaultMutableTreeNode node = view.getSelectedNode();
                if (!(node instanceof ThreadTreeNode)) {
                    MessageDialogs.show(this,
                         "The selected path cannot be shown from this call tree analysis",
                         null, 2);
                    return;
                }

                setSelectedPath(getPathTo((ThreadTreeNode) node));
            }

            // Stored rather than run now because the analysis needs the rebuilt tree; afterUpdate
            // posts it once the update lands, and clearData discards it.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    final AnalysisAction analysisAction = getAnalysisActions().getAction(view.getDescriptor().getId(), false);
                    if (!(analysisAction instanceof CallTreeAnalysisAction)) {
                        MessageDialogs.show(ProbeCallTreeView.this,
                             "The selected path cannot be shown in this call tree analysis",
                             null, 2);
                        return;
                    }

                    final CallTreeAnalysisAction callTreeAction = (CallTreeAnalysisAction) analysisAction;
                    AbstractTreeView treeView = callTreeAction.getTreeView();
                    // An already open tree view built from this same analysis view is activated.
                    // Otherwise the action is performed to open one.
                    if (((FrontendContext)getContext()).getActionHost().isViewOpen() && treeView != null && view.equals(treeView.getSourceView()))
                        ((FrontendContext)getContext()).getMainWindow().getViewManager().activate((ViewContainer)treeView);
                    else
                        analysisAction.actionPerformed(new ActionEvent(this, 0, null));

                    // Reads the tree view again, because performing the action may have just
                    // created it.
                    AbstractTreeView view = callTreeAction.getTreeView();
                    if (view != null) view.showPath(path, analysis);
                }
            };

            // The analysis view's path entries, filter string and selection override the values
            // passed in.
            extraPath = view.getPathEntries();
            filterString = view.getFilterString();
            selection = view.getSelection();
        } else {
            setSelectedPath(path);
        }

        resetTree();
        // View settings are initialised only when resetTree left no root.
        if (getTreeModel().getRoot() == null) initViewSettings(viewSettings);
        updatePath(path, viewSettings, scope, threadState, filterString, selection,
                   mergeConfig, extraPath);
    }

    private void updatePath(List<IdLineNumberPair> path, ViewSettings viewSettings, ProfileScope scope,
                            ThreadStateFilter threadState, String filterString,
                            ProbeSelection selection, MergeConfig mergeConfig,
                            List<IdLineNumberPair> extraPath) {
        // The updating flag covers the batch and path building and is cleared in finally.
        // requestData is reached only if neither step throws.
        setUpdating(true);
        CallTree root;
        try {
            getTreeUpdater().runBatch(() -> {
                applySelection(scope, viewSettings, threadState, filterString,
                               selection, mergeConfig, extraPath);
                getSession().getControls().update();
            });
            root = buildPath(path);
        } finally {
            setUpdating(false);
        }

        // Full request (partial false) rooted at the single branch built from the path, so the
        // response is limited to that path.
        requestData(false, root, null);
    }

    private void applySelection(ProfileScope scope, ViewSettings viewSettings,
                                ThreadStateFilter threadState, String filterString,
                                ProbeSelection selection, MergeConfig mergeConfig,
                                List<IdLineNumberPair> extraPath) {
        // Expects the model root to be a RequestTrackingAction. The extra path goes to its path
        // model and tracking is switched on.
        RequestTrackingAction rta = (RequestTrackingAction) getTreeModel().getRoot();
        rta.getPathModel().setPath(extraPath);
        rta.setTrackingEnabled(true);
        setProfileScope(scope);
        // The selector is forced to ALL below, so a timed probe arriving with another thread state
        // gets a hint that times differ. It is skipped when showPath already queued an analysis
        // action, which would otherwise be overwritten.
        if (isTimed() && threadState != ThreadStateFilter.ALL && pendingAction == null) {
            pendingAction = () -> {
                String message = "<html>Times are different from the call tree view<br>"
                    + "because <b>All thread states</b> are displayed";
                HintPopup.show(message, getThreadStateSelector().getComponent());
            };
        }
        getThreadStateSelector().setSelectedFilter(ThreadStateFilter.ALL);

        setViewSettings(viewSettings);
        ProbeDataBean call = getProbeData();
        // A non-empty filter string switches the probe data to CLASSES mode with the given
        // selection. The filter string itself is stored in every case, null included.
        if (filterString != null && !filterString.isEmpty()) {
            call.setMode(ProbeMode.CLASSES);
            call.setSelection(selection);
        }
        call.setFilterString(filterString);
        getToolbar().getMergeControl().setMergeConfig(mergeConfig);
    }

    @Override
    protected void clearData() {
        super.clearData();
        // Cleared data discards any queued action, so navigation or hints never run against an
        // emptied tree.
        pendingAction = null;
    }

    @Override
    protected String getEmptyMessage() {
        String base = super.getEmptyMessage();
        // For example, a consolidated payload gives the base message followed by a line noting the
        // payload may have been consolidated.
        if (payloadConsolidated) {
            return base + "<br>It may be that the corresponding payload has been consolidated.";
        } else {
            return base;
        }
    }

    private CallTree buildPath(List<IdLineNumberPair> path) {
        CallTree root = new CallTree(0L, (short) 0);
        CallTree node = root;
        for (IdLineNumberPair idLineNumberPair : path) {
            CallTree child = new CallTree(idLineNumberPair.getId(), idLineNumberPair.getLineNumber());
            node.addChild(child);
            node = child;
        }

        return root;
    }

    @Override
    protected ProbeDataBean createDataBean() {
        // Delegates to getSelectedName, which builds a new ProbeCallTreeDataBean with both flags
        // false.
        return getSelectedName();
    }
}
