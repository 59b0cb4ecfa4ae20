/*
 * Hosts the call graph tab of the CPU section, switching between a record-data prompt, a wait card
 * and the graph card. A graph is built in one of two ways. The CallGraphWizard takes over the
 * ReferenceIndexMessage responses while it is open. Alternatively, requestCallGraph stores the
 * current thread, status and aggregation choices, sends a CallGraphRequest, and responseReceived
 * later turns the response into a graph. Both paths end in loadGraph, which fills the graph panel
 * on a background thread, applies the display options from the session's MethodGraphSettings and
 * focuses the start nodes. The add-nodes dialog then lets further nodes of the same graph be
 * focused.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.ReferenceIndexMessage;
import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.comm.request.CallGraphRequest;
import com.zendeno.core.comm.request.ThreadStatus;
import com.zendeno.core.model.CallStats;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.ui.settings.CallGraphLegend;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.settings.MethodGraphSettings;
import com.zendeno.frontend.chart.options.MethodFilter;
import com.zendeno.frontend.chart.options.TimeCalculation;
import com.zendeno.frontend.views.CpuViewSection;
import com.zendeno.frontend.views.common.menus.ExportContext;
import com.zendeno.frontend.views.common.menus.ImportContext;
import com.zendeno.frontend.tables.LabeledButtonPanel;
import com.zendeno.frontend.tables.TabbedStatsPanel;
import com.zendeno.frontend.views.cpu.ProfilerSession;
import com.zendeno.frontend.views.cpu.graph.actions.AddNodesAction;
import com.zendeno.frontend.views.cpu.graph.actions.CreateGraphAction;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class CallGraphView extends TabbedStatsPanel<SessionFrame> implements ResponseListener {
    private static final String graphViewId = "zendeno.views.cpu.graph";

    private static final String recordNoticeKey = "recordNotice";
    private static final String waitKey = "wait";
    private static final String graphKey = "graph";

    private CreateGraphAction createGraphButton;
    private AddNodesAction addNodesButton;
    private LabeledButtonPanel recordPrompt;
    private WaitPanel waitPanel;
    private CallGraphPanel graphPanel;

    private CallGraphWizard createGraphDialog;
    private MethodSelectionDialog addNodesDialog;

    /**
     * The last call graph received; responseReceived and showWizard replace it, and loadGraph and
     * the add-nodes dialog read it.
     */
    private ReferenceIndexMessage callGraph;
    /**
     * These four fields are stored by requestCallGraph before the request is sent, so
     * responseReceived can rebuild the graph with the same choices.
     */
    private Long threadId;
    private Object selectedThread;
    private ThreadStatus threadStatus;
    private AggregationSettings aggregationLevel;
    private CallGraphLegend sideBar;

    public CallGraphView(CpuViewSection view) {
        super(view);
        setDisplayName("Call Graph");
    }

    public String getTitle() {
        return graphViewId;
    }

    public void setGraphEnabled(boolean enabled) {
        getGraphState().setShowSignature(enabled);
    }

    public boolean isGraphEnabled() {
        return getGraphState().isShowSignature();
    }

    public CreateGraphAction getCreateGraphButton() {
        return createGraphButton;
    }

    public AddNodesAction getAddNodesButton() {
        return addNodesButton;
    }

    public void refresh() {
        super.refresh();
        // The legend stays only while the graph card is shown; any other card clears it.
        if (!getCurrentCard().equals(graphKey)) {
            setLegendModel(null);
        }
    }

    public boolean hasView(String name) {
        // True only for the name "threads", and only while the view is on screen.
        return name.equals("threads") && isShowing();
    }

    public void responseReceived(final ResponseEvent responseEvent) {
        // Handling is posted to the Swing event thread. The start node is the index entry whose id
        // equals the threadId given to requestCallGraph; if there is none, an empty array is
        // passed and no node is focused.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                callGraph = (ReferenceIndexMessage) responseEvent.getResponse();
                CallStats node = (CallStats) callGraph.getIndexById().get(threadId);
                CallStats[] nodes;
                if (node != null) {
                    nodes = new CallStats[]{node};
                } else {
                    nodes = new CallStats[0];
                }
                resetView();
                loadGraph(nodes, aggregationLevel, selectedThread, threadStatus);
            }
        });
    }

    public synchronized void onConfigLoaded(NamedEvent k) {
        MethodGraphSettings settings = getGraphState();

        // Reacts only when the loaded configuration's name matches the settings class name.
        // Options are reapplied to the graph only while the session is active, but the signature
        // check box is synced either way.
        if (settings != null && k.getName().equals(settings.getClassName())) {
            if (getFrame().getMenuBarHolder().isActive()) {
                applyGraphOptions();
            }
            graphPanel.getToggleAction().getCheckBox().setSelected(settings.isShowSignature());
        }
    }

    public void removeView() {
        super.removeView();
        // Clears the graph and disables adding nodes, since there is no graph left to add to.
        graphPanel.resetGraph();
        addNodesButton.setEnabled(false);
    }

    public void onRefresh() {
        super.onRefresh();
        SessionFrame application = getFrame();
        // The record prompt is shown only when CPU data is neither being recorded nor read from a
        // snapshot, and creating a graph is disabled in that case.
        if (!application.getSession().getPendingCallback().isRecording() && !application.getMenuBarHolder().isSnapshotMode()) {
            showState(recordNoticeKey);
            createGraphButton.setEnabled(false);
        } else {
            showState("enabled");
            createGraphButton.setEnabled(true);
        }
        graphPanel.getToggleAction().getCheckBox().setSelected(getGraphState().isShowSignature());
    }

    public void onLoad() {
        super.onLoad();
        createGraphButton.setEnabled(false);
        // A wizard that is still open when new data loads is completed, which also re-enables its
        // navigation buttons.
        if (createGraphDialog != null && createGraphDialog.isVisible()) {
            createGraphDialog.complete();
        }
    }

    public LegendModel getViewModel() {
        return sideBar;
    }

    public boolean showWizard() {
        if (createGraphDialog == null) {
            createGraphDialog = new CallGraphWizard(this);
        }

        SessionController session = getFrame().getMenuBarHolder();

        // while the wizard is open, it receives the call graph responses instead of this view
        session.unregisterHandler(ReferenceIndexMessage.class, this);
        session.registerHandler(ReferenceIndexMessage.class, createGraphDialog);
        createGraphDialog.showInFrame(getParentWindow());
        // Once showInFrame returns, the handlers are swapped back so later responses reach this
        // view again.
        session.unregisterHandler(ReferenceIndexMessage.class, createGraphDialog);
        session.registerHandler(ReferenceIndexMessage.class, this);

        // The graph is built from the wizard's result only when its completed flag is false;
        // onPhaseChanged clears that flag, and complete sets it (complete is also called from
        // onLoad).
        if (!createGraphDialog.isCompleted()) {
            callGraph = createGraphDialog.getCallGraph();
            CallStats[] nodes = createGraphDialog.getMethodPanel().getStartNodes();
            GraphOptionsPanel options = createGraphDialog.getOptionsPanel();
            loadGraph(nodes, options.getAggregationLevel(), options.getThreadGroup(), options.getThreadStatus());
        }

        return true;
    }

    public void requestCallGraph(Long id) {
        // Both buttons stay disabled until loadGraph has finished handling the response.
        showCard(waitKey);
        createGraphButton.setEnabled(false);
        addNodesButton.setEnabled(false);

        CpuViewSection application = getApplication();
        application.reloadTimeline();

        ProfilerSession controls = application.getControls();
        // The request covers the thread ids of the current selection, with the aggregation and
        // status chosen in the profiler controls.
        CallGraphRequest message = new CallGraphRequest(
                application.getSelection().getThreadIds(), controls.getSelectedAggregation(),
                controls.getSelectedThreadStatus());

        threadId = id;
        selectedThread = controls.getSelectedThreadGroup();
        threadStatus = controls.getSelectedThreadStatus();
        aggregationLevel = controls.getSelectedAggregation();

        getFrame().getMenuBarHolder().sendRequestMonitor(message);
    }

    public void showAddNodesDialog() {
        if (addNodesDialog == null) {
            addNodesDialog = new MethodSelectionDialog(getFrame(), "Add Nodes To Graph");
        }

        // updateNodes rebuilds the table only when callGraph is a different object from the last
        // one shown; otherwise it just clears the selection.
        addNodesDialog.updateNodes(callGraph, graphPanel.getAggregation());
        addNodesDialog.showDialog(true);
        // Nodes are added only when the dialog ended without being cancelled.
        if (!addNodesDialog.isCanceled()) {
            addNodes(addNodesDialog.getSelectedNodes());
        }
    }

    protected LabeledButtonPanel createEmptyPanel() {
        return new LabeledButtonPanel<CallGraphView>(this, createGraphButton, "No graph has been calculated. Press", "to prepare a new call graph");
    }

    protected void buildHeader() {
        super.buildHeader();

        createGraphButton = new CreateGraphAction(this);
        addNodesButton = new AddNodesAction(this);
    }

    protected void registerButtons(ImportContext context) {
        super.registerButtons(context);
        context.addButton(createGraphButton, ImportContext.VIEW_GROUP);
        context.addButton(addNodesButton, ImportContext.VIEW_GROUP);
        context.addSeparator(ImportContext.VIEW_GROUP);
    }

    protected void registerComponents(ExportContext context) {
        super.registerComponents(context);
        context.addItem(createGraphButton, ExportContext.VIEW_SECTION);
        context.addItem(addNodesButton, ExportContext.VIEW_SECTION);
    }

    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        createGraphButton.setEnabled(enabled && getFrame().getMenuBarHolder().isActive());
    }

    public void propertyChange(PropertyChangeEvent event) {
        String propertyName = event.getPropertyName();

        // A "record" change to true shows the enabled state; other properties, and record turning
        // false, go to the superclass.
        if (propertyName.equals("record") && (Boolean) event.getNewValue()) {
            showState("enabled");
        } else {
            super.propertyChange(event);
        }
    }

    protected void buildPanels() {
        super.buildPanels();

        recordPrompt = new LabeledButtonPanel<CallGraphView>(this, getApplication().getToolbar(), "Press", "to record CPU data");
        waitPanel = new WaitPanel(this);
        graphPanel = new CallGraphPanel(this);

        // Without legend support sideBar stays null, so getViewModel returns null and refreshGraph
        // sets no legend.
        if (supportsLegend()) {
            sideBar = new CallGraphLegend(getFrame());
        }
    }

    protected void buildLayout() {
        super.buildLayout();
        addStateCard(recordPrompt, recordNoticeKey);
        addCard(waitPanel, waitKey);
        addCard(graphPanel, graphKey);
    }

    protected void buildBody() {
        super.buildBody();

        SessionController sessionController = getFrame().getMenuBarHolder();
        // From here on, call graph responses arrive at responseReceived, except while showWizard
        // has handed them to the wizard.
        sessionController.registerHandler(ReferenceIndexMessage.class, this);
        // Toolbar property changes, including "record", arrive at propertyChange.
        getApplication().getToolbar().addPropertyChangeListener(this);
    }

    private CpuViewSection getApplication() {
        return ((CpuViewSection) getParentView());
    }

    private void loadGraph(final CallStats[] nodes, final AggregationSettings aggregation, final Object selection, final ThreadStatus status) {
        // The wait card stays up while the background thread loads the snapshot, applies options
        // and focuses the nodes, then the graph card replaces it.
        showCard(waitKey);

        new Thread() {
            public void run() {
                graphPanel.loadSnapshot(callGraph, aggregation, selection, status);
                // Runs after loadSnapshot so the freshly loaded graph is compared against, and set
                // to, the current display options.
                applyGraphOptions();
                addNodes(nodes);
                addNodesButton.setEnabled(true);
                createGraphButton.setEnabled(true);
                showCard(graphKey);
            }
        }.start();
    }

    private void addNodes(CallStats[] nodes) {
        // The graph panel receives node ids rather than CallStats objects; an empty array gives an
        // empty list.
        List list = new ArrayList();

        for (CallStats node : nodes) {
            list.add(node.getId());
        }

        graphPanel.focusSelection(list);
    }

    private void applyGraphOptions() {
        MethodGraphSettings settings = getGraphState();
        boolean scaleOverAll = settings.getColorScaleBase() == MethodFilter.ALL;
        boolean showTotalTime = settings.getColorInformation() == TimeCalculation.cumulated;
        // Without a percentage threshold the minimum is 0.0.
        float minPercent = settings.isUsePercentageThreshold() ? settings.getPercentageThreshold() : 0.0F;
        // The graph is rebuilt only when one of the three values differs from the panel's. For
        // example, turning on a 5 percent threshold while the panel holds 0.0 makes changed true,
        // while reapplying identical settings does nothing.
        boolean changed = scaleOverAll != graphPanel.isScaleOverAll() || showTotalTime != graphPanel.isShowTotalTime() || minPercent != graphPanel.getMinPercent();

        if (changed) {
            graphPanel.setScaleOverAll(scaleOverAll);
            graphPanel.setShowTotalTime(showTotalTime);
            graphPanel.setMinPercent(minPercent);
            graphPanel.rebuildGraph();
        }
    }

    private MethodGraphSettings getGraphState() {
        return getFrame().getSession().getCallGraphSettings();
    }

    public void refreshGraph() {
        // Shows this view's legend and makes the graph panel's element info the detail component.
        setLegendModel(sideBar);
        setDetailComponent(graphPanel.getElementInfo());
    }
}
