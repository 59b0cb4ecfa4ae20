/*
 * Shows probe hot spots as a tree. updateNodes turns a collection of HotspotValue results into a
 * synthetic root whose children are HotSpotNode rows. Each row holds its direct call tree and, for
 * deferred-operation probes, grouped direct and deferred trees, plus a residual node for time and
 * count that the trees do not cover. Hot spots are dropped when their location is null, when they
 * are consolidated (unless a system property is set), or when the class matchers compiled in
 * updateSelectionFilter reject them. The probe model, host panel and reset action come from the
 * GcTabContainer given to the constructor. An optional tracker menu is created in
 * initializeTrackers and added to menus and toolbar. It is enabled only while every selected row
 * is a top-level hot spot.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.RefreshTarget;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.listener.FilterPatterns;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.HotspotValue;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SourceInfo;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.BaseSettingsPanel;
import com.zendeno.frontend.panels.settings.HotSpotSettingsPanel;
import com.zendeno.frontend.bookmarks.SessionFilterPanel;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.tabs.calltree.analysis.views.CallTreeDisplayModel;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.tabs.calltree.hotspots.HotSpotViewBase;
import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.tabs.calltree.tree.CallTreeHost;
import com.zendeno.frontend.tabs.calltree.tree.CallTreeNode;
import com.zendeno.frontend.tabs.calltree.tree.CallTreeView;
import com.zendeno.frontend.calltree2.LabeledNodeData;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreePanel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.k.h.calltree.ProbeCallTreeView;
import com.zendeno.frontend.k.h.probe.TrackingInfoProvider;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerAction;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerMenu;
import com.zendeno.frontend.tabs.probes.types.CallTreeType;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewFilterType;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.views.display.tree.HotSpotNode;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.views.display.tree.PopupMenuProvider;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class BaseHotSpotView extends HotSpotViewBase implements Executable, CallTreeHost, TrackingInfoProvider
{
    /**
     * Action parameters shared by every direct or deferred group node built in addOperationGroup;
     * each map holds only an operationType entry.
     */
    private static final Map<String, String> directOperationParams = createOperationParams("direct");
    private static final Map<String, String> deferredOperationParams = createOperationParams("deferred");

    /**
     * Boolean.getBoolean is true only when the system property is set to true, ignoring case.
     * Otherwise buildRootNode drops hot spots at the consolidated location.
     */
    private static final boolean showHotSpotConsolidation = Boolean.getBoolean("zendeno.showProbeHotspotConsolidation");

    private GcTabContainer viewContext;
    /**
     * Compiled from the filter text in updateSelectionFilter. It is null before the first update
     * or when the filter type is CLASSES, and then isFilteredOut keeps every hot spot.
     */
    private Matcher[] classMatchers;
    /**
     * Stays null unless the probe can track hot spot objects; each use in these classes checks for
     * null.
     */
    private AddToTrackerMenu hotSpotTracker;

    private static Map<String, String> createOperationParams(String operationType)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("operationType", operationType);
        return params;
    }

    public BaseHotSpotView(GcTabContainer context)
    {
        super(context.getSettings());
        viewContext = context;
        setTitle(ProbeMessages.getString("probe.hot.spots.view.title"));
    }

    /**
     * Only returns the container passed to the constructor.
     */
    public GcTabContainer checkInitialized()
    {
        return viewContext;
    }

    @Override
    public boolean hasDetailView()
    {
        return false;
    }

    @Override
    protected ViewPanel getFrameworkContext() {
        return viewContext.getHost();
    }

    public AddToTrackerMenu getHotSpotTracker()
    {
        return hotSpotTracker;
    }

    @Override
    protected ThreadSelectionManager getSelectionManager()
    {
        return viewContext.getHost().getSelection();
    }

    @Override
    public TreeCellRenderer createCellRenderer()
    {
        return new ProbeLegend(this);
    }

    @Override
    protected boolean isPropertyAllowed(Properties props)
    {
        return true;
    }

    @Override
    protected ThreadSelection getProbeStatistics()
    {
        return getSelectionManager().getSelectedThread();
    }

    @Override
    protected CommonNamedRecordingAction getNamedRecordingAction()
    {
        return null;
    }

    @Override
    public boolean isInvocationMode()
    {
        return false;
    }

    @Override
    public ResetRootAction getSiteFilter()
    {
        return viewContext.getResetAction();
    }

    @Override
    public CallTreeView getTreeOptions() {
        return viewContext.getCallTreeView();
    }

    @Override
    public TimeViewSettings getProfilingData()
    {
        return getEventBus().getTimeViewSettings();
    }

    @Override
    public void onDeactivate() {
        stopRefresh();
        super.onDeactivate();
        detachListeners();
    }

    @Override
    public boolean isPathVisible(String path)
    {
        // A path is visible only while the container is also available.
        return super.isPathVisible(path) && viewContext.isAvailable();
    }

    @Override
    protected void initializeTrackers()
    {
        super.initializeTrackers();
        // The tracker menu is built only for probes whose definition lists HOTSPOT among trackable
        // objects. One action tracks times, the other counts.
        if (getProbeConfig().getProbeDef().getTrackableObjects().contains(ProbeObjectType.HOTSPOT))
        {
            List actions = new ArrayList();
            actions.add(new AddToTrackerAction(viewContext, this, ProbeValueType.TIMES, ProbeMessages.getString(
                    "hot.spot.times.tracker.action")));
            actions.add(new AddToTrackerAction(viewContext, this, ProbeValueType.COUNT, ProbeMessages.getString(
                    "hot.spot.counts.tracker.action")));
            hotSpotTracker = new AddToTrackerMenu(actions, getTrackerName());
            // With read-only settings the menu starts disabled, and onTreeChanged never enables it
            // in that case.
            hotSpotTracker.setEnabled(!((FrontendContext) getApplicationContext()).getSettingsManager().isReadOnly());
        }
    }

    @Override
    protected void onLoaded()
    {
        super.onLoaded();
        // Keys the filter model by this probe's id and starts receiving thread selection changes.
        getHotSpotModel().setFilterKey(getProbeIndex());
        getSelectionManager().addListener(this);
    }

    @Override
    public boolean hasThreadStatus()
    {
        // Thread status applies only to timed probes with a specific thread selection. With all
        // threads selected, getThreadStatus returns ALL regardless of the inherited state.
        return hasTiming() && !getSelectionState().isAll();
    }

    @Override
    public CallTreeScope getThreadStatus()
    {
        if (getSelectionState().isAll())
        {
            return getDefaultThreadStatus();
        }
        else
        {
            return super.getThreadStatus();
        }
    }

    @Override
    protected void onDispose()
    {
        super.onDispose();
        applyBackground();
    }

    @Override
    protected void addLegend(MenuBuilder menuBuilder)
    {
        super.addLegend(menuBuilder);
        if (hotSpotTracker != null)
        {
            menuBuilder.addAction(hotSpotTracker.createMenu(), MenuBuilder.PRIORITY_LOWEST);
            menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW + 1);
        }
    }

    @Override
    protected void addToolbar(ToolBarBuilder toolBar) {
        super.addToolbar(toolBar);
        if (hotSpotTracker != null) {
            toolBar.appendGroup(hotSpotTracker, ToolBarBuilder.PRIORITY_MEDIUM);
        }
    }

    @Override
    public void validateNode(CallTreeNode node, CallTreeNode2 data)
    {
        // Rows backed by a HotSpotNode are rejected with an IllegalStateException; other rows
        // pass.
        if (node.getTree() instanceof HotSpotNode)
        {
            throw new IllegalStateException();
        }
    }

    @Override
    protected boolean isSortEnabled()
    {
        return true;
    }

    protected String getProbeName()
    {
        return getProbeConfig().getProbeName();
    }

    protected int getProbeIndex()
    {
        return getProbeConfig().getId();
    }
    
    protected boolean isRecordingEnabled()
    {
        return getProbeConfig().isSortable();
    }

    public void updateNodes(Collection<HotspotValue> hotspots, boolean showDeferred)
    {
        // Clears the filter model's nodes before rebuilding. An empty collection yields a root
        // without rows and passes zero to addTotal.
        getHotSpotModel().clearNodes();
        CallTreeNode2 root = buildRootNode(hotspots);
        super.setRootNode(root, showDeferred, null);
    }

    @Override
    public boolean canExpand(CallTreeNode node)
    {
        return true;
    }

    private CallTreeNode2 buildRootNode(Collection<HotspotValue> hotspots)
    {
        CallTreeNode2 root = new CallTreeNode2(0, (short) 0);
        long totalDenominator = 0;
        for (HotspotValue hotspot : hotspots)
        {
            Probe2 location = hotspot.getLocation();
            // A hot spot is skipped for a null location, for the consolidated location unless the
            // system property is set, or when the class filter rejects its name.
            if (location == null || (!showHotSpotConsolidation && location == Probe2.CONSOLIDATED) ||
                    isFilteredOut(location))
            {
                continue;
            }
            // Only included hot spots add to the total, so addTotal receives the sum for the rows
            // shown. Example: values 300 and 200 with the second filtered out give 300.
            totalDenominator += hotspot.getTotalValue();
            CallTreeNode2 child = buildProbeNode(hotspot);
            // Without source info, a placeholder replaces the payload tree. It gets a TerminalNode
            // child when recording is enabled for the probe and the session either allows
            // recording or records by instrumentation.
            if (child == null)
            {
                child = new CallTreeNode2(0, (short) 0);
                if (isRecordingEnabled() &&
                        (((FrontendContext) getApplicationContext()).getSessionConf().isRecordingAllowed() ||
                        ((FrontendContext) getApplicationContext()).getSessionConf().getRecordingType() == MethodCallRecordingType.INSTRUMENTATION))
                {
                    child.appendChild(new CallTreeNode2.TerminalNode());
                }
            }
            HotSpotNode probeNode = new HotSpotNode(hotspot, location, getThreadStatus().getScope());
            probeNode.addChildren(child);
            root.appendChild(probeNode);
        }
        addTotal(totalDenominator);
        return root;
    }

    private boolean isFilteredOut(Probe2 location)
    {
        // Filtering applies only with non-empty filter text, compiled matchers and a named
        // location. Example: text matching a location's name, not inverted, keeps it; the same
        // match with an inverted filter drops it.
        if (!getHotSpotModel().getFilterText().isEmpty())
        {
            boolean negative = getHotSpotModel().getSelectedFilter().isInverted();
            if (classMatchers != null && location != null && location.getName() != null)
            {
                boolean match = FilterPatterns.matchesAny(location.getName(), classMatchers);
                return negative ? match : !match;
            }
        }
        return false;
    }

    private CallTreeNode2 buildProbeNode(HotspotValue hotspot)
    {
        // Returns null when the hot spot has no source info, which makes buildRootNode add a
        // placeholder instead.
        SourceInfo sourceInfo = hotspot.getSource();
        if (sourceInfo != null)
        {
            ProbeModel probeModel = getProbeConfig();
            FrontendProbeMetaData config = probeModel.getProbeDef();
            // Deferred-operation probes get a new root with up to two labeled groups plus the
            // residual node. The direct tree is required here to be non-null, while the deferred
            // tree may be null.
            if (config.isDeferredOperations())
            {
                CallTreeNode2 syncRoot = new CallTreeNode2(0, (short) 0);
                CallTreeNode2 direct = sourceInfo.getDirectTree();
                if (direct.getChildCount() > 0)
                {
                    addOperationGroup(syncRoot, direct,
                            SyntheticNodeType.DIRECT_OPERATIONS.getLabel(), NodeIcons.syncIcon, probeModel.getHelpText(),
                            directOperationParams);
                }
                CallTreeNode2 deferred = sourceInfo.getDeferredTree();
                if (deferred != null && deferred.getChildCount() > 0)
                {
                    // Async probes label the deferred group as async operations; the group tooltip
                    // is the probe title.
                    SyntheticNodeType type = config.isAsync() ?
                            SyntheticNodeType.ASYNC_OPERATIONS : SyntheticNodeType.DEFERRED_OPERATIONS;
                    addOperationGroup(syncRoot, deferred, type.getLabel(), NodeIcons.asyncIcon, probeModel.getTitle(true), deferredOperationParams);
                }
                addResidualNode(hotspot, direct, deferred, syncRoot);
                return syncRoot;
            }
            else
            {
                // Other probes show the direct tree itself, with the residual node appended to it
                // directly.
                CallTreeNode2 sync = sourceInfo.getDirectTree();
                addResidualNode(hotspot, sync, null, sync);
                return sync;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Places each child of the source tree under one labeled group node. The child's value and hit
     * count are summed into the group, so the group shows the total of its operations.
     */
    private void addOperationGroup(CallTreeNode2 parent, CallTreeNode2 source, String label, Icon icon,
            String tooltip, Map<String, String> actionParams)
    {
        LabeledNodeData node = new LabeledNodeData(label, icon, tooltip, actionParams);
        for (Iterator i = source.childIterator(); i.hasNext(); )
        {
            CallTreeNode2 child = (CallTreeNode2) i.next();
            node.addValues(child.getValue(), child.getHitCount());
            node.appendChild(child);
        }
        parent.appendChild(node);
    }

    /**
     * Subtracts the value and hit count of all direct and deferred children from the hot spot's
     * own figures. Example: count 10 and value 500, direct children 3/200 and 4/150, one deferred
     * child 2/100. That covers 9 and 450, so a residual with count 1 and value 50 is added.
     */
    private void addResidualNode(HotspotValue hotspot, CallTreeNode2 direct, CallTreeNode2 deferred,
            CallTreeNode2 addTo)
    {
        int coveredCount = 0;
        long coveredTime = 0;
        for (Iterator i = direct.childIterator(); i.hasNext(); )
        {
            CallTreeNode2 child = (CallTreeNode2) i.next();
            coveredCount += child.getHitCount();
            coveredTime += child.getValue();
        }
        if (deferred != null)
        {
            for (Iterator i = deferred.childIterator(); i.hasNext(); )
            {
                CallTreeNode2 child = (CallTreeNode2) i.next();
                coveredCount += child.getHitCount();
                coveredTime += child.getValue();
            }
        }
        int uncoveredCount = hotspot.getCount() - coveredCount;
        long uncoveredTime = hotspot.getValue() - coveredTime;
        // No residual is added when neither difference is positive, for instance when the children
        // cover the hot spot exactly.
        if (uncoveredCount > 0 || uncoveredTime > 0)
        {
            addTo.appendChild(new ResidualHotSpotNode(
                    uncoveredTime, uncoveredCount,
                    ((FrontendContext) getApplicationContext()).getExecutor().getProfilingOptions().getRootId()));
        }
    }

    @Override
    public ViewPanel.PanelSupplier<? extends BaseSettingsPanel> createPayloadSupplier()
    {
        return () -> new HotSpotSettingsPanel((FrontendContext) getApplicationContext(), hasTiming());
    }

    @Override
    protected synchronized void loadChildrenRange(CallTreeNode parent, int rangeStart, int rangeEnd,
            Consumer<NodeTreeResponse> callback)
    {
        // Top-level hot spot rows go through loadPayloadChildren, which subclasses can override;
        // deeper rows load their range directly.
        if (parent.getTree() instanceof HotSpotNode)
        {
            loadPayloadChildren(parent, rangeStart, rangeEnd);
        }
        else
        {
            loadChildren(parent, rangeStart, rangeEnd);
        }
    }

    /**
     * Loads directly by default; ProbeHotSpotView replaces this with a refetch of the whole hot
     * spot list.
     */
    protected void loadPayloadChildren(CallTreeNode node, int rangeStart, int rangeEnd)
    {
        loadChildren(node, rangeStart, rangeEnd);
    }

    @Override
    public CallTreeNode createNode(CallTreeNode2 node, ThreadTreeModel model)
    {
        return new ProbeNode(node, model);
    }

    @Override
    public void addParameters(List<ItemDescriptor> params)
    {
        viewContext.getHost().setLabels(params);
        super.addParameters(params);
    }

    protected SessionFilterPanel createStateModel()
    {
        return new SessionFilterPanel((FrontendContext) getApplicationContext(), false, true);
    }

    @Override
    protected Node2 createHeader()
    {
        return viewContext.getHost();
    }

    public SessionFilterPanel getHotSpotModel() {
        // The cast requires the inherited filter panel to be a SessionFilterPanel, as
        // createStateModel produces.
        return (SessionFilterPanel) super.getViewFilterPanel();
    }

    @Override
    protected RefreshTarget getRefreshTarget()
    {
        return getProbeConfig().createToolbar(viewContext.getHost());
    }

    @Override
    public void execute()
    {
        // Both steps always run; only their order depends on visibility. When shown, the call tree
        // view is refreshed before the filter is reapplied; when hidden, after it.
        if (isShowing())
        {
            refreshTrackerMenu();
            updateSelectionFilter();
        }
        else
        {
            updateSelectionFilter();
            refreshTrackerMenu();
        }
    }

    private void updateSelectionFilter()
    {
        // CLASSES mode clears the matchers, so the local name filter in isFilteredOut passes every
        // hot spot.
        if (getHotSpotModel().getSelectedFilter().getType() == ViewFilterType.CLASSES)
        {
            classMatchers = null;
        }
        else
        {
            classMatchers = FilterPatterns.compileMatchersFlags(getHotSpotModel().getFilterText(),
                    getHotSpotModel().getSelectedFilter(), false, true, false);
        }
        // The inherited execute runs only while this view is showing.
        if (isShowing())
        {
            super.execute();
        }
    }

    private void refreshTrackerMenu()
    {
        // Refreshes the container's call tree view, but only when it exists and is showing.
        if (viewContext.hasView(CallTreeType.class))
        {
            ProbeCallTreeView callTreeView = (ProbeCallTreeView) viewContext.getView(
                    CallTreeType.class);
            if (callTreeView != null && callTreeView.isShowing())
            {
                callTreeView.refreshView();
            }
        }
    }

    @Override
    protected String getViewKey()
    {
        return "nestedView";
    }

    @Override
    protected PopupMenuProvider createHotSpotRenderer()
    {
        return new HotSpotDetailRenderer(this);
    }

    @Override
    public void onTreeChanged(boolean hasChanged, JTree tree)
    {
        super.onTreeChanged(hasChanged, tree);
        // Skipped for a null tree or read-only settings, which leaves the tracker as
        // initializeTrackers set it.
        if (tree != null && !((FrontendContext) getApplicationContext()).getSettingsManager().isReadOnly())
        {
            TreePath[] paths = tree.getSelectionPaths();
            if (hotSpotTracker != null)
            {
                hotSpotTracker.setEnabled(isAllTopLevel(paths));
            }
        }
    }

    /**
     * A path of length two is root plus one hot spot row. Example: [root, hotspot] passes, [root,
     * hotspot, child] fails. A null or empty selection also gives false.
     */
    private boolean isAllTopLevel(TreePath[] paths) {
        boolean value;
        if (paths == null || paths.length == 0) {
            value = false;
        } else {
            value = true;
            for (TreePath path : paths) {
                if (path.getPath().length != 2) {
                    value = false;
                    break;
                }
            }
        }
        return value;
    }

    @Override
    protected CallTreeActionBinder createViewHelper()
    {
        return new CallTreeActionBinder(this)
        {
            @Override
            protected int getLevel()
            {
                return 4;
            }
        };
    }

    @Override
    public boolean isEnabledByDefault()
    {
        return getProbeConfig().isSortable();
    }

    public String getTrackerName() {
        return "hot spots";
    }

    @Override
    public TrackingInfo getTrackingInfo(ProbeValueType valueType)
    {
        // Returns null when nothing is selected.
        TreePath[] rows = getThreadTree().getModel().getTree().getSelectionPaths();
        if (rows == null)
        {
            return null;
        }
        List<String> keys = new ArrayList<String>();
        for (TreePath row : rows)
        {
            if (row.getPath().length == 2)       // top level, node = probe
            {
                ProbeNode probe = (ProbeNode) row.getLastPathComponent();
                // Only non-null keys from top-level rows are collected, so the key array may be
                // empty when just deeper rows are selected.
                String value = probe.isHotspotView();
                if (value != null)
                {
                    keys.add(value);
                }
            }
        }
        return new TrackingInfo(keys.toArray(new String[0]), ProbeObjectType.HOTSPOT, valueType);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ((FrontendContext) getApplicationContext()).getSettingsManager().refreshSettings();
    }

    @Override
    public String getExecutionSiteSuffix() {
        return "<p>Note that for some probes, the hot spot icon can be <b>individualized</b> based on the type of the " +
                "hot spot. In that case, the name of the hot spot type follows the icon in bold font.";
    }

    @Override
    public boolean isProbeActive()
    {
        return getProbeConfig().isReadonly();
    }

    @Override
    public CallTreeScope getDefaultThreadStatus()
    {
        return CallTreeScope.ALL;
    }

    @Override
    public ProbeModel getProbeConfig()
    {
        return viewContext.getProbeModel();
    }

    @Override
    protected boolean isGroupable()
    {
        return true;
    }

    @Override
    public boolean hasTiming()
    {
        // A probe without a definition is treated as untimed.
        FrontendProbeMetaData probeConfig = getProbeConfig().getProbeDef();
        if (probeConfig != null)
        {
            return !probeConfig.isUntimed();
        }
        else
        {
            return false;
        }
    }

    public CallTreeDisplayModel createDisplayModel(DefaultMutableTreeNode root,
            List<ObjectLocation> rootNodes, ActionContext context)
    {
        ThreadSelectionManager manager = getSelectionManager();
        // The thread scope is the selected item of the selection manager's status model, which
        // defaults to ALL. The view filter is empty and the following text and object arguments
        // are blank.
        return new CallTreeDisplayModel(root, context, viewContext.getProbeModel(), rootNodes,
                getAggregationLevel(),
                manager.getSelectedThread().getThreads(),
                (CallTreeScope) manager.getStatusModel(getDefaultThreadStatus()).getSelectedItem(),
                manager.getSelectedState(),
                createHeader(),
                getSelectionState().getCurrentSelection(),
                getTreeOptions(),
                ViewFilter.EMPTY, "", null,
                getRootFilter(), getBaseTime(),
                viewContext.getHost().getOptions(), true);
    }


    @Override
    public TreeNodeItem buildView(DefaultMutableTreeNode root,
            List rootNodes, ActionContext context)
    {
        return createDisplayModel(root, rootNodes, context);
    }

    @Override
    public ViewFilterPanel getViewFilterPanel()
    {
        // Goes through getHotSpotModel, which reads the inherited panel via super and so does not
        // call back into this method.
        return getHotSpotModel();
    }

    @Override
    protected ViewFilterPanel createBottomPanel()
    {
        return createStateModel();
    }

    @Override
    protected ThreadTreePanel createLayoutModel()
    {
        return createViewHelper();
    }

    @Override
    public ScaledViewSettings getScaledViewSettings()
    {
        // Returns the same TimeViewSettings as getProfilingData, taken from the event bus.
        return getProfilingData();
    }
}
