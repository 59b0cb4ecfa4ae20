/*
 * Drives the heap walker section of a profiling session: it asks the controller for a heap dump,
 * shows a waiting card while the dump is taken, then switches to a view card that shows object
 * sets, groupings and the results derived from them. Each outgoing request stores the id the
 * controller returns in currentRequest, and profilingDataAvailable and progressChanged drop
 * anything carrying another id, so only the answer to the latest request reaches the screen.
 * Accepted results move onto the Swing event thread and are dispatched by type: new object sets
 * and groupings become history steps, while other responses are cached per object set in
 * cachedViews and handed to the current HeapWalkerCard. Selections coming from other views are
 * queued in pendingSelections and replayed one entry per arriving response once a set or grouping
 * has been shown.
 */
package com.zendeno.frontend.views.heapwalker;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.ExceptionDialog;
import com.welneria.framework.gui.ToggleableValue;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.docking.DockingLayout;
import com.welneria.framework.gui.docking.DockingLocation;
import com.welneria.framework.gui.menu.ButtonList;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.MessageFlag;
import com.zendeno.view.HeapWalkerViewSettings;
import com.zendeno.core.calltree.AgentCommand;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.CommandMarker;
import com.zendeno.core.calltree.FilterItem;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.core.protocol.AgentType;
import com.zendeno.core.protocol.CacheStatus;
import com.zendeno.core.protocol.JvmVersion;
import com.zendeno.core.protocol.data.ClassesResponse;
import com.zendeno.core.snapshot.HeapDumpOptions2;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.protocol.data.InstancesResponse;
import com.zendeno.core.protocol.data.NodeListResponse;
import com.zendeno.core.snapshot.ObjectListResponse;
import com.zendeno.core.protocol.data.ObjectSearchResponse;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.data.ReferenceListResponse;
import com.zendeno.core.protocol.data.ReferenceResponse;
import com.zendeno.core.protocol.data.RetainedSizeResponse;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.protocol.data.graph.GraphEdgesResponse;
import com.zendeno.core.protocol.data.graph.GraphNodesResponse;
import com.zendeno.core.protocol.data.graph.GraphPathResponse;
import com.zendeno.core.protocol.data.graph.GraphResponse;
import com.zendeno.core.protocol.events.ProfilingEvent;
import com.zendeno.core.protocol.events.ProfilingListener;
import com.zendeno.core.protocol.events.ProgressListener;
import com.zendeno.core.protocol.events.ProgressNotification;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.BooleanOptionsMessage;
import com.zendeno.core.protocol.recording.messages.FilterRequest;
import com.zendeno.core.messages.ListRequest;
import com.zendeno.core.messages.ToggleRequest;
import com.zendeno.core.snapshot.DataSet;
import com.zendeno.core.util.collections.maps.ClassLookup;
import com.zendeno.core.util.collections.maps.ClassMap;
import com.zendeno.core.util.collections.primitive.Collector;
import com.zendeno.core.util.collections.primitive.ValueCollector;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.StatusBarPanel;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.ui.sections.cards.CardSectionView;
import com.zendeno.frontend.ui.sections.cards.SectionToolbar;
import com.zendeno.frontend.views.HeapWalkerSection;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.heap.actions.ShowSelectionStepsAction;
import com.zendeno.frontend.heap.actions.StartViewAction;
import com.zendeno.frontend.heap.actions.TakeSnapshotAction;
import com.zendeno.frontend.views.details.GenerationItemsView;
import com.zendeno.frontend.views.details.RetainedItemsPlaceholder;
import com.zendeno.frontend.views.heapwalker.details.SnapshotSelectionStep;
import com.zendeno.frontend.heapwalker.dominator.AggregateMode;
import com.zendeno.frontend.filter.value.ValueFilterDialog;
import com.zendeno.frontend.dominator.GroupingOptions;
import com.zendeno.frontend.views.heapwalker.panels.HeapWalkerCard;
import com.zendeno.frontend.views.heapwalker.panels.ResultTreePanel;
import com.zendeno.frontend.objectset.panel.SnapshotPanel;
import com.zendeno.frontend.heap.actions2.AllocationsAction;
import com.zendeno.frontend.heap.actions2.ChronoAction;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.recordedobjects.DetailProvider;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.threaddump.ThreadDumpView;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.viewsettings.NoticeComponent;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class HeapWalkerView extends CardSectionView<SessionFrame>
      implements ProfilingListener, ProgressListener, ProfilingDataListener {
    public static final String WAITING_TEXT = "Waiting for new object set ...";

    /**
     * Card keys passed to addCard and showCard: the wait card holds the progress panel, the view
     * card holds the HeapWalkerCard supplied through viewCards.
     */
    private static final String WAIT_CARD = "waitCard";
    private static final String VIEW_CARD = "viewCard";

    /**
     * Shown when a live dump or grouping yields nothing, and used as the fallback text when an
     * empty grouping carries no message of its own.
     */
    private static final String NO_OBJECTS_MESSAGE = "There are no objects to be displayed.";

    /**
     * Copied from incoming ProbeSettings in applyUpdate and forwarded to the dump options each
     * time createHeapDumpOptionsIfNeeded runs.
     */
    private boolean pendingDataSet = false;
    private HeapWalkerSettings snapshotPanel;
    private HeapWalkerHistory selectionTools;
    /**
     * applySettings moves the current set and groups into the previous fields before a new request
     * goes out, so the state shown before it stays reachable while the answer is pending.
     */
    private HeapDumpSetData currentObjectSet;
    private HeapDumpSetData previousObjectSet;
    private HeapDumpSetCollection previousGroups;
    private HeapDumpSetCollection currentGroups;
    /**
     * Describes the result on screen; applySettings replaces it, resetViewState restores it from
     * the cache entry of the current set, and resetState recreates it as a fresh
     * SnapshotSelectionStep.
     */
    private SelectionStep currentStep;
    /**
     * True from applySettings until a new set is shown or the view is reset; goBack uses it to
     * choose between undoing a started step and only resetting view options.
     */
    private boolean selectionRestored = false;

    /* cached sets */
    private Map<HeapDumpSetData, SnapshotDataCache> cachedViews =
          new HashMap<HeapDumpSetData, SnapshotDataCache>();
    /**
     * First object set shown after a dump; isAtSnapshot compares against it by identity and
     * showClassesInSnapshot returns to it.
     */
    private HeapDumpSetData snapshotObjectSet;
    /**
     * Returned by getViewFor while no set is current, so callers get a cache object before the
     * first dump has arrived.
     */
    private SnapshotDataCache emptyView;

    /**
     * View action to run for the next object set; cleared once a set is shown and by resetState,
     * and replaced by the card's fallback in selectResultAction for file-loaded sessions.
     */
    private ViewAction pendingAction;
    private TakeSnapshotAction snapshotAction;
    private StartViewAction analysisAction;
    private ShowSelectionStepsAction filterAction;
    private ButtonModel filterModel;
    private SnapshotPanel waitPanel;

    /**
     * Built in createComponents from a supplier that constructs the HeapWalkerCard; getViewCard
     * reads it through get().
     */
    private ToggleableValue<HeapWalkerCard> viewCards;
    private boolean viewingHistory;
    /**
     * Created on first need by createHeapDumpOptionsIfNeeded; takeHeapDump reads it only when not
     * in rulesOnly mode.
     */
    private HeapSnapshotOptions heapDumpOptions;
    /**
     * Set from the options dialog or from the data set, and handed to every new
     * SnapshotSelectionStep that resetState creates.
     */
    private boolean useNewDump;
    /**
     * Set by applyDataSet; together with isAnalysisMissing it decides whether showAnalysisWarning
     * tells the user the snapshot had no precomputed analysis.
     */
    private boolean cachedAnalysis;
    private NewObjectSetDialog groupingHelper;
    /**
     * Id of the latest request sent to the controller; -1 before any request and again after
     * stopSession. Responses and progress with any other id are ignored.
     */
    private int currentRequest = -1;

    /**
     * Selections from another view, consumed from the front by processPending; null means nothing
     * is queued, and showResults switches to the view card only while it is null.
     */
    private LinkedList<Object> pendingSelections;
    /**
     * Recorded when a dump is requested: a figure derived from the stored dump size for snapshot
     * sessions, the session timeline time for live ones.
     */
    private int progress;
    /**
     * Cleared when showInHeapWalker builds a new queue and set once a set or grouping arrives;
     * profilingDataAvailable advances the queue only while it is true.
     */
    private boolean groupsReady;

    /**
     * Work to run the next time the view is shown; onShown runs it once and clears it, and a later
     * assignment replaces one that has not run yet.
     */
    private Runnable deferredAction;

    /**
     * Docked view added by takeSnapshot for snapshot sessions with analysis data; resetSession
     * closes and removes it, and getGroupEntries reads stack frames from it.
     */
    private ThreadDumpView analysisView;

    /**
     * Uses decimal units with integer division and moves up a unit only at ten of that unit, so
     * 25,000,000 gives 25 MB, 12,345 gives 12 kB and 9,999 stays in bytes. Zero is shown as n/a;
     * negative values fall through to the bytes branch.
     */
    public static String formatBytes(long bytes) {
        if (bytes == 0) {
            return "n/a";
        } else if (bytes >= 10000 * 1000) {
            return FrontendApplication.formatNumber(bytes / 1000 / 1000) + " MB";
        } else if (bytes >= 10000) {
            return FrontendApplication.formatNumber(bytes / 1000) + " kB";
        } else {
            return FrontendApplication.formatNumber(bytes) + " bytes";
        }
    }

    /**
     * Creates the history helper bound to this view and the empty cache that getViewFor returns
     * before any set exists, then marks the view as the heap walker type.
     */
    public HeapWalkerView(HeapWalkerSection owner) {
        super(owner);

        selectionTools = new HeapWalkerHistory(this);
        emptyView = new SnapshotDataCache();

        setViewType(ViewType.HEAP_WALKER);
    }

    public HeapWalkerSection getOwnerModel() {
        return (HeapWalkerSection) super.getSection();
    }

    /**
     * Guard for features that need primitive field values. It returns false after a warning for
     * the two older JVMTI versions, and after either a PHD-specific or a general message when the
     * controller has no primitive data. Callers should stop when it returns false.
     */
    public boolean checkPrimitiveData() {
        ProfilingController controller = ((SessionFrame) getFrame()).getController();

        if (controller.getJvmVersion() == JvmVersion.JVMTI10 ||
              controller.getJvmVersion() == JvmVersion.JVMTI11_RESTRICTED) {
            IconLoader.showMessage(this, "Java 1.6+ required",
                  "The profiling interface of the profiled JVM does not give access to primitive data.\n" +
                        "Please use a more recent Oracle JVM (1.6+) for profiling.", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        if (!controller.hasPrimitiveData()) {
            if (controller.getAgentType() == AgentType.PHD) {
                IconLoader.showMessage(this, "Not supported for PHD files",
                      "This action needs access to primitive data which is is not available " +
                            "in PHD files.", JOptionPane.WARNING_MESSAGE);
            } else {
                IconLoader.showMessage(this, "No primitive data available",
                      "No primitive data has been recorded, either due to an explicit heap dump option, or because\n" +
                            "a 1.5 JVM was used for profiling.\n\n" +
                            "Please take a heap dump that includes primitive data in order to use this functionality.", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns false after a warning when the controller holds a snapshot, and true for live
     * sessions.
     */
    public boolean checkLiveSession() {
        if (((SessionFrame) getFrame()).getController().isSnapshot()) {
            IconLoader.showMessage(this, "Live session required",
                  "This functionality does not work for snapshots, it requires a live session\n\n" +
                        "This is because the actual objects that would be used in the script\n" +
                        "cannot be recreated from a snapshot.", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Enabling turns the analysis action on only while isAtSnapshot is false; disabling switches
     * it off unconditionally, together with the card, snapshot, filter and history actions.
     */
    public void setToolbarEnabled(boolean enabled) {
        getViewCard().setActionsEnabled(enabled);
        snapshotAction.setEnabled(enabled);
        filterAction.setEnabled(enabled);

        if (enabled) {
            selectionTools.enableActions();
            analysisAction.setEnabled(!isAtSnapshot());
        } else {
            selectionTools.disableActions();
            analysisAction.setEnabled(false);
        }
    }

    @Override
    protected String getKind() {
        return "section";
    }

    public HeapDumpSetData getCurrentObjectSet() {
        return currentObjectSet;
    }

    public HeapDumpSetData getSnapshotObjectSet() {
        return snapshotObjectSet;
    }

    public boolean isUseNewDump() {
        return useNewDump;
    }

    /**
     * Switches to a set that is already known, without a new request. If the set has a cache
     * entry, its stored step becomes current; otherwise currentStep stays as it was. The card then
     * leaves its waiting state and redraws the set.
     */
    public void selectObjectSet(HeapDumpSetData set) {
        currentObjectSet = set;
        SnapshotDataCache view = cachedViews.get(currentObjectSet);
        if (view != null) {
            currentStep = view.getSelectionStep();
        }

        HeapWalkerCard card = getViewCard();
        card.setWaiting(false);
        card.refreshObjectSet();
    }

    /**
     * Replays a saved set: applySettings saves the current state and marks the step panel busy,
     * then the set goes through the normal showNewObjectSet path.
     */
    public void restoreObjectSet(HeapDumpSetData newSet, SelectionStep selectionState) {
        applySettings(selectionState);
        showNewObjectSet(newSet);
    }

    /**
     * Same replay as restoreObjectSet, but for a grouping, routed through showGroups.
     */
    public void restoreGroups(HeapDumpSetCollection newGroups, SelectionStep selectionState) {
        applySettings(selectionState);
        showGroups(newGroups);
    }

    public HeapDumpSetData getPreviousObjectSet() {
        return previousObjectSet;
    }

    public boolean isRestored() {
        return selectionRestored;
    }

    public boolean isViewingHistory() {
        return viewingHistory;
    }

    public void setViewingHistory(boolean viewingHistory) {
        this.viewingHistory = viewingHistory;
    }

    public int getProgress() {
        return progress;
    }

    public HeapWalkerHistory getSelectionTools() {
        return selectionTools;
    }

    /**
     * Null when the frame has no session configuration; the filter callbacks below then do
     * nothing.
     */
    public HeapWalkerViewSettings getSessionSettings() {
        SessionConfig sessionConf = ((SessionFrame) getFrame()).getSessionConf();
        if (sessionConf != null) {
            return sessionConf.getHeapWalkerSettings();
        }

        return null;
    }

    /**
     * Reacts only when the event names the class configured in the heap walker settings; the card
     * is redrawn under the view lock.
     */
    @Override
    public void filterRefreshed(FilterEvent e) {
        synchronized (getLock()) {
            HeapWalkerViewSettings sessionSettings = getSessionSettings();
            if (sessionSettings != null && e.getTargetClassName().equals(sessionSettings.getClassName())) {
                getViewCard().refresh();
            }
        }
    }

    /**
     * For the configured class only, the filter toggle is synced with the settings first, then the
     * filter is applied to the card and the card is redrawn.
     */
    @Override
    public void filterChanged(FilterEvent e) {
        super.filterChanged(e);

        synchronized (getLock()) {
            HeapWalkerViewSettings sessionSettings = getSessionSettings();
            if (sessionSettings != null && e.getTargetClassName().equals(sessionSettings.getClassName())) {
                updateFilterSelection();
                HeapWalkerCard viewCard = getViewCard();
                viewCard.applyFilter(e);
                viewCard.refresh();
            }
        }
    }

    /**
     * Any notice is removed unless the view card is on top. A deferred action, such as the
     * notification prepared by showAnalysisWarning, runs here once and is then cleared.
     */
    @Override
    public void onShown() {
        super.onShown();

        if (!getCurrentCard().equals(VIEW_CARD)) {
            setNotice((NoticeComponent) null);
        }

        if (deferredAction != null) {
            deferredAction.run();
            deferredAction = null;
        }
    }

    public void runAction(Action action) {
        setHeaderAction(action);
    }

    public void showHelpPanel() {
        setNotice(getHelpPanel());
    }

    /**
     * Null clears the card's groups; otherwise the groups are shown with no action to run.
     */
    public void setGroups(HeapDumpSetCollection groups) {
        currentGroups = groups;

        HeapWalkerCard viewCard = getViewCard();
        if (groups != null) {
            viewCard.setGroups(groups, null);
        } else {
            viewCard.clearGroups();
        }
    }

    public HeapDumpSetCollection getCurrentGroups() {
        return currentGroups;
    }

    public HeapDumpSetCollection getPreviousGroups() {
        return previousGroups;
    }

    /**
     * Progress for any request other than the latest is dropped; the rest goes to the wait panel
     * while it is visible, otherwise to the view card.
     */
    @Override
    public void progressChanged(ProgressNotification notification) {
        if (notification.getRequestId() != currentRequest) {
            return;
        }

        if (waitPanel.isShowing()) {
            waitPanel.updateProgress(notification);
        } else {
            getViewCard().updateProgress(notification);
        }
    }

    /**
     * The id is compared under the lock on the delivering thread, and only at this point, before
     * the hand-off; the real work then runs on the event thread. Object sets and groupings set
     * groupsReady. Any other data goes to handleData and, when selections are queued and a set has
     * been shown, schedules the next queued entry.
     */
    @Override
    public void profilingDataAvailable(ProfilingEvent e) {
        final ProfilingData data = e.getData();

        synchronized (getLock()) {
            if (data.getRequestId() != currentRequest) {
                return;
            }
        }

        SwingUtilities.invokeLater(() -> {
            synchronized (getLock()) {
                // Cards that already exist refresh their current view data before the new result
                // is applied.
                viewCards.forExisting(HeapWalkerCard::refreshCurrentViewData);

                if (data instanceof HeapDumpSetData) {
                    showNewObjectSet((HeapDumpSetData) data);
                    groupsReady = true;
                } else if (data instanceof HeapDumpSetCollection) {
                    showGroups((HeapDumpSetCollection) data);
                    groupsReady = true;
                } else {
                    handleData(data);

                    if (pendingSelections != null && groupsReady) {
                        // Queued for a later event-thread pass instead of being called here, so it
                        // runs after this task has left the lock block.
                        SwingUtilities.invokeLater(HeapWalkerView.this::processPending);
                    }
                }
            }
        });
    }

    /**
     * The step is told about the grouping first. Failure, cancellation and an empty result each
     * restore the previous step and view through resetViewState; an empty result also shows the
     * grouping's own message or NO_OBJECTS_MESSAGE. Otherwise an action is chosen, possibly
     * through the dialog, and only when one is chosen do the groups become current and appear with
     * it.
     */
    private void showGroups(HeapDumpSetCollection newGroups) {
        currentStep.onFilterApplied(newGroups);
        if (newGroups.isFailed()) {
            reportError(newGroups, "Heap walker grouping could not be created.");
            resetViewState();
        } else if (newGroups.isCancelled()) {
            IconLoader.showCanceledMessage();
            resetViewState();
        } else if (newGroups.getGroups().size() == 0) {
            String report = newGroups.getMessage();
            if (report == null) {
                report = NO_OBJECTS_MESSAGE;
            }
            IconLoader.showMessage(getDialogParent(), report, null, JOptionPane.INFORMATION_MESSAGE);

            resetViewState();
        } else {
            String msg = describeGroups(newGroups);
            ViewAction action = selectResultAction(msg);

            if (action != null) {
                currentGroups = newGroups;
                HeapWalkerCard viewCard = getViewCard();
                viewCard.getStepPanel().setSelectionStep(currentStep);
                viewCard.setGroups(currentGroups, action);
            } else {
                resetViewState();
            }
        }
    }

    /**
     * Example: a collection holding 4 groups gives "The inspection has created 4 groups of
     * objects."
     */
    private String describeGroups(HeapDumpSetCollection newGroups) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("The inspection has created ");
        buffer.append(newGroups.getGroups().size());
        buffer.append(" groups of objects.");

        return buffer.toString();
    }

    /**
     * Called from the ProbeSettings listener added in registerListeners, on the delivering thread.
     * A requested dump starts later on the event thread with the existing options, without the
     * options dialog, and with pendingSelect false.
     */
    private void applyUpdate(ProbeSettings mirror) {
        pendingDataSet = mirror.isDataSetPending();

        if (!mirror.isTakeHeapDump()) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            createHeapDumpOptionsIfNeeded();
            takeHeapDump(false, false);
        });
    }

    /**
     * Shows a set without running a view action. An existing cache entry for the set is kept
     * rather than replaced, groups are not cleared, and the history gets a step paired with the
     * current groups.
     */
    public void showObjectSet(HeapDumpSetData objectSet) {
        currentStep.setFilter(objectSet);

        if (!cachedViews.containsKey(objectSet)) {
            cachedViews.put(objectSet, new SnapshotDataCache(objectSet, currentStep, this));
        }
        currentObjectSet = objectSet;
        refreshSelection();

        HeapWalkerCard viewCard = getViewCard();
        viewCard.setWaiting(false);
        viewCard.showCurrentView();

        selectionTools.addStep(currentObjectSet, currentGroups);

        selectionRestored = false;
    }

    /**
     * Entry point for each newly computed set, including the first one after a dump. An empty
     * cachedViews marks the first set: its errors appear as dialogs and the view may be blanked,
     * while a failure of a later set only restores the previous view. A chosen action replaces the
     * set's cache entry, makes it current and records a history step.
     */
    public void showNewObjectSet(HeapDumpSetData objectSet) {
        HeapWalkerCard viewCard = getViewCard();

        synchronized (getLock()) {
            // A script error takes precedence over everything else: it is shown in a dialog and
            // the previous view is restored.
            String cs = objectSet.getScriptError();
            if (cs != null) {
                showScriptError(objectSet.getScriptError());
                resetViewState();
                return;
            }

            boolean failed = objectSet.isFailed();

            // For the first set, errors are only displayed here; processing continues to the
            // firstSnapshot branch below, which blanks the view. A successful first set may bring
            // up the pre-analysis warnings.
            if (cachedViews.size() == 0) {
                if (failed) {
                    if (objectSet.getError() != null) {
                        getModel().showAnalysisError(null, objectSet.getError(), null, true);
                    } else {
                        IconLoader.showMessage(getDialogParent(), "Error taking heap snapshot",
                              "The heap snapshot could not be taken due to a JVM error.\n" +
                                    "Please try again at a later time.", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    showAnalysisWarning(objectSet);
                }
            } else if (failed) {
                reportError(objectSet, "Data set could not be created.");
                resetViewState();
                return;
            }

            boolean offline = getModel().isSnapshot();

            // Empty live results are announced unless a selection from another view is queued,
            // with the message queued on the event thread. For a later set the view then goes
            // back; an empty first set is still shown.
            if (!failed &&
                  pendingSelections == null &&
                  objectSet.getObjectCount() == 0 &&
                  !offline) {
                EventQueue.invokeLater(() -> IconLoader.showMessage(getDialogParent(), NO_OBJECTS_MESSAGE, null, JOptionPane.INFORMATION_MESSAGE));

                if (cachedViews.size() > 0) {
                    resetViewState();
                    return;
                }
            }

            /* check if we are showing the first snapshot, and which action to run next */
            boolean firstSnapshot = cachedViews.size() == 0;
            ViewAction action = null;
            String src = "newDataSet";
            if (firstSnapshot) {
                // Offline sessions cannot take a new dump, so the snapshot action is enabled only
                // in live sessions.
                snapshotAction.setEnabled(!offline);

                // A failed first dump, or an empty one in a snapshot session, leaves nothing to
                // show: the display is reset and queued selections are dropped. An offline
                // snapshot with zero objects ends here; a live one with zero objects goes on.
                if (failed || (objectSet.getObjectCount() == 0 && offline)) {
                    resetDisplay();
                    pendingSelections = null;
                    selectionRestored = false;
                    return;
                }
                // The first set is remembered as the snapshot and runs the card's initial action
                // without the result dialog; its event command is "history" instead of
                // "newDataSet".
                snapshotObjectSet = objectSet;
                viewingHistory = true;
                action = viewCard.getInitialAction();
                src = "history";
            }
            currentStep.setFilter(objectSet);

            // Later sets pick their action through selectResultAction, which may show a text such
            // as "A new object set has been created. It consists of 3 objects in 2 classes."
            if (action == null) {
                String msg = describeObjects(objectSet, true);
                action = selectResultAction(msg);
            }

            // The action runs only after the groups are cleared, the set is cached and made
            // current, its description is rebuilt and the step is placed on the panel; the history
            // step and clearing pendingAction come after it.
            if (action != null) {
                viewCard.clearGroups();
                currentGroups = null;
                cachedViews.put(objectSet, new SnapshotDataCache(objectSet, currentStep, this));
                currentObjectSet = objectSet;
                refreshSelection();
                viewCard.getStepPanel().setSelectionStep(currentStep);
                action.actionPerformed(new ActionEvent(this, 0, src));
                selectionTools.addStep(currentObjectSet, null);
                pendingAction = null;
            } else if (currentObjectSet != null) {
                resetViewState();
                return;
            }

            viewCard.getStepPanel().setBusy(false);
            selectionRestored = false;
        }
    }

    /**
     * Shows the script's exception text in a modal exception dialog with a fixed title, header and
     * footer.
     */
    public void showScriptError(String errorMessage) {
        ExceptionDialog errorDlg = new ExceptionDialog(getDialogParent());
        errorDlg.setTitle("Script Execution Error");
        errorDlg.setHeader("The script has thrown the following exception:");
        errorDlg.setDetails(errorMessage);
        errorDlg.setFooter("The operation could not be completed.");
        errorDlg.setVisible(true);
    }

    /**
     * Runs at once when called on the event thread and otherwise queues itself there, so it can be
     * called from any thread.
     */
    public void reportError(final ProfilingData data, final String suggestedMsg) {
        Runnable run = () -> getModel().showAnalysisErrorNow(suggestedMsg, data.getError(), null, true);

        if (EventQueue.isDispatchThread()) {
            run.run();
        } else {
            EventQueue.invokeLater(run);
        }
    }

    /**
     * Returns null when the user cancels the dialog, after the card's selection has been
     * cancelled. The dialog appears only while the session setting asks for it and nothing is
     * queued from another view; otherwise the pending action, or else the card's initial action,
     * is returned without prompting. Ticking "do not show again" switches the setting off and
     * saves the configuration.
     */
    private ViewAction selectResultAction(String msg) {
        HeapWalkerCard viewCard = getViewCard();
        // Snapshots loaded from a file exchange an allocation or chronological pending action for
        // the card's fallback before either path below reads it.
        if (getModel().isLoadedFromFile() &&
              (pendingAction instanceof AllocationsAction ||
                    pendingAction instanceof ChronoAction)) {
            pendingAction = viewCard.getFallbackAction();
        }

        ViewAction action;
        if (isAutoGroup() && pendingSelections == null) {
            if (groupingHelper == null) {
                groupingHelper = new NewObjectSetDialog(viewCard);
            }

            groupingHelper.setViews(viewCard.getAvailableViews());
            groupingHelper.setGroupings(viewCard.getAvailableGroupings());
            groupingHelper.setDefaultAction(pendingAction);
            groupingHelper.setMessage(msg);
            groupingHelper.setGroupingEnabled(true);

            action = groupingHelper.showDialog();
            if (action != null) {
                action.configure(groupingHelper);
            } else {
                viewCard.cancelSelection();
            }

            if (groupingHelper.isDoNotShowAgain()) {
                clearAutoGroup();
            }
        } else {
            action = (pendingAction != null) ? pendingAction : viewCard.getInitialAction();
        }

        return action;
    }

    /**
     * Produces two independent notices. The first, for a cached or file-loaded session whose
     * analysis is missing, waits until the controller is ready. The second, when the set carries a
     * cache status, builds a text made of the status, an optional backup path and a note that the
     * analysis was recomputed, and defers a status bar notification until onShown; clicking that
     * notification opens the text.
     */
    private void showAnalysisWarning(HeapDumpSetData snapshot) {
        if ((cachedAnalysis || getModel().isLoadedFromFile()) && getModel().isAnalysisMissing()) {
            ((SessionFrame) getFrame()).getController().runWhenReady(() -> {
                IconLoader.showDismissableMessage(HeapWalkerView.this, "Snapshot was not pre-analyzed",
                      "This snapshot did not have its heap dump analysis cached next to the snapshot file.\n\n" +
                            "You can use the \"jpanalyze\" command line utility to pre-analyze snapshots\n" +
                            "that were taken in offline mode in order to open them more quickly.", JOptionPane.INFORMATION_MESSAGE,
                      MessageFlag.JPANALYZE_INFO);
            });
        }

        CacheStatus status = snapshot.getCacheStatus();
        if (status != null) {
            StringBuilder logMsg = new StringBuilder();
            logMsg.append(status.toString());

            File backup = snapshot.getBackupFile();
            if (backup != null) {
                logMsg.append(" A backup was created in\n\n");
                logMsg.append(backup);
            }

            logMsg.append("\n\n");
            logMsg.append("A new heap dump analysis was calculated.");

            deferredAction = () -> {
                ((SessionFrame) getFrame()).getNotificationBar().showNotification("The saved heap dump analysis could not be used", new AbstractAction() {
                    {
                        putValue(SMALL_ICON, StatusBarPanel.WARNING_ICON);
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        IconLoader.showDetailsMessage(((SessionFrame) HeapWalkerView.this.getFrame()).getWindow(), "Error reading heap analysis", logMsg.toString(),
                              JOptionPane.WARNING_MESSAGE);
                    }
                });
            };
        }
    }

    /**
     * Undoes a step that was started: currentStep returns to the one cached with the current set,
     * the busy flag is cleared and the result tree, if present, is reloaded and reactivated. The
     * data in cachedViews and in the history is left as it is.
     */
    private void resetViewState() {
        SnapshotDataCache view = cachedViews.get(currentObjectSet);
        if (view != null) {
            currentStep = view.getSelectionStep();
        }

        selectionRestored = false;

        HeapWalkerCard viewCard = getViewCard();
        viewCard.getStepPanel().setBusy(false);
        ResultTreePanel treePanel = viewCard.getResultPanel();
        if (treePanel != null) {
            treePanel.reload();
            treePanel.setActive(true);
        }
    }

    /**
     * Identity check that is true only while the set from the first dump is current and no
     * grouping is active; before any dump, with both sets null and no groups, it is also true.
     */
    public boolean isAtSnapshot() {
        return currentObjectSet == snapshotObjectSet && currentGroups == null;
    }

    private void clearView() {
        getViewCard().clearContent();
    }

    /**
     * Each request method below clears the card, sends the request and stores the returned id
     * under the lock, so a response to an older request is dropped when it arrives.
     */
    public void requestObjects(HeapDumpSetData objectSet, boolean detailed) {
        synchronized (getLock()) {
            clearView();

            currentRequest = getModel().requestObjects(objectSet, detailed);
        }
    }

    public void requestObjectsRange(HeapDumpSetData objectSet, int start, int end, CallTreeNode node,
                                    List<CallTreeNode> siblings, ProbeSelection filter) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestObjectsRange(objectSet, start, end, node, siblings, filter);
        }

    }

    public void requestObjectsFiltered(HeapDumpSetData selectedSet, int limit, boolean classAggregation, ProbeSelection filter,
                                       List<Long> prevClasses) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestObjectsFiltered(selectedSet, limit, classAggregation, filter, prevClasses);
        }
    }

    public void requestInstances(HeapDumpSetData objectSet) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestInstances(objectSet);
        }
    }

    public void requestClassesOf(HeapDumpSetData selectedSet, AggregateMode mode) {
        synchronized (getLock()) {
            clearView();
            // The last argument is true only for the CLASSES aggregate mode; grouping by class
            // loader follows the session's class view settings.
            currentRequest = getModel().requestClasses(selectedSet, isGroupByClassLoaderSet(), mode == AggregateMode.CLASSES);
        }

    }

    public void requestReferrers(HeapDumpSetData selectedSet, AggregateMode mode) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestReferrers(selectedSet, isGroupByClassLoaderSet(), mode == AggregateMode.CLASSES);
        }
    }

    public void requestIncoming(HeapDumpSetData gens) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestIncoming(gens, isGroupByClassLoaderSet());
        }
    }

    public void requestOutgoing(HeapDumpSetData gens) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestOutgoing(gens, isGroupByClassLoaderSet());
        }
    }

    /**
     * Reads the class loader grouping flag from the class view settings of the session
     * configuration.
     */
    private boolean isGroupByClassLoaderSet() {
        return ((SessionFrame) getFrame()).getSessionConf().getClassViewSettings().isGroupByClassLoader();
    }

    public void requestSearch(HeapDumpSetData objectSet, boolean fullMatch, int searchType, SortOrder sortOrder,
                              boolean instances) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestSearch(objectSet, fullMatch, searchType, sortOrder, instances);
        }
    }

    public void requestGroup(int indexOfGroup) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestGroup(indexOfGroup);
        }
    }

    public void requestFilter(FilterRequest filter) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestFilter(filter);
        }
    }


    /**
     * Only the set id and the grouping and limit taken from the options reach the controller.
     */
    public void requestRetention(HeapDumpSetData gens, GroupingOptions options) {
        synchronized (getLock()) {
            clearView();
            currentRequest = getModel().requestRetention(gens.getSetId(), options.getGrouping(),
                  options.getLimit());
        }
    }

    /**
     * Linked-object and reachability requests go through sendRequest with a fresh step object, so
     * the current state is saved and the panel marked busy before sending.
     */
    public void requestLinkedObjects(int objectID) {
        sendRequest(new ListRequest(objectID, null), new RetainedItemsPlaceholder(this));
    }

    public void requestReachable(int objectId, boolean outgoing) {
        sendRequest(new ToggleRequest(objectId, outgoing),
              new GenerationItemsView(this, outgoing));
    }

    /**
     * Falls back to emptyView while no set is current; otherwise it returns the map entry stored
     * for the current set.
     */
    public SnapshotDataCache getViewFor() {
        if (currentObjectSet == null) {
            return emptyView;
        }

        return cachedViews.get(currentObjectSet);
    }

    public SnapshotDataCache getViewFor(HeapDumpSetData gen) {
        return cachedViews.get(gen);
    }

    /**
     * Hides the selection views of existing cards, blanks the display and sets the request id back
     * to -1, its value before any request.
     */
    @Override
    public void stopSession() {
        super.stopSession();
        viewCards.forExisting(HeapWalkerCard::hideSelectionView);

        resetDisplay();
        currentRequest = -1;
    }

    /**
     * Returns the view to its state before any dump: actions off, filter toggle synced, the docked
     * analysis view closed and removed, history, caches and selection state cleared, then the
     * display and the value filter dialog reset.
     */
    @Override
    public void resetSession() {
        super.resetSession();

        analysisAction.setEnabled(false);
        filterAction.setEnabled(false);

        updateFilterSelection();

        if (analysisView != null) {
            analysisView.close();
            getFrameRegistry().getDockingLayout().removeView(analysisView);
            analysisView = null;
        }

        resetState();
        resetDisplay();

        ValueFilterDialog.reset(this);
    }

    @Override
    public void startSession() {
        super.startSession();

        viewCards.forExisting(HeapWalkerCard::showSelectionView);
    }

    /**
     * Created on the first call made while the view is attached; before that it returns null.
     */
    public HeapWalkerSettings getHelpPanel() {
        if (snapshotPanel == null && isAttached()) {
            snapshotPanel = new HeapWalkerSettings((SessionFrame) getFrame());
        }

        return snapshotPanel;
    }

    public StartViewAction getAnalysisAction() {
        return analysisAction;
    }

    public HeapWalkerCard getViewCard() {
        return viewCards.get();
    }

    public boolean isFilterSelected() {
        return filterModel.isSelected();
    }

    public SelectionStep getSelectionState() {
        return currentStep;
    }

    /**
     * Applies a selection made in another view. Snapshot sessions always use the current dump;
     * live sessions with the view card shown let the user choose and return on dismissal; live
     * sessions without a shown dump always take a new one. The selections are queued in a fixed
     * order and replayed by processPending.
     */
    public void showInHeapWalker(DetailProvider provider) {
        ShowTarget show = ShowTarget.NEW;
        ProfilingController controller = getModel();
        if (controller.isSnapshot()) {
            show = ShowTarget.CURRENT;
        } else if (isViewCardShown()) {
            show = (ShowTarget) IconLoader.showCommandLinks(this, new CommandLinkPanel(Arrays.asList(new CommandLinkButton[]{
                  new CommandLinkButton(ShowTarget.CURRENT).
                        withRecommended(true).
                        withDescription("Selected objects were created <b>after</b> the heap dump was taken will not be found in the current heap dump."),
                  new CommandLinkButton(ShowTarget.NEW).
                        withDescription("If you select this option, the current heap dump will be discarded.<br><br>" +
                              "Selected objects that have already been garbage collected will not be found in the new heap dump.")
            })).
                  withTitle("A Heap Dump Has Already Been Taken").
                  withPrompt("Where do you want to show the selected objects?"), true);
            if (show == null) {
                return;
            }
        }

        // A fresh queue starts with groupsReady false, so profilingDataAvailable advances it only
        // after a set or grouping has arrived.
        groupsReady = false;
        pendingSelections = new LinkedList<>();

        if (provider.getSelectedClasses() != null) {
            ObjectSelection selection = new ObjectSelection(provider.getAggregationLevel(),
                  provider.getSelectedClasses());
            pendingSelections.add(selection);
        }
        if (provider.getInstancesPath() != null) {
            SelectedInstances instances = new SelectedInstances(provider.getAggregationLevel(),
                  provider.getProbeSelection(), provider.getInstancesPath(), provider.isExpandInstances());
            pendingSelections.add(instances);
        }

        if (provider.getClassesPath() != null) {
            SelectedClasses classes = new SelectedClasses(provider.getAggregationLevel(),
                  provider.getProbeSelection(), provider.getClassesPath(), provider.isExpandClasses());
            pendingSelections.add(classes);
        }

        // An object id of 0 means the monitor object was not found: the warning appears later on
        // the event thread, the queue is dropped and the method returns before any dump is taken.
        if (provider.getMonitor() != null) {
            int classId = provider.getMonitor().getId();
            long objectId = getModel().findMonitorObject(classId);
            if (objectId == 0) {
                SwingUtilities.invokeLater(() -> {
                    IconLoader.showMessage(((SessionFrame) getFrame()).getWindow(),
                          "Could not find monitor object.", null, JOptionPane.WARNING_MESSAGE);
                    pendingSelections = null;
                    showResults();
                });
                return;
            }
            pendingSelections.add(new ObjectIdSelection(objectId, classId,
                  "External selection from monitor views"));
        }

        if (provider.getControlObject() != null) {
            DetailProvider.ControlObject control = provider.getControlObject();
            int classId = control.getClassInfo().getId();
            long objectId = getModel().findControlObject(classId, control.getIndex());
            // Same not-found handling as for the monitor object, applied to the control object.
            if (objectId == 0) {
                SwingUtilities.invokeLater(() -> {
                    IconLoader.showMessage(((SessionFrame) getFrame()).getWindow(),
                          "Could not find control object.", null, JOptionPane.WARNING_MESSAGE);
                    pendingSelections = null;
                    showResults();
                });
                return;
            }

            pendingSelections.add(new ObjectIdSelection(objectId, classId,
                  "External selection of " + control.getDescription()));

            // When requested, a reset entry follows the control object, so the card's selection
            // view is reset after the object has been selected.
            if (control.isResetRequested()) {
                pendingSelections.add(new ResetSelection());
            }
        }

        // The provider's dump settings overwrite the options before either target path runs.
        createHeapDumpOptionsIfNeeded();
        heapDumpOptions.setSettings(provider.getDumpSettings());

        // NEW passes false, so no discard confirmation is asked; CURRENT prepares the history and
        // applies the first queued entry at once.
        if (show == ShowTarget.NEW) {
            takeSnapshot(false);
        } else {
            selectionTools.prepareForSelection();
            getOwnerModel().showSection();
            processPending();
        }
    }

    public boolean isViewCardShown() {
        return getCurrentCard().equals(VIEW_CARD);
    }

    public void takeNewSnapshot() {
        takeSnapshot(true);
    }

    /**
     * In live sessions the section is shown and the rest is deferred to the event thread; the user
     * may cancel at the discard confirmation or at the options dialog, and either cancel drops
     * queued selections. Snapshot sessions request the stored dump directly and, for HPROF
     * sessions with analysis data, also dock a ThreadDumpView at the heap walker's location.
     */
    private void takeSnapshot(boolean retainSelection) {
        ProfilingController controller = getModel();

        if (!controller.isSnapshot()) {
            getOwnerModel().showSection();
            SwingUtilities.invokeLater(() -> {
                if (retainSelection &&
                      isViewCardShown()) {
                    DialogOption opt = (DialogOption) IconLoader.showOptionDialog(getDialogParent(), "Confirm discard",
                          "Really discard the current snapshot?", DialogOption.OK, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE);
                    if (opt == DialogOption.CANCEL) {
                        pendingSelections = null;
                        return;
                    }
                }

                createHeapDumpOptionsIfNeeded();
                heapDumpOptions.showDialog(true);

                if (heapDumpOptions.isCanceled()) {
                    pendingSelections = null;
                    return;
                }

                useNewDump = heapDumpOptions.isUseNewDump();

                // Stays off until the first new set arrives; showNewObjectSet switches it back on
                // for live sessions.
                snapshotAction.setEnabled(false);
                takeHeapDump(false, true);
            });
        } else {
            takeHeapDump(true, true);

            if (getModel().getAgentType() == AgentType.HPROF &&
                  getModel().hasAnalysisData()) {
                analysisView = new ThreadDumpView(getOwnerModel(), null);
                SessionView registry = getFrameRegistry();

                DockingLayout graph = registry.getDockingLayout();
                DockingLocation holder = graph.findLocation(HeapWalkerSection.class);
                graph.addView(analysisView, holder);
                analysisView.resetSession();
                analysisView.startSession();
            }
        }
    }

    /**
     * The pending flag is refreshed on every call, not only when the options are first created.
     */
    private void createHeapDumpOptionsIfNeeded() {
        if (heapDumpOptions == null) {
            heapDumpOptions = new HeapSnapshotOptions((SessionFrame) getFrame());
        }

        heapDumpOptions.setDataSetPending(pendingDataSet);
    }

    /* for a snapshot session only the already recorded heap dump is requested, without dialog options */
    private void takeHeapDump(boolean rulesOnly, boolean pendingSelect) {
        // In rulesOnly mode, used for snapshot sessions, nothing is sent when the controller
        // cannot take a dump. Every option flag is then forced false and, through short-circuit
        // evaluation, heapDumpOptions is never read, so it may still be null.
        if (rulesOnly && !getModel().canTakeHeapDump()) {
            return;
        }

        // The previous dump's state is cleared and the wait card shown before the request goes
        // out.
        synchronized (getLock()) {
            waitPanel.reset();
            showCard(WAIT_CARD);

            setHeaderAction((Action) null);
            resetState();

            BooleanOptionsMessage options = new BooleanOptionsMessage(!rulesOnly &&
                  heapDumpOptions.isCollectGarbage(), !rulesOnly && heapDumpOptions.isUseNewDump(),
                  !rulesOnly && heapDumpOptions.isRecordPrimitives(), !rulesOnly &&
                  heapDumpOptions.isCalculateRetainedSizes(), pendingSelect);

            if (!rulesOnly) {
                options.withIncludedClasses(heapDumpOptions.getIncludedClasses()).
                      withExcludedClasses(heapDumpOptions.getExcludedClasses()).
                      withObjectLimit(heapDumpOptions.getObjectLimit()).
                      withScript(heapDumpOptions.getScript());
            }

            currentRequest = getModel().requestHeapDump(options);

            // For snapshots progress is the stored dump size divided by 10,000, so 50,000,000
            // gives 5,000; for live sessions it is the current session time, where a heap dump
            // marker is also added.
            if (rulesOnly) {
                progress = (int) (getModel().getHeapDumpSize() / 10000);
            } else {
                SessionView registry = getFrameRegistry();
                progress = registry.getCurrentTime();
                registry.addMarker(new CommandMarker(AgentCommand.HEAP_DUMP, progress), this);
            }
        }
    }

    /**
     * Goes back to the initial snapshot set without a request and opens the classes view with the
     * given state; the analysis action is turned off, matching setToolbarEnabled, which keeps it
     * off at the snapshot.
     */
    public void showClassesInSnapshot(ClassesViewState state) {
        currentGroups = null;
        selectObjectSet(snapshotObjectSet);

        analysisAction.setEnabled(false);

        HeapWalkerCard card = getViewCard();
        card.clearGroups();
        card.showView("classes", true, false, state);
    }

    /**
     * Does nothing while selections are queued; processPending and the error paths call it again
     * after clearing the queue.
     */
    public void showResults() {
        if (pendingSelections == null) {
            showCard(VIEW_CARD);

            getViewCard().activate();

            filterAction.setEnabled(true);
        }
    }

    public void setPendingAction(ViewAction action) {
        pendingAction = action;
    }

    /**
     * Unlike the request methods above, the card is cleared before the lock is taken;
     * applySettings then saves the current state and installs the given step before the request id
     * is stored.
     */
    public void sendRequest(BaseRequest objectList, SelectionStep selectionState) {
        clearView();

        synchronized (getLock()) {
            applySettings(selectionState);

            currentRequest = getModel().sendRequest(objectList);
        }
    }

    /**
     * Must run before the answer arrives: resetViewState and goBack rely on selectionRestored, and
     * on currentObjectSet still naming the set shown before the request.
     */
    private void applySettings(SelectionStep selectionState) {
        previousObjectSet = currentObjectSet;
        previousGroups = currentGroups;

        currentStep = selectionState;
        selectionRestored = true;

        getViewCard().getStepPanel().setBusy(true);
    }

    /**
     * Without a current set, the step description is left untouched.
     */
    public void refreshSelection() {
        if (currentObjectSet == null) {
            return;
        }

        describeSelection(currentStep, currentObjectSet);
    }

    /**
     * Builds both texts of the step from the set. Example: 2 steps and a shallow size of 12,345
     * bytes give "2 selection steps, 12 kB shallow size"; when the deep size is known, a range
     * such as " ≤ 40 kB retained size ≤ 90 kB deep size" is appended.
     */
    private void describeSelection(SelectionStep state, HeapDumpSetData data) {
        state.setDescription(describeObjects(data, false));

        // At least one step is reported, even when the panel counts none.
        int steps = Math.max(1, getViewCard().getStepPanel().getStepCount());
        // A deep size of -1 or less marks sizes as not computed; retained sizes are then flagged
        // as unavailable on the step.
        boolean sizesKnown = data.getDeepSize() > -1;

        String sizeRange = sizesKnown ? " \u2264 " + formatBytes(data.getRetainedSize()) +
              " retained size \u2264 " + formatBytes(data.getDeepSize()) + " deep size" : "";
        String size = String.valueOf(steps) + " selection step" + (steps == 1 ? "" : "s") +
              ", " + formatBytes(data.getShallowSize()) + " shallow size" + sizeRange;
        state.setSizeInfo(size);
        state.setRetainedSizesAvailable(sizesKnown);
    }

    @Override
    protected boolean isLiveSession() {
        return ((SessionFrame) getFrame()).getController().isSnapshot();
    }

    /**
     * Creates the snapshot, analysis and selection-steps actions that the menu, the toolbar and
     * setToolbarEnabled use; the analysis action is built on the history helper.
     */
    @Override
    protected void createActions() {
        super.createActions();

        snapshotAction = new TakeSnapshotAction(this);
        analysisAction = new StartViewAction(selectionTools);
        filterAction = new ShowSelectionStepsAction(this);
    }

    /**
     * The check box item's model is kept in filterModel; fillToolbar puts the same model on its
     * toggle button, and isFilterSelected and updateFilterSelection read and write it, so the menu
     * and the toolbar show the same state.
     */
    @Override
    protected void fillMenu(MenuBuilder menu) {
        super.fillMenu(menu);

        menu.addAction(snapshotAction, MenuBuilder.VIEW_GROUP);
        menu.addSeparator(MenuBuilder.VIEW_GROUP);
        menu.addAction(selectionTools.getBackAction(),
              MenuBuilder.VIEW_GROUP);
        menu.addAction(selectionTools.getForwardAction(),
              MenuBuilder.VIEW_GROUP);
        menu.addSeparator(MenuBuilder.VIEW_GROUP);
        menu.addAction(analysisAction, MenuBuilder.VIEW_GROUP);

        JMenuItem item = new JCheckBoxMenuItem(filterAction);
        menu.addMenuItem(item, MenuBuilder.VIEW_GROUP);
        filterModel = item.getModel();
    }

    @Override
    protected void fillToolbar(ButtonList list) {
        super.fillToolbar(list);

        list.addButton(snapshotAction, ButtonList.VIEW_GROUP);
        list.addButton(((SessionFrame) getFrame()).getSessionToolbarAction(),
              ButtonList.VIEW_GROUP);
        list.addSeparator(ButtonList.VIEW_GROUP);
        list.addButton(selectionTools.getBackAction(),
              ButtonList.VIEW_GROUP);
        list.addButton(selectionTools.getForwardAction(),
              ButtonList.VIEW_GROUP);
        list.addSeparator(ButtonList.VIEW_GROUP);
        list.addButton(analysisAction, ButtonList.VIEW_GROUP);
        list.addToggleButton(filterAction, ButtonList.VIEW_GROUP).setModel(filterModel);
    }

    /**
     * The card's construction is wrapped in a supplier handed to ToggleableValue.
     */
    @Override
    protected void createComponents() {
        super.createComponents();

        waitPanel = new SnapshotPanel(this);

        viewCards = new ToggleableValue<>(() -> new HeapWalkerCard(HeapWalkerView.this));
    }

    @Override
    protected void addComponents() {
        super.addComponents();

        addCard(waitPanel, WAIT_CARD);
        addCard(viewCards, VIEW_CARD);
    }

    /**
     * Sets, groupings, HeapDumpOptions2 and every response type handled in handleData are routed
     * to profilingDataAvailable; ProbeSettings goes to applyUpdate instead. HeapDumpOptions2
     * matches no branch in handleData.
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();

        ProfilingController controller = getModel();
        controller.addListener(HeapDumpSetData.class, this);
        controller.addListener(HeapDumpOptions2.class, this);
        controller.addListener(HeapDumpSetCollection.class, this);
        controller.addListener(ObjectListResponse.class, this);
        controller.addListener(ReferenceListResponse.class, this);
        controller.addListener(ReferenceResponse.class, this);
        controller.addListener(ClassesResponse.class, this);
        controller.addListener(GraphResponse.class, this);
        controller.addListener(GraphNodesResponse.class, this);
        controller.addListener(GraphEdgesResponse.class, this);
        controller.addListener(GraphPathResponse.class, this);
        controller.addListener(InstancesResponse.class, this);
        controller.addListener(RetainedSizeResponse.class, this);
        controller.addListener(NodeListResponse.class, this);
        controller.addListener(ObjectSearchResponse.class, this);
        controller.addListener(ProbeSettings.class, event -> applyUpdate((ProbeSettings) event.getData()));
        controller.addProgressListener((ProgressListener) this);
    }

    @Override
    protected SectionToolbar createToolbar() {
        return new HeapWalkerToolbar(this, snapshotAction, ((SessionFrame) getFrame()).getSessionMenuAction(),
              ((SessionFrame) getFrame()).getSessionToolbarAction());
    }

    public SessionView getFrameRegistry() {
        return ((SessionFrame) getFrame()).getSessionView();
    }

    /* results are dispatched by their exact class */
    private void handleData(ProfilingData data) {
        // A failure is reported, but dispatch still continues. Data is ignored while the current
        // set has no cache entry. Matching compares exact classes, so a subclass of a response
        // type reaches no branch.
        if (data.isFailed()) {
            reportError(data, "Error while calculating heap walker data");
        }

        synchronized (getLock()) {
            SnapshotDataCache view = cachedViews.get(currentObjectSet);
            if (view == null) {
                return;
            }

            HeapWalkerCard viewCard = getViewCard();
            if (data.getClass() == ObjectListResponse.class) {
                ObjectListResponse objectList = (ObjectListResponse) data;
                view.storeObjectList(objectList);
                viewCard.showObjectList(objectList);
            } else if (data.getClass() == ReferenceListResponse.class) {
                viewCard.showReferenceList((ReferenceListResponse) data);
            } else if (data.getClass() == ReferenceResponse.class) {
                viewCard.showReferences((ReferenceResponse) data);
            } else if (data.getClass() == ClassesResponse.class) {
                ClassesResponse classes = (ClassesResponse) data;
                view.storeClasses(classes);
                viewCard.showClasses(classes);
            } else if (data.getClass() == GraphResponse.class) {
                GraphResponse graph = (GraphResponse) data;
                view.storeGraph(graph);
                viewCard.showGraph(graph);
            } else if (data.getClass() == GraphEdgesResponse.class) {
                GraphEdgesResponse edges = (GraphEdgesResponse) data;
                view.storeGraphEdges(edges);
                viewCard.showGraphEdges(edges);
            } else if (data.getClass() == GraphPathResponse.class) {
                GraphPathResponse path = (GraphPathResponse) data;
                view.storeGraphPath(path);
                viewCard.showGraphPath(path);
            } else if (data.getClass() == GraphNodesResponse.class) {
                GraphNodesResponse nodes = (GraphNodesResponse) data;
                view.storeGraphNodes(nodes);
                viewCard.showGraphNodes(nodes);
            } else if (data.getClass() == InstancesResponse.class) {
                InstancesResponse instances = (InstancesResponse) data;
                // Labels for the new instances are fetched first and the card is updated
                // afterwards, later on the event thread if any label had to be fetched.
                List list = view.addInstances(instances);
                loadLabelsThen(list, () -> viewCard.showInstances(list, instances.getStart(), instances.getTotal()));
            } else if (data.getClass() == ObjectSearchResponse.class) {
                viewCard.showSearchResult((ObjectSearchResponse) data);
            } else if (data.getClass() == RetainedSizeResponse.class) {
                RetainedSizeResponse sizes = (RetainedSizeResponse) data;
                // An aborted calculation shows a message; otherwise the sizes go into the cache
                // statistics and the step description is rebuilt with the size range.
                if (sizes.isAborted()) {
                    IconLoader.showCalculationFailedMessage();
                } else {
                    view.getStatistics().setRetainedSize(sizes.getRetainedSize());
                    view.getStatistics().setDeepSize(sizes.getDeepSize());
                    refreshSelection();
                    viewCard.refreshSizes();
                }
            } else if (data.getClass() == NodeListResponse.class) {
                // The node selection is created right away, but it is shown only once any missing
                // labels of its nodes are loaded.
                List list = ((NodeListResponse) data).getNodes();
                SnapshotDataCache.NodeSelection selection = view.createNodeSelection(list);
                loadLabelsThen(list, () -> viewCard.showNodeSelection(selection));
            }
            return;
        }
    }

    /**
     * Examples: 1 object with class data Foo as a sentence gives "A new object set has been
     * created. It consists of 1 instance of Foo."; 3 objects without class data in 2 classes give
     * "3 objects in 2 classes"; 0 gives "no objects". A negative count appends nothing.
     */
    private String describeObjects(HeapDumpSetData objectSet, boolean sentence) {
        StringBuilder builder = new StringBuilder();
        if (sentence) {
            builder.append("A new object set has been created. It consists of ");
        }
        int count = objectSet.getObjectCount();
        if (count > 0) {
            builder.append(FrontendApplication.formatNumber(count));
            ClassData classData = objectSet.getClassData();
            if (classData != null) {
                builder.append(" instance");
                if (count > 1) {
                    builder.append('s');
                }
                builder.append(" of ");
                builder.append(classData.getName());
            } else {
                builder.append(" objects in ");
                builder.append(FrontendApplication.formatNumber(objectSet.getClassCount()));
                builder.append(" classes");
            }
        }
        if (count == 0) {
            builder.append("no objects");
        }
        if (sentence) {
            builder.append(".");
        }
        return builder.toString();
    }

    public boolean isBusy() {
        return getModel().isBusy();
    }

    /**
     * A cached analysis forces history viewing and the old dump mode, whatever the data set's own
     * flags say.
     */
    public void applyDataSet(DataSet dataSet) {
        cachedAnalysis = dataSet.isCachedAnalysis();
        if (cachedAnalysis) {
            setViewingHistory(true);
            useNewDump = false;
        } else {
            setViewingHistory(dataSet.isViewingHistory());
            useNewDump = dataSet.isUseNewDump();
        }
    }

    /**
     * False when the frame has no session configuration, so no dialog is shown then.
     */
    private boolean isAutoGroup() {
        SessionConfig sessionConf = ((SessionFrame) getFrame()).getSessionConf();
        if (sessionConf != null) {
            return sessionConf.getHeapWalkerSettings().isShowViewHelperDialog();
        }

        return false;
    }

    /**
     * Switches the helper dialog off in the session settings and saves the profiler configuration
     * asynchronously.
     */
    private void clearAutoGroup() {
        SessionConfig sessionConf = ((SessionFrame) getFrame()).getSessionConf();
        if (sessionConf != null) {
            sessionConf.getHeapWalkerSettings().setShowViewHelperDialog(false);
            ProfilerConfig.getInstance().saveAsync();
        }
    }

    /**
     * pendingSelections is left untouched, so a queue built by showInHeapWalker survives the reset
     * that takeHeapDump performs when its dump starts.
     */
    private void resetState() {
        selectionTools.clear();
        cachedViews.clear();
        viewCards.forExisting(HeapWalkerCard::clear);
        currentStep = new SnapshotSelectionStep(useNewDump, this);
        pendingAction = null;
        viewingHistory = false;
        currentGroups = null;
        currentObjectSet = null;
    }

    /**
     * Syncs the shared toggle model with the show-selection-steps setting of the session.
     */
    private void updateFilterSelection() {
        filterModel.setSelected(((SessionFrame) getFrame()).getSessionConf().getHeapWalkerSettings().isShowSelectionSteps());
    }

    private ProfilingController getModel() {
        return ((SessionFrame) getFrame()).getController();
    }

    /**
     * Applies one queued entry per call, in the order showInHeapWalker added them; an empty queue
     * ends the replay and shows the results.
     */
    private void processPending() {
        if (pendingSelections.size() == 0) {
            pendingSelections = null;
            showResults();
            return;
        }

        HeapWalkerCard viewCard = getViewCard();
        Object next = pendingSelections.removeFirst();
        if (next instanceof ObjectSelection) {
            ObjectSelection selection = (ObjectSelection) next;
            // Package scope remains only when every item was a group (see ObjectSelection), and
            // the items are copied into a ClassRef array for selectPackages.
            if (selection.scope == AggregationLevel.PACKAGE) {
                ClassRef[] refs = new ClassRef[selection.objects.length];
                System.arraycopy(selection.objects, 0, refs, 0, selection.objects.length);
                viewCard.selectPackages(refs);
            } else if (!viewCard.selectClasses(selection.objects)) {
                String name = selection.objects.length == 1
                      ? selection.objects[0].getDisplayName(getFrameRegistry().getNameFormat())
                      : "the selected classes";
                IconLoader.showMessage(((SessionFrame) getFrame()).getWindow(),
                      "No objects of " + name + "\ncould be found in the heap snapshot.", null, JOptionPane.WARNING_MESSAGE);
                pendingSelections = null;
                showResults();
            }
        } else if (next instanceof SelectedInstances) {
            SelectedInstances instances = (SelectedInstances) next;
            viewCard.selectInstances(instances.selectionNode, instances.scope, instances.filter, instances.expandChildren);
        } else if (next instanceof SelectedClasses) {
            SelectedClasses classes = (SelectedClasses) next;
            if (classes.expandChildren) {
                viewCard.selectClassesExpanded(classes.selectionNode, classes.scope, classes.filter);
            } else {
                viewCard.selectClassesPath(classes.selectionNode, classes.scope, classes.filter);
            }
        } else if (next instanceof ObjectIdSelection) {
            ObjectIdSelection selection = (ObjectIdSelection) next;
            viewCard.selectObject(selection.objectId, selection.classId, selection.description);
        } else if (next instanceof ResetSelection) {
            viewCard.getSelectionView().reset();
        }
    }

    /**
     * Fetches a missing label synchronously on the calling thread; the result is null when the
     * node has no label to load.
     */
    public String getObjectLabel(BaseTreeModel node) {
        if (node.getLabel() == null && node.isLabelAvailable()) {
            loadLabels(Collections.singletonList(node));
        }

        return node.getLabel();
    }

    public void loadLabels(List<BaseTreeModel> nodes) {
        loadLabelsThen(nodes, null);
    }

    /**
     * Collects the ids of nodes that can have a label but lack one. Without a task the labels are
     * fetched at once; with a task, the fetch and the task are queued on the event thread and the
     * task runs under the lock. With nothing to fetch, the task runs immediately on the caller's
     * thread.
     */
    public void loadLabelsThen(List<BaseTreeModel> nodes, Runnable task) {
        Collector ids = new ValueCollector();
        ClassLookup nodeMap = new ClassMap<>(nodes.size());

        for (BaseTreeModel node : nodes) {
            if (node.isLabelAvailable() && node.getLabel() == null) {
                long id = node.getObjectId();
                ids.add(id);
                nodeMap.put(id, node);
            }
        }

        if (ids.size() > 0) {
            if (task != null) {
                SwingUtilities.invokeLater(() -> {
                    fillLabels(ids, nodeMap);
                    synchronized (getLock()) {
                        task.run();
                    }
                });
            } else {
                fillLabels(ids, nodeMap);
            }
        } else if (task != null) {
            task.run();
        }
    }

    /**
     * Label entries whose id has no matching node are skipped.
     */
    private void fillLabels(Collector ids, ClassLookup<BaseTreeModel> nodeMap) {
        ((SessionFrame) getFrame()).getController().fetchLabels(ids).forEach((objectId, label) -> {
            BaseTreeModel node = nodeMap.get(objectId);
            if (node != null) {
                node.setLabel(label);
            }
        });
    }

    /**
     * Aborts the running request first. If a step was started through applySettings, the card's
     * selection is cancelled, the step restores itself and the previous view comes back; otherwise
     * only the view options of the current cache are reset.
     */
    public void goBack() {
        getModel().abortRequest();

        if (selectionRestored) {
            getViewCard().cancelSelection();

            currentStep.restore();

            resetViewState();
        } else {
            getViewFor().resetOptions();
        }
    }

    public String getAddressLabel(BaseTreeModel obj) {
        return formatAddress(obj, true);
    }

    /**
     * An id of -1 gives an empty string. When getQueueSize returns 8 the full 64-bit id is
     * printed, otherwise only its low 32 bits, so id 0x1000000ff prints as 0x1000000ff or as 0xff;
     * with parens it becomes (0xff).
     */
    public String formatAddress(BaseTreeModel node, boolean parens) {
        final long objectId = node.getObjectId();
        if (objectId == -1L) {
            return "";
        } else {
            StringBuilder result = new StringBuilder();
            if (parens) {
                result.append('(');
            }
            result.append("0x");

            ProfilingController c = ((SessionFrame) getFrame()).getController();

            if (c.getQueueSize() == 8) {
                result.append(Long.toHexString(objectId));
            } else {
                result.append(Integer.toHexString((int) objectId));
            }

            if (parens) {
                result.append(')');
            }

            return result.toString();
        }
    }

    /**
     * Null while no analysis view is docked.
     */
    public List<FilterItem> getGroupEntries(long groupId, int maxDepth) {
        if (analysisView != null) {
            return analysisView.getStackFrames(groupId, maxDepth);
        }

        return null;
    }

    /**
     * True for recorded state that is not heap dump data.
     */
    @Override
    public boolean isRelevant(SnapshotData.RecordedState recordedState) {
        return !recordedState.isHeapDumpData();
    }

    @Override
    public NoticeComponent getNotice() {
        return getHelpPanel();
    }

    @Override
    public SectionPanel getSection() {
        return getOwnerModel();
    }

    /**
     * toString returns the label; the value returned by showCommandLinks is cast to this type, and
     * null ends showInHeapWalker.
     */
    private enum ShowTarget {
        CURRENT("Show in current heap dump"), NEW("Show in new heap dump");

        private String label;

        private ShowTarget(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Queue entry for an instance path; expandChildren is passed on to selectInstances.
     */
    private class SelectedInstances extends ScopedSelection {
        private SelectionPath selectionNode;
        private boolean expandChildren;

        private SelectedInstances(AggregationLevel scope,
                                  ProbeSelection filter,
                                  SelectionPath selectionNode,
                                  boolean expandChildren) {
            super(scope, filter);

            this.selectionNode = selectionNode;
            this.expandChildren = expandChildren;
        }
    }

    /**
     * Queue entry for a class path; expandChildren chooses selectClassesExpanded over
     * selectClassesPath.
     */
    private class SelectedClasses extends ScopedSelection {
        private SelectionPath selectionNode;
        private boolean expandChildren;

        private SelectedClasses(AggregationLevel scope,
                                ProbeSelection filter,
                                SelectionPath selectionNode,
                                boolean expandChildren) {
            super(scope, filter);

            this.selectionNode = selectionNode;
            this.expandChildren = expandChildren;
        }

    }

    /**
     * Keeps its own ProbeSelection, filled through copyFrom, instead of holding the provider's
     * instance.
     */
    private abstract class ScopedSelection extends Selection {
        protected final ProbeSelection filter;

        public ScopedSelection(AggregationLevel scope, ProbeSelection filter) {
            super(scope);

            this.filter = new ProbeSelection().copyFrom(filter);
        }

    }

    /**
     * PACKAGE scope is lowered to CLASS as soon as one item is not an ItemGroup; for example, a
     * group and a plain class together give CLASS, while two groups keep PACKAGE.
     */
    private class ObjectSelection extends Selection {
        private ClassItem[] objects;

        private ObjectSelection(AggregationLevel scope, ClassItem[] objects) {
            super(scope);

            if (scope == AggregationLevel.PACKAGE) {
                for (ClassItem item : objects) {
                    if (!(item instanceof ItemGroup)) {
                        this.scope = AggregationLevel.CLASS;
                        break;
                    }
                }
            }

            this.objects = objects;
        }

    }

    /**
     * Marker entry with no data; processPending resets the card's selection view when it reaches
     * one.
     */
    private class ResetSelection {
    }

    /**
     * Not a Selection subclass, so it carries no scope; the ids come from findMonitorObject or
     * findControlObject, and the description labels the selection on the card.
     */
    private class ObjectIdSelection {
        private long objectId;
        private long classId;
        private String description;

        private ObjectIdSelection(
              long objectId,
              long classId,
              String description) {
            super();

            this.objectId = objectId;
            this.classId = classId;
            this.description = description;
        }

    }

    /**
     * Base for entries that carry a scope; scope is not final because ObjectSelection may lower
     * PACKAGE to CLASS.
     */
    private class Selection {
        protected AggregationLevel scope;

        private Selection(AggregationLevel scope) {
            super();
            this.scope = scope;
        }
    }
}
