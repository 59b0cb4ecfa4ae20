/*
 * Drives the heap walker panel. It sends heap dump and follow-up queries to the session, matches
 * each asynchronous reply against the latest request id, and shows the result on either a waiting
 * card or a results card. Each request method refreshes the current view and overwrites requestId,
 * so onMessage drops replies to older requests. Object sets are registered in objectSetViews, and
 * the first set shown after that map is cleared becomes the base set. Selections handed over from
 * other views are queued in pendingGroups and replayed one reply at a time. Shared state is mostly
 * changed under getLock(), and display work is moved onto the Swing event thread.
 */
package com.zendeno.frontend.heap.walker;

import com.sylanex.widgets.DialogResult2;
import com.sylanex.widgets.ErrorDialog;
import com.uikit.swing.widgets.menus.ToolbarLayout;
import com.dialog.commandlink.Option;
import com.dialog.commandlink.OptionList;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.commands.heap.AnalysisRequest;
import com.zendeno.core.comm.commands.heap.ObjectQuery;
import com.zendeno.core.comm.commands.heap.RetainedQuery;
import com.zendeno.core.comm.events.Message;
import com.zendeno.core.comm.events.MessageListener;
import com.zendeno.core.comm.events.RequestEvent;
import com.zendeno.core.comm.events.ResultListener;
import com.zendeno.core.comm.response.ArrayMessage;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.FieldsMessage;
import com.zendeno.core.comm.response.GroupResult;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.HeapStatusMessage;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.comm.response.InstanceMessage;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.ObjectListResult;
import com.zendeno.core.comm.response.ObjectSetMessage;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.core.comm.response.ReferrersMessage;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.FieldFilter;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.PackageNode;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.TypedRef;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.model.analysis.AnalysisOptions;
import com.zendeno.settings.HelpTopic;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.cardviews.CardPanel;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.settings.help.HelpView;
import com.zendeno.frontend.views.SessionWindow;
import com.zendeno.frontend.views.calltree.SelectedObjects;
import com.zendeno.frontend.views.calltree.nodes.CallTreeNode;
import com.zendeno.frontend.views.heapwalker.controls.ActionBar;
import com.zendeno.frontend.views.heapwalker.controls.ToggleAction;
import com.zendeno.frontend.views.heapwalker.controls.Toolbar;
import com.zendeno.frontend.views.heapwalker.history.SelectionStepModel;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;
import com.zendeno.frontend.heapwalker.selection.SnapshotStepPanel;
import com.zendeno.frontend.heap.actions.AllocationsAction;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.heap.actions.TimeAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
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
import javax.swing.SwingUtilities;

/**
 * Listens to the session for both request progress events and result messages. registerHandlers
 * routes every result type this view handles into onMessage, except RefreshResult, which has its
 * own listener.
 */
public class HeapWalkerView extends CardPanel<MainWindow> implements MessageListener, ResultListener {
    public static final String WAITING_MESSAGE = "Waiting for new object set ...";
    public static final Color GREY_COLOR = new Color(128, 128, 128);
    private static final String VIEW_ID = "zendeno.views.heapwalker";
    private static final String WAIT_CARD = "waitCard";
    private static final String VIEW_CARD = "viewCard";
    private static final String NO_OBJECTS_MESSAGE = "There are no objects to be displayed.";
    /**
     * Id of the most recent request sent to the session. Incoming results and progress events
     * carrying any other id are ignored. The constructor and onDeactivate set it to -1 so that no
     * earlier reply matches.
     */
    private int requestId;
    private HelpView helpPage;
    private SelectionActions actions;
    /**
     * The object set whose views are shown now. previousSet holds the value that saveViewState saw
     * just before a new request replaced it.
     */
    private HeapDumpSetData currentSet;
    private HeapDumpSetData previousSet;
    private InspectionResult previousInspection;
    private InspectionResult currentInspection;
    /**
     * Selection step model behind the profile tree. saveViewState swaps in the model for a pending
     * request. resetToCurrentView and selectObjectSet restore it from the current set's
     * ObjectSetModel, and resetView recreates it from scratch.
     */
    private SelectionStep resultModel;
    /**
     * True from saveViewState until a reply has been displayed or the view has been reset.
     * onSnapshotChanged uses it to roll back an unanswered request.
     */
    private boolean pendingRefresh;
    /**
     * One ObjectSetModel per displayed set, keyed by the set itself. dispatchResult drops any
     * follow-up reply whose current set has no entry here, and an empty map marks the next
     * displayed set as the base set.
     */
    private Map<HeapDumpSetData, ObjectSetModel> objectSetViews;
    /**
     * The first set shown after the map was cleared, that is, the whole heap dump.
     * isBaseSetSelected compares against it to decide whether the action bar is usable.
     */
    private HeapDumpSetData baseSet;
    /**
     * Returned by getCurrentModel while no set is current, so callers get a model instead of null
     * in that state.
     */
    private ObjectSetModel emptyModel;
    /**
     * Action that createSetAction uses to display the next new set. displayObjectSet clears it
     * after each set is shown, and resetView also clears it.
     */
    private HeapAction currentAction;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private ToggleAction toggleAction;
    /**
     * Button model taken from the checkbox menu item in buildMenu. layoutToolbar hands it to the
     * toolbar check item, so both controls show the same selection.
     */
    private ButtonModel toggleModel;
    private SnapshotStepPanel waitPanel;
    private ProfileViewPanel resultsPanel;
    private boolean objectSetActive;
    /**
     * Heap dump options dialog. It is created lazily by ensureDumpOptions and reused, so the
     * choices made in it persist between dumps.
     */
    private HeapSnapshotOptions dumpOptions;
    private boolean retainedSizes;
    private boolean primitiveData;
    private boolean cachedAnalysis;
    /**
     * Builder for new-set actions while the analysis cache is on. It is created on first use in
     * createSetAction and kept for later sets.
     */
    private HeapSelection groupBuilder;
    /**
     * Queue of selections to replay after a heap dump, or null when no replay is active.
     * showSelectedObjects fills it in a fixed order, and processPendingGroup consumes one entry
     * per reply. Any failure sets it back to null, which lets showViewCardIfEmpty reveal the
     * results card.
     */
    private LinkedList<Object> pendingGroups;
    /**
     * Id of the heap dump in progress. It comes either from the progress view's current time, in
     * which case it is also used as a bookmark, or is derived from the bytes sent when analysis is
     * forced.
     */
    private int heapDumpId;
    /**
     * Becomes true once an object set or inspection reply has been displayed. Only after that do
     * other replies advance the pending group queue.
     */
    private boolean groupsLoaded;
    /**
     * One-shot task that runs on the next onRefresh and is then cleared. showAnalysisWarnings uses
     * it to post a notification after the dump is on screen.
     */
    private Runnable pendingCallback;
    /**
     * Choices offered when objects should be shown while a heap dump already exists. toString
     * returns the label, so the list dialog displays the text.
     */
    private enum HeapDumpChoice {
        CURRENT("Show in current heap dump"),
        NEW("Show in new heap dump");

        private String label;

        HeapDumpChoice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Base for queued selections. It carries the aggregation level, and the field is protected and
     * non-final so that ClassSelection can lower it after construction.
     */
    private class GroupBase {
        protected AggregationLevel kind;

        private GroupBase(AggregationLevel kind) {
            this.kind = kind;
        }
    }

    private class ClassSelection extends GroupBase {
        private TypedRef[] selection;

        private ClassSelection(AggregationLevel kind, TypedRef[] selection) {
            super(kind);
            // a package selection that contains non-package entries falls back to class level
            if (kind == AggregationLevel.PACKAGE) {
                for (TypedRef typeRef : selection) {
                    if (!(typeRef instanceof PackageNode)) {
                        this.kind = AggregationLevel.CLASS;
                        break;
                    }
                }
            }
            this.selection = selection;
        }
    }

    /**
     * Queued instance group. processPendingGroup replays it through showReferencesFor, passing the
     * level and flag through unchanged.
     */
    private class InstanceGroup extends GroupBase {
        private CallTreeNode group;
        private boolean flag;

        private InstanceGroup(AggregationLevel kind, CallTreeNode group, boolean flag) {
            super(kind);
            this.group = group;
            this.flag = flag;
        }
    }

    /**
     * Queued array group. processPendingGroup uses its flag to choose between showChronoFor (true)
     * and showAllocationsFor (false).
     */
    private class ArrayGroup extends GroupBase {
        private CallTreeNode group;
        private boolean flag;

        private ArrayGroup(AggregationLevel kind, CallTreeNode group, boolean flag) {
            super(kind);
            this.group = group;
            this.flag = flag;
        }
    }

    /**
     * Queued monitor selection. showSelectedObjects fills monitorId with the value returned by
     * getMonitorValue and holderId with the monitor's index.
     */
    private class MonitorSelection {
        private long monitorId;
        private long holderId;

        private MonitorSelection(long monitorId, long holderId) {
            this.monitorId = monitorId;
            this.holderId = holderId;
        }
    }

    /**
     * Queued monitor reference. It is resolved by selectOutgoingReferences, and a false result
     * stops the replay with a message.
     */
    private class MonitorRef {
        private long monitorId;

        private MonitorRef(long monitorId) {
            this.monitorId = monitorId;
        }
    }

    /**
     * Starts with no outstanding request (-1) and an empty set map. The UI panels, toolbar and
     * toggle are not built here; they are created by the overridden hooks further down.
     */
    public HeapWalkerView(SessionWindow window) {
        super(window);
        requestId = -1;
        objectSetViews = new HashMap<HeapDumpSetData, ObjectSetModel>();
        actions = new SelectionActions(this);
        emptyModel = new ObjectSetModel();
        setTitle("Heap Walker");
    }

    /**
     * Picks the unit by thresholds and uses integer division, so values are truncated, not
     * rounded. Traced: 0 gives "n/a", 9999 gives "9999 bytes", 10000 gives "9 kB" (10000/1024),
     * 10000000 gives "9 MB" (10000000/1024/1024). A negative size falls through to the bytes
     * branch.
     */
    public static String formatSize(long size) {
        String result = "n/a";
        if (size != 0) {
            if (size >= 10000000L) {
                result = String.valueOf(size / 1024 / 1024) + " MB";
            } else if (size >= 10000L) {
                result = String.valueOf(size / 1024) + " kB";
            } else {
                result = String.valueOf(size) + " bytes";
            }
        }
        return result;
    }

    /**
     * Returns false, after telling the user why, when the agent's profiling interface version
     * cannot provide primitive data or when no probe is loaded. Callers are expected to abort the
     * action on false.
     */
    public boolean checkPrimitiveData() {
        SessionController controller = getMainWindow().getSessionController();
        if (controller.getJvmtiVersion() == AgentInterface.JVMTI10 || controller.getJvmtiVersion() == AgentInterface.JVMTI11_RESTRICTED) {
            GuiHelper.showMessage(this, "The profiling interface of the profiled JVM does not give access to primitive data.\n" +
                "Please use a more recent Oracle JVM (1.6+) for profiling.", 2);
            return false;
        }
        if (!controller.isProbeLoaded()) {
            GuiHelper.showMessage(this, "No primitive data has been recorded, either due to an explicit heap dump option, or because\n" +
                "a 1.5 JVM was used for profiling.\n\n"
                + "Please take a heap dump that includes primitive data in order to use this functionality.", 2);
            return false;
        }
        return true;
    }

    /**
     * Returns false, after explaining why, when a snapshot is being loaded instead of a live
     * session or when the agent uses the JVMPI interface. Only when both checks pass does the
     * caller proceed.
     */
    public boolean checkLiveSession() {
        SessionController controller = getMainWindow().getSessionController();
        if (controller.isLoadingSnapshot()) {
            GuiHelper.showMessage(this, "<html>This functionality does not work for snapshots, it <b>requires a live session</b>." +
                "<br><br>This is because the actual objects that would be used in the script" +
                "<br>cannot be recreated from a snapshot.", 2);
            return false;
        }
        if (controller.getJvmtiVersion() == AgentInterface.JVMPI) {
            GuiHelper.showMessage(this, "<html>This functionality <b>requires the JVMTI profiling interface</b>, which is not available in the profiled JVM." +
                "<br><br>" +
                "Please use a <b>1.5 JVM or higher</b> for profiling.", 2);
            return false;
        }
        return true;
    }

    /**
     * Enabling turns the action bar on only while a derived set or inspection is shown, because
     * isBaseSetSelected is true for the base set. Disabling switches everything off
     * unconditionally.
     */
    public void setViewEnabled(boolean enabled) {
        resultsPanel.setItemsEnabled(enabled);
        toolbar.setEnabled(enabled);
        toggleAction.setEnabled(enabled);
        if (enabled) {
            actions.enableActions();
            actionBar.setEnabled(!isBaseSetSelected());
        } else {
            actions.disableActions();
            actionBar.setEnabled(false);
        }
    }

    public HeapDumpSetData getCurrentSet() {
        return currentSet;
    }

    public HeapDumpSetData getBaseSet() {
        return baseSet;
    }

    public boolean isRetainedSizes() {
        return retainedSizes;
    }

    public boolean isPrimitiveData() {
        return primitiveData;
    }

    /**
     * Uses the name of the visible results view as the help page. It falls back to the view id
     * when there is no results panel, when the panel is hidden, or when the panel reports no name.
     */
    @Override
    public String getHelpPage() {
        String page = null;
        if (resultsPanel == null) {
            return VIEW_ID;
        } else {
            if (resultsPanel.isVisible()) {
                page = resultsPanel.getCurrentViewName();
            }
            if (page == null) {
                page = VIEW_ID;
            }
        }
        return page;
    }

    /**
     * Switches to an already received set without contacting the session. resultModel is replaced
     * only when a model is registered for that set; otherwise the previous model stays in place.
     */
    public void selectObjectSet(HeapDumpSetData setData) {
        currentSet = setData;
        ObjectSetModel model = objectSetViews.get(setData);
        if (model != null) {
            resultModel = model.getSelectionStep();
        }
        resultsPanel.setAllViewsSelected(false);
        resultsPanel.refreshReferenceDetail();
    }

    /**
     * Records the current state and the model for the new set, then displays the set directly. The
     * same sequence a reply would take through onMessage is used here without a request.
     */
    public void showObjectSetWithModel(HeapDumpSetData setData, SelectionStep selectionStep) {
        saveViewState(selectionStep);
        displayObjectSet(setData);
    }

    public void showInspectionWithModel(InspectionResult inspectionResult, SelectionStep selectionStep) {
        saveViewState(selectionStep);
        displayInspection(inspectionResult);
    }

    public HeapDumpSetData getPreviousSet() {
        return previousSet;
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    public boolean isObjectSetActive() {
        return objectSetActive;
    }

    public void setObjectSetActive(boolean showObjectSet) {
        this.objectSetActive = showObjectSet;
    }

    public int getHeapDumpId() {
        return heapDumpId;
    }

    public SelectionActions getActions() {
        return actions;
    }

    /**
     * Returns null when the main window has no filter settings, so the snapshot handlers below
     * skip events in that case.
     */
    public AnalysisOptions getAnalysisOptions() {
        FilterSettings filterSettings = getMainWindow().getFilterSettings();
        if (filterSettings != null) {
            return filterSettings.getAnalysisOptions();
        }
        return null;
    }

    /**
     * Reacts only to events for the snapshot named in the current analysis options, and takes the
     * view lock so no reply is displayed while the view refreshes.
     */
    @Override
    public void onSnapshotRefresh(SnapshotEvent e) {
        synchronized (getLock()) {
            AnalysisOptions options = getAnalysisOptions();
            if (options != null && e.getSnapshotId().equals(options.getSnapshotId())) {
                resultsPanel.refreshView();
            }
        }
    }

    /**
     * The toggle is synced before the views are updated, so the reloaded views see the stored
     * toggle state.
     */
    @Override
    public void onSnapshotReload(SnapshotEvent e) {
        synchronized (getLock()) {
            AnalysisOptions options = getAnalysisOptions();
            if (options != null && e.getSnapshotId().equals(options.getSnapshotId())) {
                syncToggleState();
                resultsPanel.updateAllViews(e);
                resultsPanel.refreshView();
            }
        }
    }

    /**
     * When the results card is not showing, the help view is replaced by nothing. The deferred
     * callback runs once and is then dropped.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        if (!getCurrentCard().equals(VIEW_CARD)) {
            showHelp(null);
        }
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    public void runAction(Action action) {
        setActiveAction(action);
    }

    public void refreshHelp() {
        showHelp(getHelpView());
    }

    /**
     * A null inspection returns the reference detail to the plain object set display.
     */
    public void setInspection(InspectionResult inspection) {
        currentInspection = inspection;
        if (inspection != null) {
            resultsPanel.showReferenceDetailFor(inspection, null);
        } else {
            resultsPanel.showReferenceDetail();
        }
    }

    public InspectionResult getCurrentInspection() {
        return currentInspection;
    }

    public InspectionResult getPreviousInspection() {
        return previousInspection;
    }

    /**
     * Ignores events for other requests. Progress goes to the waiting card while it is on screen,
     * and to the filter display of the results panel otherwise.
     */
    @Override
    public void onRequestEvent(RequestEvent e) {
        if (e.getRequestId() != requestId) {
            return;
        }
        if (waitPanel.isShowing()) {
            waitPanel.onEvent(e);
        } else {
            resultsPanel.showFilter(e);
        }
    }

    @Override
    public void onMessage(Message message) {
        final CommResult result = message.getResult();
        synchronized (getLock()) {
            // Stale replies are filtered on the caller's thread before anything is queued on the
            // Swing thread.
            if (result.getRequestId() != requestId) {
                return;
            }
        }
        // All display work happens on the event thread, under the same lock that the request
        // methods use to update requestId.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    resultsPanel.clearCurrentView();
                    if (result instanceof HeapDumpSetData) {
                        displayObjectSet((HeapDumpSetData) result);
                        // A set or inspection reply marks the group queue as ready, so that later
                        // replies can drive processPendingGroup.
                        groupsLoaded = true;
                    } else if (result instanceof InspectionResult) {
                        displayInspection((InspectionResult) result);
                        groupsLoaded = true;
                    } else {
                        dispatchResult(result);
                        // The next queued group is handled in a separate event so that the current
                        // reply finishes displaying first. This happens only once a set or
                        // inspection has arrived during the replay.
                        if (pendingGroups != null && groupsLoaded) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    processPendingGroup();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows an inspection as a new derived view. The model records the inspection before any
     * check, and the out-of-memory and no-groups paths then call resetToCurrentView to restore the
     * current set's model.
     */
    private void displayInspection(InspectionResult inspection) {
        resultModel.handleMessage(inspection);
        if (inspection.isOutOfMemory()) {
            GuiHelper.showOutOfMemoryHint();
            resetToCurrentView();
            return;
        }
        // An inspection with no groups shows the server's message, or the generic one when the
        // server sent none, and stays on the current view.
        if (inspection.getGroups().size() == 0) {
            String message = inspection.getMessage();
            if (message == null) {
                message = NO_OBJECTS_MESSAGE;
            }
            GuiHelper.showMessage(getDialogParent(), message, 1);
            resetToCurrentView();
            return;
        }
        // The action is built from a text such as "The inspection has created 3 groups of
        // objects." A null action means nothing can be shown, so the view rolls back.
        HeapAction action = createSetAction(describeInspection(inspection));
        if (action != null) {
            currentInspection = inspection;
            resultsPanel.getProfileTree().setModel(resultModel);
            resultsPanel.showReferenceDetailFor(currentInspection, action);
        } else {
            resetToCurrentView();
        }
    }

    private String describeInspection(InspectionResult inspection) {
        StringBuilder sb = new StringBuilder();
        sb.append("The inspection has created ");
        sb.append(inspection.getGroups().size());
        sb.append(" groups of objects.");
        return sb.toString();
    }

    /**
     * Refresh replies arrive on a session thread. When a refresh is ready, a new non-forced
     * analysis without dominators is started on the event thread.
     */
    private void onRefreshComplete(RefreshResult result) {
        if (result.isReady()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ensureDumpOptions();
                    startHeapAnalysis(false, false);
                }
            });
        }
    }

    /**
     * Opens a set on the results panel without a request. It registers a model only if the set has
     * none yet, and points the model selection and the action context at the set.
     */
    public void openObjectSet(HeapDumpSetData setData) {
        resultModel.setSelected(setData);
        if (!objectSetViews.containsKey(setData)) {
            objectSetViews.put(setData, new ObjectSetModel(setData, resultModel, this));
        }
        currentSet = setData;
        refreshSummary();
        resultsPanel.setAllViewsSelected(false);
        resultsPanel.showDefaultView();
        actions.updateContext(currentSet, currentInspection);
        pendingRefresh = false;
    }

    /**
     * Displays a newly received object set. A script error or an empty set (outside a replay)
     * shows a message and rolls back. The first set after a reset becomes the base set; later sets
     * are shown through a new-set action.
     */
    public void displayObjectSet(HeapDumpSetData setData) {
        synchronized (getLock()) {
            // An unrecoverable error from a script aborts display with an error dialog and rolls
            // back to the previous view.
            if (setData.getUnrecoverableError() != null) {
                ErrorDialog dialog = ErrorDialog.create(getDialogParent());
                dialog.setTitle("Script Execution Error");
                dialog.setMessage("The script has thrown the following exception:");
                dialog.setThrowable(setData.getUnrecoverableError());
                dialog.setHint("The operation could not be completed.");
                dialog.setVisible(true);
                resetToCurrentView();
                return;
            }
            // While a group replay runs, an empty set is still displayed, so the replay can carry
            // on over it.
            if (pendingGroups == null && setData.getArrayCount() + setData.getObjectCount() == 0) {
                GuiHelper.showMessage(getDialogParent(), NO_OBJECTS_MESSAGE, 1);
                resetToCurrentView();
                return;
            }
            HeapAction action = null;
            String itemId = HeapAction.NEW_DATA_SET_COMMAND;
            // An empty map means this is the first set of a fresh dump, so errors and analysis
            // warnings are reported only here.
            if (objectSetViews.size() == 0) {
                boolean error = setData.isError();
                if (error) {
                    if (setData.getThrowable() != null) {
                        getSession().showUnrecoverableError(setData.getThrowable(), null);
                    } else {
                        GuiHelper.showMessage(getDialogParent(),
                            "The heap snapshot could not be taken due to a JVM error.\n" +
                            "Please try again at a later time.", 0);
                    }
                }
                showAnalysisWarnings(setData);
                boolean loadingSnapshot = getSession().isLoadingSnapshot();
                toolbar.setEnabled(!loadingSnapshot);
                // A failed dump, or a loaded snapshot with no instances, shows the empty card and
                // abandons any replay, because there is no base set to show.
                if (error || (setData.getInstanceCount() == 0 && loadingSnapshot)) {
                    showEmptyCard();
                    pendingGroups = null;
                    pendingRefresh = false;
                    return;
                }
                // The base set opens through the object summary item with the history command.
                // Later sets use the new-data-set command.
                baseSet = setData;
                objectSetActive = true;
                action = resultsPanel.getObjectSummaryItem();
                itemId = HeapAction.HISTORY_COMMAND;
            }
            resultModel.setSelected(setData);
            if (action == null) {
                action = createSetAction(describeObjectSet(setData, true));
            }
            // The set is registered and made current before the action runs, because the action
            // and refreshSummary read currentSet and its model.
            if (action != null) {
                resultsPanel.showReferenceDetail();
                currentInspection = null;
                objectSetViews.put(setData, new ObjectSetModel(setData, resultModel, this));
                currentSet = setData;
                refreshSummary();
                resultsPanel.getProfileTree().setModel(resultModel);
                action.actionPerformed(new ActionEvent(this, 0, itemId));
                actions.updateContext(currentSet, null);
                currentAction = null;
            } else if (currentSet != null) {
                resetToCurrentView();
            }
            // The tree's busy state, set by saveViewState, is cleared on the paths that reach this
            // point, including the no-action path.
            resultsPanel.getProfileTree().setBusy(false);
            pendingRefresh = false;
        }
    }

    /**
     * Chooses the action that will display a new set. Allocation and time views are swapped for
     * outgoing references while an HPROF snapshot is loading. With the cache on and no replay
     * active, the group builder produces the action from the current selections. Otherwise
     * currentAction is used, falling back to the object summary item.
     */
    private HeapAction createSetAction(String label) {
        if (getSession().isHprofSnapshotLoading() &&
            (currentAction instanceof AllocationsAction ||
            currentAction instanceof TimeAction)) {
            currentAction = resultsPanel.getOutgoingReferencesItem();
        }
        HeapAction action;
        if (isCacheEnabled() && pendingGroups == null) {
            if (groupBuilder == null) {
                groupBuilder = new HeapSelection(resultsPanel);
            }
            groupBuilder.setReferenceSelection(resultsPanel.getReferencesView().getSelection());
            groupBuilder.setClassSelection(resultsPanel.getClassesView().getSelection());
            groupBuilder.setAction(currentAction);
            groupBuilder.setLabel(label);
            groupBuilder.setVisibleState(true);
            action = groupBuilder.build();
            if (action != null) {
                action.updateFromHeap(groupBuilder);
            } else {
                resultsPanel.reloadCurrentView();
            }
            // Turning the cache off also clears the shared ConfigManager.
            if (groupBuilder.needsFreshAnalysis()) {
                disableAnalysisCache();
            }
        } else {
            // During a replay the cache path is skipped, so a queued selection always gets a
            // concrete action.
            action = currentAction != null ? currentAction : resultsPanel.getObjectSummaryItem();
        }
        return action;
    }

    /**
     * Warns about a dominator out-of-memory error, or about a snapshot opened without a cached
     * analysis. An analysis error from a previous run is reported later through a one-shot
     * notification posted on the next refresh.
     */
    private void showAnalysisWarnings(HeapDumpSetData setData) {
        if (setData.isDominatorCalcOOME()) {
            String hint = "<html>An out of memory error was thrown during the heap dump analysis." +
                "<br>Retained sizes have not been calculated. To avoid this problem, please" +
                "<br>close ZendeNo, edit" +
                "<br><br><b>" + new File(FrontendApplication.getInstance().getBaseDir(), "bin" + File.separator + "zendeno.vmoptions").toString() + "</b>" +
                "<br><br>and increase the -Xmx value in that file.";
            if (getSession().isLoadingSnapshot()) {
                hint += " Then, open the snapshot again<br>and select the <b>Customize heap dump analysis options</b> check box in the<br>file chooser in order to clear the cached analysis.";
            }
            GuiHelper.showMessage(this, hint, 0);
        } else if ((cachedAnalysis || getSession().isHprofSnapshotLoading()) && getSession().isCachingHeapDump()) {
            GuiHelper.showMessageWithSettings(this,
                "<html>This snapshot did not have its heap dump analysis cached next to the snapshot file." +
                "<br><br>You can use the <b>jpanalyze</b> command line utility to pre-analyze snapshots" +
                "<br>that were taken in offline mode in order to open them more quickly.",
                1, HelpTopic.JPANALYZE_INFO);
        }
        final AnalysisError error = setData.getExistingAnalysisError();
        if (error != null) {
            StringBuilder sb = new StringBuilder("<html>");
            sb.append(error.toString());
            File file = setData.getAnalysisBackupFile();
            if (file != null) {
                sb.append(" A backup was created in<br><br><b>");
                sb.append(file);
                sb.append("</b>");
            }
            sb.append("<br><br>");
            sb.append("A new heap dump analysis was calculated.");
            final String message = sb.toString();
            // The message is captured as a final string. Clicking the notification then shows it
            // later on the main frame instead of right away.
            pendingCallback = new Runnable() {
                @Override
                public void run() {
                    getMainWindow().getNotificationBar().addNotification("The saved heap dump analysis could not be used", new AbstractAction() {
                        {
                            putValue(SMALL_ICON, Icons.WARNING);
                        }

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            GuiHelper.showMessageLater(getMainWindow().getFrame(), message, 2);
                        }
                    });
                }
            };
        }
    }

    /**
     * Rolls back to the model of the current set after a failed or empty reply. If no model is
     * registered for the current set, the existing model stays. The current view's own reset hook
     * runs and its actions are re-enabled.
     */
    private void resetToCurrentView() {
        ObjectSetModel model = objectSetViews.get(currentSet);
        if (model != null) {
            resultModel = model.getSelectionStep();
        }
        pendingRefresh = false;
        AbstractSelectionPanel view = resultsPanel.getCurrentView();
        if (view != null) {
            view.onReset();
            view.setActionsEnabled(true);
        }
    }

    /**
     * True only for the whole-dump set with no inspection on top of it.
     */
    public boolean isBaseSetSelected() {
        return currentSet == baseSet && currentInspection == null;
    }

    private void prepareRequest() {
        resultsPanel.refreshCurrentView();
    }

    /**
     * Every request method follows the same pattern: refresh the current view, then store the id
     * the session returns under the lock, so that onMessage accepts only this reply.
     */
    public void requestObjectSetData(HeapDumpSetData setData) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestHeapDumpClasses(setData);
        }
    }

    public void requestObjectGroups(HeapDumpSetData heapDump, int aggregation, int sortOrder,
                                    CallTreeData tree, List<CallTreeData.CallTreeEntry> selectedClasses) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestHeapDumpAllocations(heapDump, aggregation, sortOrder, tree, selectedClasses);
        }
    }

    public void requestInstances(HeapDumpSetData setData, int aggregation, boolean emptyPackages) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestAllocationHotspots(setData, aggregation, emptyPackages);
        }
    }

    public void requestReferrers(HeapDumpSetData setData) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestChronoObjects(setData);
        }
    }

    public void requestRetainedSizes(HeapDumpSetData setData, boolean showUniverse) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestCumulIncomingReferences(setData, showUniverse);
        }
    }

    public void requestObjectList(HeapDumpSetData set) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestCumulOutgoingReferences(set);
        }
    }

    public void requestRoots(CallNodeData callNode) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestClassData(callNode);
        }
    }

    public void requestFields(HeapDumpSetData heapDump, boolean retained, int aggregation, FieldFilter filter, boolean ascending) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestHeapItemData(heapDump, retained, aggregation, filter, ascending);
        }
    }

    public void requestObjectById(int id) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().setHeapDumpDeepSize(id);
        }
    }

    public void requestObjectGroup(ObjectQuery query) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestPathBetweenObjects(query);
        }
    }

    /**
     * Only the set number is sent, not the set object.
     */
    public void requestInstanceCount(HeapDumpSetData instances) {
        synchronized (getLock()) {
            prepareRequest();
            requestId = getSession().requestBiggestObjects(instances.getSetNumber());
        }
    }

    /**
     * Falls back to emptyModel when no set is current. Otherwise it returns whatever is registered
     * for the current set.
     */
    public ObjectSetModel getCurrentModel() {
        if (currentSet == null) {
            return emptyModel;
        } else {
            return objectSetViews.get(currentSet);
        }
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        resultsPanel.hideTreeAndReferences();
        showEmptyCard();
        // Resetting the id makes any reply that arrives after deactivation fail the id check.
        requestId = -1;
    }

    /**
     * Disables the controls, resyncs the toggle from the saved options, clears all set state and
     * shows the empty card.
     */
    @Override
    public void onReset() {
        super.onReset();
        actionBar.setEnabled(false);
        toggleAction.setEnabled(false);
        syncToggleState();
        resetView();
        showEmptyCard();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        resultsPanel.showTree();
    }

    /**
     * Created lazily and only when help is available, so this may return null.
     */
    @Override
    public HelpView getHelpView() {
        if (helpPage == null && isHelpAvailable()) {
            helpPage = new HelpView(getMainWindow());
        }
        return helpPage;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public ToggleAction getToggleAction() {
        return toggleAction;
    }

    public ProfileViewPanel getResultsPanel() {
        return resultsPanel;
    }

    /**
     * Reads the model captured in buildMenu, so it must not be called before the menu has been
     * built.
     */
    public boolean isToggleSelected() {
        return toggleModel.isSelected();
    }

    public void setToggleSelected(boolean toggleSelected) {
        toggleModel.setSelected(toggleSelected);
    }

    public SelectionStep getObjectSetModel() {
        return resultModel;
    }

    /**
     * Queues the parts of the caller's selection, in a fixed order, and replays them either on a
     * new heap dump or on the current one. During a snapshot the current dump is used. If results
     * are showing, the user is asked, and a cancelled dialog ends the call. Otherwise a new dump
     * is taken.
     */
    public void showSelectedObjects(SelectedObjects selectedObjects) {
        HeapDumpChoice choice = HeapDumpChoice.NEW;
        if (getSession().isLoadingSnapshot()) {
            choice = HeapDumpChoice.CURRENT;
        } else if (resultsPanel.isVisible()) {
            choice = (HeapDumpChoice) GuiHelper.selectFromList(this, new OptionList(Arrays.asList(
                new Option(HeapDumpChoice.CURRENT).withDefault(true).withDescription(
                "Selected objects were created <b>after</b> the heap dump was taken will not be found in the current heap dump."),
                new Option(HeapDumpChoice.NEW).withDescription(
                "If you select this option, the current heap dump will be discarded." +
                "<br><br>Selected objects that have already been garbage collected will not be found in the new heap dump.")))
                .withTitle("A Heap Dump Has Already Been Taken").withMessage("Where do you want to show the selected objects?"), true);
            if (choice == null) {
                return;
            }
        }
        // The queue exists before any reply arrives, so displayObjectSet and createSetAction
        // already see a replay in progress.
        groupsLoaded = false;
        pendingGroups = new LinkedList<Object>();
        if (selectedObjects.getClasses() != null) {
            ClassSelection cs = new ClassSelection(selectedObjects.getLevel(), selectedObjects.getClasses());
            pendingGroups.add(cs);
        }
        if (selectedObjects.getGroup() != null) {
            InstanceGroup ig = new InstanceGroup(selectedObjects.getLevel(), selectedObjects.getGroup(), selectedObjects.getGroupFlag());
            pendingGroups.add(ig);
        }
        if (selectedObjects.getArrayGroup() != null) {
            ArrayGroup ag = new ArrayGroup(selectedObjects.getLevel(), selectedObjects.getArrayGroup(), selectedObjects.isArrayFlag());
            pendingGroups.add(ag);
        }
        if (selectedObjects.getMonitor() != null) {
            int monitorIndex = selectedObjects.getMonitor().getIndex();
            long monitorId = getSession().getMonitorValue(monitorIndex);
            // A monitor value of 0 means the monitor could not be resolved. The whole replay is
            // abandoned on the event thread and nothing else is queued.
            if (monitorId == 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        GuiHelper.showMessage(getMainWindow().getFrame(), "Could not find monitor object.", 2);
                        pendingGroups = null;
                        showViewCardIfEmpty();
                    }
                });
                return;
            } else {
                MonitorSelection ms = new MonitorSelection(monitorId, monitorIndex);
                pendingGroups.add(ms);
            }
            MonitorRef reference = new MonitorRef(selectedObjects.getMonitor().getMonitorId().longValue());
            pendingGroups.add(reference);
        }
        ensureDumpOptions();
        // Seeds the dump dialog with the caller's setting before any dump is taken.
        dumpOptions.setSelectRecorded(selectedObjects.isSelectRecorded());
        if (choice == HeapDumpChoice.NEW) {
            takeHeapDump(false);
        } else {
            ((SessionWindow) getParentWindow()).showBusyCursor();
            actions.activate();
            processPendingGroup();
        }
    }

    public void confirmDiscard() {
        takeHeapDump(true);
    }

    /**
     * For a live session it optionally confirms discarding, then shows the options dialog and
     * starts a dump on the event thread. While a snapshot is loading it goes straight to a forced
     * analysis. Cancelling either dialog ends the replay by clearing the queue.
     */
    private void takeHeapDump(final boolean discard) {
        if (!getSession().isLoadingSnapshot()) {
            ((SessionWindow) getParentWindow()).showBusyCursor();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Discarding is confirmed only when asked for and when results are on screen.
                    if (discard && resultsPanel.isVisible()) {
                        DialogResult2 result = (DialogResult2) GuiHelper.selectEnum(getDialogParent(),
                            "Discard the current snapshot?", DialogResult2.OK, DialogResult2.CANCEL, 3);
                        if (result == DialogResult2.CANCEL) {
                            pendingGroups = null;
                            return;
                        }
                    }
                    ensureDumpOptions();
                    dumpOptions.setVisibleState(true);
                    if (dumpOptions.isCancelled()) {
                        pendingGroups = null;
                        return;
                    }
                    // The view flags are copied from the dialog here, before resetView builds a
                    // new model that reads them.
                    retainedSizes = dumpOptions.isSelectRecorded();
                    primitiveData = dumpOptions.isRemoveUnreferenced();
                    toolbar.setEnabled(false);
                    startHeapAnalysis(false, true);
                }
            });
        } else {
            startHeapAnalysis(true, true);
        }
    }

    private void ensureDumpOptions() {
        if (dumpOptions == null) {
            dumpOptions = new HeapSnapshotOptions(getMainWindow());
        }
    }

    /**
     * Shows the waiting card, clears the view and sends a dump request. The reply then arrives
     * through onMessage as a new base set. A forced request goes ahead only while the session
     * reports busy, and it sends every option as false except dominators.
     */
    private void startHeapAnalysis(boolean forceAnalysis, boolean dominators) {
        if (!forceAnalysis || getSession().isBusy()) {
            synchronized (getLock()) {
                waitPanel.showCreatingSnapshot();
                showCard(WAIT_CARD);
                setActiveAction(null);
                resetView();
                AnalysisRequest request = new AnalysisRequest(!forceAnalysis && dumpOptions.isRemoveUnreferenced(),
                    !forceAnalysis && dumpOptions.isSelectRecorded(), !forceAnalysis && dumpOptions.isRecordPrimitive(), !forceAnalysis && dumpOptions.isCalculateRetained(),
                    dominators);
                requestId = getSession().sendHeapDumpRequest(request);
                if (forceAnalysis) {
                    // The forced id is derived from traffic, for example 250000 bytes sent gives
                    // 25. Otherwise the progress view's time is used and bookmarked.
                    heapDumpId = (int) (getSession().getBytesSent() / 10000L);
                } else {
                    SessionViewPanel panel = getProgressView();
                    heapDumpId = panel.getCurrentTime();
                    panel.addItem(new Bookmark(BookmarkType.HEAP_DUMP, heapDumpId), this);
                }
            }
        }
    }

    /**
     * Returns to the base set with no inspection, disables the action bar and opens the classes
     * view with the given context.
     */
    public void showClassesView(SelectionContext context) {
        currentInspection = null;
        selectObjectSet(baseSet);
        actionBar.setEnabled(false);
        resultsPanel.showReferenceDetail();
        resultsPanel.showView("classes", true, false, context);
    }

    /**
     * While a replay is still queued, the waiting state is kept, so the results card appears only
     * once the queue is gone.
     */
    public void showViewCardIfEmpty() {
        if (pendingGroups == null) {
            showCard(VIEW_CARD);
            resultsPanel.updateTreeVisibility();
            toggleAction.setEnabled(true);
        }
    }

    public void setCurrentAction(HeapAction action) {
        this.currentAction = action;
    }

    /**
     * Unlike the other request methods, the view refresh happens outside the lock, before the
     * state is saved and the id is updated.
     */
    public void showInstanceSet(RetainedQuery retainedQuery, SelectionStep model) {
        prepareRequest();
        synchronized (getLock()) {
            saveViewState(model);
            requestId = getSession().requestHeapDumpDataset(retainedQuery);
        }
    }

    /**
     * Must run before a request whose reply will show a new set or inspection. It remembers where
     * to return, installs the model for the reply and marks the tree busy until a display or
     * reset.
     */
    private void saveViewState(SelectionStep model) {
        previousSet = currentSet;
        previousInspection = currentInspection;
        resultModel = model;
        pendingRefresh = true;
        resultsPanel.getProfileTree().setBusy(true);
    }

    public void refreshSummary() {
        if (currentSet == null) {
            return;
        }
        updateModelSummary(resultModel, currentSet);
    }

    /**
     * Writes a description and a size line to the step model. For example, with no steps yet, a
     * shallow size of 10000 and no deep size, the text is "1 selection step, 9 kB shallow size".
     */
    private void updateModelSummary(SelectionStep sel, HeapDumpSetData setData) {
        sel.setComment(describeObjectSet(setData, false));
        int selections = Math.max(1, getResultsPanel().getProfileTree().getStepCount());
        // A deep size of -1 or less means it has not been computed. Once it is known, both
        // retained and deep size are appended, for example " ≤ 11 MB retained size ≤ 19 MB deep
        // size" for 12000000 and 20000000, and the step is locked.
        boolean hasDeepSize = setData.getDeepSize() > -1;
        String sizeText = "";
        if (hasDeepSize) {
            sizeText = " \u2264 " + formatSize(setData.getRetainedSize()) + " retained size " +
                "\u2264 " + formatSize(setData.getDeepSize()) + " deep size";
        }
        sel.setText(String.valueOf(selections) + " selection step" + (selections == 1 ? "" : "s") + ", " +
            formatSize(setData.getTotalSize()) + " shallow size" + sizeText);
        sel.setLocked(hasDeepSize);
    }

    /**
     * The view counts as busy for the whole time a snapshot is loading.
     */
    @Override
    protected boolean isBusy() {
        return getMainWindow().getSessionController().isLoadingSnapshot();
    }

    @Override
    protected void createControls() {
        super.createControls();
        toolbar = new Toolbar(this);
        actionBar = new ActionBar(actions);
        toggleAction = new ToggleAction(this);
    }

    /**
     * The toolbar check item in layoutToolbar reuses the model captured here, so the menu has to
     * be built before the toolbar is laid out.
     */
    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        builder.addItem(toolbar, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(actions.getPrimaryAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(actions.getSecondaryAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addItem(actionBar, MenuBuilder.PRIORITY_NORMAL);
        JMenuItem menuItem = new JCheckBoxMenuItem(toggleAction);
        builder.addItem(menuItem, MenuBuilder.PRIORITY_NORMAL);
        toggleModel = menuItem.getModel();
    }

    @Override
    protected void layoutToolbar(ToolbarLayout builder) {
        super.layoutToolbar(builder);
        builder.addItem(toolbar, ToolbarLayout.GROUP);
        builder.addSeparator(ToolbarLayout.GROUP);
        builder.addItem(actions.getPrimaryAction(), ToolbarLayout.GROUP);
        builder.addItem(actions.getSecondaryAction(), ToolbarLayout.GROUP);
        builder.addSeparator(ToolbarLayout.GROUP);
        builder.addItem(actionBar, ToolbarLayout.GROUP);
        builder.addCheckItem(toggleAction, ToolbarLayout.GROUP).setModel(toggleModel);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        waitPanel = new SnapshotStepPanel(this);
        resultsPanel = new ProfileViewPanel(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard(waitPanel, WAIT_CARD);
        addCard(resultsPanel, VIEW_CARD);
    }

    /**
     * The set and inspection replies, as well as follow-up query replies, all go to onMessage.
     * RefreshResult gets its own listener, which only starts a new analysis.
     */
    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        SessionController session = getSession();
        session.registerHandler(HeapDumpSetData.class, this);
        session.registerHandler(InspectionResult.class, this);
        session.registerHandler(InstanceMessage.class, this);
        session.registerHandler(ArrayMessage.class, this);
        session.registerHandler(FieldsMessage.class, this);
        session.registerHandler(ReferrersMessage.class, this);
        session.registerHandler(ReferenceListResponse.class, this);
        session.registerHandler(ObjectListResponse.class, this);
        session.registerHandler(GroupResult.class, this);
        session.registerHandler(HeapStatusMessage.class, this);
        session.registerHandler(ObjectListResult.class, this);
        session.registerHandler(ObjectSetMessage.class, this);
        session.registerHandler(RefreshResult.class, new MessageListener() {
            @Override
            public void onMessage(Message message) {
                onRefreshComplete((RefreshResult) message.getResult());
            }
        });
        session.addSessionListener(this);
    }

    @Override
    protected EmptyPanel createEmptyView() {
        return new HeapWalkerEmptyPanel(this, toolbar);
    }

    public SessionViewPanel getProgressView() {
        return getMainWindow().getSessionViewPanel();
    }

    /**
     * Routes a follow-up reply to the current set's model and the matching panel view. A reply is
     * dropped when the current set has no model. Types are compared exactly, so subclasses of
     * these message types are not matched.
     */
    private void dispatchResult(final CommResult result) {
        synchronized (getLock()) {
            ObjectSetModel model = objectSetViews.get(currentSet);
            if (model == null) {
                return;
            }
            if (result.getClass() == InstanceMessage.class) {
                InstanceMessage instances = (InstanceMessage) result;
                model.addInstances(instances);
                resultsPanel.showInstanceGroups(instances);
            } else if (result.getClass() == ArrayMessage.class) {
                ArrayMessage array = (ArrayMessage) result;
                resultsPanel.showArrayGroups(array);
            } else if (result.getClass() == FieldsMessage.class) {
                FieldsMessage instances = (FieldsMessage) result;
                resultsPanel.showFields(instances);
            } else if (result.getClass() == ReferrersMessage.class) {
                ReferrersMessage referrers = (ReferrersMessage) result;
                model.addReferrers(referrers);
                resultsPanel.showChronoSelection(referrers);
            } else if (result.getClass() == ReferenceListResponse.class) {
                ReferenceListResponse list = (ReferenceListResponse) result;
                model.addReferenceList(list);
                resultsPanel.showReferencesSelection(list);
            } else if (result.getClass() == ObjectListResponse.class) {
                ObjectListResponse list = (ObjectListResponse) result;
                model.addObjectList(list);
                resultsPanel.showReferences(list);
            } else if (result.getClass() == GroupResult.class) {
                // Group paths and object lists first get their string labels resolved and are
                // displayed only afterwards, in the callback.
                final List paths = model.toGroups((GroupResult) result);
                requestLabelsThen(paths, new Runnable() {
                    @Override
                    public void run() {
                        resultsPanel.showReferenceList(paths);
                    }
                });
            } else if (result.getClass() == ObjectSetMessage.class) {
                resultsPanel.showGraphSelection((ObjectSetMessage) result);
            } else if (result.getClass() == HeapStatusMessage.class) {
                HeapStatusMessage status = (HeapStatusMessage) result;
                if (status.isOutOfMemory()) {
                    GuiHelper.showOutOfMemoryMessage();
                } else {
                    model.getDataSet().setDeepSize(status.getDeepSize());
                    model.getDataSet().setRetainedSize(status.getRetainedSize());
                    refreshSummary();
                    resultsPanel.resetCurrentView();
                }
            } else if (result.getClass() == ObjectListResult.class) {
                final List objectList = ((ObjectListResult) result).getObjects();
                final ObjectSetModel.ObjectListGroup group = model.createGroup(objectList);
                requestLabelsThen(objectList, new Runnable() {
                    @Override
                    public void run() {
                        resultsPanel.showNoticeSelection(group);
                    }
                });
            }
        }
    }

    /**
     * Builds a text such as "A new object set has been created. It consists of 3 instances of Foo,
     * 2 arrays." When announce is false the prefix and the final period are left out. "no objects"
     * appears when both counts are zero.
     */
    private String describeObjectSet(HeapDumpSetData setData, boolean announce) {
        StringBuilder sb = new StringBuilder();
        if (announce) {
            sb.append("A new object set has been created. It consists of ");
        }
        int instanceCount = setData.getInstanceCount();
        if (instanceCount > 0) {
            sb.append(instanceCount);
            if (setData.hasSingleClass()) {
                sb.append(" instance");
                if (instanceCount > 1) {
                    sb.append('s');
                }
                sb.append(" of ");
                sb.append(getProgressView().findClass(setData.getSingleClassId()).getName());
            } else {
                sb.append(" objects in ");
                sb.append(setData.getClassCount());
                sb.append(" classes");
            }
        }
        int arrayCount = setData.getArrayCount();
        if (arrayCount > 0) {
            if (instanceCount > 0) {
                sb.append(", ");
            }
            sb.append(arrayCount);
            if (setData.hasSingleArrayClass()) {
                sb.append(" array");
                if (arrayCount > 1) {
                    sb.append('s');
                }
                sb.append(" of type ");
                sb.append(setData.getSingleArrayClass().getName(getProgressView().getNameResolver()));
            } else {
                sb.append(" arrays");
            }
        }
        if (instanceCount == 0 && arrayCount == 0) {
            sb.append("no objects");
        }
        if (announce) {
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * Without filter settings the cache counts as off, so createSetAction uses the plain action
     * path.
     */
    private boolean isCacheEnabled() {
        FilterSettings settings = getMainWindow().getFilterSettings();
        if (settings != null) {
            return settings.getAnalysisOptions().isCacheEnabled();
        }
        return false;
    }

    private void disableAnalysisCache() {
        FilterSettings settings = getMainWindow().getFilterSettings();
        if (settings != null) {
            settings.getAnalysisOptions().setCacheEnabled(false);
            ConfigManager.getInstance().clear();
        }
    }

    /**
     * Clears every per-dump state and builds a fresh model from the current primitive and retained
     * flags. The next displayed set therefore becomes the base set.
     */
    private void resetView() {
        actions.reset();
        objectSetViews.clear();
        resultsPanel.resetViews();
        resultModel = new SelectionStepModel(primitiveData, retainedSizes, this);
        currentAction = null;
        objectSetActive = false;
        currentInspection = null;
        currentSet = null;
    }

    /**
     * Reads the filter settings without a null check, unlike getAnalysisOptions.
     */
    private void syncToggleState() {
        toggleModel.setSelected(getMainWindow().getFilterSettings().getAnalysisOptions().isToggleEnabled());
    }

    private SessionController getSession() {
        return getMainWindow().getSessionController();
    }

    /**
     * Replays the head of the queue by triggering the matching panel selection. The reply to that
     * selection then calls this again through onMessage. An empty queue ends the replay and shows
     * the results card.
     */
    private void processPendingGroup() {
        if (pendingGroups.size() == 0) {
            pendingGroups = null;
            showViewCardIfEmpty();
        } else {
            Object group = pendingGroups.removeFirst();
            if (group instanceof ClassSelection) {
                ClassSelection selection = (ClassSelection) group;
                // Package selections are copied into a ClassHeapStats array and added; class
                // selections that match nothing stop the whole queue with a message.
                if (selection.kind == AggregationLevel.PACKAGE) {
                    ClassHeapStats[] refs = new ClassHeapStats[selection.selection.length];
                    System.arraycopy(selection.selection, 0, refs, 0, selection.selection.length);
                    resultsPanel.addSelection(refs);
                } else {
                    // When hasSelection returns true nothing more is done here. Otherwise a single
                    // class is named in the message, several are described generically, and the
                    // replay stops.
                    if (!resultsPanel.hasSelection(selection.selection)) {
                        String description = selection.selection.length == 1 ? selection.selection[0].getName(getProgressView().getNameResolver()) : "the selected classes";
                        GuiHelper.showMessage(getMainWindow().getFrame(),
                            "No objects of " + description + "\n could be found in the heap snapshot.", 2);
                        pendingGroups = null;
                        showViewCardIfEmpty();
                    }
                }
            } else if (group instanceof InstanceGroup) {
                InstanceGroup selection = (InstanceGroup) group;
                resultsPanel.showReferencesFor(selection.group, selection.kind, selection.flag);
            } else if (group instanceof ArrayGroup) {
                ArrayGroup selection = (ArrayGroup) group;
                if (selection.flag) {
                    resultsPanel.showChronoFor(selection.group, selection.kind);
                } else {
                    resultsPanel.showAllocationsFor(selection.group, selection.kind);
                }
            } else if (group instanceof MonitorSelection) {
                MonitorSelection selection = (MonitorSelection) group;
                resultsPanel.selectFromMonitorView(selection.monitorId, selection.holderId);
            } else if (group instanceof MonitorRef) {
                MonitorRef reference = (MonitorRef) group;
                if (!resultsPanel.selectOutgoingReferences(reference.monitorId)) {
                    GuiHelper.showMessage(this, "Could not find monitor object in the heap snapshot.", 2);
                    pendingGroups = null;
                    showViewCardIfEmpty();
                }
            }
        }
    }

    /**
     * Resolves a string instance's text synchronously on first access, so the returned text is
     * already filled in when the lookup succeeds.
     */
    public String getObjectLabel(HeapItemDump referrer) {
        if (referrer.getText() == null && referrer.isStringInstance()) {
            requestLabels(Collections.singletonList(referrer));
        }
        return referrer.getText();
    }

    public void requestLabels(List<HeapItemDump> list) {
        requestLabelsThen(list, null);
    }

    /**
     * Collects string instances that still have no text and resolves them in one batch. With a
     * callback the batch and callback run later on the event thread under the lock. Without one
     * they run immediately. With nothing to resolve the callback runs immediately on the calling
     * thread.
     */
    public void requestLabelsThen(List<HeapItemDump> list, final Runnable callback) {
        final List<Long> ids = new ArrayList<Long>();
        final Map<Long, HeapItemDump> map = new HashMap<Long, HeapItemDump>(list.size());
        for (HeapItemDump item : list) {
            if (item.isStringInstance() && item.getText() == null) {
                long objectId = item.getObjectId();
                ids.add(objectId);
                map.put(objectId, item);
            }
        }
        if (ids.size() > 0) {
            if (callback != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        applyLabels(ids, map);
                        synchronized (getLock()) {
                            callback.run();
                        }
                    }
                });
            } else {
                applyLabels(ids, map);
            }
        } else if (callback != null) {
            callback.run();
        }
    }

    /**
     * Ids the session did not resolve are skipped, and those items keep a null text.
     */
    private void applyLabels(List<Long> ids, Map<Long, HeapItemDump> map) {
        for (Map.Entry entry : getMainWindow().getSessionController().resolveStrings(ids).entrySet()) {
            HeapItemDump referrer = map.get(entry.getKey());
            if (referrer != null) {
                referrer.setText((String) entry.getValue());
            }
        }
    }

    /**
     * Pauses the session connection. If a request was still unanswered, its view is reloaded, its
     * model reset and the previous set's model restored.
     */
    public void onSnapshotChanged() {
        getSession().pauseConnection();
        if (pendingRefresh) {
            resultsPanel.reloadCurrentView();
            resultModel.reset();
            resetToCurrentView();
        }
    }

    public boolean isRequestPending() {
        return getSession().isReadable();
    }

    /**
     * A cached analysis forces the object set view on and turns off retained sizes and primitive
     * data. Otherwise all three come from the snapshot settings.
     */
    public void applySnapshotSettings(AnalysisSettings settings) {
        cachedAnalysis = settings.isCachedAnalysis();
        if (cachedAnalysis) {
            setObjectSetActive(true);
            retainedSizes = false;
            primitiveData = false;
        } else {
            setObjectSetActive(settings.isObjectSetActive());
            retainedSizes = settings.isRetainedSizes();
            primitiveData = settings.isPrimitiveData();
        }
    }

    public String getObjectAddress(HeapItemDump heapItemDump) {
        return formatAddress(heapItemDump, true);
    }

    /**
     * Formats an object id as hex with an optional pair of parentheses.
     */
    public String formatAddress(HeapItemDump objectRef, boolean parentheses) {
        StringBuilder sb = new StringBuilder();
        if (parentheses) {
            sb.append('(');
        }
        sb.append("0x");
        // When getPendingCount returns 8, all 64 bits are printed. Otherwise only the low 32 bits
        // are, so an id of 0x1000000FF prints as "0xff".
        if (getMainWindow().getSessionController().getPendingCount() == 8) {
            sb.append(Long.toHexString(objectRef.getObjectId()));
        } else {
            sb.append(Integer.toHexString((int) objectRef.getObjectId()));
        }
        if (parentheses) {
            sb.append(')');
        }
        return sb.toString();
    }
}
