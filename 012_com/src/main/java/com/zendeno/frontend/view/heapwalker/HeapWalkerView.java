/*
 * Runs a heap-walking panel that asks a profiling session for object sets and shows them. Each
 * request method sends a message through the session controller and stores the returned id in
 * requestId. responseReceived drops any response with a different id, sends an ObjectSetHandle to
 * processSetResult and sends every other payload to dispatchResult, which updates the cached
 * ObjectSetModel of the current set and forwards the payload to the ViewContainerPanel. The first
 * set after resetState becomes the snapshot set; later sets come from beginSelection and are
 * cached by handle. queueTasks takes a new snapshot and then runs queued filter tasks one at a
 * time before the view card is shown.
 */
package com.zendeno.frontend.view.heapwalker;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.comm.request.Request;
import com.zendeno.core.comm.request.SetRequest;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.AllocationBatch;
import com.zendeno.core.comm.messages.AllocationTree;
import com.zendeno.core.comm.messages.ChronoUpdate;
import com.zendeno.core.comm.messages.ClassUpdate;
import com.zendeno.core.comm.messages.ClockCommand;
import com.zendeno.core.comm.messages.DataUpdate;
import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.core.comm.messages.PingCommand;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.comm.messages.AllocationUpdate;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.PackageHeapStats;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.config.session.SessionConfig;
import com.zendeno.frontend.view.HeapWalkerSection;
import com.zendeno.frontend.aggregation.AggregationContext;
import com.zendeno.frontend.view.aggregation.nodes.AllocationNode;
import com.zendeno.frontend.view.common.builders.MenuBuilder;
import com.zendeno.frontend.view.common.builders.ToolBarBuilder;
import com.zendeno.frontend.tables.LabeledButtonPanel;
import com.zendeno.frontend.tables.TabbedStatsPanel;
import com.zendeno.frontend.view.heapwalker.actions.ClearAction;
import com.zendeno.frontend.view.heapwalker.actions.DumpAction;
import com.zendeno.frontend.view.heapwalker.actions.ExportAction;
import com.zendeno.frontend.view.heapwalker.actions.RefreshAction;
import com.zendeno.frontend.view.heapwalker.actions.ToggleAction;
import com.zendeno.frontend.panel.ObjectScope;
import com.zendeno.frontend.heapview.SnapshotPreparingPanel;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.view.heapwalker.ui.views.AllocationsView;
import com.zendeno.frontend.view.heapwalker.ui.views.HeapView;
import com.zendeno.frontend.view.heapwalker.ui.views.ResetMenuAction;
import com.zendeno.frontend.config.settings.HeapWalkerModel;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.config.settings.ViewSettings;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Switches between a wait card and a view card. It also listens for session responses, so it must
 * be registered as a handler, which buildBody does.
 */
public class HeapWalkerView extends TabbedStatsPanel<ProfilerWindow>     implements ResponseListener {

    /**
     * Fallback title used when no view panel exists or the panel gives no title.
     */
    private static final String HEAPWALKER_VIEW_ID = "zendeno.views.heapwalker";
    private HeapWalkerModel viewModel;
    private UndoHistory undoHistory;

    /**
     * Id of the latest request sent. Each send overwrites it, so only the response to the most
     * recent request is handled; -1 is the value before any request and after resetCursor.
     */
    private int requestId = -1;
    /**
     * True from beginSelection until processSetResult finishes handling the resulting set.
     */
    private boolean loading = false;
    private ObjectSetHandle currentSet;
    /**
     * The set that was current when the last selection began.
     */
    private ObjectSetHandle previousSet;
    /**
     * Selection component shown with the current set. It is stored in each cached model and
     * restored from it when the current set changes.
     */
    private ComponentBase selection;
    /**
     * Models for every set received since the last resetState, keyed by handle. Empty means the
     * next set received is the snapshot itself.
     */
    private Map<ObjectSetHandle, ObjectSetModel> cachedSets = new HashMap<ObjectSetHandle, ObjectSetModel>();
    /**
     * The first set received after a reset, used to tell snapshot views apart from derived sets.
     */
    private ObjectSetHandle snapshotSet;
    /**
     * Returned by getSetState while there is no current set.
     */
    private ObjectSetModel emptyState;
    /**
     * View action to run on the next received set, cleared once a set is shown.
     */
    private HeapView pendingAction;

    private RefreshAction refreshAction;
    private DumpAction dumpAction;
    private ClearAction clearAction;
    private ExportAction exportAction;
    private ToggleAction toggleAction;
    private ButtonModel toggleModel;

    private SnapshotPreparingPanel waitPanel;
    private ViewContainerPanel viewPanel;

    private boolean hasSnapshot;
    private SetBuilder setBuilder;
    private boolean showHidden;
    private boolean deepMode;
    private ViewChangeDialog setComputer;
    /**
     * Tasks still to apply after a snapshot. Null means no queue is active, which changes how
     * responses are scheduled and whether the view card may be shown.
     */
    private LinkedList<Task> queuedTasks;
    /**
     * Progress total for the wait panel, set in startSnapshot.
     */
    private int totalSteps;



    public static final String WAITING_MESSAGE = "Waiting for new object set ...";



    /**
     * Integer division truncates, so 10000000 gives 10000000/1024/1024 = 9 "9 MB", 10000 gives 9
     * "9 kB" and 9999 gives "9999 bytes". The thresholds are decimal while the divisors are 1024.
     */
    public static String formatSize(long bytes) {
        if (bytes >= 10000000) {
            return String.valueOf(bytes/1024/1024) + " MB";
        } else  if (bytes >= 10000) {
            return String.valueOf(bytes/1024) + " kB";
        } else {
            return String.valueOf(bytes) + " bytes";
        }
    }



    public HeapWalkerView(HeapWalkerSection section) {
        super(section);
        // undoHistory is passed to the dump, clear and export actions in createActions, so it has
        // to exist before those actions are built.
        undoHistory = new UndoHistory(this);
        emptyState = new ObjectSetModel();
        initWithName("Heap Walker");
    }


    /**
     * Menu items, refresh and toggle follow the flag directly. When enabling, clear and export
     * take their state from the undo history instead. Dump is enabled only when the current set is
     * not the snapshot set, because dumping the snapshot itself adds nothing.
     */
    public void setViewEnabled(boolean enabled) {
        viewPanel.setMenuItemsEnabled(enabled);
        refreshAction.setEnabled(enabled);
        toggleAction.setEnabled(enabled);

        if (enabled) {
            undoHistory.updateButtons();
            dumpAction.setEnabled(currentSet != snapshotSet);
        } else {
            clearAction.setEnabled(false);
            exportAction.setEnabled(false);
            dumpAction.setEnabled(false);
        }
    }



    public ObjectSetHandle getCurrentSet() {
        return currentSet;
    }



    public ObjectSetHandle getSnapshotSet() {
        return snapshotSet;
    }


    public boolean isShowHidden() {
        return showHidden;
    }



    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }



    public boolean isDeepMode() {
        return deepMode;
    }



    public void setDeepMode(boolean deepMode) {
        this.deepMode = deepMode;
    }


    /**
     * Uses the panel's own title only while the panel is visible. Otherwise, or when the panel
     * returns null, it falls back to the view id.
     */
    @Override
    public String getTitle() {
        String t = null;
        if (viewPanel == null)
            return HEAPWALKER_VIEW_ID;
        if (viewPanel.isVisible())
            t = viewPanel.getTitle();
        if (t == null)
            t = HEAPWALKER_VIEW_ID;
        return t;
    }


    /**
     * The cached model, if any, supplies the selection that produced the set, so the info
     * component matches it. A handle not in the cache keeps the previous selection.
     */
    public void setCurrentSet(ObjectSetHandle handle) {
        currentSet = handle;
        ObjectSetModel model = cachedSets.get(handle);
        if (model != null)
            selection = model.getSource();
        viewPanel.setBusy(false);
    }



    public ObjectSetHandle getPreviousSet() {
        return previousSet;
    }



    public boolean isLoading() {
        return loading;
    }



    public boolean hasSnapshot() {
        return hasSnapshot;
    }



    public void setHasSnapshot(boolean hasSnapshot) {
        this.hasSnapshot = hasSnapshot;
    }



    public int getTotalSteps() {
        return totalSteps;
    }



    public UndoHistory getController() {
        return undoHistory;
    }



    /**
     * Returns null when the window has no session. Callers such as the config listeners check for
     * that.
     */
    public ViewSettings getViewState() {
        SessionConfig session = getWindow().getSession();
        return session != null ? session.getViewSettings() : null;
    }



    /**
     * Reacts only when the saved configuration is the one the current session's view settings
     * refer to. Other names are ignored.
     */
    public synchronized void onConfigSaved(NamedEvent e) {
        ViewSettings viewState = getViewState();
        if (viewState != null && e.getName().equals(viewState.getName())) {
            viewPanel.loadCurrentView();
        }
    }



    /**
     * Syncs the toggle before applying the settings, so the shared menu and toolbar toggle already
     * shows the loaded state when the panel reloads its view.
     */
    public synchronized void onConfigLoaded(NamedEvent e) {
        ViewSettings viewState = getViewState();
        if (viewState != null && e.getName().equals(viewState.getName())) {
            syncToggle();
            viewPanel.applySettings(e);
            viewPanel.loadCurrentView();
        }
    }


    /**
     * While the wait or empty card is showing, the view model is detached.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (!getCurrentCard().equals(VIEW_CARD)) {
            setViewModel(null);
        }
    }


    public void setViewAction(Action action) {
        setAction(action);
    }


    public void applyViewModel() {
        setViewModel(viewModel);
    }



    /**
     * Each send overwrites requestId, so a response to an older request is dropped here before any
     * work is done. Without an active task queue the handling runs on the Swing event thread. With
     * one, it runs on a new thread, and each non-set response then advances the queue through
     * runNextTask.
     */
    public synchronized void responseReceived(ResponseEvent event) {
        final MessagePayload payload = event.getResponse();
        if (payload.getRequestId() != requestId)
            return;
        clearWaitCursor();
        Runnable task = new Runnable() {
            public void run() {
                if (payload instanceof ObjectSetHandle) {
                    processSetResult(payload);
                } else {
                    dispatchResult(payload);
                    if (queuedTasks != null)
                        runNextTask();
                }
            }
        };
        if (queuedTasks == null) {
            SwingUtilities.invokeLater(task);
        } else {
            new Thread(task).start();
        }
    }



    /**
     * The first set after a reset (empty cache) is the snapshot. A JVM error, or zero objects in
     * snapshot mode, shows the empty card and drops any queued tasks. Otherwise the set is
     * recorded as the snapshot and the export item is run with the snapshot command. Later sets
     * use the pending action, optionally confirmed through a dialog. If no view is chosen, the new
     * set is not cached and the previous selection is restored.
     */
    public synchronized void processSetResult(MessagePayload payload) {
        ObjectSetHandle handle = (ObjectSetHandle) payload;
        HeapView proposal = null;
        String defaultName = HeapView.DEFAULT_COMMAND;
        // Refresh stays disabled in snapshot mode, where a new snapshot cannot be taken.
        if (cachedSets.size() == 0) {
            boolean jvmError = handle.hasJvmError();
            if (jvmError) {
                FrontendUtil.showMessage(getOwnerComponent(), "The heap snapshot could not be taken due to a JVM error.\nPlease try again at a later time.", JOptionPane.ERROR_MESSAGE);
            }
            refreshAction.setEnabled(!getAppContext().isSnapshotMode());
            if (jvmError || (handle.getObjectCount() == 0 && getAppContext().isSnapshotMode())) {
                showEmptyCard();
                queuedTasks = null;
                loading = false;
                return;
            }
            snapshotSet = handle;
            hasSnapshot = true;
            proposal = viewPanel.getExportItem();
            defaultName = HeapView.SNAPSHOT_COMMAND;
        }
        // Reached for every derived set, or for the snapshot when the export item is null.
        if (proposal == null) {
            // In native snapshot mode, a pending allocations or reset action is replaced by the
            // search item.
            if (getWindow().getMenuBarHolder().isNativeSnapshot() &&
                (pendingAction instanceof AllocationsView || pendingAction instanceof ResetMenuAction)) {
                pendingAction = viewPanel.getSearchItem();
            }
            // The chooser dialog is shown only when the session enables it and no task queue is
            // running. Queued tasks must not wait for user input.
            if (supportsSelection() && queuedTasks == null) {
                if (setComputer == null)
                    setComputer = new ViewChangeDialog(viewPanel);
                setComputer.selectView(pendingAction);
                setComputer.showObjectSetCreated(describeSet(handle));
                setComputer.open(true);
                proposal = setComputer.getSelectedView();
                // The dialog's suppress option turns the dialog off in the session settings for
                // later sets.
                if (setComputer.isSuppressed()) {
                    disableHeapDump();
                }
            } else {
                proposal = pendingAction != null ? pendingAction : viewPanel.getExportItem();
            }
        }
        // The order matters. The model is cached and currentSet assigned before
        // refreshSelectionInfo, which returns early on a null current set. The view action runs
        // before the handle is passed to the undo history.
        if (proposal != null) {
            cachedSets.put(handle, new ObjectSetModel(handle, selection, this));
            currentSet = handle;
            refreshSelectionInfo();
            viewPanel.getTreeView().setInfoComponent(selection);
            proposal.actionPerformed(new ActionEvent(this, 0, defaultName));
            undoHistory.setPendingHandle(currentSet);
            pendingAction = null;
        } else if (currentSet != null) {
            ObjectSetModel model = cachedSets.get(currentSet);
            if (model != null) {
                selection = model.getSource();
            }
        }
        // Cleared on every path that gets here. The early return above leaves the tree's loading
        // flag as it was.
        viewPanel.getTreeView().setLoading(false);
        loading = false;
    }


    /**
     * Compares by reference, since the snapshot is the same handle object that processSetResult
     * stored.
     */
    public boolean isCurrentSetSnapshot() {
        return currentSet == snapshotSet;
    }


    public void updateSnapshotState() {
        viewPanel.getFooterBar().setSnapshotMode(currentSet == snapshotSet);
    }


    /**
     * All request methods below share one rule: the returned id replaces requestId, so any earlier
     * outstanding response is ignored.
     */
    public synchronized void requestSetSize(ObjectSetHandle handle) {
        requestId = getAppContext().sendSnapshotRequest(handle);
    }


    public synchronized void requestSubset(ObjectSetHandle set, int filterId, boolean b, CallTreeNode node, List<CallTreeNode.NodeData> items) {
        requestId = getAppContext().sendFilteredRequest(set, filterId, b, node, items);
    }

    public synchronized void requestSamples(ObjectSetHandle set, int maxSamples, boolean longObjects) {
        requestId = getAppContext().sendSampleRequest(set, maxSamples, longObjects);
    }


    public synchronized void requestChildren(ObjectSetHandle set) {
        requestId = getAppContext().sendAgentRequest(set);
    }


    public synchronized void requestRetainers(ObjectSetHandle set, boolean b) {
        requestId = getAppContext().sendFlagRequest(set, b);
    }


    public synchronized void requestReferrers(ObjectSetHandle set) {
        requestId = getAppContext().sendIdRequest(set);
    }


    public synchronized void requestObjectById(long id) {
        requestId = getAppContext().sendObjectIdRequest(id);
    }


    public synchronized void requestFilter(ClassInfo classInfo) {
        requestId = getAppContext().sendClassRequest(classInfo);
    }


    /**
     * The page size always comes from the session's view settings.
     */
    public synchronized void requestInstances(ObjectSetHandle set, boolean b, int x) {
        requestId = getAppContext().sendRangeRequest(set, b, x, getViewState().getPageSize());
    }

    public synchronized void requestObjectsAt(Long handle, int pageSize, boolean b, boolean b2) {
        requestId = getAppContext().sendValueRequest(handle, pageSize, b, b2, getViewState().getPageSize());
    }

    /**
     * The wait cursor is cleared when the matching response arrives in responseReceived.
     */
    public synchronized void requestSortedPage(int index) {
        showWaitCursor();
        requestId = getAppContext().sendSortedPageRequest(index);
    }

    /**
     * Moves the current set's model to the given page. With no current set this updates the shared
     * empty model.
     */
    public synchronized void applyPage(int page) {
        getSetState().setPosition(page);
    }

    /**
     * Returns the model of the current object set, or an empty model if there is no current set.
     */
    public ObjectSetModel getSetState() {
        if (currentSet == null)
            return emptyState;
        return cachedSets.get(currentSet);
    }

    /**
     * Resetting requestId makes responses to requests still in flight fail the id check in
     * responseReceived.
     */
    public void resetCursor() {
        super.resetCursor();
        viewPanel.stopCollecting();
        requestId = -1;
    }

    protected boolean isEmptyCardShown() {
        return getWindow().getMenuBarHolder().isSnapshotMode();
    }


    /**
     * Disables dump and toggle, syncs the toggle with the session, then drops all sets and
     * selections before showing the empty card.
     */
    @Override
    public void removeView() {
        super.removeView();
        dumpAction.setEnabled(false);
        toggleAction.setEnabled(false);
        syncToggle();
        resetState();
        showEmptyCard();
    }



    protected void onRefresh() {
        super.onRefresh();
        viewPanel.startCollecting();
    }



    public LegendModel getViewModel() {
        return viewModel;
    }



    public RefreshAction getRefreshAction() {
        return refreshAction;
    }



    public DumpAction getDumpAction() {
        return dumpAction;
    }



    public ExportAction getExportAction() {
        return exportAction;
    }



    public ViewContainerPanel getViewPanel() {
        return viewPanel;
    }



    public ClearAction getClearAction() {
        return clearAction;
    }



    public ToggleAction getToggleAction() {
        return toggleAction;
    }



    /**
     * The model comes from the menu check box built in buildMenu and is shared with the toolbar
     * button.
     */
    public boolean isToggleSelected() {
        return toggleModel.isSelected();
    }



    public void setToggleSelected(boolean b) {
        toggleModel.setSelected(b);
    }



    public ComponentBase getSelection() {
        return selection;
    }


    /**
     * Builds up to three tasks in a fixed order (class filter, table filter, tree filter), adding
     * one only when the context provides it. It then takes a new snapshot. runNextTask consumes
     * the tasks after the snapshot arrives, and the view card stays hidden until the queue is
     * empty.
     */
    public void queueTasks(AggregationContext context) {
        queuedTasks = new LinkedList<Task>();
        if (context.getSelectedObjects() != null) {
            final ClassFilterTask classTask = new ClassFilterTask(context.getAggregationLevel(), context.getSelectedObjects());
            queuedTasks.add(classTask);
        }
        if (context.getTableFilter() != null) {
            ObjectSetTask setTask = new ObjectSetTask(context.getAggregationLevel(), context.getTableFilter(), context.isGroupable());
            queuedTasks.add(setTask);
        }
        if (context.getTreeFilter() != null) {
            ArrayTask arrayTask = new ArrayTask(context.getAggregationLevel(), context.getTreeFilter(), context.isRemove());
            queuedTasks.add(arrayTask);
        }
        ensureSetBuilder();
        setBuilder.setExpandable(context.isExpandable());
        discardCurrentSnapshot();
    }



    /**
     * In snapshot mode a filter snapshot is requested at once. Otherwise the section panel is
     * refreshed and the rest runs later on the event thread.
     */
    public void discardCurrentSnapshot() {
        if (!getAppContext().isSnapshotMode()) {
            ((HeapWalkerSection) getSection()).refreshPanel();
        } else {
            startSnapshot(true);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Choice 1 is "Cancel". Cancelling drops the queue and keeps the current snapshot.
                if (viewPanel.isVisible() && FrontendUtil.askOption2(getOwnerComponent(),
                    "Discard the current snapshot?", new String[]{"OK", "Cancel"},
                    JOptionPane.QUESTION_MESSAGE) == 1) {
                    queuedTasks = null;
                    return;
                }
                // An empty builder after rebuild means nothing was chosen, so no snapshot is
                // requested and the queue is dropped.
                ensureSetBuilder();
                setBuilder.rebuild(true);
                if (setBuilder.isEmpty()) {
                    queuedTasks = null;
                    return;
                }
                // The builder's flags are copied before startSnapshot, because resetState builds
                // the new ObjectScope from these fields.
                showHidden = setBuilder.isShowHidden();
                deepMode = setBuilder.isDeepMode();
                refreshAction.setEnabled(false);
                startSnapshot(false);
            }
        });
    }

    private void ensureSetBuilder() {
        if (setBuilder == null)
            setBuilder = new SetBuilder(getWindow());
    }





    /**
     * The request options come from the set builder only when filterRequest is false. With true,
     * the && short-circuits, the builder is never read and all three flags are false.
     */
    private synchronized void startSnapshot(boolean filterRequest) {
        showCard(WAIT_CARD);
        setAction(null);
        resetState();
        boolean expand = !filterRequest && setBuilder.isDeepMode();
        boolean hidden = !filterRequest && setBuilder.isShowHidden();
        boolean group = !filterRequest && setBuilder.isGrouped();
        SetRequest request = new SetRequest(expand, hidden, group);
        requestId = getAppContext().sendSetRequest(request);
        // A filter request sizes progress from the received count, for example 25000 received
        // gives 25000 / 10000 = 2 steps. Otherwise progress is sized from the main panel's current
        // time.
        if (filterRequest) {
            totalSteps = (int) (getAppContext().getReceivedCount() / 10000);
        } else {
            totalSteps = getFrontend().getCurrentTime();
        }
    }



    /**
     * The classes view always shows the snapshot set, so dump is disabled there.
     */
    public void showClasses(ViewState viewState) {
        setCurrentSet(snapshotSet);
        dumpAction.setEnabled(false);
        viewPanel.showView("classes", true, false, viewState);
    }



    /**
     * Skipped while tasks are queued, so the wait card stays up until runNextTask empties the
     * queue.
     */
    public void showViewCard() {
        if (queuedTasks == null) {
            showCard(VIEW_CARD);
            toggleAction.setEnabled(true);
        }
    }



    public HeapWalkerModel getHeapWalkerModel() {
        return viewModel;
    }



    public void setPendingAction(HeapView action) {
        pendingAction = action;
    }



    /**
     * Stores the selection and the set it started from before the request goes out.
     * processSetResult can then fall back to the previous set's model when no view is chosen for
     * the result.
     */
    public synchronized void beginSelection(Request request, ComponentBase selection) {
        this.selection = selection;
        previousSet = currentSet;
        loading = true;
        viewPanel.getTreeView().setLoading(true);
        requestId = getAppContext().sendSelectionRequest(request);
    }



    /**
     * Returns without change while no set is current.
     */
    public void refreshSelectionInfo() {
        if (currentSet == null)
            return;
        updateInfoText(selection, currentSet);
    }

    /**
     * Fills the info component with a description of the set, the selection step count and the sizes.
     */
    private void updateInfoText(ComponentBase info, ObjectSetHandle handle) {
        info.setDescription(describeSet(handle));
        // Shows at least one step. For example, two steps, a shallow size of 20000 and a deep size
        // of -1 give "2 selection steps, 19 kB shallow size" with no deep-size part, and the
        // deep-size display is hidden.
        int steps = Math.max(1, getViewPanel().getTreeView().getStepCount());
        boolean isAvailable = handle.getDeepSize() > -1;
        String deepSizeText = isAvailable ? ", " + formatSize(handle.getDeepSize()) + " deep size, "
            + formatSize(handle.getExclusiveDeepSize()) + " exclusive deep size" : "";
        info.setSummary(
            String.valueOf(steps)
                + " selection step" + (steps == 1 ? "" : "s") + ", " +
                formatSize(handle.getShallowSize()) + " shallow size" + deepSizeText);
        info.setDeepSizeVisible(isAvailable);
    }


    /**
     * The dump, clear and export actions share undoHistory, which the constructor creates first.
     */
    @Override
    protected void createActions() {
        super.createActions();
        refreshAction = new RefreshAction(this);
        dumpAction = new DumpAction(undoHistory);
        clearAction = new ClearAction(undoHistory);
        exportAction = new ExportAction(undoHistory);
        toggleAction = new ToggleAction(this);
    }


    @Override
    protected void buildMenu(MenuBuilder menuBuilder) {
        super.buildMenu(menuBuilder);
        menuBuilder.addAction(refreshAction, MenuBuilder.ACTIONS_GROUP);
        menuBuilder.addAction(dumpAction, MenuBuilder.ACTIONS_GROUP);
        JMenuItem menuItem = new JCheckBoxMenuItem(toggleAction);
        menuBuilder.addItem(menuItem, MenuBuilder.ACTIONS_GROUP);
        // The check box's model is kept so buildToolBar can give the toolbar toggle the same
        // model. Both controls then show one selection state, which requires buildMenu to run
        // before buildToolBar.
        toggleModel = menuItem.getModel();
    }


    @Override
    protected void buildToolBar(ToolBarBuilder toolBarBuilder) {
        super.buildToolBar(toolBarBuilder);
        toolBarBuilder.addAction(refreshAction, ToolBarBuilder.ACTIONS_GROUP);
        toolBarBuilder.addSeparator(ToolBarBuilder.ACTIONS_GROUP);
        toolBarBuilder.addAction(exportAction, ToolBarBuilder.ACTIONS_GROUP);
        toolBarBuilder.addAction(clearAction, ToolBarBuilder.ACTIONS_GROUP);
        toolBarBuilder.addSeparator(ToolBarBuilder.ACTIONS_GROUP);
        toolBarBuilder.addAction(dumpAction, ToolBarBuilder.ACTIONS_GROUP);
        AbstractButton toggleButton = toolBarBuilder.addToggleButton(toggleAction, ToolBarBuilder.ACTIONS_GROUP);
        toggleButton.setModel(toggleModel);
    }


    @Override
    protected void buildPanels() {
        super.buildPanels();
        // A view model exists only when the panel can dock. Otherwise getViewModel returns null.
        if (canDock())
            viewModel = new HeapWalkerModel(getWindow());
        waitPanel = new SnapshotPreparingPanel(this);
        viewPanel = new ViewContainerPanel(this);
    }


    @Override
    protected void buildLayout() {
        super.buildLayout();
        addCard(waitPanel, WAIT_CARD);
        addCard(viewPanel, VIEW_CARD);
    }


    /**
     * Registers this view as listener for all ten payload types. ObjectSetHandle is handled by
     * processSetResult and the other nine by dispatchResult.
     */
    @Override
    protected void buildBody() {
        super.buildBody();
        getAppContext().registerHandler(ObjectSetHandle.class, this);
        getAppContext().registerHandler(ClassUpdate.class, this);
        getAppContext().registerHandler(AllocationUpdate.class, this);
        getAppContext().registerHandler(AllocationBatch.class, this);
        getAppContext().registerHandler(ChronoUpdate.class, this);
        getAppContext().registerHandler(PingCommand.class, this);
        getAppContext().registerHandler(AllocationTree.class, this);
        getAppContext().registerHandler(DataUpdate.class, this);
        getAppContext().registerHandler(StatusMessage.class, this);
        getAppContext().registerHandler(ClockCommand.class, this);
    }


    @Override
    protected LabeledButtonPanel createEmptyPanel() {
        return new NoSnapshotPanel(this, refreshAction);
    }



    public MainViewPanel getFrontend() {
        return getWindow().getMainPanel();
    }



    /**
     * Payloads arriving when the current set has no cached model are dropped. Matching uses exact
     * class equality, so a subclass of one of these payload types falls through every branch.
     */
    private synchronized void dispatchResult(MessagePayload payload) {
        ObjectSetModel model = cachedSets.get(currentSet);
        if (model == null) {
            return;
        }
        if (payload.getClass() == ClassUpdate.class) {
            ClassUpdate classUpdate = (ClassUpdate) payload;
            model.setSummary(classUpdate);
            viewPanel.onClassUpdate(classUpdate);
        } else if (payload.getClass() == AllocationUpdate.class) {
            AllocationUpdate allocationUpdate = (AllocationUpdate) payload;
            viewPanel.onAllocationUpdate(allocationUpdate);
        } else if (payload.getClass() == AllocationBatch.class) {
            AllocationBatch allocationBatch = (AllocationBatch) payload;
            viewPanel.onAllocationBatch(allocationBatch);
        } else if (payload.getClass() == ChronoUpdate.class) {
            ChronoUpdate chronoUpdate = (ChronoUpdate) payload;
            model.setDetails(chronoUpdate);
            viewPanel.onChronoUpdate(chronoUpdate);
        } else if (payload.getClass() == PingCommand.class) {
            PingCommand referenceUpdate = (PingCommand) payload;
            model.setTree(referenceUpdate);
            viewPanel.onReferenceUpdate(referenceUpdate);
        } else if (payload.getClass() == AllocationTree.class) {
            AllocationTree referenceBatch = (AllocationTree) payload;
            model.setAllocationTree(referenceBatch);
            viewPanel.onReferenceBatch(referenceBatch);
        } else if (payload.getClass() == StatusMessage.class) {
            StatusMessage sortingUpdate = (StatusMessage) payload;
            model.addObject(sortingUpdate);
            // The flag marks a sort that timed out, and the count says how many objects were
            // sorted in time.
            if (sortingUpdate.isEnabled()) {
                FrontendUtil.showMessage(getOwnerComponent(), "A timeout has occurred.\n\n"
                    + "Only "
                    + sortingUpdate.getCount()
                    + " objects were sorted.\n\n"
                    + "You can increase the timeout in the view settings dialog of the heap walker.", JOptionPane.WARNING_MESSAGE);
            }
            viewPanel.onProfileUpdate(sortingUpdate);
        } else if (payload.getClass() == DataUpdate.class) {
            DataUpdate dataUpdate = (DataUpdate) payload;
            model.addInstance(dataUpdate);
            viewPanel.onDataUpdate(dataUpdate);
        } else if (payload.getClass() == ClockCommand.class) {
            clearWaitCursor();
            final ClockCommand clockCommand = (ClockCommand) payload;
            model.getHandle().setStartTime(clockCommand.getStartTime());
            model.getHandle().setEndTime(clockCommand.getEndTime());
            refreshSelectionInfo();
            viewPanel.refreshCurrentView();
        }
    }




    /**
     * Builds text such as "3 instances of Foo, 2 arrays", with one element count giving singular
     * wording. Multi-class sets read "N objects in M classes", and a set with no objects and no
     * arrays reads "Empty object set".
     */
    private String describeSet(ObjectSetHandle set) {
        StringBuffer buffer = new StringBuffer();
        int n = set.getObjectCount();
        if (n > 0) {
            buffer.append(n);
            if (set.isSingleClass()) {
                buffer.append(" instance");
                if (n > 1) buffer.append('s');
                buffer.append(" of ");
                buffer.append(getFrontend().findClass(set.getClassId()).getName());
            } else {
                buffer.append(" objects in ");
                buffer.append(set.getClassCount());
                buffer.append(" classes");
            }
        }
        n = set.getArrayCount();
        if (n > 0) {
            // The comma separator is added only when an object part was already written.
            if (buffer.length() > 0) buffer.append(", ");
            buffer.append(n);
            if (set.isSingleArrayType()) {
                buffer.append(" array");
                if (n > 1) buffer.append('s');
                buffer.append(" of type ");
                buffer.append(new HeapItem(set.getArrayTypeId(), null).getName(null));
            } else {
                buffer.append(" arrays");
            }
        }
        if (set.getObjectCount() == 0 && set.getArrayCount() == 0)
            buffer.append("Empty object set");
        return buffer.toString();
    }



    /**
     * False without a session. Otherwise it follows the dialog-enabled flag in the view settings.
     */
    private boolean supportsSelection() {
        SessionConfig session = getWindow().getSession();
        return session != null ? session.getViewSettings().isDialogEnabled() : false;
    }


    /**
     * Turns the dialog flag off in the session's view settings and refreshes the main windows so
     * they pick up the change.
     */
    private void disableHeapDump() {
        SessionConfig session = getWindow().getSession();
        if (session != null) {
            session.getViewSettings().setDialogEnabled(false);
            AppServices.getInstance().refreshMainWindows();
        }
    }


    /**
     * Clears the undo history, the set cache and the tree. The cleared cache makes the next set
     * received be treated as the snapshot, and the new ObjectScope uses the current deepMode and
     * showHidden values.
     */
    private void resetState() {
        undoHistory.clear();
        cachedSets.clear();
        viewPanel.reloadTree();
        selection =  new ObjectScope(deepMode, showHidden);
        pendingAction = null;
        hasSnapshot = false;
    }



    private void syncToggle() {
        toggleModel.setSelected(getWindow().getSession().getViewSettings().isToggled());
    }


    /**
     * The menu bar holder serves as the session controller for every request sent here.
     */
    private SessionController getAppContext() {
        return getWindow().getMenuBarHolder();
    }



    /**
     * Applies one task per call. Each later task runs only after the next non-set response passes
     * through responseReceived. Once the queue is empty it is set to null and the view card is
     * shown.
     */
    private void runNextTask() {
        if (queuedTasks.size() == 0) {
            queuedTasks = null;
            showViewCard();
            return;
        }
        Task task = queuedTasks.removeFirst();
        if (task instanceof ClassFilterTask) {
            final ClassFilterTask classTask = (ClassFilterTask) task;
            // System.arraycopy checks each element's type against the target, so for CLASS every
            // item must be a ClassHeapStats.
            if (classTask.kind == AggregationSettings.CLASS) {
                ClassHeapStats[] classes = new ClassHeapStats[classTask.getClasses().length];
                System.arraycopy(classTask.getClasses(), 0, classes, 0, classTask.getClasses().length);
                viewPanel.applyClassSpecs(classes);
            } else {
                boolean success = viewPanel.applyClassSelection(classTask.getClasses());
                // A failed selection reports the missing objects on the event thread, naming the
                // class when there is exactly one. It then drops the rest of the queue and shows
                // the view, and returns so no later task is applied.
                if (!success) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String className = "the selected classes";
                            if (classTask.getClasses().length == 1) {
                                className = classTask.getClasses()[0].getName(getFrontend().getClassesById());
                            }
                            FrontendUtil.showMessage(getWindow().getFrame(), "No objects of " + className
                                + "\n could be found in the heap snapshot.", JOptionPane.WARNING_MESSAGE);
                            queuedTasks = null;
                            showViewCard();
                        }
                    });
                    return;
                }
            }
        } else if (task instanceof ObjectSetTask) {
            ObjectSetTask setTask = (ObjectSetTask) task;
            viewPanel.updateAllocationNode(setTask.getSet(), setTask.kind, setTask.isFlagged());
        } else if (task instanceof ArrayTask) {
            ArrayTask arrayTask = (ArrayTask) task;
            if (arrayTask.isRemove()) {
                viewPanel.removeAllocationNode(arrayTask.getSet(), arrayTask.kind);
            } else {
                viewPanel.addAllocationNode(arrayTask.getSet(), arrayTask.kind);
            }
        }
    }









    /**
     * Base of the queued tasks. The kind field is the aggregation level and may be changed by a
     * subclass constructor.
     */
    private class Task {

        protected AggregationSettings kind;

        private Task(AggregationSettings kind) {
            this.kind = kind;
        }
    }



    private class ClassFilterTask extends Task {

        private HeapItem[] classes;



        private ClassFilterTask(AggregationSettings settings, HeapItem[] classes) {
            super(settings);
            // CLASS is only kept if every item is a PackageHeapStats
            if (settings == AggregationSettings.CLASS) {
                for (HeapItem clazz : classes) {
                    if (!(clazz instanceof PackageHeapStats)) {
                        kind = AggregationSettings.PACKAGE;
                        break;
                    }
                }
            }
            this.classes = classes;
        }



        public HeapItem[] getClasses() {
            return classes;
        }
    }



    /**
     * Carries a node, its aggregation level and a flag for updateAllocationNode in the view panel.
     */
    private class ObjectSetTask extends Task {

        private AllocationNode set;
        private boolean flag;



        private ObjectSetTask(AggregationSettings settings, AllocationNode set, boolean flag) {
            super(settings);
            this.set = set;
            this.flag = flag;
        }



        public AllocationNode getSet() {
            return set;
        }



        public boolean isFlagged() {
            return flag;
        }
    }



    /**
     * Carries a node and whether runNextTask should remove it from or add it to the view panel.
     */
    private class ArrayTask extends Task {

        private AllocationNode set;
        private boolean remove;



        private ArrayTask(AggregationSettings settings, AllocationNode set, boolean remove) {
            super(settings);
            this.set = set;
            this.remove = remove;
        }



        public boolean isRemove() {
            return remove;
        }



        public AllocationNode getSet() {
            return set;
        }
    }


    /**
     * Card names shared by addCard in buildLayout and by showCard, so renaming one changes which
     * panel is shown.
     */
    private static final String WAIT_CARD = "waitCard";
    private static final String VIEW_CARD = "viewCard";
}
