/*
 * Probe tracker view: a time-based graph of values recorded for selected control objects or hot
 * spots of one probe. Each tracked element is a TrackingInfo key in trackedEntries that maps to
 * its ProbeTrackerData. Entries are created when the user starts tracking or when telemetry for a
 * new element arrives. Removing an element sends a stop request whose id stays in pendingRequests
 * until an UnsupportedData event with that id comes in. The view switches between a record notice
 * card and the enabled graph card. TrackedElementsPanel, RecordToggleAction and the selection
 * dialog call back into startRecording, removeEntry and refreshSelection.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.text.ImageUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.data.stats.Statistic;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.ProbeEntry;
import com.zendeno.core.protocol.commands.ProbeTrackingRequest;
import com.zendeno.core.protocol.events.ProfilingEvent;
import com.zendeno.core.protocol.events.ProfilingListener;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.UnsupportedData;
import com.zendeno.core.metrics2.DataSet;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.telemetry.ProbeTrackerStore;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.telemetry.probe.ControlObjectTrackerData;
import com.zendeno.core.telemetry.probe.HotSpotCountTrackerData;
import com.zendeno.core.telemetry.probe.HotSpotTimeTrackerData;
import com.zendeno.core.telemetry.probe.ProbeTrackerData;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.data.models.SessionFilterModel;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseGraphView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.ui.view.notice.RecordButton;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.config.option.GraphType;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TrackerView extends BaseGraphView implements ProfilingListener, ProbeView, ProfilingDataListener, FeatureSupport {

    private TrackedElementsPanel trackingPanel;
    private RecordButton recordNotice;
    private RecordToggleAction recordAction;
    private ProbeTrackerSelectionDialog elementDialog;
    public static final String NAME = "ProbeTracker";
    public static final String INDEX_OPTION = "index";
    private ProbeContainer parentView;
    private static final String RECORD_NOTICE_CARD = "recordNotice";
    /**
     * Insertion-ordered, so elements keep the order in which they were first tracked. The map
     * object is also the lock used by getOrCreateEntry, removeEntry and profilingDataAvailable.
     */
    private final LinkedHashMap<TrackingInfo, ProbeTrackerData> trackedEntries = new LinkedHashMap<>();
    /**
     * Caches styled descriptions per element. Descriptions containing an unresolved control object
     * are not cached, so they are built again on the next call.
     */
    private Map<TrackingInfo, String> descriptionCache = new HashMap<>();
    /**
     * Maps the request id of each stop-tracking request to its element. While an element is listed
     * here, incoming telemetry for it is skipped.
     */
    private Map<Integer, TrackingInfo> pendingRequests = new HashMap<>();

    public TrackerView(ProbeContainer parentView) {
        // The constructor registers a command listener for UnsupportedData and a trigger listener.
        // onInit later replaces the trigger listener with a profiling listener.
        super(parentView.getSettings(), ComparisonType.PROBE_TRACKER.createDescriptor(((SessionFrame) parentView.getHost().getHostFrame()).getController()), CpuViewBase.availability);
        this.parentView = parentView;

        final ProfilingController controller = ((SessionFrame) getFrame()).getController();
        controller.addCommandListener(UnsupportedData.class, this);
        controller.addTriggerListener(this);

        setControlsEnabled(true);
        refreshView();
    }

    public ProbeContainer getParentView() {
        return parentView;
    }

    @Override
    protected AutoUpdatable getHeaderView() {
        return parentView.getHost();
    }

    @Override
    protected String getViewId() {
        return "nestedView";
    }

    @Override
    public void setSessionData(DataSet dataSet) {
        // Tracker data is written to the data set only after something has been recorded, so a
        // tracker that was never used leaves the store unchanged.
        if (recordAction.hasRecorded()) {
            getTrackerStore(dataSet).setTrackerData(trackedEntries);
        }
    }

    @Override
    public void updateSessionData(DataSet dataSet) {
        // Replaces rather than merges: the map is cleared first. The enabled card and the combo
        // entries appear only when the store holds data.
        trackedEntries.clear();
        final LinkedHashMap<TrackingInfo, ProbeTrackerData> values = getTrackerStore(dataSet).getTrackerData();
        if (values.size() > 0) {
            trackedEntries.putAll(values);
            showCard("enabled");
            trackingPanel.addInfos(trackedEntries.keySet());
        }
    }

    private ProbeTrackerStore getTrackerStore(DataSet set) {
        final Probe profile = getProfile();
        return set.getProbeStore(profile.getName(), profile.getDefinition());
    }

    @Override
    public String getProbeName() {
        return NAME;
    }

    @Override
    protected void addCliOptions(List options) {
        super.addCliOptions(options);
        options.add(new CliOption(INDEX_OPTION, "<number>", "Sets the zero-based index of the drop-down list that contains the tracked elements. The default value is 0."));
    }

    @Override
    public boolean applyProperties(final Properties properties, ExportFormat format) {
        try {
            // A missing option defaults to index 0. A non-numeric value fails the whole apply. An
            // out-of-range index is only reported, and the remaining properties are still applied.
            final int index = Integer.parseInt(properties.getProperty(INDEX_OPTION, "0"));
            if (!trackingPanel.selectIndex(index)) {
                System.err.println("Value for index is out of range");
            }
        } catch (NumberFormatException e) {
            System.err.println("Invalid value for index");
            return false;
        }

        return super.applyProperties(properties, format);
    }

    @Override
    public void refresh2() {
        final ProfilingController controller = ((SessionFrame) getFrame()).getController();
        // Telemetry is requested only from a connected session; otherwise nothing happens.
        if (!controller.isConnected()) return;

        controller.requestProbeTelemetries();
    }

    @Override
    public void setActive(boolean b) {
    }

    @Override
    public ExportableView getExportView() {
        return this;
    }

    @Override
    public boolean loadSettings(Properties props) {
        return false;
    }

    @Override
    public void applyState(ProbeSettings.ProbeRecording state, boolean active) {
    }

    @Override
    public boolean isSupported(String feature) {
        // The probeTelemetries feature is claimed only while the parent probe view is active and
        // this view is showing, so a hidden view returns false.
        return feature.equals("probeTelemetries") && parentView.isStateActive() && isShowing();
    }

    protected ProbeTrackerContent createContentView() {
        return new ProbeTrackerContent(this);
    }

    @Override
    protected FilterModel createTableModel() {
        return new SessionFilterModel((SessionFrame) getFrame());
    }

    @Override
    public void onActivated() {
        super.onActivated();
        // The record notice is shown only when nothing is tracked. Recording is enabled only for a
        // live session, not for an open snapshot.
        resetView();
        recordAction.refreshState();
        if (trackedEntries.isEmpty()) {
            showCard(RECORD_NOTICE_CARD);
        }
        recordAction.setEnabled(!((SessionFrame) getFrame()).getController().isSnapshotOpen());
    }

    public GraphTypeSettings getProbeConfig() {
        return ((SessionFrame) getFrame()).getSessionConf().getTrackerGraphSettings();
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        // Deactivation turns recording off in the action, disables the panel's buttons and forgets
        // all tracked data.
        recordAction.setEnabled(false);
        recordAction.setRecording(false);
        trackingPanel.disableButtons();
        trackedEntries.clear();
    }

    @Override
    public void onInit() {
        super.onInit();
        final ProfilingController controller = ((SessionFrame) getFrame()).getController();
        // From init on, this view receives profiling events instead of trigger events. Those
        // events deliver the UnsupportedData handled in profilingDataAvailable.
        controller.removeTriggerListener(this);
        controller.addProfilingListener(this);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The notice card has no graph to feed, so the display is cleared; on any other card,
        // fresh telemetry is requested.
        if (getCurrentCard().equals(RECORD_NOTICE_CARD)) {
            displayData((NoticeComponent) null);
        } else {
            refresh2();
        }
    }

    @Override
    public void profilingDataAvailable(final ProfilingEvent evt) {
        final ProfilingData data = evt.getData();
        if (data instanceof UnsupportedData) {
            // Takes the same lock removeEntry holds while it adds to pendingRequests.
            synchronized (trackedEntries) {
                removePendingRequest((UnsupportedData) data);
            }
        }
    }

    public void applyProfilingData(final ProbeTelemetryData ptd) {
        // The main panel's time offset is added in place to the array getValues returned. For
        // example, an offset of 5000 turns times 0 and 100 into 5000 and 5100.
        final int snapshotOffset = ((SessionFrame) getFrame()).getMainPanel().getTimeOffset();
        final int[] x = ptd.getTelemetryTimes().getValues();
        Arrays.setAll(x, i -> x[i] + snapshotOffset);
        for (ProbeTelemetryData.SingleProbeData singleProbeData : ptd.getProbeData()) {
            // Only data whose name matches this view's probe name is used.
            if (singleProbeData.getName().equals(getSessionId())) {
                for (ProbeTelemetryData.TrackingData trackingData : singleProbeData.getTrackingDataList()) {
                    final TrackingInfo trackingInfo = trackingData.getTrackingInfo();
                    // Elements with an outstanding stop request get no new samples and are not
                    // recreated by late data.
                    if (pendingRequests.containsValue(trackingInfo)) continue; // no data after removal request
                    // Unknown elements are created here from telemetry. Creating one also adds it
                    // to the combo and, for the first element, switches to the graph card.
                    final ProbeTrackerData entry = getOrCreateEntry(trackingInfo, false);
                    final MetricSeries countSeries = entry.getCountSeries();
                    final int startIndex = trackingData.getStartIndex();
                    final Statistic[] samplesList = trackingData.getSamples();
                    int[] countSum = null;
                    // Series i of the entry receives sample set i, so the entry's series list must
                    // be at least as long as the samples array. startIndex places the samples on
                    // the shifted time axis.
                    for (int i = 0; i < samplesList.length; i++) {
                        final Statistic actSamples = samplesList[i];
                        final MetricSeries actSeries = (MetricSeries) entry.getSeriesList().get(i);
                        final int[] samples = actSamples.getValues();
                        actSeries.addIntSamplesFrom(samples, x, startIndex);

                        // When the entry has a count series, that series gets the element-wise sum
                        // of all sample sets; for example, sets [1,2] and [3,4] give [4,6]. The
                        // sum array is sized from the first set.
                        if (countSeries != null) {
                            if (countSum == null) {
                                countSum = new int[samples.length];
                            }
                            for (int j = 0; j < samples.length; j++) {
                                countSum[j] += samples[j];
                            }
                        }
                    }

                    if (countSeries != null) {
                        countSeries.addIntSamplesFrom(countSum, x, startIndex);
                    }

                    // The change notification is posted to the event thread instead of being fired
                    // from the calling thread.
                    IconLoader.runOnEventThread(entry::fireDataChanged);
                }
            }
        }
    }

    private void removePendingRequest(UnsupportedData data) {
        pendingRequests.remove(Integer.valueOf(data.getRequestId()));
    }

    private String getSessionId() {
        return getProfile().getName();
    }

    @Override
    protected DetailPanel createActions() {
        return new TimelineBookmarks(this);
    }

    @Override
    protected void addGraphTypeMenu(MenuBuilder builder) {
        super.addGraphTypeMenu(builder);
        builder.addAction(recordAction, MenuBuilder.PRIORITY_TOP + 20);
    }

    @Override
    protected void addSidebarComponents(ToolBarBuilder buttonList) {
        super.addSidebarComponents(buttonList);
        buttonList.addAction(recordAction, ToolBarBuilder.PRIORITY_HIGH + 30);
    }

    @Override
    public void addInfoItems(List newList) {
        parentView.getHost().appendInfoItems(newList);
        final TrackingInfo info = trackingPanel.getSelected();
        // Both entries describe the element currently selected in the combo.
        newList.add(new ActionDescriptor("Tracking type", getValueTypeLabel(info)));
        newList.add(new ActionDescriptor("Tracked elements", describeElements(info)));
        super.addInfoItems(newList);
    }

    private String describeElements(TrackingInfo info) {
        final String[] descriptions = info.getDescriptions();
        final StringBuilder sb = new StringBuilder();
        // A single element is written as plain text. Zero or several elements become an HTML list;
        // for example, two descriptions give <ul><li>a</li><li>b</li></ul>.
        if (descriptions.length == 1) {
            appendElementDescription(descriptions[0], info.getObjectType(), sb);
        } else {
            sb.append("<ul>");
            for (String description : descriptions) {
                sb.append("<li>");
                appendElementDescription(description, info.getObjectType(), sb);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
        return sb.toString();
    }

    private void appendElementDescription(String elementDescription, ProbeObjectType probeObjectType, StringBuilder sb) {
        // For id-based control objects, the description is a numeric id looked up in the parent
        // view and rendered as [ID n] followed by the escaped description. Ids that are
        // unresolvable or not numeric become an escaped <unknown>.
        if (probeObjectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
            try {
                final long id = Long.parseLong(elementDescription);
                final ProbeEntry entry = parentView.getProbeEntry(Long.valueOf(id));
                if (entry != null) {
                    sb.append("[ID ").append(entry.getId()).append("] ");
                    sb.append(ImageUtils.escapeHtml(entry.getDescription()));
                } else {
                    sb.append(ImageUtils.escapeHtml("<unknown>"));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                sb.append(ImageUtils.escapeHtml("<unknown>"));
            }
        } else {
            sb.append(ImageUtils.escapeHtml(elementDescription));
        }
    }

    @Override
    protected String getTabTitle() {
        return "Probe Tracker";
    }

    @Override
    public int getDisplayIndex() {
        return ((SessionFrame) getFrame()).getSessionThreadCount();
    }

    @Override
    protected void createViews() {
        super.createViews();
        // createWidgets passes this action to the RecordButton, so the action must already exist
        // by then.
        recordAction = new RecordToggleAction(this);
    }

    @Override
    protected void createWidgets() {
        super.createWidgets();
        trackingPanel = new TrackedElementsPanel(this);
        recordNotice = new RecordButton<>(this, recordAction, "Press", "to record probe tracker data");
    }

    @Override
    protected void layoutPanels() {
        super.layoutPanels();
        addCard(recordNotice, RECORD_NOTICE_CARD);
        // The element strip sits at the top of the content panel, above the cards.
        getContentPanel().add(trackingPanel, BorderLayout.NORTH);
    }

    @Override
    public boolean supportsRecording() {
        return true;
    }

    public void onRecordingChanged(boolean recording) {
        if (recording) {
            // Only switching on is handled here. Switching off leaves the card as it is;
            // removeEntry shows the notice card once the last element is gone.
            showCard("enabled");
            displayData(getDisplayData());
        }
    }

    public boolean startRecording() {
        // The dialog is created once and reused for every later start.
        if (elementDialog == null) {
            elementDialog = new ProbeTrackerSelectionDialog(parentView);
        }
        elementDialog.setVisible2(true);
        // Canceling sends no request and creates no entry.
        if (elementDialog.isCanceled()) {
            return false;
        }

        final TrackingInfo trackingInfo = elementDialog.getTrackingInfo();
        // The flag true asks for tracking to start; removeEntry sends the same request with false.
        final ProbeTrackingRequest trackingState = new ProbeTrackingRequest(getSessionId(), trackingInfo, true);

        ((SessionFrame) getFrame()).getController().sendProbeTracking(trackingState);
        // The entry is created and selected right away, before any telemetry arrives.
        showEntry(trackingInfo);
        return true;
    }

    public void refreshSelection() {
        final TrackingInfo select = trackingPanel.getSelected();
        if (select != null) {
            final ProbeTrackerData activeData = getOrCreateEntry(select, false);
            displayData(activeData);
            refreshView();
            // Graph controls are enabled only for elements that have a count series; getGraphType
            // likewise forces a line graph for the others.
            setControlsEnabled(activeData.getCountSeries() != null);
        }
    }

    @Override
    public GraphType getGraphType() {
        final ProbeTrackerData data = getData();
        if (data.getCountSeries() == null) {
            return GraphType.LINE;
        }
        return super.getGraphType();
    }

    /**
     * Lookup and insertion happen under the trackedEntries lock, so calls holding the lock cannot
     * create the same entry twice. Widget updates are posted to the event thread. Each new entry
     * is added to the combo, and if the enabled card is not yet showing, it is shown and recording
     * is marked on. The select flag matters only for existing entries, because addInfo already
     * selects new ones.
     */
    private ProbeTrackerData getOrCreateEntry(final TrackingInfo trackingInfo, boolean select) {
        final ProbeTrackerData probeviewData;
        synchronized (trackedEntries) {
            ProbeTrackerData actData = trackedEntries.get(trackingInfo);
            if (actData == null) {
                actData = createEntry(trackingInfo);
                actData.init();
                trackedEntries.put(trackingInfo, actData);
                IconLoader.runOnEventThread(() -> {
                    trackingPanel.addInfo(trackingInfo);
                    if (!getCurrentCard().equals("enabled")) {
                        showCard("enabled");
                        displayData(getDisplayData());
                        recordAction.setRecording(true);
                    }
                });
            } else {
                if (select) {
                    IconLoader.runOnEventThread(() -> trackingPanel.setSelected(trackingInfo));
                }
            }
            probeviewData = actData;
        }
        return probeviewData;
    }

    private ProbeTrackerData createEntry(TrackingInfo trackingInfo) {
        final ProfilingController controller = ((SessionFrame) getFrame()).getController();
        final String description = getDescription(trackingInfo);
        final ProbeObjectType type = trackingInfo.getObjectType();

        // Both kinds of control object share one data class, which uses the probe's event data
        // names. Hot spots pick count or time data by value type, and any other object type
        // throws.
        if (type == ProbeObjectType.CONTROL_OBJECT_FROM_ID || type == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            return new ControlObjectTrackerData(controller, description, getProfile().getDefinition().getEventMetaData().getDataNames(), trackingInfo.getValueType());
        } else if (type == ProbeObjectType.HOTSPOT) {
            if (trackingInfo.getValueType() == ProbeValueType.COUNT) {
                return new HotSpotCountTrackerData(controller, "Count");
            } else {
                return new HotSpotTimeTrackerData(controller, description);
            }
        } else {
            throw new RuntimeException("unknown type " + type);
        }
    }

    /**
     * Builds a styled-label string: a bold grey value-type label in brackets, followed by the
     * element descriptions separated by a grey bar, for example [Hot spot times] a | b.
     */
    public String getDescription(TrackingInfo info) {
        if (info == null) {
            return "";
        }

        String description = descriptionCache.get(info);
        if (description == null) {
            boolean cache = true;
            final StringBuilder sb = new StringBuilder();
            final ProbeObjectType objectType = info.getObjectType();

            boolean first = true;

            sb.append("[{").append(getValueTypeLabel(info)).append("]:b,f:(80,80,80)}");
            sb.append(" ");

            for (String elementDescription : info.getDescriptions()) {
                first = appendSeparator(sb, first);
                // Hot spots and description-based control objects already carry readable text;
                // id-based ones are resolved through the parent view.
                if (objectType == ProbeObjectType.HOTSPOT || objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    sb.append(StyledLabelUtil.escape(elementDescription));
                } else { //control object
                    try {
                        final long id = Long.parseLong(elementDescription);
                        final ProbeEntry entry = parentView.getProbeEntry(Long.valueOf(id));
                        if (entry != null) {
                            sb.append(StyledLabelUtil.escape(entry.getDescription()));
                        } else {
                            sb.append("<unknown>");
                            // An unresolved id prevents caching, so a later call looks it up
                            // again. A non-numeric id appends nothing and still allows caching.
                            cache = false;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            description = sb.toString();
            if (cache)
                descriptionCache.put(info, description);
        }

        return description;
    }

    /**
     * The label depends on both object type and value type. Combinations not listed, such as
     * throughput for hot spots, give <unknown>.
     */
    private String getValueTypeLabel(TrackingInfo info) {
        final ProbeValueType valueType = info.getValueType();

        if (info.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (valueType == ProbeValueType.COUNT) {
                return "Hot spot invocations";
            } else if (valueType == ProbeValueType.TIMES) {
                return "Hot spot times";
            }
        } else {
            if (valueType == ProbeValueType.COUNT) {
                return "Event counts";
            } else if (valueType == ProbeValueType.TIMES) {
                return "Event durations";
            } else if (valueType == ProbeValueType.THROUGHPUT) {
                return "Event throughputs";
            }
        }
        return "<unknown>";
    }

    private Probe getProfile() {
        return parentView.getProbeContext();
    }

    /**
     * Always returns false, and callers store that result back into their flag, so only the first
     * call appends no separator.
     */
    private boolean appendSeparator(StringBuilder sb, boolean first) {
        if (!first) {
            sb.append("{|:b,f:(80,80,80)}").append(" ");
        }
        first = false;
        return first;
    }

    public void removeEntry(TrackingInfo trackingInfo) {
        // The request id is recorded before the entry is dropped, so telemetry for this element
        // that arrives afterwards is skipped instead of recreating the entry.
        synchronized (trackedEntries) {
            final ProbeTrackingRequest trackingState = new ProbeTrackingRequest(getSessionId(), trackingInfo, false);

            final int requestId = ((SessionFrame) getFrame()).getController().sendProbeTracking(trackingState);
            pendingRequests.put(requestId, trackingInfo);
            trackedEntries.remove(trackingInfo);

            // Removing the last element returns the view to the notice card and turns recording
            // off.
            if (trackedEntries.size() == 0) {
                showCard(RECORD_NOTICE_CARD);
                displayData((NoticeComponent) null);
                recordAction.setRecording(false);
                recordAction.refreshState();
            }
        }

    }

    public void showEntry(TrackingInfo selectedInfo) {
        getOrCreateEntry(selectedInfo, true);
    }

    @Override
    public boolean accept(SnapshotData.RecordedState state) {
        // A recorded state is accepted only if it has probe data and this probe's tracking was not
        // recorded in it. A missing probe state counts as not recorded.
        return state.isProbeDataAvailable() && isEnabledFor(state);
    }

    private boolean isEnabledFor(SnapshotData.RecordedState state) {
        final SnapshotData.ProbeRecordedState probeRecordedState = state.getProbeRecordedState(getProfile().getName());
        return probeRecordedState != null ? !probeRecordedState.isTrackingRecorded() : true;
    }

    @Override
    public TimeBasedViewSettings getDataConfig() {
        return getProbeConfig();
    }

    @Override
    protected AbstractTimelinePanel createContent() {
        return createContentView();
    }
}
