/*
 * Hosts all views of one probe in a card-layout panel with a sidebar and header. Each view is
 * built lazily from the config's view descriptors the first time it is requested, and looked up by
 * descriptor class or name. Bulk operations visit only views that already exist. Exclusive groups
 * make creating one view create its mates too. refreshSnapshot uses the ControlObjectsUpdater to
 * fetch control objects over the profiler connection, diff them against cached id sets, and apply
 * the result to the timeline, control objects and telemetry views.
 */
package com.zendeno.frontend.probeview;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.NoticeLabel;
import com.welneria.framework.gui.lazy.LazyGuiValue;
import com.welneria.framework.lazy.LateInit;
import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.task.TaskContext;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.comm.ProfilerCommand;
import com.zendeno.core.comm.TimedEvent;
import com.zendeno.core.comm.channel.GcProbe;
import com.zendeno.core.comm.data.ControlObjectsResponse;
import com.zendeno.core.comm.data.RecordConfig;
import com.zendeno.core.comm.data.TrackingResult;
import com.zendeno.core.comm.progress.ProgressListener;
import com.zendeno.core.comm.request.ProbeControlRequest;
import com.zendeno.core.comm.request.ProbeTrackingSettings;
import com.zendeno.core.model.ControlObject;
import com.zendeno.core.model.ProbeEntry;
import com.zendeno.core.settings.ProbeChange;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ProfilerConnection;
import com.zendeno.frontend.analysis.RefreshBatch;
import com.zendeno.frontend.analysis.TreeSelection;
import com.zendeno.frontend.analysis.ViewOptions;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.analysis.common.calltree.base.ViewRefresher;
import com.zendeno.frontend.analysis.probeview.collect.ControlObjectCallbacks;
import com.zendeno.frontend.analysis.probeview.collect.ControlObjectList;
import com.zendeno.frontend.analysis.probeview.collect.ControlObjectSelection;
import com.zendeno.frontend.controlobjects.ControlObjectTableModel;
import com.zendeno.frontend.analysis.probeview.controlobjects.ControlObjectsSettings;
import com.zendeno.frontend.analysis.probeview.controlobjects.ControlObjectsUpdater;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.hotspot.nested.ProbeHotSpotsView;
import com.zendeno.frontend.nested.HotSpotOwnerView;
import com.zendeno.frontend.analysis.probeview.snapshot.SnapshotView;
import com.zendeno.frontend.probe.telemetries.TelemetriesView;
import com.zendeno.frontend.probe.views.timeline.ProbeTimeLineView;
import com.zendeno.frontend.analysis.probeview.tracking.TrackingProbeView;
import com.zendeno.frontend.analysis.probeview.types.ControlObjectsType;
import com.zendeno.frontend.analysis.probeview.types.HotSpotOwnerType;
import com.zendeno.frontend.analysis.probeview.types.ProbeHotSpotsType;
import com.zendeno.frontend.analysis.probeview.types.ProbeTimeLineType;
import com.zendeno.frontend.analysis.probeview.types.SnapshotViewType;
import com.zendeno.frontend.analysis.probeview.types.TelemetriesType;
import com.zendeno.frontend.analysis.probeview.types.TrackingType;
import com.zendeno.frontend.analysis.probeview.types.ViewDescriptor;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.ui.export.grid.filter.base.ProbeFilter;
import com.zendeno.frontend.ui.export.view.AbstractViewContainer;

import java.awt.CardLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeViewContainer extends AbstractViewContainer<FrontendSession>
{
    /**
     * Supplies the view descriptors, extra exclusive groups and the probe name sent in profiler
     * requests.
     */
    private SessionProbeConfig registry;
    private ProbeViewContext context;

    private ViewSidebar sidebar;

    private JPanel panel;
    private CardLayout cardLayout;

    /**
     * One lazy holder per descriptor, in descriptor order; a view and its card exist only after
     * its holder's get() has run.
     */
    private List<LazyGuiValue<ProbeView>> views = new ArrayList<>();

    /**
     * Maps each descriptor name to the same holder that is in views; a repeated name keeps only
     * the later holder here.
     */
    private Map<String, LazyGuiValue<ProbeView>> viewsByName = new HashMap<>();

    private ProbeView currentView;
    private String currentName;

    /**
     * Gates applyView: a change is applied only while this is false. applyView sets it and
     * deactivateAll clears it.
     */
    private boolean initialized = false;

    private ViewHeader header;

    private ViewRefresher refresher;
    /**
     * Holds only groups with two or more names, because addGroup drops the rest.
     */
    private List<ExclusiveGroup> exclusiveGroups = new ArrayList<>();
    /**
     * Groups whose mates refreshGroupMates is currently creating; this stops the mates' own
     * creation listeners from re-entering the same group.
     */
    private Set<ExclusiveGroup> activeGroups = new HashSet<>();
    /**
     * Runs the build and apply steps of refreshSnapshot; resetDiffEngine cancels it.
     */
    private ControlObjectsUpdater comparator;
    /**
     * Id sets from the last snapshot, used as the baseline for incremental refreshes. They are
     * null when there is no baseline, either before any snapshot or after reloadAll or a clear
     * call.
     */
    private ControlObject cachedRecords;
    private ControlObject cachedObjects;

    public ProbeViewContainer(SessionProbeConfig registry, ProbeViewContext context)
    {
        super(context);
        this.registry = registry;
        this.context = context;

        // The order matters: buildViews creates the panel, sidebar and header that
        // layoutComponents adds. Any pending change runs last, once the view holders exist.
        initRefresher();
        buildViews();
        layoutComponents();

        ProbeChange pending = context.getPendingChange();

        // Even an empty pending change marks the container initialized, so later applyView calls
        // are ignored until deactivateAll.
        if (pending != null)
            applyView(pending);
    }

    public ProbeViewContext getContext()
    {
        return context;
    }

    public ViewSidebar getSidebar()
    {
        return sidebar;
    }

    public RecordConfig.RecordingState currentState()
    {
        return context.getRecordingState();
    }

    public boolean isStateSet()
    {
        // A null recording state counts as not set.
        RecordConfig.RecordingState state = currentState();

        return state != null && state.isActive();
    }

    public ViewRefresher getRefresher()
    {
        return refresher;
    }

    private void initRefresher()
    {
        refresher = new ViewRefresher()
        {
            @Override
            protected void refresh()
            {
                // Each refresher tick refreshes only the hot spot views that already exist and are
                // showing.
                refreshShowingViews();
            }
        };
    }

    private void buildViews()
    {
        panel = new JPanel(cardLayout = new CardLayout());

        sidebar = new ViewSidebar(this);
        header = new ViewHeader(this);

        ExclusiveGroup primaryGroup = new ExclusiveGroup();
        ExclusiveGroup secondaryGroup = new ExclusiveGroup();

        for (ViewDescriptor descriptor : getContainer().getViewDescriptors()) {
            // The factory is deferred; descriptor.createView(this) runs only on the holder's first
            // get().
            LazyGuiValue<ProbeView> viewHolder = new LazyGuiValue<>(
                    () ->  descriptor.createView(this));

            viewHolder.onCreate((ProbeView view) -> {
                // Tree-based views get a selection as soon as they are created.
                if (view.getView().isTreeBased()) {
                    TreeSelection.select(view.getView());
                }
            });

            String name = descriptor.getName();

            if (descriptor.isPrimaryGroup()) {
                primaryGroup.add(name);
            }

            if (descriptor.isSecondaryGroup()) {
                secondaryGroup.add(name);
            }

            viewsByName.put(name, viewHolder);

            // The card is registered under the descriptor name, so cardLayout.show(panel, name)
            // can find it once the view exists.
            viewHolder.onCreate((ProbeView view) -> { panel.add(view.getView(), name); });
            viewHolder.onCreate((ProbeView view) -> { refreshGroupMates(name); });

            views.add(viewHolder);
        }

        // Groups built from descriptor flags come before the registry's groups. Groups with zero
        // or one names are discarded because they have no mates to create.
        addGroup(primaryGroup);
        addGroup(secondaryGroup);

        for (ExclusiveGroup group : registry.getGroups()) {
            addGroup(group);
        }

        comparator = new ControlObjectsUpdater();
    }

    private void addGroup(ProbeViewContainer.ExclusiveGroup group)
    {
        // A one-name group can never trigger another view, so it is not kept.
        if (!group.isSingle()) {
            exclusiveGroups.add(group);
        }
    }

    private void refreshGroupMates(String name)
    {
        // Example: for group {A, B, C}, creating A marks the group active and creates B and C. B's
        // listener then calls this with "B" and skips the group, so there is no recursion back to
        // A. The finally block clears the mark even if a creation throws.
        for (ExclusiveGroup group : exclusiveGroups) {
            if (activeGroups.contains(group) || !group.contains(name)) {
                continue;
            }

            // creating a mate fires its own creation listeners, so the group is
            // marked as active to avoid re-entering it
            activeGroups.add(group);

            try {
                for (String mate : group) {
                    if (!mate.equals(name)) {
                        viewsByName.get(mate).get();
                    }
                }
            }
            finally {
                activeGroups.remove(group);
            }
        }
    }

    private void layoutComponents()
    {
        setBackground(GuiHelper.panelBackground());
        setOpaque(true);

        // Two columns with wrap: the sidebar and header share the first row. The separator and
        // card panel span both columns, and the last row takes the spare height.
        setLayout(new MigLayout("insets 0, wrap", "[grow]unrel[]", "[]5[]unrel[grow]"));

        add(sidebar);
        add(header);
        add(GuiHelper.createSeparator(), "spanx, growx");
        add(panel, "grow, spanx");

        // The config chooses a notice from the connection state and session name; a null notice
        // adds nothing.
        String notice = getContainer().getNotice(
                ((FrontendSession) getContext().getSession()).getConnection().getState(),
                getContext().getSessionName());

        if (notice != null) {
            // Docked above all other rows; hidemode 3 makes it take no space when hidden.
            add(new NoticeLabel(notice), "dock north, gapbottom unrel, hidemode 3");
        }
    }

    public SessionProbeConfig getContainer()
    {
        return registry;
    }

    public List<ViewComponent<FrontendSession>> getViews()
    {
        // Forces creation of every view, unlike the forEach helpers, which skip uncreated ones.
        return views.stream().map(LazyValue::get).
                map(ProbeView::getView).collect(Collectors.toList());
    }

    public ViewOptions getDisplayOptions()
    {
        return context.getViewOptions();
    }

    public void showView(String name)
    {
        selectView(name, true);
    }

    public void selectView(String name, boolean refresh)
    {
        // The name must be a descriptor name, or there is no holder. get() runs before show so the
        // card is added before CardLayout looks it up.
        currentName = name;
        currentView = viewsByName.get(name).get();
        cardLayout.show(panel, name);

        // With refresh false (as onShow uses it), the caller must do the display, refresh and
        // context sync itself.
        if (refresh && currentView != null) {
            currentView.getView().onDisplayed();
            currentView.refresh2();
            context.syncContext();
        }
    }

    public void reloadAll()
    {
        // Only created views with an initialized component reload. Both cached id sets are then
        // dropped, so the next snapshot starts without a baseline.
        forEachActive(ViewComponent::reload);

        clearCachedObjects();
        clearCachedRecords();
    }

    public void refreshAll()
    {
        forEachActive(ViewComponent::refreshData);
    }

    public void deactivateAll()
    {
        // Clearing the flag lets the next applyView change take effect again.
        initialized = false;
        forEachActive(ViewComponent::deactivate);
    }

    public void pauseAll()
    {
        forEachActive(ViewComponent::pause);
    }

    public void releaseAll()
    {
        forEachActive(ViewComponent::release);
        // forEachActive skipped views whose component is not initialized. Created views that are
        // LateInit and still uninitialized get destroyBeforeLateInit instead of release.
        forEachView(view -> {
            if (view instanceof LateInit
                    && !((LateInit) view).isInitialized()) {
                view.destroyBeforeLateInit();
            }
        });
    }

    public void refreshCurrent()
    {
        if (currentView != null) {
            currentView.refresh2();
        }
    }

    public ProbeView getCurrentView()
    {
        return currentView;
    }

    public String getCurrentName()
    {
        return currentName;
    }

    @Override
    public void onShow()
    {
        // Nothing happens while the container is not on screen.
        if (!isShowing())
            return;

        // On first display the first descriptor is selected in both the sidebar and the cards,
        // without a refresh; the refresh below then runs exactly once.
        if (currentView == null) {
            List<ViewDescriptor> list = getContainer().getViewDescriptors();

            if (!list.isEmpty()) {
                ViewDescriptor first = list.getFirst();

                sidebar.select(first);
                selectView(first.getName(), false);
            }
        }

        if (currentView != null) {
            currentView.getView().onDisplayed();
            currentView.refresh2();
        }

        context.syncContext();
        super.onShow();
    }

    @Override
    protected void onUnused()
    {
    }

    public void setPaused(boolean paused)
    {
        // Each created view receives the flag through setActive and is refreshed at once.
        forEachView(view -> { view.setActive(paused); view.refresh2(); });
    }

    public void applySettings(ProbeChange change)
    {
        forEachView(view -> view.applyView(change));
    }

    public void applyView(ProbeChange change)
    {
        // Only the first change after construction or deactivateAll is applied; later ones are
        // dropped silently.
        if (!initialized) {
            if (!change.isEmpty()) {
                // For the built-in GC probe, the settings also go to the connection's channel,
                // which must then be a GcProbe.
                if (getContainer().getProbeName().equals(
                        "builtin.GCProbe")) {
                    GcProbe channel = (GcProbe) ((FrontendSession)
                            getContext().getSession()).getConnection().
                            getChannel();

                    channel.apply(change.getSettings());
                }

                // Unlike forEachView, this goes through LazyValue.forEachOnCreate rather than
                // forEachCreated.
                forEachRegistered(view -> view.updateSettings(change));
            }

            initialized = true;
        }
    }

    public void updateTracking(TrackingInfo info)
    {
        // activateView switches the visible card to the tracking view before the info is passed
        // on.
        TrackingProbeView trackingView = (TrackingProbeView)
                activateView(TrackingType.class);

        if (trackingView != null)
            trackingView.update(info);
    }

    public void setProbeIds(int[] ids)
    {
        SnapshotView snapshot = getProbeView();

        // Ids are applied only when the snapshot view is ready; the refresh and selection refresh
        // run either way.
        if (snapshot.isReady())
            snapshot.setIds(ids);

        refreshProbeView();
        snapshot.refreshSelection();
    }

    public SnapshotView getProbeView()
    {
        return (SnapshotView) getViewInstance(SnapshotViewType.class);
    }

    public void refreshProbeView()
    {
        // Shows the snapshot view, then stores the registry in the session settings store.
        activateView(SnapshotViewType.class);

        ((FrontendSession) getContext().getSession()).getSettingsStore().update(registry);
    }

    public boolean updateProbeFilter(ProbeFilter<ProbeRecord> filter)
    {
        SnapshotView snapshot = getProbeView();
        boolean ready = snapshot.isReady();

        if (ready)
            snapshot.setFilter(filter);

        refreshProbeView();
        snapshot.refreshSelection();

        // Tells the caller whether the filter was actually applied or dropped because the view was
        // not ready.
        return ready;
    }

    public void selectProbe(int id)
    {
        selectProbes(new int[]{ id });
    }

    public void selectProbes(int[] ids)
    {
        // The control objects view is brought to the front before its rows are opened.
        ControlObjectsView view = (ControlObjectsView)
                activateView(ControlObjectsType.class);

        if (view != null) {
            view.openRowsInHeapWalker(ids);
        }
    }

    public ControlObject getProbeById(long id)
    {
        // getProbeModel creates the view on demand; the result is null only when this probe has no
        // control objects descriptor.
        ControlObjectsView view = getProbeModel();

        if (view != null) {
            return view.findControlObjectById(id);
        }

        return null;
    }

    public List<ControlObject> getProbes()
    {
        ControlObjectsView view = getProbeModel();

        if (view != null) {
            return view.getControlObjects();
        }

        return null;
    }

    private ControlObjectsView getProbeModel()
    {
        return (ControlObjectsView) getViewInstance(ControlObjectsType.class);
    }

    private TelemetriesView getStateModel()
    {
        return (TelemetriesView) getViewInstance(TelemetriesType.class);
    }

    private ProbeTimeLineView getSettingsModel()
    {
        return (ProbeTimeLineView) getViewInstance(ProbeTimeLineType.class);
    }

    /**
     * Throws, naming the class, when no descriptor has exactly this class. The current view is
     * told it is hidden. showView then creates the new view if needed, refreshes it and syncs the
     * context.
     */
    public ProbeView activateView(Class<? extends ViewDescriptor> type)
    {
        ViewDescriptor descriptor = requireView(type);
        String name = descriptor.getName();

        if (currentView != null) {
            currentView.getView().onHidden();
        }

        showView(name);
        sidebar.select(descriptor);

        return viewsByName.get(name).get();
    }

    public ProbeView getViewInstance(Class<? extends ViewDescriptor> type)
    {
        // Creates the view on demand; returns null when no descriptor matches.
        ViewDescriptor descriptor = findViewOf(type);

        if (descriptor != null) {
            String name = descriptor.getName();
            return viewsByName.get(name).get();
        }

        return null;
    }

    public LazyGuiValue<ProbeView> getViewHolder(
            Class<? extends ViewDescriptor> type)
    {
        // Returns the holder without creating the view, so callers can test isCreated or
        // ifCreated.
        ViewDescriptor descriptor = findViewOf(type);

        if (descriptor != null) {
            String name = descriptor.getName();
            return viewsByName.get(name);
        }

        return null;
    }

    private ViewDescriptor requireView(Class<? extends ViewDescriptor> type)
    {
        ViewDescriptor descriptor = findViewOf(type);

        if (descriptor != null)
            return descriptor;

        throw new RuntimeException(type.getName());
    }

    private ViewDescriptor findViewOf(Class<? extends ViewDescriptor> type)
    {
        // Matches the exact runtime class with ==, so a subclass of type does not match; the first
        // matching descriptor wins.
        for (ViewDescriptor descriptor : registry.getViewDescriptors()) {
            if (descriptor.getClass() == type)
                return descriptor;
        }

        return null;
    }

    public boolean selectByTitle(String title)
    {
        // HashMap order is unspecified. Every view inspected is created, up to the first whose
        // export title equals title, which must be non-null.
        for (Map.Entry<String, LazyGuiValue<ProbeView>> entry :
                viewsByName.entrySet()) {
            ExportContext exportContext = ExportContext.
                    from(entry.getValue().get().getView());

            if (title.equals(exportContext.getTitle())) {
                String name = entry.getKey();
                showView(name);
                exportContext.refresh();

                return true;
            }
        }

        return false;
    }

    public void syncRecords(RecordConfig.RecordingState state, boolean refresh)
    {
        forEachView(view -> view.syncRecordActions(state, refresh));
    }

    @Override
    public JComponent getCurrentComponent()
    {
        if (currentView != null) {
            return currentView.getView().getCurrentComponent();
        }

        return null;
    }

    public List<ProbeEntry> getCallRecords()
    {
        HotSpotOwnerView owner = (HotSpotOwnerView) getViewInstance(HotSpotOwnerType.class);

        if (owner != null) {
            // Null means this probe has no hot spot owner view.
            return owner.getRecords();
        }

        return null;
    }

    public NodeValue getCallTreeModel()
    {
        HotSpotOwnerView owner = (HotSpotOwnerView) getViewInstance(
                HotSpotOwnerType.class);

        if (owner != null) {
            return owner;
        }

        return null;
    }

    private void refreshShowingViews()
    {
        LinkedList list = new LinkedList<>();

        // hasActiveView runs first so that getViewInstance never creates a view just to refresh
        // it. Only created, showing views are queued, and both then run in one batch.
        if (hasActiveView(HotSpotOwnerType.class)) {
            HotSpotOwnerView owner = (HotSpotOwnerView) getViewInstance(HotSpotOwnerType.class);

            if (owner != null && owner.isShowing()) {
                RefreshBatch.enqueue(owner, list, owner::refresh2);
            }
        }

        if (hasActiveView(ProbeHotSpotsType.class)) {
            ProbeHotSpotsView hotSpots = (ProbeHotSpotsView) getViewInstance(ProbeHotSpotsType.class);

            if (hotSpots != null && hotSpots.isShowing()) {
                RefreshBatch.enqueue(hotSpots, list, hotSpots::refresh2);
            }
        }

        RefreshBatch.runAll(list);
    }

    public boolean hasActiveView(Class<? extends ViewDescriptor> type)
    {
        LazyGuiValue holder = getViewHolder(type);

        // True only when a matching descriptor exists and its view has already been created; it
        // never creates one.
        return holder != null && holder.isCreated();
    }

    public void refreshViews()
    {
        LazyGuiValue<ProbeView> hotSpotHolder = getViewHolder(HotSpotOwnerType.class);

        if (hotSpotHolder != null) {
            // ifCreated leaves uncreated views alone, so nothing is built just for the
            // post-refresh update.
            hotSpotHolder.ifCreated((ProbeView view) -> {
                ((HotSpotOwnerView) view).updateAfterRefresh();
            });
        }

        LazyGuiValue<ProbeView> probeHolder = getViewHolder(ProbeHotSpotsType.class);

        if (probeHolder != null) {
            probeHolder.ifCreated((ProbeView view) -> {
                ((ProbeHotSpotsView) view).updateAfterRefresh();
            });
        }
    }

    private void forEachActive(Consumer<ViewComponent<FrontendSession>> action)
    {
        // Visits only views already created whose component reports itself initialized.
        LazyValue.forEachCreated(views, view -> {
            if (view.getView().isInitialized())
                action.accept(view.getView());
        });
    }

    private void forEachView(Consumer<ProbeView> action)
    {
        LazyValue.forEachCreated(views, action);
    }

    private void forEachRegistered(Consumer<ProbeView> action)
    {
        LazyValue.forEachOnCreate(views, action);
    }

    public void refreshSnapshot(boolean full)
    {
        // full=true passes no cached baseline and rebuilds both selections from scratch; false
        // diffs against cachedRecords and cachedObjects.
        comparator.update((listener, task) -> buildSnapshot(
                listener, task, full), this::applySnapshot, full);
    }

    private ControlObjectsUpdater.UpdateResult buildSnapshot(
            ProgressListener listener, TaskContext task, boolean full)
    {
        ProbeTimeLineView timeLine = getSettingsModel();

        // This selection exists only when the probe has a timeline view. Tracked ids must be
        // non-null, and objects count only when visible and included in the timeline.
        ControlObjectSelection selection1 = timeLine == null? null : new
                ControlObjectSelection(Objects.requireNonNull(timeLine.
                getTimeLineModel().getModel().getTrackedIds()), full? null :
                cachedRecords, timeLine.collectVisibleProbes(), (o) ->
                timeLine.isVisible(o.getId()) && timeLine.includes(o));

        // A control objects view is required here, since its table model and settings are read
        // without a null check.
        ControlObjectsView view = getProbeModel();

        ControlObjectTableModel model = (ControlObjectTableModel)
                view.getTableModel();

        List filterValues = Objects.requireNonNull(((ControlObjectsSettings)
                view.getSettings()).getColumns()).getFilterValues();

        Predicate<ControlObject> predicate = (o) -> model.isVisible(o) && ControlObjectsSettings.
                matches(o, filterValues);

        // Objects count for the table when the model shows them and they pass the column filter
        // values.
        ControlObjectSelection selection2 = new ControlObjectSelection(model.
                getRows(), full? null : cachedObjects, view.getNonCalculatedIds(), predicate);

        // Collects only the columns whose summary mode is CALCULATE, filtered by the same
        // predicate.
        ControlObjectList calculated = new ControlObjectList<>(model.getColumns().
                stream().filter((column) -> column.getAggregation() ==
                ColumnDefinition.SummaryMode.CALCULATE).toList(), predicate);

        ControlObjectsResponse response = getProbeControl();

        // Without a connection, null is returned and both caches stay as they were.
        if (response == null) {
            return null;
        }

        try {
            // The incremental flag is the inverse of full. The first callback set wires the
            // selections' add methods and the second their remove methods, both sharing
            // calculated. The last lambda passes each id to both selections.
            response.request(!full, listener, task,
                    new ControlObjectCallbacks(selection1 != null ?
                            selection1::add : null, selection2::add, calculated),
                    new ControlObjectCallbacks(selection1 != null ?
                            selection1::remove : null, selection2::remove, calculated),
                    id -> {
                        if (selection1 != null) {
                            selection1.accept(id);
                        }

                        selection2.accept(id);
                    });
        }
        catch (IOException e) {
            // On failure the exception propagates unchecked, and the caches keep their old ids.
            throw new RuntimeException(e);
        }

        // The new ids become the baseline for the next non-full refresh; cachedRecords is left
        // untouched when there is no timeline view.
        if (selection1 != null) {
            cachedRecords = selection1.getIds();
        }

        cachedObjects = selection2.getIds();

        return new ControlObjectsUpdater.UpdateResult(full, selection1,
                selection2, calculated, response);
    }

    private void applySnapshot(ControlObjectsUpdater.UpdateResult result)
    {
        boolean changed = result.getResponse().hasChanges();
        // Changes reported by the response force a full apply even for an incremental request.
        // Example: isFull false and hasChanges true gives full true for both views.
        boolean full = result.isFull() || changed;
        ProbeTimeLineView timeLine = getSettingsModel();

        if (timeLine != null) {
            timeLine.applyNodeState(full, result.getSelection1());
        }

        getProbeModel().applyUpdate(full, result.getSelection2(),
                result.getList(), result.getResponse().isComplete());

        // The telemetries view is refreshed only when the response reports changes.
        if (changed) {
            getStateModel().refreshViews();
        }
    }

    private ControlObjectsResponse getProbeControl()
    {
        ProfilerConnection connection = ((FrontendSession) getContext().getSession()).
                getConnection();

        // A synchronous request carrying this container's probe name; null when not connected.
        if (connection.isConnected()) {
            return
                    connection.getChannel().
                            executeSync(ProfilerCommand.GET_PROBE_CONTROL_OBJECTS,
                                    new ProbeControlRequest(getContainer().getProbeName()),
                                    ControlObjectsResponse.class);
        }

        return null;
    }

    public void requestGcData()
    {
        ProfilerConnection connection = ((FrontendSession) getContext().getSession()).
                getConnection();

        // Sends only while connected; otherwise the call does nothing.
        if (connection.isConnected()) {
            connection.getChannel().send(ProfilerCommand.GC_DATA, null, "");
        }
    }

    public void setProbeTracking(ProbeTrackingSettings settings,
            Consumer<TrackingResult> callback)
    {
        // Goes through the session's event channel; callback receives the TrackingResult.
        getCommandChannel().execute(ProfilerCommand.SET_PROBE_TRACKING, settings,
                TrackingResult.class, callback);
    }

    public void setProbeTrackingNoCallback(ProbeTrackingSettings settings)
    {
        getCommandChannel().execute(ProfilerCommand.SET_PROBE_TRACKING, settings);
    }

    private TimedEvent getCommandChannel()
    {
        return ((FrontendSession) getContext().getSession()).getEvents();
    }

    public void resetProbes()
    {
        forEachView(ProbeView::resetProbeData);
    }

    public void clearCachedObjects()
    {
        cachedObjects = null;
    }

    public void clearCachedRecords()
    {
        cachedRecords = null;
    }

    public void resetDiffEngine()
    {
        // Cancels the updater only; the cached id sets remain, so a later incremental refresh
        // still diffs against them.
        comparator.cancel();
    }

    public static class ExclusiveGroup implements Iterable<String>
    {
        /**
         * Insertion order is kept and repeated names collapse, so refreshGroupMates creates mates
         * in the order they were added.
         */
        private Set<String> names = new LinkedHashSet<>();

        public ExclusiveGroup()
        {
        }

        public ExclusiveGroup(List<String> list)
        {
            names.addAll(list);
        }

        public void add(String name)
        {
            names.add(name);
        }

        public boolean contains(String name)
        {
            return names.contains(name);
        }

        @Override
        public Iterator<String> iterator()
        {
            return names.iterator();
        }

        public boolean isSingle()
        {
            // True for zero or one names; addGroup ignores such groups.
            return names.size() <= 1;
        }
    }
}
