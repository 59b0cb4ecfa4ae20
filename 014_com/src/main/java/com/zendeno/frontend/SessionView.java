/*
 * Acts as the per-session panel that owns the profiling views and the session's data: three class
 * lookups, a heap object table, two profiling trees, a marker list and a per-method name cache.
 * init must run once after construction to create the nine views and the view pane, lay them out
 * and subscribe to controller events. Controller events and connection callbacks move the
 * ConnectionState field and fan out to every view in creation order. attach or disconnect swap in
 * new data, which the ProfileSource getters then expose to the views.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.viewpane.ViewHolder;
import com.welneria.framework.gui.viewpane.ViewNode;
import com.welneria.framework.gui.viewpane.ViewPane;
import com.google.common.collect.Lists;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassEntry;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.SessionMarker;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.persistence.DataSet;
import com.zendeno.core.persistence.DataSetHandler;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.snapshot.DeadThreadData;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.protocol.data.tree.ProfilingTreeNode;
import com.zendeno.core.protocol.events.ProfilingEvent;
import com.zendeno.core.protocol.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.protocol.resolve.ResolutionContext;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.frontend.views.BaseWindow;
import com.zendeno.frontend.views.HelpAwareWindow;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.SelectionSupport;
import com.zendeno.frontend.widgets.StackFrameRenderer;
import com.zendeno.frontend.views.widgets.TextDialog;
import com.zendeno.frontend.widgets.TitledPanel;
import com.zendeno.frontend.calltree.ProbeNames;
import com.zendeno.frontend.views2.ConnectionState;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.HeapWalkerView;
import com.zendeno.frontend.views2.MBeanView;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.views2.ProbeManager;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.views2.ThreadsView;
import com.zendeno.frontend.stacktrace.FilterPopupMenu;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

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

public class SessionView extends JPanel implements ProfileSource, ProfilingListener, DataSetHandler, SelectionSupport.SelectionKind {

    public static final Icon expectingViewDataIcon = IconLoader.loadIcon("expecting_view_data_16.png");
    public static final Icon detachedIcon = IconLoader.loadIcon("detached_16.png");

    private static final Icon sectionsIcon = IconLoader.loadIcon("sections.png");

    /**
     * Owning frame; every controller, toolbar, action, status and dialog access goes through it.
     */
    private SessionFrame context;

    /**
     * Returned by getClasses, getClassesByName and getClassesByLoader. They are null until
     * resetCaches or attach assigns them, and both replace the instances rather than clearing
     * them, so anyone still holding an old lookup keeps seeing the old contents.
     */
    private ClassLookup<ClassData> mainCache;
    private ClassLookup<ClassData> secondCache;
    private ClassLookup<ClassData> thirdCache;
    private HeapObjectTable dataSource;
    /**
     * Method id to rendered text, filled by describeMethod; resetCaches replaces it but attach
     * leaves it in place.
     */
    private ClassLookup<String> nameCache;
    private ProfilingTreeNode primaryBuffer;
    private ProfilingTreeNode secondaryBuffer;
    /**
     * Session markers, null until resetCaches runs; findItemsBetween tolerates null, while
     * addItem, removeItem, getSortedItems and addItems expect a list.
     */
    private List<SessionMarker> pendingItems;

    private ProbeNames panelModel;
    private List<CpuViewBase> views;
    private ViewPane viewPane;
    /**
     * Starts true; setActive(true) disconnects and resets to UNINITIALIZED, setActive(false) marks
     * the session CONNECTED, and attach switches it to false while it is still true.
     */
    private boolean active = true;

    /**
     * Set by onSaveSnapshot: timeOffset is the event start time divided by 10000, startTime is the
     * wall clock in hundredths of a second; getCurrentTime combines the two.
     */
    private int timeOffset;
    private long startTime;
    /**
     * Shared read-only result that findItemsBetween returns when nothing matches, so callers must
     * not add to the list they get back.
     */
    private static final List<SessionMarker> emptyList = Collections.unmodifiableList(new ArrayList<>());

    private ConnectionState state = ConnectionState.UNINITIALIZED;

    public SessionView(SessionFrame context) {
        this.context = context;
    }

    /**
     * Order matters: layoutComponents and registerListeners both use the viewPane that createViews
     * builds, so calling them first would hit a null pane.
     */
    public void init() {
        createViews();
        layoutComponents();
        registerListeners();
    }

    public ViewPane getViewPane() {
        return viewPane;
    }

    /**
     * Walks the view nodes from first to last and returns the first non-null display name, or null
     * if none has one; each unwrapped section is cast to TitledPanel.
     */
    public String getSessionName() {
        for (ViewNode node = viewPane.getFirstNode(); node != null; node = node.getNext()) {
            TitledPanel<?> holder = (TitledPanel<?>)ViewPane.unwrapSection(node.getValue());
            String name = holder.getDisplayName();
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public ClassLookup<ClassData> getClasses() {
        return mainCache;
    }

    @Override
    public ClassLookup<ClassData> getClassesByName() {
        return secondCache;
    }

    @Override
    public ClassLookup<ClassData> getClassesByLoader() {
        return thirdCache;
    }

    /**
     * With no heap object table yet, this and the next two getters return null instead of failing.
     */
    @Override
    public ClassLookup<MethodInfo2> getObjects() {
        return dataSource == null ? null : dataSource.getObjects();
    }

    @Override
    public ClassLookup<ClassEntry> getReferences() {
        return dataSource == null ? null : dataSource.getReferences();
    }

    @Override
    public ClassLookup<MethodInfo2> getActiveObjects() {
        return dataSource == null ? null : dataSource.getActiveObjects();
    }

    @Override
    public ProfilingTreeNode getClassTree() {
        return primaryBuffer;
    }

    @Override
    public ProfilingTreeNode getArrayTree() {
        return secondaryBuffer;
    }

    @Override
    public boolean isProfilingEnabled() {
        return context.getController().isProfilingEnabled();
    }

    public ClassLookup<ThreadInfo2> getSettingsCache() {
        return context.getController().getSettingsCache();
    }

    public ProbeNames getPanelModel() {
        return panelModel;
    }

    /**
     * Both bounds are inclusive and the result list is only allocated on the first hit, e.g.
     * markers at 5, 10 and 15 with range 10..15 yield a new list of two, while range 20..30 yields
     * the shared emptyList.
     */
    public synchronized List<SessionMarker> findItemsBetween(long startTime,
                                                             long endTime) {
        ArrayList<SessionMarker> items = null;
        if (pendingItems != null) {
            for (SessionMarker item : pendingItems) {
                int timestamp = item.getTime();
                if (timestamp >= startTime && timestamp <= endTime) {
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    items.add(item);
                }
            }
        }
        return items == null ? emptyList : items;
    }

    /**
     * Mutates the list before firing, so listeners reacting to the change already see the new
     * marker; the source is passed on so the originating component can be told apart.
     */
    public synchronized void addItem(SessionMarker item, JComponent source) {
        pendingItems.add(item);
        context.fireMarkersChanged(item, source);
    }

    public synchronized void removeItem(SessionMarker item, JComponent source) {
        pendingItems.remove(item);
        context.fireMarkersChanged(item, source);
    }

    /**
     * Returns a sorted copy in SessionMarker's natural order; the stored list keeps its insertion
     * order.
     */
    public synchronized ArrayList<SessionMarker> getSortedItems() {
        ArrayList<SessionMarker> result = new ArrayList<>(pendingItems);
        Collections.sort(result);
        return result;
    }

    public ClassData getEntry(long id) {
        return mainCache.get(id);
    }

    /**
     * Id 0 means no method and returns null at once. If the object table has no entry, the
     * controller's start method is returned when its id matches, so that method resolves even
     * though it is not in the table.
     */
    public MethodInfo2 getMethodById(long methodId) {
        if (methodId == 0) {
            return null;
        }
        MethodInfo2 result = getObjects().get(methodId);
        if (result == null) {
            MethodInfo2 startMethod = context.getController().getStartMethod();
            if (methodId == startMethod.getId()) {
                return startMethod;
            }
        }
        return result;
    }

    /**
     * Current time in hundredths of a second past startTime, shifted by timeOffset; e.g. startTime
     * 100000, a clock reading of 1002500 ms gives 100250, so the result is timeOffset + 250.
     */
    public int getCurrentTime() {
        return timeOffset + (int)(System.currentTimeMillis() / 10 - startTime);
    }

    /**
     * Integer division truncates, e.g. a recording time of 25000 gives 2.
     */
    public int getSeconds() {
        return (int)(context.getController().getRecordingTime() / 10000);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The flag is passed straight to both toolbars' setOffline.
     */
    public void setActive(boolean b) {
        active = b;

        context.getMainToolBar().setOffline(active);
        context.getViewToolBar().setOffline(active);

        boolean snapshot = context.getController().isSnapshotOpen();
        // The live session action is only touched when connection or snapshot info is missing, and
        // is then enabled only when inactive and no snapshot is open.
        if (context.getConnectionInfo() == null || context.getSnapshotInfo() == null) {
            context.getLiveSessionAction().setEnabled(!active && !snapshot);
        }
        // Going active closes the filter popup, wipes the session data and views, and reloads the
        // pane before the state drops back to UNINITIALIZED.
        if (active) {
            FilterPopupMenu.closeFor(context);
            disconnect();
            viewPane.reload();
            state = ConnectionState.UNINITIALIZED;
        } else {
            state = ConnectionState.CONNECTED;
        }
    }

    /**
     * Clears the modified flag, swaps in empty caches, resets every view, empties the text dialog
     * if one exists and clears the status bar, leaving the state DISCONNECTED_AND_WAITING.
     */
    public void disconnect() {
        state = ConnectionState.DISCONNECTED_AND_WAITING;

        context.setModified(false);

        resetCaches();

        for (CpuViewBase view : views) {
            view.reset();
        }

        TextDialog dialog = context.getTextDialog();
        if (dialog != null) {
            dialog.setText("");
        }

        context.getStatusBar().clear();
    }

    /**
     * Builds fresh, empty instances of every data holder, including the name cache and the marker
     * list, instead of clearing the old ones.
     */
    private void resetCaches() {
        mainCache = new ClassMap<>();
        secondCache = new ClassMap<>();
        thirdCache = new ClassMap<>();
        dataSource = new HeapObjectTable();

        nameCache = new ClassMap<>();

        primaryBuffer = new ProfilingTreeNode();
        secondaryBuffer = new ProfilingTreeNode();
        pendingItems = new ArrayList<>();
    }

    /**
     * Runs on the EDT: first each AutoUpdatable node that reports it needs a refresh is refreshed,
     * then the whole pane is reloaded and repainted only when no help-aware top frame took the
     * refresh.
     */
    public void refreshViews() {
        SwingLafUtils.runOnEdt(() -> {
            viewPane.visitNodes(vt -> {
                if (vt instanceof AutoUpdatable) {
                    AutoUpdatable updatable = (AutoUpdatable) vt;
                    if (updatable.isRefreshNeeded()) {
                        updatable.refresh();
                    }
                }
            });

            if (!refreshTopFrame()) {
                    viewPane.reload();
                    viewPane.repaint();
            }
        });
    }

    /**
     * Returns true only when the fallback frame is a HelpProvider whose main component is a
     * HelpAwareWindow, in which case that window's active panel is refreshed instead.
     */
    private boolean refreshTopFrame() {
        Frame activeWindow = CascadingFrame.findFallbackFrame();
        if (activeWindow instanceof BaseWindow.HelpProvider) {
            BaseWindow.HelpProvider helpProvider = (BaseWindow.HelpProvider) activeWindow;
            if (helpProvider.getMainComponent() instanceof HelpAwareWindow) {
                HelpAwareWindow topFrame = (HelpAwareWindow) helpProvider.getMainComponent();
                topFrame.getActivePanel().refresh();
                return true;
            }
        }
        return false;
    }

    public void resumeViews() {
        for (CpuViewBase view : views) {
            view.resume();
        }
    }

    /**
     * Views are told about the waiting connection only for live sessions; with a snapshot open
     * only the state changes and the pane repaints.
     */
    public void onConnected() {
        state = ConnectionState.CONNECTED_AND_WAITING;
        if (!context.getController().isSnapshotOpen()) {
            notifyConnectedWaiting();
        }
        viewPane.repaint();
    }

    /**
     * Views get onConnecting first, then setActive(true) is handed to the EDT and the cursor is
     * reset before every view gets onConnectionDone.
     */
    public void onConnecting() {
        for (CpuViewBase view : views) {
            view.onConnecting();
        }
        SwingLafUtils.runOnEdt(() -> setActive(true));
        context.setViewCursor(Cursor.getDefaultCursor());
        for (CpuViewBase view : views) {
            view.onConnectionDone();
        }
    }

    /**
     * On the EDT, marks the session inactive, which sets CONNECTED, then calls onActivated on
     * every view.
     */
    public void disconnectAsync() {
        SwingLafUtils.runOnEdt(() -> {
            setActive(false);
            for (CpuViewBase view : views) {
                view.onActivated();
            }
        });
    }

    private void notifyConnectedWaiting() {
        for (CpuViewBase view : views) {
            view.onConnectedWaiting();
        }
    }

    /**
     * Restores the cursor and refreshes actions and title before the views get onConnectionDone,
     * so they see the final DISCONNECTED state.
     */
    public void onDisconnected() {
        state = ConnectionState.DISCONNECTED;
        context.setViewCursor(Cursor.getDefaultCursor());
        context.updateActions();
        context.updateTitle();
        for (CpuViewBase view : views) {
            view.onConnectionDone();
        }
    }

    public void onDetached() {
        state = ConnectionState.DETACHED;
        for (CpuViewBase view : views) {
            view.onDetached();
        }
    }

    /**
     * Replaces the class lookups, object table and both trees with the given ones; the name cache
     * and markers are kept.
     */
    public void attach(ClassLookup<ClassData> dataBase,
                       ClassLookup<ClassData> dataByName,
                       ClassLookup<ClassData> dataByLoader,
                       HeapObjectTable objectDatabase,
                       ProfilingTreeNode buffer,
                       ProfilingTreeNode arrayBuffer) {
        mainCache = dataBase;
        secondCache = dataByName;
        thirdCache = dataByLoader;
        dataSource = objectDatabase;
        // Each referenced class name is registered with the application so it is known outside
        // this session.
        for (ClassEntry ref : objectDatabase.getReferences().values()) {
            FrontendApplication.getInstance().addKnownClass(ref.getName());
        }
        primaryBuffer = buffer;
        secondaryBuffer = arrayBuffer;
        // Only a session still marked active is switched to inactive, and that switch runs on the
        // EDT.
        if (active) {
            SwingLafUtils.runOnEdt(() -> {
                setActive(false);
            });
        }
    }

    /**
     * Dispatches on the concrete data type registered in registerListeners; any other type is
     * ignored.
     */
    @Override
    public void profilingDataAvailable(ProfilingEvent profilingEvent) {
        ProfilingData profilingData = profilingEvent.getData();
        if (profilingData instanceof SnapshotData) {
            onSessionStarted((SnapshotData) profilingData);
        } else if (profilingData instanceof DeadThreadData) {
            handleStatusEvent((DeadThreadData) profilingData);
        } else if (profilingData instanceof ProfilingData2) {
            handleSampleEvent((ProfilingData2) profilingData);
        } else if (profilingData instanceof ProbeSettings) {
            onSaveSnapshot((ProbeSettings) profilingData);
        }
    }

    /**
     * Shows the panel as the current section; the cast requires the panel to also be a ViewHolder.
     */
    public void addListener(TitledPanel<SessionFrame> panel) {
        viewPane.showSection((ViewHolder) panel);
    }

    /**
     * Matches the exact runtime class, so subclasses never match, and returns the first match in
     * creation order; for ProbeManager.class that is the DATABASES instance.
     */
    public <C extends SectionPanel<SessionFrame>> C findView(Class<C> aClass) {
        for (CpuViewBase view : views) {
            if (view.getClass() == aClass) {
                return aClass.cast(view);
            }
        }
        return null;
    }

    /**
     * Collects every exact-class match, e.g. both ProbeManager instances, as an empty list when
     * none match.
     */
    public <C extends SectionPanel<SessionFrame>> Collection<C> findViews(final Class<C> aClass) {
        List<C> result = Lists.newArrayList();
        for (CpuViewBase view : views) {
            if (view.getClass() == aClass) {
                result.add(aClass.cast(view));
            }
        }
        return result;
    }

    /**
     * Stores the session config XML and session id, then lets every view write its own part, and
     * finally appends all markers.
     */
    @Override
    public void writeState(DataSet data) {
        SessionConfig sessionConfig = context.getSessionConf();
        data.setSessionConfig(sessionConfig.getConfigXml());
        data.setSessionId(context.getController().getSessionId());
        for (CpuViewBase view : views) {
            view.writeState(data);
        }
        data.getMarkers().addAll(pendingItems);
    }

    @Override
    public void restoreState(DataSet data, LoadConnection connection) {
        SessionConfig sessionConfig = context.getSessionConf();
        // A full config carries XML that is parsed and filtered by session id; if parsing fails or
        // no element matches, the current config stays unchanged.
        if (data.isFullConfig()) {
            String sessionConfigXml = data.getSessionConfig();
            int sessionId = data.getSessionId();
            Element sessionConfigElement = parseSessionElement(sessionConfigXml, sessionId);
            if (sessionConfigElement != null) {
                sessionConfig.readElement(sessionConfigElement);
            }
        } else {
            // Without a full config, the stored string is used only as the session name, and
            // markers are restored only in this branch.
            String sessionName = data.getSessionConfig();
            sessionConfig.setName(sessionName);
            pendingItems.addAll(data.getMarkers());
        }
        // The views are restored later on the EDT, after the config above has been applied.
        SwingLafUtils.runOnEdt(() -> restoreViews(data, connection));
    }

    private void restoreViews(DataSet data, LoadConnection connection) {
        // The frame's view state is restored before the views, so each view restores against it;
        // export mode then applies the session config to the exporter.
        context.getViewState().restore(data.getViewState());
        for (CpuViewBase view : views) {
            view.restoreState(data, connection);
        }

        if (FrontendApplication.getInstance().isExportMode()) {
            SessionConfig sessionConf = context.getSessionConf();
            FrontendExportApplication.configure(sessionConf);
        }
    }

    /**
     * Returns null for null or empty XML and for any parse error, which is printed; otherwise it
     * returns the session element whose id equals sessionId as text, as ProfilerConfig finds it.
     */
    private Element parseSessionElement(String sessionConfigXml, int sessionId) {
        if (sessionConfigXml == null || sessionConfigXml.length() == 0) {
            return null;
        }
        StringReader reader = new StringReader(sessionConfigXml);
        Document document;
        try {
            SAXBuilder builder = new SAXBuilder();
            // the XML comes from snapshot files, so no external entities or DTDs are loaded
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = builder.build(reader);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Element rootElement = document.getRootElement();
        return ProfilerConfig.findSessionElement(rootElement, String.valueOf(sessionId));
    }

    public void onShutdown() {
        for (CpuViewBase view : views) {
            view.shutdown();
        }
    }

    private void createViews() {
        panelModel = new ProbeNames();
        // The creation order is the section order in the pane and the order every fan-out loop,
        // findView and findViewFor use. ProbeManager appears twice, with different categories.
        views = Arrays.asList(new TelemetriesView(context),
                new MemoryView(context),
                new HeapWalkerView(context),
                new CpuView(context),
                new ThreadsView(context),
                new MonitorsView(context),
                new ProbeManager(context, ConfigCategory.DATABASES),
                new ProbeManager(context, ConfigCategory.PROBES),
                new MBeanView(context));
        viewPane = new ViewPane(190, sectionsIcon);
        viewPane.setSections(views);
    }

    private void layoutComponents() {
        // Two rows: a horizontal gap spanning all columns, then the pane, a vertical gap and the
        // content panel, which takes the remaining space.
        setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));
        add(SwingLafUtils.borderGap(), "spanx, growx");
        add(viewPane, "growy");
        add(SwingLafUtils.verticalBorderGap(), "growy");
        add(viewPane.getContentPanel(), "grow");

        // Sets the navigation actions once at startup; registerListeners keeps them current
        // afterwards.
        updateExportState();
    }

    /**
     * Session start and probe settings events use plain registration, while status and sample
     * events, which carry markers, are registered with priority -10.
     */
    private void registerListeners() {
        ProfilingController controller = context.getController();
        controller.addCommandListener(SnapshotData.class, this);
        controller.addPrioritizedCommandListener(DeadThreadData.class, this, -10);
        controller.addPrioritizedCommandListener(ProfilingData2.class, this, -10);
        controller.addCommandListener(ProbeSettings.class, this);

        // Each change of the pane re-evaluates back and forward navigation.
        viewPane.addChangeListener((ChangeListener) e -> updateExportState());
    }

    protected void updateExportState() {
        // Back is enabled only when the pane has a previous entry, forward only when it has a next
        // one.
        context.getNavigationActions().setEnabled(viewPane.getPreviousEntry() != null, viewPane.getNextEntry() != null);
    }

    /**
     * Reconnects are ignored. Otherwise, on the EDT and only if the controller has no current
     * session yet, views are told the connection is waiting, recording and trigger controls are
     * reset, and startSession is deferred until the controller is ready.
     */
    private void onSessionStarted(SnapshotData snapshotData) {
        ProfilingController controller = context.getController();
        if (!snapshotData.isReconnect()) {
            SwingLafUtils.runOnEdt(() -> {
                if (controller.getCurrentSession() == null) {
                    notifyConnectedWaiting();

                    context.getRecordingControls().reset();
                    context.getTriggerControls().reset();
                    controller.runWhenReady(() -> startSession(snapshotData));
                }
            });
        }
    }

    /**
     * Returns the first view, in creation order, that contains the target, or null.
     */
    public SectionPanel<SessionFrame> findViewFor(ViewTarget source) {
        for (CpuViewBase view : views) {
            if (view.contains(source)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Asks each view in creation order for a panel matching the target and returns the first
     * non-null answer.
     */
    public ExportableView<SessionFrame> findPanelFor(ViewTarget source) {
        for (CpuViewBase view : views) {
            ExportableView<SessionFrame> exportableView = view.findPanel(source);
            if (exportableView != null) {
                return exportableView;
            }
        }
        return null;
    }

    /**
     * Builds an export name to option list map over all sections of all views; sections that are
     * not exportable are skipped, and a later panel with the same export name overwrites an
     * earlier one.
     */
    public void collectPanelData(Map<String, List<CliOption>> result) {
        for (CpuViewBase view : views) {
            for (AutoUpdatable sectionPanel : view.getSections()) {
                ExportableView<SessionFrame> exportableView = ExportableView.asExportView(sectionPanel);
                if (exportableView == null) {
                    continue;
                }
                collectEntry(exportableView, view.getCommonOptions(), result);
            }
        }
    }

    /**
     * The view's common options come first and the panel's own options follow, e.g. common [a] and
     * panel [b, c] give [a, b, c]; either may be null, and a panel without an export name is left
     * out.
     */
    private void collectEntry(ExportableView<SessionFrame> view,
                                     List<CliOption> viewOptions,
                                     Map<String, List<CliOption>> result) {
        String viewName = view.getExportName();
        if (viewName == null) {
            return;
        }

        ArrayList<CliOption> options = new ArrayList<>();
        if (viewOptions != null) {
            options.addAll(viewOptions);
        }
        List<CliOption> exportEntry = view.getExportOptions();
        if (exportEntry != null) {
            options.addAll(exportEntry);
        }
        result.put(viewName, options);
    }

    /**
     * In export mode the exporter runs on a new thread; otherwise the EDT resets controller data,
     * refreshes views and starts recordings only when the snapshot data carries any.
     */
    private synchronized void startSession(SnapshotData snapshotData) {
        if (FrontendApplication.getInstance().isExportMode()) {
            new Thread(FrontendExportApplication::run).start();
        } else {
            SwingLafUtils.runOnEdt(() -> {
                context.getController().resetData();
                refreshViews();
                if (snapshotData.hasRecordings()) {
                    context.getController().startRecordings(null, snapshotData.getRecordingTypes(), snapshotData.getRecordingOptions(), true);
                }
            });
        }
    }

    private void onSaveSnapshot(ProbeSettings ev) {
    	// Updates the status panel and anchors the clock for getCurrentTime before any snapshot
    	// request is handled.
    	this.context.getStatusPanel().update(ev.getSessionInfo(),false );
        timeOffset = (int)(ev.getStartTime() / 10000L);
        startTime = System.currentTimeMillis() / 10;

        // A requested snapshot goes to a new temp file in the agent temp dir and is saved on the
        // EDT; a failure to create the file is printed and nothing is saved.
        if (ev.isSnapshotRequested()) {
            try {
                File tempFile = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
                SwingLafUtils.runOnEdt(() -> context.getController().saveSnapshotAs(tempFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSampleEvent(ProfilingData2 samples) {
        addItems(samples.getMarkers());
    }

    private void handleStatusEvent(DeadThreadData status) {
        addItems(status.getMarkers());
    }

    /**
     * Empty arrays neither change the list nor fire an event; otherwise all markers are appended
     * and one change is fired with no single item and this view as the source.
     */
    private void addItems(SessionMarker[] items) {
        if (items.length > 0) {
            pendingItems.addAll(Arrays.asList(items));
            context.fireMarkersChanged(null, this);
        }
    }

    /**
     * Returns the cached text when present. Otherwise it resolves the method and renders the
     * frame, caching only successful renders, so the unknown method and unknown class placeholders
     * are recomputed on every call.
     */
    public String describeMethod(long methodId, AggregationLevel level) {
        String value = nameCache.get(methodId);
        if (value == null) {
            MethodInfo2 method = getMethodById(methodId);
            if (method == null) {
                value = "<unknown method>";
            } else {
                ClassData classData = method.getClassData();
                if (classData == null) {
                    value = "<unknown class>";
                } else {
                    StringBuilder buffer = new StringBuilder();
                    StackFrameRenderer.renderFrame(buffer, classData, method, 0, level, true, true, this);
                    value = buffer.toString();
                    nameCache.put(methodId, value);
                }
            }
        }
        return value;
    }

    @Override
    public List<Object> findAll(String varId) {
        return context.getController().findAll(varId);
    }

    /**
     * The parameter named context shadows the field, hence this.context; the resolution context
     * argument is not passed on to the controller.
     */
    @Override
    public String resolveName(String expression, ResolutionContext context) {
        return this.context.getController().resolveName(expression);
    }

    @Override
    public FilterLevel getSummary() {
        return context.getController().getFilterLevel();
    }
}
