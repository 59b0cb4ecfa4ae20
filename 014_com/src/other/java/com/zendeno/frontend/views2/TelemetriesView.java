/*
 * Builds the telemetry section of a session frame from built-in tracker views keyed by metric type
 * and custom views rebuilt from the session's telemetry configurations. onProfilingEventData
 * copies incoming metrics into the views and rebuilds the tree, and onProfilingEvent writes the
 * views' metrics back into an outgoing data set. rebuildTree reuses or creates a custom view per
 * configuration, disposes the leftovers, reattaches them under the group node and toggles the heap
 * usage view. A dirty flag makes refresh, run on the Swing thread, repeat the rebuild.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.gui.sections.SectionItem;
import com.welneria.framework.gui.sections.SectionNode;
import com.welneria.framework.gui.sections.SectionTree;
import com.welneria.framework.util.SectionEntry;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.core.calltree.ProbeType;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.comm.listener.ProfilingEvent;
import com.zendeno.core.comm.listener.ProfilingListener;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.metrics.CustomTelemetry;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.core.metrics.TotalTelemetry;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.FeatureState;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.ui.widgets.chart.ChartSelection;
import com.zendeno.frontend.datafeed.OverviewView;
import com.zendeno.frontend.datafeed.ProbeDataFeedView;
import com.zendeno.frontend.datafeed.ProbeSessionView;
import com.zendeno.frontend.views.telemetry.memory.GcStatisticsView;
import com.zendeno.frontend.views.telemetry.memory.HeapStatisticsView;
import com.zendeno.frontend.views2.datafeed.telemetry3.HeapUsageView;
import com.zendeno.frontend.telemetry3.TelemetryView;
import com.zendeno.frontend.views2.datafeed.telemetry3.TotalTelemetryView;
import com.zendeno.frontend.telemetry.actions.AddCustomTelemetryMenu;
import com.zendeno.frontend.telemetry.actions.ConfigureCustomTelemetriesAction;
import com.zendeno.frontend.bookmarks.BookmarkView;
import com.zendeno.settings.telemetry.TelemetryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class TelemetriesView extends CpuViewBase implements ProfilingListener {

  public static final String TITLE    = "Telemetries";
  private static final String ID      = "zendeno.telemetries";
  private static final Icon   ICON_16 = IconLoader.load("telemetry_16.png");
  private static final Icon   ICON_32 = IconLoader.load("telemetry_32.png");

  /**
   * Built-in views in registration order, which layoutPanels uses as section order; a later view
   * with the same metric type replaces the value but keeps its position.
   */
  private Map<ComparisonType, BaseTrackerView<SessionFrame, ?>>     viewsByType   =
    new LinkedHashMap<>(ComparisonType.values().length);
  /**
   * Optional availability gate per built-in view; a view without an entry counts as enabled in
   * getViews.
   */
  private Map<BaseTrackerView<SessionFrame, ?>, FeatureState> wrappersByView = new HashMap<>();
  /**
   * Custom telemetry views keyed by configuration key; several views may share a key, and
   * iteration follows the order in which attachViews added them.
   */
  private Multimap<String, BaseTrackerView<SessionFrame, ?>>  viewsByServer =
    LinkedHashMultimap.create();

  /**
   * The overview view, distinct from the ProfilingController locals that several methods also name
   * controller.
   */
  private OverviewView                  controller;
  private HeapUsageView                 heapView;
  private BookmarkView                  menuItem;
  private ConfigureCustomTelemetriesAction      monitorPanel;
  private AddCustomTelemetryMenu        recorderPanel;
  /**
   * Set after each data update and cleared by refresh, which then rebuilds the tree.
   */
  private boolean                       dirty;

  public TelemetriesView(SessionFrame parent) {
    super(parent, availability);
    setTitle(TITLE);
    getSession().getController().addCommandListener(ProfilingData2.class, this);
  }

  public ConfigureCustomTelemetriesAction getMonitorPanel() {
    return monitorPanel;
  }

  public AddCustomTelemetryMenu getRecorderPanel() {
    return recorderPanel;
  }

  @Override
  public Icon getIcon(boolean large) {
    return large ? ICON_32 : ICON_16;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public void profilingDataAvailable(ProfilingEvent event) {
    // Defers refresh to the Swing event thread, since it works on the section tree.
    SwingUtilities.invokeLater(this::refresh);
  }

  @Override
  public void onProfilingEvent(DataSet data) {
    // Each built-in view's metric goes into the outgoing array at its type's ordinal, e.g. the
    // CPU_LOAD metric lands at index CPU_LOAD.ordinal() and overwrites what was there.
    MetricBase[] metrics = data.getMetrics();
    for (BaseTrackerView view : viewsByType.values()) {
      MetricBase metric = view.getMetric();
      metrics[metric.getType().ordinal()] = metric;
    }

    // Custom metrics are sent in viewsByServer order, each cast to CustomTelemetry.
    List<CustomTelemetry> custom = new ArrayList<>();
    for (BaseTrackerView view : viewsByServer.values()) {
      custom.add((CustomTelemetry) view.getMetric());
    }
    data.setCustomTelemetries(custom);
  }

  @Override
  public void onProfilingEventData(DataSet data, LoadConnection conn) {
    MetricBase[] snapshotMetrics = data.getMetrics();
    // Index i is read as ComparisonType ordinal i, so the array must not be longer than
    // ComparisonType.values(); types without a registered view are skipped.
    for (int i = 0; i < snapshotMetrics.length; i++) {
      MetricBase snapshotMetric = snapshotMetrics[i];
      ComparisonType type       = ComparisonType.values()[i];
      BaseTrackerView<?, ?> view       = viewsByType.get(type);
      if (view == null)
        continue;

      MetricBase metric = view.getMetric();
      // On reset the metric only refreshes itself and the view is not redrawn; otherwise the
      // snapshot values are copied in and the view repaints.
      if (data.isReset())
        metric.refresh();
      else {
        metric.copyFrom(snapshotMetric);
        view.refreshView();
      }
    }

    // The rebuild comes before custom values are copied, so viewsByServer matches the current
    // configurations when findViewByKey searches it.
    rebuildTree();
    if (!data.isReset()) {
      List<CustomTelemetry> customTelemetries = data.getCustomTelemetries();
      if (customTelemetries != null) {
        for (CustomTelemetry custom : customTelemetries) {
          // Custom data is matched to views by getName3; entries with no matching view are
          // dropped.
          BaseTrackerView<?, ?> view = findViewByKey(custom.getName3());
          if (view != null) {
            view.getMetric().copyFrom(custom);
            view.refreshView();
          }
        }
      }
    }
    // Makes the next refresh rebuild the tree once more.
    dirty = true;
  }

  public Set<BaseTrackerView<SessionFrame, ?>> getViews() {
    // A live connection first brings the tree and the gates up to date.
    if (getSession().getController().isConnected())
      refresh();

    Set<BaseTrackerView<SessionFrame, ?>> result = new LinkedHashSet<>();
    for (BaseTrackerView view : viewsByType.values()) {
      FeatureState wrapper = wrappersByView.get(view);
      // A built-in view is returned only if its availability admits this view and its gate, if
      // any, is enabled; all custom views are added after them.
      if (view.getAvailability().isAvailableFor(this) &&
          (wrapper == null || wrapper.isEnabled()))
      {
        result.add(view);
      }
    }
    result.addAll(viewsByServer.values());
    return result;
  }

  private void refresh() {
    // The flag is cleared before the rebuild, so several updates before one refresh cause a single
    // rebuild.
    if (dirty) {
      dirty = false;
      rebuildTree();
    }

    // Every gate re-evaluates its state, whether or not a rebuild ran.
    for (FeatureState<SessionFrame> wrapper : wrappersByView.values()) {
      wrapper.updateState();
    }
  }

  @SuppressWarnings("unchecked")
  private BaseTrackerView<SessionFrame, ?> findViewByKey(String key) {
    // Linear search returning the first view whose metric has the given getName3, or null.
    for (BaseTrackerView view : viewsByServer.values()) {
      if (view.getMetric().getName3().equals(key))
        return view;
    }
    return null;
  }

  @Override
  public List<AutoUpdatable<SessionFrame>> getSections() {
    List<AutoUpdatable<SessionFrame>> result = super.getSections();
    result.add(menuItem);
    return result;
  }

  @Override
  public List<? extends SectionEntry<AutoUpdatable<SessionFrame>>> getEntries() {
    List result = new ArrayList<>(super.getEntries());
    result.add(menuItem);
    return result;
  }

  @Override
  protected void initExtras() {
    super.initExtras();
    monitorPanel = new ConfigureCustomTelemetriesAction(this);
    recorderPanel = new AddCustomTelemetryMenu(this);
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // This local availability, with allocation recording set, applies only to the object
    // statistics and recorded throughput views; the others use TelemetriesView.availability.
    ViewAvailability availability = new ViewAvailability();
    availability.setAllocationRecording(true);
    ProfilingController controller = getSession().getController();
    // Assigns the OverviewView field, while the local controller above is the ProfilingController
    // that supplies metrics.
    this.controller = new OverviewView(this);

    createView(new HeapStatisticsView(this));
    registerView(new ProbeDataFeedView(
      this,
      ComparisonType.OBJECT_STATISTICS.getMetric(controller),
      availability),
      null);
    registerView(new ProbeSessionView(
      this,
      ComparisonType.RECORDED_THROUGHPUT.getMetric(controller),
      availability),
      null);
    // The GC and CPU load views are gated by ProbeGate, so they count as enabled only while the
    // matching probe is active.
    registerView(
      new GcStatisticsView(this),
      new ProbeGate(ProbeType.GC_ACTIVITY));
    createView(new ProbeDataFeedView(
      this,
      ComparisonType.CLASS_STATISTICS.getMetric(controller),
      TelemetriesView.availability
      ));
    createView(new ProbeDataFeedView(
      this,
      ComparisonType.THREAD_STATISTICS.getMetric(controller),
      TelemetriesView.availability
      ));
    registerView(new ProbeSessionView(
      this,
      ComparisonType.CPU_LOAD.getMetric(controller),
      TelemetriesView.availability),
      new ProbeGate(ProbeType.CPU_USAGE));

    // The heap usage and bookmark views stay outside viewsByType, so onProfilingEvent never writes
    // their metrics.
    heapView = new HeapUsageView(this);
    menuItem = new BookmarkView(this);
  }

  private void createView(BaseTrackerView<SessionFrame, ?> view) {
    registerView(view, null);
  }

  private void registerView(
    BaseTrackerView<SessionFrame, ?> view,
    FeatureState<SessionFrame> wrapper)
  {
    viewsByType.put(view.getMetric().getType(), view);
    if (wrapper != null) {
      wrapper.attachFeature(view);
      wrappersByView.put(view, wrapper);
    }
  }

  @Override
  protected void layoutPanels() {
    super.layoutPanels();
    // Section order is the overview, then the built-in views in registration order, then the heap
    // view; custom views are added later by attachViews.
    addSection(controller);

    for (BaseTrackerView view : viewsByType.values()) {
      addSection(view);
    }

    addSection(heapView);
  }

  @Override
  public void onSessionStopped() {
    super.onSessionStopped();
    // Only custom views lose their data; the rebuild then makes the tree match the configuration
    // again.
    clearViews();
    rebuildTree();
    controller.setControlsEnabled(true);
  }

  @Override
  public void onSessionStarted() {
    super.onSessionStarted();
    boolean open = getSession().getController().isSnapshotOpen();
    // The custom telemetry actions are enabled only for a live session, not for an open snapshot.
    monitorPanel.setEnabled(!open);
    recorderPanel.setEnabled(!open);
  }

  @Override
  public void onSnapshotLoaded() {
    super.onSnapshotLoaded();
    monitorPanel.setEnabled(false);
    recorderPanel.setEnabled(false);
  }

  private void clearViews() {
    for (BaseTrackerView view : viewsByServer.values()) {
      view.clearData();
    }
  }

  public void rebuildTree() {
    // The selection is saved before stale nodes are removed and restored only after the views are
    // reattached and the heap view is toggled.
    SectionItem selected = getSelectedView();
    removeStaleNodes();
    attachViews(createViewMap());
    updateHeapView();

    if (selected != null)
      selectView(selected);

    ProfilingController controller = getSession().getController();
    // Telemetries are requested again only for a live connection without an open snapshot.
    if (controller.isConnected() && !controller.isSnapshotOpen())
      controller.refreshTelemetries();

    SwingUtilities.invokeLater(() -> this.controller.refresh(true));
  }

  // Only a selection directly below the telemetry group is remembered.
  private SectionItem getSelectedView() {
    SectionTree tree     = getTree();
    SectionNode selected = tree.getSelectedNode();
    if (selected == null)
      return null;

    SectionNode parent = tree.getNode(TelemetriesView.class);
    return selected.getParentNode() == parent
      ? selected.getItem() : null;
  }

  private void selectView(SectionItem view) {
    SectionTree tree   = getTree();
    SectionNode parent = tree.getNode(TelemetriesView.class);
    // Fallbacks: the same item, then a child of the group with the same key, else the group's last
    // child.
    if (tree.containsItem(view))
      tree.selectItem(view);
    else if (tree.hasChild(view.getKey(), parent))
      tree.selectNode(tree.findChild(view.getKey(), parent));
    else
      tree.selectNode((SectionNode) parent.getLastChild());
  }

  private void removeStaleNodes() {
    SectionTree tree = getTree();
    // Removes the tree nodes of all custom views but leaves the views in viewsByServer, so
    // createViewMap can still reuse them.
    for (BaseTrackerView view : viewsByServer.values()) {
      SectionNode node = tree.getNode(view);
      tree.removeNode(node);
    }
  }

  private SectionTree getTree() {
    return getSession().getMainPanel().getTree();
  }

  @SuppressWarnings("unchecked")
  private Map<TelemetryConfig, BaseTrackerView<SessionFrame, ?>> createViewMap() {
    List<TelemetryConfig> configs = getSession().getSessionConf().getTelemetryConfigs();
    Map<TelemetryConfig, BaseTrackerView<SessionFrame, ?>> viewMap =
        new LinkedHashMap<>();
    // Each configuration, in session order, reuses a view or gets a new one; e.g. with views x and
    // y under key A and one configuration A named y, y is reused and x is disposed below.
    for (TelemetryConfig serverView : configs) {
      BaseTrackerView<SessionFrame, ?> existing = takeView(serverView.getKey(), serverView.getName());
      if (existing != null)
        viewMap.put(serverView, existing);
      else
        viewMap.put(serverView, newView(serverView));
    }

    // Views that were not reused by any configuration are discarded.
    for (BaseTrackerView view : viewsByServer.values()) {
      view.dispose();
    }
    viewsByServer.clear();

    return viewMap;
  }

  private BaseTrackerView<SessionFrame, ?> newView(TelemetryConfig config) {
    ProfilingController controller = getSession().getController();
    BaseTrackerView<SessionFrame, ?>        result;
    List labels     = config.getLabels();
    // Total configurations get a TotalTelemetry in a TotalTelemetryView, all others a
    // CustomTelemetry in a TelemetryView, both built from the configuration's name, unit value,
    // scale and labels.
    if (config.isTotal()) {
      TotalTelemetry tracker = new TotalTelemetry(
        controller, config.getName(), config.getUnit().getValue(), config.getScale(), labels);
      result = new TotalTelemetryView(this, tracker);
    }
    else {
      result = new TelemetryView(this, new CustomTelemetry(
        controller, config.getName(), config.getUnit().getValue(), config.getScale(),
          labels));
    }
    return result;
  }

  // Prefers a view with the same name, otherwise takes any view registered for the key.
  private BaseTrackerView<SessionFrame, ?> takeView(String key, String name) {
    // Multimap.get returns a live view, so a removal here also removes the view from
    // viewsByServer.
    Collection<BaseTrackerView<SessionFrame, ?>> candidates = viewsByServer.get(key);
    if (candidates.isEmpty())
      return null;

    for (BaseTrackerView<SessionFrame, ?> candidate : candidates) {
      if (candidate.getName().equals(name)) {
        candidates.remove(candidate);
        return candidate;
      }
    }

    Iterator<BaseTrackerView<SessionFrame, ?>> it = candidates.iterator();
    // The candidates are not empty here, so next() has an element; this takes the earliest
    // inserted view.
    BaseTrackerView<SessionFrame, ?>                result = it.next();
    it.remove();
    return result;
  }

  private void attachViews(
    Map<TelemetryConfig, BaseTrackerView<SessionFrame, ?>> map)
  {
    SectionTree tree  = getTree();
    SectionNode group = tree.getNode(TelemetriesView.class);
    for (Map.Entry<TelemetryConfig, BaseTrackerView<SessionFrame, ?>> entry : map.entrySet()) {
      BaseTrackerView view     = entry.getValue();
      TelemetryConfig config   = entry.getKey();
      // The metric takes the configuration's name and labels, so a view matched only by key is
      // renamed.
      CustomTelemetry      tracker  = (CustomTelemetry) view.getMetric();
      tracker.setName(config.getName());
      tracker.setLabels(config.getLabels());
      view.reset();
      ((ChartSelection) view.getSelection()).resetSelection();

      // Re-registers under the configuration key, restoring the entries that createViewMap
      // cleared.
      viewsByServer.put(config.getKey(), view);
      if (!getVisibleSections().contains(view))
        addSection(view);
      tree.addItem(view, group);
    }
  }

  // The heap usage view is only shown while no custom telemetries are configured.
  private void updateHeapView() {
    boolean show = getSession().getSessionConf().getTelemetryConfigs().isEmpty();
    // Returns early when visibility already matches, so the heap view is not added or removed
    // twice.
    if (getVisibleSections().contains(heapView) == show)
      return;

    SectionTree tree  = getTree();
    SectionNode group = tree.getNode(TelemetriesView.class);
    if (show) {
      addSection(heapView);
      tree.addItem(heapView, group);
    }
    else {
      removeSection(heapView);
      tree.removeNode(tree.getNode(heapView));
    }
  }

  // Enables a telemetry only while the given probe feature is active.
  private static class ProbeGate extends FeatureState<SessionFrame> {

    private ProbeType probe;

    private ProbeGate(ProbeType probe) {
      this.probe = probe;
    }

    @Override
    protected boolean isAvailable() {
      return getFeature().getSession().getController().hasEnabledFeature(probe);
    }
  }
}
