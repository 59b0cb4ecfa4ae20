/*
 * Shows charts of probe tracking data for one probe, with a drop-down of tracked elements above
 * the chart and a record notice card shown after clearing or once the last element is removed.
 * Tracking starts in showAddDialog, which submits an enabling TrackingRequest and registers a
 * result through getOrCreateResult. stopTracking submits a disabling request and records its id,
 * so that later telemetry for that element is skipped until a StubResponse with that id arrives.
 * Incoming ProbeTelemetryResponse data is shifted into the session time base and appended to each
 * result's column series and to a summed total series, and then a result update is queued through
 * FrontendUtil.invokeSafely. The trackedResults map is shared by response handling and the UI
 * methods, and each of them locks on it.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.text.ReportWriter;
import com.zendeno.agent.probe.structures.TrackingInfo;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.chart.options.GraphType;
import com.zendeno.core.comm.command.TrackingRequest;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProbeTelemetryResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SingleProbeData;
import com.zendeno.core.comm.response.StubResponse;
import com.zendeno.core.comm.response.TrackingData;
import com.zendeno.core.model2.ProbeData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.data.stats.ControlObjectResult;
import com.zendeno.core.data.stats.HotSpotCountResult;
import com.zendeno.core.data.stats.HotSpotTimeResult;
import com.zendeno.core.data.stats.ProbeStatistic;
import com.zendeno.core.data.stats.TrackingResult;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.d.b.charts.GraphTypeController;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.ProbeTrackerSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probe.SelectableView;
import com.zendeno.frontend.ui.BookmarkController;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProbeTrackerView extends GraphTypeController implements ResponseListener, SelectableView, ViewKeys {

    /**
     * Card name of the record notice panel. onClear and stopTracking switch to it, and refresh
     * checks for it; the chart card uses the literal "enabled" instead.
     */
    private static final String RECORD_NOTICE_STATE = "recordNotice";
    private static final String TIMELINE_VIEW_KEY = "zendeno.views.probes.timeLine";
    /**
     * Package-private so TrackerEnableTask and TrackerSelectTask can reach it. It is assigned in
     * createCards, so it is null until then.
     */
    TrackedElementsPanel selectorPanel;
    private TextButtonPanel recordNotice;
    /**
     * Maps each TrackingInfo to its TrackingResult in insertion order, which loadResults keeps
     * when it fills the drop-down. The map itself is the lock for onResponse, getOrCreateResult
     * and stopTracking.
     */
    private final LinkedHashMap trackedResults = new LinkedHashMap();
    private TrackingSelectionDialog selectionDialog;
    private ProbeDetailView context;
    /**
     * Created in onInit and read by TrackerEnableTask, which marks it as recording once the first
     * element is enabled.
     */
    RecordTrackerAction recordAction;
    /**
     * Maps a TrackingInfo to its finished styled label; getTrackerLabel only stores labels whose
     * IDs were all resolved.
     */
    private Map labelCache = new HashMap();
    // request ids of pending removals, mapped to the tracking info being removed
    private Map removedIds = new HashMap();
    /**
     * Export option that picks the drop-down entry; validateSettings reads it and addFormatOption
     * documents it.
     */
    public static final String INDEX_PROPERTY = "index";

    /**
     * The super call starts with an empty ProbeStatistic as the store. The constructor then
     * registers this view with the session controller for ProbeTelemetryResponse and StubResponse
     * messages and as a trigger listener, so responses reach onResponse.
     */
    public ProbeTrackerView(ProbeDetailView p_context) {
        super(p_context.getConfig(), new ProbeStatistic(Collections.EMPTY_LIST, false, ((FrontendFrame) p_context.getSession().getSession()).getSessionControl()),
              BaseView.sharedAvailability);
        context = p_context;
        ProfilingSessionController psc = ((FrontendFrame) getSession()).getSessionControl();
        psc.addMessageHandler(ProbeTelemetryResponse.class, this);
        psc.addMessageHandler(StubResponse.class, this);
        psc.addTriggerListener(this);
        setModeButtonsEnabled(true);
        refreshGraph();
    }

    public ProbeDetailView getContext() {
        return context;
    }

    @Override
    protected BaseViewPanel getDelegate() {
        return context.getSession();
    }

    @Override
    public void applyResults(ProfileData p_data) {
        // Results are handed to the probe's stored data only after recording has started at least
        // once.
        if (recordAction.hasStarted()) {
            findProbeData(p_data).addTrackers(trackedResults);
        }
    }

    /**
     * Replaces the tracked results with the trackers stored for this probe. If there are none, the
     * map stays empty and the card and drop-down are left unchanged; otherwise the chart card is
     * shown and the drop-down is filled in map order.
     */
    @Override
    public void loadResults(ProfileData p_data) {
        trackedResults.clear();
        LinkedHashMap t_results = findProbeData(p_data).getTrackers();
        if (t_results.size() > 0) {
            trackedResults.putAll(t_results);
            setCurrentCard("enabled");
            selectorPanel.addTrackingInfos(trackedResults.keySet());
        }
    }

    /**
     * The probe's data is looked up by the probe name and the agent probe taken from the settings.
     */
    private ProbeData findProbeData(ProfileData p_data) {
        final ProbeSettings t_config = getProbeNode();
        return p_data.getProbeData(t_config.getName(), t_config.getAgentProbe());
    }

    public String getTrackerName() {
        return "ProbeTracker";
    }

    @Override
    protected void addFormatOption(List p_descr) {
        super.addFormatOption(p_descr);
        p_descr.add(new CliOption(INDEX_PROPERTY, "[number]", "Sets the zero-based index of the drop-down list that contains the "
                                                                 + "tracked elements. The default value is 0."));
    }

    /**
     * The index defaults to "0". A non-numeric value such as "abc" returns false at once. An
     * out-of-range value, such as 2 when the list holds two entries, only prints a message and
     * still goes on to the superclass validation.
     */
    @Override
    public boolean validateSettings(Properties p_config, ReportFormat p_format) {
        try {
            String t_value = p_config.getProperty(INDEX_PROPERTY, "0");
            final int t_index = Integer.parseInt(t_value);
            if (!selectorPanel.selectIndex(t_index)) {
                System.err.println("Value for " + INDEX_PROPERTY + " is out of range");
            }
        } catch (NumberFormatException t_e) {
            System.err.println("Invalid value for " + INDEX_PROPERTY);
            return false;
        }
        return super.validateSettings(p_config, p_format);
    }

    @Override
    public void repaintView() {
        ProfilingSessionController t_controller = ((FrontendFrame) getSession()).getSessionControl();
        // Data is only requested while the session is running; the answers arrive later through
        // onResponse.
        if (t_controller.isRunning()) {
            t_controller.requestProbeEventData(getTrackerKey());
            t_controller.requestProbeTelemetries();
        }
    }

    @Override
    public void setHighlighted(boolean p_flag) {
    }

    @Override
    public ExportView getFileChooser() {
        return this;
    }

    @Override
    public boolean applyProperties(Properties p_config) {
        return false;
    }

    @Override
    public boolean isViewEnabled(String p_key) {
        // True only for the "probeTelemetries" key, and only while the probe records events and
        // this view is showing.
        return (p_key.equals("probeTelemetries") && getContext().getNode().isRecordingEvents() && isShowing());
    }

    protected TrackerChartView createChartView() {
        return new TrackerChartView(this);
    }

    @Override
    protected AbstractTimeAxisSettings createTimeAxisSettings() {
        return new ProbeTrackerSettings((FrontendFrame) getSession());
    }

    /**
     * Resets the store and forgets all results and the started flag. Recording can be started
     * again unless the session is read-only.
     */
    @Override
    public void onClear() {
        super.onClear();
        getCurrentStore().reset();
        trackedResults.clear();
        recordAction.resetStarted();
        setCurrentCard(RECORD_NOTICE_STATE);
        recordAction.setEnabled(!((FrontendFrame) getSession()).getSessionControl().isReadOnly());
    }

    public StatisticsView getProbeConfig() {
        return ((FrontendFrame) getSession()).getSession2().getProbeTracker();
    }

    /**
     * After a snapshot is unloaded, neither recording nor adding or removing elements is possible.
     */
    @Override
    public void onSnapshotUnload() {
        super.onSnapshotUnload();
        recordAction.setEnabled(false);
        recordAction.setRecording(false);
        selectorPanel.disableButtons();
    }

    /**
     * When shown, the view registers again for telemetry responses and drops the trigger listener
     * that the constructor added.
     */
    @Override
    public void onShown() {
        super.onShown();
        ProfilingSessionController t_controller = ((FrontendFrame) getSession()).getSessionControl();
        t_controller.removeTriggerListener(this);
        t_controller.addMessageHandler(ProbeTelemetryResponse.class, this);
    }

    @Override
    public void refresh() {
        super.refresh();
        // While the notice card shows, only a null updater is registered; otherwise fresh data is
        // requested.
        if (getCurrentCard().equals(RECORD_NOTICE_STATE)) {
            registerUpdater((ViewSettingsDialogBase) null);
        } else {
            repaintView();
        }
    }

    /**
     * Both branches hold the trackedResults lock, so data appends and removal bookkeeping never
     * interleave with getOrCreateResult or stopTracking.
     */
    @Override
    public void onResponse(ResponseEvent p_evt) {
        final ProfilingData t_response = p_evt.getResponse();
        if (t_response instanceof ProbeTelemetryResponse) {
            synchronized (trackedResults) {
                handleTrackingUpdate((ProbeTelemetryResponse) t_response);
            }
        } else if (t_response instanceof StubResponse) {
            synchronized (trackedResults) {
                handleTrackingRemoval((StubResponse) t_response);
            }
        }
    }

    private void handleTrackingUpdate(final ProbeTelemetryResponse p_response) {
        final int t_timeOffset = ((FrontendFrame) getSession()).getSessionView().getTimeOrigin();
        // shift the telemetry times into the session's time base
        final int[] t_times = p_response.getTelemetryTimes().toIntArray();
        for (int t_i = 0; t_i < t_times.length; t_i++) {
            t_times[t_i] += t_timeOffset;
        }
        for (Iterator t_iter = p_response.getData().iterator(); t_iter.hasNext();) {
            final SingleProbeData t_data = (SingleProbeData) t_iter.next();
            // Only data whose name equals this probe's name is used.
            if (t_data.getName().equals(getTrackerKey())) {
                for (Iterator t_trackingIter = t_data.getTrackingDataList().iterator(); t_trackingIter.hasNext();) {
                    final TrackingData t_trackData = (TrackingData) t_trackingIter.next();
                    final TrackingInfo t_info = t_trackData.getTrackingInfo();
                    // Elements with a pending stop request are skipped. Otherwise
                    // getOrCreateResult would create the result that stopTracking just removed
                    // again and add the element back to the drop-down.
                    if (removedIds.containsValue(t_info)) {
                        continue;
                    }
                    // For an unknown element this creates the result and queues a
                    // TrackerEnableTask, so telemetry alone can add entries to the drop-down.
                    final TrackingResult t_result = getOrCreateResult(t_info, false);
                    final SeriesData t_mainTable = t_result.getResultTable();
                    final int t_startIndex = t_trackData.getStartIndex();
                    final IntArrayList[] t_values = t_trackData.getData();
                    int[] t_totals = null;
                    // Column i of the data goes into column series i of the result, starting at
                    // the start index. When the result has a main table, the columns are also
                    // summed position by position; for example, columns [1,2] and [3,4] give
                    // totals [4,6].
                    for (int t_i = 0; t_i < t_values.length; t_i++) {
                        final IntArrayList t_vector = t_values[t_i];
                        final SeriesData t_table = (SeriesData) t_result.getColumns().get(t_i);
                        final int[] t_intValues = t_vector.toIntArray();
                        t_table.addValues(t_intValues, t_times, t_startIndex);
                        if (t_mainTable != null) {
                            if (t_totals == null) {
                                // The totals array takes the length of the first column and is
                                // only created when a main table exists.
                                t_totals = new int[t_intValues.length];
                            }
                            for (int t_j = 0; t_j < t_intValues.length; t_j++) {
                                t_totals[t_j] += t_intValues[t_j];
                            }
                        }
                    }
                    if (t_mainTable != null) {
                        t_mainTable.addValues(t_totals, t_times, t_startIndex);
                    }
                    // One update is queued per TrackingData, after all its columns have been
                    // appended.
                    FrontendUtil.invokeSafely(new ResultUpdateTask(ProbeTrackerView.this, t_result));
                }
            }
        }
    }

    private void handleTrackingRemoval(final StubResponse p_response) {
        // Removes the pending entry keyed by the response's event id, which ends the skipping in
        // handleTrackingUpdate for that element.
        removedIds.remove(Integer.valueOf(p_response.getEventId()));
    }

    /**
     * The probe name serves both as the filter for incoming telemetry and as the key in every
     * TrackingRequest.
     */
    private String getTrackerKey() {
        return getProbeNode().getName();
    }

    @Override
    protected RowModel createTimeline() {
        return new BookmarkController(this);
    }

    @Override
    protected void configureMenu(final MenuBuilder p_builder) {
        super.configureMenu(p_builder);
        p_builder.addAction(recordAction, MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void configureToolbar(final ButtonBarBuilder p_builder) {
        super.configureToolbar(p_builder);
        p_builder.addAction(recordAction, ButtonBarBuilder.PRIORITY_NORMAL);
    }

    /**
     * Report rows come in this order: the probe info, then the type and elements of the element
     * selected in the drop-down, then the superclass rows.
     */
    @Override
    protected void addHtmlItems(final List p_rows) {
        ((ProbeCard) context.getSession()).addProbeInfo(p_rows);
        TrackingInfo t_info = selectorPanel.getSelectedInfo();
        p_rows.add(new SelectableItem("Tracking type", getTrackingTypeLabel(t_info)));
        p_rows.add(new SelectableItem("Tracked elements", describeElements(t_info)));
        super.addHtmlItems(p_rows);
    }

    /**
     * A single description is written inline; any other count becomes an HTML list with one item
     * per description, so zero descriptions give an empty list.
     */
    private String describeElements(final TrackingInfo p_info) {
        final String[] t_descr = p_info.getDescriptions();
        final StringBuilder t_builder = new StringBuilder();
        if (t_descr.length == 1) {
            appendElementDescription(t_descr[0], p_info.getObjectType(), t_builder);
        } else {
            t_builder.append("<ul>");
            for (int t_i = 0; t_i < t_descr.length; t_i++) {
                final String t_s = t_descr[t_i];
                t_builder.append("<li>");
                appendElementDescription(t_s, p_info.getObjectType(), t_builder);
                t_builder.append("</li>");
            }
            t_builder.append("</ul>");
        }
        return t_builder.toString();
    }

    /**
     * For CONTROL_OBJECT_FROM_ID the description is a numeric id resolved through the context. For
     * example, "42" resolving to a counter named Foo gives "[ID " plus the counter's id, "] " and
     * the escaped name. An unknown id or a non-numeric string writes an escaped "<unknown>". Other
     * types write the escaped description itself.
     */
    private void appendElementDescription(final String p_s, final ProbeObjectType p_type, final StringBuilder p_builder) {
        if (p_type == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
            try {
                final SampleCounter t_object = context.getCounter(Long.valueOf(Long.parseLong(p_s)));
                if (t_object != null) {
                    p_builder.append("[ID ");
                    p_builder.append(t_object.getId());
                    p_builder.append("] ");
                    p_builder.append(ReportWriter.escapeHtml(t_object.getName()));
                } else {
                    p_builder.append(ReportWriter.escapeHtml("<unknown>"));
                }
            } catch (NumberFormatException t_e) {
                t_e.printStackTrace();
                p_builder.append(ReportWriter.escapeHtml("<unknown>"));
            }
        } else {
            p_builder.append(ReportWriter.escapeHtml(p_s));
        }
    }

    @Override
    public String getTitle() {
        return "Probe Tracker";
    }

    @Override
    public int getPriority() {
        // Priority equals the frame's profiled method count.
        return ((FrontendFrame) getSession()).getProfiledMethodCount();
    }

    @Override
    public String getPanelTitle() {
        return TIMELINE_VIEW_KEY;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The notice panel built in createCards takes recordAction, so recordAction must exist by
        // then.
        recordAction = new RecordTrackerAction(this);
    }

    @Override
    protected void createCards() {
        super.createCards();
        selectorPanel = new TrackedElementsPanel(this);
        recordNotice = new TextButtonPanel(this, recordAction, "Press", "to record probe tracker data");
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        // The notice panel becomes a card, while the selector panel stays fixed at the top of the
        // content panel above all cards.
        addCard(recordNotice, RECORD_NOTICE_STATE);
        getContentPanel().add(selectorPanel, BorderLayout.NORTH);
    }

    public boolean supportsRecording() {
        return true;
    }

    public void setRecording(boolean p_flag) {
        // Only true has an effect: it shows the chart card and loads the selected element's
        // result. False leaves the card as it is.
        if (p_flag) {
            setCurrentCard("enabled");
            showSelected();
        }
    }

    /**
     * The dialog is created once and reused. A cancelled dialog returns false, which
     * RecordTrackerAction uses to keep recording off. Otherwise the enabling request is sent and
     * startTracking adds the element and selects it.
     */
    public boolean showAddDialog() {
        if (selectionDialog == null) {
            selectionDialog = new TrackingSelectionDialog(context);
        }
        selectionDialog.setShown(true);
        if (selectionDialog.wasCancelled()) {
            return false;
        }
        final TrackingInfo t_info = selectionDialog.getTrackingInfo();
        final TrackingRequest t_request = new TrackingRequest(getTrackerKey(), t_info, true);
        ((FrontendFrame) getSession()).getSessionControl().submit(t_request);
        startTracking(t_info);
        return true;
    }

    /**
     * Makes the selected element's result the chart store. The mode buttons are enabled only when
     * that result has a main table of totals. Nothing happens when no element is selected.
     */
    public void showSelected() {
        final TrackingInfo t_info = selectorPanel.getSelectedInfo();
        if (t_info != null) {
            final TrackingResult t_result = getOrCreateResult(t_info, false);
            setStore(t_result);
            refreshGraph();
            setModeButtonsEnabled(t_result.getResultTable() != null);
        }
    }

    @Override
    public GraphType getGraphType() {
        // An empty store always draws as a line graph.
        if (getStore().getSeriesMap().isEmpty()) {
            return GraphType.LINE;
        }
        return super.getGraphType();
    }

    /**
     * A new result is created, initialized and stored under the lock, and then a TrackerEnableTask
     * is queued. An existing result only queues a selection, and only when p_selectExisting is
     * set. The UI work runs through invokeSafely rather than being done while the lock is held.
     */
    private TrackingResult getOrCreateResult(final TrackingInfo p_info, final boolean p_selectExisting) {
        TrackingResult t_result;
        synchronized (trackedResults) {
            t_result = (TrackingResult) trackedResults.get(p_info);
            if (t_result == null) {
                t_result = createResult(p_info);
                t_result.initialize();
                trackedResults.put(p_info, t_result);
                FrontendUtil.invokeSafely(new TrackerEnableTask(ProbeTrackerView.this, p_info));
            } else if (p_selectExisting) {
                FrontendUtil.invokeSafely(new TrackerSelectTask(ProbeTrackerView.this, p_info));
            }
        }
        return t_result;
    }

    /**
     * Control object types, by id or by description, get a ControlObjectResult with the label, the
     * agent probe's custom type names and the value type. Hot spots with COUNT get a
     * HotSpotCountResult titled "Count"; any other hot spot value type gets a HotSpotTimeResult.
     * All other types throw.
     */
    private TrackingResult createResult(final TrackingInfo p_info) {
        final ProfilingSessionController t_controller = ((FrontendFrame) getSession()).getSessionControl();
        final String t_label = getTrackerLabel(p_info);
        final ProbeObjectType t_type = p_info.getObjectType();
        if (t_type == ProbeObjectType.CONTROL_OBJECT_FROM_ID || t_type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            return new ControlObjectResult(t_controller, t_label, getProbeNode().getAgentProbe().getCustomTypeNames(), p_info.getValueType());
        } else if (t_type == ProbeObjectType.HOTSPOT) {
            if (p_info.getValueType() == ProbeValueType.COUNT) {
                return new HotSpotCountResult(t_controller, "Count");
            } else {
                return new HotSpotTimeResult(t_controller, t_label);
            }
        }
        throw new RuntimeException("unknown type " + t_type);
    }

    /**
     * Builds styled label markup: the type label in bold gray inside brackets, then the
     * descriptions separated by a bold gray bar. For hot spot times with descriptions a and b this
     * gives "[{Hot spot times]:b,f:(80,80,80)} " followed by the escaped a, "{|:b,f:(80,80,80)} "
     * and the escaped b. A null info gives an empty string.
     */
    public String getTrackerLabel(final TrackingInfo p_info) {
        if (p_info == null) {
            return "";
        }
        String t_trackerLabel = (String) labelCache.get(p_info);
        if (t_trackerLabel == null) {
            final StringBuilder t_builder = new StringBuilder();
            final ProbeObjectType t_objType = p_info.getObjectType();
            t_builder.append("[{");
            t_builder.append(getTrackingTypeLabel(p_info));
            t_builder.append("]:b,f:(80,80,80)}");
            t_builder.append(" ");
            boolean t_flag = true;
            boolean t_allResolved = true;
            for (final String t_s : p_info.getDescriptions()) {
                t_flag = appendSeparator(t_builder, t_flag);
                if (t_objType == ProbeObjectType.HOTSPOT || t_objType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    t_builder.append(StyledLabelUtil.escape(t_s));
                } else {
                    try {
                        final SampleCounter t_object = context.getCounter(Long.valueOf(Long.parseLong(t_s)));
                        if (t_object != null) {
                            t_builder.append(StyledLabelUtil.escape(t_object.getName()));
                        } else {
                            t_allResolved = false;
                            t_builder.append("<unknown>");
                        }
                    } catch (NumberFormatException t_e) {
                        t_e.printStackTrace();
                    }
                }
            }
            t_trackerLabel = t_builder.toString();
            // Prevent caching until all IDs are resolved
            if (t_allResolved) {
                labelCache.put(p_info, t_trackerLabel);
            }
        }
        return t_trackerLabel;
    }

    /**
     * Hot spots know counts and times. Other objects know counts, times and throughputs. Any other
     * value type gives "<unknown>".
     */
    private String getTrackingTypeLabel(final TrackingInfo p_info) {
        final ProbeValueType t_valueType = p_info.getValueType();
        if (p_info.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (t_valueType == ProbeValueType.COUNT) {
                return "Hot spot invocations";
            } else if (t_valueType == ProbeValueType.TIMES) {
                return "Hot spot times";
            } else {
                return "<unknown>";
            }
        } else {
            if (t_valueType == ProbeValueType.COUNT) {
                return "Event counts";
            } else if (t_valueType == ProbeValueType.TIMES) {
                return "Event durations";
            } else if (t_valueType == ProbeValueType.THROUGHPUT) {
                return "Event throughputs";
            } else {
                return "<unknown>";
            }
        }
    }

    private ProbeSettings getProbeNode() {
        return context.getNode();
    }

    /**
     * Always returns false, so the separator goes before every element except the first.
     */
    private boolean appendSeparator(final StringBuilder p_builder, boolean p_flag) {
        if (!p_flag) {
            p_builder.append("{|:b,f:(80,80,80)} ");
        }
        p_flag = false;
        return p_flag;
    }

    /**
     * The disabling request's id is recorded before the result is removed, so telemetry that
     * arrives late is skipped. When the last element goes, the view returns to the notice card and
     * recording is reset. The caller removes the element from the drop-down.
     */
    public void stopTracking(final TrackingInfo p_info) {
        synchronized (trackedResults) {
            ProfilingSessionController t_controller = ((FrontendFrame) getSession()).getSessionControl();
            TrackingRequest t_request = new TrackingRequest(getTrackerKey(), p_info, false);
            int t_id = t_controller.submit(t_request);
            removedIds.put(Integer.valueOf(t_id), p_info);
            trackedResults.remove(p_info);
            if (trackedResults.size() == 0) {
                setCurrentCard(RECORD_NOTICE_STATE);
                registerUpdater((ViewSettingsDialogBase) null);
                recordAction.setRecording(false);
                recordAction.resetStarted();
            }
        }
    }

    /**
     * Asks getOrCreateResult to select the element if it is already tracked.
     */
    public void startTracking(TrackingInfo p_info) {
        getOrCreateResult(p_info, true);
    }

    @Override
    protected TimelinePanel createCanvas() {
        return createChartView();
    }

    @Override
    public StatisticsView getViewSettings() {
        return getProbeConfig();
    }
}
