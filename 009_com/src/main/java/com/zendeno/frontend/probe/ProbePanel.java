/*
 * Hosts every view that a probe configuration declares, stacked as cards under a toolbar, a header
 * and a separator. Each view sits in a LazyView that creates it on first get. Creating a view adds
 * its component as a card, applies connection state when needed, and forces creation of the other
 * views in any group it belongs to. showView and showProbe switch the active card, and getView
 * creates a view without switching to it. Session data reaches the views through submitData, which
 * delivers at most once until resetProbes clears the flag. Requests to the agent go through the
 * parent frame's session controller or profile source.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.lazy.LateInitComponent;
import com.welneria.framework.lazy.LazyHolder;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.NoticeLabel;
import com.welneria.framework.gui.lazy.LazyView;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.state.SessionState;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.messages.StatusEvent;
import com.zendeno.core.source.messages.TrackingResponse;
import com.zendeno.core.source.requests.ProbeEventRequest;
import com.zendeno.core.source.requests.ProbeTracking;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.sections.probe.events.EventsView;
import com.zendeno.frontend.filter.model.PhaseFilter;
import com.zendeno.frontend.hotspots2.ProbeHotSpotView;
import com.zendeno.frontend.sections.probe.descriptors.CallTreeViewDescriptor;
import com.zendeno.frontend.sections.probe.descriptors.EventsViewDescriptor;
import com.zendeno.frontend.sections.probe.descriptors.HotSpotViewDescriptor;
import com.zendeno.frontend.sections.probe.descriptors.RecordViewDescriptor;
import com.zendeno.frontend.sections.probe.descriptors.TrackerViewDescriptor;
import com.zendeno.frontend.sections.probe.descriptors.ViewDescriptor;
import com.zendeno.frontend.sections.probe.calltree.CallTreeView;
import com.zendeno.frontend.sections.probe.records.RecordView;
import com.zendeno.frontend.probetracker.ProbeTrackerView;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.CategoryView;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.StatisticsPanel;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.tree.actions.ResetCallTreeRootAction;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbePanel extends StatisticsPanel<FrontendFrame> {
  /**
   * Wrappers in the configuration's declared order; the forEach helpers, getPanels and data
   * delivery iterate this list.
   */
  private List<LazyView<ProbeView>> probeEntries = new ArrayList();
  /**
   * The same wrappers keyed by descriptor key; that key is also the card name in the CardLayout.
   */
  private Map<String, LazyView<ProbeView>> entriesByName = new HashMap();
  private ProbeToolbar toolbar;
  private ProbeHeaderPanel header;
  private DetailRequest config;
  private DetailView frontend;
  private JPanel views;
  private CardLayout cardLayout;
  private ProbeView activeView;
  private String activeName;
  /**
   * Set by submitData even for empty state, so data reaches the views at most once per reset.
   */
  private boolean dataSent = false;
  private ResetCallTreeRootAction refreshTask;
  /**
   * Only groups with two or more names; addGroup drops the rest.
   */
  private List<ProbePanel.ProbeGroup> groups = new ArrayList();
  /**
   * Groups whose members are being created right now in updateGroupsFor.
   */
  private Set<ProbePanel.ProbeGroup> activeGroups = new HashSet();

  /**
   * The order matters: initViews builds the toolbar and header, which read this panel's config,
   * and initLayout then adds those components. Existing session state is delivered immediately.
   */
  public ProbePanel(DetailRequest config, DetailView frontend) {
    super(frontend);
    this.config = config;
    this.frontend = frontend;
    this.initRefreshTask();
    this.initViews();
    this.initLayout();
    SessionState sessionState = frontend.getSessionState();
    if (sessionState != null) {
      this.submitData(sessionState);
    }

  }

  public DetailView getFrontend() {
    return this.frontend;
  }

  public ProbeToolbar getToolbar() {
    return this.toolbar;
  }

  public ResetCallTreeRootAction getRefreshTask() {
    return this.refreshTask;
  }

  public DetailRequest getConfig() {
    return this.config;
  }

  public StatusEvent.Status getProbeState() {
    return this.frontend.getStatus();
  }

  /**
   * A missing status counts as inactive.
   */
  public boolean isProbeActive() {
    StatusEvent.Status status = this.getProbeState();
    return status != null && status.isActive();
  }

  /**
   * Calls get on every wrapper, so this creates every view that has not been created yet.
   */
  public List<ViewPanel<FrontendFrame>> getPanels() {
    return this.probeEntries.stream().map(LazyHolder::get).map(ProbeView::getViewComponent).collect(Collectors.toList());
  }

  public CategoryView getProbeTreeView() {
    return this.frontend.getCategoryView();
  }

  public void startProbes() {
    this.forEachActive(ViewPanel::attachListener);
  }

  public void stopProbes() {
    this.forEachActive(ViewPanel::onShow);
  }

  /**
   * Clearing dataSent lets the next submitData deliver again.
   */
  public void resetProbes() {
    this.dataSent = false;
    this.forEachActive(ViewPanel::resetCursor);
  }

  public void refreshProbes() {
    this.forEachActive(ViewPanel::onHide);
  }

  /**
   * Visible views are detached first. Then any view that is a LateInitComponent but never
   * completed its late initialisation gets destroyBeforeLateInit instead.
   */
  public void disposeProbes() {
    this.forEachActive(ViewPanel::detach);
    this.forEachView(v -> {
      if (v instanceof LateInitComponent && !((LateInitComponent) v).isLateInitialized()) {
        v.destroyBeforeLateInit();
      }

    });
  }

  public void refreshActiveView() {
    if (this.activeView != null) {
      this.activeView.updateView();
    }

  }

  public ProbeView getActiveView() {
    return this.activeView;
  }

  public String getActiveName() {
    return this.activeName;
  }

  /**
   * Does nothing while the panel is not showing.
   */
  @Override
  public void reload() {
    if (this.isShowing()) {
      // On the first reload the first declared view is registered and shown without showProbe's
      // refresh, because the block below refreshes it once.
      if (this.activeView == null) {
        List<ViewDescriptor> views = this.getConfig().getViews();
        if (!views.isEmpty()) {
          ViewDescriptor view = views.getFirst();
          this.toolbar.register(view);
          this.showProbe(view.getKey(), false);
        }
      }

      if (this.activeView != null) {
        this.activeView.getViewComponent().refreshData();
        this.activeView.updateView();
      }

      this.frontend.refreshParent();
      super.reload();
    }
  }

  /**
   * Intentionally empty; refreshing is done through reload and showProbe.
   */
  @Override
  protected void refresh() {
  }

  public void setTrackingEnabled(boolean tracking) {
    this.forEachView(v -> {
      v.setTracking(tracking);
      v.updateView();
    });
  }

  public void dispatchData(SessionState sessionState) {
    this.forEachView((v) -> {
      v.acceptData(sessionState);
    });
  }

  /**
   * Example: two calls in a row deliver once and the second does nothing. After resetProbes, the
   * next call delivers again. Empty state still sets dataSent.
   */
  public void submitData(SessionState sessionState) {
    if (!this.dataSent) {
      if (!sessionState.isEmpty()) {
        // The GC probe also hands its data to the session itself
        if (this.getConfig().getProbeType().equals("builtin.GCProbe")) {
          ZendeNoSource source = (ZendeNoSource) ((FrontendFrame) this.getFrontend().getParentFrame()).getSessionController().getSession();
          source.applyProbeData(sessionState.getPayload());
        }

        // The views receive the data in reverse declaration order, so the last declared view gets
        // it first.
        this.forEachViewReverse((v) -> {
          v.processData(sessionState);
        });
      }

      this.dataSent = true;
    }
  }

  public void applyTrackingInfo(TrackingInfo info) {
    // showView switches the visible card to the tracker view. It throws if the configuration
    // declares no tracker view.
    ProbeTrackerView view = (ProbeTrackerView) this.showView(TrackerViewDescriptor.class);
    if (view != null) {
      view.addTracking(info);
    }

  }

  public void setProbeIds(int[] probeIds) {
    // getProbeTab also brings the events view to the front. The view is refreshed even when events
    // are disabled and the ids are ignored.
    EventsView eventsView = this.getProbeTab();
    if (eventsView.isEventsEnabled()) {
      eventsView.setProbeIds(probeIds);
    }

    eventsView.refreshView();
  }

  /**
   * Each call switches to the events card and registers this configuration with the frame's probe
   * registry.
   */
  public EventsView getProbeTab() {
    EventsView eventsView = (EventsView) this.showView(EventsViewDescriptor.class);
    ((FrontendFrame) eventsView.getParentFrame()).getProbeRegistry().register(this.config);
    return eventsView;
  }

  /**
   * The filter is applied only when events are enabled, and the result reports whether it was. The
   * view is refreshed either way.
   */
  public boolean applyFilter(PhaseFilter<ProbeRecord> filter) {
    EventsView eventsView = this.getProbeTab();
    boolean enabled = eventsView.isEventsEnabled();
    if (enabled) {
      eventsView.applyFilter(filter);
    }

    eventsView.refreshView();
    return enabled;
  }

  public void trackProbe(int probeId) {
    this.selectProbes(new int[]{probeId});
  }

  public void selectProbes(int[] probeIds) {
    RecordView recordView = (RecordView) this.showView(RecordViewDescriptor.class);
    if (recordView != null) {
      recordView.setProbeIds(probeIds);
    }

  }

  public EventRecord findRecord(long eventId) {
    // getView creates the record view if needed but does not switch cards. The result is null when
    // the configuration has no record view.
    RecordView recordView = (RecordView) this.getView(RecordViewDescriptor.class);
    return recordView != null ? recordView.findRecord(eventId) : null;
  }

  public List<EventRecord> getRecords() {
    RecordView recordView = (RecordView) this.getView(RecordViewDescriptor.class);
    return recordView != null ? recordView.getRecords() : null;
  }

  public List<ObjectLocation> getSnapshotList() {
    CallTreeView callTreeView = (CallTreeView) this.getView(CallTreeViewDescriptor.class);
    return callTreeView != null ? callTreeView.getMethodInfos() : null;
  }

  public ProfileModel getRecordView() {
    CallTreeView view = (CallTreeView) this.getView(CallTreeViewDescriptor.class);
    // CallTreeView is returned directly as the ProfileModel; the result is null when there is no
    // call tree view.
    return view != null ? view : null;
  }

  /**
   * Throws a RuntimeException carrying the class name when the configuration lacks the descriptor.
   * The current view is told it is being hidden even when the same view is shown again.
   */
  public ProbeView showView(Class<? extends ViewDescriptor> viewClass) {
    ViewDescriptor view = this.requireView(viewClass);
    String key = view.getKey();
    if (this.activeView != null) {
      this.activeView.getViewComponent().prepareHide();
    }

    this.showProbe(key);
    this.toolbar.register(view);
    return (ProbeView) ((LazyView) this.entriesByName.get(key)).get();
  }

  public ProbeView getView(Class<? extends ViewDescriptor> viewClass) {
    ViewDescriptor view = this.findView(viewClass);
    if (view != null) {
      String key = view.getKey();
      return (ProbeView) ((LazyView) this.entriesByName.get(key)).get();
    } else {
      return null;
    }
  }

  public LazyView<ProbeView> getViewEntry(Class<? extends ViewDescriptor> viewClass) {
    ViewDescriptor view = this.findView(viewClass);
    if (view != null) {
      String key = view.getKey();
      return (LazyView) this.entriesByName.get(key);
    } else {
      return null;
    }
  }

  private ViewDescriptor requireView(Class<? extends ViewDescriptor> viewClass) {
    ViewDescriptor view = this.findView(viewClass);
    if (view != null) {
      return view;
    } else {
      throw new RuntimeException(viewClass.getName());
    }
  }

  /**
   * Matches the exact runtime class, so a subclass of viewClass does not match. The first declared
   * match wins.
   */
  private ViewDescriptor findView(Class<? extends ViewDescriptor> viewClass) {
    for (ViewDescriptor view : this.config.getViews()) {
      if (view.getClass() == viewClass) {
        return view;
      }
    }

    return null;
  }

  /**
   * Each entry is created by get while searching, and HashMap order is unspecified, so which views
   * exist before a match is not fixed. Returns false when no view's key matches.
   */
  public boolean selectByProbeName(String probeName) {
    for (Map.Entry<String, LazyView<ProbeView>> view : this.entriesByName.entrySet()) {
      ExportableView descriptor = ExportableView.from(view.getValue().get().getViewComponent());
      if (probeName.equals(descriptor.getKey())) {
        this.showProbe(view.getKey());
        descriptor.reveal();
        return true;
      }
    }

    return false;
  }

  public void syncRecords(StatusEvent.Status status, boolean refreshViews) {
    this.forEachView(v -> {
      v.syncRecordActions(status, refreshViews);
    });
  }

  @Override
  public JComponent getFocusComponent() {
    return this.activeView != null ? this.activeView.getViewComponent().getFocusComponent() : null;
  }

  /**
   * Checks without creating: true only if the configuration declares the view and its wrapper has
   * already built it.
   */
  public boolean isViewEnabled(Class<? extends ViewDescriptor> viewClass) {
    LazyView<ProbeView> viewWrapper = this.getViewEntry(viewClass);
    return viewWrapper != null && viewWrapper.isCreated();
  }

  /**
   * Only call tree and hot spot views that already exist and are showing are scheduled. The
   * collected tasks then run together through runAll.
   */
  private void refreshVisibleProbes() {
    List resetTasks = new LinkedList();
    CallTreeView callTreeView;
    if (this.isViewEnabled(CallTreeViewDescriptor.class)) {
      callTreeView = (CallTreeView) this.getView(CallTreeViewDescriptor.class);
      if (callTreeView != null && callTreeView.isShowing()) {
        BaseView.scheduleWhenReady(callTreeView, resetTasks, callTreeView::updateView);
      }
    }

    if (this.isViewEnabled(HotSpotViewDescriptor.class)) {
      ProbeHotSpotView hotSpotView = (ProbeHotSpotView) this.getView(HotSpotViewDescriptor.class);
      if (hotSpotView != null && hotSpotView.isShowing()) {
        BaseView.scheduleWhenReady(hotSpotView, resetTasks, hotSpotView::updateView);
      }
    }

    BaseView.runAll(resetTasks);
  }

  /**
   * whenCreated is used instead of get, so recalculation is registered without forcing the view
   * into existence.
   */
  public void refreshDataViews() {
    LazyView callTreeEntry = this.getViewEntry(CallTreeViewDescriptor.class);
    if (callTreeEntry != null) {
      callTreeEntry.whenCreated((it) -> {
        ((CallTreeView) it).recalculateData();
      });
    }

    LazyView hotSpotEntry = this.getViewEntry(HotSpotViewDescriptor.class);
    if (hotSpotEntry != null) {
      hotSpotEntry.whenCreated((it) -> {
        ((ProbeHotSpotView) it).recalculateData();
      });
    }

  }

  /**
   * When disconnected, no request is sent and no error is raised. The request carries the probe
   * type and is tagged with the configuration's data key.
   */
  public void requestProbeEventData() {
    SessionController controller = ((FrontendFrame) this.getFrontend().getParentFrame()).getSessionController();
    if (controller.isConnected()) {
      DetailRequest config = this.getConfig();
      controller.getSession().dispatch(CommandType.GET_PROBE_EVENT_DATA, new ProbeEventRequest(config.getProbeType()), config.getDataKey());
    }

  }

  public void requestGcData() {
    SessionController controller = ((FrontendFrame) this.getFrontend().getParentFrame()).getSessionController();
    if (controller.isConnected()) {
      // The GC request carries no payload and an empty key.
      controller.getSession().dispatch(CommandType.GC_DATA, null, "");
    }

  }

  /**
   * The handler receives the agent's TrackingResponse. Unlike the request methods above, there is
   * no connection check here.
   */
  public void setProbeTracking(ProbeTracking tracking, Consumer<TrackingResponse> handler) {
    ProfileSource source = this.getProbeConnection();
    source.execute(CommandType.SET_PROBE_TRACKING, tracking, TrackingResponse.class, handler);
  }

  public void setProbeTrackingOnly(ProbeTracking tracking) {
    ProfileSource source = this.getProbeConnection();
    source.execute(CommandType.SET_PROBE_TRACKING, tracking);
  }

  private ProfileSource getProbeConnection() {
    return ((FrontendFrame) this.getFrontend().getParentFrame()).getProfileSource();
  }

  /**
   * A call tree root reset refreshes the visible call tree and hot spot views.
   */
  private void initRefreshTask() {
    this.refreshTask = new ResetCallTreeRootAction() {
      @Override
      protected void onReset() {
        ProbePanel.this.refreshVisibleProbes();
      }
    };
  }

  private void initViews() {
    // The CardLayout is stored while being installed, so showProbe can flip cards by key.
    this.views = new JPanel(this.cardLayout = new CardLayout());
    this.toolbar = new ProbeToolbar(this);
    this.header = new ProbeHeaderPanel(this);
    ProbePanel.ProbeGroup corePrimaryGroup = new ProbePanel.ProbeGroup();
    ProbePanel.ProbeGroup coreSecondaryGroup = new ProbePanel.ProbeGroup();

    for (final ViewDescriptor view : this.config.getViews()) {
      // The supplier captures its descriptor, so each view is built by its own descriptor only on
      // the first get.
      LazyView<ProbeView> wrapper = new LazyView(() -> {
        return view.create(this);
      });
      // Creation listeners run in the order added: connection state, adding the card, then group
      // expansion.
      wrapper.addListener((view1) -> {
        if (view1.getViewComponent().isConnectionDependent()) {
          ConnectionState.applyConnectionState(view1.getViewComponent());
        }

      });
      String name = view.getKey();
      if (view.isPrimary()) {
        corePrimaryGroup.addName(name);
      }

      if (view.isSecondary()) {
        coreSecondaryGroup.addName(name);
      }

      this.entriesByName.put(name, wrapper);
      wrapper.addListener((view1) -> {
        // The card exists only after creation. showProbe calls get before cardLayout.show, so a
        // key is always added before it is shown.
        this.views.add(view1.getViewComponent(), name);
      });
      wrapper.addListener((view1) -> {
        this.updateGroupsFor(name);
      });
      this.probeEntries.add(wrapper);
    }

    // The core groups collect views marked primary or secondary. The configured groups follow, and
    // addGroup discards any of them that has one name or none.
    this.addGroup(corePrimaryGroup);
    this.addGroup(coreSecondaryGroup);

    for (ProbePanel.ProbeGroup group : this.config.getGroups()) {
      this.addGroup(group);
    }

  }

  private void addGroup(ProbePanel.ProbeGroup group) {
    if (!group.isSingle()) {
      this.groups.add(group);
    }

  }

  // Creating one view of a group creates the other views of that group as well;
  // activeGroups keeps the resulting nested calls from handling a group twice.
  private void updateGroupsFor(String activeName) {
    Iterator groupIterator = this.groups.iterator();

    while (groupIterator.hasNext()) {
      ProbePanel.ProbeGroup group = (ProbePanel.ProbeGroup) groupIterator.next();
      // Example: with group {A,B,C}, creating A marks the group and calls get on B. B's listener
      // calls back here, finds the group marked and skips it. Then C is created the same way. A
      // view in a second group still expands that group during the nested call.
      if (!this.activeGroups.contains(group) && group.containsName(activeName)) {
        this.activeGroups.add(group);

        try {
          Iterator nameIterator = group.iterator();

          while (nameIterator.hasNext()) {
            String name = (String) nameIterator.next();
            if (!name.equals(activeName)) {
              ((LazyView) this.entriesByName.get(name)).get();
            }
          }
        } finally {
          // Runs in finally so the mark is cleared even if creating a member throws.
          this.activeGroups.remove(group);
        }
      }
    }

  }

  private void initLayout() {
    this.setBackground(EdtRunner.getPanelBackground());
    this.setLayout(new MigLayout("insets 0, wrap", "[grow]unrel[]", "[]5[]unrel[grow]"));
    this.add(this.toolbar);
    this.add(this.header);
    this.add(EdtRunner.createSeparator(), "spanx, growx");
    this.add(this.views, "grow, spanx");
    // The notice depends on whether the session is a local attach and whether the frontend is
    // read-only. It is docked above everything only when non-null.
    String restrictions = this.getConfig().getNotice(((FrontendFrame) this.getFrontend().getParentFrame()).getSessionController().isLocalAttach(), this.getFrontend().isReadOnly());
    if (restrictions != null) {
      this.add(new NoticeLabel(restrictions), "dock north, gapbottom unrel, hidemode 3");
    }

  }

  public void showProbe(String key) {
    this.showProbe(key, true);
  }

  /**
   * An unknown key makes entriesByName.get return null and throws. get creates the view, so its
   * card is added before show. Without scheduleRefresh, only the card and the active fields
   * change.
   */
  public void showProbe(String key, boolean scheduleRefresh) {
    this.activeName = key;
    this.activeView = this.entriesByName.get(key).get();
    this.cardLayout.show(this.views, key);
    if (scheduleRefresh && this.activeView != null) {
      this.activeView.getViewComponent().refreshData();
      this.activeView.updateView();
      this.frontend.refreshParent();
    }

  }

  /**
   * Only views whose component reports itself visible in the panel are passed on.
   */
  private void forEachActive(Consumer<ViewPanel<FrontendFrame>> consumer) {
    LazyHolder.forEach(this.probeEntries, h -> {
      if (h.getViewComponent().isVisibleInPanel()) {
        consumer.accept(h.getViewComponent());
      }
    });
  }

  private void forEachView(Consumer<ProbeView> consumer) {
    LazyHolder.forEach(this.probeEntries, consumer);
  }

  private void forEachViewReverse(Consumer<ProbeView> consumer) {
    LazyHolder.forEachReversed(this.probeEntries, consumer);
  }

  /**
   * Insertion-ordered view keys; adding a key twice keeps one copy and the first position.
   */
  public static class ProbeGroup implements Iterable<String> {
    private Set<String> names = new LinkedHashSet();

    public ProbeGroup() {
    }

    public ProbeGroup(List<String> names) {
      this.names.addAll(names);
    }

    public void addName(String probeName) {
      this.names.add(probeName);
    }

    public boolean containsName(String name) {
      return this.names.contains(name);
    }

    @Override
    public Iterator<String> iterator() {
      return this.names.iterator();
    }

    /**
     * True for zero or one name, which addGroup treats as nothing to link.
     */
    public boolean isSingle() {
      return this.names.size() <= 1;
    }
  }
}
