/*
 * Card-based call graph view for a CPU session that switches between a record notice card, a wait
 * card and the graph card (a ProbeContext). A graph reaches runGraphTask by one of three routes:
 * showGraph asks the CPU controller for a call tree, showCpuGraph receives a graph from an
 * integration command, and showConfigDialog takes one from the wizard. runGraphTask loads the
 * graph on a background thread and then shows it on the event thread. Fields such as dataType,
 * rootObject, threadStatus, filterList, graphMode, filterText and methodId keep the last request
 * so updateGraphData can replay it. buildNode and showAnalysis turn a method into
 * CallGraphNodeView analyses.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.actions.ActionContainer;
import com.welneria.framework.gui.actions.ActionLayout;
import com.welneria.framework.gui.undo.UndoControl;
import com.welneria.framework.util.ParameterValue;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.settings.GraphSettings;
import com.zendeno.backend.settings.graph.MethodScope;
import com.zendeno.backend.settings.graph.TimeMode;
import com.zendeno.backend.settings.graph.TimeScale;
import com.zendeno.core.config.SessionClosedException;
import com.zendeno.core.comm.data.CallTreeResult;
import com.zendeno.core.comm.data.FilterSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.CallTreeRequest;
import com.zendeno.core.comm.request.CpuRecordingMode;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.core.util.collections.maps.LongKeyMap;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.display.base.SessionView;
import com.zendeno.frontend.display.base.ViewFilterPanel;
import com.zendeno.frontend.display.base.cards.CardView;
import com.zendeno.frontend.display.base.cards.NoticePanel;
import com.zendeno.frontend.display.base.cards.PressButtonPanel;
import com.zendeno.frontend.display.base.cards.WaitPanel;
import com.zendeno.frontend.display.base.threads.ThreadNames;
import com.zendeno.frontend.display.base.threads.ThreadSelection;
import com.zendeno.frontend.integration.commands.convert.CommandConverter;
import com.zendeno.frontend.monitor.settings.CallGraphSettings;
import com.zendeno.frontend.monitor.settings.SettingsPanel;
import com.zendeno.frontend.views.AnalysisPage;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.NavigablePage;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.backtrace.view.NodeBuilder;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.actions3.AnalysisView;
import com.zendeno.frontend.actions3.AnalyzeMenuAction;
import com.zendeno.frontend.actions3.BacktraceToMethodAction;
import com.zendeno.frontend.actions3.CalculateOutgoingCallsAction;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.common.calltree.CallTreeNode;
import com.zendeno.frontend.tree.action.RemoveSubTreeAction;
import com.zendeno.frontend.tree.action.ResetRootAction;
import com.zendeno.frontend.tree.action.RestoreRemovedSubTreesAction;
import com.zendeno.frontend.tree.action.SetAsRootAction;
import com.zendeno.frontend.views.common.calltree.removal.RemovedNodes;
import com.zendeno.frontend.views.common.tree.MethodTreeNode;
import com.zendeno.frontend.nodeinfo.NodeInfoPanel;
import com.zendeno.frontend.views.cpu.actions.RecordCpuAction;
import com.zendeno.frontend.j.b.c.actions.AddNodesToGraphAction;
import com.zendeno.frontend.j.b.c.actions.GenerateGraphAction;
import com.zendeno.integrations.commands.AnalysisType;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.ShowAnalysisCommand;
import com.zendeno.integrations.data.MethodNode;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class MethodGraphView extends CardView<MainWindow> implements CallTreeContext, NodeBuilder, AnalysisPage, NavigablePage {

    /**
     * Card keys used with addCard in addComponents and with showCard or setViewState.
     */
    private static final String RECORD_NOTICE = "recordNotice";
    private static final String WAIT = "wait";
    private static final String GRAPH = "graph";

    private PressButtonPanel recordButton;
    private WaitPanel waitPanel;
    /**
     * Graph component created in createComponents; it supplies the navigation history, node info
     * and selection, and receives the settings.
     */
    private ProbeContext graphView;
    private CallGraphSettings dataPanel;
    private CallGraphWizard configDialog;
    private AddNodesDialog addNodesDialog;
    /**
     * Graph most recently handed to runGraphTask; the add-nodes dialog, the analysis views and
     * getRemovedNodes read it. It is null until the first graph arrives.
     */
    private FilteredMethodGraph graphData;
    /**
     * Session name captured at each graph load and used as the label of the analysis views.
     */
    private String nodeLabel;
    private GenerateGraphAction nodeView;
    private AddNodesToGraphAction recordAction;
    private RemovedNodes graphMode;
    /**
     * dataType, threadStatus, filterText, rootObject, filterList and graphMode store the last
     * request so updateGraphData can pass it to runGraphTask.
     */
    private AggregationLevel dataType;
    private ThreadStatus2 threadStatus;
    private String filterText;
    private AnalyzeMenuAction stateControl;
    private Object rootObject;
    /**
     * Id of the method to select after the next load; 0 means no selection. Only showGraph sets
     * it.
     */
    private long methodId;
    private List<FrameLocation> filterList;
    private BacktraceToMethodAction backtracesAnalysis;
    private CalculateOutgoingCallsAction outgoingAnalysis;

    public MethodGraphView(AnalysisViewHolder view) {
        super(view);
        // Marks this view as the call graph, then registers it as a listener of the CPU
        // controller.
        setViewType(ViewType.CALL_GRAPH);
        ((MainWindow) getOwner()).getCpuController().addListener(this);
    }

    public AnalysisViewHolder getViewHolder() {
        return (AnalysisViewHolder) super.getSessionView();
    }

    /**
     * The recording state is stored in the graph settings' show-tooltips flag, and isRecording
     * reads that same flag back.
     */
    public void setRecordingState(boolean recordingActive) {
        getSettings().setShowTooltips(recordingActive);
    }

    public boolean isRecording() {
        return getSettings().isShowTooltips();
    }

    public AddNodesToGraphAction getRecordAction() {
        return recordAction;
    }

    @Override
    protected NoticePanel createRecordButtonModel() {
        // Notice card whose button triggers nodeView, the generate-graph action.
        return new PressButtonPanel<>(this, nodeView,
                FrontendMessages.getMessage("press.calculate.graph.prefix"),
                FrontendMessages.getMessage("press.calculate.graph.suffix"));
    }

    public GenerateGraphAction getNodeView() {
        return nodeView;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Both analysis actions take this view as their source; setNodes hands them out and
        // analysisFor picks one of them by analysis type.
        nodeView = new GenerateGraphAction(this);
        recordAction = new AddNodesToGraphAction(this);
        backtracesAnalysis = new BacktraceToMethodAction();
        backtracesAnalysis.setSource(this);
        outgoingAnalysis = new CalculateOutgoingCallsAction();
        outgoingAnalysis.setSource(this);
        stateControl = new AnalyzeMenuAction(this);
    }

    @Override
    protected void addToolBar(ActionContainer toolBar) {
        super.addToolBar(toolBar);
        // The recording control from the view holder goes in the primary section, followed by the
        // generate and add-nodes actions; configureLayout repeats the same order.
        toolBar.add(getSessionSettings(), ActionContainer.PRIMARY);
        toolBar.addSeparator(ActionContainer.PRIMARY);
        toolBar.add(nodeView, ActionContainer.SECONDARY);
        toolBar.add(recordAction, ActionContainer.SECONDARY);
        toolBar.addSeparator(ActionContainer.SECONDARY);
    }

    @Override
    protected void configureLayout(ActionLayout layoutConfiguration) {
        super.configureLayout(layoutConfiguration);
        layoutConfiguration.add(getSessionSettings(), ActionLayout.PRIMARY);
        layoutConfiguration.addSeparator(ActionLayout.PRIMARY);
        layoutConfiguration.add(nodeView, ActionLayout.SECONDARY);
        layoutConfiguration.add(recordAction, ActionLayout.SECONDARY);
    }

    public RecordCpuAction getSessionSettings() {
        return getViewHolder().getRecordCpuAction();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // getDataPanel creates the settings panel on first use, and only once a session is
        // available.
        setSettingsPanel(getDataPanel());
    }

    @Override
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        // Generating a graph stays disabled while CPU recording is off, even when the view itself
        // is enabled.
        nodeView.setEnabled(enabled && ((MainWindow) getOwner()).getCpuController().isRecording());
    }

    @Override
    public boolean isAvailableFor(String pageId) {
        // Available only for the "threads" page, and only while this view is showing.
        return pageId.equals("threads") && isShowing();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A "record" event whose new value is true enables the view directly; every other event,
        // including "record" changing to false, goes to the superclass. The cast requires "record"
        // events to carry a Boolean.
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            enableRecording();
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public UndoControl getNavigationHistory(MouseEvent event) {
        // The mouse event is not used; the graph component's history is returned in every case.
        return graphView.getNavigationHistory();
    }

    /**
     * Entry point for a graph built elsewhere. It resets the stored request to method level and
     * all threads with no filter, removals or filter text, and takes the thread status from the
     * command. methodId is not cleared, so a method chosen by an earlier showGraph is selected
     * again.
     */
    public void showCpuGraph(FilteredMethodGraph graph, DataRequestCommand.CpuGraphRequestCommand request) {
        dataType = AggregationLevel.METHOD;
        rootObject = ThreadSelection.ALL_THREADS;
        threadStatus = CommandConverter.toThreadStatusInfo(request.getThreadStatus());
        filterList = null;
        graphMode = null;
        filterText = null;
        updateGraphData(graph);
    }

    private void updateGraphData(FilteredMethodGraph graph) {
        // Runs entirely on the event thread because it may open a dialog; graphData is assigned
        // there so runGraphTask reads the new graph.
        SwingUtilities.invokeLater(() -> {
            graphData = graph;
            List<MethodNode<FrameRef>> selection;
            // When a method was requested, its node is selected if the new graph contains it.
            // Otherwise nothing is selected, and a dialog appears if the method's class is marked
            // filtered. Example: if method 42 is missing from the node map and its class is
            // filtered, the selection is empty and the dialog is shown.
            if (methodId != 0) {
                MethodNode node = (MethodNode) graphData.getNodeMap().get(methodId);
                if (node != null) {
                    selection = Collections.singletonList(node);
                } else {
                    selection = Collections.emptyList();
                    FrameRef desc = ((MainWindow) getOwner()).getMethodRegistry().getMethod(methodId);
                    if (desc != null && desc.getClassDescriptor() != null && desc.getClassDescriptor().isFiltered()) {
                        DialogUtil.showMessage(((MainWindow) getOwner()).getFrame(),
                                FrontendMessages.getMessage("selected.method.filtered.in.graph.alert"),
                                FrontendMessages.getMessage("selected.method.filtered.in.graph.message"),
                                1);
                    }
                }
            } else {
                selection = Collections.emptyList();
            }
            resetViewState();
            runGraphTask(selection, dataType, rootObject, threadStatus, filterList, graphMode, filterText);
        });
    }

    @Override
    public synchronized void onSessionChanged(UpdateEvent updateEvent) {
        super.onSessionChanged(updateEvent);
        GraphSettings settings = getSettings();
        if (settings != null && updateEvent.getKey().equals(settings.getSettingsKey())) {
            if (((MainWindow) getOwner()).getCpuController().isRecording()) {
                syncSettings(true);
            }
            graphView.getSignatureTooltipsAction().getButtonModel().setSelected(settings.isShowTooltips());
        }
    }

    @Override
    public void onHidden() {
        // Hiding clears the analysis state and the graph and disables add-nodes; runGraphTask
        // enables it again after the next load.
        super.onHidden();
        stateControl.reset();
        resetGraph();
        recordAction.setEnabled(false);
    }

    @Override
    public void onDispose() {
        // The wizard and the settings panel are both created lazily, so either one may still be
        // null here.
        if (configDialog != null) {
            configDialog.disposeWizard();
        }
        if (dataPanel != null) {
            dataPanel.release();
        }
        stateControl.reset();
        super.onDispose();
    }

    public void resetGraph() {
        graphView.clear();
    }

    @Override
    public void onShow() {
        super.onShow();
        MainWindow window = (MainWindow) getOwner();
        // Enables the view if CPU recording starts with the session, if the controller already has
        // data, or if the recording action reports recorded data; otherwise it shows the record
        // notice with generation disabled.
        if (window.getSessionConf().isRecordCpuOnStart() || window.getCpuController().hasData() || getSessionSettings().hasRecordedData()) {
            enableRecording();
        } else {
            setViewState(RECORD_NOTICE);
            nodeView.setEnabled(false);
        }
    }

    private void enableRecording() {
        setViewState("enabled");
        nodeView.setEnabled(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching disables graph generation and closes the wizard if it is visible.
        nodeView.setEnabled(false);
        if (configDialog != null && configDialog.isVisible()) {
            configDialog.closeWizard();
        }
    }

    @Override
    public SettingsPanel getDataPanel() {
        // Created on the first call made while a session is available and reused after that;
        // before then the method returns null.
        if (dataPanel == null && isSessionAvailable()) {
            dataPanel = new CallGraphSettings((MainWindow) getOwner());
        }
        return dataPanel;
    }

    @Override
    public boolean showConfigDialog() {
        // The wizard is built once and reused on later calls.
        if (configDialog == null) {
            configDialog = new CallGraphWizard(this);
        }
        configDialog.open((Window) getDialogParent());
        // If the wizard was not canceled, its graph, selected methods and settings go straight to
        // runGraphTask without updating the stored request fields; the method returns true either
        // way.
        if (!configDialog.isCanceled()) {
            stateControl.reset();
            graphData = configDialog.getGraphData();
            List<MethodNode<FrameRef>> selection = configDialog.getMethodPage().getSelectedMethods();
            WrappedRunnable calculate = configDialog.getGraphSettings();
            runGraphTask(selection, calculate.getAggregationLevel(),
                    calculate.getThreadSelection(), calculate.getThreadStatus(), calculate.getCallTreeKeys(),
                    calculate.getRemovedNodes(), calculate.getFilterText());
        }
        return true;
    }

    /**
     * Shows the wait card and disables the actions before building a CallTreeRequest from the
     * arguments. It stores the arguments so updateGraphData can replay them when the listener
     * fires. graphMode must be non-null because its removals are read; a null resolver gives an
     * empty filter text.
     */
    public void showGraph(long selectedMethodId, Object rootObject, Set<Long> ids, AggregationLevel dataType,
                          ThreadStatus2 threadStatus, List<FrameLocation> filter,
                          RemovedNodes graphMode, ModeResolver resolver) {
        prepareLoading();
        getViewHolder().showView();
        CallTreeRequest request = new CallTreeRequest(ids, dataType, threadStatus, filter);
        request.setRemovals(graphMode.getRemovals());
        request.setModeResolver(resolver);
        methodId = selectedMethodId;
        this.rootObject = rootObject;
        this.threadStatus = threadStatus;
        this.dataType = dataType;
        this.filterList = filter;
        this.graphMode = graphMode;
        filterText = resolver == null ? "" : resolver.getText();
        try {
            // If the session is closed, the exception is dropped and the method ends; the wait
            // card set by prepareLoading is not replaced here.
            requestGraph(request, rootObject, ids, graphMode, this::updateGraphData);
        } catch (SessionClosedException e) {
            // ignore
        }
    }

    public void requestGraph(CallTreeRequest request, Object rootObject, Set<Long> ids, RemovedNodes graphMode, GraphReadyListener listener) throws SessionClosedException {
        ((MainWindow) getOwner()).getCpuController().requestCallTree(request, response -> {
            if (response.getResult() instanceof CallTreeResult) {
                listener.graphAvailable(createGraphData(((CallTreeResult) response.getResult()).getCallTree(), rootObject, ids, graphMode, request));
            }
        });
    }

    public void showAnalysis(ShowAnalysisCommand showAnalysisCommand) {
        // A METHOD analysis only selects the method in the graph. BACKTRACES and
        // CUMULATED_OUTGOING run the matching action on a view built for the method, and any other
        // type makes analysisFor throw IllegalArgumentException.
        activateView();
        AnalysisType analysisType = showAnalysisCommand.getAnalysisType();
        if (analysisType == AnalysisType.METHOD) {
            graphView.selectMethod(showAnalysisCommand.getMethodDescriptor().getId());
        } else {
            NodeModel analysis = analysisFor(analysisType);
            analysis.execute(createAnalysisView(createDescriptor(showAnalysisCommand.getMethodDescriptor().getId()), analysis.createFilter()), false);
        }
    }

    private NodeModel analysisFor(AnalysisType analysisType) {
        switch (analysisType) {
            case BACKTRACES:
                return backtracesAnalysis;
            case CUMULATED_OUTGOING:
                return outgoingAnalysis;
            default:
                throw new IllegalArgumentException(analysisType.name());
        }
    }

    /**
     * Builds the graph from the returned tree, the method registry and the recording mode; the
     * first flag is true when the request does not cover all thread states. It then publishes a
     * CpuConfiguration describing the request to the main window, attaching the graph only at
     * METHOD aggregation and null otherwise.
     */
    private FilteredMethodGraph createGraphData(CallTreeNode2 tree, Object k, Set<Long> ids, RemovedNodes graphMode, CallTreeRequest request) {
        LongKeyMap<FrameRef> methodTable = ((MainWindow) getOwner()).getMethodRegistry().getMethodMap();
        final boolean instrumented = ((MainWindow) getOwner()).getCpuController().getRecordingMode() == CpuRecordingMode.INSTRUMENTATION;
        FilteredMethodGraph graphData = MethodGraphBuilder.buildGraph(!request.getThreadStatus().isAllStates(), false,
                methodTable, instrumented, ids, graphMode, request, tree);
        ModeResolver resolver = request.getModeResolver();
        GraphConfiguration.CpuConfiguration configuration =
                new GraphConfiguration.CpuConfiguration(instrumented, CommandConverter.toThreadStatus(request.getThreadStatus()),
                        ThreadNames.getDisplayName(k),
                        CommandConverter.toMethodDescriptors(request.getMethodIds(), methodTable), resolver == null ? "" : resolver.getText(),
                        CommandConverter.toRemovalEntries(request.getCallTreeKeys(), methodTable));
        ((MainWindow) getOwner()).setGraphConfiguration(configuration, request.getAggregationLevel() == AggregationLevel.METHOD ? graphData : null);
        return graphData;
    }

    /**
     * Shows the wait card and disables both actions; runGraphTask enables them again when loading
     * finishes.
     */
    private void prepareLoading() {
        showCard(WAIT);
        nodeView.setEnabled(false);
        recordAction.setEnabled(false);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        recordButton = new PressButtonPanel<>(this, getSessionSettings(),
                FrontendMessages.getMessage("press.button.prefix"),
                FrontendMessages.getMessage("press.record.cpu.suffix"));
        waitPanel = new WaitPanel<>(this, "Preparing call graph ...");
        graphView = new ProbeContext(this);
    }

    @Override
    protected void addComponents() {
        super.addComponents();
        // Registers the three cards under the key constants used by showCard and setViewState.
        addCard((JComponent) recordButton, RECORD_NOTICE);
        addCard(waitPanel, WAIT);
        addCard(graphView, GRAPH);
        showInitialCard();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Listening to the recording action routes its "record" property into propertyChange
        // above.
        getSessionSettings().addPropertyChangeListener(this);
    }

    public void showAddNodesDialog() {
        // The dialog is built once; its thread status supplier reads the info panel on each call,
        // so later changes are picked up.
        if (addNodesDialog == null) {
            addNodesDialog = new AddNodesDialog((MainWindow) getOwner(),
                    FrontendMessages.getMessage("add.nodes.to.graph.title"),
                    () -> graphView.getNodeInfoPanel().getThreadStatus());
        }
        // Each time it opens, the dialog gets the current graph and the methods already shown; on
        // confirm, the chosen methods become the graph's selection.
        addNodesDialog.setGraph(graphData, graphView.getGraphMethods());
        addNodesDialog.open(true);
        if (!addNodesDialog.isCanceled()) {
            updateSelectedMethods(addNodesDialog.getSelectedMethods());
        }
    }

    private void runGraphTask(List<MethodNode<FrameRef>> selection, AggregationLevel dataType, Object rootObject,
                              ThreadStatus2 threadStatus, List<FrameLocation> filter, RemovedNodes graphMode, String filterText) {
        // The session name is captured before loading and later becomes the label of analysis
        // views.
        nodeLabel = ((MainWindow) getOwner()).getSessionInfo().getName();
        prepareLoading();
        // Loading and the settings sync run on a new thread, and the rest is posted back to the
        // event thread, so the graph card appears only after loadGraph returns. syncSettings is
        // called with false because the graph was just loaded and needs no rebuild.
        new Thread(() -> {
            graphView.loadGraph(graphData, dataType, rootObject, threadStatus, filter, graphMode, filterText);
            syncSettings(false);
            SwingUtils.runLater(() -> {
                updateSelectedMethods(selection);
                recordAction.setEnabled(true);
                nodeView.setEnabled(true);
                showCard(GRAPH);
            });
        }).start();
    }

    private void updateSelectedMethods(List<MethodNode<FrameRef>> selection) {
        // Collects the method ids of the given nodes into a set; an empty list gives an empty set.
        LongSet selectedMethods = new LongHashSet();
        for (MethodNode<FrameRef> nodeLabel : selection) {
            selectedMethods.add(nodeLabel.getMethodDescriptor().getId());
        }
        graphView.setSelectedMethods(selectedMethods);
    }

    private void syncSettings(boolean redraw) {
        // Copies six graph settings into the component only when at least one of them differs, and
        // rebuilds only if redraw is true. A disabled threshold counts as 0. Example: if the
        // threshold goes from enabled at 2.5 to disabled, 0 differs from 2.5, so all six values
        // are set again.
        GraphSettings settings = getSettings();
        boolean staticMode = settings.getMethodScope() == MethodScope.ALL;
        boolean cumulatedMode = settings.getTimeMode() == TimeMode.CUMULATED;
        float threshold = settings.isThresholdEnabled() ? settings.getThreshold() : 0;
        boolean hideNodesBelowThreshold = settings.isHideNodesBelowThreshold();
        boolean hideNonLinearGraph = settings.isHideNonLinearGraph();
        TimeScale timeScale = settings.getTimeScale();
        boolean valueChanged =
                staticMode != graphView.isAllMethodScope()
                        || cumulatedMode != graphView.isCumulated()
                        || threshold != graphView.getThreshold()
                        || hideNodesBelowThreshold != graphView.isHideNodesBelowThreshold()
                        || hideNonLinearGraph != graphView.isHideNonLinearGraph()
                        || timeScale != graphView.getTimeScale();
        if (valueChanged) {
            graphView.setAllMethodScope(staticMode);
            graphView.setCumulated(cumulatedMode);
            graphView.setThreshold(threshold);
            graphView.setHideNodesBelowThreshold(hideNodesBelowThreshold);
            graphView.setHideNonLinearGraph(hideNonLinearGraph);
            graphView.setTimeScale(timeScale);
            if (redraw) {
                graphView.rebuild(true);
            }
        }
    }

    private GraphSettings getSettings() {
        return getViewConfiguration().getGraphSettings();
    }

    public void runCalculateAction() {
        performAction((Action) graphView.getCalculateAction());
    }

    @Override
    public boolean isLiveSession() {
        return true;
    }

    @Override
    public List<FrameLocation> getSelectedNodes() {
        return null;
    }

    @Override
    public ViewFilterPanel<?> getCalculationParameter() {
        return null;
    }

    @Override
    public RemovedNodes getRemovedNodes() {
        return graphData.getRemovedNodes();
    }

    @Override
    public boolean isVisibleFor(FilterSettings.FilterRule filterRule) {
        // Only inclusion rules are visible in this view; exclusion rules are hidden.
        return !filterRule.isExclusion();
    }

    @Override
    public SetAsRootAction getTreeActions() {
        return null;
    }

    @Override
    public ResetRootAction getButtonFactory() {
        return null;
    }

    @Override
    public RestoreRemovedSubTreesAction getRemovalFactory() {
        return null;
    }

    @Override
    public RemoveSubTreeAction getPanelFactory() {
        return null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public AnalyzeMenuAction getButtonPanel() {
        // The menu action also serves as the button panel; onHidden, onDispose and a confirmed
        // wizard reset it.
        return stateControl;
    }

    @Override
    public SessionView getSessionView() {
        return getViewHolder();
    }

    @Override
    public ViewContext getView() {
        return getViewHolder();
    }

    @Override
    public AnalysisView buildNode(DefaultMutableTreeNode copy, List<FrameLocation> filter, ActionSettings settings) {
        // Builds an analysis for the method of the node selected in the graph and then clears the
        // pending-analysis flag; the copy and filter arguments are not used.
        AnalysisView analysis = createAnalysisView(createDescriptor(graphView.getSelectedNode().getMethodId()), settings);
        graphView.setAnalysisPending(false);
        return analysis;
    }

    private AnalysisView createAnalysisView(CallTreeNode descriptor, ActionSettings settings) {
        NodeInfoPanel infoPanel = graphView.getNodeInfoPanel();
        // resolverOf substitutes ModeResolver.EMPTY for a missing resolver, so getText and
        // keyedValueOf can call the result without a null check.
        ModeResolver resolver = resolverOf((CallTreeRequest) graphData.getRequest());
        // By argument position, the one-method node fills the copy slot and the graph's full call
        // tree fills the descriptor slot, so loadTree on the new view returns the whole graph
        // tree; this view is passed as both dataModel and view.
        return new CallGraphNodeView(descriptor, settings, Collections.emptyList(), infoPanel.getAggregationLevel(), graphData.getMethodIds(),
                infoPanel.getThreadStatus(), infoPanel.getThreadSelection(), this, getViewHolder().getMergeConfig(), this, resolver,
                resolver.getText(), keyedValueOf(resolver), graphData.getCallTree(), nodeLabel, getSessionSettings());
    }

    private ModeResolver resolverOf(CallTreeRequest request) {
        ModeResolver resolver = request.getModeResolver();
        return resolver != null ? resolver : ModeResolver.EMPTY;
    }

    private KeyedValue keyedValueOf(ModeResolver resolver) {
        // Uses the resolver's argument when it is a KeyedValue and a new empty KeyedValue
        // otherwise.
        ParameterValue arg = resolver.getArgument();
        if (arg instanceof KeyedValue) {
            return (KeyedValue) arg;
        } else {
            return new KeyedValue();
        }
    }

    private CallTreeNode createDescriptor(long selectedNode) {
        // Wraps a bare method id in a tree node; only the id varies, and the other constructor
        // values are fixed.
        return new MethodTreeNode(new CallTreeNode2(selectedNode, (short) 0), null);
    }

    @Override
    public void setNodes(List<NodeModel> nodes) {
        // Appends both analysis actions to the list the caller passes in.
        nodes.add(backtracesAnalysis);
        nodes.add(outgoingAnalysis);
    }

    /**
     * Callback that requestGraph invokes with the built graph; showGraph passes updateGraphData.
     */
    public interface GraphReadyListener {

        void graphAvailable(FilteredMethodGraph graphData);

    }
}
