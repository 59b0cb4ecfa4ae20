/*
 * Charts one feed per tracked probe item, with a list at the top that picks which TrackingInfo is
 * shown and a record-notice card shown while nothing is tracked. addTrackingFromDialog gets a
 * TrackingInfo from a TrackingDialog, sends an add request and creates the feed.
 * applyTrackingUpdate then pushes incoming values into the feeds and sums them into a total line
 * where a feed has one. probeTrackers is the shared state: getOrCreateTracker and removeTracking
 * lock it, and list and card changes are posted to the event thread. Session state saves and
 * restores that map, and buildLabel makes the cached styled labels used by TrackingInfoRenderer.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.GuiColors;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.selection.Selection;
import com.welneria.framework.gui.toolbar.ActionDictionary;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.HtmlUtil;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.data.values.TrackerValues;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.cli.CliParser;
import com.zendeno.cli.ExportItem;
import com.zendeno.core.data.FeedLine;
import com.zendeno.core.data.FeedState;
import com.zendeno.core.data.SessionState;
import com.zendeno.core.datafeed.CountFeed;
import com.zendeno.core.datafeed.HotspotsFeed;
import com.zendeno.core.datafeed.ProbeValueFeed;
import com.zendeno.core.datafeed.TelemetryType;
import com.zendeno.core.datafeed.TrackerFeed;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.core.source.events.CallTreeEvent;
import com.zendeno.core.source.events.TrackingUpdate;
import com.zendeno.core.source.requests.TrackingRequest;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.dialogs.tables.ProbeTableFactory;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.sections.ViewPolicy;
import com.zendeno.frontend.toplevel.common.BookmarkSupport;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.sections.probe.Messages;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.probe.ProbeView;
import com.zendeno.frontend.stacktrace.ActionItem;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.ui.views.telemetry.ModelFactory;
import com.zendeno.frontend.ui.views.telemetry.ViewHandler;
import com.zendeno.frontend.ui.views.telemetry.nested.NestedViewPanel;
import com.zendeno.model.export.ExportSettings;
import com.zendeno.model.telemetry.ProbeDataModel;
import com.zendeno.model.telemetry.ProbeTrackerDataModel;
import com.zendeno.config.option.DifferentialMode;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProbeTrackerView extends NestedViewPanel implements ProbeView,
  ViewListener, TelemetryKeys {

  public static final String PROBE_TRACKER_TITLE = "ProbeTracker";
  public static final String INDEX_PROPERTY = "index";
  private static final String RECORD_NOTICE = "recordNotice";

  /**
   * List of tracked items; its selected entry drives refreshSelectedTracking and the legend.
   */
  private ProbeTrackerList probeList;
  private CalculatePanel<?> recordButton;
  private ProbeActionPanel actionPanel;
  private TrackingDialog selectionDialog;
  private ProbePanel context;

  /**
   * Keeps the order in which trackers were added, so processData hands keys to the list in that
   * order; getOrCreateTracker and removeTracking synchronize on this map.
   */
  private final LinkedHashMap<TrackingInfo,TrackerFeed> probeTrackers = new LinkedHashMap<>();

  /**
   * buildLabel results keyed by TrackingInfo; a label is stored only when every record it refers
   * to was found.
   */
  private Map<TrackingInfo,String> descriptionCache = new HashMap<TrackingInfo,String>();
  /**
   * Infos whose remove request is still waiting for its callback; applyTrackingUpdate skips
   * updates for them.
   */
  private Set<TrackingInfo> removingInfos = new HashSet<TrackingInfo>();

  public ProbeTrackerView(ProbePanel context) {
    super(context.getSession(), TelemetryType.PROBE_TRACKER.getTitle(
        ((MainFrame)context.getOwnerView().getMainFrame()).getSessionController()), ViewPolicy.disabledPolicy);
    this.context = context;
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // cached labels embed theme colors, so they have to be rebuilt
    if (descriptionCache != null) {
      descriptionCache.clear();
    }
  }

  @Override
  public ProbePanel getProbePanel() {
    return context;
  }

  @Override
  protected ViewPanel getParentView() {
    return context.getOwnerView();
  }

  @Override
  protected String getViewKey() {
    return "nestedView";
  }

  @Override
  public void acceptData(SessionState sessionState) {
    // The tracker map is written into the session state only while recording.
    if (actionPanel.isRecording()) {
      feedState(sessionState).storeTrackers(probeTrackers);
    }
  }

  @Override
  public void processData(SessionState sessionState) {
    // Replaces the map instead of merging, because it is cleared first; an empty stored map leaves
    // no trackers and does not change the card.
    probeTrackers.clear();
    LinkedHashMap lines = feedState(sessionState).getTrackers();
    if (!lines.isEmpty()) {
      probeTrackers.putAll(lines);
      showCard("enabled");
      probeList.setTrackers(probeTrackers.keySet());
    }
  }

  private FeedState feedState(SessionState sessionState) {
    // Session state is looked up by the detail request's session id and probe info.
    DetailRequest request = getProbeSource();
    return sessionState.getFeedState(request.getSessionId(), request.getProbeInfo());
  }

  @Override
  public String getTrackerTitle() {
    return PROBE_TRACKER_TITLE;
  }

  @Override
  protected void addCommandOptions(List items) {
    super.addCommandOptions(items);
    // Adds the CLI "index" option, which selects a tracker by its position in the list.
    items.add(new ExportItem(INDEX_PROPERTY, "<number>",
        Messages.get("probe.tracker.index.help.console")));
  }

  @Override
  public boolean applyCliProperties(Properties settings,
    ExportSettings exportIf) {
    int index;
    try {
      // A missing index defaults to 0. An index the list rejects only prints an error and still
      // reaches the base call; only an unparsable value such as "abc" returns false.
      index = Integer.parseInt(settings.getProperty(INDEX_PROPERTY, "0"));

      if (!probeList.isValidIndex(index)) {
        CliParser.printError(Messages.get(
            "index.value.out.of.range.console"));
      }

    } catch (NumberFormatException x) {
      CliParser.printError(Messages.get(
          "invalid.index.value.console"));

      return false;
    }

    return super.applyCliProperties(settings, exportIf);
  }

  @Override
  public void reloadData() {
    SessionController controller
        = ((MainFrame)getMainFrame()).getSessionController();

    // Telemetries are only requested while connected; otherwise a reload does nothing.
    if (controller.isConnected()) {
      controller.requestProbeTelemetries();
    }
  }

  @Override
  public void setTracking(boolean active) {
  }

  @Override
  public ExportableView getProbeDescriptor() {
    return this;
  }

  @Override
  public boolean applySettings(Properties settings) {
    return false;
  }

  @Override
  public boolean supportsKey(String key) {
    // Only the probeTelemetries key is supported, and only while the probe is active and this view
    // is on screen.
    return key.equals("probeTelemetries") && getProbePanel().isProbeActive()
        && isShowing();
  }

  protected ProbeTrackerActions createActionHandler() {
    return new ProbeTrackerActions(this);
  }

  @Override
  public ViewPanel.ViewModelSource<ProbeTableFactory> createTableFactory() {
    return () -> new ProbeTableFactory(
        (MainFrame)getMainFrame());
  }

  @Override
  public void refreshOnShow() {
    super.refreshOnShow();

    refreshContent();
    actionPanel.updateActions();

    // With no trackers the record notice is shown; otherwise the card is left as it is.
    if (probeTrackers.isEmpty()) {
      showCard(RECORD_NOTICE);
    }

    // Actions are disabled when viewing a snapshot.
    actionPanel.setEnabled(!((MainFrame)getMainFrame()).getSessionController().isSnapshot());
  }

  public ProbeDataModel getProbeDataModel() {
    return getEventBus().getProbeModel();
  }

  @Override
  public void resetTracking() {
    super.resetTracking();

    actionPanel.setEnabled(false);
    actionPanel.setRecordingState(false);
    probeList.clearTrackers();
    probeTrackers.clear();
  }

  @Override
  public void detach() {
    super.detach();
    MainFrame frame = (MainFrame)getMainFrame();
    frame.getSessionController().removeListener(this);
  }

  @Override
  public void onCardChanged() {
    super.onCardChanged();

    // The record-notice card clears the selection; any other card triggers reloadData, which asks
    // for fresh telemetries when connected.
    if (currentCard().equals(RECORD_NOTICE)) {
      setSelection((Selection)null);
    } else {
      reloadData();
    }
  }

  public void applyTrackingUpdate(TrackingUpdate trackingUpdate) {
    MainFrame frame = (MainFrame) getMainFrame();
    // Time offset added to every update time, e.g. times {10, 20} with an offset of 5 become {15,
    // 25}.
    int batchTime = frame.getTimeSync().getTimeOffset();

    for (TrackingUpdate.ProbeUpdate update : trackingUpdate.getProbeUpdates()) {
      // Updates for other sessions are ignored.
      if (update.getSessionId().equals(getSessionId())) {

        int[] timeOffsets = update.getTimes().toArray();
        Arrays.setAll(timeOffsets, index-> timeOffsets[index] + batchTime);

        for (TrackingUpdate.TrackerUpdate trackerUpdate : update.getTrackerUpdates()) {
          TrackingInfo trackingInfo = trackerUpdate.getTrackingInfo();

          // these updates might accrue while we're asynchronously removing
          // items. To avoid adding trackers for updates we don't want to
          // display anymore we have to put this check here
          if (removingInfos.contains(trackingInfo)) {
            continue;
          }
          // The first update for an unknown info creates its feed and posts a list entry for it.
          TrackerFeed tracker = getOrCreateTracker(trackingInfo, false);

          FeedLine totalLine = tracker.getTotalLine();
          int timeBuckets = trackerUpdate.getTimeBuckets();
          TrackerValues[] valueContainers = trackerUpdate.getValues();


          int[] total = null;
          for (int ii = 0; ii < valueContainers.length; ii++) {
            TrackerValues values = valueContainers[ii];
            // Container ii feeds line ii of the tracker, so the feed needs at least as many lines
            // as there are containers.
            FeedLine line = (FeedLine) tracker.getLines().get(ii);
            int[] lineValues = values.toArray();

            line.addValues(lineValues, timeOffsets, timeBuckets);

              if (totalLine != null) {
                // Sums all containers element by element, sized from the first one, e.g. {1, 2}
                // and {3, 4} give a total of {4, 6}.
                if (total == null) {
                  total = new int[lineValues.length];
                }

                for (int it = 0; it < lineValues.length; it++) {
                  total[it] += lineValues[it];
                }
              }
          }

          if (totalLine != null) {
            totalLine.addValues(total, timeOffsets, timeBuckets);
          }

          // Listeners are told on the event thread, after all of this tracker's lines and its
          // total have received values.
          EdtRunner.invokeLater(tracker::fireDataChanged);
        }
      }
    }
  }

  private String getSessionId() {
    return getProbeSource().getSessionId();
  }

  @Override
  protected ModelFactory createViewHandler() {
    return new BookmarkSupport(this);
  }

  @Override
  protected void populateToolbar(MenuBuilder menuBuilder) {
    super.populateToolbar(menuBuilder);

    menuBuilder.add(actionPanel, MenuBuilder.PROBE_ACTION_GROUP);
  }

  @Override
  protected void registerActions(ActionDictionary dictionary) {
    super.registerActions(dictionary);
    dictionary.register(actionPanel, ActionDictionary.PROBE_ACTION_OFFSETS);
  }

  @Override
  public void addLegendItems(List result) {
    context.getOwnerView().addParameters(result);
    // Legend order is the owner view's parameters, then the selected tracker's value type and
    // elements, then the base items.
    TrackingInfo info = probeList.getSelected();
    result.add(new ActionItem(Messages.get("tracking.type.parameter.label"), "trackingType", getValueTypeLabel(info)));
    result.add(new ActionItem(Messages.get("tracked.elements.parameter.label"), "trackedElements", describeTrackedElements(info)));
    super.addLegendItems(result);
  }

  private String describeTrackedElements(TrackingInfo trackingInfo) {
    String[] descriptions = trackingInfo.getDescriptions();
    StringBuilder stringBuilder = new StringBuilder();
    // A single description is written inline; several become an HTML list, e.g. two give
    // <ul><li>a</li><li>b</li></ul>.
    if (descriptions.length == 1) {
      appendDescription(descriptions[0], trackingInfo.getObjectType(), stringBuilder);
    } else {
      stringBuilder.append("<ul>");
      for (String desc : descriptions) {
        stringBuilder.append("<li>");
        appendDescription(desc, trackingInfo.getObjectType(), stringBuilder);
        stringBuilder.append("</li>");
      }
      stringBuilder.append("</ul>");
    }

    return stringBuilder.toString();

  }

  private void appendDescription(String name, ProbeObjectType type, StringBuilder buffer) {
    // For ID-based objects the name is parsed as a record ID and "[ID n] " plus the escaped record
    // description is written; a missing record or non-numeric name gives an escaped "<unknown>".
    // Every other type writes the escaped name.
    if ( type== ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
      try {
        EventRecord record = context
            .findRecord(Long.parseLong(name));

        if (record != null) {
          buffer.append("[ID ");
          buffer.append(record.getId());
          buffer.append("] ");
          buffer.append(HtmlUtil.escape(
              record.getDescription()));
        } else {
          buffer.append(HtmlUtil.escape(
              "<unknown>"));
        }
      } catch (NumberFormatException x) {
        x.printStackTrace();
        buffer.append(HtmlUtil.escape("<unknown>"));
      }
    } else {
      buffer.append(HtmlUtil.escape(name));
    }
  }

  @Override
  protected String getTelemetryTypeName() {
    return com.zendeno.core.Messages.get("telemetry.type.probe.tracker");
  }

  @Override
  public int getPanelIndex() {
    return ((MainFrame)getMainFrame()).getIndex();
  }

  @Override
  protected void createToolbar() {
    super.createToolbar();
    actionPanel = new ProbeActionPanel(this);
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    probeList = new ProbeTrackerList(this);
    recordButton = new CalculatePanel<>(this, actionPanel,
        Messages.format("press.record.probe.tracker.label", new Object[] {"*"}));
  }

  @Override
  protected void initLayout() {
    super.initLayout();

    addCard(recordButton, RECORD_NOTICE);
    getMainPanel().add(probeList, BorderLayout.NORTH);

    setRecordingEnabled(true);

    refreshPanels();
  }

  @Override
  protected void registerListener() {
    super.registerListener();

    MainFrame frame = (MainFrame) getMainFrame();
    frame.getSessionController().addListener(this);
  }

  @Override
  public boolean supportsSaving() {
    return true;
  }

  public void setTrackingEnabled(boolean enabled) {
    if (enabled) {
      showCard("enabled");
      showFeed(getModelHolder());
    }
  }

  public boolean addTrackingFromDialog() {
    // Created lazily and then reused for later adds.
    if (selectionDialog == null) {
      selectionDialog = new TrackingDialog(context);
    }
    selectionDialog.showDialog(true);
    if (selectionDialog.isCancelled()) {
      return false;
    }

    TrackingInfo info = selectionDialog.getTrackingInfo();
    TrackingRequest trackingRequest = new TrackingRequest(getSessionId(), info, true); //true = add tracking
    getProbePanel().sendRequest(trackingRequest);
    // For a new info the feed and its list entry are created right away, before any update
    // arrives.
    addTracking(info);

    return true;
  }

  public void refreshSelectedTracking() {
    TrackingInfo trackingInfo = probeList.getSelected();
    if (trackingInfo != null) {
      TrackerFeed tracker = getOrCreateTracker(trackingInfo, false);
      showFeed(tracker);
      refreshPanels();
      // Recording is enabled only for feeds that have a total line.
      setRecordingEnabled(tracker.getTotalLine() != null);
    }
  }

  @Override
  public DifferentialMode getChartType() {
    // A feed without a total line is always charted as lines.
    if (getCurrentFeed().getTotalLine() == null) {
      return DifferentialMode.LINE;
    }
    return super.getChartType();
  }

  private TrackerFeed getOrCreateTracker(final TrackingInfo trackingInfo, boolean toRemove) {
    // Lookup and creation happen under the map's lock, so updates and adds racing on one info
    // share a single feed. List and card changes are posted to the event thread. The first feed
    // switches to the enabled card and turns the recording state on.
    synchronized (probeTrackers) {
      TrackerFeed result = probeTrackers.get(trackingInfo);

      if (result == null) {
        result = createTracker(trackingInfo);
        result.initialize();
        probeTrackers.put(trackingInfo, result);
        EdtRunner.invokeLater(() -> {
          probeList.addTracker(trackingInfo);
          if (!currentCard().equals("enabled")) {
            showCard("enabled");
            showFeed(getModelHolder());
            actionPanel.setRecordingState(true);
          }
        });
      } else if (toRemove) {
        EdtRunner.invokeLater(()-> {
          probeList.removeTracker(trackingInfo);
        });
      }

      return result;
    }
  }

  private TrackerFeed createTracker(TrackingInfo info) {
    final SessionController controller
        = ((MainFrame) getMainFrame()).getSessionController();
    final String label = buildLabel(info);

    ProbeObjectType objectType = info.getObjectType();
    // Control objects get a value feed over the probe's event fields. A hotspot gets a feed
    // labelled "Count" for COUNT and a hotspots feed for any other value type. Any other object
    // type throws.
    if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID
      || objectType ==  ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
      return new ProbeValueFeed(controller, label,
          getProbeSource().getProbeInfo().getEventMetaData().getFields(), info.getValueType());
    } else if (objectType == ProbeObjectType.HOTSPOT) {
      if (info.getValueType() == ProbeValueType.COUNT) {
        return new CountFeed(controller, "Count");
      }
      return new HotspotsFeed(controller, label);
    } else {
      throw new RuntimeException("unknown type " + objectType);
    }
  }

  public String buildLabel(TrackingInfo info) {
    String result;

    if (info == null) {
      return "";
    }

    // A cached label is reused; note that updateUI clears the cache.
    result = descriptionCache.get(info);

    if (result == null) {
      StringBuilder sb = new StringBuilder();
      // true until the first description, so no separator goes in front of it.
      boolean separator = true;
      boolean validLabel = true;
      ProbeObjectType objectType = info.getObjectType();

      // The leading part is StyledLabel markup that shows the value-type label in bold
      // secondary-text colour.
      sb.append("[{");
      sb.append(getValueTypeLabel(info));
      sb.append("]:b,");
      sb.append(EdtRunner.toColorString(GuiColors.SECONDARY_TEXT));
      sb.append("} ");

      for (String description : info.getDescriptions()) {
        separator = appendSeparator(sb, separator);

        // Hotspot and description-based objects show the escaped description. ID-based objects
        // look up the record: a missing record writes "<unknown>" and keeps the label out of the
        // cache so a later call can resolve it, and a non-numeric ID writes nothing.
        if (objectType == ProbeObjectType.HOTSPOT || objectType ==  ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
          sb.append(StyledLabelUtil.escape(description));
        } else {

          try {
            EventRecord record = context
                .findRecord(Long.parseLong(description));

            if (record != null) {
              sb.append(StyledLabelUtil.escape(
                  record.getDescription()));
            } else {
              validLabel = false;
              sb.append("<unknown>");
            }
          } catch (NumberFormatException x) {
            x.printStackTrace();
          }
        }
      }

      result = sb.toString();
      if (validLabel) {
        descriptionCache.put(info, result);
      }
    }

    return result;
  }

  /**
   * Hotspots map COUNT and TIMES, and other objects also map THROUGHPUT; any other value type
   * gives "<unknown>".
   */
  private String getValueTypeLabel(TrackingInfo info) {
    ProbeValueType valueType = info.getValueType();
    if (info.getObjectType() == ProbeObjectType.HOTSPOT) {
      if (valueType == ProbeValueType.COUNT) {
        return Messages.get("legend.hotspot.invocations.label");
      } else if (valueType ==  ProbeValueType.TIMES) {
        return Messages.get("hot.spot.times.label");
      }
      return "<unknown>";
    } else {
      if (valueType == ProbeValueType.COUNT) {
        return Messages.get("event.counts.label");
      } else if (valueType ==  ProbeValueType.TIMES) {
        return Messages.get("event.durations.label");
      } else if (valueType == ProbeValueType.THROUGHPUT) {
        return Messages.get("event.throughputs.label");
      }
      return "<unknown>";
    }
  }

  private DetailRequest getProbeSource() {
    return context.getDetailRequest();
  }

  /**
   * Writes a bold "|" separator on every call except the first, and always returns false so the
   * caller's flag drops after one use; e.g. three descriptions get two separators.
   */
  private boolean appendSeparator(StringBuilder sb, boolean separator) {
    if (!separator) {
      sb.append("{|:b,");
      sb.append(EdtRunner.toColorString(GuiColors.SECONDARY_TEXT));
      sb.append("} ");
    }
    return false;
  }

  public void removeTracking(TrackingInfo trackingInfo) {
    synchronized (probeTrackers) {
      // The info is marked as removing before the request goes out, so updates that arrive
      // meanwhile are skipped; the callback clears the mark. Removing the last tracker returns to
      // the record notice and stops recording.
      TrackingRequest trackingRequest = new TrackingRequest(getSessionId(), trackingInfo, false);
      removingInfos.add(trackingInfo);
      getProbePanel().sendRequestWithCallback(trackingRequest,
          r -> removingInfos.remove(trackingInfo));

      probeTrackers.remove(trackingInfo);

      if (probeTrackers.isEmpty()) {
        showCard(RECORD_NOTICE);
        setSelection((Selection) null);
        actionPanel.setRecordingState(false);
        actionPanel.updateActions();
      }
    }
  }

  public void addTracking(TrackingInfo trackingInfo) {
    getOrCreateTracker(trackingInfo, true);
  }

  @Override
  public boolean acceptsProbe(CallTreeEvent.Event event) {
    return event.hasProbeData() && isVisibleFor(event);
  }

  private boolean isVisibleFor(CallTreeEvent.Event event) {
    // Events need probe data, and an event with no entry for this session counts as visible.
    CallTreeEvent.Entry entry = event.getEntry(getProbeSource().getSessionId());
    if (entry != null) {
      return !entry.isHidden();
    } else {
      return true;
    }
  }

  @Override
  public ProbeTrackerDataModel getDataModel() {
    return getProbeDataModel();
  }

  @Override
  protected ViewHandler createViewActions() {
    return createActionHandler();
  }
}
