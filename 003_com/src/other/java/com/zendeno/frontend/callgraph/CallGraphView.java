/*
 * Drives the CPU call graph view: it gathers graph parameters, obtains a CallGraphResult, hands it
 * to CallGraphPanel and serves backtrace and cumulated-outgoing analyses for nodes in the graph.
 * calculateGraph stores its parameters in fields and submits an INDEPENDENT_CPU_TREE request. The
 * reply passes through buildGraphRequest into loadGraphRequest, which reads those fields to pick
 * the root methods. startGraphThread fills the panel on a background thread, then returns to the
 * event thread to add roots, re-enable the calculate actions and show the graph card. Three cards,
 * a record notice, a wait panel and the graph, mark idle, waiting and shown states.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.GuiUtil;
import com.welneria.framework.gui.bars.MenuBuilder;
import com.welneria.framework.gui.bars.ToolBarBuilder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.util.FilterOptions;
import com.zendeno.agent.probe.structures.ThreadStatus;
import com.zendeno.agent.util.ids.MethodIdCollection;
import com.zendeno.agent.util.ids.MethodIdFilter;
import com.zendeno.agent.util.ids.MethodIdList;
import com.zendeno.config.OptionsChangeEvent;
import com.zendeno.config.graph.GraphOptions;
import com.zendeno.config.graph.options.LabelMode;
import com.zendeno.views.options.MethodGraphColorScaleType;
import com.zendeno.views.options.MethodGraphColorTimeType;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.comm.requests.InstrumentationMode;
import com.zendeno.core.comm.requests.ProfilerBase;
import com.zendeno.core.comm.requests.RequestScope;
import com.zendeno.core.comm.results.CpuTreeResult;
import com.zendeno.core.comm.results.RequestTracker;
import com.zendeno.core.comm.status.GraphResult;
import com.zendeno.core.model.FilterSpec;
import com.zendeno.core.model.MethodKey;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.ObjectRef;
import com.zendeno.core.model.TreeSortOrder;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.ProfilerFrontend;
import com.zendeno.frontend.cpu.AnalysisContext;
import com.zendeno.frontend.cpu.CallGraphHost;
import com.zendeno.frontend.cpu.CpuSection;
import com.zendeno.frontend.cpu.GraphNodeSource;
import com.zendeno.frontend.cpu.ViewKind;
import com.zendeno.frontend.cpu.graph.GraphSettings;
import com.zendeno.frontend.cpu.graph.LocalMessages;
import com.zendeno.frontend.cpu.graph.callgraph.actions.CalculateAction;
import com.zendeno.frontend.cpu.graph.callgraph.actions.CalculateButton;
import com.zendeno.frontend.cpu.graph.recording.SessionPanel;
import com.zendeno.frontend.cpu.tree.analysis.AnalysisMenuProvider;
import com.zendeno.frontend.cpu.tree.analysis.views.AnalysisResults;
import com.zendeno.frontend.cpu.tree.analysis.views.AnalysisSettings;
import com.zendeno.frontend.cpu.tree.analysis.views.AnalysisTarget;
import com.zendeno.frontend.cpu.tree.analysis.views.AnalysisView;
import com.zendeno.frontend.cpu.tree.analysis.views.BacktracesAnalysisView;
import com.zendeno.frontend.analysis.backtrace.action.CallTreeAnalysis;
import com.zendeno.frontend.cpu.tree.analysis.views.CumulatedOutgoingAnalysisView;
import com.zendeno.frontend.cpu.tree.model.MethodTreeNode;
import com.zendeno.frontend.cpu.tree.nodes.CallTreeNode;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.cpu.tree.nodes.actions.AddFilterAction;
import com.zendeno.frontend.cpu.tree.nodes.actions.MarkMethodAction;
import com.zendeno.frontend.cpu.tree.nodes.actions.ShowBytecodeAction;
import com.zendeno.frontend.cpu.tree.nodes.actions.ShowSourceAction;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.integration.mapping.DescriptorMapper;
import com.zendeno.frontend.modules.heap.HeapWalkerView;
import com.zendeno.frontend.views.common.AnalysisOptions;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.views.common.ViewContainer;
import com.zendeno.frontend.views.common.ViewLinks;
import com.zendeno.frontend.views.common.panels.ButtonNoticePanel;
import com.zendeno.frontend.views.common.panels.ViewAction;
import com.zendeno.frontend.views.common.panels.ViewPanel;
import com.zendeno.frontend.views.common.panels.WaitPanel;
import com.zendeno.frontend.threads.ThreadListCellRenderer;
import com.zendeno.frontend.views.common.threads.ThreadSelections;
import com.zendeno.integrations.commands.AnalysisType;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.ShowAnalysisCommand;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.integrations.util.GraphConfigFactory;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CallGraphView extends ViewPanel<ProfilerFrontend> implements NodeValue, AnalysisMenuProvider,
    GraphNodeSource, CallGraphHost {

  /**
   * Card keys passed to addCard in addComponents and to showCard or setNoticeState when the view
   * changes state.
   */
  private static final String RECORD_NOTICE_KEY = "recordNotice";
  private static final String WAIT_KEY = "wait";
  private static final String GRAPH_KEY = "graph";

  private CalculateButton calculateButton;
  private CalculateAction calculateAction;

  private ButtonNoticePanel recordCpuButton;
  private WaitPanel waitPanel;
  private CallGraphPanel graphPanel;

  private CallGraphDialog selectionDialog;
  private AddNodesDialog addNodesDialog;
  /**
   * Graph result currently shown; getViewContext, createGraphRequest and the add-nodes dialog all
   * read it, so they need a graph to have been loaded first.
   */
  private CallGraphResult currentRequest;
  /**
   * Session name captured each time a graph is built and passed into every analysis created from
   * that graph.
   */
  private String sessionName;

  // parameters of recent graph request, needed for panel display
  private long[] methodIds;
  private Object selection;
  private ThreadStatus threadStatus;
  private RequestScope analysisMode;
  private List<FilterSpec> filters;
  private ViewContext viewContext;
  private String inputText;

  /**
   * Analysis views offered for the selected graph node; created in createActions and listed by
   * addAnalysisViews.
   */
  private BacktracesAnalysisView backtracesAnalysis;
  private CumulatedOutgoingAnalysisView cumulatedOutgoingAnalysis;
  private AnalysisResults extraAnalysis;

  public CallGraphView(CpuSection frontend, boolean enabled) {
    super(frontend);
    init(ViewKind.CALL_GRAPH, enabled);
  }

  @Override
  public boolean supportsExport() {
    return false;
  }

  @Override
  public void export() {
  }

  /**
   * The container is expected to be a CpuSection; the cast fails otherwise.
   */
  public CpuSection getFrontend() {
    return (CpuSection) super.getContainer();
  }

  /**
   * Data enablement is kept in the graph options, so optionsChanged sees the change and updates
   * the panel's data toggle.
   */
  public void setDataEnabled(boolean enabled) {
    getGraphOptions().setEnabled(enabled);
  }

  public boolean isDataEnabled() {
    return getGraphOptions().isEnabled();
  }

  public CalculateButton getCalculateButton() {
    return calculateButton;
  }

  public CalculateAction getCalculateAction() {
    return calculateAction;
  }

  @Override
  public void initialize() {
    super.initialize();
    restoreViewState(getViewState());
  }

  @Override
  public boolean isAffectedBy(String key) {
    // Only changes to the "threads" key matter, and only while the view is on screen.
    return key.equals("threads") && isShowing();
  }

  /**
   * Entry point for an external graph command: it sets the scope to METHOD and all threads, and
   * clears filters, view context and input text. methodIds keeps its value from the last
   * calculateGraph call, and loadGraphRequest reads it.
   */
  public void showCpuGraph(CallGraphResult result, DataRequestCommand.CpuGraphRequestCommand request) {
    analysisMode = RequestScope.METHOD;
    selection = ThreadSelections.ALL_THREADS;
    threadStatus = DescriptorMapper.toThreadStatus(request.getThreadStatus());
    filters = null;
    viewContext = null;
    inputText = null;
    loadGraphRequest(result);
  }

  /**
   * Runs on the event thread via invokeLater because it swaps currentRequest and drives the cards.
   * Requested ids absent from the graph are dropped by the nonNull filter. For example, with
   * methodIds {5, 9} where only 5 is in the graph, roots has size 1, not 2. If method 9's class is
   * filtered, the plural alert is shown. The graph is still built with the roots that remain.
   */
  private void loadGraphRequest(CallGraphResult result) {
    SwingUtilities.invokeLater(() -> {
      currentRequest = result;
      List<MethodNode<MethodRef>> roots;
      if (methodIds != null) {
        roots = Arrays.stream(methodIds)
            .mapToObj(id -> (MethodNode<MethodRef>) currentRequest.getNodes().get(id))
            .filter(Objects::nonNull)
            .toList();

        if (roots.size() != methodIds.length) {
          // Picks singular or plural message keys from the number of requested ids, not the number
          // missing.
          boolean singleMethod = methodIds.length == 1;
          if (Arrays.stream(methodIds)
              .mapToObj((id) -> ((ProfilerFrontend) getProfilerFrontend()).getMethodRegistry().getMethod(id))
              .anyMatch(descriptor -> descriptor != null && descriptor.getClassRef() != null && descriptor.getClassRef()
                  .isFiltered())) {
            Dialogs.showMessage(((ProfilerFrontend) getProfilerFrontend()).getMainFrame(),
                LocalMessages.get(singleMethod ? "selected.method.filtered.in.graph.alert" : "selected.methods.filtered.in.graph.alert"),
                LocalMessages.get(singleMethod ? "selected.method.filtered.in.graph.message"
                    : "selected.methods.filtered.in.graph.message"),
                1);
          }
        }
      } else {
        // Without stored ids the graph opens with no root methods.
        roots = Collections.emptyList();
      }
      prepareDisplay();
      startGraphThread(roots, analysisMode, selection, threadStatus, filters, viewContext,
          inputText);
    });
  }

  /**
   * Reacts only to events whose key equals the call graph options key. Settings are pushed with a
   * refresh only while the session is connected, but the data toggle is synced in either case.
   */
  @Override
  public synchronized void optionsChanged(OptionsChangeEvent e) {
    super.optionsChanged(e);

    GraphOptions graphOptions = getGraphOptions();
    if (graphOptions != null && e.getOptionsKey().equals(graphOptions.getKey())) {
      if (((ProfilerFrontend) getProfilerFrontend()).getSession().isConnected()) {
        syncCpuSettings(true);
      }
      graphPanel.getControls().getDataToggle().setSelected(graphOptions.isEnabled());
    }
  }

  @Override
  public void reset() {
    // calculateAction stays disabled until startGraphThread shows a new graph.
    super.reset();
    extraAnalysis.clear();
    resetGraphView();
    calculateAction.setEnabled(false);
  }

  @Override
  public void dispose() {
    // The selection dialog is created lazily in startCalculation, so it may not exist yet.
    if (selectionDialog != null) {
      selectionDialog.dispose();
    }
    graphPanel.dispose();
    extraAnalysis.clear();
    super.dispose();
  }

  public void resetGraphView() {
    graphPanel.reset();
  }

  @Override
  public void onSessionStarted() {
    super.onSessionStarted();
    ProfilerFrontend frontend = (ProfilerFrontend) getProfilerFrontend();
    if (frontend.getSessionConf().isSnapshot()
        || frontend.getSession().isCpuDataAvailable()
        || getSessionModel().isRecording()) {
      enableCalculation();
    } else {
      setNoticeState(RECORD_NOTICE_KEY);
      calculateButton.setEnabled(false);
    }
  }

  private void enableCalculation() {
    setNoticeState("enabled");
    calculateButton.setEnabled(true);
  }

  @Override
  public void onSessionStopped() {
    super.onSessionStopped();
    calculateButton.setEnabled(false);

    if (selectionDialog != null && selectionDialog.isVisible()) {
      selectionDialog.close();
    }
  }

  @Override
  public ViewLinks.Factory<HeapWalkerView> getLinkedViewFactory() {
    // Each call of the factory builds a new HeapWalkerView for this frontend.
    return () -> new HeapWalkerView((ProfilerFrontend) getProfilerFrontend());
  }

  @Override
  public boolean startCalculation() {
    if (selectionDialog == null) {
      selectionDialog = new CallGraphDialog(this);
    }
    selectionDialog.showDialog((Window) getTopLevel());
    if (!selectionDialog.isCanceled()) {
      extraAnalysis.clear();

      currentRequest = selectionDialog.getGraphResult();
      List<MethodNode<MethodRef>> roots = selectionDialog.getMethodSelector().getSelectedMethods();
      GraphSelection selection = selectionDialog.getSelection();
      startGraphThread(roots, selection.getScope(), selection.getThreadSelection(), selection.getThreadStatus(),
          selection.getFilters(), selection.getViewContext(), selection.getInputText());
    }
    return true;
  }

  /**
   * viewContext must not be null because its context settings are read here. The parameters are
   * kept in fields so loadGraphRequest, which the request callback runs, can rebuild the display.
   * A null inputFilter is stored as empty input text.
   */
  public void calculateGraph(long[] roots, Object selection, Set<ObjectRef> objectIds,
      RequestScope analysisMode, ThreadStatus threadStatus, List<FilterSpec> filters, ViewContext viewContext,
      TreeSortOrder inputFilter) {
    grayOutCalculation();
    getFrontend().prepareGraph();

    ProfilerBase request = new ProfilerBase(objectIds, analysisMode, threadStatus, filters);
    request.setContextSettings(viewContext.getContextSettings());
    request.setInputFilter(inputFilter);

    this.methodIds = roots;
    this.selection = selection;
    this.threadStatus = threadStatus;
    this.analysisMode = analysisMode;
    this.filters = filters;
    this.viewContext = viewContext;
    this.inputText = inputFilter == null ? "" : inputFilter.getInputText();

    requestGraph(request, selection, objectIds, viewContext, this::loadGraphRequest, null);
  }

  /**
   * The request runs on the session's request queue. On success the CPU tree root is turned into a
   * CallGraphResult by buildGraphRequest before the listener sees it, and failures go to
   * failListener, which may be null as calculateGraph passes.
   */
  public void requestGraph(ProfilerBase request, Object nodeSelection,
      Set<ObjectRef> objectReferences, ViewContext viewContext, GraphAvailableListener listener,
      Consumer<GraphResult> failListener) {
    ProfilerFrontend frontend = (ProfilerFrontend) getProfilerFrontend();
    frontend.getSession().getRequestQueue().submit(RequestType.INDEPENDENT_CPU_TREE, request, null,
        CpuTreeResult.class,
        result -> listener.graphAvailable(
            buildGraphRequest(result.getRoot(), nodeSelection, objectReferences, viewContext, request)),
        failListener, null);
  }

  public void showAnalysis(ShowAnalysisCommand command) {
    // METHOD selects the method's node in the graph itself. The other types open a new entry in
    // the matching analysis view, and any type without a view makes getAnalysisView throw
    // IllegalArgumentException.
    activate();
    AnalysisType analysisType = command.getAnalysisType();
    if (analysisType == AnalysisType.METHOD) {
      graphPanel.selectMethod(command.getMethodDescriptor().getId());
    } else {
      AnalysisView view = getAnalysisView(analysisType);
      view.addAnalysis(createGraphRequest(wrapMethodId(command.getMethodDescriptor().getId()),
              view.getSettings()),
          AnalysisView.InsertMode.NEW, null);
    }
  }

  private AnalysisView getAnalysisView(AnalysisType analysis) {
    return switch (analysis) {
      case BACKTRACES -> backtracesAnalysis;
      case CUMULATED_OUTGOING -> cumulatedOutgoingAnalysis;
      default -> throw new IllegalArgumentException(String.valueOf(analysis));
    };
  }

  /**
   * Instrumentation mode is read from the profiling settings. The first flag passed to the builder
   * is true when the request does not cover all thread states. It also publishes a descriptor of
   * the request (mode, thread status, thread label, filters, input text, context) to the frontend.
   * The graph is attached to it only for METHOD scope, so other scopes register the configuration
   * without a graph.
   */
  private CallGraphResult buildGraphRequest(MethodKey cpuTreeRoot, Object nodeSelection,
      Set<ObjectRef> objectReferences, ViewContext viewContext, ProfilerBase request) {
    boolean instrumentation = ((ProfilerFrontend) getProfilerFrontend()).getProfilingSettings().getCpuMode()
        == InstrumentationMode.INSTRUMENTATION;

    ProfilerFrontend frontend = (ProfilerFrontend) getProfilerFrontend();
    CallGraphResult graphRequest = GraphRequestBuilder.create(!request.getThreadStatus().isAll(), false,
        frontend.getMethodRegistry(), instrumentation, objectReferences, viewContext, request, cpuTreeRoot);

    TreeSortOrder inputFilter = request.getInputFilter();
    GraphConfiguration.CpuConfiguration graphConfig =
        GraphConfigFactory.create(instrumentation,
            DescriptorMapper.fromThreadStatus(request.getThreadStatus()),
            ThreadListCellRenderer.getLabelText(nodeSelection,
                frontend.getSession().getThreads(), false),
            DescriptorMapper.toFilterDescriptors(request.getFilters(),
                frontend.getMethodRegistry()),
            inputFilter == null ? "" : inputFilter.getInputText(),
            DescriptorMapper.toContextDescriptor(request.getContextSettings(),
                frontend.getMethodRegistry()));
    ((ProfilerFrontend) getProfilerFrontend()).setGraphConfiguration(graphConfig,
        request.getScope() == RequestScope.METHOD ? graphRequest : null);

    return graphRequest;
  }

  /**
   * Shows the wait card and disables both calculate controls; startGraphThread re-enables them
   * once the panel is filled.
   */
  private void grayOutCalculation() {
    showCard(WAIT_KEY);
    calculateButton.setEnabled(false);
    calculateAction.setEnabled(false);
  }

  /**
   * The dialog is created once, and its node model supplier reads the panel's current graph
   * settings at each call. Each opening refreshes it with the current graph and the nodes already
   * shown, and confirmed nodes are added as further roots.
   */
  public void showAddNodesDialog() {
    if (addNodesDialog == null) {
      addNodesDialog = new AddNodesDialog((ProfilerFrontend) getProfilerFrontend(),
          LocalMessages.get("add.nodes.to.graph.title"), () -> graphPanel.getGraphSettings().getNodeModel());
    }
    addNodesDialog.setGraph(currentRequest, graphPanel.getNodes());
    addNodesDialog.open(true);
    if (!addNodesDialog.isCanceled()) {
      addRootMethods(addNodesDialog.getSelectedNodes());
    }
  }

  @Override
  protected ViewAction createStartPanel() {
    return new ButtonNoticePanel<>(this, calculateButton,
        LocalMessages.format("press.calculate.graph.label", new Object[]{"*"}));
  }

  @Override
  protected void createActions() {
    super.createActions();
    calculateButton = new CalculateButton(this);
    calculateAction = new CalculateAction(this);

    backtracesAnalysis = new BacktracesAnalysisView();
    backtracesAnalysis.setSource(this);
    cumulatedOutgoingAnalysis = new CumulatedOutgoingAnalysisView();
    cumulatedOutgoingAnalysis.setSource(this);
    extraAnalysis = new AnalysisResults(this);
  }

  @Override
  protected void addToolBarActions(ToolBarBuilder pcb) {
    super.addToolBarActions(pcb);
    pcb.addAction(getSessionModel(), ToolBarBuilder.GROUP_RECORDING);
    pcb.addSeparator(ToolBarBuilder.GROUP_RECORDING);
    pcb.addAction(calculateButton, ToolBarBuilder.GROUP_VIEW);
    pcb.addAction(calculateAction, ToolBarBuilder.GROUP_VIEW);
    pcb.addSeparator(ToolBarBuilder.GROUP_VIEW);
  }

  @Override
  protected void addMenuActions(MenuBuilder layout) {
    super.addMenuActions(layout);
    layout.addItem(getSessionModel(), MenuBuilder.SECTION_RECORDING);
    layout.addSeparator(MenuBuilder.SECTION_RECORDING);
    layout.addItem(calculateButton, MenuBuilder.SECTION_VIEW);
    layout.addItem(calculateAction, MenuBuilder.SECTION_VIEW);
  }

  public SessionPanel getSessionModel() {
    return getFrontend().getRecordingPanel();
  }

  /**
   * The calculate button also requires a connected session, whatever enabled is.
   */
  @Override
  public void setActionsEnabled(boolean enabled) {
    super.setActionsEnabled(enabled);
    calculateButton.setEnabled(enabled && ((ProfilerFrontend) getProfilerFrontend()).getSession().isConnected());
  }

  /**
   * A "record" change to true enables calculation. Every other event, including recording turning
   * off, goes to the superclass.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
      enableCalculation();
    } else {
      super.propertyChange(evt);
    }
  }

  @Override
  public NavigationHistory getNavigationHistory(MouseEvent mouseEvent) {
    return graphPanel.getHistory();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // The record notice wraps the session panel, so pressing it starts recording and, through
    // propertyChange, enables calculation.
    recordCpuButton = new ButtonNoticePanel<>(this, getSessionModel(),
        Messages.format("press.record.cpu.label", new Object[]{"*"}));
    waitPanel = new WaitPanel<>(this, LocalMessages.get("preparing.call.graph"));
    graphPanel = new CallGraphPanel(this);
  }

  @Override
  protected void addComponents() {
    super.addComponents();
    addCard((JComponent) recordCpuButton, RECORD_NOTICE_KEY);
    addCard(waitPanel, WAIT_KEY);
    addCard(graphPanel, GRAPH_KEY);
    finishCards();
  }

  @Override
  protected void registerListeners() {
    super.registerListeners();
    getSessionModel().addPropertyChangeListener(this);
    ((ProfilerFrontend) getProfilerFrontend()).getSession().addSessionListener(this);
  }

  /**
   * setGraph and the settings sync run off the event thread so the UI stays responsive while the
   * graph is built. Roots, controls and the graph card are then updated through GuiUtil.runLater.
   * syncCpuSettings is called without a refresh because the graph was just set.
   */
  private void startGraphThread(List<MethodNode<MethodRef>> roots, RequestScope analysisMode,
      Object selection, ThreadStatus threadStatus, List<FilterSpec> filters,
      ViewContext viewContext, String inputFilter) {
    sessionName = ((ProfilerFrontend) getProfilerFrontend()).getSessionInfo().getName();
    grayOutCalculation();
    new Thread(() -> {
      graphPanel.setGraph(currentRequest, analysisMode, selection, threadStatus, filters,
          viewContext, inputFilter);
      syncCpuSettings(false);
      GuiUtil.runLater(() -> {
        addRootMethods(roots);
        calculateAction.setEnabled(true);
        calculateButton.setEnabled(true);
        showCard(GRAPH_KEY);
      });
    }).start();
  }

  /**
   * Turns the chosen nodes into a list of method ids used as the panel's root filter; an empty
   * list gives an empty filter.
   */
  private void addRootMethods(List<MethodNode<MethodRef>> roots) {
    MethodIdCollection rootsFilter = new MethodIdList();
    for (MethodNode<MethodRef> root : roots) {
      rootsFilter.add(root.getMethodDescriptor().getId());
    }
    graphPanel.setRootMethods((MethodIdFilter) rootsFilter);
  }

  /**
   * Copies the six display settings from the options into the panel only when at least one
   * differs. For example, a disabled minimum edge ratio of 0.05 becomes 0, so a panel already at 0
   * with matching other settings is left untouched. selfTimes is true for the CUMULATED time type
   * and feeds setCumulated. A refresh follows only when initialize is true.
   */
  private void syncCpuSettings(boolean initialize) {
    GraphOptions options = getGraphOptions();
    boolean gradient = options.getColorScaleType() == MethodGraphColorScaleType.ALL;
    boolean selfTimes = options.getColorTimeType() == MethodGraphColorTimeType.CUMULATED;
    float minEdgeRatio = options.isMinEdgeRatioEnabled() ? options.getMinEdgeRatio() : 0;
    boolean codeNodes = options.isShowCodeNodes();
    boolean callCounts = options.isShowCallCounts();
    LabelMode labelMode = options.getLabelMode();

    boolean changed = gradient != graphPanel.isGradient()
        || selfTimes != graphPanel.isCumulated()
        || minEdgeRatio != graphPanel.getMinEdgeRatio()
        || codeNodes != graphPanel.isShowCodeNodes()
        || callCounts != graphPanel.isShowCallCounts()
        || labelMode != graphPanel.getLabelMode();

    if (changed) {
      graphPanel.setGradient(gradient);
      graphPanel.setCumulated(selfTimes);
      graphPanel.setMinEdgeRatio(minEdgeRatio);
      graphPanel.setShowCodeNodes(codeNodes);
      graphPanel.setShowCallCounts(callCounts);
      graphPanel.setLabelMode(labelMode);

      if (initialize) {
        graphPanel.refresh(true);
      }
    }
  }

  private GraphOptions getGraphOptions() {
    return getOptions().getCallGraphOptions();
  }

  public void invokeGraphAction() {
    performAction((Action) graphPanel.getGraphAction());
  }

  @Override
  public boolean acceptsStatus(RequestTracker.Status status) {
    return !status.isCanceled();
  }

  /**
   * The graph view offers no source, bytecode, filter or mark actions, so these return null and
   * updateNodeActions does nothing.
   */
  @Override
  public ShowSourceAction getShowSourceAction() {
    return null;
  }

  @Override
  public ShowBytecodeAction getShowBytecodeAction() {
    return null;
  }

  @Override
  public AddFilterAction getAddFilterAction() {
    return null;
  }

  @Override
  public void updateNodeActions() {
  }

  @Override
  public MarkMethodAction getMarkMethodAction() {
    return null;
  }

  @Override
  public boolean supportsAnalysis() {
    return true;
  }

  @Override
  public List<FilterSpec> getFilters() {
    return null;
  }

  @Override
  public TableModelSource<?> getTableModelSource() {
    return null;
  }

  @Override
  public ViewContext getViewContext() {
    return currentRequest.getContext();
  }

  /**
   * The target and filters parameters are not used: the analysis is always built for the method of
   * the node selected in the graph, and the panel's pending-analysis flag is cleared afterwards.
   */
  @Override
  public CallTreeAnalysis createAnalysis(AnalysisTarget target,
      List<FilterSpec> filters,
      AnalysisSettings settings) {
    CallTreeNode calleeRequest = wrapMethodId(graphPanel.getSelectedNode().getMethodId());
    CallTreeAnalysis analysis = createGraphRequest(calleeRequest, settings);
    graphPanel.setAnalysisPending(false);
    return analysis;
  }

  /**
   * Builds an analysis over the current graph with the panel's call tree, node and edge models.
   * The current request's input filter is used, or TreeSortOrder.NONE when it has none, so its
   * input text and options can be read without a null check.
   */
  private CallTreeAnalysis createGraphRequest(CallTreeNode calleeRequest,
      AnalysisSettings settings) {
    GraphSettings graphSettings = graphPanel.getGraphSettings();
    TreeSortOrder inputFilter = getInputOrDefault((ProfilerBase) currentRequest.getRequest());
    return new GraphCallTreeAnalysis(AnalysisTarget.create(calleeRequest), settings,
        Collections.emptyList(), graphSettings.getCallTree(), currentRequest.getGraph(),
        graphSettings.getNodeModel(), graphSettings.getEdgeModel(), this, getFrontend().getTreeSettings(),
        this, inputFilter, inputFilter.getInputText(),
        asFilterOptions(inputFilter), currentRequest.getSnapshot(), sessionName,
        getSessionModel(), 0);
  }

  private TreeSortOrder getInputOrDefault(ProfilerBase request) {
    TreeSortOrder filter = request.getInputFilter();
    return filter != null ? filter : TreeSortOrder.NONE;
  }

  /**
   * Filter options that are not AnalysisOptions are replaced by a fresh default AnalysisOptions.
   */
  private AnalysisOptions asFilterOptions(TreeSortOrder inputFilter) {
    FilterOptions filterOptions = inputFilter.getOptions();
    if (filterOptions instanceof AnalysisOptions) {
      return (AnalysisOptions) filterOptions;
    } else {
      return new AnalysisOptions();
    }
  }

  /**
   * Wraps a bare method id in a tree node, since the analysis API takes call tree nodes rather
   * than graph ids.
   */
  private CallTreeNode wrapMethodId(final long methodId) {
    return new MethodTreeNode(new MethodKey(methodId, (short) 0), null);
  }

  @Override
  public void addAnalysisViews(List<AnalysisView> list) {
    list.add(backtracesAnalysis);
    list.add(cumulatedOutgoingAnalysis);
  }

  @Override
  public AnalysisResults getAnalysisResults() {
    return extraAnalysis;
  }

  /**
   * getFrontend reads super.getContainer, so this override does not call itself.
   */
  @Override
  public ViewContainer getContainer() {
    return getFrontend();
  }

  @Override
  public AnalysisContext getAnalysisContext() {
    return getFrontend();
  }

  /**
   * Callback that receives the finished CallGraphResult from requestGraph.
   */
  public interface GraphAvailableListener {
    void graphAvailable(CallGraphResult result);
  }
}
