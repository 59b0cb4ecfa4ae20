/*
 * A CPU view that builds a call graph from recorded profiling data and shows it in a
 * CallGraphView2 panel, switching between record-notice, wait and graph cards. A graph comes
 * either from the configuration dialog in startCalculation or from a tracking request submitted by
 * loadGraph through requestGraph, whose result buildGraphData turns into a CallGraph; show and
 * showGraph then apply it on the event dispatch thread. refreshGraph hands the graph to the panel
 * on a new thread, copies the view options into the panel, and then selects methods, re-enables
 * the actions and shows the graph card. The parameters of the last request are kept in fields so
 * showGraph can redraw with the same grouping, target and scope. The class also serves as the call
 * tree view and drill-down host that creates CallGraphNode items for the backtraces and cumulated
 * outgoing analyses.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menus.ToolbarBuilder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.listener.FilterOptions;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.errors.CallTreeError;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeMode;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.snapshot.AllocationSetData;
import com.zendeno.core.calltree.results.RecordingStates;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.ProbeRequest;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.util.collections.primitives.LongHashSet;
import com.zendeno.core.util.collections.primitives.LongSet;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.GuiUtil;
import com.zendeno.frontend.ProfilerSession;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.common.views.SettingsSupport;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.common.views.ViewGroup;
import com.zendeno.frontend.statistics.ui.AbstractStatisticsView;
import com.zendeno.frontend.statistics.ui.CalculateTextProvider;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.statistics.ui.WaitPanel;
import com.zendeno.frontend.common.views.targets.SelectionTargets;
import com.zendeno.frontend.common.views.targets.TargetMapper;
import com.zendeno.frontend.settings3.CallGraphSettingsPanel;
import com.zendeno.frontend.integration.commands.mapping.CommandMapper;
import com.zendeno.frontend.views.CommandReceiver;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.views.ViewStateAware;
import com.zendeno.frontend.views.ViewTreeModel;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.views.analysis.calltree.actions.HotSpotTypeAction;
import com.zendeno.frontend.views.analysis.calltree.actions.RemovalDisplayAction;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.views.analysis.calltree.actions.RootAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.callstack.view.CallTreeNodeText;
import com.zendeno.frontend.views.analysis.drilldown.DrilldownHost;
import com.zendeno.frontend.views.analysis.drilldown.nodes.AbstractAnalysisAction;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.ActionMenu;
import com.zendeno.frontend.analysis.views.BacktracesToMethodAction;
import com.zendeno.frontend.views.analysis.drilldown.nodes.CumulatedOutgoingAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.views.cpu.CallTreeSettings;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.actions.AddNodesToGraphAction;
import com.zendeno.frontend.callgraph.actions.GenerateGraphAction;
import com.zendeno.frontend.views.cpu.recording.RecordingToggleAction;
import com.zendeno.integrations.commands.AnalysisType;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.ShowAnalysisCommand;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings.views.GraphViewOptions;
import com.zendeno.settings.views.graph.NodeScope;
import com.zendeno.settings.views.graph.TimeDisplay;
import com.zendeno.settings.views.graph.TimeMode;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class CallGraphView
extends AbstractStatisticsView<ProfilerSession>
implements CallTreeView,
DrilldownHost,
ViewStateAware,
CommandReceiver {
    /**
     * Card names registered in layoutComponents; the wait and graph cards are chosen with
     * showCard, and the record notice with setState.
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private static final String WAIT_KEY = "wait";
    private static final String GRAPH_KEY = "graph";
    /**
     * Disabled by setWaiting and when the session stops, and enabled again by refreshGraph,
     * enableRecording and setConnected.
     */
    private GenerateGraphAction recordAction;
    /**
     * Enabled only once refreshGraph has shown a graph; disabled while waiting and when data is
     * cleared.
     */
    private AddNodesToGraphAction stopAction;
    private LabeledButtonPanel recordButton;
    private WaitPanel waitPanel;
    private CallGraphView2 graphPanel;
    private CallGraphConfigDialog configDialog;
    private AddNodesDialog addNodesDialog;
    /**
     * Graph currently shown; addNodes, getRemovedNodes and createNodeView read it without a null
     * check.
     */
    private CallGraph graphData;
    private String sessionName;
    /**
     * Method to select when the next graph arrives; 0 means no method is focused.
     */
    private long focusedMethodId;
    /**
     * This and the following fields hold the last request's target, scope, grouping, groups,
     * removal plan and filter name, which showGraph passes to refreshGraph.
     */
    private Object nodeFilter;
    private CallTreeScope threadStatus;
    private AggregationLevel analysisMode;
    private List<ObjectLocation> filters;
    private RemovalPlan graphOptions;
    private String filterName;
    private BacktracesToMethodAction backtracesView;
    private CumulatedOutgoingAction cumulatedView;
    /**
     * Navigation history of the drill-down actions; cleared on data clear, on close and when a new
     * graph is calculated.
     */
    private ActionMenu navigator;

    /**
     * Registers this view as a listener on the session's recording controller.
     */
    public CallGraphView(CpuView host) {
        super(host);
        this.setViewType(ViewType.CALL_GRAPH);
        ((ProfilerSession)this.getSession()).getRecordingController().addListener(this);
    }

    /**
     * The parent group is expected to be a CpuView; any other type makes this cast fail.
     */
    public CpuView getFrame() {
        return (CpuView)super.getParentGroup();
    }

    /**
     * setDataVisible and isTrackingEnabled both use the same data-visible flag in the graph
     * options.
     */
    public void setDataVisible(boolean visible) {
        this.getOptions().setDataVisible(visible);
    }

    public boolean isTrackingEnabled() {
        return this.getOptions().isDataVisible();
    }

    public GenerateGraphAction getRecordAction() {
        return this.recordAction;
    }

    public AddNodesToGraphAction getStopAction() {
        return this.stopAction;
    }

    /**
     * Reapplies the stored view state each time the view is activated.
     */
    @Override
    public void activate() {
        super.activate();
        this.applyViewState(this.getViewState());
    }

    /**
     * Only the "threads" key is of interest, and only while the view is showing.
     */
    @Override
    public boolean isInterestedIn(String key) {
        return key.equals("threads") && this.isShowing();
    }

    /**
     * Resets grouping to method level, the target to the default and groups, removal plan and
     * filter name to null, and converts the command's thread status, before showing the supplied
     * graph.
     */
    public void show(CallGraph tracer, DataRequestCommand.CpuGraphRequestCommand cmd) {
        this.analysisMode = AggregationLevel.METHOD;
        this.nodeFilter = SelectionTargets.DEFAULT;
        this.threadStatus = CommandMapper.convert(cmd.getThreadStatus());
        this.filters = null;
        this.graphOptions = null;
        this.filterName = null;
        this.showGraph(tracer);
    }

    private void showGraph(CallGraph callGraph) {
        // All the work runs on the event dispatch thread because it touches Swing state and may
        // open an alert.
        SwingUtilities.invokeLater(() -> {
            List selectedMethods;
            this.graphData = callGraph;
            // Example: if focusedMethodId 42 is among the graph's method nodes, the selection
            // holds that one node; if not, the selection is empty and an alert is shown when the
            // method's class is marked filtered.
            if (this.focusedMethodId != 0L) {
                MethodNode methodNode = (MethodNode)this.graphData.getMethodNodes().get(this.focusedMethodId);
                if (methodNode != null) {
                    selectedMethods = Collections.singletonList(methodNode);
                } else {
                    selectedMethods = Collections.emptyList();
                    MethodInfo treeItemData = ((ProfilerSession)this.getSession()).getProfilingData().getMethodInfo(this.focusedMethodId);
                    if (treeItemData != null && treeItemData.getClassInfo() != null && treeItemData.getClassInfo().isFiltered()) {
                        GuiUtil.showAlert(((ProfilerSession)this.getSession()).getWindow(), CpuMessages.getString("selected.method.filtered.in.graph.alert"), CpuMessages.getString("selected.method.filtered.in.graph.message"), 1);
                    }
                }
            } else {
                selectedMethods = Collections.emptyList();
            }
            // prepareDisplay runs before refreshGraph, which then starts the background build.
            this.prepareDisplay();
            this.refreshGraph(selectedMethods, this.analysisMode, this.nodeFilter, this.threadStatus, this.filters, this.graphOptions, this.filterName);
        });
    }

    /**
     * Reacts only to the graph options' own settings key; while recording, the options are copied
     * into the panel with a relayout, and in every case the panel's toggle model is set from the
     * data-visible flag.
     */
    @Override
    public synchronized void onChanged(SettingsChangeEvent event) {
        super.onChanged(event);
        GraphViewOptions options = this.getOptions();
        if (options != null && event.getKey().equals(options.getSettingsKey())) {
            if (((ProfilerSession)this.getSession()).getRecordingController().isRecording()) {
                this.syncOptions(true);
            }
            this.graphPanel.canZoomIn().getButtonModel().setSelected(options.isDataVisible());
        }
    }

    /**
     * Clearing data empties the navigation history, clears the panel and disables stopAction;
     * recordAction keeps its current state.
     */
    @Override
    public void onDataCleared() {
        super.onDataCleared();
        this.navigator.clear();
        this.resetGraph();
        this.stopAction.setEnabled(false);
    }

    /**
     * The configuration dialog exists only after the first startCalculation, hence the null check.
     */
    @Override
    public void onClose() {
        if (this.configDialog != null) {
            this.configDialog.closeDialog();
        }
        this.navigator.clear();
        super.onClose();
    }

    public void resetGraph() {
        this.graphPanel.clearGraph();
    }

    /**
     * The record notice is shown and generation is disabled only when CPU recording is inactive,
     * there is no CPU data and the recording filter is off; if any one of these holds, recording
     * is enabled instead.
     */
    @Override
    public void onSessionStarted() {
        super.onSessionStarted();
        ProfilerSession istart = (ProfilerSession)this.getSession();
        if (!istart.getSessionConf().isCpuRecordingActive() && !istart.getRecordingController().hasCpuData() && !this.getRecordingFilter().isRecordingEnabled()) {
            this.setState(RECORD_NOTICE_KEY);
            this.recordAction.setEnabled(false);
        } else {
            this.enableRecording();
        }
    }

    private void enableRecording() {
        this.setState("enabled");
        this.recordAction.setEnabled(true);
    }

    /**
     * A calculation still running in a visible configuration dialog is aborted once the session
     * stops.
     */
    @Override
    public void onSessionStopped() {
        super.onSessionStopped();
        this.recordAction.setEnabled(false);
        if (this.configDialog != null && this.configDialog.isVisible()) {
            this.configDialog.abortCalculation();
        }
    }

    @Override
    public SettingsSupport.ViewDataSource<CallGraphSettingsPanel> createSettingsFactory() {
        return () -> new CallGraphSettingsPanel((ProfilerSession)this.getSession());
    }

    /**
     * The dialog is created once and reused; if the user does not cancel, its graph, selected
     * methods and settings replace the current graph and the navigation history is cleared. It
     * returns true whether or not the user canceled.
     */
    @Override
    public boolean startCalculation() {
        if (this.configDialog == null) {
            this.configDialog = new CallGraphConfigDialog(this);
        }
        this.configDialog.showDialog((Window)this.getParentWindow());
        if (!this.configDialog.isCanceled()) {
            this.navigator.clear();
            this.graphData = this.configDialog.getGraph();
            List list = this.configDialog.getMethodSelection().getSelectedMethods();
            GraphRequestSettings selectedMethodFilter = this.configDialog.getSettings();
            this.refreshGraph(list, selectedMethodFilter.getAggregationLevel(), selectedMethodFilter.getSelectedObject(), selectedMethodFilter.getThreadScope(), selectedMethodFilter.getGroups(), selectedMethodFilter.getRemovalPlan(), selectedMethodFilter.getFilterName());
        }
        return true;
    }

    /**
     * Shows the wait card, stops frame updates and builds a tracking request from the threads,
     * grouping, scope, groups, removal plan path and probe context. It stores every parameter for
     * showGraph and then submits the request with showGraph as the callback. graphOptions must be
     * non-null because its path is read, and a null probe request gives an empty filter name.
     */
    public void loadGraph(long methodId, Object target, Set<ThreadRecord> concreteSelection, AggregationLevel am, CallTreeScope ts, List<ObjectLocation> ptGroups, RemovalPlan graphOptions, ProbeRequest filterRequestNode) {
        this.setWaiting();
        this.getFrame().stopUpdates();
        TrackingRequest trackingRequest = new TrackingRequest(concreteSelection, am, ts, ptGroups);
        trackingRequest.setPath(graphOptions.getPath());
        trackingRequest.setContext(filterRequestNode);
        this.focusedMethodId = methodId;
        this.nodeFilter = target;
        this.threadStatus = ts;
        this.analysisMode = am;
        this.filters = ptGroups;
        this.graphOptions = graphOptions;
        this.filterName = filterRequestNode == null ? "" : filterRequestNode.getName();
        this.requestGraph(trackingRequest, target, concreteSelection, graphOptions, this::showGraph, null);
    }

    /**
     * Submits an independent CPU tree request through the recording controller's dispatcher; when
     * the result arrives, its root key is built into a CallGraph and passed to the listener.
     * Errors go to exceptionListener, for which loadGraph passes null.
     */
    public void requestGraph(TrackingRequest trackingRequest, Object target, Set<ThreadRecord> concreteSelection, RemovalPlan graphOptions, GraphListener graphListener, Consumer<CallTreeError> exceptionListener) {
        ((ProfilerSession)this.getSession()).getRecordingController().getRequestDispatcher().submit(CommandType.INDEPENDENT_CPU_TREE, trackingRequest, null, AllocationSetData.class, result -> graphListener.graphAvailable(this.buildGraphData(result.getRootKey(), target, concreteSelection, graphOptions, trackingRequest)), exceptionListener, null);
    }

    /**
     * Clears any selection first; a METHOD analysis only selects the method in the panel, while
     * other types open the matching drill-down view on a root node for that method.
     */
    public void show(ShowAnalysisCommand command) {
        this.unselectAll();
        AnalysisType analysisType = command.getAnalysisType();
        if (analysisType == AnalysisType.METHOD) {
            this.graphPanel.selectMethod(command.getMethodDescriptor().getId());
        } else {
            AbstractAnalysisAction view2 = this.getAnalysisView(analysisType);
            view2.show(this.createNodeView(this.createRootNode(command.getMethodDescriptor().getId()), view2.getActionContext()), false);
        }
    }

    /**
     * Only BACKTRACES and CUMULATED_OUTGOING have views; any other type throws
     * IllegalArgumentException with the type's name.
     */
    private AbstractAnalysisAction getAnalysisView(AnalysisType analysisType) {
        switch (analysisType) {
            case BACKTRACES: {
                return this.backtracesView;
            }
            case CUMULATED_OUTGOING: {
                return this.cumulatedView;
            }
        }
        throw new IllegalArgumentException(analysisType.name());
    }

    /**
     * The first build flag is true when the request's thread scope is restricted, and
     * instrumentation mode comes from the session's call tree mode.
     */
    private CallGraph buildGraphData(CallTreeNode2 root, Object target, Set<ThreadRecord> concreteSelection, RemovalPlan graphOptions, TrackingRequest request) {
        ProfilingData profilingData = ((ProfilerSession)this.getSession()).getProfilingData();
        boolean instrumentation = ((ProfilerSession)this.getSession()).getSessionSettings().getCallTreeMode() == CallTreeMode.INSTRUMENTATION;
        CallGraph callGraph = GraphBuilderKt.build(!request.getThreadScope().isUnrestricted(), false, profilingData, instrumentation, concreteSelection, graphOptions, request, root);
        ProbeRequest filterRequestNode = request.getContext();
        // The integration configuration repeats the request in integration types, with an empty
        // filter name when the request has no probe context.
        GraphConfiguration.CpuConfiguration configuration = new GraphConfiguration.CpuConfiguration(instrumentation, CommandMapper.convert(request.getThreadScope()), TargetMapper.convert(target), CommandMapper.convert(request.getThreads(), profilingData), filterRequestNode == null ? "" : filterRequestNode.getName(), CommandMapper.convert(request.getGroups(), profilingData));
        // only method-level graphs are handed over to the integration
        ((ProfilerSession)this.getSession()).updateIntegration(configuration, request.getAggregationLevel() == AggregationLevel.METHOD ? callGraph : null);
        return callGraph;
    }

    /**
     * Both actions stay disabled until refreshGraph enables them again after the graph is shown.
     */
    private void setWaiting() {
        this.showCard(WAIT_KEY);
        this.recordAction.setEnabled(false);
        this.stopAction.setEnabled(false);
    }

    /**
     * The dialog is created once, and its thread scope supplier reads the panel's settings at each
     * call. It is refreshed with the current graph and the shown nodes, and its chosen methods are
     * selected only when it is confirmed.
     */
    public void addNodes() {
        if (this.addNodesDialog == null) {
            this.addNodesDialog = new AddNodesDialog((ProfilerSession)this.getSession(), CpuMessages.getString("add.nodes.to.graph.title"), () -> this.graphPanel.getCallTreeSettings().getThreadScope());
        }
        this.addNodesDialog.setData(this.graphData, this.graphPanel.getGraphNodes());
        this.addNodesDialog.display(true);
        if (!this.addNodesDialog.isCanceled()) {
            this.selectMethods(this.addNodesDialog.getSelectedMethods());
        }
    }

    /**
     * The calculate panel's button runs recordAction.
     */
    @Override
    protected CalculateTextProvider createCalculatePanel() {
        return new LabeledButtonPanel<>(this, this.recordAction, CpuMessages.getString("press.calculate.graph.prefix"), CpuMessages.getString("press.calculate.graph.suffix"));
    }

    /**
     * Both analysis actions get this view as host; the navigator created here is used by
     * onDataCleared, onClose and startCalculation, so those must not run before createActions.
     */
    @Override
    protected void createActions() {
        super.createActions();
        this.recordAction = new GenerateGraphAction(this);
        this.stopAction = new AddNodesToGraphAction(this);
        this.backtracesView = new BacktracesToMethodAction();
        this.backtracesView.setHost(this);
        this.cumulatedView = new CumulatedOutgoingAction();
        this.cumulatedView.setHost(this);
        this.navigator = new ActionMenu(this);
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);
        menu.add(this.getRecordingFilter(), MenuBuilder.GENERAL);
        menu.addSeparator(MenuBuilder.GENERAL);
        menu.add(this.recordAction, MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.stopAction, MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
    }

    @Override
    protected void addToolbarItems(ToolbarBuilder toolbar) {
        super.addToolbarItems(toolbar);
        toolbar.add(this.getRecordingFilter(), ToolbarBuilder.GENERAL);
        toolbar.addSeparator(ToolbarBuilder.GENERAL);
        toolbar.add(this.recordAction, ToolbarBuilder.VIEW_SPECIFIC);
        toolbar.add(this.stopAction, ToolbarBuilder.VIEW_SPECIFIC);
    }

    public RecordingToggleAction getRecordingFilter() {
        return this.getFrame().getRecordingFilter();
    }

    /**
     * Generation is enabled only while connected and recording.
     */
    @Override
    public void setConnected(boolean connected) {
        super.setConnected(connected);
        this.recordAction.setEnabled(connected && ((ProfilerSession)this.getSession()).getRecordingController().isRecording());
    }

    /**
     * A "record" event whose new value is true enables recording; every other event, including
     * "record" with false, goes to the superclass.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("record") && ((Boolean)evt.getNewValue()).booleanValue()) {
            this.enableRecording();
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public NavigationHistory getNavigationHistory(MouseEvent event) {
        return this.graphPanel.getNavigationHistory();
    }

    /**
     * The record notice panel's button uses the recording filter action, not recordAction.
     */
    @Override
    protected void createComponents() {
        super.createComponents();
        this.recordButton = new LabeledButtonPanel<>(this, this.getRecordingFilter(), FrontendMessages.getString("press.button.prefix"), FrontendMessages.getString("press.record.cpu.suffix"));
        this.waitPanel = new WaitPanel<>(this, CpuMessages.getString("preparing.call.graph"));
        this.graphPanel = new CallGraphView2(this);
    }

    /**
     * Each component is registered under its card key so that showCard and setState can switch to
     * it.
     */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        this.addCard((JComponent)this.recordButton, RECORD_NOTICE_KEY);
        this.addCard(this.waitPanel, WAIT_KEY);
        this.addCard(this.graphPanel, GRAPH_KEY);
        this.finishLayout();
    }

    /**
     * Registering on the recording filter is what brings "record" events to propertyChange.
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        this.getRecordingFilter().addPropertyChangeListener(this);
    }

    /**
     * The session name stored here later becomes the title of the CallGraphNode items that
     * createNodeView builds.
     */
    private void refreshGraph(List<MethodNode<MethodInfo>> selectedMethods, AggregationLevel am, Object target, CallTreeScope scope, List<ObjectLocation> ptGroups, RemovalPlan graphOptions, String filterName) {
        this.sessionName = ((ProfilerSession)this.getSession()).getSessionInfo().getName();
        this.setWaiting();
        // the graph is built on a background thread, the result is shown on the event dispatch thread
        new Thread(() -> {
            // syncOptions(false) copies changed options into the panel without a relayout.
            this.graphPanel.setGraph(this.graphData, am, target, scope, ptGroups, graphOptions, filterName);
            this.syncOptions(false);
            // Selection, action enabling and the card switch run on the event thread after the
            // panel holds the new graph, so the selected ids refer to its nodes.
            SwingUtils.runLater(() -> {
                this.selectMethods(selectedMethods);
                this.stopAction.setEnabled(true);
                this.recordAction.setEnabled(true);
                this.showCard(GRAPH_KEY);
            });
        }).start();
    }

    /**
     * Collects the ids of the method descriptors into a primitive long set; duplicates collapse,
     * and an empty list gives an empty selection.
     */
    private void selectMethods(List<MethodNode<MethodInfo>> selectedMethods) {
        LongSet selection = new LongHashSet();
        for (MethodNode methodNode : selectedMethods) {
            selection.add(((MethodInfo)methodNode.getMethodDescriptor()).getId());
        }
        this.graphPanel.selectMethods(selection);
    }

    /**
     * Maps node scope ALL to complete and time mode CUMULATED to cumulated, and uses a threshold
     * of 0.0 when none is set. All six values are written to the panel only if at least one
     * differs from it, and relayout runs only when reset is true. Example: with no threshold and a
     * panel already at 0.0, the threshold alone causes no update.
     */
    private void syncOptions(boolean reset) {
        GraphViewOptions data = this.getOptions();
        boolean complete = data.getNodeScope() == NodeScope.ALL;
        boolean cumulated = data.getTimeMode() == TimeMode.CUMULATED;
        float threshold = data.hasThreshold() ? data.getThreshold() : 0.0f;
        boolean uniqueNodes = data.isUniqueNodes();
        boolean showPackageAsNodes = data.isShowPackages();
        TimeDisplay timeUnit = data.getTimeDisplay();
        boolean hasChanges = complete != this.graphPanel.isComplete() || cumulated != this.graphPanel.isCumulated() || threshold != this.graphPanel.getThreshold() || uniqueNodes != this.graphPanel.isUniqueNodes() || showPackageAsNodes != this.graphPanel.isShowPackages() || timeUnit != this.graphPanel.getTimeDisplay();
        if (hasChanges) {
            this.graphPanel.setComplete(complete);
            this.graphPanel.setCumulated(cumulated);
            this.graphPanel.setThreshold(threshold);
            this.graphPanel.setUniqueNodes(uniqueNodes);
            this.graphPanel.setShowPackages(showPackageAsNodes);
            this.graphPanel.setTimeDisplay(timeUnit);
            if (reset) {
                this.graphPanel.relayout(true);
            }
        }
    }

    private GraphViewOptions getOptions() {
        return this.getViewSettings().getGraphOptions();
    }

    /**
     * Runs the panel's graph action through this view's performAction.
     */
    public void runGraphAction() {
        this.performAction((Action)this.graphPanel.getGraphAction());
    }

    /**
     * Accepts every recorded state except unavailable.
     */
    @Override
    public boolean accepts(RecordingStates.RecordedState state) {
        return !state.isUnavailable();
    }

    /**
     * Call tree controls that do not apply to the graph return null here and below, and
     * refreshTree does nothing.
     */
    @Override
    public RootAction getRootAction() {
        return null;
    }

    @Override
    public ResetRootAction getResetRootAction() {
        return null;
    }

    @Override
    public HotSpotTypeAction getHotSpotType() {
        return null;
    }

    @Override
    public void refreshTree() {
    }

    @Override
    public RemovalDisplayAction getRemovalDisplay() {
        return null;
    }

    /**
     * Tracking is reported as always on.
     */
    @Override
    public boolean isTracking() {
        return true;
    }

    @Override
    public List<ObjectLocation> getNodes() {
        return null;
    }

    @Override
    public ViewFilterPanel<?> getSettings() {
        return null;
    }

    /**
     * Reads the removal plan of the current graph, so a graph must already be set.
     */
    @Override
    public RemovalPlan getRemovedNodes() {
        return this.graphData.getRemovalPlan();
    }

    /**
     * Builds a drill-down item rooted at the panel's focused method and then turns off the panel's
     * popup.
     */
    @Override
    public TreeNodeItem buildView(DefaultMutableTreeNode treeNode, List<ObjectLocation> selectedGroups, ActionContext parentNode) {
        TreeNodeItem data = this.createNodeView(this.createRootNode(this.graphPanel.getFocusedMethod().getId()), parentNode);
        this.graphPanel.setPopupActive(false);
        return data;
    }

    /**
     * Takes grouping, scope and target from the panel's current settings and threads and root key
     * from the current graph. The probe context falls back to ProbeRequest.NONE, and the session
     * name becomes the node title.
     */
    private TreeNodeItem createNodeView(CallTreeNode rootNode, ActionContext parentNode) {
        CallTreeSettings _filterConfig = this.graphPanel.getCallTreeSettings();
        ProbeRequest req = this.defaultFilter((TrackingRequest)this.graphData.getRequest());
        return new CallGraphNode(rootNode, parentNode, Collections.emptyList(), _filterConfig.getAggregationLevel(), this.graphData.getThreads(), _filterConfig.getThreadScope(), _filterConfig.getSelectedObject(), this, this.getFrame().getTrackingSet(), this, req, req.getName(), this.dataFilter(req), this.graphData.getRootKey(), this.sessionName, this.getRecordingFilter());
    }

    /**
     * Never returns null; a missing context becomes ProbeRequest.NONE.
     */
    private ProbeRequest defaultFilter(TrackingRequest req) {
        ProbeRequest f = req.getContext();
        return f != null ? f : ProbeRequest.NONE;
    }

    /**
     * Returns the request's filter options when they are a DataFilter, and a new DataFilter
     * otherwise, including when they are null.
     */
    private DataFilter dataFilter(ProbeRequest req) {
        FilterOptions filter = req.getFilterOptions();
        if (filter instanceof DataFilter) {
            return (DataFilter)filter;
        }
        return new DataFilter();
    }

    /**
     * Wraps a CallTreeNode2 built from the method id and (short)0 in a CallTreeNodeText with a
     * null second argument.
     */
    private CallTreeNode createRootNode(long methodId) {
        return new CallTreeNodeText(new CallTreeNode2(methodId, (short)0), null);
    }

    /**
     * Appends the two analysis actions to the caller's list, which must therefore be modifiable.
     */
    @Override
    public void setNodes(List<AbstractAnalysisAction> nodes) {
        nodes.add(this.backtracesView);
        nodes.add(this.cumulatedView);
    }

    @Override
    public ActionMenu getActionMenu() {
        return this.navigator;
    }

    /**
     * Both the parent group and the tree model are the CpuView frame.
     */
    @Override
    public ViewGroup getParentGroup() {
        return this.getFrame();
    }

    @Override
    public ViewTreeModel getTreeModel() {
        return this.getFrame();
    }

    /**
     * Receives the graph built by requestGraph; loadGraph passes showGraph as the listener.
     */
    public static interface GraphListener {
        public void graphAvailable(CallGraph graph);
    }
}
