/*
 * Hosts the views of one probe as cards in a CardLayout, with a probe list and a header above
 * them. Each ProbeAction in the model gets a lazy holder for its ProfileObserver. Creating a view
 * adds its panel as a card under the action's name, and refreshRelated then creates the other
 * views grouped with it. showProbe and activateProbe switch the visible card and set it as
 * current. Lifecycle, enable and config calls go only to views that already exist. Agent requests
 * go through the context's event bus loader or its connection.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TipPanel;
import com.welneria.framework.gui.ValueFieldWrapper;
import com.welneria.framework.listener.LateInitializable;
import com.welneria.framework.listener.LazyValue;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.calltree.request.StringWriter2;
import com.zendeno.core.calltree.request.TrackingRequest2;
import com.zendeno.core.snapshot.NullData;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.view.probes.actions.ProbeAction;
import com.zendeno.frontend.view.probes.actions.TrackerAction;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;
import com.zendeno.frontend.probetracker.ProbeTrackerView;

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

public class GcTabContainer extends com.zendeno.frontend.d.display.StatisticsPanel<com.zendeno.frontend.FrontendContext> {
	private JPanel cardPanel;
	private CardLayout cardLayout;
	private ProbeModel probeConfig;
	private ProbePanel session;
	private ProbeNodeList probeList;

	/**
	 * One lazy holder per action, in node-list order. The forEach helpers visit only holders whose
	 * view already exists.
	 */
	private List<ValueFieldWrapper<ProfileObserver>> probeEntries = new ArrayList<>();
	/**
	 * The same holders keyed by action name, which is also the card name in cardPanel. A later
	 * action with a duplicate name replaces the earlier one here but stays in probeEntries.
	 */
	private Map<String, ValueFieldWrapper<ProfileObserver>> entriesByName = new HashMap<>();
	/**
	 * View of the last card shown. It is null until showProbe runs, and refresh uses that to pick
	 * the first action.
	 */
	private ProfileObserver current;
	private String currentName;

	/**
	 * Makes initConfig apply the snapshot once per session. onSessionReset clears it.
	 */
	private boolean configured = false;

	private ProbeHeaderPanel header;

	private com.zendeno.frontend.calltree.actions.ResetRootAction refreshAction;
	/**
	 * Sets of action names whose views are created together. addGroup keeps only groups with two
	 * or more names.
	 */
	private List<ProbeGroup> groups = new ArrayList<>();
	/**
	 * Groups that refreshRelated is expanding right now. Creating a related view fires its own
	 * callback, and this set keeps that callback from walking the same group again.
	 */
	private Set<ProbeGroup> activeGroups = new HashSet<>();

	/**
	 * An ordered set of action names with no duplicates. Insertion order decides the order in
	 * which refreshRelated creates related views.
	 */
	public static class ProbeGroup implements Iterable<String> {
		private Set<String> names = new LinkedHashSet<>();

		public ProbeGroup() {
		}

		public ProbeGroup(List<String> names) {
			this.names.addAll(names);
		}

		public void addName(String name) {
			names.add(name);
		}

		public boolean containsName(String name) {
			return names.contains(name);
		}

		@Override
		public Iterator<String> iterator() {
			return names.iterator();
		}

		/**
		 * True for zero or one name, since such a group has no other view to create.
		 */
		public boolean isSingleton() {
			return names.size() <= 1;
		}
	}

	/**
	 * Order matters here. The refresh action and the lazy entries must exist before initLayout
	 * adds probeList and cardPanel.
	 */
	public GcTabContainer(ProbeModel probeConfig, ProbePanel session) {
		super(session);
		this.probeConfig = probeConfig;
		this.session = session;
		createRefreshAction();
		initProbes();
		initLayout();
		
		// Config is applied at once only if the session already holds a snapshot. Otherwise a
		// later initConfig call does it.
		GcSnapshot snapshot = session.getSnapshot();
		if(snapshot != null) {
			initConfig(snapshot);
		}
	}

	public ProbePanel getSession() {
		return session;
	}

	public ProbeNodeList getProbeList() {
		return probeList;
	}

	public ProbeSnapshot.ProbeRecording getSessionState() {
		return session.getRecord();
	}

	/**
	 * True only when the session has a recording state and that state reports recording.
	 */
	public boolean isActive() {
		ProbeSnapshot.ProbeRecording state = getSessionState();
		return state != null && state.isRecording();
	}

	public com.zendeno.frontend.calltree.actions.ResetRootAction getRefreshAction() {
		return refreshAction;
	}

	/**
	 * Resetting the root reloads the call tree and hot spot views, but only if they exist and are
	 * showing.
	 */
	private void createRefreshAction() {
		refreshAction = new com.zendeno.frontend.calltree.actions.ResetRootAction() {
			@Override
			protected void onRootReset() {
				refreshVisibleTrees();
			}
		};
	}

	/**
	 * Builds one lazy holder per action without creating any view. Async actions form one group
	 * and toggle-button actions another, so opening any member of a group creates all of its
	 * members. The model's anchor groups are added after these two.
	 */
	private void initProbes() {
		cardPanel = new JPanel(cardLayout = new CardLayout());
		probeList = new ProbeNodeList(this);
		header = new ProbeHeaderPanel(this);

		ProbeGroup first = new ProbeGroup();
		ProbeGroup toggleGroup = new ProbeGroup();

		for(ProbeAction probeAction : getProbeConfig().getNodeList()) {
			ValueFieldWrapper<ProfileObserver> entry = new ValueFieldWrapper<>(() -> probeAction.createView(this));
			// Runs when the view is first created: a stale panel gets the current connection state
			// applied.
			entry.onCreated(h_ -> {
				if(h_.getPanel().isStale()) {
					ConnectionState.applyState(h_.getPanel());
				}
			});
			String name = probeAction.getName();
			if(probeAction.isAsync()) {
				first.addName(name);
			}
			if(probeAction.newToggleButton()) {
				toggleGroup.addName(name);
			}
			entriesByName.put(name, entry);
			// The card is registered only once the view exists. For an uncreated entry,
			// showProbe's getOrCreate therefore adds the card before cardLayout.show looks it up.
			entry.onCreated(h_ -> cardPanel.add(h_.getPanel(), name));
			// Registered after the card callback, so the card exists before the related views are
			// created.
			entry.onCreated(h_ -> refreshRelated(name));
			probeEntries.add(entry);
		}

		addGroup(first);
		addGroup(toggleGroup);
		for(ProbeGroup group : probeConfig.getAnchors()) {
			addGroup(group);
		}
	}

	/**
	 * A group of one name or none is dropped, so refreshRelated never walks it.
	 */
	private void addGroup(ProbeGroup group) {
		if(!group.isSingleton()) {
			groups.add(group);
		}
	}

	/**
	 * Called when the view named name is created. For each group that holds it and is not already
	 * being expanded, it marks the group active and creates every other member. Example: for group
	 * {A,B,C}, creating A creates B, whose callback sees the group active and skips it, and then
	 * C. The finally block clears the mark even if a creation throws.
	 */
	private void refreshRelated(String name) {
		for(ProbeGroup group : groups) {
			if(!activeGroups.contains(group) && group.containsName(name)) {
				activeGroups.add(group);
				try {
					// create the other views of the group as well
					for(String related : group) {
						if(!related.equals(name)) {
							ValueFieldWrapper<ProfileObserver> wrapper = entriesByName.get(related);
							wrapper.getOrCreate();
						}
					}
				} finally {
					activeGroups.remove(group);
				}
			}
		}
	}

	/**
	 * Rows are the list and header side by side, then a separator, then the card panel taking the
	 * remaining height. A tip panel docked north is added only when the model returns status text
	 * for the current recording state and JVM.
	 */
	private void initLayout() {
		setBackground(SwingUtils.getControlBackgroundColor());
		setLayout(new MigLayout("insets 0, wrap", "[grow]unrel[]", "[]5[]unrel[grow]"));
		add(probeList);
		add(header);
		add(SwingUtils.horizontalSeparator(), "spanx, growx");
		add(cardPanel, "grow, spanx");
		String tip = getProbeConfig().getStatusText(
				((com.zendeno.frontend.FrontendContext)getSession().getContext()).getEventBus().isRecording(), 
				getSession().getCurrentJvm());
		if(tip != null) {
			add(new TipPanel(tip), "dock north, gapbottom unrel, hidemode 3");
		}
	}

	public ProbeModel getProbeConfig() {
		return probeConfig;
	}

	/**
	 * Forces every view to be created. This also runs each creation callback, including card
	 * registration and group expansion.
	 */
	public List<com.zendeno.frontend.d.display.ViewPanel<com.zendeno.frontend.FrontendContext>> getProbePanels() {
		return probeEntries.stream()
			.map(LazyValue::getOrCreate)
			.map(ProfileObserver::getPanel)
			.collect(Collectors.toList());
	}

	public com.zendeno.frontend.sections.ProbesSection getSettings() {
		return session.getOwner9();
	}

	public void showProbe(String name) {
		showProbe(name, true);
	}

	/**
	 * Creates the named view if needed and shows its card. With select false only the card
	 * switches, and prepareShow, reload and the content refresh are skipped. The name must be a
	 * key of entriesByName, or the null entry throws a NullPointerException.
	 */
	public void showProbe(String name, boolean select) {
		currentName = name;
		ValueFieldWrapper<ProfileObserver> entry = entriesByName.get(name);
		current = entry.getOrCreate();
		cardLayout.show(cardPanel, name);
		if(select && current != null) {
			current.getPanel().prepareShow();
			current.reload();
			session.refreshContent();
		}
	}

	/**
	 * Each session callback reaches only views that exist and whose panel is initialized.
	 */
	public void onSessionStart() {
		forEachEnabled(com.zendeno.frontend.d.display.ViewPanel::registerView);
	}

	public void onSessionStop() {
		forEachEnabled(com.zendeno.frontend.d.display.ViewPanel::onActivate);
	}

	/**
	 * Clearing configured lets the next initConfig apply a snapshot again.
	 */
	public void onSessionReset() {
		configured = false;
		forEachEnabled(com.zendeno.frontend.d.display.ViewPanel::resetCursor);
	}

	public void onSessionUpdate() {
		forEachEnabled(com.zendeno.frontend.d.display.ViewPanel::onDeactivate);
	}

	/**
	 * Detaches the initialized panels, then lets any created view that supports late init but has
	 * not finished it tear itself down.
	 */
	public void onSessionClose() {
		forEachEnabled(com.zendeno.frontend.d.display.ViewPanel::detachView);
		forEachProbe(h_ -> {
			if((h_ instanceof LateInitializable) && !((LateInitializable) h_).isInitialized()) {
				h_.destroyBeforeLateInit();
			}
		});
	}

	/**
	 * Reloads only the visible view.
	 */
	public void stopRecording() {
		if(current != null) {
			current.reload();
		}
	}

	public ProfileObserver getCurrent() {
		return current;
	}

	public String getCurrentName() {
		return currentName;
	}

	@Override
	public void refresh() {
		if(!isShowing()) {
			return;
		}
		if(current == null) {
			List<ProbeAction> list = getProbeConfig().getNodeList();
			if(!list.isEmpty()) {
				ProbeAction panel = list.get(0);
				probeList.selectAction(panel);
				showProbe(panel.getName(), false);
			}
		}
		if(current != null) {
			current.getPanel().prepareShow();
			current.reload();
		}
		session.refreshContent();
		super.refresh();
	}

	@Override
	protected void refreshOnShow() {
	}

	/**
	 * Applies to created views only, and reloads each one after the change.
	 */
	public void setAllEnabled(boolean enabled) {
		forEachProbe(t -> {
			t.setEnabled(enabled);
			t.reload();
		});
	}

	public void applyConfig(GcSnapshot snapshot) {
		forEachProbe(h_ -> h_.setConfig(snapshot));
	}

	/**
	 * Runs once until reset. For a snapshot that is not yet loaded, the builtin GC probe also
	 * pushes the snapshot summary to the loader, and then every created view gets the config
	 * change. configured is set even when the snapshot was already loaded.
	 */
	public void initConfig(GcSnapshot snapshot) {
		if(!configured) {
			if(!snapshot.isLoaded()) {
				if(getProbeConfig().getProbeName().equals("builtin.GCProbe")) {
					((com.zendeno.core.client.ProfilerLoader) ((com.zendeno.frontend.FrontendContext) getSession().getContext()).getEventBus().getLoader())
							.applySummary(snapshot.getSummary());
				}
				forEachReverse(t -> t.applyConfigChange(snapshot));
			}
			configured = true;
		}
	}

	/**
	 * Switches to the tracker card, creating the view if needed, before it starts tracking.
	 */
	public void updateTracking(TrackingInfo trackingInfo) {
		ProbeTrackerView panel = (ProbeTrackerView) activateProbe(TrackerAction.class);
		if(panel != null) {
			panel.startTracking(trackingInfo);
		}
	}

	/**
	 * Switches to the events view. Rows are selected only if its events tab is selected, but the
	 * no-recording warning is checked either way.
	 */
	public void updateSelectedIds(int[] ids) {
		ProbeEventsView panel = getDisabledPanel();
		if(panel.isEventsTabSelected()) {
			panel.selectRows(ids);
		}
		panel.warnIfNoEventRecording();
	}

	/**
	 * Activates the events card and registers this probe's model with the context's probe registry
	 * on every call.
	 */
	public ProbeEventsView getDisabledPanel() {
		ProbeEventsView panel = (ProbeEventsView) activateProbe(com.zendeno.frontend.view.probes.actions.EventAction.class);
		((com.zendeno.frontend.FrontendContext) panel.getContext()).getProbeRegistry().register(probeConfig);
		return panel;
	}

	/**
	 * Returns whether the filter was applied, which happens only when the events tab is selected.
	 */
	public boolean applyFilter(com.zendeno.frontend.filter.Filter<ProbeEvent> filter) {
		ProbeEventsView panel = getDisabledPanel();
		boolean eventsActive = panel.isEventsTabSelected();
		if(eventsActive) {
			panel.applyFilter(filter);
		}
		panel.warnIfNoEventRecording();
		return eventsActive;
	}

	public void selectTrackedId(int id) {
		setSelectedIds(new int[] { id });
	}

	/**
	 * Activates the control objects card and passes it the ids to select.
	 */
	public void setSelectedIds(int[] ids) {
		com.zendeno.frontend.controlobjects.ControlObjectsView panel = 
				(com.zendeno.frontend.controlobjects.ControlObjectsView) activateProbe(com.zendeno.frontend.view.probes.actions.ControlObjectAction.class);
		if(panel != null) {
			panel.trackSelection(ids);
		}
	}

	/**
	 * Unlike setSelectedIds, this does not switch cards. It still creates the view when the model
	 * has the action, and returns null when it does not.
	 */
	public ProbedObject getRecord(long id) {
		com.zendeno.frontend.controlobjects.ControlObjectsView panel = 
				(com.zendeno.frontend.controlobjects.ControlObjectsView) getPanel(com.zendeno.frontend.view.probes.actions.ControlObjectAction.class);
		return panel != null ? panel.findById(id) : null;
	}

	public List<ProbedObject> getRecords() {
		com.zendeno.frontend.controlobjects.ControlObjectsView panel = 
				(com.zendeno.frontend.controlobjects.ControlObjectsView) getPanel(com.zendeno.frontend.view.probes.actions.ControlObjectAction.class);
		return panel != null ? panel.getObjects() : null;
	}

	/**
	 * Throws if the model has no action of this exact class. It tells the outgoing view through
	 * onResize, shows and selects the target, and returns the view from the holder that showProbe
	 * just filled.
	 */
	public ProfileObserver activateProbe(Class<? extends ProbeAction> cls) {
		ProbeAction target = requireProbe(cls);
		String targetName = target.getName();
		if(current != null) {
			current.getPanel().onResize();
		}
		showProbe(targetName);
		probeList.selectAction(target);
		ValueFieldWrapper<ProfileObserver> entry = entriesByName.get(targetName);
		return entry.getOrCreate();
	}

	/**
	 * Creates the view without showing it. Returns null when the model lacks the action.
	 */
	public ProfileObserver getPanel(Class<? extends ProbeAction> cls) {
		ProbeAction target = findProbe(cls);
		if(target != null) {
			String targetName = target.getName();
			ValueFieldWrapper<ProfileObserver> entry = entriesByName.get(targetName);
			return entry.getOrCreate();
		}
		return null;
	}

	/**
	 * Returns the holder without creating the view, so callers can test for the view or act only
	 * if it exists.
	 */
	public ValueFieldWrapper<ProfileObserver> getPanelHolder(Class<? extends ProbeAction> cls) {
		ProbeAction target = findProbe(cls);
		if(target != null) {
			String targetName = target.getName();
			return entriesByName.get(targetName);
		}
		return null;
	}

	private ProbeAction requireProbe(Class<? extends ProbeAction> cls) {
		ProbeAction target = findProbe(cls);
		if(target != null) {
			return target;
		}
		throw new RuntimeException(cls.getName());
	}

	/**
	 * Matches the exact runtime class, not subclasses, and returns the first match in node-list
	 * order.
	 */
	private ProbeAction findProbe(Class<? extends ProbeAction> cls) {
		ProbeAction target = null;
		for (ProbeAction panel : probeConfig.getNodeList()) {
			if(panel.getClass() == cls) {
				target = panel;
				break;
			}
		}
		return target;
	}

	/**
	 * True only if the action exists and its view has been created. No view is created here.
	 */
	public boolean isProbeActive(Class<? extends ProbeAction> cls) {
		ValueFieldWrapper<ProfileObserver> entry = getPanelHolder(cls);
		return entry != null && entry.hasValue();
	}

	/**
	 * Compares each view's export title and shows the first match. Every view visited before the
	 * match gets created, in HashMap iteration order. When none match, all views end up created
	 * and the result is false.
	 */
	public boolean showProbeByName(String exportName) {
		for(Map.Entry<String, ValueFieldWrapper<ProfileObserver>> e : entriesByName.entrySet()) {
			com.zendeno.frontend.d.display.BasePanel view = com.zendeno.frontend.d.display.BasePanel.asExportableView((e.getValue().getOrCreate()).getPanel());

			if(exportName.equals(view.getExportTitle())) {
				showProbe(e.getKey());
				view.onClosed();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sent only to created views, and the default implementation ignores it.
	 */
	public void syncAllRecordActions(ProbeSnapshot.ProbeRecording state, boolean badDump) {
		forEachProbe(t -> t.syncRecordActions(state, badDump));
	}

	@Override
	public JComponent getContentComponent() {
		if(current != null) {
			return current.getPanel().getContentComponent();
		}
		return null;
	}

	public List<ObjectLocation> getTrackedRecords() {
		com.zendeno.frontend.k.h.calltree.ProbeCallTreeView panel = 
				(com.zendeno.frontend.k.h.calltree.ProbeCallTreeView) getPanel(com.zendeno.frontend.view.probes.actions.CallTreeAction.class);
		return panel != null ? panel.getNodes() : null;
	}

	public com.zendeno.frontend.calltree2.CallTreeView getTracker() {
		com.zendeno.frontend.k.h.calltree.ProbeCallTreeView panel = 
				(com.zendeno.frontend.k.h.calltree.ProbeCallTreeView) getPanel(com.zendeno.frontend.view.probes.actions.CallTreeAction.class);
		return panel != null ? panel : null;
	}

	/**
	 * Queues reloads only for call tree and hot spot views that exist and are showing. It checks
	 * existence first so that no view is created, then runs the queued tasks together.
	 */
	private void refreshVisibleTrees() {
		LinkedList<Runnable> r = new LinkedList<>();
		if(isProbeActive(com.zendeno.frontend.view.probes.actions.CallTreeAction.class)) {
			com.zendeno.frontend.k.h.calltree.ProbeCallTreeView tracker = (com.zendeno.frontend.k.h.calltree.ProbeCallTreeView) getPanel(com.zendeno.frontend.view.probes.actions.CallTreeAction.class);
			if(tracker != null && tracker.isShowing()) {
				com.zendeno.frontend.sections.AbstractSection.queueTask(tracker, r, tracker::reload);
			}
		}
		if(isProbeActive(com.zendeno.frontend.view.probes.actions.HotSpotAction.class)) {
			com.zendeno.frontend.hotspots.ProbeHotSpotView spots = (com.zendeno.frontend.hotspots.ProbeHotSpotView) getPanel(com.zendeno.frontend.view.probes.actions.HotSpotAction.class);
			if(spots != null && spots.isShowing()) {
				com.zendeno.frontend.sections.AbstractSection.queueTask(spots, r, spots::reload);
			}
		}
		com.zendeno.frontend.sections.AbstractSection.runQueued(r);
	}

	/**
	 * Refreshes the trees of the call tree and hot spot views only if they have been created. An
	 * action missing from the model is skipped.
	 */
	public void refreshViews() {
		ValueFieldWrapper<ProfileObserver> holder = getPanelHolder(com.zendeno.frontend.view.probes.actions.CallTreeAction.class);
		if(holder != null) {
			holder.ifCreated(h_ -> 
				((com.zendeno.frontend.k.h.calltree.ProbeCallTreeView) h_).refreshTree()
			);
		}
		holder = getPanelHolder(com.zendeno.frontend.view.probes.actions.HotSpotAction.class);
		if(holder != null) {
			holder.ifCreated(h_ -> 
				((com.zendeno.frontend.hotspots.ProbeHotSpotView) h_).refreshTree()
			);
		}
	}

	/**
	 * Sent only while connected. The request carries the probe name and is tagged with the model's
	 * events key.
	 */
	public void requestEventData() {
		EventBus eventBus = ((com.zendeno.frontend.FrontendContext) getSession().getContext()).getEventBus();
		if(eventBus.isConnected()) {
			ProbeModel model = getProbeConfig();
			eventBus.getLoader().request(com.zendeno.core.base.CommandType.GET_PROBE_EVENT_DATA,
					new StringWriter2(model.getProbeName()),
					model.getEventsKey());
		}
	}

	/**
	 * Sent only while connected, with no payload.
	 */
	public void requestGcData() {
		EventBus eventBus = ((com.zendeno.frontend.FrontendContext) getSession().getContext()).getEventBus();
		if(eventBus.isConnected()) {
			eventBus.getLoader().request(com.zendeno.core.base.CommandType.GC_DATA,
					null,
					"");
		}
	}

	/**
	 * Sent through the context connection, and the callback receives the NullData reply.
	 */
	public void setTrackingWithCallback(TrackingRequest2 request, Consumer<NullData> callback) {
		getProbeService().execute(
				com.zendeno.core.base.CommandType.SET_PROBE_TRACKING, request, NullData.class, callback);
	}

	public void setTracking(TrackingRequest2 request) {
		getProbeService().execute(
				com.zendeno.core.base.CommandType.SET_PROBE_TRACKING, request);
	}

	private AgentConnection getProbeService() {
		return ((com.zendeno.frontend.FrontendContext) getSession().getContext()).getConnection();
	}

	/**
	 * Visits created views whose panel reports it is initialized, and passes the panel to the
	 * task.
	 */
	private void forEachEnabled(Consumer<com.zendeno.frontend.d.display.ViewPanel<com.zendeno.frontend.FrontendContext>> task) {
		LazyValue.forEachCreated(probeEntries, h_ -> {
			ProfileObserver probe = h_;
			if(probe.getPanel().isInitialized()) {
				task.accept(probe.getPanel());
			}
		});
	}

	private void forEachProbe(Consumer<ProfileObserver> task) {
		LazyValue.forEachCreated(probeEntries, task);
	}

	/**
	 * Used by initConfig to deliver config changes to the created views.
	 */
	private void forEachReverse(Consumer<ProfileObserver> task) {
		LazyValue.onEachCreated(probeEntries, task);
	}

}
