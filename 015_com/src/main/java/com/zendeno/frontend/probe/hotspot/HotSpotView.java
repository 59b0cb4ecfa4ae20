/*
 * Shows probe hot spots as a tree whose top-level entries are ProbeNode objects, each carrying
 * backtraces grouped into direct and deferred or async operations plus a remainder node.
 * requestProfileData submits a ThreadIdsRequest and keeps its id in pendingRequestId.
 * profilingDataAvailable hands ProfilingResponse objects to handleProfilingData on the UI thread,
 * which accepts only the matching one and rebuilds the tree through buildHotSpotTree and
 * applyTree. Ids of top-level entries gathered in expandedIds go out with the next request. When
 * the probe metadata allows it, tracker actions for hot spot times and counts are offered for
 * selected top-level entries.
 */
package com.zendeno.frontend.probe.hotspot;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ViewLayout;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.selection.SelectionModel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.text.FilterPatterns;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.config.view.SettingsBase;
import com.zendeno.config.view.TraceViewSettings;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.request.ThreadIdsRequest;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.response.PayloadResponse;
import com.zendeno.core.comm.response.ProbeUpdate;
import com.zendeno.core.comm.response.ProfilingResponse;
import com.zendeno.core.model.SessionData;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.tree.HotSpotData;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.tree.OperationTrees;
import com.zendeno.core.tree.TreeKind;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.SessionSettingsDialog;
import com.zendeno.frontend.dialogs.model.ProfileViewModel;
import com.zendeno.frontend.dialogs.model.ProfileViewModelBase;
import com.zendeno.frontend.ui.view.DataBean;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.ui.view.GraphContainer;
import com.zendeno.frontend.ui.view.GroupType;
import com.zendeno.frontend.ui.view.TreeView;
import com.zendeno.frontend.ui.view.ViewDataProvider;
import com.zendeno.frontend.ui.view.options.ViewOptions;
import com.zendeno.frontend.ui.view.tree.ColumnsBase;
import com.zendeno.frontend.ui.view.tree.Icons;
import com.zendeno.frontend.ui.view.tree.ProbeNode;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.common.GroupSettings;
import com.zendeno.frontend.views.common.analysis.action.AnalysisNodeView;
import com.zendeno.frontend.views.common.analysis.action.AnalysisParent;
import com.zendeno.frontend.views.common.analysis.action.AnalysisTreeView;
import com.zendeno.frontend.threadtree.TimeTreeNode;
import com.zendeno.frontend.views.common.secondary.SecondaryView;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.calltree.tracking.LabelNode;
import com.zendeno.frontend.calltree.tracking.RequestTrackingBinding;
import com.zendeno.frontend.calltree.tracking.SelectionListener;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadViewController;
import com.zendeno.frontend.views.common.tree.TrackingBinding;
import com.zendeno.frontend.views.common.tree.TreePanel;
import com.zendeno.frontend.views.common.tree.menu.MenuModel;
import com.zendeno.frontend.views.common.treeview.TreeViewBase;
import com.zendeno.frontend.views.probe.ProbeListener;
import com.zendeno.frontend.views.probe.ProbeSessionInfo;
import com.zendeno.frontend.views.probe.ProbeViewContext;
import com.zendeno.frontend.probecalltree.ProbeCallTreeView;
import com.zendeno.frontend.views.probe.key.ProbeCallTreeKey;
import com.zendeno.frontend.views.probe.tracker.ValueTracker;
import com.zendeno.frontend.views.probes.base.actions.AddToTrackerMenu;
import com.zendeno.frontend.views.probes.base.actions.TrackValueAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class HotSpotView extends TreeViewBase
        implements ViewDataProvider, SelectionListener, ValueTracker, ProbeListener {
    
    public static final String NAME = "ProbeHotSpots";
    
    /**
     * Fixed parameter maps handed to LabelNode for the direct and deferred operation groups; each
     * holds the single entry operationType.
     */
    private static final Map<String, String> DIRECT_PARAMS = operationTypeMap("direct");
    private static final Map<String, String> DEFERRED_PARAMS = operationTypeMap("deferred");
    
    /**
     * Read from the system property zendeno.showProbeHotspotConsolidation; when true, the
     * consolidated probe entry is kept in buildHotSpotTree instead of being dropped.
     */
    private static final boolean SHOW_CONSOLIDATION = Boolean.getBoolean("zendeno.showProbeHotspotConsolidation");
    
    /**
     * Compiled hot spot name filter, rebuilt by updateFilterMatchers; when null, matchesFilter
     * skips nothing.
     */
    private Matcher[] filterMatchers;
    /**
     * Probe ids to send with the next request; filled by getExpandedIds, onNodeInsert and
     * syncWithTree, and emptied when getExpandedIds collects them or by onClear.
     */
    private Set<Integer> expandedIds = new HashSet<>();
    /**
     * Id of the submitted request still awaiting its response, or -1 when none; while set,
     * requestProfileData submits nothing and handleProfilingData ignores responses with other ids.
     */
    private int pendingRequestId = -1;
    /**
     * The flag passed with the pending request, handed on to applyTree when its response arrives.
     */
    private boolean pendingFlag = false;
    private ProbeViewContext context;
    private AddToTrackerMenu hotSpotSummary;

    /**
     * Registers this view with the action host for ProfilingResponse and PayloadResponse
     * notifications and as a view listener.
     */
    public HotSpotView(ProbeViewContext viewContext) {
        super(viewContext.getSession());
        this.context = viewContext;
        setTitle("Probe Hot Spots");
        FrontendContext frontend = (FrontendContext)getFrontend();
        ActionHost actionHost = frontend.getActionHost();
        actionHost.addResponseListener(ProfilingResponse.class, this);        
        actionHost.addResponseListener(PayloadResponse.class, this);        
        actionHost.addViewListener((ViewKeys) this);
    }

    /**
     * Builds a one-entry map with operationType set to the given type.
     */
    private static Map<String, String> operationTypeMap(String type) {
        Map map = new HashMap();
        map.put("operationType", type);
        return map;
    }
    
    @Override
    public boolean hasThreadSelector() {
        return false;
    }
    
    @Override
    protected GraphContainer getGraphContainer() {
        return context.getGraphContainer();
    }

    public AddToTrackerMenu getHotSpotSummary() {
        return hotSpotSummary;
    }

    /**
     * Replaces the tree with one built from an empty list, but only when a tree panel exists.
     */
    @Override
    public void refreshIfShown(boolean refresh) {
        if (refresh && getTreePanel().getPanel() != null) {
            applyHotSpots(Collections.emptyList(), false);
        }
    }

    @Override
    public void onSessionLoaded(SessionData data) {
    }

    @Override
    public void onSessionUnloaded(SessionData data) {
    }

    @Override
    public TreeView asTreeView() {
        return this;
    }

    @Override
    public boolean canApplyProperties(Properties props) {
        return true;
    }

    @Override
    public void onProbeUpdate(ProbeUpdate.Change change, boolean update) {
    }
    
    @Override
    protected ThreadViewController getRootProvider() {
        return context.getGraphContainer().getThreadViewController();
    }

    @Override
    protected boolean isNamedView(String name) {
        return super.isNamedView(name) || name.equals("probeHotSpots");
    }

    @Override
    public TreeCellRenderer getCellRenderer() {
        return new OperationLegend(this);
    }
    
    @Override
    protected boolean isPropertiesSupported(Properties props) {
        return true;
    }
    
    @Override
    protected ViewOptions getViewSettings() {
        return getRootProvider().getViewOptions();
    }
    
    /**
     * Only the first argument is forwarded; it becomes the flag requestProfileData keeps for
     * applyTree.
     */
    @Override
    protected void requestReload(boolean b, boolean b1) {
        requestProfileData(b);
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
    public MenuModel getMenuModel() {
        return context.getMenuModel();
    }
    
    @Override
    public CallTreeContext getCallTreeContext() {
        return context.getCallTreeContext();
    }

    @Override
    public TraceViewSettings getTraceSettings() {
        return getViewHost().getTraceViewSettings();
    }
    
    @Override
    public void onStart() {
        resetCache();
        super.onStart();
        refreshSummary();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forgetting the pending id means a response arriving later no longer matches in
        // handleProfilingData, and the next requestProfileData is not blocked.
        pendingRequestId = -1;
    }
    
    @Override
    public void onClear() {
        super.onClear();
        // Drops probe ids collected for the next request.
        expandedIds.clear();
    }
    
    @Override
    public boolean isNamed(String name) {
        // The view answers to a name only while the probe context is active.
        return super.isNamed(name) && context.isActive();
    }

    @Override
    protected void initTrackers() {
        super.initTrackers();
        // Tracker actions for times and counts are created only when the probe metadata lists
        // HOTSPOT among trackable objects; otherwise hotSpotSummary stays null and the menu,
        // layout and selection code skip it.
        ProbeObjectType objectType = ProbeObjectType.HOTSPOT;
        if (getSession().getProbeMetaData().getTrackableObjects().contains(objectType)) {
            List<TrackValueAction> actions = new ArrayList<>();
            actions.add(new TrackValueAction(context, this, ProbeValueType.TIMES, "Hot Spot Times"));
            actions.add(new TrackValueAction(context, this, ProbeValueType.COUNT, "Hot Spot Counts"));
            hotSpotSummary = new AddToTrackerMenu(actions, getItemName());
            // Starts disabled when the action host is offline; onSelectionChanged later enables it
            // only for selections of top-level hot spots.
            hotSpotSummary.setEnabled(!((FrontendContext)getFrontend()).getActionHost().isOffline());
        }
    }
    
    @Override
    protected void onInit() {
        super.onInit();
        GroupSettings settings = getGroupSettings();
        settings.setProbeId(getProbeId());
        getRootProvider().setListener(this);
        
        // Consolidation can be toggled only for timed probes outside simple mode.
        getConsolidationToggle().setEnabled(isTimed() && !getCallTreeSettings().isSimpleMode());
    }

    /**
     * In simple mode, the default thread state filter is used.
     */
    @Override
    public ThreadStateFilter getThreadStateFilter() {
        if (getCallTreeSettings().isSimpleMode()) {
            return getDefaultThreadStateFilter();
        }
        return super.getThreadStateFilter();
    }

    @Override
    protected void onLayoutChanged() {
        super.onLayoutChanged();
        resetLayout();
    }
    
    /**
     * Same placement as in HotSpotColumns: the tracker action at normal priority plus 50, with a
     * separator right after it.
     */
    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);
        if (hotSpotSummary != null) {
            menu.add(hotSpotSummary.getAction(), MenuBuilder.PRIORITY_NORMAL + 50);
            menu.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_NORMAL + 50 + 1));
        }
    }
    
    @Override
    protected void addLayoutLevels(LayoutLevels levels) {
        super.addLayoutLevels(levels);
        if (hotSpotSummary != null) {
            levels.add(hotSpotSummary, LayoutLevels.PRIORITY_NORMAL + 50);
        }
    }
    
    @Override
    public synchronized void profilingDataAvailable(DataEvent event) {
        ProfilingData response = event.getResponse();
        FrontendContext frontend = (FrontendContext)getFrontend();
        // While the session configuration reports paused, the event is ignored whatever its type.
        if (frontend.getSessionConf().isPaused()) {
            return;
        }
        
        if (response instanceof ProfilingResponse) {
            // ProfilingResponse handling is moved to the UI thread through invokeLater, so this
            // synchronized method returns before the tree is built; other response types go to the
            // inherited handler.
            EditorUiUtils.invokeLater(() -> {
                handleProfilingData((ProfilingResponse)response);
            });
        }
        else {
            super.profilingDataAvailable(event);
        }
    }

    @Override
    public void validateNode(ThreadTreeNode node, CallTree tree) {
        // Probe entries are rejected with IllegalStateException; other nodes pass unchecked.
        if (node.getCallTree() instanceof ProbeNode) {
            throw new IllegalStateException();
        }
    }

    @Override
    public synchronized void requestProfileData(boolean flag) {
        // At most one request is outstanding: nothing is sent while loading, while busy, or while
        // a response for pendingRequestId is still awaited.
        if (isLoading() || isBusy() || (pendingRequestId != -1)) {
            return;
        }
        // When the application is not connected, pending actions on the action host are cleared
        // before the new request is built.
        if (!FrontendApplication.getInstance().isConnected()) {
            FrontendContext frontend = (FrontendContext)getFrontend();
            frontend.getActionHost().clearPending();
        }
        // When a tree panel exists, getExpandedIds also empties expandedIds, so the collected ids
        // go out with this request only.
        List<Integer> ids = getExpandedIds();
        String probeName = getProbeName();
        // Without a probe name no request is sent and pendingRequestId stays -1.
        if (probeName != null) {
            ThreadIdsRequest request = new ThreadIdsRequest(getRootProvider().getThreadId(),
                                                            getViewSettings().getGroupBy(),
                                                            getConsolidationToggle().isConsolidated(),
                                                            probeName,
                                                            ids,
                                                            context.getScope());
            // A filter from the probe call tree view is copied into the request only when that
            // view exists and groups by classes.
            if (context.hasView(ProbeCallTreeKey.class)) {
                ProbeCallTreeView view = (ProbeCallTreeView) context.getView(ProbeCallTreeKey.class);
                if (view != null) {
                    GroupSettings settings = view.getGroupSettings();
                    if (settings.getGroupType() == GroupType.CLASSES) {
                        request.setFilter(settings.getFilter());
                    }
                }
            }
            FrontendContext frontend = (FrontendContext)getFrontend();
            // The id returned by submit is the only one handleProfilingData will accept; the flag
            // is kept alongside it for applyTree.
            pendingRequestId = frontend.getActionHost().submit(createRequest(request));
            pendingFlag = flag;
        }
    }

    @Override
    protected boolean isLoadable() {
        return true;
    }

    private String getProbeName() {
        return getSession().getProbeName();
    }

    private int getProbeId() {
        return getSession().getProbeId();
    }

    /**
     * Runs on the UI thread. A response whose id differs from pendingRequestId is dropped; the
     * matching one clears the pending id so the next request can be sent.
     */
    private void handleProfilingData(ProfilingResponse profiling) {
        if (profiling.getRequestId() != pendingRequestId) return;
        pendingRequestId = -1;
        FrontendContext frontend = (FrontendContext)getFrontend();
        // Without payload recording for this probe, a warning replaces the tree update. Otherwise,
        // view options are applied before the hot spots; updateView runs in both cases.
        if (!frontend.getSettings().isPayloadRecording(getProbeId())) {
            getTreePanel().showMessage("Please enable payload recording for this probe.", 
                                       SessionSettingsDialog.WARNING_TYPE);
        }
        else {
            applyViewOptions(getViewSettings());
            applyHotSpots(profiling.getHotSpots(), pendingFlag);
        }
        updateView();
    }

    /**
     * Calls clear on the group settings, then replaces the whole tree; an empty collection yields
     * a root without children and a total of 0.
     */
    private void applyHotSpots(Collection<HotSpotData> data, boolean flag) {
        getGroupSettings().clear();
        super.applyTree(buildHotSpotTree(data), flag, null);
    }
    
    @Override
    public boolean acceptsNode(ThreadTreeNode node) {
        return true;
    }
    
    /**
     * Adds the ids of expanded top-level probe entries to expandedIds, then returns a copy of the
     * whole set and empties it; deeper nodes are not inspected. Without a tree panel it returns
     * null and leaves the set untouched.
     */
    private synchronized List<Integer> getExpandedIds() {
        TreePanel panel = getTreePanel().getPanel();
        if (panel == null) {
            return null;
        }
        
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) panel.getTreeModel().getRoot();
        JTree tree = panel.getTree();
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TimeTreeNode child = (TimeTreeNode) root.getChildAt(i);
            if (tree.isExpanded(new TreePath(child.getPath()))) {
                CallTree callTree = child.getCallTree();
                if (callTree instanceof ProbeNode) {
                    ProbeNode node = (ProbeNode) callTree;
                    expandedIds.add(node.getProbeInfo().getId());
                }
            }
        }
        List ret = new ArrayList<>(expandedIds);
        expandedIds.clear();
        return ret;
    }
    
    /**
     * Builds a fresh root with one ProbeNode per accepted hot spot, in the collection's iteration
     * order. Entries without probe info, the consolidated entry (unless SHOW_CONSOLIDATION) and
     * entries for which matchesFilter returns true are skipped, and skipped entries do not add to
     * the total passed to setTotal.
     */
    private CallTree buildHotSpotTree(Collection<HotSpotData> data) {
        CallTree root = new CallTree(0, (short)0);
        long total = 0;
        for (Iterator<HotSpotData> it = data.iterator(); it.hasNext();) {
            HotSpotData hotSpotData = it.next();
            ProbeInfo probeInfo = hotSpotData.getProbeInfo();
            if (probeInfo != null && (SHOW_CONSOLIDATION || probeInfo != ProbeInfo.CONSOLIDATED) && !matchesFilter(probeInfo)) {
                total += hotSpotData.getTotal();
                
                // Without operation trees an empty backtrace parent is used; it gets one
                // NoDataNode only if operations are recorded and the session uses full call
                // recording or the instrumentation probe mode.
                CallTree backtraceParent = buildOperationNodes(hotSpotData);
                if (backtraceParent == null) {
                    backtraceParent = new CallTree(0, (short)0);
                    if (isOperationsRecorded()) {
                        FrontendContext frontend = (FrontendContext)getFrontend();
                        if (frontend.getSessionConf().isFullCallRecording() ||
                                frontend.getSessionConf().getProbeMode() == MethodCallRecordingType.INSTRUMENTATION) {
                            backtraceParent.addChild(new CallTree.NoDataNode());
                        }
                    }
                }
                
                // The node takes the thread states of the current filter, which in simple mode is
                // ThreadStateFilter.ALL.
                ProbeNode node = new ProbeNode(hotSpotData, probeInfo, getThreadStateFilter().getStates());
                node.setBacktraces(backtraceParent);
                root.addChild(node);
                
            }
        }
        setTotal(total);
        return root;
    }
    
    protected boolean isOperationsRecorded() {
        return getSession().isRecordingOperations();
    }
    
    /**
     * Returns false, so the entry is kept, when the filter text is empty, no matchers exist or the
     * probe has no name. Otherwise, the name is matched against filterMatchers and the result is
     * inverted for a non-inclusive filter: a non-inclusive filter that does not match a name
     * returns true.
     */
    private boolean matchesFilter(ProbeInfo info) {
        if (getGroupSettings().getFilterText().length() > 0) {
            boolean filterInclude = getGroupSettings().getFilterSettings().isInclusive();
            if (filterMatchers != null) {
                if (info != null && info.getName() != null) {
                    boolean matches = FilterPatterns.matches(info.getName(), filterMatchers);
                    return filterInclude ? matches : !matches;                
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the hot spot has no operation trees. For probes with deferred operations,
     * a new root gets a labeled direct group and a deferred group (labeled as async for async
     * probes), each only when non-empty, plus a remainder node. Otherwise the direct tree itself
     * is returned with the remainder added to it.
     */
    private CallTree buildOperationNodes(HotSpotData data) {
        OperationTrees operationTree = data.getOperationTrees();
        if (operationTree != null) {
            ProbeSessionInfo session = getSession();
            FrontendProbeMetaData metaData = session.getProbeMetaData();
            if (metaData.isDeferredOperations()) {
                CallTree root = new CallTree(0, (short)0);
                CallTree direct = operationTree.getDirect();
                if (direct.getChildCount() > 0) {
                    addOperationGroup(root, direct, "Direct operations", Icons.DIRECT_OPERATION, session.getDirectOperationsUrl(),
                                      DIRECT_PARAMS);
                }
                CallTree deferred = operationTree.getDeferred();
                if (deferred.getChildCount() > 0) {
                    String name = metaData.isAsync() ? SyntheticNodeType.ASYNC_OPERATIONS.getLabel() : SyntheticNodeType.DEFERRED_OPERATIONS.getLabel();
                    addOperationGroup(root, deferred, name, Icons.DEFERRED_OPERATION, session.getDeferredOperationsUrl(true),
                                      DEFERRED_PARAMS);
                }
                addRemainderNode(data, direct, deferred, root);
                return root;
            }
            else {
                CallTree ret = operationTree.getDirect();
                addRemainderNode(data, ret, null, ret);
                return ret;
            }
        }
        return null;
    }

    /**
     * Adds each child of the given tree under a new LabelNode while accumulating their values and
     * call counts on the label through addValues; the label then becomes a child of root.
     */
    private void addOperationGroup(CallTree root, CallTree child, String name, 
                                   Icon icon, String url, Map<String, String> parameters) {
        LabelNode labelNode = new LabelNode(name, icon, url, parameters);
        for (Iterator<CallTree> it2 = child.childIterator(); it2.hasNext();) {
            CallTree tree = it2.next();
            labelNode.addValues(tree.getValue(), tree.getCallCount());
            labelNode.addChild(tree);
        }
        root.addChild(labelNode);
    }
    
    /**
     * Subtracts the call count and value sums over the direct and, if given, deferred children
     * from the hot spot's own count and value. It adds a RemainderNode under parent when either
     * difference is positive. Example: count 10 and value 500 against children totaling 7 calls
     * and value 500 gives a node with count 3 and value 0.
     */
    private void addRemainderNode(HotSpotData data, CallTree direct, CallTree deferred, CallTree parent) {
        int sum = 0;
        long valueSum = 0;
        for (Iterator<CallTree> it2 = direct.childIterator(); it2.hasNext();) {
            CallTree tree = it2.next();
            sum += tree.getCallCount();
            valueSum += tree.getValue();
        }
        if (deferred != null) {
            for (Iterator<CallTree> it2 = deferred.childIterator(); it2.hasNext();) {
                CallTree tree = it2.next();
                sum += tree.getCallCount();
                valueSum += tree.getValue();
            }
        }
        int remainder = data.getCount() - sum;
        long valueRemainder = data.getValue() - valueSum;
        if (remainder > 0 || valueRemainder > 0) {
            FrontendContext frontend = (FrontendContext)getFrontend();
            parent.addChild(new RemainderNode(valueRemainder, remainder, frontend.getActionHost().getIdGenerator().nextId()));
        }
    }
    
    @Override
    protected ProfileViewModelBase createViewModel() {
        return new ProfileViewModel((FrontendContext)getFrontend(), isTimed());
    }
    
    /**
     * A probe entry has its id recorded and a reload requested, and -1 is returned instead of the
     * inherited insert. If a request is already pending, the id waits in expandedIds for the next
     * one. Nodes whose second path element (the entry below the root) is a probe entry also return
     * -1, and only other nodes get the inherited handling.
     */
    @Override
    protected synchronized int onNodeInsert(ThreadTreeNode node, int i, int j) {
        if (node.getCallTree() instanceof ProbeNode) {
            ProbeNode probeNode = (ProbeNode) node.getCallTree();
            expandedIds.add(probeNode.getProbeInfo().getId());
            requestReload(false, false);
            return -1;
        }
        else if (((ThreadTreeNode)node.getPath()[1]).getCallTree() instanceof ProbeNode) {
            return -1;
        }
        return super.onNodeInsert(node, i, j);
    }

    @Override
    protected void syncWithTree() {
        TreePanel panel = getTreePanel().getPanel();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) panel.getTree().getModel().getRoot();
        int childCount = node.getChildCount();
        if (childCount <= 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            ThreadTreeNode childThreadNode = (ThreadTreeNode) node.getChildAt(i);
            ProbeNode probeNode = (ProbeNode) childThreadNode.getCallTree();
            expandedIds.add(probeNode.getProbeInfo().getId());
        }
        requestReload(false, false);
        FrontendContext frontend = (FrontendContext)getFrontend();
        frontend.getActionHost().requestUpdate();
    }

    /**
     * Every node is a HotSpotNode, which gives probe entries their name ordering.
     */
    @Override
    public ThreadTreeNode createNode(CallTree tree, ThreadTreeModel model) {
        return new HotSpotNode(tree, model);
    }

    @Override
    public void setFilters(List<SelectableItem> details) {
        // The graph container receives the filters before the inherited handling.
        context.getGraphContainer().setFilters(details);
        super.setFilters(details);
    }

    @Override
    public String getViewId() {
        return NAME;
    }
    
    protected GroupSettings createGroupSettings() {
        return new GroupSettings((FrontendContext)getFrontend(), false, true);
    }
    
    @Override
    protected SelectionModel getSelectionModel() {
        return context.getGraphContainer();
    }

    /**
     * The cast relies on createDataBean having produced a GroupSettings.
     */
    public GroupSettings getGroupSettings() {
        return (GroupSettings) super.getDataBean();
    }
    
    @Override
    protected ViewLayout getLayoutManager() {
        return getSession().createLayout(context.getGraphContainer());
    }
    
    /**
     * When showing, the probe call tree view reloads first, then the matchers are rebuilt along
     * with a content refresh. When hidden, the matchers are rebuilt first, and the call tree view
     * reloads only if it is showing.
     */
    @Override
    public void refreshContent() {
        // the call tree view and the filter matchers are updated in an order that depends on visibility
        if (isShowing()) {
            refreshParentView();
            updateFilterMatchers();
        }
        else {
            updateFilterMatchers();
            refreshParentView();
        }
    }

    /**
     * Class-grouped filters clear the matchers so matchesFilter skips nothing; other groupings
     * compile the filter text. The inherited content refresh runs only while this view is showing.
     */
    private void updateFilterMatchers() {
        if (getGroupSettings().getFilterSettings().getGroupType() == GroupType.CLASSES) {
            filterMatchers = null;
        }
        else {
            filterMatchers = FilterPatterns.createMatchers(getGroupSettings().getFilterText(), getGroupSettings().getFilterSettings(), false, true, false);
        }
        if (isShowing()) {
            super.refreshContent();
        }        
    }

    private void refreshParentView() {
        if (context.hasView(ProbeCallTreeKey.class)) {
            ProbeCallTreeView view = (ProbeCallTreeView) context.getView(ProbeCallTreeKey.class);
            if (view != null && view.isShowing()) {
                view.reload();
            }
        }
    }

    @Override
    protected String getViewType() {
        return "nestedView";
    }

    @Override
    protected ColumnsBase createColumns() {
        return new HotSpotColumns(this);
    }
    
    /**
     * Nothing changes for a null tree or while offline; otherwise the tracker menu is enabled only
     * for a hot spot selection.
     */
    @Override
    public void onSelectionChanged(boolean explicit, JTree tree) {
        super.onSelectionChanged(explicit, tree);
        if (tree != null) {
            FrontendContext frontend = (FrontendContext)getFrontend();
            if (!frontend.getActionHost().isOffline()) {
                TreePath[] selection = tree.getSelectionPaths();
                if (hotSpotSummary != null) {
                    hotSpotSummary.setEnabled(isHotSpotSelection(selection));
                }
            }
        }
    }

    /**
     * True only for a non-empty selection in which every path has length 2, the root plus one
     * top-level entry; a single deeper path makes it false.
     */
    private boolean isHotSpotSelection(TreePath[] selection) {
        if (selection != null && selection.length != 0) {
            for (TreePath path : selection) {
                if (path.getPath().length != 2) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected RequestTrackingBinding createTrackingBinding() {
        return new RequestTrackingBinding(this) {

            @Override
            protected int getDepth() {
                return 4;
            }
        };
    }

    @Override
    public boolean isRecording() {
        return getSession().isRecordingOperations();
    }

    public String getItemName() {
        return "hot spots";
    }

    /**
     * Collects the probe names of selected top-level entries (path length 2), skipping deeper
     * nodes and entries without a name. Returns null when nothing is selected and an empty name
     * array when no top-level entry is selected.
     */
    @Override
    public TrackingInfo getTrackingInfo(ProbeValueType valueType) {
        TreePath[] selection = getTreePanel().getPanel().getTree().getSelectionPaths();
        if (selection == null) {
            return null;
        }
        List probeNames = new ArrayList();
        for (TreePath treePath : selection) {
            Object[] childPath = treePath.getPath();
            if (childPath.length == 2) {
                HotSpotNode childNode = (HotSpotNode) treePath.getLastPathComponent();
                String probeName = childNode.getHotSpotName();
                if (probeName != null) {
                    probeNames.add(probeName);
                }
            }
        }
        return new TrackingInfo((String[]) probeNames.toArray(new String[0]), 
                                ProbeObjectType.HOTSPOT, valueType);
    }

    /**
     * Pending actions on the action host are cleared after the inherited detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        FrontendContext frontend = (FrontendContext)getFrontend();
        frontend.getActionHost().clearPending();
    }
    
    /**
     * Returns fixed HTML help text about individualized hot spot icons, regardless of the
     * selection.
     */
    @Override
    public String getSelectedName() {
        return "<p>Note that for some probes, the hot spot icon can be <b>individualized</b> based on " +
               "the type of the hot spot. In that case, the name of the hot spot type follows the icon in bold font.";
    }
    
    @Override
    public boolean isCollapsible() {
        return getSession().supportsCollapsing();
    }
    
    @Override
    public ThreadStateFilter getDefaultThreadStateFilter() {
        return ThreadStateFilter.ALL;
    }

    @Override
    public ProbeSessionInfo getSession() {
        return context.getProbeSession();
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    /**
     * Without probe metadata the view counts as untimed, which also keeps the consolidation toggle
     * disabled in onInit.
     */
    @Override
    public boolean isTimed() {
        FrontendProbeMetaData meta = getSession().getProbeMetaData();
        if (meta != null) {
            return !meta.isUntimed();
        }
        return false;
    }

    /**
     * Builds an analysis view from the thread view controller's current grouping, the thread state
     * chosen in its chooser (ALL when nothing else is chosen) and its selected threads, together
     * with this view's column settings and tree options.
     */
    public AnalysisTreeView createTreeNodeView(DefaultMutableTreeNode root, 
                                               List<ObjectLocation> pairs,
                                               AnalysisParent parent) {
        ThreadViewController provider = getRootProvider();
        return new AnalysisTreeView(root, parent,
                                    context.getProbeSession(), 
                                    pairs, 
                                    getFilterContext(), 
                                    provider.getViewOptions().getGroupBy(), 
                                    (ThreadStateFilter) provider.getThreadStateChooser(getDefaultThreadStateFilter()).getSelectedItem(), 
                                    provider.getSelectedThreads(),
                                    getSelectionModel(),
                                    getCallTreeSettings().getColumnSettings(),
                                    getCallTreeContext(),
                                    TreeKind.DEFAULT,
                                    "", 
                                    null,
                                    isShowDetails(),
                                    isSortedByTime(),
                                    context.getGraphContainer().getTreeOptions(),
                                    true);
    }

    @Override
    public AnalysisNodeView createNodeView(DefaultMutableTreeNode root, List pairs, AnalysisParent parent) {
        return createTreeNodeView(root, pairs, parent);
    }

    @Override
    public DataBean getDataBean() {
        return getGroupSettings();
    }

    @Override
    protected DataBean createDataBean() {
        return createGroupSettings();
    }

    @Override
    protected TrackingBinding createBinding() {
        return createTrackingBinding();
    }

    @Override
    public SettingsBase getSettingsBase() {
        return getTraceSettings();
    }
    
}
