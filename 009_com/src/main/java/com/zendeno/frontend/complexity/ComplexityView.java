/*
 * Tab that drives complexity recording and shows the result as cards: a help card when no
 * complexity method is configured, start and stop prompts around recording, and a graph card once
 * data exists. It sends SET_COMPLEXITY_RECORD and GET_COMPLEXITY_DATA commands through the frame's
 * profile source. Returned data goes to updateGraph, which sets it on the graph and switches to
 * the graph card on the event thread. Property changes from the shared ComplexityRecordAction show
 * the stop card when recording starts, and enable the record toggle only while not recording.
 * Recorded data can be saved to and restored from a SessionState.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.commands.StatusBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.session.SessionState;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.args.BooleanArgument;
import com.zendeno.core.source.data.CallTreeEvent;
import com.zendeno.core.source.data.ComplexityData;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.cpu.common.panels.GraphWrapperPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.complexity.actions.ComplexityRecordAction;
import com.zendeno.frontend.cpu.view.complexity.actions.RecordToggleAction;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.statistics.CardPanel;
import com.zendeno.frontend.statistics.ToolbarPanel;
import com.zendeno.model.SessionConfig;

import java.util.List;
import java.util.Objects;

public class ComplexityView extends CardPanel<com.zendeno.frontend.FrontendFrame>
        implements ExportableView.ViewHolder<com.zendeno.frontend.FrontendFrame>, ViewListener
{
    private static final String HELP_KEY = "help";
    private static final String START_KEY = "startRecording";
    private static final String STOP_KEY = "stopRecording";
    private static final String GRAPH_KEY = "graph";
    private CalculatePanel startRecordButton;
    private CalculatePanel stopRecordButton;
    private ComplexityGraph graph;
    private RecordToggleAction recordToggle;
    /**
     * Volatile because requestRecording writes it and getRecordingRequest may read it from another
     * thread; holds only the marker of the latest record command.
     */
    private volatile ProfileSource.Marker recordingRequest;

    private static ViewDataProvider<com.zendeno.frontend.FrontendFrame> createRecordingModel(CpuView cpu) {
        // Takes a fresh model from the CPU view's factory and turns off its heap dump flag; the
        // cast assumes the factory creates a ViewAvailability.
        ViewAvailability model = (ViewAvailability)cpu.getViewFactory().create();
        model.setHeapDumpFlag(false);
        return model;
    }

    public ComplexityView(CpuView cpu, boolean isBeaconFrame) {
        super(cpu, createRecordingModel(cpu));
        applyViewState(TopLevelViewType.COMPLEXITY_ANALYSIS, isBeaconFrame);
    }

    public CpuView getComplexityFrame() {
        return (CpuView)super.getViewContext();
    }

    public ComplexityRecordAction getComplexityModel() {
        return getComplexityFrame().getComplexityRecordAction();
    }

    public RecordToggleAction getRecordToggle() {
        return recordToggle;
    }

    public void saveRecordingData(SessionState state)
    {
        // Nothing is written when no recording exists or the graph holds no data, which leaves
        // earlier state entries untouched.
        if (getComplexityModel().hasRecording())
        {
            ComplexityData data = graph.getData();
            if (data != null)
                state.setComplexityData(data.getEntries());
        }
    }

    public void loadRecordingData(SessionState state)
    {
        List saved = state.getComplexityData();
        ComplexityData data = new ComplexityData();
        // Non-empty saved entries are copied into a new ComplexityData and shown on the graph card
        // via the event thread. An empty list just gives the graph an empty data object without
        // changing cards.
        if (!saved.isEmpty()) {
            data.getEntries().addAll(saved);
            updateGraph(data);
        } else {
            graph.setData(data);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // When complexity was recorded, data already on the graph is shown directly; otherwise it
        // is fetched from the profile source. When it was not recorded, the graph is cleared and
        // the help or start card is shown.
        if (((com.zendeno.frontend.FrontendFrame)getProfilerFrame()).getProfilingState().isComplexityRecorded())
        {
            if (graph.getData().getEntries().isEmpty())
                requestComplexityData();
            else
                showCard(GRAPH_KEY);
        }
        else
        {
            graph.clear();
            showEmptyCard();
        }
    }

    @Override
    protected void createActions() {
        super.createActions();
        recordToggle = new RecordToggleAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ComplexityRecordAction model = getComplexityModel();

        String s = CpuMessages.getString("press.record.complexity.label", new Object[] { "*" });

        // Both prompt panels share the same record action; only their message text differs.
        startRecordButton = new CalculatePanel(this, model, s);

        s = CpuMessages.getString("press.stop.record.complexity.label", new Object[] { "*" });

        stopRecordButton = new CalculatePanel(this, model, s);

        graph = new ComplexityGraph(getComplexityFrame());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        addCard(new ComplexityHelpPanel(this), HELP_KEY);
        addCard(startRecordButton, START_KEY);
        addCard(stopRecordButton, STOP_KEY);
        // The wrapper refreshes the graph display each time it is activated, and it hides its own
        // toolbar.
        addCard(new GraphWrapperPanel<com.zendeno.frontend.FrontendFrame>(this, graph) {
            @Override
            public void onActivate() {
                ComplexityView.this.graph.updateDisplay();
                super.onActivate();
            }

            @Override
            protected boolean isToolbarVisible() {
                return false;
            }
        }, GRAPH_KEY);
        applyBorder();
    }

    @Override
    protected ToolbarPanel createMainPanel() {
        return new ComplexityHelpPanel(this);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        getComplexityModel().addPropertyChangeListener(evt -> {
            String propertyName = evt.getPropertyName();
            // The casts assume both properties carry Boolean values. Starting a recording
            // (record=true) shows the stop card and clears old graph data; record=false changes
            // nothing here.
            if ((propertyName.equals("record")) && ((Boolean)evt.getNewValue()).booleanValue())
            {
                showCard(STOP_KEY);
                graph.clear();
            }
            else if (propertyName.equals("recording"))
            {
                // The toggle is enabled exactly when the new recording value is false.
                recordToggle.setEnabled(!((Boolean)evt.getNewValue()).booleanValue());
            }
        });
    }

    @Override
    protected void buildStatusBar(StatusBarBuilder builder) {
        super.buildStatusBar(builder);
        builder.addComponent(recordToggle, StatusBarBuilder.RIGHT);
        builder.addComponent(getComplexityModel(), StatusBarBuilder.RIGHT);
    }

    @Override
    protected void buildPrimaryToolbar(MenuBuilder b) {
        super.buildPrimaryToolbar(b);
        // Both actions share priority NORMAL+72, so they sit together relative to other toolbar
        // entries.
        b.add(recordToggle, MenuBuilder.PRIORITY_NORMAL + 72);
        b.add(getComplexityModel(), MenuBuilder.PRIORITY_NORMAL + 72);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public boolean acceptsEvent(CallTreeEvent.EventFilterItem item) {
        return (!item.isExcluded());
    }

    @Override
    protected boolean isUndockable() {
        // Besides the base condition, undocking needs an existing recording and the graph card to
        // be showing.
        return ((super.isUndockable()) && (getComplexityModel().hasRecording()) && (Objects.equals(getCurrentCard(), GRAPH_KEY)));
    }

    public ProfileSource.Marker getRecordingRequest() {
        return recordingRequest;
    }

    public void requestRecording(boolean record)
    {
        ProfileSource frontend = ((com.zendeno.frontend.FrontendFrame)getProfilerFrame()).getProfileSource();

        // The returned marker is kept for getRecordingRequest, and each later call replaces it.
        recordingRequest = frontend.execute(CommandType.SET_COMPLEXITY_RECORD, new BooleanArgument(record));
    }

    private void updateGraph(ComplexityData data)
    {
        // invokeLater runs the graph update and card switch on the event dispatch thread, whatever
        // thread the data arrives on.
        EdtRunner.invokeLater(() -> {
            graph.setData(data);
            showCard(GRAPH_KEY);
        });
    }

    public void requestComplexityData()
    {
        ProfileSource frontend = ((com.zendeno.frontend.FrontendFrame)getProfilerFrame()).getProfileSource();

        frontend.execute(CommandType.GET_COMPLEXITY_DATA, null, ComplexityData.class, this::updateGraph);
    }

    @Override
    protected void showEmptyCard()
    {
        // Shows the help card when there is no session config or no configured method, and the
        // start card otherwise. The record action is enabled only while the profiling state
        // reports no recorded complexity.
        showCard(isComplexityEnabled() ? START_KEY : HELP_KEY);
        getComplexityModel().setEnabled(!((com.zendeno.frontend.FrontendFrame)getProfilerFrame()).getProfilingState().isComplexityRecorded());
        recordToggle.setEnabled(true);
    }

    public void toggleRecording(boolean isRecording)
    {
        ((com.zendeno.frontend.FrontendFrame)getProfilerFrame()).getProfilingState().setComplexityRecorded(isRecording);

        // A showing graph card stays; any other card is recomputed through showEmptyCard.
        if (!getCurrentCard().equals(GRAPH_KEY))
            showEmptyCard();
    }

    private boolean isComplexityEnabled()
    {
        SessionConfig conf = ((com.zendeno.frontend.FrontendFrame)getProfilerFrame()).getSessionConf();

        return (conf != null) && (conf.getComplexityConfig().isConfigured());
    }

    @Override
    public ExportableView<com.zendeno.frontend.FrontendFrame> getExportableView() {
        return graph;
    }

    @Override
    public ViewContext getViewContext() {
        return getComplexityFrame();
    }
}
