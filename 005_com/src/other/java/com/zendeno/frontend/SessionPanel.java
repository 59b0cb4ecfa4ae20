/*
 * Holds a profiling session's sections in a navigation tree and routes connection and data events
 * to them. The section list comes from ViewMode, chosen by the event bus's agent type, and is
 * rebuilt only when that mode changes. Data events from the event bus arrive in
 * profilingDataAvailable and are sent by payload type to handlers that update timeline markers,
 * filters and the elapsed-time base. Class and method lookups delegate to a registry and a method
 * store, which resetData and replaceData replace together. init must run before any method that
 * touches the tree or the section list.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.NodeAction;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.gui.nodes.TreeHeader;
import com.welneria.framework.gui.nodes.TreeNode2;
import com.welneria.framework.gui.nodes.TreeNodeInfo;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.cli.CliOption;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.FormatOptions;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.base.lookup.LookupContext;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.FilterSet;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.base.snapshot.ThreadData;
import com.zendeno.core.response.tree.CallTreeBuilder;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.SnapshotParticipant;
import com.zendeno.core.util.collect.cache.Cache;
import com.zendeno.core.util.collect.cache.NodeMap;
import com.zendeno.frontend.menu.FloatingViewFrame;
import com.zendeno.frontend.menu.WindowHolder;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.calltree.legend.NameLookup;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.bookmarks.GlobalFilterView;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProbePanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * This is the GUI component that holds together the different views. It manages
 * a tabs list and responds to events.
 */
public class SessionPanel extends JPanel implements SnapshotView, DataListener, FormatOptions, SnapshotParticipant {
	public static final Icon expectingViewIcon = Dialogs.loadIcon("expecting_view_data_16.png");
	public static final Icon detachedIcon = Dialogs.loadIcon("detached_16.png");
	private static final Icon sectionsIcon = Dialogs.loadIcon("sections.png");
	/**
	 * Shared unmodifiable result that getEventsBetween returns when no marker matches, so callers
	 * must not add to it.
	 */
	private static final List<TimelineMarker> emptyEvents = Collections.unmodifiableList(new ArrayList<>());

	/**
	 * Supplies the event bus, profile, actions, dialogs and session configuration used throughout.
	 */
	private FrontendContext owner;
	private ClassDescRegistry sessionData = new ClassDescRegistry();
	/**
	 * Wraps sessionData; resetData and replaceData assign both fields together.
	 */
	private MethodDescStore dataProvider = new MethodDescStore(sessionData);
	/**
	 * Keyed by method id and filled by getMethodLabel; it is assigned only in resetData.
	 */
	private Cache<String> methodNameCache;
	/**
	 * Assigned by resetData; the synchronized accessors lock this panel while reading or changing
	 * it.
	 */
	private List<TimelineMarker> sessionEvents;
	private TreeBase tabs;
	private NameLookup detailsPanel;
	private List<AbstractSection> views;
	private boolean initial = true;
	/**
	 * Elapsed time in hundredths of a second from the last probe snapshot; getElapsedTime adds the
	 * wall time passed since startMillis.
	 */
	private int elapsedBase;
	/**
	 * Wall-clock time in hundredths of a second (currentTimeMillis / 10) taken when elapsedBase
	 * was last set.
	 */
	private long startMillis;
	private ConnectionState state = ConnectionState.UNINITIALIZED;
	/**
	 * Volatile so a flag set by suppressNextEvent is seen by handleDataEvent, which reads and
	 * clears it.
	 */
	private volatile boolean suppressEvents;
	/**
	 * Null until the first updateMode, which lets updateMode tell a first build from a mode
	 * switch.
	 */
	private ViewMode mode;

	public SessionPanel(FrontendContext owner) {
		this.owner = owner;
	}

	/**
	 * Order matters: initComponents creates the tree and sections, layoutComponents adds them to
	 * the panel, and registerListeners attaches to the tree and the event bus.
	 */
	public void init() {
		initComponents();
		layoutComponents();
		registerListeners();
	}

	public TreeBase getTabs() {
		return tabs;
	}

	public String getTitle() {
		// Walks from the selected node up through its parents and returns the first non-null
		// title, or null when nothing is selected or no node has a title.
		for (TreeNodeInfo node = tabs.getSelectedInfo(); node != null; node = node.getParent()) {
			String s = ((BaseViewPanel) TreeBase.unwrap(node.getNode())).getTitle();
			if (s != null) return s;
		}

		return null;
	}

	public ConnectionState getState() {
		return state;
	}

	@Override
	public ClassInfo findClass(Predicate<ClassInfo> p) {
		return sessionData.findClass(p);
	}

	@Override
	public ClassInfo getProbeClassDesc(long id) {
		return sessionData.getProbeClassDesc(id);
	}

	@Override
	public MethodDescriptor2 findMethodDescMatching(Predicate<MethodDescriptor2> p) {
		return dataProvider.findMethodDescMatching(p);
	}

	@Override
	public void forEachClass(Consumer<ExecutionSiteDescriptor> consumer) {
		dataProvider.forEachClass(consumer);
	}

	@Override
	public ExecutionSiteDescriptor findClass(long id) {
		return dataProvider.findClass(id);
	}

	@Override
	public MethodDescriptor2 findOverrideMethodDesc(long id) {
		return dataProvider.findOverrideMethodDesc(id);
	}

	@Override
	public CallTreeBuilder getView() {
		return sessionData.getView();
	}

	public boolean isRecording() {
		return owner.getProfile().isRecording();
	}

	@Override
	public ThreadRecord getTypeById(long id) {
		return owner.getProfile().getTypeById(id);
	}

	public NameLookup getSummaryPanel() {
		return detailsPanel;
	}

	/**
	 * Both bounds are inclusive, e.g. from 100 to 200 keeps markers at 100 and 200. Matches stay
	 * in stored order, not sorted, and the list is created only once the first match is found.
	 */
	public synchronized List<TimelineMarker> getEventsBetween(long from, long to) {
		ArrayList<TimelineMarker> list = null;
		if (sessionEvents != null) {
			for (TimelineMarker event : sessionEvents) {
				int time = event.getTime();
				if (time >= from) {
					if (time <= to) {
						if (list == null) {
							list = new ArrayList<>();
						}
						list.add(event);
					}
				}
			}
		}

		return list == null ? emptyEvents : list;
	}

	public synchronized void addEvent(TimelineMarker event, JComponent source) {
		// Needs resetData to have run, since sessionEvents starts out null.
		sessionEvents.add(event);
		owner.fireEventsChanged(event, source);
	}

	public synchronized void removeEvent(TimelineMarker event, JComponent source) {
		sessionEvents.remove(event);
		owner.fireEventsChanged(event, source);
	}

	public synchronized List<TimelineMarker> getSortedEvents() {
		// Sorts a copy so the stored list keeps insertion order; the order comes from
		// TimelineMarker's natural ordering.
		ArrayList<TimelineMarker> sorted = new ArrayList<>(sessionEvents);
		Collections.sort(sorted);
		return sorted;
	}

	@Override
	public ClassInfo getClassDesc(long id) {
		return sessionData.getClassDesc(id);
	}

	/* Methoden */

	@Override
	public MethodDescriptor2 findMethodDesc(long id) {
		// Id 0 returns null without any lookup.
		if (id == 0) return null;

		MethodDescriptor2 desc = dataProvider.findMethodDesc(id);
		if (desc == null) {
			// Only when the store has no entry does the profile's custom method descriptor answer,
			// and only for its own id.
			MethodDescriptor2 custom = owner.getProfile().getCustomMethodDesc();
			if (id == custom.getId()) {
				return custom;
			}
		}

		return desc;
	}

	/* Informations */

	/**
	 * Get the current session elapsed time in hundredths of a second.
	 */
	public int getElapsedTime() {
		// While the bus is connected the snapshot end time, divided by 10000, is used instead of
		// the local clock.
		EventBus bus = owner.getEventBus();
		if (bus != null && bus.isConnected()) {
			return (int) (bus.getSnapshot().getEndTime() / 10000L);
		}

		// Example: elapsedBase 500, startMillis 1000 and a current currentTimeMillis / 10 of 1250
		// give 500 + 250 = 750 hundredths.
		return elapsedBase + (int) (System.currentTimeMillis() / 10 - startMillis);
	}

	public int getRecordedSeconds() {
		return (int) (owner.getProfile().getRecordedTime() / 10000L);
	}

	public boolean isInitial() {
		return initial;
	}

	public void setConnected(boolean connected) {
		// initial takes the value of the argument, so true marks the session as initial.
		initial = connected;

		owner.getConnectAction().updateForInitial(connected);
		owner.getReconnectAction().updateForInitial(connected);

		boolean sessionConnected = owner.getEventBus().isConnected();
		// The session button is touched only when there is no attach target or no launch config,
		// and is enabled only when neither this flag nor the bus reports connected.
		if (owner.getAttachTarget() == null || owner.getLaunchConfig() == null) {
			owner.getSessionButton().setEnabled(!connected && !sessionConnected);
		}

		// true resets global filters, the state, the session data and the tree; false just marks
		// the session connected.
		if (connected) {
			GlobalFilterView.reset(owner);
			state = ConnectionState.UNINITIALIZED;
			resetSession();
			tabs.refresh();
		} else {
			state = ConnectionState.CONNECTED;
		}
	}

	public void resetSession() {
		// updateMode runs first so reset below reaches the sections of the possibly new mode.
		updateMode();

		state = ConnectionState.DISCONNECTED_AND_WAITING;
		owner.setDirty(false);
		// Replaces the registry, store, label cache and marker list, so earlier lookups no longer
		// see old data.
		resetData();
		for (AbstractSection view : views) {
			view.reset();
		}

		DetailDialog details = owner.getDetailDialog();
		if (details != null) {
			details.showText("");
		}

		SessionControls tabsHolder = owner.getSessionControls();
		tabsHolder.reset();
		tabsHolder.setFilterSet((FilterSet) null);
	}

	public void editSelected() {
		TreeNode2 editor = tabs.getSelectedNode();
		if (editor instanceof BaseViewPanel) {
			((BaseViewPanel) editor).edit();
		}
	}

	private ViewMode selectMode() {
		// Only a JFR agent selects JFR; any other agent type gets DEFAULT.
		if (owner.getEventBus().getAgentType() == AgentType.JFR) return ViewMode.JFR;

		return ViewMode.DEFAULT;
	}

	private void resetData() {
		sessionData = new ClassDescRegistry();
		dataProvider = new MethodDescStore(sessionData);
		methodNameCache = new NodeMap<>();
		sessionEvents = new ArrayList<>();
	}

	public void refreshTabs() {
		// Deferred through SwingUtils.runLater; only view panels that report needsRefresh are
		// refreshed.
		SwingUtils.runLater(() -> {
			tabs.forEachNode((NodeAction) (node) -> {
				if (node instanceof ViewPanel) {
					ViewPanel p = (ViewPanel) node;
					if (p.needsRefresh()) {
						p.refresh();
					}
				}
			});
			// When a floating view frame is active, that view is refreshed instead of the tree
			// being refreshed and repainted.
			if (!activeEditorRefresh()) {
				tabs.refresh();
				tabs.repaint();
			}
		});
	}

	private boolean activeEditorRefresh() {
		Frame activeFrame = BaseFrame.findActiveFrame();
		// Returns true only when the active frame is a holder frame whose content is a
		// FloatingViewFrame.
		if (activeFrame instanceof WindowHolder.HolderFrame) {
			WindowHolder.HolderFrame holder = (WindowHolder.HolderFrame) activeFrame;
			if (holder.getContent() instanceof FloatingViewFrame) {
				((FloatingViewFrame)holder.getContent()).getView().refresh();
				return true;
			}
		}
		return false;
	}

	public void endUpdates() {
		for (AbstractSection view : views) {
			view.endUpdates();
		}
	}

	public void setConnectedWaiting() {
		state = ConnectionState.CONNECTED_AND_WAITING;
		// Sections are told they are waiting only when the bus is not connected.
		if (!owner.getEventBus().isConnected()) {
			notifyWaiting();
		}

		tabs.repaint();
	}

	public void connect() {
		// prepareConnect runs on every section directly, while setConnected(true) and its reset
		// are deferred through SwingUtils.runLater.
		for (AbstractSection view : views) {
			view.prepareConnect();
		}

		SwingUtils.runLater(() -> {
			setConnected(true);
		});

		owner.setSessionCursor(Cursor.getDefaultCursor());

		for (AbstractSection view : views) {
			view.updateState();
		}
	}

	public void disconnect() {
		// setConnected(false) sets state to CONNECTED before each section's onConnected runs.
		SwingUtils.runLater(() -> {
			setConnected(false);
			for (AbstractSection view : views) {
				view.onConnected();
			}
		});
	}

	private void notifyWaiting() {
		for (AbstractSection view : views) {
			view.onWaiting();
		}
	}

	public void setDisconnected() {
		state = ConnectionState.DISCONNECTED;

		owner.setSessionCursor(Cursor.getDefaultCursor());

		// Configuration is saved asynchronously only when it has changed.
		if (owner.isConfigChanged()) {
			ConfigManager.getInstance().saveAsync();
		}

		owner.onDisconnected();

		for (AbstractSection view : views) {
			view.updateState();
		}
	}

	public void setDetached() {
		state = ConnectionState.DETACHED;

		for (AbstractSection view : views) {
			view.onDetached();
		}

		owner.getSessionControls().detach();
	}

	/**
	 * Swaps in the given registry and store without touching the label cache or markers.
	 */
	public void replaceData(ClassDescRegistry classDescs, MethodDescStore methList) {
		sessionData = classDescs;
		dataProvider = methList;

		methList.forEachClass((info) -> {
			// getIdFor is called for each class key and its result is discarded.
			FrontendApplication.getInstance().getIdFor(info.getKey());
		});

		// While the session is still initial, the deferred setConnected(false) marks it connected.
		if (initial) {
			SwingUtils.runLater(() -> {
				setConnected(false);
			});
		}
	}

	/* Event Handling */

	@Override
	public void profilingDataAvailable(DataEvent e) {
		ProfilingData data = e.getData();
		// Dispatches on the four payload types registered in registerListeners; any other payload
		// is ignored.
		if (data instanceof SnapshotReader) {
			handleStartEvent((SnapshotReader) data);
		} else if (data instanceof ThreadData) {
			handleStopEvent((ThreadData)data);
		} else if (data instanceof TelemetryData) {
			handleSnapshotEvent((TelemetryData)data);
		} else if (data instanceof ProbeSnapshot) {
			handleDataEvent((ProbeSnapshot)data);
		}
	}

	/**
	 * Select a component in the tabs hierarchy.
	 */
	public void selectView(BaseViewPanel<FrontendContext> component) {
		tabs.select((TreeNode2) component);
	}

	/**
	 * Find the section whose class is exactly the given class.
	 */
	@SuppressWarnings("unchecked")
	public <C extends FilterSectionPanel<FrontendContext>> C findSection(Class<C> clazz) {
		for (AbstractSection section : views) {
			// Exact class comparison, so subclasses of clazz do not match; the first match in list
			// order wins.
			if (section.getClass() == clazz) return (C) clazz.cast(section);
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public <C extends FilterSectionPanel<FrontendContext>> Collection<C> findSections(Class<C> clazz) {
		// Same exact-class rule as findSection, keeping every match in list order; empty when none
		// match.
		List<C> list = new ArrayList<>();
		for (AbstractSection section : views) {
			if (section.getClass() == clazz) {
				list.add((C) clazz.cast(section));
			}
		}

		return list;
	}

	/* Snapshot Generation */

	@Override
	public void writeSnapshot(GcSnapshot gcSnapshot) {
		// Config XML and connection info are written first, then each section in list order, then
		// all timeline markers.
		gcSnapshot.setConfigXml(owner.getSessionConf().getConfigXml());
		gcSnapshot.setConnectionInfo(owner.getEventBus().getConnectionInfo());

		for (AbstractSection section : views) {
			section.writeSnapshot(gcSnapshot);
		}

		gcSnapshot.getEvents().addAll(sessionEvents);
	}

	/* Snapshot Loading */

	@Override
	public void readSnapshot(GcSnapshot snapshot, ProfilerLoader loader) {
		SessionConfig2 sessionConfig = owner.getSessionConf();
		// A full config is parsed and this snapshot's session element is applied with the snapshot
		// settings and file; otherwise the raw XML is stored and the snapshot's markers are copied
		// into the session.
		if (snapshot.isFullConfig()) {
			Element sessionElem = parseSessionElement(snapshot.getConfigXml(), snapshot.getSessionId());
			if (sessionElem != null) {
				sessionConfig.readFrom(sessionElem);
				sessionConfig.applySnapshotSettings(snapshot.getSettings(), loader.getSnapshotFile(), loader.isReadOnly());
			}
		} else {
			sessionConfig.setConfigXml(snapshot.getConfigXml());
			sessionEvents.addAll(snapshot.getEvents());
		}

		// Sections read the snapshot later through SwingUtils.runLater, after the configuration
		// above is applied.
		SwingUtils.runLater(() -> {
			applySnapshot(snapshot, loader);
		});
	}

	private void applySnapshot(GcSnapshot snapshot, ProfilerLoader loader) {
		owner.getSessionInfo().setSnapshotData(snapshot.getInfoData());

		for (AbstractSection section : views) {
			section.readSnapshot(snapshot, loader);
		}
	}

	private Element parseSessionElement(String configXml, int sessionId) {
		// Null or empty XML returns null, and readSnapshot then leaves the session configuration
		// as it was.
		if (configXml == null || configXml.isEmpty()) return null;

		StringReader in = new StringReader(configXml);
		Document doc;
		try {
			SAXBuilder builder = new SAXBuilder();
			// the configuration comes from a snapshot file, so external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = builder.build(in);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		// The session is looked up by its id written as a decimal string.
		return ConfigManager.findSessionElement(doc.getRootElement(), String.valueOf(sessionId));
	}

	public void refreshViews() {
		for (AbstractSection view : views) {
			view.refresh();
		}
	}

	private void initComponents() {
		detailsPanel = new NameLookup();

		// The same scaled width is used for the tree and its header.
		int width = TreeBase.scale(200);
		tabs = new TreeBase(width, new TreeHeader(sectionsIcon, width));
		tabs.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// enter opens the selection
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					owner.openSelected();
				}
			}
		});

		updateMode();
	}

	private void updateMode() {
		ViewMode newMode = selectMode();
		boolean uninitialized = mode == null;

		// An unchanged mode keeps the existing sections and tree contents.
		if (mode != newMode) {
			// On the first call there are no old sections to end and no navigator history or
			// selection to restore.
			if (!uninitialized) {
				endUpdates();
			}

			mode = newMode;
			views = mode.createViews(owner);
			tabs.clearNodes();
			tabs.setSections(views);

			if (!uninitialized) {
				owner.getNavigator().rebuild();
				tabs.restoreSelection();
			}
		}
	}

	private void layoutComponents() {
		// Three columns with zero gaps, the last one growing; the first row holds the separator
		// spanning all columns and the second row grows.
		setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));
		add(SwingUtils.horizontalSeparator(), "spanx, growx");
		add(tabs, "growy");
		add(SwingUtils.verticalSeparator(), "growy");
		add(tabs.getContentPanel(), "grow");

		updateToolbar();
	}

	private void registerListeners() {
		EventBus bus = owner.getEventBus();
		bus.addListener(SnapshotReader.class, this);
		// Thread-data and telemetry listeners are registered with an extra argument of -10, unlike
		// the other two.
		bus.addListener(ThreadData.class, this, -10);
		bus.addListener(TelemetryData.class, this, -10);
		bus.addListener(ProbeSnapshot.class, this);

		// Tree selection changes update the history back and forward actions.
		tabs.addChangeListener((ChangeListener) (event) -> {
			updateToolbar();
		});

		// Binds SessionControls.SHORTCUT on this panel to the session controls' shortcut action.
		KeyBindings.register(1, this, this,
					  (e) -> {owner.getSessionControls().performShortcut();},
					  SessionControls.SHORTCUT);
	}

	protected void updateToolbar() {
		// Back is enabled when a previous node exists, forward when a next node exists.
		owner.getHistoryActions().update(tabs.getPreviousNode() != null, tabs.getNextNode() != null);
	}

	private void handleStartEvent(SnapshotReader data) {
		EventBus bus = owner.getEventBus();
		// Cancelled reads are ignored, and the deferred work runs only if the bus has no current
		// operation.
		if (!data.isCancelled()) {
			SwingUtils.runLater(() -> {
				if (bus.getCurrentOperation() == null) {
					notifyWaiting();

					owner.getOverview().reset();
					owner.getNavigator().clearHistory();
					owner.getSessionControls().setRecordingState(data.getRecordedState().getValue());

					// exportSession is queued on the bus after the overview, navigation history
					// and recording state are reset.
					bus.enqueue(() -> {
						exportSession(data);
					});
				}
			});
		}
	}

	/**
	 * @return The first section that handles the given ExportTarget.
	 */
	public BasePanel<FrontendContext> findViewFor(ExportTarget target) {
		// Returns the first section in list order that handles the target, or null.
		for (AbstractSection view : views) {
			if (view.handlesTarget(target)) return view;
		}

		return null;
    }

	public BasePanel<FrontendContext> findEditorFor(ExportTarget target) {
		// Returns the first non-null editor any section offers, in list order, or null.
		for (AbstractSection view : views) {
			BasePanel<FrontendContext> editor = view.findEditor(target);
			if (editor != null) return editor;
		}

		return null;
	}

	public void collectExportItems(Map<String, List<CliOption>> list) {
		for (AbstractSection section : views) {
			// Only view panels that map to a BasePanel contribute; a later panel with the same
			// export name replaces the earlier entry.
			for (ViewPanel viewPanel : section.getViewPanels()) {
				BasePanel<FrontendContext> panel = BasePanel.forView(viewPanel);
				if (panel != null) {
					addExportItems(panel, section.getCliOptions(), list);
				}
			}
		}
	}

	private void addExportItems(BasePanel<FrontendContext> panel, List<CliOption> viewItems,
	                            Map<String, List<CliOption>> list) {
		String key = panel.getExportName();
		// Panels with no export name are skipped.
		if (key == null) return;

		// Section options come first, followed by the panel's own options; a null list from either
		// adds nothing.
		List<CliOption> items = new ArrayList<>();
		if (viewItems != null) {
			items.addAll(viewItems);
		}

		List<CliOption> panelItems = panel.getCliOptions();
		if (panelItems != null) {
			items.addAll(panelItems);
		}

		((Map<String, List<CliOption>>) list).put(key, items);
	}

	private synchronized void exportSession(SnapshotReader data) {
		FrontendApplication app = FrontendApplication.getInstance();
		// In export mode a new thread runs FrontendExportApplication::getTargetTypeId; otherwise
		// loading finishes on the Swing thread with a tab refresh and any load error reported.
		if (app.isExportMode()) {
			new Thread(FrontendExportApplication::getTargetTypeId).start();
		} else {
			SwingUtils.runLater(() -> {
				owner.getEventBus().finishLoading();

				refreshTabs();

				if (data.hasLoadError()) {
					owner.getEventBus().reportLoadError(null, data.getErrorMessage(), data.getErrorDetails(), true);
				}

			});
		}
	}

	private void handleDataEvent(ProbeSnapshot data) {
		owner.getDataMonitor().update(data);

		FilterSet filterSet = data.getFilterSet();
		// The suppress flag is consumed by the first data event after suppressNextEvent, which
		// skips updating filters once.
		if (suppressEvents) {
			suppressEvents = false;
		} else {
			owner.getSessionConf().setIncludedFilters(filterSet.getIncludedFilters());
			owner.getSessionControls().setFilterSet(filterSet);
		}

		// Example: a reported elapsed time of 1230000 gives elapsedBase 123, with startMillis set
		// to the current hundredths.
		elapsedBase = (int) (data.getElapsedTime() / 10000L);
		startMillis = System.currentTimeMillis() / 10;
		owner.getSessionConf().updateProbeSettings(data.getProbeSettings());

		if (data.shouldSaveSnapshot()) {
			try {
				// The temp file is created on this thread and saved later through
				// SwingUtils.runLater; an IOException is printed and no snapshot is saved.
				File file = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
				SwingUtils.runLater(() -> {
					owner.getEventBus().saveSnapshot(file);
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	private void handleSnapshotEvent(TelemetryData data) {
		addEvents(data.getThreadDumps());
	}

	private void handleStopEvent(ThreadData data) {
		addEvents(data.getThreadDumps());
	}

	private void addEvents(TimelineMarker[] items) {
		// An empty array changes nothing and fires no notification; listeners get a null marker
		// with this panel as source.
		if (items.length > 0) {
			sessionEvents.addAll(Arrays.asList(items));
			owner.fireEventsChanged(null, this);
		}
	}

	/**
	 * Return the label for a method.
	 */
	public String getMethodLabel(long methodId, int status, AggregationLevel level) {
		// The cache key is the id alone, so the label built on first request is returned later
		// whatever status and level are passed.
		String key = methodNameCache.get(methodId);
		if (key == null) {
			MethodDescriptor2 methodDesc = findMethodDesc(methodId);
			if (methodDesc == null) {
				// Placeholder labels are not cached, so an unknown method or class is looked up
				// again on the next call.
				key = "<unknown method>";
			} else {
				ClassInfo classDesc = methodDesc.getDeclaringClass();
				if (classDesc == null) {
					key = "<unknown class>";
				} else {
					StringBuilder b = new StringBuilder();
					NodeTextBuilder.appendNodeTextAndCollect(b, classDesc, methodDesc, NodeTextBuilder.synthesizedIndex(methodDesc, status), level, true, true, this);
					key = b.toString();
					methodNameCache.put(methodId, key);
				}
			}
		}

		return key;
	}

	@Override
	public List<Object> lookupValues(String name) {
		return owner.getProfile().getValueLookup().lookupValues(name);
	}

	@Override
	public String lookupValue(String name, LookupContext c) {
		return owner.getProfile().getValueLookup().lookupValue(name, c);
	}

	@Override
	public FilterLevel getProbeSet() {
		return owner.getProfile().getFilterLevel();
	}

	/* Update Events */

	/**
	 * Do not reset the active filters the next time filter set is reported.
	 */
	public void suppressNextEvent() {
		suppressEvents = true;
	}

	/**
	 * Scroll to a probe and open it in an editor.
	 */
	public void showProbe(ProbeModel data) {
		// Does nothing when no probes section has a panel for the probe's name.
		ProbePanel panel = findProbePanel(data);
		if (panel != null) {
			tabs.select((TreeNode2) panel);
		}
	}

	public ProbePanel findProbePanel(ProbeModel data) {
		// Searches probe sections in list order by probe name and returns the first panel found,
		// or null.
		for (ProbesSection probes : findSections(ProbesSection.class)) {
			ProbePanel panel = probes.findViewByName(data.getProbeName());
			if (panel != null) return panel;
		}
		return null;
	}
}
