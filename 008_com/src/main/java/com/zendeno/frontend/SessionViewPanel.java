/*
 * Holds the profiling data of one session and shows it through a vertical list of view entries
 * that switches a card panel between seven views. initialize builds the views, lays them out and
 * then registers this panel for load, thread-description, telemetry and refresh messages, which
 * onEvent routes to private handlers that store bookmarks, thread records or clock data. Session
 * lifecycle callbacks for start, stop, load, done and close fan out to every view, and setActive
 * toggles the toolbar, menu and stop button while resetting the stored data. The data maps and
 * bookmark list are replaced wholesale by reset or onLoad, and the bookmark methods synchronize on
 * this panel.
 */
package com.zendeno.frontend;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.model.FilterSettings;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.StatisticsSource;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ObjectAnnotation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.message.MessageListener;
import com.zendeno.core.heap.ReferenceList;
import com.zendeno.core.comm.response.LoadResult;
import com.zendeno.core.comm.response.ObjectTrackingData;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.ResponseCache;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.actions.MemoryViewAction;
import com.zendeno.frontend.actions.HeapWalkerViewAction;
import com.zendeno.frontend.actions.CpuViewAction;
import com.zendeno.frontend.actions.ThreadViewAction;
import com.zendeno.frontend.actions.MonitorViewAction;
import com.zendeno.frontend.actions.TelemetryViewAction;
import com.zendeno.frontend.actions.ProbesViewAction;
import com.zendeno.frontend.actions.ViewSwitchAction;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.views.ProbesView;
import com.zendeno.frontend.views.filter.FilterManager;
import com.zendeno.frontend.window.common.BaseView;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.export.SearchDialog;
import com.zendeno.frontend.window.common.TableContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.window.common.MethodFormatter;
import com.zendeno.frontend.E.A.treeview.ExpansionState;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.CommonIcons;
import com.sylanex.framework.widgets.OverlayPane;
import com.zendeno.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SessionViewPanel extends JPanel implements ListSelectionListener, MessageListener, StatisticsSource, ResponseCache {
    public static final Icon expectingIcon = GuiHelper.loadIcon("expecting_view_data_16.png");
    public static final Icon detachedIcon = GuiHelper.loadIcon("detached_16.png");
    private static final Icon sectionsIcon = GuiHelper.loadIcon("sections.png");

    private static final Dimension listSize = new Dimension(130, 100);
    private static final Dimension cellSize = new Dimension(100, 70);

    /**
     * Shared read-only result that getItemsInRange returns when no bookmark matches, so an empty
     * range allocates nothing; callers must not add to it.
     */
    private static final List<Bookmark> emptyList = Collections.unmodifiableList(new ArrayList<Bookmark>());

    private MainWindow window;
    private LongKeyedMap<CallNodeData> classTree;
    private java.util.Map<Long,CallNodeData> classesById;
    private java.util.Map<Long,CallNodeData> methodsById;
    private ObjectTrackingData dataSource;
    /**
     * Formatted method names keyed by id, filled by getMethodName; clearData replaces this map,
     * but onLoad leaves it in place.
     */
    private Map<Long,String> labelCache;
    private ReferenceList leftSet, rightSet;

    /**
     * Thread records from thread-description responses, keyed by thread id; a later record with
     * the same id replaces the earlier one.
     */
    private Map<Long, ThreadRecord> threadsById;
    /**
     * Bookmarks in arrival order. This stays null until the first reset runs clearData, so
     * addItem, removeItem and getSortedItems need an activation first, while getItemsInRange
     * tolerates null.
     */
    private List<Bookmark> items;

    private ExpansionState viewState;

    /**
     * Views in the same order as the list entries built in createViews; index 0 is the view shown
     * first.
     */
    private AbstractView[] views;
    private AbstractView currentView;
    private ViewSwitchAction defaultEntry;
    private CardLayout cardLayout;
    private JPanel cardPanel;

    private JList viewList;
    private JScrollPane listScroll;

    /**
     * Starts true, so onLoad queues a deactivation when the first snapshot arrives.
     */
    private boolean active = true;
    /**
     * timeOffset and startTime are set together by onClockSync and combined by getCurrentTime.
     */
    private int timeOffset;
    private long startTime;

    public SessionViewPanel(MainWindow window) {
        this.window = window;
    }

    /**
     * The order matters: layoutComponents adds the views and list that createViews built.
     * Registering listeners last means the initial showView selection in layoutComponents does not
     * fire valueChanged.
     */
    public void initialize() {
        createViews();
        layoutComponents();
        registerListeners();
    }

    public void valueChanged(ListSelectionEvent ev) {
        // Fires the selected list entry's action as if it were clicked, with the list as the event
        // source; the action decides what happens next.
        Action source = (Action)viewList.getSelectedValue();
        source.actionPerformed(new ActionEvent(viewList, 0, null));
    }

    /**
     * While the list has focus the view id is used; otherwise the display name is used, falling
     * back to the id when the view has none.
     */
    public String getTitle() {
        if (viewList.hasFocus())
            return currentView.getViewId();

        String displayName = currentView.getDisplayName();
        if (displayName == null)
            return currentView.getViewId();
        else
            return displayName;
    }

    public LongKeyedMap<CallNodeData> getClassTree() {
        return classTree;
    }

    public Map<Long,CallNodeData> getClassesById() {
        return classesById;
    }

    public Map<Long,CallNodeData> getMethodsById() {
        return methodsById;
    }

    /**
     * The three object accessors return null when no tracking data is set and otherwise delegate
     * to it.
     */
    public Map<Long,ClassInfo> getObjects() {
        return dataSource == null ? null : dataSource.getObjects();
    }

    public Map<Long,ObjectAnnotation> getAnnotations() {
        return dataSource == null ? null : dataSource.getAnnotations();
    }

    public Map<Long,ClassInfo> getActiveObjects() {
        return dataSource == null ? null : dataSource.getActiveObjects();
    }

    public ReferenceList getLeftSet() {
        return leftSet;
    }

    public ReferenceList getRightSet() {
        return rightSet;
    }

    public Map<Long,ThreadRecord> getThreadsById() {
        return threadsById;
    }

    public ExpansionState getViewState() {
        return viewState;
    }

    /**
     * Linear scan that keeps bookmarks whose timestamp lies within start..end inclusive, in stored
     * order; for example, timestamps 5, 10 and 20 with range 8..15 give [10]. A result list is
     * allocated only on the first match.
     */
    public synchronized List<Bookmark> getItemsInRange(long start, long end) {
        ArrayList<Bookmark> result = null;

        if (items != null) {
            for (Bookmark item : items) {
                int sortIndex = item.getTimestamp();
                if (sortIndex >= start && sortIndex <= end) {
                    if (result == null)
                        result = new ArrayList<Bookmark>();
                    result.add(item);
                }
            }
        }

        return result == null ? emptyList : result;
    }

    /**
     * Both item mutators hold this panel's lock and then notify the window with the changed
     * bookmark and the view that caused the change.
     */
    public synchronized void addItem(Bookmark item, JComponent sourceView) {
        items.add(item);
        window.refreshItem(item, sourceView);
    }

    public synchronized void removeItem(Bookmark item, JComponent sourceView) {
        items.remove(item);
        window.refreshItem(item, sourceView);
    }

    /**
     * Sorts a copy by the bookmarks' natural order, so the stored arrival order is kept and
     * callers cannot alter the live list.
     */
    public synchronized ArrayList<Bookmark> getSortedItems() {
        ArrayList<Bookmark> copy = new ArrayList<Bookmark>(items);
        Collections.sort(copy);
        return copy;
    }

    public CallNodeData findClass(Long classId) {
        return classTree.get(classId);
    }

    /**
     * Id 1 maps to ClassInfo.ROOT without a lookup, and a null id yields null. Any other id goes
     * to the object map of the current tracking data.
     */
    public ClassInfo getObjectById(Long objectId) {
        if (objectId == null)
            return null;
        if (objectId.longValue() == 1)
            return ClassInfo.ROOT;
        else
            return getObjects().get(objectId);
    }

    public int getCurrentTime() {
        // Counts 10 ms steps since the last clock sync and adds the synced offset; for example,
        // timeOffset 5 and 30 ms elapsed give 5 + 3 = 8.
        return timeOffset + (int)(System.currentTimeMillis() / 10 - startTime);
    }

    public int getDurationSeconds() {
        long bytesReceived = window.getSession().getBytesReceived();
        return (int)(bytesReceived / 10000);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Activating enables toolbar and menu features, resets filters and data, and reactivates the
     * current view; deactivating only disables the features. The stop button is enabled only while
     * inactive and while no snapshot is loading.
     */
    public void setActive(boolean active) {
        this.active = active;
        window.getToolBar().setFeatureEnabled(active);
        window.getMenuBar().setFeatureEnabled(active);

        boolean snapshotLoaded = window.getSession().isLoadingSnapshot();
        window.getStopButton().setEnabled(!active && !snapshotLoaded);

        if (active) {
            FilterManager.resetFilters(window);
            reset();
            currentView.activate();
        }
    }

    /**
     * Replaces all stored data with empty containers, calls onHide on each view, and blanks the
     * search text when a search dialog exists.
     */
    public void reset() {
        clearData();

        for (AbstractView view : views) {
            view.onHide();
        }

        SearchDialog searchDialog = window.getSearchDialog();
        if (searchDialog != null)
            searchDialog.setSearchText("");
    }

    /**
     * Allocates new containers rather than clearing the old ones, so references handed out earlier
     * by the getters keep their old contents.
     */
    private void clearData() {
        // start empty objects
        classTree = new LongKeyedMap<CallNodeData>();
        classesById = new HashMap<Long, CallNodeData>();
        methodsById = new HashMap<Long, CallNodeData>();
        dataSource = new ObjectTrackingData();
        labelCache = new HashMap<Long, String>();
        leftSet = new ReferenceList();
        rightSet = new ReferenceList();
        threadsById = new HashMap<Long, ThreadRecord>();
        items = new ArrayList<Bookmark>();
    }

    /**
     * Defers to the event thread, where the current view is activated and the list is repainted so
     * entry icons follow view availability.
     */
    public void refreshView() {
        GuiHelper.runOnEventThread(new Runnable() {
            public void run() {
                currentView.activate();
                viewList.repaint();
            }
        });
    }

    public void onThreadPause() {
        for (AbstractView view : views)
            view.onDisable();
    }

    /**
     * Unless a snapshot is loading, each view gets onShow. The list is always repainted, so
     * enabled or grayed icons track view availability.
     */
    public void onTick() {
        if (!window.getSession().isLoadingSnapshot()) {
            pauseViews();
        }

        viewList.repaint();
    }

    /**
     * Views are reset on the calling thread before activation is queued to the event thread.
     */
    public void onStart() {
        for (AbstractView view : views)
            view.onReset();

        GuiHelper.runOnEventThread(new Runnable() {
            public void run() {
                setActive(true);
            }
        });
    }

    /**
     * Deactivation and the views' onRefresh calls both run on the event thread, in that order.
     */
    public void onStop() {
        GuiHelper.runOnEventThread(new Runnable() {
            public void run() {
                setActive(false);
                for (AbstractView view : views)
                    view.onRefresh();
            }
        });
    }

    private void pauseViews() {
        for (AbstractView view : views) {
            view.onShow();
        }
    }

    /**
     * Restores the cursor, hides progress and updates the title before each view gets onPause.
     */
    public void onDone() {
        window.setWindowCursor(Cursor.getDefaultCursor());
        window.hideProgress();
        window.updateTitle();

        for (AbstractView view : views)
            view.onPause();
    }

    public void onClose() {
        for (AbstractView view : views)
            view.onClose();
    }

    /**
     * Installs the loaded structures by reference; labelCache, threadsById and items are left as
     * they were. If the panel is still active, deactivation is queued to the event thread, which
     * enables the stop button unless a snapshot is loading.
     */
    public void onLoad(LongKeyedMap<CallNodeData> classTree, java.util.Map<Long, CallNodeData> classesById,
                       java.util.Map<Long, CallNodeData> methodsById, ObjectTrackingData dataSource, ReferenceList leftSet,
                       ReferenceList rightSet) {
        this.classTree = classTree;
        this.classesById = classesById;
        this.methodsById = methodsById;
        this.dataSource = dataSource;
        this.leftSet = leftSet;
        this.rightSet = rightSet;

        if (active) {
            GuiHelper.runOnEventThread(new Runnable() {
                public void run() {
                    setActive(false);
                }
            });
        }
    }

    /**
     * Dispatches by result type to the handlers registered in registerListeners; any other result
     * type is ignored.
     */
    public void onEvent(Message message) {
        CommResult result = message.getResult();
        if (result instanceof LoadResult)
            onLoadResult((LoadResult)result);
        else if (result instanceof ThreadDescriptionsResponse)
            onThreadDump((ThreadDescriptionsResponse)result);
        else if (result instanceof TelemetryResponse)
            onTreeUpdate((TelemetryResponse)result);
        else if (result instanceof RefreshResult)
            onClockSync((RefreshResult)result);
    }

    /**
     * Finds the list entry whose view class exactly equals the sender's view class, and does
     * nothing if there is none. Otherwise that view is shown and, when it reports itself available
     * for the window, the sender is passed to its onViewSelected.
     */
    public void onViewUpdate(BaseView<MainWindow> sender) {
        Class viewClass = ((AbstractView)sender.getView()).getClass();

        ListModel listModel = viewList.getModel();
        ViewSwitchAction selectAction = null;
        for (int i = 0; i < listModel.getSize(); i++) {
            ViewSwitchAction entry = (ViewSwitchAction) listModel.getElementAt(i);
            if (entry.getViewClass() == viewClass) {
                selectAction = entry;
                break;
            }
        }

        if (selectAction == null)
            return;

        showView(viewClass, selectAction);
        if (((AbstractView)findView(viewClass)).getAvailability().isAvailable(window))
            currentView.onViewSelected(sender);
    }

    /**
     * Matches on the exact runtime class, so a subclass does not match, and the unchecked cast
     * trusts the caller's class argument. Returns null when no view has that class.
     */
    public <C extends TableContext<MainWindow>> C findView(Class<C> viewClass) {
        for (AbstractView view : views) {
            if (view.getClass() == viewClass)
                return (C)view;
        }

        return null;
    }

    /**
     * The card is looked up by class name, which must equal the key used in layoutComponents. The
     * view is activated only when it differs from the current one, so reselecting the same entry
     * does not reactivate it. Focus moves to the list except in no-GUI mode.
     */
    public <C extends AbstractView> void showView(Class<C> viewClass, ViewSwitchAction entry) {
        viewList.setSelectedValue(entry, true);
        cardLayout.show(cardPanel, viewClass.getName());
        AbstractView newView = findView(viewClass);
        if (newView != currentView) {
            currentView = newView;
            currentView.activate();
        }
        if (!FrontendApplication.getInstance().isNoGui())
            viewList.requestFocus();
    }

    /**
     * Fills settings in a fixed order: first session id and elapsed seconds, then the session's
     * selection, then each view's contribution, and finally every stored bookmark appended to the
     * settings' own list.
     */
    public void fillSample(AnalysisSettings settings) {
        FilterSettings filterSettings = window.getFilterSettings();
        settings.setSessionId(filterSettings.getSessionId());
        settings.setElapsedSeconds(window.getSession().getElapsedSeconds());

        window.getSession().fillSelection(settings);

        for (AbstractView view : views)
            view.onSample(settings);

        List<Bookmark> settingsItems = settings.getItems();
        for (Bookmark item : items)
            settingsItems.add(item);
    }

    /**
     * An incremental result only merges the session element of its XML into the filter settings
     * and adds no bookmarks. A full result reloads the filter settings from the whole XML and
     * appends the saved bookmarks. The rest is applied on the event thread.
     */
    public void onSampleResult(final AnalysisSettings settings) {
        FilterSettings filterSettings = window.getFilterSettings();
        if (settings.isIncremental()) {
            Element root = parseElement(settings.getXml(), settings.getXmlVersion());
            if (root != null)
                filterSettings.loadFromElement(root);
        }
        else {
            filterSettings.loadFromXml(settings.getXml());
            items.addAll(settings.getItems());
        }

        GuiHelper.runOnEventThread(new Runnable() {
            public void run() {
                applyResponse(settings);
            }
        });
    }

    /**
     * Sets the status timestamp and the selection, lets each view react to the saved settings,
     * marks the heap walker panel loaded for incremental results, and in no-GUI mode hands the
     * filter settings to the export application.
     */
    private void applyResponse(final AnalysisSettings settings) {
        window.getStatusPanel().setTimestamp(settings.getTimestamp());
        window.getSession().applySelection(settings);

        for (AbstractView view : views)
            view.onSampleSaved(settings);

        if (settings.isIncremental()) {
            HeapWalkerView heapWalkerView = findView(HeapWalkerView.class);
            heapWalkerView.getPanel().setLoaded(true);
        }

        if (FrontendApplication.getInstance().isNoGui())
            FrontendExportApplication.applySession(window.getFilterSettings());
    }

    /**
     * Returns null for absent XML or for any parse failure, printing the stack trace in that case.
     * Otherwise returns the session element that matches the version string, searched from the
     * document root.
     */
    private Element parseElement(String xml, int xmlVersion) {
        if (xml == null) {
            return null;
        }

        StringReader reader = new StringReader(xml);
        Document document;
        try {
            SAXBuilder builder = new SAXBuilder();
            // no external entities from the settings XML
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = builder.build(reader);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Element root = document.getRootElement();
        return ConfigManager.findSessionElement(root, String.valueOf(xmlVersion));
    }

    public void onSessionOpen() {
        for (AbstractView view : views)
            view.onStart();
    }

    /**
     * Must run before layoutComponents, which adds these views to cardPanel and shows the default
     * entry.
     */
    private void createViews() {
        viewState = new ExpansionState();

        // view actions from the main window
        MemoryViewAction memoryAction = window.getMemoryAction();
        HeapWalkerViewAction heapAction = window.getHeapWalkerAction();
        CpuViewAction cpuAction = window.getCpuAction();
        ThreadViewAction threadAction = window.getThreadAction();
        MonitorViewAction monitorAction = window.getMonitorAction();
        TelemetryViewAction telemetryAction = window.getTelemetryAction();
        ProbesViewAction probesAction = window.getProbesAction();

        // create all views
        HeapWalkerView heapWalkerView = new HeapWalkerView(window, heapAction);
        views = new AbstractView[] {
                new MemoryView(window, memoryAction, heapWalkerView.getPanel()),
                heapWalkerView,
                new CpuView(window, cpuAction),
                new ThreadsView(window, threadAction),
                new MonitorsView(window, monitorAction),
                new TelemetryView(window, telemetryAction),
                new ProbesView(window, probesAction)
        };
        // viewEntries must list the actions in the same order as views, since index 0 of each
        // becomes the initial view and list entry.
        Object[] viewEntries = new Object[] { memoryAction, heapAction, cpuAction,
                threadAction, monitorAction, telemetryAction, probesAction };

        currentView = views[0];
        defaultEntry = (ViewSwitchAction)viewEntries[0];

        // create card layout
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setMinimumSize(CommonIcons.MINIMUM_SIZE);

        // create JList
        viewList = new JList(viewEntries);
        viewList.setCellRenderer(new ViewCellRenderer());
        viewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list, its viewport and the scroll pane are non-opaque, so the background panel
        // beneath them in the layered pane shows through.
        viewList.setOpaque(false);

        listScroll = new JScrollPane(viewList);
        listScroll.getViewport().setOpaque(false);
        listScroll.setOpaque(false);
        listScroll.setBorder(null);
        listScroll.setPreferredSize(listSize);
        listScroll.setMinimumSize(listSize);
        listScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Each card is keyed by its view's class name, the key showView uses. The layout has three
     * gapless columns: the header spans the top row, and the list pane, a vertical separator and
     * the growing card panel fill the second row. showView then selects the default entry.
     */
    private void layoutComponents() {
        for (AbstractView view : views)
            cardPanel.add(view, view.getClass().getName());

        setLayout(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[]0[grow]"));
        add(ScreenUtils.createHeader(), "spanx, growx");
        add(createLayeredPane(), "growy");
        add(new JSeparator(JSeparator.VERTICAL), "growy");
        add(cardPanel, "grow");
        showView(currentView.getClass(), defaultEntry);
    }

    /**
     * Thread-description and telemetry handlers are registered with priority 10 through the
     * prioritized call, while load and refresh results use the plain registration.
     */
    private void registerListeners() {
        viewList.getSelectionModel().addListSelectionListener(this);
        final SessionController session = window.getSession();

        session.registerHandler(LoadResult.class, this);
        session.registerPrioritizedHandler(ThreadDescriptionsResponse.class, this, 10);
        session.registerPrioritizedHandler(TelemetryResponse.class, this, 10);
        session.registerHandler(RefreshResult.class, this);
    }

    /**
     * Stacks the background panel on the default layer under the transparent list on the palette
     * layer, with both sized like the list scroll pane.
     */
    private JComponent createLayeredPane() {
        JLayeredPane pane = new OverlayPane();
        pane.setPreferredSize(listSize);
        pane.setMinimumSize(listSize);

        BackgroundPanel sectionsPanel = new BackgroundPanel();
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.setOpaque(false);
        listPanel.add(listScroll, BorderLayout.CENTER);
        pane.add(sectionsPanel, JLayeredPane.DEFAULT_LAYER);
        pane.add(listPanel, JLayeredPane.PALETTE_LAYER);

        return pane;
    }

    /**
     * On failure, the event thread shows a dialog: error codes 0 and -1002 each select their own
     * message, and any other code gets a generic one. The session is then disconnected. On
     * success, views get onShow, the session panel refreshes, and exportSnapshot is queued through
     * the session's connection.
     */
    private void onLoadResult(final LoadResult result) {
        final SessionController session = window.getSession();
        if (result.isFailed()) {
            GuiHelper.runOnEventThread(new Runnable() {
                public void run() {
                    if (result.getErrorCode() == 0)
                        GuiHelper.showMessage(window.getFrame(), "Sorry, this snapshot cannot be opened with this version of ZendeNo.\n" +
                                "Please use ZendeNo 5.1.", JOptionPane.ERROR_MESSAGE);
                    else if (result.getErrorCode() == -1002)
                        GuiHelper.showMessage(window.getFrame(), "Sorry, this snapshot cannot be opened with this version of ZendeNo.\n" +
                                "It has been saved with a more recent version.", JOptionPane.ERROR_MESSAGE);
                    else
                        GuiHelper.showMessage(window.getFrame(), "An error occurred while loading the snapshot file.", JOptionPane.ERROR_MESSAGE);

                    session.disconnect();
                }
            });
        }
        else {
            GuiHelper.runOnEventThread(new Runnable() {
                public void run() {
                    pauseViews();

                    window.getSessionPanel().refreshAll();

                    session.executeOnConnection(new Runnable() {
                        public void run() {
                            exportSnapshot();
                        }
                    });
                }
            });
        }
    }

    /**
     * Case-insensitive exact name match over every tab of every container, with allOptions passed
     * to getTabs. Tabs that are not selection views or have no name are skipped, the first match
     * wins, and null means nothing matched.
     */
    public SelectionView<MainWindow> findViewByName(String viewName, boolean allOptions) {
        String compareName = viewName.toLowerCase();

        for (AbstractView container : views) {
            for (BaseView itemView : container.getTabs(allOptions)) {
                SelectionView<MainWindow> view = SelectionView.asSelectionView(itemView);
                if (view == null)
                    continue;

                String name = view.getName();
                if (name == null)
                    continue;

                if (name.toLowerCase().equals(compareName))
                    return view;
            }
        }

        return null;
    }

    /**
     * Prints every named selection view among all tabs, together with its container's options.
     */
    public void printAllOptions() {
        for (AbstractView container : views) {
            for (BaseView itemView : container.getTabs(true)) {
                SelectionView<MainWindow> view = SelectionView.asSelectionView(itemView);
                if (view == null)
                    continue;

                printOptions(view, container.getOptions());
            }
        }
    }

    /**
     * Container options are listed before the view's own, and the options block is printed only
     * when the combined list is non-empty. An unnamed view prints nothing.
     */
    private void printOptions(SelectionView<MainWindow> view, List<CliOption> additionalOptions) {
        String viewName = view.getName();
        if (viewName == null)
            return;

        System.out.println("* " + viewName);

        List<CliOption> options = new ArrayList<CliOption>();
        if (additionalOptions != null)
            options.addAll(additionalOptions);
        List<CliOption> viewOptions = view.getSelectionOptions();
        if (viewOptions != null)
            options.addAll(viewOptions);

        if (options.size() > 0) {
            System.out.println("  options: ");
            ExportOptionApplication.printOptions(options);
            System.out.println();
        }
    }

    /**
     * In no-GUI mode the export runs on a new thread; otherwise the progress dialog is closed and
     * the view is refreshed on the event thread.
     */
    private synchronized void exportSnapshot() {
        if (FrontendApplication.getInstance().isNoGui()) {
            new Thread() {
                public void run() {
                    FrontendExportApplication.runExport();
                }
            }.start();
        }
        else {
            GuiHelper.runOnEventThread(new Runnable() {
                public void run() {
                    window.getSession().closeProgressDialog();
                    refreshView();
                }
            });
        }
    }

    /**
     * Moves the timeline to the reported time and rebases getCurrentTime: the clock time divided
     * by 10000 becomes the offset, so 50000 gives 5, and startTime records the current time in 10
     * ms units.
     */
    private void onClockSync(RefreshResult result) {
        window.getTimeline().setSelectedTime(result.getTime(), false);
        timeOffset = (int)(result.getClockTime() / 10000);
        startTime = System.currentTimeMillis() / 10;
    }

    private void onTreeUpdate(TelemetryResponse response) {
        addItems(response.getItems());
    }

    /**
     * Bookmarks are added before the thread records are indexed by id.
     */
    private void onThreadDump(ThreadDescriptionsResponse response) {
        addItems(response.getItems());
        for (ThreadRecord rec : response.getThreads())
            threadsById.put(rec.getThreadId(), rec);
    }

    /**
     * An empty array changes nothing and triggers no refresh; otherwise the window is refreshed
     * once, with no specific bookmark and this panel as the source.
     */
    private void addItems(Bookmark[] itemArray) {
        if (itemArray.length > 0) {
            items.addAll(Arrays.asList(itemArray));
            window.refreshItem(null, this);
        }
    }

    /**
     * Draws each entry as an icon with its name below, centered in a fixed-size cell.
     */
    private class ViewCellRenderer extends DefaultListCellRenderer {
        private ViewCellRenderer() {
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setHorizontalAlignment(SwingConstants.CENTER);
            setPreferredSize(cellSize);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focustHasFocus) {
            super.getListCellRendererComponent(list, value, index, selected, focustHasFocus);
            // Only the selected cell paints its background; the others stay transparent over the
            // background panel.
            setOpaque(selected);

            ViewSwitchAction entry = (ViewSwitchAction)value;
            // Assumes every entry's view class has a matching view. The icon is grayed when that
            // view reports itself unavailable for the window.
            AbstractView view = (AbstractView)findView(entry.getViewClass());

            if (view.getAvailability().isAvailable(window))
                setIcon((Icon)entry.getValue("largeIcon"));
            else
                setIcon((Icon)entry.getValue("largeGrayedIcon"));

            setText((String)entry.getValue("Name"));
            return this;
        }
    }

    /**
     * Paints a white background with the sections image at the bottom and never lets the image
     * rise above its first position.
     */
    private class BackgroundPanel extends JPanel {
        private JLabel label;
        private int labelHeight;

        private BackgroundPanel() {
            label = new JLabel(sectionsIcon);
            labelHeight = label.getPreferredSize().height;
            setBackground(Color.WHITE);
            add(label);
        }

        /**
         * The first layout records baseY, and later layouts place the label at the larger of baseY
         * and the current bottom position. For example, height 400 with a 100-pixel label gives
         * baseY 300; at height 350 the label stays at 300 and is clipped, and at 500 it moves to
         * 400.
         */
        public void doLayout() {
            if (baseY == -1)
                baseY = getHeight() - labelHeight;

            int y = Math.max(baseY, getHeight() - labelHeight);
            label.setBounds(0, y, getWidth(), labelHeight);
        }

        private int baseY = -1;
    }

    /**
     * Formatted names are cached per id. The two placeholder strings for a missing object or node
     * are not cached, so those ids are looked up again on every call.
     */
    public String getMethodName(Long methodId, AggregationLevel aggregationLevel) {
        String result = labelCache.get(methodId);
        if (result == null) {
            ClassInfo info = getObjectById(methodId);
            if (info == null)
                result = "<unknown method>";
            else {
                CallNodeData node = info.getNode();
                if (node == null)
                    result = "<unknown class>";
                else {
                    StringBuilder buffer = new StringBuilder();
                    MethodFormatter.appendName(buffer, node, info, 0, aggregationLevel, true, true, this);
                    result = buffer.toString();
                    labelCache.put(methodId, result);
                }
            }
        }

        return result;
    }

}
