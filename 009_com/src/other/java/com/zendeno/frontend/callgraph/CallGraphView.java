/*
 * Drives the CPU call graph screen as a card panel that switches between a record notice, a wait
 * notice and the graph itself. A graph is computed along one of two paths. Through
 * isCalculationEnabled, a wizard dialog supplies the graph and the selected nodes. Through
 * loadMethodGraph, showCpuGraph or onRefresh, the request parameters are stored in fields and
 * applyGraph later reuses them. Either way startGraphLoad fills graphView on a background thread,
 * then selects nodes and shows the graph card on the event dispatch thread. The panel also serves
 * as the view factory for backtrace and cumulated outgoing call analyses, which open views built
 * from the current callGraph.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.filter.Filter;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.StatusBarBuilder;
import com.zendeno.model.SettingChange;
import com.zendeno.config.graph.GraphSettings;
import com.zendeno.config.option.MethodGraphColorScaleType;
import com.zendeno.config.option.MethodGraphColorTimeType;
import com.zendeno.config.option.TimeScale;
import com.zendeno.core.heap.CallInfo;
import com.zendeno.core.heap.CpuTreeNode;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.common.CoreEvent;
import com.zendeno.core.source.events.CpuTreeEvent;
import com.zendeno.core.source.events.EventFilter;
import com.zendeno.core.source.requests.GraphRequest;
import com.zendeno.core.source.requests.NameFormat;
import com.zendeno.core.source.requests.RecordingMode;
import com.zendeno.core.source.requests.ThreadStateKind;
import com.zendeno.core.util.collections.primitives.Counter;
import com.zendeno.core.util.collections.primitives.IntCounter;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.stacktrace.Sorting;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.statistics.CardPanel;
import com.zendeno.frontend.statistics.ProbeNoticePanel;
import com.zendeno.frontend.statistics.ToolbarPanel;
import com.zendeno.frontend.threads.ThreadGroup;
import com.zendeno.frontend.threads.ThreadListCellRenderer;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.analysis.view.ViewFactory;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.analysis.actions.AnalyzeMenu;
import com.zendeno.frontend.cpu.calltree.analysis.actions.BacktracesAction;
import com.zendeno.frontend.analysis.actions.CumulatedOutgoingCallsAction;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultDataAction;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;
import com.zendeno.frontend.cpu.calltree.model.DefaultCallTreeNode;
import com.zendeno.frontend.cpu.calltree.node.CallTreeNode;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.cpu.calltree.node.actions.ActionNodeViewAction;
import com.zendeno.frontend.cpu.calltree.node.actions.ClearRemovedAction;
import com.zendeno.frontend.tree.actions.RestoreRemovedSubTreesAction;
import com.zendeno.frontend.cpu.calltree.node.actions.ViewAction;
import com.zendeno.frontend.removal.ColumnSet;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.ThreadSelectionPanel;
import com.zendeno.frontend.cpu.view.action.CpuRecordingAction;
import com.zendeno.frontend.cpu.view.callgraph.action.AddNodesToGraphAction;
import com.zendeno.frontend.cpu.view.callgraph.action.GenerateGraphAction;
import com.zendeno.frontend.commands.CommandMappers;
import com.zendeno.frontend.ui.settings.CallGraphSettingsView;
import com.zendeno.integrations.commands.AnalysisType;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.ShowAnalysisCommand;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.integrations.util.CommandFactory;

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

/**
 * represents the overall call graph panel
 *
 */
public class CallGraphView extends CardPanel<MainFrame> implements ProfileModel, ViewFactory, ViewListener, TelemetryKeys {
    /**
     * Card keys passed to addCard, registerLazyCard, showCard and setCardState.
     */
    private static final String rec = "recordNotice";
    private static final String wait = "wait";
    private static final String graph = "graph";

    private GenerateGraphAction generateAction;
    private AddNodesToGraphAction addNodesAction;

    private CalculatePanel recordPanel;

    private ProbeNoticePanel waitPanel;
    private CallTreeView graphView;

    private CallGraphDialog graphDialog;
    private AddNodesDialog addNodesDialog;

    /**
     * The graph that graphView currently shows; getColumnSet and createGraphView dereference it,
     * so they need a loaded graph.
     */
    private CallGraph callGraph;

    private String connectionName;

    /**
     * These fields keep the parameters of the last request; applyGraph passes them to
     * startGraphLoad. A selectedMethodId of 0 means no method is preselected.
     */
    private long selectedMethodId;
    private Object threadScope;
    private ThreadStateKind threadStatus;
    private NameFormat nameFormat;
    private List<MethodInfo> threadFilter;
    private ColumnSet columnSet;
    private String filterText;

    private BacktracesAction backtracesAction;
    private CumulatedOutgoingCallsAction cumulatedOutgoingAction;

    private AnalyzeMenu analyzeMenu;

    public CallGraphView(CpuView parent, boolean open) {
        super(parent);
        applyViewState(TopLevelViewType.CALL_GRAPH, open);
    }

    public CpuView getFrontend() {
        return (CpuView) super.getContainer();
    }

    public void setConfigFlag(boolean v) {
        getGraphSettings().setColored(v);
    }

    public boolean getConfigFlag() {
        return getGraphSettings().isColored();
    }

    public GenerateGraphAction getCalculateButton() {
        return generateAction;
    }

    public AddNodesToGraphAction getRefreshButton() {
        return addNodesAction;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Reloads through applyGraph, so the stored request parameters apply again.
        applyGraph(getModelHolder());
    }

    @Override
    public boolean supportsKey(String key) {
        return key.equals("threads") && isShowing();
    }

    /**
     * Shows a graph requested through an integration command.
     */
    public void showCpuGraph(CallGraph modelHolder, DataRequestCommand.CpuGraphRequestCommand cpuGraphRequestCommand) {
        // Parameters are reset for an all-threads, method-level graph. selectedMethodId is left
        // unchanged, so applyGraph may still preselect a method from an earlier loadMethodGraph
        // call.
        nameFormat = NameFormat.METHOD;
        threadScope = ThreadGroup.ALL_THREADS;
        threadStatus = CommandMappers.toThreadStateKind(cpuGraphRequestCommand.getThreadStatus());
        threadFilter = null;
        columnSet = null;
        filterText = null;
        applyGraph(modelHolder);
    }

    @Override
    public synchronized void onSettingChange(SettingChange change) {
        super.onSettingChange(change);
        GraphSettings s = getGraphSettings();
        if (s != null) {
            // Only a change to the graph settings key matters here. Settings are pushed with a
            // forced refresh only while connected, but the color checkbox follows the setting in
            // every case.
            if (change.getKey().equals(s.getSettingKey())) {
                if (((MainFrame) getMainFrame()).getConnection().isConnected()) {
                    syncSettings(true);
                }
                graphView.getColorOptions().getColorBox().setSelected(s.isColored());
            }
        }
    }

    @Override
    public void attachListener() {
        super.attachListener();
        analyzeMenu.resetActions();
        // Attaching starts from an empty graph, with adding nodes disabled until a graph has
        // loaded.
        clearGraph();
        addNodesAction.setEnabled(false);
    }

    /**
     * 从页面卸载，要把Dialog清理了
     */
    @Override
    public void detach() {
        // Releasing the dialog also clears its reference back to this view.
        if (graphDialog != null)
            graphDialog.release();
        analyzeMenu.resetActions();
        super.detach();
    }

    public void clearGraph() {
        graphView.clear();
    }

    @Override
    public void onShow() {
        super.onShow();
        MainFrame m = (MainFrame) getMainFrame();
        // The graph can be calculated when CPU recording is enabled for the session, when viewing
        // a snapshot, or while recording is active; otherwise the record notice is shown and
        // calculation is disabled.
        if (m.getSessionConf().isCpuEnabled() || m.getConnection().isSnapshot() || getRecordingAction().isRecordingActive()) {
            enableRecording();
        } else {
            setCardState(rec);
            generateAction.setEnabled(false);
        }
    }

    private void enableRecording() {
        setCardState("enabled");
        generateAction.setEnabled(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        generateAction.setEnabled(false);
        // An open wizard is cancelled when the view is hidden, which also re-enables its options.
        if (graphDialog != null && graphDialog.isVisible())
            graphDialog.cancel();
    }

    /**
     * 设置模型供应商
     */
    @Override
    public ViewPanel.ViewModelSource<CallGraphSettingsView> createModelSource() {
        return () -> new CallGraphSettingsView((MainFrame) getMainFrame());
    }

    @Override
    public boolean isCalculationEnabled() {
        // lazy dialog creation
        if (graphDialog == null)
            graphDialog = new CallGraphDialog(this);

        // The code below reads the dialog's results, so it relies on showDialog returning only
        // once the dialog is closed.
        graphDialog.showDialog((Window) getActiveFrame());

        // The load starts only when the dialog was not cancelled, using the dialog's result graph
        // and selected nodes. The method returns true in every case.
        if (!graphDialog.isCompleted()) {
            analyzeMenu.resetActions();
            callGraph = graphDialog.getResultGraph();
            List<MethodNode<CallInfo>> selection = graphDialog.getMethodPanel().getSelectedNodes();
            CallGraphOptions options = graphDialog.getOptionsPanel();
            startGraphLoad(selection, options.getViewType(), options.getSelectedTarget(), options.getThreadStatus(), options.getThreadFilters(), options.getGraphFilter(), options.getInputText());
        }
        return true;
    }

    public void loadMethodGraph(long methodId, Object thread, Set<ThreadSnapshot> all, NameFormat format, ThreadStateKind status, List<MethodInfo> threadFilter, ColumnSet set, ViewFilter filter) {
        showWaitState();
        getFrontend().refreshCallGraph();
        // set must be non-null because its options are read. A null filter is stored as an empty
        // filter text.
        GraphRequest request = new GraphRequest(all, format, status, threadFilter);

        request.setOptions(set.getOptions());
        request.setFilter(filter);

        selectedMethodId = methodId;
        threadScope = thread;
        threadStatus = status;
        nameFormat = format;
        this.threadFilter = threadFilter;
        columnSet = set;
        filterText = (filter == null) ? "" : filter.getInputText();

        // applyGraph receives the built graph, and no timeout handler is given.
        requestGraph(request, thread, all, set, modelHolder -> applyGraph(modelHolder), null);
    }


    /**
     * Sends an INDEPENDENT_CPU_TREE command. When the CpuTreeEvent arrives, its tree is turned
     * into a CallGraph by createGraph and passed to the callback; onTimeout is forwarded
     * unchanged.
     */
    public void requestGraph(GraphRequest request, Object targetThread, Set<ThreadSnapshot> all, ColumnSet set, GraphCallback callback, Consumer<CoreEvent> onTimeout) {
        ((MainFrame) getMainFrame()).getConnection().getCommandChannel().sendCommand
                (CommandType.INDEPENDENT_CPU_TREE, request, null,
                        CpuTreeEvent.class, treeEvent -> callback.graphAvailable(createGraph(treeEvent.getTree(), targetThread, all, set, request)),
                        onTimeout, null);
    }

    public void showAnalysis(ShowAnalysisCommand command) {
        refreshLayout();
        AnalysisType type = command.getAnalysisType();
        // A METHOD analysis only selects the method in the current graph. Other types open a new
        // result view rooted at that method, and getAnalysisFor throws for types other than the
        // two handled.
        if (type == AnalysisType.METHOD) {
            graphView.selectMethod(command.getMethodDescriptor().getId());
        } else {//show callgraph directly
            ResultViewAction action = getAnalysisFor(type);
            action.openResult(createGraphView(createMethodDescriptor(command.getMethodDescriptor().getId()), action.createOptions()), ResultViewAction.ViewLoadMode.NEW, null);
        }
    }

    private ResultViewAction getAnalysisFor(AnalysisType type) {
        ResultDataAction action;
        switch (type) {
            case BACKTRACES:
                action = backtracesAction;
                break;
            case CUMULATED_OUTGOING:
                action = cumulatedOutgoingAction;
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
        return action;
    }


    private CallGraph createGraph(CpuTreeNode node, Object targetThread, Set<ThreadSnapshot> all, ColumnSet set, GraphRequest request) {
        SessionPanel panel = ((MainFrame) getMainFrame()).getSessionPanel();
        // heap is true only under the INSTRUMENTATION recording mode. The first builder argument
        // is the inverse of whether the request's status is active.
        boolean heap = ((MainFrame) getMainFrame()).getProfilingSettings().getRecordingMode() == RecordingMode.INSTRUMENTATION;
        CallGraph graph = CallGraphBuilder.build(!request.getStatus().isActive(), false, panel, heap, all, set, request, node);
        ViewFilter filter = request.getViewFilter();
        // The configuration reports the heap flag, thread status, target thread text, methods,
        // filter text (empty when there is no filter) and removals.
        GraphConfiguration.CpuConfiguration cpuConfig = CommandFactory.createCpuConfiguration(heap,
                CommandMappers.toExternalStatus(request.getStatus()),
                ThreadListCellRenderer.text(targetThread, ((MainFrame) getMainFrame()).getConnection().getThreadRegistry(),false),
                CommandMappers.toMethodDescriptors(request.getMethods(), panel),
                (filter == null) ? "" : filter.getInputText(),
                CommandMappers.toRemovalEntries(request.getRemovals(), panel));
        ((MainFrame) getMainFrame()).applyCpuConfiguration(cpuConfig, request.getViewType() == NameFormat.METHOD ? graph : null);
        return graph;
    }

    private void showWaitState() {
        // Both actions stay disabled until startGraphLoad finishes and re-enables them.
        showCard(wait);
        generateAction.setEnabled(false);
        addNodesAction.setEnabled(false);
    }

    public void addNodesToGraph() {
        // The dialog is created once; its supplier reads the graph view's thread info each time it
        // is called, not at creation.
        if (addNodesDialog == null)
            addNodesDialog = new AddNodesDialog((MainFrame) getMainFrame(), CpuMessages.getString("add.nodes.to.graph.title"),
                    () -> graphView.getThreadSelection().getThreadInfo());

        addNodesDialog.show(callGraph, graphView.getSelectedTarget());
        addNodesDialog.display(true);

        // Nodes picked in the dialog replace the graph view's selection only when the dialog was
        // not cancelled.
        if (!addNodesDialog.isCancelled())
            setGraphNodes(addNodesDialog.getResultNodes());
    }


    @Override
    protected ToolbarPanel createMainPanel() {
        return new CalculatePanel<>(this, generateAction, CpuMessages.getString("press.calculate.graph.label", new Object[]{"*"}));
    }

    @Override
    protected void createActions() {
        super.createActions();
        generateAction = new GenerateGraphAction(this);
        addNodesAction = new AddNodesToGraphAction(this);
        backtracesAction = new BacktracesAction();
        backtracesAction.setViewFactory(this);
        cumulatedOutgoingAction = new CumulatedOutgoingCallsAction();
        cumulatedOutgoingAction.setViewFactory(this);
        analyzeMenu = new AnalyzeMenu(this);
    }


    @Override
    protected void buildPrimaryToolbar(MenuBuilder menu) {
        super.buildPrimaryToolbar(menu);
        menu.add(getRecordingAction(), MenuBuilder.PRIMARY_GROUP);
        menu.addSeparator(MenuBuilder.PRIMARY_GROUP);
        menu.add(generateAction, MenuBuilder.SECONDARY_GROUP);
        menu.add(addNodesAction, MenuBuilder.SECONDARY_GROUP);
        menu.addSeparator(MenuBuilder.SECONDARY_GROUP);
    }

    @Override
    protected void buildStatusBar(StatusBarBuilder b) {
        super.buildStatusBar(b);
        b.add(getRecordingAction(), StatusBarBuilder.PRIMARY_GROUP);
        b.addSeparator(StatusBarBuilder.PRIMARY_GROUP);
        b.add(generateAction, StatusBarBuilder.SECONDARY_GROUP);
        b.add(addNodesAction, StatusBarBuilder.SECONDARY_GROUP);
    }

    public CpuRecordingAction getRecordingAction() {
        return getFrontend().getRecordingPanel();
    }

    @Override
    public void onEnabledChange(boolean isEnabled) {
        super.onEnabledChange(isEnabled);
        generateAction.setEnabled(isEnabled && ((MainFrame) getMainFrame()).getConnection().isConnected());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            enableRecording();
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public NavigationHistory getNavigationHistory(MouseEvent e) {
        return graphView.getHistory();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Three cards are created: the record notice, the wait notice and the graph view.
        recordPanel = new CalculatePanel<>(this, getRecordingAction(), Messages.getString("press.record.cpu.label", new Object[]{"*"}));
        waitPanel = new ProbeNoticePanel<>(this, CpuMessages.getString("preparing.call.graph"));
        graphView = new CallTreeView(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard((JComponent) recordPanel, rec);
        // The wait panel and graph view are registered as lazy cards, while the record panel is
        // added directly.
        registerLazyCard(waitPanel, wait);
        registerLazyCard(graphView, graph);

        applyBorder();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Recording changes come back through propertyChange, where a "record" value of true
        // enables calculation.
        getRecordingAction().addPropertyChangeListener(this);
        ((MainFrame) getMainFrame()).getConnection().addViewListener(this);
    }


    /**
     * 开始加载图片
     */
    private void startGraphLoad(final List<MethodNode<CallInfo>> threads, final NameFormat methodMode, Object threadScope,
                                final ThreadStateKind threadStatus, List<MethodInfo> threadFilter,
                                final ColumnSet jpql1, final String jpql2) {
        // The project name is captured here for later use by createGraphView.
        connectionName = ((MainFrame) getMainFrame()).getProject().getName();
        showWaitState();
        //启动线程进行渲染
        new Thread(() -> {
            graphView.loadGraph(callGraph, methodMode, threadScope, threadStatus, threadFilter, jpql1, jpql2);
            syncSettings(false);
            EdtRunner.invoke(() -> {
                setGraphNodes(threads);
                addNodesAction.setEnabled(true);
                generateAction.setEnabled(true);
                showCard(graph);
            });
        }).start();

    }

    private void setGraphNodes(List<MethodNode<CallInfo>> nodes) {
        // Each node's method id goes into a counter that graphView uses as its selection; an empty
        // list clears the selection.
        Counter counter = new IntCounter();
        for (MethodNode<CallInfo> n : nodes)
            counter.add(n.getMethodDescriptor().getMethodId());
        graphView.setSelectedNodes(counter);
    }

    private void syncSettings(boolean force) {
        GraphSettings s = getGraphSettings();
        boolean scale = s.getColorScale() == MethodGraphColorScaleType.ALL;
        boolean accumulated = s.getColorTime() == MethodGraphColorTimeType.CUMULATED;
        // The scale value is 0 whenever scaling is off; for example, a stored scale of 1.5 with
        // scaling off gives 0.
        float value = s.isScaled() ? s.getScale() : 0;
        boolean avg = s.isAverageTimes();
        boolean pkgShort = s.isShortenPackages();
        TimeScale time = s.getTimeScale();
        // The view is updated only when at least one of the six values differs. force also
        // requests a forced refresh, which happens only in that case.
        if (scale != graphView.isColorScaleAll() ||
                accumulated != graphView.isCumulatedTime() ||
                value != graphView.getScaleValue() ||
                avg != graphView.isAverageTimes() ||
                pkgShort != graphView.isShortenPackages() ||
                time != graphView.getTimeScale()) {
            graphView.setColorScaleAll(scale);
            graphView.setCumulatedTime(accumulated);
            graphView.setScaleValue(value);
            graphView.setAverageTimes(avg);
            graphView.setShortenPackages(pkgShort);
            graphView.setTimeScale(time);
            if (force)
                graphView.setForceRefresh(true);
        }
    }

    private GraphSettings getGraphSettings() {
        return getEventBus().getSettings();
    }

    public void triggerGraphAction() {
        executeAction((Action) graphView.getGraphAction());
    }


    private void applyGraph(final CallGraph modelHolder) {
        SwingUtilities.invokeLater(() -> {
            callGraph = modelHolder;
            List<MethodNode<CallInfo>> nodes;
            // With a preselected id, the graph's node for it becomes the sole selection. If the
            // graph lacks it, nothing is selected, and an alert explains this when the session
            // marks that method as filtered. For example, id 42 missing from a graph with a
            // filtered method 42 gives an empty selection plus the alert.
            if (selectedMethodId != 0) {
                MethodNode<CallInfo> node = callGraph.getNodesById().get(selectedMethodId);
                if (node != null) {
                    nodes = Collections.singletonList(node);
                } else {
                    nodes = Collections.emptyList();
                    CallInfo p = ((MainFrame) getMainFrame()).getSessionPanel().getCallInfo(selectedMethodId);
                    if (p != null && p.getMethod() != null && p.getMethod().isFiltered()) {
                        Resources.showAlert(((MainFrame) getMainFrame()).getOwnerFrame(),
                                CpuMessages.getString("selected.method.filtered.in.graph.alert"),
                                CpuMessages.getString("selected.method.filtered.in.graph.message"),
                                1);
                    }
                }
            } else {
                nodes = Collections.emptyList();
            }
            clearWaitCursor();
            // The stored request parameters are reused, so this path depends on the fields set by
            // loadMethodGraph, showCpuGraph or earlier calls.
            startGraphLoad(nodes, nameFormat, threadScope, threadStatus, threadFilter, columnSet, filterText);
        });
    }

    @Override
    public boolean attachModel(EventFilter.EventFilterItem item) {
        // Only items that are not hidden are attached.
        return !item.isHidden();
    }

    @Override
    public ViewAction getView() {
        return null;
    }

    @Override
    public ActionNodeViewAction getActionNodeView() {
        return null;
    }

    @Override
    public ClearRemovedAction getClearRemovedAction() {
        return null;
    }

    @Override
    public void onModelChanged() {

    }

    @Override
    public RestoreRemovedSubTreesAction getRestoreRemovedAction() {
        return null;
    }

    @Override
    public boolean isRemovalSupported() {
        return true;
    }

    @Override
    public List<MethodInfo> getRemovedMethods() {
        return null;
    }

    @Override
    public SessionManager<?> getSessionManager() {
        return null;
    }

    @Override
    public ColumnSet getColumnSet() {
        return callGraph.getSettings();
    }

    /**
     * 以该对象所生成的图为起始，生成一个新的图
     */
    @Override
    public HotspotBase createNodeView(ActionNode node, List<MethodInfo> methods, ViewActionOptions options) {
        // The new view is rooted at the method of the graph view's current root holder, after
        // which the graph view stops being the default view.
        CallTreeNode root = createMethodDescriptor(graphView.getRootHolder().getNode());
        HotspotBase result = createGraphView(root, options);
        graphView.setDefaultView(false);
        return result;
    }

    private HotspotBase createGraphView(CallTreeNode node, ViewActionOptions options) {
        ThreadSelectionPanel selectionPanel = graphView.getThreadSelection();
        // The filter comes from the request stored in callGraph, with ViewFilter.DEFAULT when that
        // request has none.
        ViewFilter filter = getInputOrDefault((GraphRequest) callGraph.getView());
        HotspotBase view = new CallGraphHotspot(ActionNode.create(node), options, Collections.emptyList(),
                selectionPanel.getSelectedSourceKey(), callGraph.getNodeKinds(), selectionPanel.getThreadInfo(), selectionPanel.getSelectedSource(),
                this,
                getFrontend().getDataSource(),
                this,
                filter, filter.getInputText(), getFilterOf(filter), callGraph.getRootNode(), connectionName, getRecordingAction(), 0);
        return view;
    }

    private ViewFilter getInputOrDefault(GraphRequest view) {
        ViewFilter filter = view.getViewFilter();
        return (filter != null) ? filter : ViewFilter.DEFAULT;
    }

    private Sorting getFilterOf(ViewFilter filter) {
        Filter value = filter.getFilter();
        // A filter that is not a Sorting is replaced by a new Sorting.
        return (value instanceof Sorting) ? (Sorting) value : new Sorting();
    }


    private CallTreeNode createMethodDescriptor(long methodId) {
        // The node is built from the method id alone and is not part of any loaded tree.
        return new DefaultCallTreeNode(new CpuTreeNode(methodId, (short) 0), null);
    }

    @Override
    public void registerModes(List<ResultViewAction> modes) {
        // Both analyses are offered as result modes, in this order.
        modes.add(backtracesAction);
        modes.add(cumulatedOutgoingAction);
    }

    @Override
    public AnalyzeMenu getChart() {
        return analyzeMenu;
    }

    @Override
    public ViewContext getContainer() {
        return getFrontend();
    }

    @Override
    public BaseView getSettings() {
        return getFrontend();
    }

    /**
     * Receives the CallGraph built from a CPU tree result in requestGraph.
     */
    public interface GraphCallback {
        void graphAvailable(CallGraph modelHolder);
    }
}
