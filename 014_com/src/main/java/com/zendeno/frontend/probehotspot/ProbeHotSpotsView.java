/*
 * Shows a probe's hot spots as a tree whose top-level rows are ProbeNodes, each with its
 * backtraces below. For probes that defer operations, the backtraces are split into direct and
 * deferred or async groups, plus a remainder node. Loading is asynchronous: loadData sends one
 * payload hot spot request and keeps its id in pendingRequestId. profilingDataAvailable posts
 * ProbeHotSpotResult events to the Swing queue, and applyProfilingData keeps only the matching one
 * and loads the tree built from it. Expanded hot spot ids travel with each request via
 * selectedProbeIds, which findRow and reloadAll fill before reloading.
 */
package com.zendeno.frontend.probehotspot;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.WildcardMatcher;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.core.comm.data.ProbeHotSpotResult;
import com.zendeno.core.comm.data.ProbeRecordingState;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SessionStateEvent;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.comm.requests.ThreadStatusFilter;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.recording.ClassListRequest;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.CallTreePair;
import com.zendeno.core.calltree.HotSpotEntry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.config.views.CallTreeViewSettings;
import com.zendeno.frontend.viewsettings.AbstractTreeViewSettings;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.widgets.ViewFilterType;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.calltree.ProbeNode;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.views.TriggerListener;
import com.zendeno.frontend.stacktrace.FilterTable;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.views.base.calltree.AbstractCallTreeView;
import com.zendeno.frontend.threadtree.TimeTreeNode;
import com.zendeno.frontend.calltree2.ActionSupport;
import com.zendeno.frontend.calltree2.LabelledItem;
import com.zendeno.frontend.calltree2.CallTreeModel;
import com.zendeno.frontend.views.base.tree.DisplayNode;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.CallTreeListener;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.views.base.tree.TreeState;
import com.zendeno.frontend.views.base.tree.buttons.ButtonFactory;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.views.probes.ProbeDetails;
import com.zendeno.frontend.views.probes.charts.EnableablePanel;
import com.zendeno.frontend.views.probes.charts.panels.ChartPanel;
import com.zendeno.frontend.views.probes.charts.panels.ProbeChart;
import com.zendeno.frontend.probecalltree.ProbeCallTreeView;
import com.zendeno.frontend.view.action.CallTreeAction;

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

public class ProbeHotSpotsView extends AbstractCallTreeView implements UpdateListener, CallTreeListener, EnableablePanel, ProbeView {

    public static final String NAME = "ProbeHotSpots";

    /**
     * Parameter maps attached to the direct and deferred group nodes in addOperationGroup. Each is
     * built once at class load and handed to every such group.
     */
    private static final Map<String, String> directOperationParams = createOperationTypeParams("direct");
    private static final Map<String, String> deferredOperationParams = createOperationTypeParams("deferred");

    /**
     * Read once from a JVM system property when the class loads. Boolean.getBoolean gives false
     * when the property is unset, and then buildHotSpotTree drops the consolidated-entries hot
     * spot.
     */
    private static final boolean consolidateHotSpots = Boolean.getBoolean("zendeno.showProbeHotspotConsolidation");

    /**
     * Built in refreshFilterMatchers from the footer filter text. It is null for a CLASSES filter
     * type and before the first update; while null, matchesFilter hides nothing.
     */
    private Matcher[] filterMatchers;
    /**
     * Probe ids to send as expanded with the next request. findRow, reloadAll and
     * collectExpandedProbeIds add to it. It is emptied when collectExpandedProbeIds runs against
     * an existing tree state, and by resetSelection.
     */
    private Set<Integer> selectedProbeIds = new HashSet<Integer>();
    /**
     * Event id of the unanswered hot spot request, or -1. While it is set, loadData sends nothing,
     * and applyProfilingData accepts only a result carrying this id.
     */
    private int pendingRequestId = -1;
    /**
     * Expand flag captured with the outstanding request and used when its result is applied.
     */
    private boolean pendingExpand = false;
    private ProbeContainer probeContext;
    /**
     * Null unless the probe definition tracks HOTSPOT objects (see initCharts), so callers of
     * getHotSpotCharts must check for null.
     */
    private ChartPanel hotSpotCharts;

    private static Map<String, String> createOperationTypeParams(String operationType) {
        Map<String,String> params = new HashMap<String, String>();
        params.put("operationType", operationType);
        return params;
    }

    public ProbeHotSpotsView(ProbeContainer context) {
        super(context.getSettings());
        probeContext = context;
        setTitle("Probe Hot Spots");
        // Registers this view with the controller for ProbeHotSpotResult and SessionStateEvent
        // commands and for triggers. Hot spot results are picked out in profilingDataAvailable.
        ProfilingController controller = ((SessionFrame)getFrame()).getController();
        controller.addCommandListener(ProbeHotSpotResult.class, this);
        controller.addCommandListener(SessionStateEvent.class, this);
        controller.addTriggerListener((TriggerListener)this);
    }

    @Override
    public boolean hasExtraColumn() {
        return false;
    }

    @Override
    protected AutoUpdatable getUpdatable() {
        return probeContext.getHost();
    }

    public ChartPanel getHotSpotCharts() {
        return hotSpotCharts;
    }

    @Override
    public void setActive(boolean active) {
        // When activated with a tree already present, this loads an empty hot spot list instead of
        // fetching. The result is a root without children and a total value of zero.
        if(active && getTreeHolder().getCurrentState() != null) {
            showProbeData(Collections.<HotSpotEntry>emptyList(), false);
        }
    }

    @Override
    public void setSessionData(DataSet session) {
    }

    @Override
    public void updateSessionData(DataSet session) {
    }

    @Override
    public ExportableView getExportView() {
        return this;
    }

    @Override
    public boolean loadSettings(Properties properties) {
        return true;
    }

    @Override
    public void applyRecording(ProbeRecordingState.ProbeRecording recording, boolean snapshot) {
    }

    @Override
    protected ProbeRunControl getDataProvider() {
        return probeContext.getHost().getRunControl();
    }

    @Override
    protected boolean matchesView(String viewName) {
        return super.matchesView(viewName) || viewName.equals("probeHotSpots");
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new HotSpotHelpProvider(this);
    }

    @Override
    protected boolean applySettings(Properties properties) {
        return true;
    }

    @Override
    protected ThreadSelection getCallSiteSpec() {
        return getDataProvider().getThreadSelection();
    }

    @Override
    protected void reload(boolean flush, boolean reset) {
        // flush becomes loadData's expand flag; findRow and reloadAll pass false, so their reloads
        // request no expansion.
        loadData(flush);
    }

    @Override
    protected RecordAction getRecorder() {
        return null;
    }

    @Override
    public boolean isInvocationBased() {
        return false;
    }

    @Override
    public ButtonFactory getRootButtonFactory() {
        return probeContext.getRefreshTask();
    }

    @Override
    public CallTreeContext getContext() {
        return probeContext.getCallTreeContext();
    }

    @Override
    public CallTreeSettings getCallTreeSettings() {
        return ((SessionFrame)getFrame()).getSessionConf().getCallTreeSettings();
    }

    @Override
    public void onDisplay() {
        refreshHeader();
        super.onDisplay();
        scheduleRefresh();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Dropping the pending id unblocks loadData, and any later result for the old id no longer
        // matches and is ignored.
        pendingRequestId = -1;
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        // Also discards hot spot ids queued for expansion by findRow or reloadAll.
        selectedProbeIds.clear();
    }

    @Override
    public boolean isSupported(String viewName) {
        return super.isSupported(viewName) && probeContext.isStateActive();
    }

    @Override
    protected void initCharts() {
        super.initCharts();
        ProbeDefinition definition = getProbeDetails().getDefinition();
        // Hot spot charts are created only for probes that list HOTSPOT among their trackable
        // objects. Otherwise hotSpotCharts stays null.
        if(definition.getTrackableObjects().contains(ProbeObjectType.HOTSPOT)) {
            List<ProbeChart> hotspotCharts = new ArrayList<ProbeChart>();
            hotspotCharts.add(new ProbeChart(probeContext, this, ProbeValueType.TIMES, "Hot Spot Times"));
            hotspotCharts.add(new ProbeChart(probeContext, this, ProbeValueType.COUNT, "Hot Spot Counts"));

            hotSpotCharts = new ChartPanel(hotspotCharts, getHotSpotsLabel());
            // The panel starts disabled while a snapshot is open. Outside snapshots,
            // updateSelection later enables it only for pure hot spot selections.
            hotSpotCharts.setEnabled(!((SessionFrame)getFrame()).getController().isSnapshotOpen());
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The footer filter table is keyed by the probe kind returned from getProbeId.
        getHotSpotTable().setCurrentKey(getProbeId());
        getDataProvider().addRefreshListener(this);
        // The data column is shown only for timed probes; see hasDataColumn.
        getDisplaySettings().setShowData(hasDataColumn());
    }

    @Override
    protected void resetState() {
        super.resetState();
        resetCaches();
    }

    @Override
    protected void addLegendEntries(MenuBuilder builder) {
        super.addLegendEntries(builder);
        // Adds the same chart panel item as HotSpotColumnSetup does, again only when the panel
        // exists.
        if(hotSpotCharts != null) {
            builder.addItem(hotSpotCharts.getTitle(), MenuBuilder.PRIORITY_NORMAL);
            builder.setOrder(MenuBuilder.PRIORITY_NORMAL + 1);
        }
    }

    @Override
    protected void addButtons(ToolBarBuilder buttons) {
        super.addButtons(buttons);
        if(hotSpotCharts != null) {
            buttons.add(hotSpotCharts, ToolBarBuilder.PRIORITY_NORMAL);
        }
    }

    @Override
    public synchronized void profilingDataAvailable(ProfilingEvent event) {
        // Declared final so the anonymous Runnable below can capture it.
        final ProfilingData data = event.getProfilingData();
        if (((SessionFrame)getFrame()).getSessionConf().isSkipped()) return;

        if (data instanceof ProbeHotSpotResult) {
            SwingLafUtils.invokeLater(new Runnable() {
                public void run() {
                    applyProfilingData((ProbeHotSpotResult)data);
                }
            });
        } else {
            super.profilingDataAvailable(event);
        }
    }

    @Override
    public void validateNode(DisplayNode node, CallTreeNode callNode) {
        // Any display node wrapping a ProbeNode fails this check with IllegalStateException. All
        // other nodes pass unchecked.
        if(node.getCallNode() instanceof ProbeNode) {
            throw new IllegalStateException();
        }
    }

    @Override
    public synchronized void loadData(boolean expand) {
        // Keeps at most one request in flight. It returns at once while refreshing, while busy, or
        // while an earlier request is unanswered.
        if (isRefreshing() || isBusy() || pendingRequestId != -1) return;

        // Thread descriptions are requested only when running with a UI, ahead of the hot spot
        // request.
        if (!FrontendApplication.getInstance().isHeadless()) {
            SessionFrame sessionFrame = (SessionFrame)getFrame();
            sessionFrame.getController().requestThreadDescriptions();
        }
        // When a tree state exists, this adds the expanded hot spot ids to selectedProbeIds and
        // drains the set, even if no request follows. Without a tree state it returns null and the
        // set stays as is.
        List<Integer> expandedProbes = collectExpandedProbeIds();
        // The probe's name is the filter string; when it is null, nothing is sent and
        // pendingRequestId stays -1.
        String classFilter = getFilterString();
        if (classFilter != null) {
            // The request carries the run id, the selected thread ids, the thread status, the
            // probe name, the expanded probe ids and the container's entries.
            ClassListRequest listRequest = new ClassListRequest(getDataProvider().getRunId(),
                    getCallSiteSpec().getThreadIds(), getDisplaySettings().getThreadStatus(), classFilter, expandedProbes, probeContext.getEntries());
            // When the probe's call tree view exists and its filter type is CLASSES, that view's
            // filter ids also restrict this request.
            if(probeContext.hasView(CallTreeAction.class)) {
                ProbeCallTreeView classTreeView = (ProbeCallTreeView)probeContext.getView(CallTreeAction.class);
                if(classTreeView != null) {
                    FilterTable classFilterState = classTreeView.getAnalysisState();
                    if(classFilterState.getType() == ViewFilterType.CLASSES) {
                        listRequest.setIds(classFilterState.getFilterIds());
                    }
                }
            }
            // The returned event id is matched later in applyProfilingData. The expand flag is
            // stored with it because the answer arrives separately.
            pendingRequestId = ((SessionFrame)getFrame()).getController().sendPayloadHotspotUpdate(createRequest(listRequest));
            pendingExpand = expand;
        }
    }

    @Override
    protected boolean supportsSelection() {
        return true;
    }

    private String getFilterString() {
        return getProbeDetails().getName();
    }

    private int getProbeId() {
        return getProbeDetails().getKind();
    }

    private void applyProfilingData(ProbeHotSpotResult result) {
        // Results for older or abandoned requests are ignored. A matching result clears the id
        // first, so loadData can send again whatever happens below.
        if (result.getEventId() != pendingRequestId) return;
        pendingRequestId = -1;
        SessionFrame sessionFrame = (SessionFrame)getFrame();
        // With payload recording disabled for this probe kind, a message replaces the tree and the
        // result's call trees are not shown.
        if (!sessionFrame.getDisplayedConf().isPayloadEnabled(getProbeId())) {
            getTreeHolder().showMessage("Please enable payload recording for this probe.", SessionSettingsDialog.PROFILING_ICON);
        } else {
            setThreadSelection(getCallSiteSpec());
            showProbeData(result.getCallTrees(), pendingExpand);
        }
        clearPending();
    }

    private void showProbeData(Collection<HotSpotEntry> callTrees, boolean expand) {
        // The footer table's model items are committed before the new root replaces the tree
        // contents.
        getHotSpotTable().commitModelItems();
        super.loadNodes(buildHotSpotTree(callTrees), expand, null);
    }

    @Override
    public boolean acceptsNode(DisplayNode node) {
        return true;
    }

    private synchronized List<Integer> collectExpandedProbeIds() {
        // Only the root's direct children, the hot spot rows, are inspected. Each expanded row
        // wrapping a ProbeNode contributes its probe id.
        TreeState currentState = getTreeHolder().getCurrentState();
        if (currentState == null) return null;

        DefaultMutableTreeNode root = (DefaultMutableTreeNode)currentState.getTreeModel().getRoot();
        JTree tree = currentState.getTree();
        int rootCount = root.getChildCount();
        for (int i = 0; i < rootCount; i++) {
            TimeTreeNode classNode = (TimeTreeNode)root.getChildAt(i);
            if (tree.isExpanded(new TreePath(classNode.getPath()))) {
                CallTreeNode callNode = classNode.getCallNode();
                if (callNode instanceof ProbeNode) {
                    selectedProbeIds.add(((ProbeNode)callNode).getProbe().getId());
                }
            }
        }
        // The set is copied before clearing, so the returned list also carries ids queued earlier
        // by findRow or reloadAll.
        List<Integer> result = new ArrayList<Integer>(selectedProbeIds);
        selectedProbeIds.clear();
        return result;
    }

    /**
     * Builds a new root with one ProbeNode per kept entry and records the sum of kept amounts as
     * the view total. An entry is skipped when its profile node is null, when it is the
     * consolidated entry while consolidation is off, or when matchesFilter returns true. Example:
     * amounts 40, 25 and 10 with the 10 filtered out give a total of 65.
     */
    private CallTreeNode buildHotSpotTree(Collection<HotSpotEntry> callTrees) {
        CallTreeNode root = new CallTreeNode(0, (short)0);
        long totalValue = 0;
        for (HotSpotEntry callTree : callTrees) {
            ProfileNode probeNode = callTree.getProbeNode();
			if (probeNode == null) continue;
            if ((!consolidateHotSpots) && probeNode == ProfileNode.CONSOLIDATED_ENTRIES) continue;
            if (matchesFilter(probeNode)) continue;

            totalValue += callTree.getAmount();
            CallTreeNode children = buildOperationTree(callTree);
            // An entry without a backtrace pair gets an empty child tree. For a primary probe that
            // tree holds one DummyNode when operations are enabled or the recording type is not
            // SAMPLING.
            if (children == null) {
                children = new CallTreeNode(0, (short)0);
                if(isPrimaryProbe()) {
                    SessionFrame sessionFrame = (SessionFrame)getFrame();
                    if(sessionFrame.getSessionConf().isOperationsEnabled() || sessionFrame.getSessionConf().getRecordingType() != MethodRecordingType.SAMPLING) {
                        children.addChild(new CallTreeNode.DummyNode());
                    }
                }
            }
            ProbeNode node = new ProbeNode(callTree, probeNode, getValueProvider().getKey());
            node.addAllChildren(children);
            root.addChild(node);
        }

        setTotalValue(totalValue);
        return root;
    }

    protected boolean isPrimaryProbe() {
        return getProbeDetails().isPrimary();
    }

    /**
     * True means the hot spot is left out. It is true only with non-empty filter text, built
     * matchers and a non-null name. Then an inclusive selection gives true when the name matches
     * any pattern, and an exclusive one when it matches none.
     */
    private boolean matchesFilter(ProfileNode probeNode) {
        if(getHotSpotTable().getFilterText().length() > 0) {
            boolean include = getHotSpotTable().getSelection().isInclusive();
            if(filterMatchers != null && probeNode != null && probeNode.getName() != null) {
                boolean matched = WildcardMatcher.matchesAny(probeNode.getName(), filterMatchers);
                return include ? matched : !matched;
            }
        }

        return false;
    }

    /**
     * Returns null when the entry has no pair. Without deferred operations the base tree itself is
     * returned, with a remainder node appended. Otherwise a new root receives up to two groups,
     * each only if its tree has children: direct operations from the base tree, and async or
     * deferred operations from the child tree. The remainder is then computed over both trees.
     */
    private CallTreeNode buildOperationTree(HotSpotEntry probeTuple) {
        CallTreePair treePair = probeTuple.getPair();
        if (treePair == null) return null;

        ProbeDetails details = getProbeDetails();
        ProbeDefinition definition = details.getDefinition();
        if (!definition.isDeferredOperations()) {
            CallTreeNode childTree = treePair.getBaseTree();
            // Here the base tree both supplies the sums and receives the remainder node.
            addTotalsRemainder(probeTuple, childTree, null, childTree);
            return childTree;
        }

        CallTreeNode result = new CallTreeNode(0, (short)0);
        CallTreeNode childTree = treePair.getBaseTree();
        if (childTree.getChildCount() > 0) {
            addOperationGroup(result, childTree, "Direct operations", NodeIcons.syncIcon, details.getTooltip(), directOperationParams);
        }
        childTree = treePair.getChildTree();
        if (childTree.getChildCount() > 0) {
            addOperationGroup(result, childTree,
                    definition.isAsync() ? "Async operations" : "Deferred operations",
                    NodeIcons.asyncIcon, details.getTextFor(true), deferredOperationParams);
        }
        addTotalsRemainder(probeTuple, treePair.getBaseTree(), treePair.getChildTree(), result);
        return result;
    }

    /**
     * Places every top-level child of childTree under one labelled group node. Each child's value
     * and sample count are added to the group through addAttribute, and the group is then appended
     * to root.
     */
    private void addOperationGroup(CallTreeNode root, CallTreeNode childTree, String text, Icon icon, String description, Map<String, String> params) {
        LabelledItem labelledItem = new LabelledItem(text, icon, description, params);
        Iterator<CallTreeNode> iterator = childTree.childIterator();
        while (iterator.hasNext()) {
            CallTreeNode child = iterator.next();
            labelledItem.addAttribute(child.getValue(), child.getSampleCount());
            labelledItem.addChild(child);
        }
        root.addChild(labelledItem);
    }

    /**
     * Appends a HotSpotNode for the part of the entry's count and value not covered by the direct
     * children of the one or two trees. Deeper nodes are not summed. Example: count 10 and value
     * 500 with children (4, 200) and (3, 150) give a node with count 3 and value 150. The node is
     * added if either remainder is positive, carrying both remainders as computed.
     */
    private void addTotalsRemainder(HotSpotEntry probeTuple, CallTreeNode callTree1, CallTreeNode callTree2, CallTreeNode root) {
        int subCount = 0;
        int subValue = 0;
        Iterator<CallTreeNode> iterator = callTree1.childIterator();
        while(iterator.hasNext()) {
            CallTreeNode node = iterator.next();
            subCount += node.getSampleCount();
            subValue += node.getValue();
        }
        if(callTree2 != null) {
            iterator = callTree2.childIterator();
            while(iterator.hasNext()) {
                CallTreeNode node = iterator.next();
                subCount += node.getSampleCount();
                subValue += node.getValue();
            }
        }

        int countRemainder = probeTuple.getCount() - subCount;
        long valueRemainder = probeTuple.getValue() - subValue;
        if(countRemainder > 0 || valueRemainder > 0) {
            root.addChild(new HotSpotNode(valueRemainder, countRemainder, ((SessionFrame)getFrame()).getController().getProbeConfig().getNodeId()));
        }
    }

    @Override
    protected AbstractTreeViewSettings createSettings() {
        return new CallTreeViewSettings((SessionFrame)getFrame(), hasDataColumn());
    }

    /**
     * A hot spot row is not searched for: its probe id is queued, a reload is started, and -1 is
     * returned. Rows whose top-level ancestor (path element 1) wraps a ProbeNode also return -1.
     * Only other rows use the inherited search.
     */
    @Override
    protected synchronized int findRow(DisplayNode node, int initialRow, int inc) {
        if(node.getCallNode() instanceof ProbeNode) {
            selectedProbeIds.add(((ProbeNode)node.getCallNode()).getProbe().getId());
            reload(false, false);
            return -1;
        } else {
            if(((DisplayNode)node.getPath()[1]).getCallNode() instanceof ProbeNode) {   // child of probe node
                return -1;
            } else {
                return super.findRow(node, initialRow, inc);
            }
        }
    }

    @Override
    protected void reloadAll() {
        // The current tree state must exist here, since it is dereferenced without a check.
        TreeState currentState = getTreeHolder().getCurrentState();
        DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode)currentState.getTree().getModel().getRoot();
        int rootCount = treeRoot.getChildCount();
        if(rootCount > 0) {
            for(int i = 0; i < rootCount; i++) {
                DisplayNode callTreeNode = (DisplayNode)treeRoot.getChildAt(i);
                // Each top-level node is cast to ProbeNode, matching how buildHotSpotTree fills
                // the root.
                ProbeNode probeNode = (ProbeNode)callTreeNode.getCallNode();
                selectedProbeIds.add(probeNode.getProbe().getId());
            }
            // If loadData returns early, the queued ids stay in selectedProbeIds for the next
            // request that is actually sent.
            reload(false, false);
            ((SessionFrame)getFrame()).getController().flushData();
        }
    }

    @Override
    public DisplayNode createNode(CallTreeNode wrapped, CallTreeModel model) {
        return new HotSpotTreeNode(wrapped, model);
    }

    @Override
    public void addSummaryRows(List<ActionDescriptor> rows) {
        probeContext.getHost().addActions(rows);
        super.addSummaryRows(rows);
    }

    @Override
    public String getViewName() {
        return NAME;
    }

    protected FilterTable createHotSpotOptions() {
        return new FilterTable((SessionFrame)getFrame(), false, true);
    }

    /**
     * createFooter builds this FilterTable, so the inherited filter panel is expected to be one.
     */
    public FilterTable getHotSpotTable() {
        return (FilterTable)super.getFilterPanel();
    }

    @Override
    public void notifyUpdate() {
        // Both steps run in either case, in opposite order. When showing, the nested view is
        // refreshed before the matchers are rebuilt; otherwise afterwards. refreshFilterMatchers
        // forwards to the inherited update only while this view is showing.
        if(isShowing()) {
            refreshNestedView();
            refreshFilterMatchers();
        } else {
            refreshFilterMatchers();
            refreshNestedView();
        }
    }

    private void refreshFilterMatchers() {
        // For a CLASSES filter the matchers are null, so matchesFilter keeps every hot spot.
        // Otherwise they are rebuilt from the current filter text and selection.
        if(getHotSpotTable().getSelection().getType() == ViewFilterType.CLASSES) {
            filterMatchers = null;
        } else {
            filterMatchers = WildcardMatcher.buildMatchers(getHotSpotTable().getFilterText(), getHotSpotTable().getSelection(), false, true, false);
        }
        if (isShowing()) {
            super.notifyUpdate();
        }
    }

    private void refreshNestedView() {
        // Refreshes the probe's call tree view only when it exists and is currently showing.
        if(probeContext.hasView(CallTreeAction.class)) {
            ProbeCallTreeView treeView = (ProbeCallTreeView)probeContext.getView(CallTreeAction.class);
            if(treeView != null && treeView.isShowing()) {
                treeView.refreshView();
            }
        }
    }

    @Override
    protected String getViewKind() {
        return "nestedView";
    }

    @Override
    public Icon getNodeIcon(Object nodeObject) {
        // A hot spot row whose profile node has a name gets a per-name icon from the probe
        // details. Every other node falls back to the inherited icon.
        if(nodeObject instanceof HotSpotTreeNode) {
            HotSpotTreeNode hotSpotNode = (HotSpotTreeNode)nodeObject;
            CallTreeNode callNode = hotSpotNode.getCallNode();
            if(callNode instanceof ProbeNode) {
                ProbeNode node = (ProbeNode) callNode;
                ProfileNode probeData = node.getData().getProfileNode();
                if (probeData != null && probeData.getName() != null) {
                    return getProbeDetails().getIconFor(probeData.getName());
                }
            }
        }

        return super.getNodeIcon(nodeObject);
    }

    @Override
    public String getLabel(String className, PayloadTreeNode classTreeNode) {
        return getProbeDetails().toStyledLabel(className);
    }

    @Override
    protected ContextMenu createContextMenu() {
        return new HotSpotColumnSetup(this);
    }

    @Override
    public void updateSelection(boolean configSelected, JTree jtree) {
        super.updateSelection(configSelected, jtree);
        // Chart enabling is left alone when there is no tree or while a snapshot is open.
        // Otherwise the charts are enabled only for a pure hot spot selection.
        if(jtree != null && !((SessionFrame)getFrame()).getController().isSnapshotOpen()) {
            TreePath paths[] = jtree.getSelectionPaths();
            if(hotSpotCharts != null) {
                hotSpotCharts.setEnabled(isHotSpotSelection(paths));
            }
        }
    }

    /**
     * A path of length 2 is the root plus one top-level row, which is a hot spot. Selecting a hot
     * spot together with one of its backtraces gives false, as does an empty selection.
     */
    private boolean isHotSpotSelection(TreePath[] paths) {
        if(paths == null || paths.length == 0) return false;
        for(TreePath path : paths) {
            if(path.getPath().length != 2) return false;
        }
        return true;
    }

    @Override
    protected ActionSupport createActionSupport() {
        return new ActionSupport(this) {
            @Override
            protected int getLevelCount() {
                return 4;
            }
        };
    }

    public String getHotSpotsLabel() {
        return "hot spots";
    }

    @Override
    public TrackingInfo createTrackingInfo(ProbeValueType type) {
        // Only selected hot spot rows (paths of length 2) are tracked; deeper rows and rows
        // without a name are skipped. No selection gives null instead of an empty TrackingInfo.
        TreePath paths[] = getTreeHolder().getCurrentState().getTree().getSelectionPaths();
        if(paths == null) return null;

        List<String> results = new ArrayList<String>();
        for(TreePath path : paths) {
            if(path.getPath().length == 2) {
                // The cast relies on createNode producing a HotSpotTreeNode for every row.
                HotSpotTreeNode node = (HotSpotTreeNode)path.getLastPathComponent();
                String hotSpotName = node.getHotSpotName();
                if(hotSpotName != null) {
                    results.add(hotSpotName);
                }
            }
        }
        return new TrackingInfo(results.toArray(new String[results.size()]), ProbeObjectType.HOTSPOT, type);
    }

    @Override
    public void onClose() {
        super.onClose();
        ((SessionFrame)getFrame()).getController().requestThreadDescriptions();
    }

    @Override
    public String getHelpText() {
        return "<p>Note that for some probes, the hot spot icon can be <b>individualized</b> based on the type of the hot spot." +
               " In that case, the name of the hot spot type follows the icon in bold font.";
    }

    @Override
    public boolean isHidden() {
        return getProbeDetails().isHidden();
    }

    @Override
    public ThreadStatusFilter getDefaultStatus() {
        return ThreadStatusFilter.ALL;
    }

    public ProbeDetails getProbeDetails() {
        return probeContext.getProbeContext();
    }

    @Override
    public boolean hasDataColumn() {
        // Untimed probes and a missing definition both give false, which hides the data column set
        // up in initialize.
        ProbeDefinition definition = getProbeDetails().getDefinition();
        if(definition != null) {
            return !definition.isUntimed();
        }
        return false;
    }

    @Override
    public ViewFilterPanel getFilterPanel() {
        return getHotSpotTable();
    }

    @Override
    protected ViewFilterPanel createFooter() {
        return createHotSpotOptions();
    }

    @Override
    public PercentageBarSettings getPercentageBarSettings() {
        return getCallTreeSettings();
    }
}
