/*
 * Hosts the call graph inside the CPU view as a stack of cards: a record notice, a wait message,
 * the graph panel and the inherited empty card. A graph is made in one of two ways. In
 * isCalculable, a wizard collects the options and the starting nodes. In requestNode, a
 * SetCallTreeCommand is sent and the reply is turned into a graph by NodeResponseHandler. Both
 * paths end in buildGraph, which shows the wait card and loads the graph on a GraphBuildThread.
 * While the wizard is open, the AllocationStats handler registration moves from this view to the
 * wizard.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.SetCallTreeCommand;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.AllocationStats;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.d.b.panels.CardContainerView;
import com.zendeno.frontend.d.b.panels.MessagePanel;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.viewsettings.CallGraphSettingsDialog;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.callgraph.actions.AddNodesAction;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.ClassesView;
import com.zendeno.chart.options.MethodFilter;
import com.zendeno.chart.options.TimeMode;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CallGraphView2 extends CardContainerView implements ResponseListener, ViewKeys {

    private static final String VIEW_ID = "zendeno.views.cpu.graph";

    private static final String CARD_RECORD_NOTICE = "recordNotice";
    private static final String CARD_WAIT = "wait";
    private static final String CARD_GRAPH = "graph";

    /**
     * Package-visible so that GraphBuildCallback can re-enable it once a graph is shown.
     * onSessionStart, onSessionStop, setActionsEnabled and requestNode also toggle it.
     */
    CalculateAction recordButton;
    /**
     * Disabled while a graph is loading or after a clear, and re-enabled by GraphBuildCallback.
     */
    AddNodesAction graphAction;

    private TextButtonPanel recordPanel;
    private MessagePanel waitPanel;

    /**
     * Created in createCards and shown as the CARD_GRAPH card. GraphBuildThread loads data into it
     * off the event thread.
     */
    CallGraphView graphPanel;

    private CreateGraphWizard wizard;
    private MethodSelectionDialog methodSelectionDialog;

    /**
     * The most recent stats reply. It is set either from the wizard in isCalculable or by
     * NodeResponseHandler. GraphBuildThread builds the graph from it, and showAddNodesDialog lists
     * its nodes.
     */
    AllocationStats response;
    Long nodeId; //the node that is being loaded asynchronously
    /**
     * Together with selectedNode and graphSource, captured in requestNode from the recording
     * control, so that NodeResponseHandler builds the graph with the same options that were sent
     * in the command.
     */
    Object selectedKey;
    ThreadState selectedNode;
    GroupingType graphSource;

    /**
     * Built lazily by createDataModel and then reused for the life of the view.
     */
    private CallGraphSettingsDialog nodeProvider;

    public CallGraphView2(CpuView parent) {
        super(parent);
        setPanelName("Call Graph");
    }

    @Override
    public String getPanelTitle() {
        return VIEW_ID;
    }

    /**
     * Stores the flag in the session's view settings under auto-layout. isRecordingEnabled reads
     * it back from there.
     */
    public void setRecordingEnabled(boolean enabled) {
        getViewSettings().setAutoLayout(enabled);
    }

    public boolean isRecordingEnabled() {
        ClassesView settings = getViewSettings();
        return settings.isAutoLayout();
    }

    public CalculateAction getRecordButton() {
        return recordButton;
    }

    public AddNodesAction getGraphAction() {
        return graphAction;
    }

    @Override
    public void onSelected() {
        super.onSelected();

        //no settings dialog unless the graph is showing
        if (!getCurrentCardName().equals(CARD_GRAPH)) {
            registerUpdater((ViewSettingsDialogBase)null);
        }
    }

    @Override
    public boolean isViewEnabled(String key) {
        // Only the "threads" key is reported as enabled, and only while this view is on screen.
        return key.equals("threads") && isShowing();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        // Responses can arrive off the event thread. The handler is queued with invokeLater so
        // that the view's fields and Swing components change on the event thread.
        SwingUtilities.invokeLater(new NodeResponseHandler(this, event));
    }

    @Override
    public synchronized void onItemAdded(ItemEvent event) {
        // Reacts only to events whose name equals the settings key. A null settings object is
        // ignored.
        ClassesView settings = getViewSettings();
        if (settings != null && event.getName().equals(settings.getKey())) {
            // Graph options are re-applied only while the session is running. The auto-layout
            // toggle below is updated in every case.
            if (((FrontendFrame)getSession()).getSessionControl().isRunning()) {
                syncGraphOptions();
            }
            graphPanel.getAutoLayoutAction().getToggleModel().setSelected(settings.isAutoLayout());
        }
    }

    @Override
    public void onClear() {
        super.onClear();
        // The graph panel is emptied, and the add-nodes action stays disabled until the next graph
        // is built.
        graphPanel.resetView();
        graphAction.setEnabled(false);
    }

    @Override
    public void onSessionStart() {
        super.onSessionStart();
        FrontendFrame frame = (FrontendFrame)getSession();
        // The record button is enabled if CPU recording is already active or the session control's
        // default action is set. Otherwise the record notice card is shown.
        if (frame.getSession2().isCpuRecording() || frame.getSessionControl().getDefaultAction()) {
            showCard("enabled");
            recordButton.setEnabled(true);
        } else {
            showCard(CARD_RECORD_NOTICE);
            recordButton.setEnabled(false);
        }
    }

    @Override
    public void onSessionStop() {
        super.onSessionStop();
        recordButton.setEnabled(false);

        // A wizard still open when the session stops is cancelled. cancel() sets its flag, so
        // isCalculable then skips the graph build.
        if (wizard != null && wizard.isVisible()) {
            wizard.cancel();
        }
    }

    @Override
    public ViewSettingsDialogBase createDataModel() {
        // Returns null if settings are unavailable and no dialog has been created yet.
        if (nodeProvider == null && isSettingsAvailable()) {
            nodeProvider = new CallGraphSettingsDialog((FrontendFrame)getSession());
        }
        return nodeProvider;
    }

    @Override
    public boolean isCalculable() {
        // The wizard is created once and reused. Its setVisible(true) resets the options page each
        // time it opens.
        if (wizard == null) {
            wizard = new CreateGraphWizard(this);
        }

        //show wizard dialog
        ProfilingSessionController control = ((FrontendFrame)getSession()).getSessionControl();
        // While the wizard is open, AllocationStats replies go to the wizard instead of this view.
        // Otherwise onResponse would treat the wizard's command reply as a node request. The view
        // is registered again afterwards.
        control.removeMessageHandler(AllocationStats.class, this);
        control.addMessageHandler(AllocationStats.class, wizard);
        wizard.showDialog(getHostWindow());
        control.removeMessageHandler(AllocationStats.class, wizard);
        control.addMessageHandler(AllocationStats.class, this);

        // createSidebar returns the wizard's cancel flag. The graph is built only when the wizard
        // ended without cancel. The starting nodes come from the node page, and the thread options
        // come from the options page.
        if (!wizard.createSidebar()) {
            response = wizard.getResponse();
            CallGraphNode[] nodes = wizard.hideBusyOverlay().getSelectedNodes();

            CallGraphOptionsPanel options = wizard.getLayeredRoot();
            buildGraph(nodes, options.getAggregationLevel(), options.getSelectedThread(), options.getThreadStatus());
        }

        // Returns true whether the wizard was finished or cancelled.
        return true;
    }

    /**
     * Asks for fresh call tree stats using the recording control's current thread ids, grouping
     * and thread state. The graph is rebuilt around nodeId when the reply reaches
     * NodeResponseHandler.
     */
    public void requestNode(Long nodeId) {
        // The wait card is shown and both actions are disabled until GraphBuildCallback restores
        // them.
        showCard(CARD_WAIT);
        recordButton.setEnabled(false);
        graphAction.setEnabled(false);

        CpuView owner = getGraphView();
        owner.refreshThreadView();

        RecordingControl recordingControl = owner.getRecordingControl();
        SetCallTreeCommand command = new SetCallTreeCommand(
            owner.getSessionState().getThreadIds(), recordingControl.getGroupingType(),
            recordingControl.getThreadState());

        // These fields are stored before sendCommand, so they are already set when the reply
        // handler reads them.
        this.nodeId = nodeId;
        selectedKey = recordingControl.getThreadSelection().getValue();
        selectedNode = recordingControl.getThreadState();
        graphSource = recordingControl.getGroupingType();

        ((FrontendFrame)getSession()).getSessionControl().sendCommand(command);
    }

    public void showAddNodesDialog() {
        // Created once, with a SelectedNodeProvider, so that the dialog's table takes its thread
        // status from the graph panel's selection panel.
        if (methodSelectionDialog == null) {
            methodSelectionDialog = new MethodSelectionDialog((FrontendFrame)getSession(), "Add Nodes To Graph", new SelectedNodeProvider(this));
        }
        // Lists the nodes of the current response, grouped the way the graph panel currently
        // groups them.
        methodSelectionDialog.showNodes(response, graphPanel.getGroupingType());
        methodSelectionDialog.setShown(true);
        // Only a dialog closed without cancel focuses the chosen nodes in the graph.
        if (!methodSelectionDialog.wasCancelled()) {
            setNodes(methodSelectionDialog.getSelectedNodes());
        }
    }

    @Override
    protected TextButtonPanel createEmptyPanel() {
        // The empty card embeds the record button between the two text fragments.
        return new TextButtonPanel(this, recordButton, "No graph has been calculated. Press", "to prepare a new call graph");
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Both actions are created here, in onInit, so they exist before the menu, toolbar and
        // empty panel reference them.
        recordButton = new CalculateAction(this);
        graphAction = new AddNodesAction(this);
    }

    @Override
    protected void configureMenu(MenuBuilder builder) {
        super.configureMenu(builder);
        // The parent CPU view's toolbar action is added as a toggle ahead of this view's own
        // actions.
        builder.addToggleAction(getGraphView().getToolbar(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        builder.addAction(recordButton, MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(graphAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder builder) {
        super.configureToolbar(builder);
        builder.addToggleAction(getGraphView().getToolbar(), ToolBarBuilder.PRIORITY_HIGH);

        builder.addSeparator(ToolBarBuilder.PRIORITY_HIGH);
        builder.addAction(recordButton, ToolBarBuilder.PRIORITY_NORMAL);
        builder.addAction(graphAction, ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    public void setActionsEnabled(boolean enable) {
        super.setActionsEnabled(enable);
        // The record button is enabled only when enabling is requested and the session is running.
        recordButton.setEnabled(enable && ((FrontendFrame)getSession()).getSessionControl().isRunning());
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // A "record" property that turns true shows the "enabled" card. Any other event, including
        // "record" turning false, goes to the superclass.
        if (event.getPropertyName().equals("record") && (Boolean)event.getNewValue()) {
            showCard("enabled");
        } else {
            super.propertyChange(event);
        }
    }

    @Override
    protected void createCards() {
        super.createCards();
        // The cards are only created here. layoutPanel then adds them, so it relies on these
        // fields already being set.
        recordPanel = new TextButtonPanel(this, getGraphView().getToolbar(), "Press", "to record CPU data");
        waitPanel = new MessagePanel(this, "Preparing call graph ...");
        graphPanel = new CallGraphView(this);
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        addCard((JComponent)recordPanel, CARD_RECORD_NOTICE);
        addCard(waitPanel, CARD_WAIT);
        addCard(graphPanel, CARD_GRAPH);
        // The view starts on the empty card, whose text and button come from createEmptyPanel.
        showEmptyCard();
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();

        //register view as handler:
        ((FrontendFrame)getSession()).getSessionControl().addMessageHandler(AllocationStats.class, this);
        //handle property changes on the toolbar
        getGraphView().getToolbar().addPropertyChangeListener(this);
    }

    /**
     * Assumes the parent container is always a CpuView.
     */
    private CpuView getGraphView() {
        return (CpuView)getParentContainer();
    }

    /**
     * The graph loads on a separate thread, and the wait card covers the view until
     * GraphBuildCallback shows the graph card.
     */
    final void buildGraph(final CallGraphNode[] nodes, final GroupingType source, final Object key, final ThreadState node) {
        showCard(CARD_WAIT);

        Thread thread = new GraphBuildThread(this, source, key, node, nodes);
        thread.start();
    }

    /**
     * Collects the node ids in array order and passes them to the graph panel to focus. An empty
     * array focuses an empty list.
     */
    void setNodes(CallGraphNode[] nodes) {
        List ids = new ArrayList();
        for (CallGraphNode node: nodes) {
            ids.add(node.getId());
        }
        graphPanel.focusNodes(ids);
    }

    /**
     * Copies four display settings into the graph panel and refreshes only if at least one
     * differs.
     */
    final void syncGraphOptions() {
        ClassesView settings = getViewSettings();

        boolean scaleOverAll = settings.getColorScale() == MethodFilter.ALL;
        boolean showTotal = settings.getColorInfo() == TimeMode.CUMULATED;
        // When the threshold is not hidden, 0 is used. For example, a threshold of 2.5 with hiding
        // on gives 2.5, and the same threshold with hiding off gives 0.
        float minPercent = settings.isHideThreshold() ? settings.getThreshold() : 0f;
        boolean showAverage = settings.isShowAverageTimes();

        // Exact comparison, including the float. The panel is refreshed only when some value
        // actually changed.
        boolean scaleChanged =
            scaleOverAll != graphPanel.getScaleOverAll() ||
            showTotal != graphPanel.getShowTotal() ||
            minPercent != graphPanel.getMinPercent() ||
            showAverage != graphPanel.getShowAverage();
        if (scaleChanged) {
            graphPanel.setScaleOverAll(scaleOverAll);
            graphPanel.setShowTotal(showTotal);
            graphPanel.setMinPercent(minPercent);
            graphPanel.setShowAverage(showAverage);
            graphPanel.refreshView();
        }
    }

    /**
     * Assumes the session is always a FrontendFrame.
     */
    private ClassesView getViewSettings() {
        return ((FrontendFrame)getSession()).getSession2().getClassesView();
    }

    /**
     * Puts the wizard's options page back to its default choices; before the first wizard there
     * is nothing to reset.
     */
    void resetOptions() {
        if (wizard != null) {
            wizard.getLayeredRoot().resetSelections();
        }
    }

    /**
     * Registers the lazily created settings dialog, which may be null, and adds the graph panel's
     * export action to the view.
     */
    public void refresh() {
        registerUpdater(createDataModel());
        addAction(graphPanel.getExportAction());
    }
}
