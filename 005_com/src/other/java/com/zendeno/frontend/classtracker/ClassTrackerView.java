/*
 * Timeline chart that plots, for each tracked class or package, how many instances the profiled
 * data holds over time. The selections live in the session's ClassTrackerSettings. While
 * recording, each matching data event from the event bus is counted for every selection, and the
 * count is appended to a ClassTrackerSeries kept in instanceCounts at the session's elapsed time.
 * ClassFeedsPanel and ClassTrackerOptions edit the selections and call back into refreshCounts,
 * which drops the series of removed selections and shows the one selected in the panel. A record
 * notice card is shown while no series exist, and collectFeeds and restoreCounts carry the series
 * through a GcSnapshot in selection order.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.CardPage;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.IndexedEntry;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.profiling.data.RecordedData;
import com.zendeno.core.snapshot.RecordedHeapUsageData;
import com.zendeno.core.snapshot.TrackedSetData;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.d.telemetry.ClassTrackerSeries;
import com.zendeno.core.stats.Line;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.display.views.DataSources;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.d.display.LabeledButtonPanel;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.actions2.ClassTrackerRecordAction;
import com.zendeno.frontend.settings3.ClassTrackerSettingsPanel;
import com.zendeno.settings.ClassTrackerSettings;
import com.zendeno.settings.ClassTrackerSettings.ClassSelection;
import com.zendeno.settings.ClassTrackerSettings.PackageSelection;
import com.zendeno.settings.ClassTrackerSettings.TrackerSelection;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.views.options.ObjectScope;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ClassTrackerView extends DataFeedChart implements DataListener,
                                                               CallTracerListener,
                                                               FeatureKeys {
  /**
   * Static, so all instances share one availability helper.
   */
  private static final ViewAvailability sharedHelper = new ViewAvailability();

  private static final String RECORD_NOTICE = "recordNotice";
  public static final String CLASS_KEY = "class";

  private ClassFeedsPanel feedsPanel;
  private LabeledButtonPanel recordNoticePanel;
  private ClassTrackerRecordAction recorder;
  private ClassTrackerOptions optionsDialog;
  /**
   * One series per selection, keyed by TrackerSelection equality. It is created in
   * createComponents and cleared whenever scope or liveness change, on a cursor reset and before a
   * snapshot restore.
   */
  private Map<TrackerSelection, ClassTrackerSeries> instanceCounts;

  public ClassTrackerView(MemorySection parent) {
    // Both data types are subscribed; profilingDataAvailable uses only the one that matches the
    // current object scope.
    super(parent, TelemetryType.CLASS_TRACKER.createFeed(parent.getFrontend().getEventBus()), sharedHelper);

    ((FrontendContext) getFrontend()).getEventBus().subscribe(RecordedHeapUsageData.class, this);
    ((FrontendContext) getFrontend()).getEventBus().subscribe(IndexedEntry.class, this);
  }

  public void collectFeeds(GcSnapshot snapshot) {
    ClassTrackerRecordAction recorder = this.recorder;
    // Nothing is stored unless recording is active.
    if (!recorder.isRecordingActive()) return;

    ClassTrackerSettings settings = getTrackerSettings();
    List<TrackerSelection> selections = settings.getSelections();
    // Series are listed in the same order as the settings' selections, with any missing ones
    // created, so restoreCounts can pair them back by index.
    List<ClassTrackerSeries> clones = new ArrayList<ClassTrackerSeries>(selections.size());
    for (TrackerSelection selection : selections) {
      clones.add(getOrCreateSeries(selection));
    }
    snapshot.setEvents(clones);
  }

  public void restoreCounts(GcSnapshot snapshot) {
    // Old series are dropped first; a snapshot without events leaves the view empty and the card
    // unchanged.
    instanceCounts.clear();
    List<ClassTrackerSeries> clones = snapshot.getEvents();
    if (clones == null) return;

    showCard("enabled");
    List<TrackerSelection> selections = getTrackerSettings().getSelections();
    // The i-th stored series goes to the i-th current selection, which relies on the selections
    // being in the order collectFeeds wrote them.
    for (int i = 0; i < selections.size(); i++) {
      instanceCounts.put(selections.get(i), clones.get(i));
    }
  }

  @Override
  protected void addCliOptions(List result) {
    super.addCliOptions(result);
    result.add(new CliOption(CLASS_KEY, Messages2.getMessage("tracked.class.selection.console")));
  }

  @Override
  public boolean applyProperties(Properties properties, ExportFormat format) {
    // The optional class property selects a feed by exact name; an unknown name returns false
    // before the chart is refreshed.
    if (!super.applyProperties(properties, format)) return false;

    String className = properties.getProperty(CLASS_KEY, null);
    if (className != null && !feedsPanel.selectClass(className)) return false;

    refreshCounts();
    return true;
  }

  public void onRecorded(ClassFilter selection, ObjectScope scope, LivenessMode liveness) {
    // Handles a class or package added from another view. While recording is active, a different
    // scope, or a different non-null liveness, requires the user to confirm a reset, and
    // cancelling returns with nothing changed. For example, tracking ALL_OBJECTS and then adding
    // from a RECORDED_OBJECTS view asks once, and proceeding clears every series. The liveness
    // check is skipped once the scope has already required a reset.
    ClassTrackerSettings settings = getTrackerSettings();
    if (recorder.isRecordingActive()) {
      boolean resetValue = false;
      if (scope != settings.getObjectScope()) {
        if (confirmReset(Messages2.getMessage("different.object.type.recorded.message"))) {
          resetValue = true;
        }
        else return;
      }
      if (!resetValue && liveness != null && liveness != settings.getLiveness()) {
        if (confirmReset(Messages2.getMessage("different.liveness.type.recorded.message"))) {
          resetValue = true;
        }
        else return;
      }
      if (resetValue) {
        instanceCounts.clear();
      }
    }
    // if the selection is not yet contained in the selections, add it and select
    // it; if it already exists, just select the corresponding index

    settings.setObjectScope(scope);
    // A null liveness keeps the stored liveness.
    if (liveness != null) settings.setLiveness(liveness);
    TrackerSelection item = ClassFeedChooser.createFeed(selection, ((FrontendContext) getFrontend()).getSessionPanel());
    List<TrackerSelection> items = settings.getSelections();
    // A known item needs a panel refresh only when recording is not active. A new item is appended
    // to the settings list, and the refresh rebuilds the drop-down so the item can be selected
    // next.
    if (items.contains(item)) {
      if (!recorder.isRecordingActive()) feedsPanel.refresh();
    }
    else {
      items.add(item);
      feedsPanel.refresh();
    }
    feedsPanel.setSelectedFeed(item);
    ConfigManager.getInstance().saveAsync();

    // Recording is switched on only if it was off; setActive then shows the chart card and its
    // default page.
    if (!recorder.isRecording()) {
      recorder.setRecording(true);
      setActive(true);
    }
    dock();
  }

  private boolean confirmReset(String errMessage) {
    String title = Messages.getString("confirm.reset.alert");
    String message = errMessage + "\n\n" +
                     Messages2.getTextMessage("class.tracker.reset.message", "If you add your selection to the class tracker, " +
                                                                                  "all data in the class tracker will be cleared.\n\n" +
                                                                                  "Do you want to proceed?");
    // True only when the user picks proceed.
    return DialogUtil.showEnumDialog(this, title, message, ConfirmChoice.PROCEED, ConfirmChoice.CANCEL,
                                  3).isProceed();
  }

  protected ClassTrackerSupport createSupport() {
    return new ClassTrackerSupport(this);
  }

  @Override
  public DataSources.ViewDataSource<ClassTrackerSettingsPanel> createDataSource() {
    return () -> new ClassTrackerSettingsPanel((FrontendContext) getFrontend());
  }

  @Override
  public void registerView() {
    super.registerView();
    beginUpdate();

    recorder.updateAction();
    // With no series yet the record notice card is shown; otherwise the panel is resynced from the
    // settings. The recorder is enabled only while the event bus is not busy.
    if (instanceCounts.isEmpty()) showCard(RECORD_NOTICE);
    else feedsPanel.refresh();
    recorder.setEnabled(!((FrontendContext) getFrontend()).getEventBus().isBusy());
  }

  @Override
  public TimelineViewSettings getViewSettings() {
    return getSessionSettings().getTimelineSettings();
  }

  @Override
  public void resetCursor() {
    super.resetCursor();
    // A cursor reset stops and disables recording and drops every series, so the next registerView
    // shows the record notice.
    recorder.setEnabled(false);
    recorder.setRecording(false);
    instanceCounts.clear();
  }

  @Override
  protected void onCardChanged() {
    super.onCardChanged();
    // The record notice card has no page; any other card means the chart is shown, so capturing is
    // started for the current scope.
    if (getCurrentCard().equals(RECORD_NOTICE))
      showPage((CardPage) null);
    else startRecording();
  }

  @Override
  public void profilingDataAvailable(DataEvent e) {
    // Events are ignored unless recording.
    if (!recorder.isRecording()) return;

    ProfilingData data = e.getData();
    // The scope picks which data type is counted: IndexedEntry for all objects and
    // RecordedHeapUsageData for recorded objects; other data is skipped.
    switch (getTrackerSettings().getObjectScope()) {
      case ALL_OBJECTS:
        if (data instanceof IndexedEntry)
          getCounts((TrackedSetData) data);
        break;

      case RECORDED_OBJECTS:
        if (data instanceof RecordedHeapUsageData) {
          getCounts((TrackedSetData) data);
        }
        break;

      default:
        break;
    }

    // Only a visible view is reactivated, and the call is posted to the Swing event-dispatch
    // thread.
    if (isShowing())
      SwingUtilities.invokeLater(() -> ((FrontendContext) getFrontend()).getActiveViewHolder().activate(this));
  }

  private void getCounts(TrackedSetData value) {
    ClassTrackerSettings settings = getTrackerSettings();
    LivenessMode liveness = settings.getLiveness();
    // Each selection gets its own series and count. The first test reads as IndexedEntry or
    // (recorded data with LIVE or ALL), since && binds tighter than ||. For recorded data, LIVE
    // counts only profiled classes and GCED counts only the GC values, while ALL adds both: for
    // example, 5 live plus 3 collected gives 8. An IndexedEntry always counts its profiled
    // classes, whatever the liveness.
    for (TrackerSelection selection : getTrackerSettings().getSelections()) {
      ClassTrackerSeries series = getOrCreateSeries(selection);
      int count = 0;
      SessionPanel session = ((FrontendContext) getFrontend()).getSessionPanel();

      if (value instanceof IndexedEntry ||
          value instanceof RecordedHeapUsageData && (liveness == LivenessMode.LIVE || liveness == LivenessMode.ALL)) {
        count += countInstances(selection, value.getProfiledClasses());
      }
      if (value instanceof RecordedHeapUsageData && (liveness == LivenessMode.GCED || liveness == LivenessMode.ALL)) {
        count += countInstances(selection, ((RecordedHeapUsageData) value).getGcValues());
      }
      // The count is appended at the session's elapsed time, and the series refresh is deferred
      // through SwingUtils.runLater.
      series.registerSeries((Line) series).addValue(count, session.getElapsedTime());
      SwingUtils.runLater(series::refresh);
    }
  }

  private int countInstances(TrackerSelection selection, Set<ClassData> set) {
    int count = 0;
    // Selection types other than class or package count as 0.
    if (selection instanceof ClassSelection) {
      count = countExact(selection, set);
    }
    else if (selection instanceof PackageSelection) {
      count = countPrefix(selection, set);
    }
    return count;
  }

  /**
   * Counts the instances of the specified class type.
   *
   * @param selection the class type to count
   * @return the instance count
   */
  private int countExact(TrackerSelection selection, Set<ClassData> set) {
    // Returns the instance count of the first entry whose resolved class name equals the selection
    // name exactly, or 0 when none matches.
    String name = selection.getName();
    SessionPanel session = ((FrontendContext) getFrontend()).getSessionPanel();
    for (ClassData data : set) {
      if (data.getClassName((ClassDescLookup) session).equals(name)) {
        return (int) data.getInstanceCount();
      }
    }
    return 0;
  }

  /**
   * Counts the instances of the specified package.
   *
   * @param selection the package to count
   * @return the instance count
   */
  private int countPrefix(TrackerSelection selection, Set<ClassData> set) {
    // The trailing dot makes package com.foo match com.foo.Bar and the subpackage class
    // com.foo.sub.Baz, but not com.foobar.Baz.
    String prefix = selection.getName() + ".";
    SessionPanel session = ((FrontendContext) getFrontend()).getSessionPanel();
    // Summed as long and narrowed to int at the end.
    long result = 0;
    for (ClassData data : set) {
      if (data.getClassName((ClassDescLookup) session).startsWith(prefix)) {
        result += data.getInstanceCount();
      }
    }
    return (int) result;
  }

  @Override
  protected void addExtraColumns(List result) {
    ClassTrackerSettings settings = getTrackerSettings();
    ObjectScope scope = settings.getObjectScope();
    // The liveness column is added only for recorded objects, as in the panel above the chart.
    result.add(new ItemDescriptor(FrontendMessages.getMessage("objects.parameter.label"), "objects", scope.toString()));
    if (scope == ObjectScope.RECORDED_OBJECTS) {
      result.add(new ItemDescriptor(CoreMessages.getString("liveness.mode.parameter.label"),
                                    "livenessMode", settings.getLiveness().toString()));
    }
    super.addExtraColumns(result);
  }

  @Override
  protected ChartDataSource createChartDataSource() {
    return new BookmarkTimeline(this);
  }

  @Override
  protected void addMenuItems(MenuBuilder menu) {
    super.addMenuItems(menu);
    menu.addAction(recorder, MenuBuilder.PRIORITY_MEDIUM);
  }

  @Override
  protected void addToolBarItems(ToolBarBuilder toolBar) {
    super.addToolBarItems(toolBar);
    toolBar.addPlainButton(recorder, ToolBarBuilder.PRIORITY_MEDIUM);
  }

  @Override
  protected String getExportTitle() {
    return getName();
  }

  @Override
  public int getObjectCount() {
    // The count source follows the object scope: captured entries on the event bus for all
    // objects, or the frontend's recorded object count for recorded objects.
    switch (getTrackerSettings().getObjectScope()) {
      case ALL_OBJECTS:
        return ((FrontendContext) getFrontend()).getEventBus().countOf(IndexedEntry.class);

      case RECORDED_OBJECTS:
        return ((FrontendContext) getFrontend()).getRecordedObjectCount();

      default: return 0;
    }
  }

  @Override
  public boolean matchesView(String id) {
    // A view that is neither recording nor showing matches no id; otherwise it matches only the
    // view id of its current scope.
    if (!recorder.isRecording() && !isShowing()) return false;

    switch (getTrackerSettings().getObjectScope()) {
      case ALL_OBJECTS:
        return id.equals("allObjects");

      case RECORDED_OBJECTS:
        return id.equals("heapUsage");

      default:
        return false;
    }
  }

  @Override
  protected void initActions() {
    super.initActions();
    // The recorder must exist before createComponents, which hands it to the record notice panel.
    recorder = new ClassTrackerRecordAction(this);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // instanceCounts is created here, so any method that uses it needs the components built first.
    instanceCounts = new HashMap<TrackerSelection, ClassTrackerSeries>();
    feedsPanel = new ClassFeedsPanel(this);
    recordNoticePanel = new LabeledButtonPanel<>(this, recorder,
                                                 FrontendMessages.getMessage("press.button.prefix"),
                                                 Messages2.getMessage("press.record.classes.suffix"));
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    addCard(recordNoticePanel, RECORD_NOTICE);
    // The feeds panel sits at the top of the body, above the chart.
    getBodyPanel().add(feedsPanel, BorderLayout.NORTH);
    applyBorder();
  }

  @Override
  protected void subscribeEvents() {
    super.subscribeEvents();
    ((FrontendContext) getFrontend()).getEventBus().subscribe((FeatureKeys) this);
  }

  @Override
  public boolean isRecordable() {
    return true;
  }

  public void setActive(boolean active) {
    // Only activation has an effect: it switches to the chart card and its default page.
    if (active) {
      showCard("enabled");
      showPage(getDefaultPage());
    }
  }

  public boolean showOptions() {
    FrontendContext frontend = (FrontendContext) getFrontend();
    if (optionsDialog == null) {
      optionsDialog = new ClassTrackerOptions(frontend);
    }
    // Capturing is reset before the dialog opens.
    frontend.getEventBus().resetCapture();
    optionsDialog.setActive(true);
    if (optionsDialog.isCancelled()) return false;

    // A changed scope or liveness discards every series. The refresh then rebuilds the drop-down
    // and, through refreshCounts, prunes the series of removed selections.
    if (optionsDialog.isChanged()) {
      instanceCounts.clear();
    }
    feedsPanel.refresh();

    if (isShowing()) {
      ((FrontendContext) getFrontend()).getActiveViewHolder().activate(this);
    }
    return true;
  }

  @Override
  public boolean isEmptyFor(RecordedData.RecordedState state) {
    // Any stored series counts as data, whatever the recorded state.
    return instanceCounts.size() == 0;
  }

  public void refreshCounts() {
    List<TrackerSelection> selections = getTrackerSettings().getSelections();
    // Series whose selection is gone from the settings are dropped through the iterator, which
    // allows removal during the loop.
    Iterator<TrackerSelection> iter = instanceCounts.keySet().iterator();
    while (iter.hasNext()) {
      TrackerSelection selection = iter.next();
      if (!selections.contains(selection)) iter.remove();
    }
    // The panel's selected feed gets its series, created if missing, which is added to the chart
    // before the chart is refreshed.
    TrackerSelection selection = feedsPanel.getSelectedFeed();
    ClassTrackerSeries series = getOrCreateSeries(selection);
    addSeries(series);
    ((ClassTrackerSupport) getSupport()).refreshChart();
  }

  protected ClassTrackerSettings getTrackerSettings() {
    return ((FrontendContext) getFrontend()).getSessionConf().getTrackerSettings();
  }

  private ClassTrackerSeries getOrCreateSeries(TrackerSelection clone) {
    // Equal selections share one series; a new series is named from the selection, initialized and
    // stored before it is returned.
    ClassTrackerSeries result = instanceCounts.get(clone);
    if (result == null) {
      result = new ClassTrackerSeries(((FrontendContext) getFrontend()).getEventBus(), clone.describe());
      result.initialize();
      instanceCounts.put(clone, result);
    }
    return result;
  }

  private void startRecording() {
    EventBus data = ((FrontendContext) getFrontend()).getEventBus();
    // Nothing starts while detached or busy. All objects starts a capture, while recorded objects
    // only resets it.
    if (!data.isAttached()) return;
    if (data.isBusy()) return;

    switch (getTrackerSettings().getObjectScope()) {
      case ALL_OBJECTS:
        data.startCapture();
        break;

      case RECORDED_OBJECTS:
        data.resetCapture();
        break;

      default:
        break;
    }
  }

  @Override
  protected AbstractTimeRuler createRuler() {
    // Each call builds a new ClassTrackerSupport to serve as the time ruler.
    return createSupport();
  }

}
