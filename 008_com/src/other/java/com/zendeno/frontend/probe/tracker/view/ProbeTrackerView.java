/*
 * Shows charts of tracked probe values for one probe item, keeping one telemetry object per
 * TrackingInfo in an insertion-ordered map. Entries are created on demand by
 * getOrCreateTrackedData, either from user actions or from incoming telemetry. Each new entry is
 * added to the tracker table and, when needed, switches the view from the record notice card to
 * the chart card. Telemetry messages are shifted by the time axis offset and appended to the
 * sample buffers, skipping infos removed through removeTrackedIdOf. The map is guarded by locking
 * on itself, and table and card changes are posted through GuiHelper.invokeLater.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.sylanex.ui.text.HtmlEscaper;
import com.sylanex.ui.widgets.MarkupText;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.chart.options.GraphType;
import com.zendeno.graphics.charts.ChartOptions;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.data.series.SampleSeries;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.dispatch.MessageEvent;
import com.zendeno.core.comm.dispatch.MessageListener;
import com.zendeno.core.comm.requests.TrackingRequest;
import com.zendeno.core.comm.responses.ProbeTelemetryResponse;
import com.zendeno.core.comm.responses.Response;
import com.zendeno.core.comm.responses.TrackingRemovedResponse;
import com.zendeno.core.data.SampleBuffer;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.TrackerData;
import com.zendeno.core.data.telemetry.ControlObjectTelemetry;
import com.zendeno.core.data.telemetry.CountTelemetry;
import com.zendeno.core.data.telemetry.HotspotTimesTelemetry;
import com.zendeno.core.data.telemetry.TelemetryKind;
import com.zendeno.core.data.telemetry.TrackerTelemetry;
import com.zendeno.core.objects.ControlObject;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewContext;
import com.zendeno.frontend.settings.view.FrontendSettingsModel;
import com.zendeno.frontend.settings.view.SettingsModel;
import com.zendeno.frontend.views.common.InfoItem;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.views.common.ViewOption;
import com.zendeno.frontend.views.common.ViewProperties;
import com.zendeno.frontend.views.common.panels.RecordNoticePanel;
import com.zendeno.frontend.views.common.telemetry.ItemSelector;
import com.zendeno.frontend.views.common.telemetry.QuickSearch;
import com.zendeno.frontend.probe.TopicSupport;
import com.zendeno.frontend.probe.ViewOptions;
import com.zendeno.frontend.probe.search.ProbeQuickSearch;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probe.tracker.ProbeView;
import com.zendeno.frontend.probe.tracker.ProbeViewListener;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProbeTrackerView extends
        ItemSelector<ViewContext, TrackerToolbar> implements
        MessageListener, ProbeViewListener, TopicSupport {
    /**
     * Card key for the panel that asks the user to start recording; the chart card uses the key
     * "enabled".
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private static final String TIME_LINE_KEY = "zendeno.views.probes.timeLine";
    public static final String INDEX_PROPERTY = "index";

    private TrackerTable trackerTable;
    private RecordNoticePanel trackingDialog;
    private ChartToggleAction recordAction;
    private TrackerSelectionDialog selectionDialog;
    private ProbeView frontend;
    /**
     * Linked so that iteration follows the order in which entries were added; the map also serves
     * as the lock for tracking updates and removals.
     */
    private final LinkedHashMap<TrackingInfo, TrackerTelemetry> trackedData = new LinkedHashMap<TrackingInfo, TrackerTelemetry>();
    /**
     * Caches describeElements results; only descriptions in which every control object was found
     * are stored.
     */
    private Map<TrackingInfo, String> descriptionCache = new HashMap<TrackingInfo, String>();
    /**
     * Maps the id returned for each stop-tracking request to its TrackingInfo; telemetry for any
     * info still held here as a value is ignored.
     */
    private Map<Integer, TrackingInfo> removedIds = new HashMap<Integer, TrackingInfo>();

    public ProbeTrackerView(ProbeView frontend) {
        super(frontend.getWindow(), TelemetryKind.PROBE_TRACKER.createTelemetry(frontend
                .getMainWindow().getFrontend().getSessionController()),
                ViewOptions.DEFAULT_OPTIONS);
        this.frontend = frontend;
        SessionController controller = getFrontend().getSessionController();
        // Listens for telemetry and tracking-removed messages as well as session events; onClose
        // unregisters all of them.
        controller.addMessageListener(ProbeTelemetryResponse.class, this);
        controller.addMessageListener(TrackingRemovedResponse.class, this);
        controller.addSessionListener(this);
        setControlsEnabled(true);
        refresh();
    }

    public ProbeView getProbeView() {
        return frontend;
    }

    @Override
    public void onRecordingData(SnapshotData data) {
        // Data is handed over only while the record action reports that recording has started; its
        // started flag is reset in onStart and when the last tracking is removed.
        if (recordAction.hasStarted()) {
            TrackerData trackersData = getTrackerData(data);
            trackersData.loadTrackers(trackedData);
        }
    }

    @Override
    public void onTrackingDataLoaded(SnapshotData data) {
        // The loaded trackers replace the current ones. If the snapshot holds none, the map stays
        // empty and the card and table are left unchanged.
        trackedData.clear();
        TrackerData trackersData = getTrackerData(data);
        LinkedHashMap<TrackingInfo, TrackerTelemetry> trackers = trackersData
                .getTrackers();
        if (trackers.size() > 0) {
            trackedData.putAll(trackers);
            showCard("enabled");
            trackerTable.setEntries(trackedData.keySet());
        }
    }

    /**
     * Returns the tracked data of the specified telemetry data for the current
     * item.
     *
     * @param data the telemetry data to get the tracked data for
     * @return the tracked data for the current item
     */
    private TrackerData getTrackerData(
            SnapshotData data) {
        ProbeItem item = getProbeItem();
        return data.getTrackerData(item.getKey(),
                item.getProbe());
    }

    @Override
    public String getViewId() {
        return "ProbeTracker";
    }

    @Override
    protected void addOptions(List<ViewOption> options) {
        super.addOptions(options);
        options.add(new ViewOption(INDEX_PROPERTY, "[number]",
                "Sets the zero-based index of the drop-down list that contains the tracked elements. The default value is 0."));
    }

    @Override
    public boolean applyProperties(Properties properties,
                                   ViewProperties.Context context) {
        // A missing index property defaults to 0. An out-of-range index only prints a message and
        // the remaining properties are still applied. A non-numeric value prints a message and
        // returns false without applying the rest.
        String indexValue = properties.getProperty(INDEX_PROPERTY, "0");
        try {
            int index = Integer.parseInt(indexValue);
            if (!trackerTable.selectIndex(index))
                System.err.println("Value for index is out of range");
        } catch (NumberFormatException e) {
            System.err.println("Invalid value for index");
            return false;
        }
        return super.applyProperties(properties, context);
    }

    @Override
    public void requestData() {
        SessionController controller = getFrontend().getSessionController();
        // Nothing is requested while disconnected; otherwise telemetry for this probe key is
        // requested and then sent.
        if (controller.isConnected()) {
            controller.requestTelemetry(getProbeKey());
            controller.sendRequests();
        }
    }

    @Override
    public void onAttachChanged(boolean isAttached) {
    }

    @Override
    public SelectionView getSelectionView() {
        return this;
    }

    @Override
    public boolean acceptsProperties(Properties properties) {
        return false;
    }

    @Override
    public boolean supportsTopic(String topic) {
        // Only the "probeTelemetries" topic is supported, and only while the probe view has
        // telemetries and this view is showing.
        return topic.equals("probeTelemetries") && getProbeView().hasTelemetries()
                && isShowing();
    }

    @Override
    protected TrackerToolbar createToolbar() {
        return new TrackerToolbar(this);
    }

    @Override
    protected SettingsModel createSettingsModel() {
        return new FrontendSettingsModel(getFrontend());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new session starts empty: the display and tracked data are cleared, and the record
        // notice is shown again. Recording is offered only when the session is not offline.
        clearDisplay();
        trackedData.clear();
        recordAction.resetStarted();
        showCard(RECORD_NOTICE_KEY);
        recordAction.setEnabled(!getFrontend().getSessionController()
                .isOffline());
    }

    @Override
    public ChartOptions getChartOptions() {
        return getFrontend().getSettings().getChartOptions();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping disables and unsets recording but leaves the tracked data in place.
        recordAction.setEnabled(false);
        recordAction.setRecording(false);
        trackerTable.onStopped();
    }

    @Override
    public void onClose() {
        super.onClose();
        SessionController controller = getFrontend().getSessionController();
        controller.removeMessageListener(this);
        controller.removeSessionListener(this);
    }

    @Override
    public void onReset() {
        super.onReset();
        // While the record notice is shown, the selection is cleared; otherwise fresh data is
        // requested.
        if (getCurrentCard().equals(RECORD_NOTICE_KEY))
            selectItem(null);
        else
            requestData();
    }

    @Override
    public void onMessage(MessageEvent message) {
        Response response = message.getResponse();
        if (response instanceof ProbeTelemetryResponse) {
            ProbeTelemetryResponse telemetry = (ProbeTelemetryResponse) response;
            // Both updates hold the map lock, so they cannot interleave with
            // getOrCreateTrackedData or removeTrackedIdOf, which lock the same map.
            synchronized (trackedData) {
                updateTrackingData(telemetry);
            }
        } else if (response instanceof TrackingRemovedResponse) {
            synchronized (trackedData) {
                removeTrackedId((TrackingRemovedResponse) response);
            }
        }
    }

    private void updateTrackingData(ProbeTelemetryResponse telemetry) {
        // first update the time axis
        int offset = getFrontend().getTimeAxis().getOffset();
        // The returned time array is shifted by the time axis offset and then serves as the time
        // base for every entry below; for example, an offset of 100 turns times 5 and 6 into 105
        // and 106.
        final int[] samples = telemetry.getTimeSamples().getValues();
        for (int i = 0; i < samples.length; i++)
            samples[i] += offset;

        // now go through the items
        for (ProbeTelemetryResponse.ProbeData probeData : telemetry.getProbes()) {
            // Only data for this view's probe key is used. Entries whose info was removed are
            // skipped, so getOrCreateTrackedData does not create them again.
            if (probeData.getProbeName().equals(getProbeKey())) {
                for (ProbeTelemetryResponse.Entry sample : probeData.getEntries()) {
                    TrackingInfo chartInfo = sample.getInfo();
                    if (removedIds.containsValue(chartInfo))
                        continue;
                    // An unknown info creates a new entry here, so telemetry alone can add rows to
                    // the table; the local name hides the map field.
                    final TrackerTelemetry trackedData = getOrCreateTrackedData(
                            chartInfo, false);

                    SampleBuffer rateSamples = trackedData.getRateSamples();
                    int timeOffset = sample.getTimeOffset();
                    SampleSeries[] series = sample.getSeries();
                    int[] rateValues = null;

                    // Series index i feeds sample buffer i, so the telemetry's buffers must follow
                    // the order of the incoming series.
                    for (int i = 0; i < series.length; i++) {
                        SampleSeries t = series[i];
                        SampleBuffer samples2 = (SampleBuffer) trackedData
                                .getSampleBuffers().get(i);
                        int[] trackedValues = t.getValues();
                        samples2.addSamples(trackedValues, samples, timeOffset);

                        // When the entry has a rate buffer, the series are summed element by
                        // element into one rate series whose size comes from the first series; for
                        // example, series [2, 3] and [1, 4] give [3, 7].
                        if (rateSamples != null) {
                            if (rateValues == null)
                                rateValues = new int[trackedValues.length];
                            for (int j = 0; j < trackedValues.length; j++)
                                rateValues[j] += trackedValues[j];
                        }
                    }

                    if (rateSamples != null)
                        rateSamples.addSamples(rateValues, samples, timeOffset);

                    // Listener notification is posted through GuiHelper.invokeLater instead of
                    // being made directly here.
                    GuiHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            trackedData.fireDataChanged();
                        }
                    });
                }
            }
        }
    }

    private void removeTrackedId(TrackingRemovedResponse response) {
        // Drops the removedIds entry stored under the response's object id, after which telemetry
        // for that info is no longer skipped.
        removedIds.remove(response.getObjectId());
    }

    private String getProbeKey() {
        return getProbeItem().getKey();
    }

    @Override
    protected QuickSearch createQuickSearch() {
        return new ProbeQuickSearch(this);
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);
        menu.addAction(recordAction, MenuBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void addToolbarItems(ToolBarBuilder toolbar) {
        super.addToolbarItems(toolbar);
        toolbar.addAction(recordAction, ToolBarBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    public void addInfoItems(List<InfoItem> items) {
        frontend.getMainWindow().addInfo(items);
        // Both items describe the entry selected in the tracker table, and the helpers read that
        // info directly, so a selection is required here.
        TrackingInfo trackingInfo = trackerTable.getSelectedTrackingInfo();
        items.add(new InfoItem("Tracking type",
                getTrackingTypeName(trackingInfo)));
        items.add(new InfoItem("Tracked elements", describeTrackedElements(trackingInfo)));
        super.addInfoItems(items);
    }

    private String describeTrackedElements(TrackingInfo trackingInfo) {
        // A single element is written as plain escaped text; several elements become an HTML list
        // with one item per description.
        String[] descriptions = trackingInfo.getDescriptions();
        StringBuilder sb = new StringBuilder();
        if (descriptions.length == 1)
            appendElementDescription(descriptions[0], trackingInfo.getObjectType(), sb);
        else {
            sb.append("<ul>");
            for (String s : descriptions) {
                sb.append("<li>");
                appendElementDescription(s, trackingInfo.getObjectType(), sb);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
        return sb.toString();
    }

    private void appendElementDescription(String s, ProbeObjectType objectType,
                                          StringBuilder sb) {
        // For id-based control objects, the description is parsed as a numeric id and shown as
        // "[ID n] name". An unknown id or a non-numeric description gives an escaped "<unknown>",
        // and other types show the escaped description itself.
        if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID)
            try {
                ControlObject controlObject = frontend.findControlObject(Long.parseLong(s));
                if (controlObject != null) {
                    sb.append("[ID ");
                    sb.append(controlObject.getId());
                    sb.append("] ");
                    sb.append(HtmlEscaper.escape(controlObject.getName()));
                } else {
                    sb.append(HtmlEscaper.escape("<unknown>"));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                sb.append(HtmlEscaper.escape("<unknown>"));
            }

        else {
            sb.append(HtmlEscaper.escape(s));
        }
    }

    @Override
    protected String getTitle() {
        return "Probe Tracker";
    }

    @Override
    public int getViewIndex() {
        return getFrontend().getIndex();
    }

    @Override
    public String getHelpTopic() {
        return TIME_LINE_KEY;
    }

    @Override
    protected void createActions() {
        super.createActions();
        // The record action must exist before createComponents runs, because the record notice
        // panel is built around it.
        recordAction = new ChartToggleAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        trackerTable = new TrackerTable(this);
        trackingDialog = new RecordNoticePanel<>(this,
                recordAction, "Press", "to record probe tracker data");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The record notice is registered as a card, and the tracker table is placed at the top of
        // the content pane.
        addCard(trackingDialog, RECORD_NOTICE_KEY);
        getContentPane().add(trackerTable, BorderLayout.NORTH);
    }

    @Override
    public boolean hasSelector() {
        return true;
    }

    public void onRecordingChanged(boolean recording) {
        // Starting to record switches to the chart card and reselects the current item; stopping
        // changes nothing here.
        if (recording) {
            showCard("enabled");
            selectItem(getSelectedItem());
        }
    }

    public boolean startNewTracking() {
        // The selection dialog is created on first use and reused afterwards.
        if (selectionDialog == null)
            selectionDialog = new TrackerSelectionDialog(
                    frontend);
        selectionDialog.onVisibilityChanged(true);
        // A cancelled dialog sends nothing and returns false. Otherwise a start request is sent
        // and the new info is shown, which selects its row if it is already tracked.
        if (selectionDialog.isCancelled())
            return false;
        TrackingInfo selectedValues = selectionDialog.getTrackingInfo();
        TrackingRequest request = new TrackingRequest(
                getProbeKey(), selectedValues, true);
        getFrontend().getSessionController().setProbeTracking(request);
        showTrackingInfo(selectedValues);
        return true;
    }

    public void refreshTrackingSelection() {
        TrackingInfo trackingInfo = trackerTable.getSelectedTrackingInfo();
        // With no table selection nothing changes. Otherwise the entry becomes the selected
        // statistics, and the add and remove buttons are enabled only when it has rate samples.
        if (trackingInfo != null) {
            TrackerTelemetry trackedData = getOrCreateTrackedData(
                    trackingInfo, false);
            setSelectedStatistics(trackedData);
            refresh();
            setControlsEnabled(trackedData.getRateSamples() != null);
        }
    }

    @Override
    public GraphType getGraphStyle() {
        SampleBuffer rateSamples = getSelectedStatistics().getRateSamples();
        // Entries without rate samples are always drawn as lines; all others use the inherited
        // style.
        if (rateSamples == null)
            return GraphType.LINE;
        else
            return super.getGraphStyle();
    }

    /**
     * Returns the tracked data for the given tracking info if it exists or creates
     * a new tracked data structure and adds it to both the table and to the
     * internal {@link #trackedData} data structure.
     *
     * @param trackingInfo the meta data for the tracked data
     * @param showAlert    if true, an already existing entry is selected in the table
     * @return the existing or newly created tracked data
     */
    private TrackerTelemetry getOrCreateTrackedData(
            final TrackingInfo trackingInfo, final boolean showAlert) {
        // The local variable hides the field, so the map is reached through ProbeTrackerView.this.
        synchronized (trackedData) {
            TrackerTelemetry trackedData = ProbeTrackerView.this.trackedData
                    .get(trackingInfo);
            // An existing info is returned as it is, and its row is selected only when showAlert
            // is true. updateTrackingData and refreshTrackingSelection pass false, so they never
            // move the selection through this path.
            if (trackedData == null) {
                // a completely new one has been added
                trackedData = createTrackedData(trackingInfo);
                trackedData.start();
                ProbeTrackerView.this.trackedData.put(trackingInfo, trackedData);
                GuiHelper.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        trackerTable.addEntry(trackingInfo);
                        if (!getCurrentCard().equals("enabled")) {
                            showCard("enabled");
                            selectItem(getSelectedItem());
                            recordAction.setRecording(true);
                        }
                    }
                });
            } else {
                // an already known one has been added again
                if (showAlert)
                    GuiHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            trackerTable.selectEntry(trackingInfo);
                        }
                    });
            }
            return trackedData;
        }
    }

    private TrackerTelemetry createTrackedData(TrackingInfo trackingInfo) {
        SessionController controller = getFrontend().getSessionController();

        String elementDescription = describeElements(trackingInfo);
        ProbeObjectType objectType = trackingInfo.getObjectType();
        // Both control-object kinds get a ControlObjectTelemetry with the probe's custom type
        // names. Hot spots get a count telemetry for COUNT and a times telemetry for any other
        // value type, and any other object type throws a RuntimeException.
        if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID
                || objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
            return new ControlObjectTelemetry(controller,
                    elementDescription, getProbeItem()
                    .getProbe().getCustomTypeNames(),
                    trackingInfo.getValueType());
        else if (objectType == ProbeObjectType.HOTSPOT) {
            if (trackingInfo.getValueType() == ProbeValueType.COUNT)
                return new CountTelemetry(controller, "Count");
            else
                return new HotspotTimesTelemetry(controller, elementDescription);
        } else
            throw new RuntimeException("unknown type " + objectType);
    }

    /**
     * Returns a styled description for the given tracking info.
     *
     * @param trackingInfo the meta data for the tracking
     * @return a description of the elements for which data is recorded
     */
    public String describeElements(TrackingInfo trackingInfo) {
        // A null info yields an empty string and is not cached.
        if (trackingInfo == null)
            return "";
        String result = descriptionCache.get(trackingInfo);
        if (result == null) {
            StringBuilder buffer = new StringBuilder();
            ProbeObjectType value = trackingInfo.getObjectType();
            // The text starts with the tracking type name inside a styling markup block, followed
            // by a space and the element names joined by styled separators.
            buffer.append("[{");
            buffer.append(getTrackingTypeName(trackingInfo));
            buffer.append("]:b,f:(80,80,80)}");
            buffer.append(" ");
            boolean first = true;
            boolean isCacheable = true;
            for (String description : trackingInfo.getDescriptions()) {
                first = appendSeparator(buffer, first);
                // Hot spot texts and description-based control object texts are used as they are,
                // escaped; the remaining types are parsed as control object ids and resolved to
                // names.
                if (value == ProbeObjectType.HOTSPOT
                        || value == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION)
                    buffer.append(MarkupText.escape(description));
                else {
                    try {
                        ControlObject controlObject = frontend.findControlObject(Long
                                .parseLong(description));
                        if (controlObject != null)
                            buffer.append(MarkupText.escape(controlObject
                                    .getName()));
                        else {
                            // An id that cannot be resolved shows "<unknown>" and keeps the whole
                            // result out of the cache, so a later call can pick up the name once
                            // the object is known.
                            isCacheable = false;
                            buffer.append("<unknown>");
                        }
                    } catch (NumberFormatException ex) {
                        // A non-numeric id adds nothing for that element, although its separator
                        // has already been written, and the result may still be cached.
                        ex.printStackTrace();
                    }
                }
            }
            result = buffer.toString();
            if (isCacheable)
                descriptionCache.put(trackingInfo, result);
        }
        return result;
    }

    /**
     * Hot spots map COUNT and TIMES to invocation and time labels, while other object types also
     * map THROUGHPUT; any unmatched value type gives "<unknown>".
     */
    private String getTrackingTypeName(TrackingInfo trackingInfo) {
        ProbeValueType type = trackingInfo.getValueType();
        if (trackingInfo.getObjectType() == ProbeObjectType.HOTSPOT)
            if (type == ProbeValueType.COUNT)
                return "Hot spot invocations";
            else if (type == ProbeValueType.TIMES)
                return "Hot spot times";
            else
                return "<unknown>";
        else {
            if (type == ProbeValueType.COUNT)
                return "Event counts";
            else if (type == ProbeValueType.TIMES)
                return "Event durations";
            else if (type == ProbeValueType.THROUGHPUT)
                return "Event throughputs";
            else
                return "<unknown>";
        }
    }

    private ProbeItem getProbeItem() {
        return frontend.getItem();
    }

    /**
     * Writes a separator before every element except the first and always returns false, so
     * callers feed the result back in; three elements give a, separator, b, separator, c.
     */
    private boolean appendSeparator(StringBuilder buf, boolean first) {
        if (!first)
            buf.append("{|:b,f:(80,80,80)} ");
        return false;
    }

    /**
     * Stops tracking the entry with the specified tracking info and removes
     * its data.
     *
     * @param trackingInfo the tracking info that identifies the entry for which data
     *                     should be removed
     */
    public void removeTrackedIdOf(
            final TrackingInfo trackingInfo) {
        // Sends a stop request, records its id so that later telemetry for the info is ignored,
        // and drops the data. Removing the last entry returns the view to the record notice, with
        // no selection, recording off and the started flag cleared.
        synchronized (trackedData) {
            TrackingRequest request = new TrackingRequest(
                    getProbeKey(), trackingInfo, false);
            int requestId = getFrontend().getSessionController()
                    .setProbeTracking(request);
            removedIds.put(requestId, trackingInfo);
            trackedData.remove(trackingInfo);
            if (trackedData.size() == 0) {
                showCard(RECORD_NOTICE_KEY);
                selectItem(null);
                recordAction.setRecording(false);
                recordAction.resetStarted();
            }
        }
    }

    public void showTrackingInfo(TrackingInfo info) {
        // Passing true selects the row when the info is already tracked.
        getOrCreateTrackedData(info, true);
    }

    private void setControlsEnabled(boolean controlsEnabled) {
        // The add and remove buttons always share one enabled state.
        getRemoveButton().setEnabled(controlsEnabled);
        getAddButton().setEnabled(controlsEnabled);
    }
}
