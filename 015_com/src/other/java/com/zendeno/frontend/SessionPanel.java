/*
 * Swing panel that holds one profiling session's state: class and method descriptions looked up by
 * id, the list of profile events, and the ProfileView set shown in a ViewTree. initialize must run
 * once after construction, because it builds the tree and views that nearly every other method
 * reads and subscribes the panel to protocol responses. profilingDataAvailable dispatches each
 * response by type to handlers that append events, record when a snapshot finished, or start a
 * snapshot save on the event thread. Connection changes update connectionState and are passed to
 * every view. The view set is rebuilt whenever the host's profile type maps to a different
 * ViewMode.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ResourceStrings;
import com.welneria.framework.gui.tree.ScaledIcon;
import com.welneria.framework.gui.tree.ViewEntry;
import com.welneria.framework.gui.tree.ViewNode;
import com.welneria.framework.gui.tree.ViewTree;
import com.welneria.framework.gui.tree.ViewVisitor;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.cli.CliOption;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.info.ExecutionSiteDescriptor;
import com.zendeno.core.info.FilterMode;
import com.zendeno.core.info.HotSpot;
import com.zendeno.core.info.MethodDesc;
import com.zendeno.core.info.MethodInfo;
import com.zendeno.core.info.ProfileEvent;
import com.zendeno.core.model.ProfileListener;
import com.zendeno.core.model.SessionData;
import com.zendeno.core.protocol.ProfileType;
import com.zendeno.core.protocol.data.ClassDescriptions;
import com.zendeno.core.protocol.data.ClassLookup;
import com.zendeno.core.protocol.data.ClientState;
import com.zendeno.core.protocol.data.CommandResponse;
import com.zendeno.core.protocol.data.MethodDescriptions;
import com.zendeno.core.protocol.data.SnapshotConfig;
import com.zendeno.core.protocol.data.SnapshotFinishedEvent;
import com.zendeno.core.protocol.data.ThreadDescriptions;
import com.zendeno.core.protocol.data.TrackingConfig;
import com.zendeno.core.protocol.data.index.ClassIndex;
import com.zendeno.core.protocol.events.DataEvent;
import com.zendeno.core.protocol.events.DataListener;
import com.zendeno.core.protocol.query.QueryContext;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.protocol.source.LockEventsSource;
import com.zendeno.core.util.collection.maps.HotspotMap;
import com.zendeno.core.util.collection.maps.LongHashMap;
import com.zendeno.frontend.ui.SessionWindow;
import com.zendeno.frontend.ui.frame.ProfileFrame;
import com.zendeno.frontend.ui.view.DataSource;
import com.zendeno.frontend.ui.view.GraphContainer;
import com.zendeno.frontend.ui.view.MethodFormatter;
import com.zendeno.frontend.ui.view.SearchHost;
import com.zendeno.frontend.ui.view.SnapshotView;
import com.zendeno.frontend.ui.view.StatusLine;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.ui.view.tree.ProfileTree;
import com.zendeno.frontend.views.ConnectionState;
import com.zendeno.frontend.views.ProfileView;
import com.zendeno.frontend.views.common.OfflineActions;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class SessionPanel extends JPanel implements ClassLookup, DataListener, ProfileListener, SearchHost.Provider {
    public static final Icon expectingViewIcon = Dialogs.loadIcon("expecting_view_data_16.png");
    public static final Icon detachedIcon = Dialogs.loadIcon("detached_16.png");
    private static final Icon sectionsIcon = Dialogs.loadIcon("sections.png");
    /**
     * Shared unmodifiable result of eventsBetween when nothing matches, so callers must not add to
     * what that method returns.
     */
    private static final List<ProfileEvent> emptyEvents = Collections.unmodifiableList(new ArrayList<>());

    private FrontendContext owner;
    private ClassDescriptions profilingData = new ClassDescriptions();
    private MethodDescriptions profilingStore = new MethodDescriptions();
    /**
     * Caches describeMethod results by method id; resetData replaces it with a fresh empty map.
     */
    private HotspotMap<String> lookupCache;
    /**
     * Stays null until resetData runs from disconnect; eventsBetween treats null as empty.
     */
    private List<ProfileEvent> events;
    private ProfileTree profileTree;
    private List<ProfileView> views;
    private ViewTree viewArea;
    private boolean offline = true;
    /**
     * Both values are in hundredths of a second (milliseconds / 10) and are set in
     * handleSnapshotFinished; getElapsedTime adds the time passed since startTime to elapsedBase.
     */
    private int elapsedBase;
    private long startTime;
    private ConnectionState connectionState = ConnectionState.UNINITIALIZED;
    /**
     * Volatile so a request made through ignoreNextSnapshot on one thread is seen by the thread
     * that handles the next SnapshotFinishedEvent.
     */
    private volatile boolean ignoreNextSnapshot;
    /**
     * Null until the first onViewsConnected call, which uses that null to tell the first build of
     * the views from a later rebuild.
     */
    private ViewMode viewMode;

    public SessionPanel(FrontendContext owner) {
        this.owner = owner;
    }

    /**
     * Order matters: layoutComponents adds viewArea and updates the toolbar from it, so
     * createComponents must have built it first.
     */
    public void initialize() {
        createComponents();
        layoutComponents();
        registerListeners();
    }

    public ViewTree getViewArea() {
        return viewArea;
    }

    public String getSessionName() {
        // Returns the id of the first node, walking from the root, whose content has a non-null
        // id, or null if none has one; each node's content is cast to ViewComponent.
        for (ViewNode node = viewArea.root(); node != null; node = node.next()) {
            String id = ((ViewComponent) ViewTree.contentOf(node.value())).getId();
            if (id != null) return id;
        }
        return null;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    // ClassLookup
    @Override
    public HotspotMap<MethodInfo> classById() {
        return profilingData.classById();
    }

    @Override
    public MethodInfo[] classArray() {
        return profilingData.classArray();
    }

    @Override
    public HotspotMap<MethodInfo> allClasses() {
        return profilingData.allClasses();
    }

    @Override
    public HotspotMap<MethodDesc> methodById() {
        return profilingStore.methodById();
    }

    @Override
    public MethodDesc[] methodArray() {
        return profilingStore.methodArray();
    }

    @Override
    public HotspotMap<ExecutionSiteDescriptor> siteById() {
        return profilingStore.siteById();
    }

    @Override
    public HotspotMap<MethodDesc> allMethods() {
        return profilingStore.allMethods();
    }

    @Override
    public ClassIndex classIndex() {
        return profilingData.classIndex();
    }

    @Override
    public ClassIndex nameIndex() {
        return profilingData.nameIndex();
    }

    @Override
    public boolean isLive() {
        return owner.getActionHost().isLive();
    }

    public HotspotMap<HotSpot> getHotSpots() {
        return owner.getActionHost().getHotSpots();
    }

    public ProfileTree getProfileTree() {
        return profileTree;
    }

    /**
     * Both bounds are inclusive and the list is allocated only on the first hit: for events at
     * times 5, 10 and 15, the range 10..15 returns two events, while 20..30 returns the shared
     * emptyEvents.
     */
    public synchronized List<ProfileEvent> eventsBetween(long start, long end) {
        ArrayList<ProfileEvent> filtered = null;
        if (events != null) {
            for (ProfileEvent e : events) {
                int time = e.getTime();
                if (time >= start && time <= end) {
                    if (filtered == null) filtered = new ArrayList<>();
                    filtered.add(e);
                }
            }
        }
        return filtered == null ? emptyEvents : filtered;
    }

    /**
     * The owner is notified while this panel's lock is still held.
     */
    public synchronized void addEvent(ProfileEvent event, JComponent source) {
        events.add(event);
        owner.refreshEvents(event, source);
    }

    public synchronized void removeEvent(ProfileEvent event, JComponent source) {
        events.remove(event);
        owner.refreshEvents(event, source);
    }

    public synchronized ArrayList<ProfileEvent> sortedEvents() {
        // Sorts a copy by ProfileEvent's natural order, so the stored list keeps its order.
        ArrayList<ProfileEvent> sortedEvents = new ArrayList<>(events);
        Collections.sort(sortedEvents);
        return sortedEvents;
    }

    public MethodInfo findClass(long id) {
        return profilingData.classById().get(id);
    }

    public MethodDesc findMethod(long id) {
        // Id 0 never resolves to a method. An id missing from the method map still resolves if it
        // equals the id of the host's root method.
        if (id == 0) return null;
        MethodDesc desc = methodById().get(id);
        if (desc == null) {
            MethodDesc rootDesc = owner.getActionHost().getRootMethod();
            if (id == rootDesc.getId()) desc = rootDesc;
        }
        return desc;
    }

    public int getElapsedTime() {
        ActionHost profiling = owner.getActionHost();
        // While the host is running, the time comes from its tick count; otherwise it is
        // extrapolated from the values saved when the last snapshot finished.
        if (profiling != null && profiling.isRunning()) {
            return (int) (profiling.getElapsedTicks() / 10_000L);
        }
        return elapsedBase + (int) (System.currentTimeMillis() / 10L - startTime);
    }

    public int getRecordedSeconds() {
        return (int) (owner.getActionHost().getTotalTicks() / 10_000L);
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
        owner.getOfflineToggle().setActive(offline);
        owner.getLiveToggle().setActive(offline);
        boolean running = owner.getActionHost().isRunning();
        // The stop button is only updated when the detail view or the snapshot view is missing,
        // and then it is enabled only when online and not running.
        if (owner.getDetailView() == null || owner.getSnapshotView() == null)
            owner.getStopButton().setEnabled(!offline && !running);
        if (offline) {
            OfflineActions.apply(owner);
            // disconnect sets connectionState again, so setOffline(true) ends in
            // DISCONNECTED_AND_WAITING, not UNINITIALIZED.
            connectionState = ConnectionState.UNINITIALIZED;
            disconnect();
            viewArea.refreshView();
        } else {
            connectionState = ConnectionState.CONNECTED;
        }
    }

    public void disconnect() {
        // Runs before resetData and before the view loop, so if the profile type changed, the
        // views notified below are the newly built ones.
        onViewsConnected();
        connectionState = ConnectionState.DISCONNECTED_AND_WAITING;
        owner.setDetailEnabled(false);
        resetData();
        for (ProfileView view : views) view.onActivated();
        StatusLine statusLine = owner.getStatusLine();
        if (statusLine != null) statusLine.setStatusText("");
        ProfilerStatusBar profilerStatusBar = owner.getStatusBar();
        profilerStatusBar.clear();
        profilerStatusBar.setTrackingConfig((TrackingConfig) null);
    }

    private ViewMode resolveViewMode() {
        if (owner.getActionHost().getProfileType() == ProfileType.JFR)
            return ViewMode.JFR;
        else
            return ViewMode.DEFAULT;
    }

    private void resetData() {
        // The description, cache and event fields are replaced with new objects rather than
        // cleared, so anything still holding the previous objects keeps the old data.
        profilingData = new ClassDescriptions();
        profilingStore = new MethodDescriptions();
        lookupCache = new LongHashMap<>();
        events = new ArrayList<>();
    }

    public void refreshTree() {
        // Deferred to the event thread. Only active GraphContainers reload their data; if the main
        // frame shows a SessionWindow, its tree is refreshed instead of this panel's viewArea.
        EditorUiUtils.invokeLater(() -> {
            viewArea.visit((ViewVisitor) node -> {
                if (node instanceof GraphContainer) {
                    GraphContainer graphContainerImpl = (GraphContainer) node;
                    if (graphContainerImpl.isActive())
                        graphContainerImpl.refreshData();
                }
            });
            if (!this.refreshFrameView()) {
                viewArea.refreshView();
                viewArea.repaint();
            }
        });
    }

    // refreshes the tree of a session window shown in the main frame
    private boolean refreshFrameView() {
        Frame mainFrame = ResourceStrings.getMainFrame();
        if (mainFrame instanceof ProfileFrame) {
            ProfileFrame frame = (ProfileFrame) mainFrame;
            if (frame.getContent() instanceof SessionWindow) {
                ((SessionWindow) frame.getContent()).getTree().refreshData();
                return true;
            }
        }
        return false;
    }

    public void closeViews() {
        for (ProfileView view : views) view.onClose();
    }

    public void onConnected() {
        // When the host is not running, onDisconnectedViews calls onConnected on each view.
        connectionState = ConnectionState.CONNECTED_AND_WAITING;
        if (!owner.getActionHost().isRunning()) onDisconnectedViews();
        viewArea.repaint();
    }

    public void connect() {
        // setOffline(true) is queued with invokeLater, while the onDisconnected loop below runs
        // right away in this call.
        for (ProfileView view : views) view.onStopped();
        EditorUiUtils.invokeLater(() -> setOffline(true));
        owner.applyCursor(Cursor.getDefaultCursor());
        for (ProfileView view : views) view.onDisconnected();
    }

    public void pause() {
        EditorUiUtils.invokeLater(() -> {
            setOffline(false);
            for (ProfileView view : views) view.onResumed();
        });
    }

    private void onDisconnectedViews() {
        for (ProfileView view : views) view.onConnected();
    }

    public void onDisconnected() {
        connectionState = ConnectionState.DISCONNECTED;
        owner.applyCursor(Cursor.getDefaultCursor());
        if (owner.shouldSaveOnDisconnect())
            ConfigManager.getInstance().saveAsync();
        owner.resetSessionUi();
        for (ProfileView view : views) view.onDisconnected();
    }

    public void onDetached() {
        connectionState = ConnectionState.DETACHED;
        for (ProfileView view : views) view.onDetached();
    }

    public void setDescriptions(ClassDescriptions classData, MethodDescriptions methodData) {
        profilingData = classData;
        profilingStore = methodData;
        // Every execution site key is registered with the application before a panel that is still
        // offline is switched online on the event thread.
        for (ExecutionSiteDescriptor d : methodData.siteById().values()) {
            FrontendApplication.getInstance().registerExecutionSite(d.getKey());
        }
        if (offline) EditorUiUtils.invokeLater(() -> setOffline(false));
    }

    @Override
    public void profilingDataAvailable(DataEvent e) {
        CommandResponse r = e.getResponse();
        // Only these four response types are handled; any other response is ignored. They match
        // the types subscribed in registerListeners.
        if (r instanceof ClientState)
            handleProfilingStart((ClientState) r);
        else if (r instanceof ThreadDescriptions)
            handleThreadEvents((ThreadDescriptions) r);
        else if (r instanceof SnapshotConfig)
            handleClassEvents((SnapshotConfig) r);
        else if (r instanceof SnapshotFinishedEvent)
            handleSnapshotFinished((SnapshotFinishedEvent) r);
    }

    public void addView(ViewComponent<FrontendContext> view) {
        viewArea.addEntry((ViewEntry) view);
    }

    public <C extends DataSource<FrontendContext>> C findView(Class<C> dataSourceClass) {
        // Matches the exact runtime class only, so a subclass of dataSourceClass is not found; the
        // first match in view order wins.
        for (ProfileView view : views) {
            if (view.getClass() == dataSourceClass)
                return dataSourceClass.cast(view);
        }
        return null;
    }

    public <C extends DataSource<FrontendContext>> Collection<C> findViews(Class<C> dataSourceClass) {
        // Same exact-class rule as findView, but collects every match in view order and returns an
        // empty list when none match.
        List<C> views = new ArrayList<>();
        for (ProfileView view : this.views) {
            if (view.getClass() == dataSourceClass)
                views.add(dataSourceClass.cast(view));
        }
        return views;
    }

    // ProfileListener
    @Override
    public void saveState(SessionData sessionData) {
        sessionData.setConfig(owner.getSessionConf().getConfig());
        sessionData.setDisplayName(owner.getActionHost().getDisplayName());
        for (ProfileView view : views)
            view.saveState(sessionData);
        List<ProfileEvent> sessionEvents = sessionData.getEvents();
        // Appends to the session's existing event list without clearing it first.
        sessionEvents.addAll(events);
    }

    @Override
    public void restoreState(SessionData sessionData, LockEventsSource locks) {
        SessionConfig sessionConf = owner.getSessionConf();
        if (sessionData.isLoaded()) {
            // For a loaded session, sessionData.getName() is parsed as XML and the element
            // matching the session id configures sessionConf; otherwise the name is set and the
            // stored events are added to this panel's events.
            Element element = parseSessionElement(sessionData.getName(), sessionData.getSessionId());
            if (element != null) {
                sessionConf.readXmlAttributes(element);
                sessionConf.applyConfigModifications(sessionData.getProperties(), locks.getTimeoutMs(), locks.getLimit());
            }
        } else {
            sessionConf.setName(sessionData.getName());
            events.addAll(sessionData.getEvents());
        }
        // Applying the data to the views is deferred to the event thread, after the configuration
        // above has been set.
        EditorUiUtils.invokeLater(() -> applySessionData(sessionData, locks));
    }

    private void applySessionData(SessionData sessionData, LockEventsSource locks) {
        owner.getSnapshotManager().select(sessionData.getStatus());
        for (ProfileView view : views)
            view.restoreState(sessionData, locks);
    }

    /**
     * Returns null for null or empty text and for text that fails to parse (after printing the
     * stack trace); otherwise returns the session element whose id matches sessionId written as a
     * decimal string.
     */
    private Element parseSessionElement(String xml, int sessionId) {
        if (xml != null && xml.length() != 0) {
            StringReader stringReader = new StringReader(xml);
            Document doc;
            try {
                SAXBuilder builder = new SAXBuilder();
                // external entities are not resolved
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                doc = builder.build(stringReader);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            Element rootElement = doc.getRootElement();
            return ConfigManager.findSessionElement(rootElement, String.valueOf(sessionId));
        }
        return null;
    }

    public void onSessionUpdated() {
        for (ProfileView view : views)
            view.onSessionUpdated();
    }

    private void createComponents() {
        profileTree = new ProfileTree();
        int w = ViewTree.defaultWidth(190);
        // In lightweight mode the tree gets no section icon.
        viewArea = new ViewTree(w, EditorUiUtils.isLightweight() ? null : new ScaledIcon(sectionsIcon, w));
        // viewMode is still null here, so this builds the first view set without closing views,
        // starting the loading indicator or reloading.
        onViewsConnected();
    }

    private void onViewsConnected() {
        ViewMode existingMode = viewMode;
        ViewMode appMode = resolveViewMode();
        boolean fresh = existingMode == null;
        // Rebuilds only when the mode changes. Switching from DEFAULT to JFR closes the old views,
        // creates the JFR list, replaces the tree's views, starts the loading indicator and
        // reloads the tree.
        if (viewMode != appMode) {
            if (!fresh) closeViews();
            viewMode = appMode;
            views = appMode.createViews(owner);
            viewArea.clearViews();
            viewArea.setViews(views);
            if (!fresh) {
                owner.getLoadingIndicator().start();
                viewArea.reload();
            }
        }
    }

    private void layoutComponents() {
        // Three columns: the navigation tree, a zero-gap separator, and the growing content panel,
        // with the toolbar spanning all three in the first row.
        setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));
        add(EditorUiUtils.createToolbar(), "spanx, growx");
        add(viewArea, "growy");
        add(EditorUiUtils.createSeparator(), "growy");
        add(viewArea.getContentPanel(), "grow");
        updateToolbarState();
    }

    private void registerListeners() {
        ActionHost profiling = owner.getActionHost();
        profiling.addListener(ClientState.class, this);
        // ThreadDescriptions and SnapshotConfig are registered with priority -10, unlike the other
        // two response types.
        profiling.addListenerWithPriority(ThreadDescriptions.class, this, -10);
        profiling.addListenerWithPriority(SnapshotConfig.class, this, -10);
        profiling.addListener(SnapshotFinishedEvent.class, this);
        // Navigation buttons follow the tree selection, enabled only where a previous or next
        // entry exists.
        viewArea.addSelectionListener((ChangeListener) changeEvent -> updateToolbarState());
    }

    protected void updateToolbarState() {
        owner.getToolbar().setNavigationEnabled(viewArea.getPreviousEntry() != null, viewArea.getNextEntry() != null);
    }

    private void handleProfilingStart(final ClientState state) {
        ActionHost profiling = owner.getActionHost();
        // Pending states are ignored; the rest is deferred to the event thread and only acts when
        // the host has no active snapshot.
        if (state.isPending()) return;
        EditorUiUtils.invokeLater(() -> {
            if (profiling.getActiveSnapshot() == null) {
                onDisconnectedViews();
                owner.getViewHost().reset();
                owner.getLoadingIndicator().stop();
                owner.getStatusBar().setTrackingConfig(state.getConfig().getName());
                // startSnapshotSave is handed to the host to run when it is ready, not called
                // directly.
                profiling.runWhenReady(() -> startSnapshotSave(state));
            }
        });
    }

    public DataSource<FrontendContext> findViewByKey(ViewKey key) {
        for (ProfileView view : views) {
            if (view.matches(key)) return view;
        }
        return null;
    }

    public SnapshotView<FrontendContext> findSnapshotView(ViewKey key) {
        for (ProfileView view : views) {
            SnapshotView<FrontendContext> cv = view.getSnapshotView(key);
            if (cv != null) return cv;
        }
        return null;
    }

    public void collectExportOptions(Map<String, List<CliOption>> sourceToOptions) {
        for (ProfileView view : views) {
            for (GraphContainer container : view.getContainers()) {
                SnapshotView<FrontendContext> snapshotView = SnapshotView.of(container);
                if (snapshotView == null) continue;
                putExportEntry(snapshotView, view.getOptions(), sourceToOptions);
            }
        }
    }

    private void putExportEntry(SnapshotView<FrontendContext> snapshotView, List<CliOption> viewOptions,
                                Map<String, List<CliOption>> sourceToOptions) {
        // Snapshot views without an export name are skipped. Otherwise the view-level options come
        // first, then the snapshot view's own options, and a later view with the same export name
        // replaces the earlier entry.
        String source = snapshotView.getExportName();
        if (source == null) return;
        List<CliOption> options = new ArrayList<>();
        if (viewOptions != null) options.addAll(viewOptions);
        List<CliOption> legacy = snapshotView.getExportOptions();
        if (legacy != null) options.addAll(legacy);
        sourceToOptions.put(source, options);
    }

    private synchronized void startSnapshotSave(ClientState state) {
        // In export mode, the export runs on a new thread; otherwise the host is reset and the
        // tree refreshed on the event thread, and a snapshot is started when the state asks for
        // auto start.
        if (FrontendApplication.getInstance().isExportMode()) {
            new Thread(FrontendExportApplication::runExport).start();
        } else {
            EditorUiUtils.invokeLater(() -> {
                owner.getActionHost().reset();
                refreshTree();
                if (state.isAutoStart()) {
                    owner.getActionHost().startSnapshot(null,
                            state.getFileName(), state.getOptions(), true);
                }
            });
        }
    }

    private void handleSnapshotFinished(SnapshotFinishedEvent r) {
        owner.getSnapshotBar().setActive(r.getSnapshotId(), false);
        TrackingConfig trackingConfig = r.getTrackingConfig();
        // A pending ignore request skips the tracking config update for exactly one finished
        // snapshot and then clears itself.
        if (ignoreNextSnapshot) {
            ignoreNextSnapshot = false;
        } else {
            owner.getSessionConf().setTrackingConfig(trackingConfig.getName());
            owner.getStatusBar().setTrackingConfig(trackingConfig);
        }
        // Example: a timestamp of 50_000_000 gives an elapsedBase of 5000; getElapsedTime then
        // adds one unit for every 10 ms that passes after this point.
        elapsedBase = (int) (r.getTimestamp() / 10_000L);
        startTime = System.currentTimeMillis() / 10L;
        owner.getSessionConf().setSnapshotSettings(r.getSnapshotSettings());
        if (r.shouldSaveSnapshot()) {
            try {
                // The temporary file is created in the agent temp directory and the save is queued
                // on the event thread; a failure to create the file is only printed.
                File file = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
                EditorUiUtils.invokeLater(() -> owner.getActionHost().saveSnapshotTo(file));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void handleClassEvents(SnapshotConfig r) {
        addEvents(r.getEvents());
    }

    private void handleThreadEvents(ThreadDescriptions r) {
        addEvents(r.getEvents());
    }

    private void addEvents(ProfileEvent[] newEvents) {
        // Empty arrays do not trigger a refresh; the refresh passes a null event and this panel as
        // the source.
        if (newEvents.length > 0) {
            events.addAll(Arrays.asList(newEvents));
            owner.refreshEvents(null, this);
        }
    }

    public String describeMethod(long methodId, int siteId, ProfileScope scope) {
        // The cache is keyed by method id only: once a text is stored, later calls return it
        // whatever siteId or scope they pass. The two unknown-placeholder results are not cached,
        // so they are looked up again on the next call.
        String info = lookupCache.get(methodId);
        if (info == null) {
            MethodDesc desc = findMethod(methodId);
            if (desc == null) {
                info = "<unknown method>";
            } else {
                MethodInfo d = desc.getOwnerClass();
                if (d == null) {
                    info = "<unknown class>";
                } else {
                    StringBuilder sb = new StringBuilder();
                    MethodFormatter.appendMethod(sb, d, desc, MethodFormatter.siteFor(desc, siteId),
                            scope, true, true, this);
                    info = sb.toString();
                    lookupCache.put(methodId, info);
                }
            }
        }
        return info;
    }

    @Override
    public List<Object> lookupList(String prefix) {
        return owner.getActionHost().findObjects(prefix);
    }

    @Override
    public String lookupValue(String id, QueryContext queryContext) {
        return owner.getActionHost().findValue(id);
    }

    @Override
    public FilterMode filterMode() {
        return owner.getActionHost().getFilterMode();
    }

    public void ignoreNextSnapshot() {
        ignoreNextSnapshot = true;
    }
}
