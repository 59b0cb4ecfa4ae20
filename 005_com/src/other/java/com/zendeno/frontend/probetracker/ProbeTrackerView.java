/*
 * Shows probe tracking as a time chart. The user adds trackings through ProbeTrackerTabs; each one
 * sends a TrackingRequest to the host and gets a TrackerStatistics entry in trackerStates, which
 * is listed in TrackedElementsPanel. applyTelemetry feeds incoming probe data into those
 * statistics, while showSelectedTracking decides which statistics the chart displays. Removals go
 * into pendingRemovals until the host answers, so that late telemetry cannot bring them back. The
 * view switches between a record-notice card and the "enabled" chart card, depending on whether
 * any tracking exists.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.DifferentialBackgroundState;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.text.TextUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.stats.histogram.HistogramBuckets;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.requests.TrackingRequest;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.MetaData;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.d.telemetry.CountTracker;
import com.zendeno.core.d.telemetry.HotspotStatistics;
import com.zendeno.core.d.telemetry.ProbeTracker;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.d.telemetry.TrackerStatistics;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.display.Settings;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart2.GraphModeChart;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.views.ViewPolicies;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.views.options.DifferentialMode;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProbeTrackerView extends GraphModeChart implements ProfileObserver, CallTracerListener, FeatureKeys {

    public static final String TYPE_NAME = "ProbeTracker";
    public static final String INDEX_PARAMETER = "index";

    private static final String RECORD_NOTICE_KEY = "recordNotice";

    private TrackedElementsPanel trackingPanel;
    private LabeledButtonPanel recordButton;

    private RecordTrackerAction recordAction;
    private ProbeTrackerTabs tabs;
    private GcTabContainer context;
    /**
     * Insertion-ordered map, so snapshots and the combo list keep trackings in the order they were
     * added; it is also the lock for changes made by getOrCreateState and removeTracking.
     */
    private final LinkedHashMap<TrackingInfo, TrackerStatistics> trackerStates = new LinkedHashMap<>();
    /**
     * Holds only descriptions whose elements were all resolved; updateUI clears it because the
     * styled strings embed the current theme accent color.
     */
    private Map<TrackingInfo, String> descriptionCache = new HashMap<>();
    /**
     * Trackings whose removal request has been sent but not yet answered; applyTelemetry skips
     * their data.
     */
    private Set<TrackingInfo> pendingRemovals = new HashSet<>();

    public ProbeTrackerView(GcTabContainer context) {
        super(context.getOwner(), TelemetryType.PROBE_TRACKER.createFeed(context.getViewPanel().getContext().getEventBus()), ViewPolicies.DEFAULT);
        this.context = context;

        getContext().getEventBus().addListener(this);
        setActionsEnabled(true);
        repaintView();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // The null check covers a call that arrives before the field initializer has run.
        if (descriptionCache != null) {
            descriptionCache.clear();
        }
    }

    @Override
    public GcTabContainer getHost() {
        return context;
    }

    @Override
    protected ViewPanel getParentPanel() {
        return context.getViewPanel();
    }

    @Override
    protected String getViewName() {
        return "nestedView";
    }

    @Override
    public void writeSnapshot(GcSnapshot snapshot) {
        // The tracking states are stored in a snapshot only while recording has been started.
        if (recordAction.isStarted()) {
            MetaData metaData = queryData(snapshot);
            metaData.putAllTracking(trackerStates);
        }
    }

    @Override
    public void readSnapshot(GcSnapshot snapshot) {
        // Old states are dropped first, so the loaded snapshot fully replaces them; if the
        // snapshot has no trackings, the view stays empty and no card is switched.
        trackerStates.clear();

        MetaData metaData = queryData(snapshot);
        LinkedHashMap<TrackingInfo, TrackerStatistics> trackingInfoSessionSerieMap = metaData.getTrackingMap();
        if (!trackingInfoSessionSerieMap.isEmpty()) {
            trackerStates.putAll(trackingInfoSessionSerieMap);

            showCard("enabled");

            trackingPanel.addTrackings(trackerStates.keySet());
        }
    }

    private MetaData queryData(GcSnapshot snapshot) {
        ProbeModel trackerModel = getTrackerSettings();
        return snapshot.getMetaData(trackerModel.getProbeName(), trackerModel.getProbeDef());
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    protected void addCliOptions(List arguments) {
        super.addCliOptions(arguments);

        arguments.add(new CliOption(INDEX_PARAMETER, "<number>", ProbeMessages.getString("probe.tracker.index.help.console")));
    }

    @Override
    public boolean applyCliArguments(Properties arguments, ExportFormat format) {
        try {
            // A missing index defaults to 0. An out-of-range index only prints an error and
            // processing goes on, but a non-numeric one stops it with false.
            int index = Integer.parseInt(arguments.getProperty(INDEX_PARAMETER, "0"));
            if (!trackingPanel.selectIndex(index)) {
                CommandLine.printError(ProbeMessages.getString("index.value.out.of.range.console"));
            }

        } catch (NumberFormatException e) {
            CommandLine.printError(ProbeMessages.getString("invalid.index.value.console"));
            return false;
        }

        return super.applyCliArguments(arguments, format);
    }

    @Override
    public void refreshData() {
        EventBus eventBus = getContext().getEventBus();

        if (eventBus.isConnected()) {
            eventBus.requestData();
        }
    }

    @Override
    public void onStateChanged(boolean state) {

    }

    @Override
    public BasePanel getPanel() {
        return this;
    }

    @Override
    public boolean export(Properties properties) {
        return false;
    }

    @Override
    public boolean isFeatureActive(String featureKey) {
        // The feature is reported as active only for the probe telemetry key, and only while the
        // host is active and this view is on screen.
        return featureKey.equals("probeTelemetries") && getHost().isActive() && isShowing();
    }

    protected ProbeTrackerSubView createSubView() {
        return new ProbeTrackerSubView(this);
    }

    @Override
    public ViewPanel.ViewDataSource<Settings> createDataSource() {
        return () -> new Settings(getContext());
    }

    @Override
    public void registerView() {
        super.registerView();

        // Re-registering clears earlier chart data and the started flag; the record notice returns
        // when there is no tracking left to show.
        clearChart();
        recordAction.resetStarted();

        if (trackerStates.isEmpty()) {
            showCard(RECORD_NOTICE_KEY);
        }

        // Recording can only start when the event bus is not offline.
        recordAction.setEnabled(!getContext().getEventBus().isOffline());
    }

    public GraphTypeSettings getDataModel() {
        return getViewSettings().getGraphTypeSettings();
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // After a reset the recording controls and panel buttons are disabled, and every tracking
        // state is discarded.
        recordAction.setEnabled(false);
        recordAction.setRecording(false);
        trackingPanel.disableButtons();

        trackerStates.clear();
    }

    @Override
    public void detachView() {
        super.detachView();

        getContext().getEventBus().removeListener(this);
    }

    @Override
    public void refresh() {
        super.refresh();

        // On the record-notice card there is nothing to fetch, so only the background is cleared.
        if (getCurrentCard().equals(RECORD_NOTICE_KEY)) {
            setBackgroundState(null);
        } else {
            refreshData();
        }
    }

    /**
     * Appends one telemetry batch to the series of every matching tracking. Incoming indices are
     * relative to the batch, so they are shifted by the current time-axis length; for example,
     * indices [0,1,2] with an axis of size 10 become [10,11,12]. When a tracking has a total
     * series, the buckets are summed element by element to fill it; for example, buckets [1,2] and
     * [3,4] give totals [4,6].
     */
    public void applyTelemetry(ProbeTelemetryData data) {
        int startIndex = getContext().getTimeAxis().getSize();

        for (ProbeTelemetryData.SingleProbeData probeData : data.getProbeData()) {
            // Data belonging to other probes in the same batch is ignored.
            if (probeData.getName().equals(getTrackerName())) {

                // time axis
                int[] indices = probeData.getIndices().getValues();

                // offset time axis values
                Arrays.setAll(indices, i -> indices[i] + startIndex);

                for (ProbeTelemetryData.TrackingData tracking : probeData.getTrackingDataList()) {
                    TrackingInfo trackingInfo = tracking.getTrackingInfo();
                    if (pendingRemovals.contains(trackingInfo)) {
                        // do not show any data for a tracking that is being removed
                        continue;
                    }

                    // An unknown tracking gets a state created on the fly, without being selected,
                    // so data for trackings added elsewhere is still kept.
                    TrackerStatistics state = getOrCreateState(trackingInfo, false);
                    SessionSeries totalSerie = state.getTotalSeries();

                    int offset = tracking.getStartIndex();
                    HistogramBuckets[] buckets = tracking.getData();

                    int[] totalValues = null;

                    for (int i = 0; i < buckets.length; i++) {
                        HistogramBuckets bucket = buckets[i];

                        // Bucket i always feeds the i-th series of the state, so the bucket order
                        // must match the series order created by the state.
                        SessionSeries serie = (SessionSeries)state.getSeriesList().get(i);
                        int[] values = bucket.getValues();
                        serie.addValues(values, indices, offset);

                        if (totalSerie != null) {
                            if (totalValues == null) {
                                // The total array is sized from the first bucket, and later
                                // buckets are added into it at the same positions.
                                totalValues = new int[values.length];
                            }
                            for (int j = 0; j < values.length; j++) {
                                totalValues[j] += values[j];
                            }
                        }
                    }

                    if (totalSerie != null) {
                        totalSerie.addValues(totalValues, indices, offset);
                    }

                    // Listeners are notified on the Swing thread, because this method may be
                    // running on another thread.
                    SwingUtils.runLater(state::fireDataChanged);
                }
            }
        }
    }

    private String getTrackerName() {
        return getTrackerSettings().getProbeName();
    }

    @Override
    protected ChartDataSource createTimeline() {
        return new BookmarkTimeline(this);
    }

    @Override
    protected void addMenuActions(MenuBuilder m) {
        super.addMenuActions(m);

        m.addAction(recordAction, MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected void addToolBarActions(ToolBarBuilder t) {
        super.addToolBarActions(t);

        t.addPlainButton(recordAction, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    @Override
    public void addParameters(List list) {
        context.getViewPanel().addParameters(list);

        // The parameters describe the tracking currently selected in the combo.
        TrackingInfo ci = trackingPanel.getSelectedTracking();
        list.add(new ItemDescriptor(ProbeMessages.getString("tracking.type.parameter.label"), "trackingType", getTypeLabel(ci)));
        list.add(new ItemDescriptor(ProbeMessages.getString("tracked.elements.parameter.label"), "trackedElements", describeElements(ci)));

        super.addParameters(list);
    }

    /**
     * Renders the tracked elements as export text: a single element is written plainly, and
     * several are written as an HTML bullet list.
     */
    private String describeElements(TrackingInfo ci) {
        String[] elements = ci.getDescriptions();
        StringBuilder sb = new StringBuilder();
        if (elements.length == 1) {
            appendElement(elements[0], ci.getObjectType(), sb);
        } else {
            sb.append("<ul>");
            for (String element : elements) {
                sb.append("<li>");
                appendElement(element, ci.getObjectType(), sb);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
        return sb.toString();
    }

    private void appendElement(String element, ProbeObjectType type, StringBuilder sb) {
        // For control objects found by ID, the element is a numeric ID that is resolved to "[ID n]
        // name"; an ID that cannot be resolved, or text that is not a number, is written as
        // "<unknown>".
        if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
            try {
                ProbedObject source = context.findSource(Long.parseLong(element));
                if (source != null) {
                    sb.append("[ID ");
                    sb.append(source.getId());
                    sb.append("] ");
                    sb.append(TextUtils.escape(source.getName()));
                } else {
                    sb.append(TextUtils.escape("<unknown>"));
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();

                sb.append(TextUtils.escape("<unknown>"));
            }

        } else {
            sb.append(TextUtils.escape(element));
        }
    }

    @Override
    protected String getTelemetryTitle() {
        return CoreMessages.getString("telemetry.type.probe.tracker");
    }

    @Override
    public int getTimeResolution() {
        return getContext().getTimeResolution();
    }

    @Override
    protected void createActions() {
        super.createActions();

        recordAction = new RecordTrackerAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        trackingPanel = new TrackedElementsPanel(this);
        // The record button panel reads as a sentence: the press prefix, then the button, then the
        // tracker-specific suffix.
        recordButton = new LabeledButtonPanel<>(this, recordAction, FrontendMessages.getMessage("press.button.prefix"), ProbeMessages.getString("press.record.probe.tracker.suffix"));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // The record notice is a card that can be swapped with the chart, while the tracking
        // selector stays fixed at the top of the content panel.
        addCard(recordButton, RECORD_NOTICE_KEY);
        getContentPanel().add(trackingPanel, BorderLayout.NORTH);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    public void setRecordingEnabled(boolean on) {
        // Turning recording off does nothing here; the card is switched back to the notice only by
        // removeTracking when the last tracking goes away.
        if (on) {
            showCard("enabled");

            DifferentialBackgroundState backgroundState = getBackgroundState();
            // The current background state is set again so the chart redraws it for the enabled
            // card.
            setBackgroundState(backgroundState);
        }
    }

    public boolean addTrackingFromDialog() {
        // The dialog is created lazily and reused, so its tabs keep their state between openings.
        if (tabs == null) {
            tabs = new ProbeTrackerTabs(context);
        }

        // intentional blocking
        tabs.setDialogVisible(true);
        // Cancelling sends nothing and leaves the tracking list unchanged.
        if (tabs.isCanceled()) {
            // dialog was cancelled
            return false;
        }

        TrackingInfo trackingInfo = tabs.getTrackingInfo();

        // The request is sent with true to start tracking on the host; the local state is then
        // created and selected.
        TrackingRequest request = new TrackingRequest(getTrackerName(), trackingInfo, true);
        getHost().sendRequest(request);

        startTracking(trackingInfo);

        return true;
    }

    public void showSelectedTracking() {
        TrackingInfo selectedTracking = trackingPanel.getSelectedTracking();
        if (selectedTracking == null) {
            // nothing selected
            return;
        }

        // The state is created without selecting it again, because this call already comes from a
        // selection.
        TrackerStatistics state = getOrCreateState(selectedTracking, false);

        setStatistics(state);
        repaintView();

        // Actions are enabled only for statistics that have a total series.
        setActionsEnabled(state.getTotalSeries() != null);
    }

    @Override
    public DifferentialMode getChartMode() {
        // Statistics without a total series can only be drawn as lines, so other modes are ignored
        // for them.
        SessionSeries totalSerie = getCurrentStatistics().getTotalSeries();
        if (totalSerie == null) {
            return DifferentialMode.LINE;
        }

        return super.getChartMode();
    }

    /**
     * Returns the state for a tracking, creating it on first use; the lock keeps telemetry and UI
     * callers from creating two states for the same key. A new state is added to the combo and
     * selected later on the Swing thread, and if the chart card is not showing yet, it is switched
     * in and recording is marked as on. An existing state is selected only when select is true, as
     * startTracking asks.
     */
    private TrackerStatistics getOrCreateState(TrackingInfo trackingInfo, boolean select) {
        synchronized (trackerStates) {
            TrackerStatistics state = trackerStates.get(trackingInfo);
            if (state == null) {
                state = createState(trackingInfo);
                state.initialize();

                trackerStates.put(trackingInfo, state);

                SwingUtils.runLater(() -> {
                    trackingPanel.addAndSelectTracking(trackingInfo);

                    if (!getCurrentCard().equals("enabled")) {
                        showCard("enabled");

                        setBackgroundState(getBackgroundState());
                        this.recordAction.setRecording(true);
                    }
                });
            } else if (select) {
                SwingUtils.runLater(() -> {
                    trackingPanel.setSelectedTracking(trackingInfo);
                });
            }
            return state;
        }
    }

    private TrackerStatistics createState(TrackingInfo trackingInfo) {
        EventBus eventBus = getContext().getEventBus();

        String description = describeTracking(trackingInfo);

        ProbeObjectType type = trackingInfo.getObjectType();
        // Both kinds of control-object tracking use the event types of the probe definition; hot
        // spots use a plain count tracker for COUNT and hot-spot statistics otherwise; any other
        // object type throws.
        if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID || type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            return new ProbeTracker(eventBus, description, getTrackerSettings().getProbeDef().getEventMetaData().getEventTypes(), trackingInfo.getValueType());

        } else if (type == ProbeObjectType.HOTSPOT) {
            if (trackingInfo.getValueType() == ProbeValueType.COUNT) {
                return new CountTracker(eventBus, "Count");
            } else {
                return new HotspotStatistics(eventBus, description);
            }
        }
        throw new RuntimeException("unknown type " + type);
    }

    /**
     * Builds a styled label string: the type label in bold accent color, then the elements
     * separated by bold accent-colored bars. For example, two hot-spot elements give the label,
     * then the first element, then "|", then the second. A description containing an unresolved ID
     * is returned but not cached, so a later call can resolve the name.
     */
    public String describeTracking(TrackingInfo ci) {
        if (ci == null) {
            return "";
        }

        String cachedDescription = descriptionCache.get(ci);
        if (cachedDescription == null) {
            // build description and put into cache
            // but never store a description with missing elements into the cache!

            StringBuilder description = new StringBuilder();
            ProbeObjectType typeId = ci.getObjectType();

            description.append("[{");
            description.append(getTypeLabel(ci));
            description.append("]:b,");
            description.append(SwingUtils.toJideColorString(ThemeColors.ACCENT));
            description.append("} ");

            boolean first = true;
            boolean allResolved = true;
            for (String element : ci.getDescriptions()) {
                first = appendSeparator(description, first);

                // Hot-spot and description-based elements are already text, while the other types
                // hold numeric IDs that must be looked up.
                if (typeId == ProbeObjectType.HOTSPOT || typeId == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    description.append(StyledLabelUtil.escape(element));

                } else {
                    try {
                        ProbedObject source = context.findSource(Long.parseLong(element));
                        if (source != null) {
                            description.append(StyledLabelUtil.escape(source.getName()));
                        } else {
                            allResolved = false;
                            description.append("<unknown>");
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            String s = description.toString();

            if (allResolved) {
                descriptionCache.put(ci, s);
            }

            return s;
        } else {
            return cachedDescription;
        }
    }

    /**
     * Hot spots have labels only for COUNT and TIMES; other object types also have one for
     * THROUGHPUT; every other combination gives "<unknown>".
     */
    private String getTypeLabel(TrackingInfo ci) {
        ProbeValueType valueTypeId = ci.getValueType();

        if (ci.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (valueTypeId == ProbeValueType.COUNT) {
                return ProbeMessages.getString("legend.hotspot.invocations.label");
            } else if (valueTypeId == ProbeValueType.TIMES) {
                return ProbeMessages.getString("hot.spot.times.label");
            } else {
                return "<unknown>";
            }

        } else {
            if (valueTypeId == ProbeValueType.COUNT) {
                return ProbeMessages.getString("event.counts.label");
            } else if (valueTypeId == ProbeValueType.TIMES) {
                return ProbeMessages.getString("event.durations.label");
            } else if (valueTypeId == ProbeValueType.THROUGHPUT) {
                return ProbeMessages.getString("event.throughputs.label");
            } else {
                return "<unknown>";
            }
        }
    }

    private ProbeModel getTrackerSettings() {
        return context.getProbeModel();
    }

    /**
     * Appends the separator before every element except the first, and always returns false so the
     * caller's flag is cleared after the first call.
     */
    private boolean appendSeparator(StringBuilder b, boolean first) {
        if (!first) {
            b.append("{|:b,");
            b.append(SwingUtils.toJideColorString(ThemeColors.ACCENT));
            b.append("} ");
        }

        return false;
    }

    public void removeTracking(TrackingInfo trackingInfo) {
        synchronized (trackerStates) {
            TrackingRequest request = new TrackingRequest(getTrackerName(), trackingInfo, false);

            // The tracking is marked as pending before the request goes out, and the mark is
            // cleared only in the host's reply callback, so telemetry that arrives in between
            // cannot recreate its state.
            pendingRemovals.add(trackingInfo);
            getHost().sendRequest(request, result -> pendingRemovals.remove(trackingInfo));

            trackerStates.remove(trackingInfo);

            // Removing the last tracking returns the view to the record notice and resets
            // recording, so the next record action opens the dialog again.
            if (trackerStates.isEmpty()) {
                showCard(RECORD_NOTICE_KEY);

                setBackgroundState(null);
                recordAction.setRecording(false);
                recordAction.resetStarted();
            }
        }
    }

    public void startTracking(TrackingInfo trackingInfo) {
        // Passing true selects the tracking in the combo even when its state already exists.
        getOrCreateState(trackingInfo, true);
    }

    @Override
    public boolean isAvailable(SnapshotReader.RecordedState recordedState) {
        // The view is offered for a recording only when some probe was recorded and this probe
        // either has no recorded state or has no recorded tracking.
        return recordedState.hasAnyProbe() && isVisibleFor(recordedState);
    }

    private boolean isVisibleFor(SnapshotReader.RecordedState recordedState) {
        SnapshotReader.ProbeRecordedState state = recordedState.getProbeState(getTrackerSettings().getProbeName());
        if (state != null) {
            return !state.hasRecordedTracking();
        }

        return true;
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getDataModel();
    }

    @Override
    protected AbstractTimeRuler createSubChart() {
        return createSubView();
    }
}
