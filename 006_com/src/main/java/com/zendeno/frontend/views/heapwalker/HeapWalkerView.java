/*
 * Runs the heap walker panel: it sends heap requests through the profiling session controller and
 * shows the results in a card layout, with a wait card while a heap dump is pending and a view
 * card afterwards. Each request method stores the id the controller returns in pendingRequestId;
 * onResponse and onProgressAvailable drop events with any other id and pass matching responses to
 * a MessageHandler on the Swing event thread. saveState records what was shown before a request,
 * and resetState restores the step from the per-set HeapWalkerDataCache kept in viewStates when a
 * request fails or is cancelled. Selections coming from other views are queued in pendingLoads and
 * taken off one at a time by processPendingLoads. Shared fields are read and written under
 * getLock().
 */
package com.zendeno.frontend.views.heapwalker;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.OptionPanel;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.settings.HelpTopic;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.c.request.ListMessage;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.FlagsRequest;
import com.zendeno.core.comm.c.request.PathRequest;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressAvailableListener;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.CompletionResponse;
import com.zendeno.core.comm.response.EntryListResponse;
import com.zendeno.core.comm.response.FlagResponse;
import com.zendeno.core.comm.response.IncomingReferencesResponse;
import com.zendeno.core.comm.response.ItemListResponse;
import com.zendeno.core.comm.response.ListWrapperResponse;
import com.zendeno.core.comm.response.ModelUpdate;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.OutgoingReferencesResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.DeepSizeResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.TimestampResponse;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassRef;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.heapwalker.BiggestObjectsResult;
import com.zendeno.frontend.heapwalker.ClassOrPackageGrouping;
import com.zendeno.frontend.heapwalker.ControlNotFoundTask;
import com.zendeno.frontend.heapwalker.ExpandableGrouping;
import com.zendeno.frontend.heapwalker.HeapSnapshotOptionsPanel;
import com.zendeno.frontend.heapwalker.HeapWalkerDataCache;
import com.zendeno.frontend.heapwalker.HeapWalkerUndoSupport;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.MessageHandler;
import com.zendeno.frontend.heapwalker.MonitorNotFoundTask;
import com.zendeno.frontend.heapwalker.NoSnapshotPanel;
import com.zendeno.frontend.heapwalker.ReloadSnapshotTask;
import com.zendeno.frontend.heapwalker.ResetRunnable;
import com.zendeno.frontend.heapwalker.ResponseHandler;
import com.zendeno.frontend.heapwalker.RunAfterUpdate;
import com.zendeno.frontend.heapwalker.SavedDumpErrorTask;
import com.zendeno.frontend.heapwalker.SelectableGrouping;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.TimeMarker;
import com.zendeno.frontend.heapwalker.TimeRange;
import com.zendeno.frontend.heapwalker.UpdateListTask;
import com.zendeno.frontend.heapwalker.UpdateNodeTask;
import com.zendeno.frontend.heapwalker.ViewChangeDialog;
import com.zendeno.frontend.heapwalker.ViewReference;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.d.b.panels.CardContainerView;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.tree2.AggregationHost;
import com.zendeno.frontend.tree2.NodeInfo;
import com.zendeno.frontend.heapwalker.actions.ShowSelectionStepsAction;
import com.zendeno.frontend.heapwalker.actions.StartViewAction;
import com.zendeno.frontend.heapwalker.actions.TakeSnapshotAction;
import com.zendeno.frontend.i.c.details.AllObjectsSection;
import com.zendeno.frontend.i.c.details.RetainedItemsSummary;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.SnapshotPendingPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ClassesAction;
import com.zendeno.frontend.heap.views.actions.ReferencesAction;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class HeapWalkerView extends CardContainerView implements ResponseListener, ProgressAvailableListener {

    public static final String WAITING_MESSAGE = "Waiting for new object set ...";

    public static final Color GREY = new Color(128, 128, 128);

    /**
     * Fallback title returned by getPanelTitle when the view host does not exist yet or has no
     * current view name.
     */
    private static final String VIEW_ID = "zendeno.views.heapwalker";

    /**
     * Card names for showCard and addCard: the wait card holds waitPanel while a heap dump is
     * being taken, and the view card holds viewPanel.
     */
    private static final String WAIT_CARD = "waitCard";
    private static final String VIEW_CARD = "viewCard";

    /**
     * Shown when a group result has no entries, or when a new object set has no instances and no
     * arrays while no queued loads are pending.
     */
    private static final String NO_OBJECTS_MESSAGE = "There are no objects to be displayed.";

    /**
     * Uses decimal units and truncating integer division, so values are rounded down. For example,
     * 12,345,678 is at least 10,000,000 and gives 12345678/1000/1000 = "12 MB". 9,999,999 gives
     * "9999 kB", 9,999 gives "9999 bytes", and 0 gives "n/a". The constant 10000*1000 is
     * 10,000,000 and fits in an int.
     */
    public static String formatSize(long bytes) {
        if (bytes == 0) return "n/a";
        if (bytes >= 10000*1000) return String.valueOf(bytes / 1000 / 1000) + " MB";
        if (bytes >= 10000) return String.valueOf(bytes / 1000) + " kB";
        return String.valueOf(bytes) + " bytes";
    }

    /**
     * Created lazily by getActionModel once the session's second session object exists; it stays
     * null until then.
     */
    private HeapWalkerSettings helpActions;
    /**
     * Undo and redo support, created in the constructor because onInit, configureMenu and
     * configureToolbar all read its actions.
     */
    private HeapWalkerUndoSupport heapActions;

    /**
     * currentSet is the set on display. previousSet is the set that was on display when saveState
     * last ran.
     */
    private HeapDumpSetData currentSet, previousSet;

    /**
     * selection is the group result on display, or null while a plain object set is shown;
     * isShowingSnapshot and showObjectGroups depend on it. previousSelection is its value when
     * saveState last ran.
     */
    private HeapDumpSetCollection previousSelection, selection;

    /**
     * The selection step for the set being shown or requested. saveState replaces it, and
     * resetState puts back the step cached for currentSet.
     */
    private SelectionStep summary;
    /**
     * True from saveState until the answer is handled or abandoned; resetSnapshot only rolls back
     * while this is set.
     */
    private boolean showingSummary = false;
    /**
     * Raw map from HeapDumpSetData to HeapWalkerDataCache. When it is empty, the next set to
     * arrive is treated as the root set of a new heap dump; resetAll empties it.
     */
    private Map viewStates = new HashMap();

    /**
     * Root set of the heap dump. It is assigned only when the first set arrives without a JVM
     * error; showOverview returns to it.
     */
    private HeapDumpSetData snapshotSet;
    /**
     * Returned by getCurrentDataCache while no set is shown, so callers get a cache even before
     * the first heap dump.
     */
    private HeapWalkerDataCache defaultViewState;

    /**
     * View model to preselect in the view dialog, or to use directly when the dialog is skipped.
     * It is cleared after a set is shown and in resetAll.
     */
    private ViewModel pendingAction;

    /**
     * The four action and model fields below are created in onInit and configureMenu. The toolbar
     * check button is given checkModel, which is only assigned in configureMenu.
     */
    public TakeSnapshotAction primaryAction;
    private StartViewAction popupAction;
    private ShowSelectionStepsAction checkAction;
    private ButtonModel checkModel;

    /**
     * Both panels are created in createCards and added as the wait card and the view card in
     * layoutPanel.
     */
    private SnapshotPendingPanel waitPanel;
    public ViewHost viewPanel;

    private boolean analyzing;

    /**
     * Created lazily by ensureExportOptions. requestHeapDump reads its check boxes only when
     * default options are not used.
     */
    public HeapSnapshotOptionsPanel exportOptions;

    /**
     * Set by applyOptions and passed into the AllObjectsSection that resetAll creates as the root
     * step.
     */
    public boolean retainedDisabled, deepDisabled;

    /**
     * Taken from ProfileData.isComplete in applyOptions. It makes showLoadWarnings consider the
     * cached-analysis hint.
     */
    private boolean offlineMode;

    /**
     * Created on first use in selectAction and reused afterwards, so the dialog keeps its state
     * between object sets.
     */
    private ViewChangeDialog searchDialog;

    /**
     * Id of the last request sent. It is -1 before any request and after onSessionStop, so late
     * responses and progress events are ignored.
     */
    private int pendingRequestId = -1;

    /**
     * Queue of selection steps replayed after a heap dump by processPendingLoads. While it is
     * non-null, the empty-set message and the view dialog are skipped and showViewCard does
     * nothing. It becomes null when the queue is empty or a step fails.
     */
    public LinkedList pendingLoads;

    /**
     * Identifies the current heap dump. It comes from the session timestamp with default options,
     * or from the snapshot view's current time with custom ones.
     */
    private int snapshotId;
    public boolean pendingSelection;

    /**
     * Runs once on the next onSelected and is then cleared. showLoadWarnings uses it to defer the
     * saved-analysis warning; a second assignment before that replaces the first.
     */
    private Runnable pendingCallback;

    /**
     * Where showSelectedObjects shows the selected objects: in the heap dump already shown or in a
     * new one; toString gives the command link text.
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
     * Only the undo support and the default cache are made here. The cards come from createCards
     * and the actions from onInit.
     */
    public HeapWalkerView(SectionContainer navigatable) {
        super(navigatable);
        heapActions = new HeapWalkerUndoSupport(this);
        defaultViewState = new HeapWalkerDataCache();
        setPanelName("Heap Walker");
    }

    /**
     * Checks whether primitive data is available. An error message is shown if primitive data is not available.
     *
     */
    public boolean checkPrimitiveData() {
        // The JVMTI 1.0 and restricted 1.1 interfaces are rejected before the heap dump state is
        // checked. A false result tells the caller to abort the action.
        ProfilingSessionController session = ((FrontendFrame) getSession()).getSessionControl();
        if (session.getAgentInterface() == AgentInterface.JVMTI10
                || session.getAgentInterface() == AgentInterface.JVMTI11_RESTRICTED) {
            FrontendUtil.showMessage(this,
                                    "The profiling interface of the profiled JVM does not give access to primitive data.\n"
                                    + "Please use a more recent Oracle JVM (1.6+) for profiling.",
                                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (!session.isHeapDumpActive()) {
            // Without recorded primitive data, PHD files get their own message; every other format
            // gets the generic hint.
            if (session.getFileFormat() == FileFormat.PHD) {
                FrontendUtil.showMessage(this,
                                         "This action needs access to primitive data which is is not available in PHD files.",
                                         JOptionPane.WARNING_MESSAGE);

            } else {
                FrontendUtil.showMessage(this,
                                         "No primitive data has been recorded, either due to an explicit heap dump option, or because\n"
                                         + "a 1.5 JVM was used for profiling.\n\n"
                                         + "Please take a heap dump that includes primitive data in order to use this functionality.",
                                         JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Checks whether a live session with the JVMTI interface is active. An error message is shown otherwise.
     *
     */
    public boolean checkLiveSession() {
        ProfilingSessionController session = ((FrontendFrame) getSession()).getSessionControl();
        // When getDefaultAction is true, the session is treated as a snapshot, as the message
        // says. The same flag decides isLocked and how startHeapDump proceeds.
        if (session.getDefaultAction()) {
            FrontendUtil.showMessage(this,
                                     "<html>This functionality does not work for snapshots, it <b>requires a live session</b>.<br><br>"
                                     + "This is because the actual objects that would be used in the script<br>"
                                     + "cannot be recreated from a snapshot.",
                                     JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (session.getAgentInterface() == AgentInterface.JVMPI) {
            FrontendUtil.showMessage(this, "<html>This functionality <b>requires the JVMTI profiling interface</b>, which is not available in the profiled JVM.<br><br>Please use a <b>1.5 JVM or higher</b> for profiling.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * On enabling, the undo and redo states are recomputed by heapActions rather than forced on.
     * The popup action is only enabled when the view is not showing the root snapshot set.
     */
    public void setControlsEnabled(boolean enabled) {
        viewPanel.setActionsEnabled(enabled);
        primaryAction.setEnabled(enabled);
        checkAction.setEnabled(enabled);
        if (enabled) {
            heapActions.updateActions();
            popupAction.setEnabled(isShowingSnapshot() == false);
        } else {
            heapActions.disableActions();
            popupAction.setEnabled(false);
        }
    }

    @Override
    protected String getSectionKey() {
        return "section";
    }

    public HeapDumpSetData getCurrentObjectSet() {
        return currentSet;
    }

    public HeapDumpSetData getSnapshotSet() {
        return snapshotSet;
    }

    public boolean isRetainedDisabled() {
        return retainedDisabled;
    }

    public boolean isDeepDisabled() {
        return deepDisabled;
    }

    @Override
    public String getPanelTitle() {
        String viewId = null;
        // A view name is used only while the view host is visible; otherwise the fixed id is the
        // title.
        if (viewPanel == null) return VIEW_ID;
        if (viewPanel.isVisible()) viewId = viewPanel.getCurrentViewName();
        if (viewId == null) {
            viewId = VIEW_ID;
        }
        return viewId;
    }

    /**
     * Switches to a set that was already loaded. If a cache exists for the set, its step becomes
     * the summary; otherwise the previous summary stays. No request is sent.
     */
    public void showObjectSet(HeapDumpSetData set) {
        currentSet = set;
        HeapWalkerDataCache state = (HeapWalkerDataCache) viewStates.get(set);
        if (state != null) {
            summary = state.getStep();
        }
        viewPanel.refreshCurrentView();
    }

    /**
     * saveState runs first so that previousSet and previousSelection describe what was shown
     * before this set.
     */
    public void openObjectSet(HeapDumpSetData set, SelectionStep summary) {
        saveState(summary);
        onObjectSetReadyFromResponse(set);
    }

    /**
     * Same order as openObjectSet: save the old state, then process the groups as if they had
     * arrived in a response.
     */
    public void openObjectGroups(HeapDumpSetCollection response, SelectionStep summary) {
        saveState(summary);
        showObjectGroups(response);
    }

    public HeapDumpSetData getPreviousObjectSet() {
        return previousSet;
    }

    public boolean isShowingSummary() {
        return showingSummary;
    }

    public boolean isAnalyzing() {
        return analyzing;
    }

    public void setAnalyzing(boolean analyzing) {
        this.analyzing = analyzing;
    }

    public int getSnapshotId() {
        return snapshotId;
    }

    public HeapWalkerUndoSupport getHeapActions() {
        return heapActions;
    }

    public com.zendeno.session.view.SnapshotView getCurrentDump() {
        Session cfg = ((FrontendFrame) getSession()).getSession2();
        return cfg != null ? cfg.getSnapshotOptionsView() : null;
    }

    @Override
    public void onItemRemoved(ItemEvent event) {
        synchronized (getLock()) {
            com.zendeno.session.view.SnapshotView config = getCurrentDump();
            if (config == null) return;
            if (event.getName().equals(config.getKey())) {
                viewPanel.refreshDetailView();
            }
        }
    }

    @Override
    public void onItemAdded(ItemEvent event) {
        synchronized (getLock()) {
            com.zendeno.session.view.SnapshotView config = getCurrentDump();
            if (config == null) return;
            if (event.getName().equals(config.getKey())) {
                // The check box is re-synchronised from the options before the update is applied,
                // so the menu, the toolbar and the options agree.
                syncCheckState();
                viewPanel.applySnapshotUpdate(event);
                viewPanel.refreshDetailView();
            }
        }
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Off the view card, a null updater is registered, so no settings dialog is tied to this
        // panel.
        if(getCurrentCardName().equals(VIEW_CARD) == false) {
            registerUpdater((ViewSettingsDialogBase)null);
        }
        // Deferred messages, such as the saved-analysis warning, appear only when the panel is
        // selected, and run once.
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    public void runAction(Action action) {
        addAction(action);
    }

    public void refreshActions() {
        registerUpdater(getActionModel());
    }

    /**
     * A null response hides the detail pane. A non-null one shows the group panel without
     * preselecting a view model.
     */
    public void setSelection(HeapDumpSetCollection response) {
        selection = response;
        if (response != null) {
            viewPanel.showGroupPanel(response, null);
        } else {
            viewPanel.hideDetailPane();
        }
    }

    public HeapDumpSetCollection getSelection() {
        return selection;
    }

    public HeapDumpSetCollection getPreviousSelection() {
        return previousSelection;
    }

    @Override
    public void onProgressAvailable(ProgressAvailableEvent event) {
        // Progress for earlier or unrelated requests is ignored. The wait panel gets it while a
        // heap dump is pending; otherwise the view panel does.
        if (event.getEventId() != pendingRequestId) return;
        if (waitPanel.isShowing()) {
            waitPanel.setResult(event);
        } else {
            viewPanel.onProgressAvailable(event);
        }
    }

    @Override
    public void onResponse(ResponseEvent event) {
        ProfilingData data = event.getResponse();
        // The id is compared under the lock because the request methods write pendingRequestId
        // under the same lock; the handling itself is posted to the Swing event thread.
        synchronized (getLock()) {
            if (data.getEventId() != pendingRequestId) return;
        }
        SwingUtilities.invokeLater(new MessageHandler(this, data));
    }

    public void showObjectGroups(HeapDumpSetCollection data) {
        // The step sees the response first, even when it turns out to be out of memory or empty.
        summary.handleResponse(data);

        if(data.isOutOfMemory())
        {
            FrontendUtil.showOutOfMemoryErrorNonFatal();
            resetState();
            return;
        }

        // No groups: the response's own empty message is used if it has one, otherwise the default
        // one, and then the previous state is restored.
        if (data.getEntries().size() == 0) {
            String warningMessage = data.getEmptyMessage();
            if (warningMessage == null) {
                warningMessage = NO_OBJECTS_MESSAGE;
            }
            FrontendUtil.showMessage(this, warningMessage, JOptionPane.INFORMATION_MESSAGE);
            resetState();
            return;
        }
        String description = describeGroups(data);
        // A null model means the view dialog was cancelled, so the previous state is restored and
        // the groups are not shown.
        ViewModel selectedModel = selectAction(description);
        if(selectedModel != null)
        {
            selection = data;
            viewPanel.getSelectionStepsPanel().addStep(summary);
            viewPanel.showGroupPanel(selection, selectedModel);
        }
        else
        {
            resetState();
        }

    }

    /**
     * For example, a response with 3 entries gives "The inspection has created 3 groups of
     * objects."
     */
    private String describeGroups(HeapDumpSetCollection data) {
        StringBuilder desc = new StringBuilder();
        desc.append("The inspection has created ");
        desc.append(data.getEntries().size());
        desc.append(" groups of objects.");
        return desc.toString();
    }

    public void onCompleted(CompletionResponse data)
    {
        // The reset is posted to the event thread only when the response reports completion.
        if(data.isCompleted())
        {
            SwingUtilities.invokeLater(new ResetRunnable(this));
        }
    }

    /**
     * Unlike onObjectSetReadyFromResponse, a cache that already exists for the set is kept. All
     * views are shown without asking the user, and the pending undo edit is completed with the
     * current selection.
     */
    public void onObjectSetReady(HeapDumpSetData set) {
        summary.setSnapshot(set);
        if (!viewStates.containsKey(set)) {
            HeapWalkerDataCache dataCache = new HeapWalkerDataCache(set, summary, this);
            viewStates.put(set, dataCache);
        }
        currentSet = set;
        showObjectSetSummary();
        viewPanel.showAllViews();
        heapActions.completePendingEdit(currentSet, selection);
        showingSummary = false;
    }

    public void onObjectSetReadyFromResponse(HeapDumpSetData set) {
        synchronized (getLock()) {
            // A script exception in the answer is shown with its remote stack trace, and the
            // request is rolled back.
            if(set.getRemoteThrowableTrace() != null)
            {
                ErrorDialog dlg = ErrorDialog.createFor(SwingUtilities.getWindowAncestor(this));
                dlg.setTitle("Script Execution Error");
                dlg.setMessage("The script has thrown the following exception:");
                dlg.setStackTrace(set.getRemoteThrowableTrace());
                dlg.setExtraText("The operation could not be completed.");
                dlg.setVisible(true);
                resetState();
                return;
            }

            // in case of an empty result set, show a message box and return to previous state
            if (pendingLoads == null && set.getArrayCount() + set.getInstanceCount() == 0) {
                FrontendUtil.showMessage(this, NO_OBJECTS_MESSAGE, JOptionPane.INFORMATION_MESSAGE);
                resetState();
                return;
            }

            ViewModel selectedModel = null;
            String modelCommand = ViewModel.NEW_DATA_SET_COMMAND;
            // No cached set yet means this is the root set of a new heap dump, which needs the
            // error checks and load warnings below.
            boolean initialNode = viewStates.size() == 0;
            if (initialNode) {
                // A JVM error is reported, but processing continues: the load warnings are still
                // shown before the branch below decides to show the empty card.
                boolean jvmError = set.getError();
                if (jvmError) {
                    if (set.getThrowable() != null) {
                        FrontendApplication.reportError(set.getThrowable());
                    } else {
                        FrontendUtil.showMessage(this, "The heap snapshot could not be taken due to a JVM error.\n"
                                                 + "Please try again at a later time.", JOptionPane.ERROR_MESSAGE);
                    }
                }

                showLoadWarnings(set);

                // Taking a new snapshot is disabled whenever getDefaultAction is set.
                boolean tracingSnapshot = getSessionControl().getDefaultAction();
                primaryAction.setEnabled(!tracingSnapshot);

                // The root set is only analysed when the heap dump had no JVM error and
                // the set is not an empty one coming from a snapshot; otherwise the empty panel is
                // shown and any replay is dropped.
                if (!jvmError && !(set.getInstanceCount() == 0 && tracingSnapshot)) {
                    // Only here does the root set become snapshotSet. The classes view is chosen
                    // directly, so the view dialog is never shown for the root set.
                    snapshotSet = set;
                    analyzing = true;
                    selectedModel = viewPanel.getClassesAction();
                    modelCommand = ViewModel.NEW_DATA_SET_COMMAND;
                } else {
                    // The empty card replaces the view, and any queued external selection is
                    // dropped so that it is not replayed against an unusable dump.
                    showEmptyCard();
                    pendingLoads = null;
                    showingSummary = false;
                    return;
                }
            }
            summary.setSnapshot(set);
            if(selectedModel == null)
            {
                // Later sets go through selectAction, with a description such as "A new object set
                // has been created. It consists of 5 instances of Foo."
                selectedModel = selectAction(describeObjectSet(set, true));
            }
            if(selectedModel != null)
            {
                // The cache for the set is always replaced here, even if one existed. The step is
                // appended, and the chosen model receives NEW_DATA_SET_COMMAND to load its data.
                viewPanel.hideDetailPane();
                selection = null;
                HeapWalkerDataCache dataCache = new HeapWalkerDataCache(set, summary, this);
                viewStates.put(set, dataCache);
                currentSet = set;
                showObjectSetSummary();
                viewPanel.getSelectionStepsPanel().addStep(summary);
                ActionEvent event = new ActionEvent(this, 0, modelCommand);
                selectedModel.actionPerformed(event);
                heapActions.completePendingEdit(currentSet, null);
                // Clearing pendingAction makes the next selectAction fall back to the classes view
                // or the dialog's own choice.
                pendingAction = null;
            }
            else if(currentSet != null)
            {
                // A cancelled dialog rolls back to the set shown before. With no set shown yet,
                // the state is left as it is.
                resetState();
            }
            // saveState enabled the steps panel for the pending request; it is disabled again now
            // that the answer is handled.
            viewPanel.getSelectionStepsPanel().setEnabled(false);
            showingSummary = false;
        }
    }

    private ViewModel selectAction(String description)
    {
        // When isEmpty holds, a preselected classes or references action is replaced by the model
        // of the view currently shown.
        if(getSessionControl().isEmpty() &&
                (pendingAction instanceof ClassesAction || pendingAction instanceof ReferencesAction))
        {
            pendingAction = viewPanel.getCurrentViewModel();
        }

        ViewModel selectedModel = null;
        // The dialog appears only when the helper-dialog option is on and no queued loads are
        // being replayed. Otherwise the pending action, or else the classes view, is returned
        // without asking.
        if (isAnalysisPending() && pendingLoads == null) {
            if (searchDialog == null)
            {
                searchDialog = new ViewChangeDialog(viewPanel);
            }
            searchDialog.setAllocationMode(viewPanel.getAllocationsView().getUseActionName());
            searchDialog.setReferenceMode(viewPanel.getReferencesView().createSpacerBox());
            searchDialog.selectViewButton(pendingAction);
            searchDialog.setMainText(description);
            // Modal: returns when the user closed the dialog.
            searchDialog.setShown(true);

            selectedModel = searchDialog.getSelectedView();

            // A null choice means the dialog was cancelled: the view leaves its waiting state and
            // null is returned, which makes callers roll back.
            if (selectedModel != null) {
                selectedModel.prepare(searchDialog);
            } else {
                viewPanel.resetWait(true);
            }

            // Ticking "do not show again" switches the option off and persists it, so later calls
            // take the non-dialog branch.
            if (searchDialog.isDoNotShowAgain()) {
                clearPendingAnalysis();
            }
        }
        else
        {
            selectedModel = pendingAction != null ? pendingAction : viewPanel.getClassesAction();
        }
        return selectedModel;
    }

    private void showLoadWarnings(HeapDumpSetData set) {
        // An out-of-memory error during dominator calculation means retained sizes are missing.
        // The message names the launcher options file to edit, which is Info.plist on macOS and
        // the vmoptions file elsewhere.
        if (set.getDominatorCalcOOME()) {
            String iniFilename;
            if (SystemUtil.isMacOs()) {
                iniFilename = "ZendeNo.app/Contents/Info.plist";
            } else {
                iniFilename = "zendeno.vmoptions";
            }
            String message = "<html>An out of memory error was thrown during the heap dump analysis.<br>"
                             + "Retained sizes have not been calculated. To avoid this problem, please<br>"
                             + "close ZendeNo, edit<br><br>"
                             + "<b>" + new File(FrontendApplication.getInstance().getInstallDir(), iniFilename).toString() + "</b>"
                             + "<br><br>and increase the -Xmx value in that file.";
            // For snapshots, the message also explains how to clear the cached analysis when
            // reopening.
            if (getSessionControl().getDefaultAction()) {
                message += " Then, open the snapshot again<br>"
                                  + "and select the <b>Customize heap dump analysis options</b> check box in the<br>"
                                  + "file chooser in order to clear the cached analysis.";
            }
            FrontendUtil.showMessage(this, message, JOptionPane.ERROR_MESSAGE);
        } else if ((offlineMode || getSessionControl().isEmpty()) && getSessionControl().isCacheAvailable()) {
            FrontendUtil.showMessage(this,
                                     "<html>This snapshot did not have its heap dump analysis cached next to the snapshot file.<br><br>"
                                     + "You can use the <b>jpanalyze</b> command line utility to pre-analyze snapshots<br>"
                                     + "that were taken in offline mode in order to open them more quickly.",
                                     JOptionPane.INFORMATION_MESSAGE, HelpTopic.JPANALYZE_INFO);
        }
        // Independently of the messages above, an earlier cached analysis that could not be used
        // is reported. The message is deferred to pendingCallback and shown on the next
        // onSelected.
        AnalysisError warning = set.getExistingAnalysisError();
        if (warning != null) {
            StringBuilder builder = new StringBuilder("<html>");
            builder.append(warning.toString());
            File backupFile = set.getAnalysisBackupFile();
            if (backupFile != null) {
                builder.append(" A backup was created in<br><br><b>");
                builder.append(backupFile);
                builder.append("</b>");
            }
            builder.append("<br><br>");
            builder.append("A new heap dump analysis was calculated.");
            pendingCallback = new SavedDumpErrorTask(this, builder);
        }
    }

    /**
     * Rolls back after a failed or cancelled request. The step is restored from the cache of the
     * set still shown, the pending flag is cleared, and the current panel is detached and its
     * actions re-enabled. currentSet and selection are left unchanged.
     */
    private void resetState() {
        HeapWalkerDataCache state = (HeapWalkerDataCache) viewStates.get(currentSet);
        if (state != null) {
            summary = state.getStep();
        }
        showingSummary = false;
        AbstractSelectionPanel panel = viewPanel.getCurrentPanel();
        if (panel != null) {
            panel.onDetach();
            panel.setActionsEnabled(true);
        }
    }

    public boolean isShowingSnapshot() {
        // Compares by identity. It is also true when no root set and no current set exist and
        // nothing is selected.
        return (currentSet == snapshotSet) && selection == null;
    }

    public void clearView() {
        viewPanel.reloadCurrentContent();
    }

    /**
     * Each request method from here to requestSetInfo clears the view and then stores the
     * controller's request id under the lock, so only the answer to the latest request is
     * processed.
     */
    public void requestObjectSet(HeapDumpSetData set, boolean primitive) {
        synchronized (getLock()) {
            clearView();
            pendingRequestId = getSessionControl().requestHeapDumpClasses(set, primitive);
        }
    }

    public void requestSetWithSelection(HeapDumpSetData set, boolean primitive, int threadId, ClassRef ref, boolean incl) {
        synchronized (getLock()) {
            clearView();
            pendingRequestId = getSessionControl().requestHeapItemData(set, primitive, threadId, ref, incl);
        }
    }

    public void requestSetWithLimit(HeapDumpSetData set, int threadId, boolean incl) {
        synchronized (getLock())
        {
            clearView();
            pendingRequestId = getSessionControl().requestAllocationHotspots(set, threadId, incl);
        }
    }

    public void requestFilteredSet(HeapDumpSetData set, int tid, int threshold, CallNode2 node, List path) {
        synchronized (getLock()) {
            clearView();
            pendingRequestId = getSessionControl().requestHeapDumpAllocations(set, tid, threshold, node, path);
        }
    }

    public void requestSetById(int threadId) {
        synchronized (getLock())
        {
            clearView();
            pendingRequestId = getSessionControl().requestChronoAllocations(threadId);
        }
    }

    public void requestSetByClass(HeapDumpSetData set) {
        synchronized (getLock()) {
            clearView();
            pendingRequestId = getSessionControl().requestCumulIncomingReferences(set);
        }
    }

    public void requestSortedSet(HeapDumpSetData set, boolean ascending, int column, List path) {
        synchronized (getLock()) {
            clearView();
            // The hide-nested setting is read from the session's references view at request time;
            // this needs the second session object to exist.
            pendingRequestId = getSessionControl().requestCumulIncomingReferencesAsync(set, ascending, column, path, ((FrontendFrame) getSession()).getSession2().getReferencesView().isHideNested());
        }
    }

    public void requestSetAggregate(HeapDumpSetData set) {
        synchronized (getLock())
        {
            clearView();
            pendingRequestId = getSessionControl().requestCumulOutgoingReferences(set, ((FrontendFrame) getSession()).getSession2().getReferencesView().isHideNested());
        }
    }

    public void requestClassSet(HeapClassData response) {
        synchronized (getLock()) {
            clearView();
            pendingRequestId = getSessionControl().requestClassData(response);
        }
    }

    public void requestSetByQuery(PathRequest response) {
        synchronized (getLock()) {
            clearView();
            pendingRequestId = getSessionControl().requestPathBetweenObjects(response);
        }
    }

    public void requestSetInfo(HeapDumpSetData set) {
        synchronized (getLock()) {
            clearView();
            // Only the set number is sent, not the set itself.
            pendingRequestId = getSessionControl().requestSingleItemData(set.getSetNumber());
        }
    }

    public void showAllObjects(int id) {
        // Requests details through a ListMessage built with this id and a null second argument,
        // with a RetainedItemsSummary as the step to record.
        showSelectionFromSet(new ListMessage(id, null), new RetainedItemsSummary(this));
    }

    /**
     * Returns the default cache while no set is shown. It returns null when the current set has no
     * cache entry.
     */
    public HeapWalkerDataCache getCurrentDataCache() {
        if (currentSet == null) {
            return defaultViewState;
        }
        return (HeapWalkerDataCache) viewStates.get(currentSet);
    }

    @Override
    public void onSessionStop() {
        super.onSessionStop();
        viewPanel.showInitialView();
        showEmptyCard();
        // Resetting the id makes responses still in flight from the stopped session be ignored.
        pendingRequestId = -1;
    }

    @Override
    public void onSessionStart() {
        super.onSessionStart();
        popupAction.setEnabled(false);
        checkAction.setEnabled(false);
        syncCheckState();
        // Clears all sets, caches and undo history so the new session starts from an empty card.
        resetAll();
        showEmptyCard();
    }

    @Override
    public void onClose() {
        super.onClose();
        viewPanel.onDetach();
    }

    public HeapWalkerSettings getActionModel() {
        // Stays null, and is retried on the next call, while the second session object is missing.
        if (helpActions == null && ((FrontendFrame) getSession()).getSession2() != null) {
            helpActions = new HeapWalkerSettings((FrontendFrame) getSession());
        }
        return helpActions;
    }

    public TakeSnapshotAction getPrimaryAction() {
        return primaryAction;
    }

    public StartViewAction getPopupAction() {
        return popupAction;
    }

    public ShowSelectionStepsAction getCheckAction() {
        return checkAction;
    }

    public ViewHost getViewPanel() {
        return viewPanel;
    }

    public boolean isCheckSelected() {
        // Reads the shared check box model assigned in configureMenu.
        return checkModel.isSelected();
    }

    public void setCheckSelected(boolean selected) {
        checkModel.setSelected(selected);
    }

    public SelectionStep getSummary() {
        return summary;
    }

    public void showSelectedObjects(AggregationHost externalSelection) {
        // Snapshots always reuse the current dump. In a live session with the view visible the
        // user is asked; closing the dialog returns null and nothing changes. Otherwise a new dump
        // is taken.
        HeapDumpChoice choice = HeapDumpChoice.NEW;
        if (getSessionControl().getDefaultAction()) {
            choice = HeapDumpChoice.CURRENT;
        } else if (viewPanel.isVisible()) {
            // a heap dump is already shown, ask whether to reuse it or to take a new one
            choice = (HeapDumpChoice) FrontendUtil.showCommandLinkOptions(this,
                    new OptionPanel(Arrays.asList(new CommandLinkButton[] {
                            new CommandLinkButton(HeapDumpChoice.CURRENT)
                                    .setDefaultChoice(true)
                                    .withDescription("Selected objects were created <b>after</b> the heap dump was taken will not be found in the current heap dump."),
                            new CommandLinkButton(HeapDumpChoice.NEW)
                                    .withDescription("If you select this option, the current heap dump will be discarded.<br><br>Selected objects that have already been garbage collected will not be found in the new heap dump.")}))
                            .setTitle("A Heap Dump Has Already Been Taken").setMessage("Where do you want to show the selected objects?"), true);
            if (choice == null) {
                return;
            }
        }
        pendingSelection = false;
        // The queue is filled in a fixed order: class or package grouping, primary detail,
        // secondary detail, monitor root node, then control object. processPendingLoads replays
        // the steps in that order.
        pendingLoads = new LinkedList<>();
        if (externalSelection.getSelectedNodes() != null) {
            ClassOrPackageGrouping classGrouping = new ClassOrPackageGrouping(this, externalSelection.getAggregationLevel(), externalSelection.getSelectedNodes());
            pendingLoads.add(classGrouping);
        }
        if (externalSelection.getPrimaryDetail() != null) {
            SelectableGrouping filteredGrouping = new SelectableGrouping(this, externalSelection.getAggregationLevel(), externalSelection.getPrimaryDetail(), externalSelection.isExpandable());
            pendingLoads.add(filteredGrouping);
        }
        if (externalSelection.getSecondaryDetail() != null) {
            ExpandableGrouping selectableGrouping = new ExpandableGrouping(this, externalSelection.getAggregationLevel(), externalSelection.getSecondaryDetail(), externalSelection.isMultiSelect());
            pendingLoads.add(selectableGrouping);
        }
        if (externalSelection.getRootNode() != null) {
            // The monitor's class object is looked up by class id. An id of 0 means it was not
            // found: a not-found task is posted and no dump or replay is started.
            int classId = externalSelection.getRootNode().getClassId().intValue();
            long objectId = getSessionControl().findClassObjectId(classId);
            if (objectId == 0L) {
                SwingUtilities.invokeLater(new MonitorNotFoundTask(this));
                return;
            }
            pendingLoads.add(new TimeRange(this, objectId, classId, "External selection from monitor views"));
            // The monitor step selects the monitor object by its monitor id after the class range
            // has been loaded.
            pendingLoads.add(new TimeMarker(this, externalSelection.getRootNode().getMonitorId()));
        }
        if (externalSelection.getNodeInfo() != null) {
            // control object selection: its data is the selected control object, looked up by its id (the tag);
            // the control object carries no class id, so its id also labels the step
            NodeInfo objectSelection = externalSelection.getNodeInfo();
            int classId = objectSelection.getData().getId();
            long objectId = getSessionControl().findObjectId(classId, objectSelection.getData().getRecordId());
            if (objectId == 0L) {
                SwingUtilities.invokeLater(new ControlNotFoundTask(this));
                return;
            }
            pendingLoads.add(new TimeRange(this, objectId, classId, "External selection of " + objectSelection.getTooltip()));
            // An expanded control object gets an extra step that refreshes the current view after
            // the range selection.
            if (objectSelection.isExpanded()) {
                pendingLoads.add(new ViewReference(this));
            }
        }
        ensureExportOptions();
        // recorded-objects views (AllocationViewBase: true) select the recorded objects, all-objects views do not
        exportOptions.setSelectRecorded(externalSelection.hasContent());
        // A new dump uses the option panel, since default options are off. Reusing the current
        // dump restores the view, drops the undo history and starts the replay at once.
        if (choice == HeapDumpChoice.NEW) {
            startHeapDump(false);
        } else {
            restore();
            heapActions.clear();
            processPendingLoads();
        }
    }

    public void takeHeapDump() {
        startHeapDump(true);
    }

    /**
     * Outside snapshot mode, the view is restored and a ReloadSnapshotTask is posted with the
     * flag. In snapshot mode, the dump is requested directly with default options and full
     * analysis, whatever the flag.
     */
    private void startHeapDump(boolean defaultOptions) {
        if (!getSessionControl().getDefaultAction()) {
            restore();
            SwingUtilities.invokeLater(new ReloadSnapshotTask(this, defaultOptions));
        } else {
            requestHeapDump(true, true);
        }
    }

    public final void ensureExportOptions() {
        if (exportOptions == null) {
            exportOptions = new HeapSnapshotOptionsPanel((FrontendFrame) getSession());
        }
    }

    public void requestHeapDump(boolean defaultOptions, boolean fullAnalysis) {
        // The capability check applies only with default options; a request with custom options
        // skips it.
        if (!defaultOptions || getSessionControl().canTakeHeapDump()) {
            synchronized (getLock()) {
                waitPanel.showPending();
                showCard(WAIT_CARD);
                addAction((Action) null);
                // resetAll discards every cached set, so results from the previous dump are no
                // longer reachable.
                resetAll();
                // the option panel flags only apply when the default options are not used
                FlagsRequest request = new FlagsRequest(!defaultOptions && exportOptions.isSelectRecordedSelected(),
                        !defaultOptions && exportOptions.isRemoveUnreferencedSelected(),
                        !defaultOptions && exportOptions.isRecordPrimitivesSelected(),
                        !defaultOptions && exportOptions.isRetainedSizesSelected(), fullAnalysis);
                // Each option flag is sent as false when default options are used, whatever the
                // check boxes show.
                pendingRequestId = getSessionControl().requestHeapDump(request);
                if (defaultOptions) {
                    // The session timestamp is divided by 10000 and truncated to an int; for
                    // example, 1,234,567,890 gives 123456.
                    snapshotId = (int) (getSessionControl().getSnapshotTimestamp() / 10000L);
                } else {
                    SnapshotView snapshotView = getSnapshotSession();
                    // With custom options, the id is the snapshot view's current time, and a heap
                    // dump bookmark is recorded at that time.
                    snapshotId = snapshotView.getCurrentTime();
                    snapshotView.addRecord(new Bookmark(BookmarkType.HEAP_DUMP, snapshotId), this);
                }
            }
        }
    }

    public void showOverview(HeapWalkerViewState parameters) {
        // Returns to the root set with no selection, so isShowingSnapshot becomes true and the
        // popup action is disabled to match.
        selection = null;
        showObjectSet(snapshotSet);
        popupAction.setEnabled(false);
        viewPanel.hideDetailPane();
        viewPanel.showView("classes", true, false, parameters);
    }

    public void showViewCard() {
        // Does nothing while queued loads remain. processPendingLoads sets the queue to null
        // before calling this, so the view appears only after the last step or a failed one.
        if (pendingLoads == null) {
            showCard(VIEW_CARD);
            viewPanel.updateAndRefresh();
            checkAction.setEnabled(true);
        }
    }

    public void setPendingAction(ViewModel action) {
        pendingAction = action;
    }

    public void showSelectionFromSet(BaseMessage request, SelectionStep step) {
        // The view is cleared outside the lock; saving the state and sending the request happen
        // together under it.
        clearView();
        synchronized (getLock()) {
            saveState(step);
            pendingRequestId = getSessionControl().requestObjectDetails(request);
        }
    }

    /**
     * Records what was shown so the previous-set getters and resetState can refer back to it. It
     * marks a request as pending and enables the steps panel until the answer arrives.
     */
    private void saveState(SelectionStep step) {
        previousSet = currentSet;
        previousSelection = selection;
        summary = step;
        showingSummary = true;
        viewPanel.getSelectionStepsPanel().setEnabled(true);
    }

    public void showObjectSetSummary() {
        if (currentSet == null) return;
        fillSummary(summary, currentSet);
    }

    /**
     * The step count is at least 1 even when the steps panel is empty. A deep size of -1 means
     * sizes were not calculated: no suffix is added and the step is not marked selected. For
     * example, with 2 steps, 25,000 bytes shallow, 500,000 retained and 3,000,000 deep: "2
     * selection steps, 25 kB shallow size ≤ 500 kB retained size ≤ 3000 kB deep size".
     */
    private void fillSummary(SelectionStep step, HeapDumpSetData set) {
        step.setDescription(describeObjectSet(set, false));
        int stepCount = Math.max(1, getViewPanel().getSelectionStepsPanel().getItemCount());
        boolean calculateSizes = set.getDeepSize() > -1;
        String suffix = calculateSizes ? " \u2264 " + formatSize(set.getRetainedSize())
                                         + " retained size \u2264 " + formatSize(set.getDeepSize()) + " deep size" : "";
        step.setDetail(String.valueOf(stepCount) + " selection step" + (stepCount == 1 ? "" : "s") + ", "
                                    + formatSize(set.getTotalSize()) + " shallow size" + suffix);
        step.setSelected(calculateSizes);
    }

    @Override
    protected boolean isLocked() {
        // Uses the same session flag as getDefaultAction elsewhere in this panel.
        return ((FrontendFrame) getSession()).getSessionControl().getDefaultAction();
    }

    @Override
    protected void onInit() {
        super.onInit();
        primaryAction = new TakeSnapshotAction(this);
        // The popup action works on the undo support rather than on this panel.
        popupAction = new StartViewAction(heapActions);
        checkAction = new ShowSelectionStepsAction(this);
    }

    @Override
    protected void configureMenu(MenuBuilder menu) {
        super.configureMenu(menu);
        menu.addAction(primaryAction, MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(heapActions.getUndoAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(heapActions.getRedoAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(popupAction, MenuBuilder.PRIORITY_NORMAL);
        JMenuItem menuItem = new JCheckBoxMenuItem(checkAction);
        menu.addItem(menuItem, MenuBuilder.PRIORITY_NORMAL);
        // The check box menu item's model becomes the shared model that the toolbar button and the
        // check-state methods use.
        checkModel = menuItem.getModel();
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder bar) {
        super.configureToolbar(bar);
        bar.prependAction(primaryAction, ButtonBarBuilder.PRIORITY_NORMAL);
        bar.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);
        bar.prependAction(heapActions.getUndoAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        bar.prependAction(heapActions.getRedoAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        bar.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);
        bar.prependAction(popupAction, ButtonBarBuilder.PRIORITY_NORMAL);
        // The toolbar check button is given the menu item's model, so both controls always show
        // the same state.
        bar.addAction(checkAction, ButtonBarBuilder.PRIORITY_NORMAL).setModel(checkModel);
    }

    @Override
    protected void createCards() {
        super.createCards();
        waitPanel = new SnapshotPendingPanel(this);
        viewPanel = new ViewHost(this);
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        addCard(waitPanel, WAIT_CARD);
        addCard(viewPanel, VIEW_CARD);
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        ProfilingSessionController controller = getSessionControl();
        // Twelve response types are routed to onResponse here. Completion responses get a separate
        // ResponseHandler, and progress events go to onProgressAvailable.
        controller.addMessageHandler(HeapDumpSetData.class, this);
        controller.addMessageHandler(HeapDumpSetCollection.class, this);
        controller.addMessageHandler(FlagResponse.class, this);
        controller.addMessageHandler(ItemListResponse.class, this);
        controller.addMessageHandler(TimestampResponse.class, this);
        controller.addMessageHandler(EntryListResponse.class, this);
        controller.addMessageHandler(IncomingReferencesResponse.class, this);
        controller.addMessageHandler(OutgoingReferencesResponse.class, this);
        controller.addMessageHandler(ObjectListResponse.class, this);
        controller.addMessageHandler(DeepSizeResponse.class, this);
        controller.addMessageHandler(ListWrapperResponse.class, this);
        controller.addMessageHandler(ModelUpdate.class, this);
        controller.addMessageHandler(CompletionResponse.class, new ResponseHandler(this));

        controller.addProgressListener((ProgressAvailableListener) this);
    }

    @Override
    protected TextButtonPanel createEmptyPanel() {
        return new NoSnapshotPanel(this, primaryAction);
    }

    public SnapshotView getSnapshotSession() {
        return ((FrontendFrame) getSession()).getSessionView();
    }

    public void dispatchMessage(ProfilingData data) {
        synchronized (getLock()) {
            // Responses are stored in the cache of the set currently shown; with no cache for it,
            // the data is dropped. Matching uses the exact class, so subclasses of these response
            // types fall through every branch.
            HeapWalkerDataCache state = (HeapWalkerDataCache) viewStates.get(currentSet);
            if (state == null) return;
            if (data.getClass() == FlagResponse.class) {
                FlagResponse response = (FlagResponse) data;
                state.setClassesResponse(response);
                viewPanel.handleFlags(response);

            } else if (data.getClass() == ItemListResponse.class) {
                ItemListResponse response = (ItemListResponse) data;
                viewPanel.handleItemList(response);
            } else if (data.getClass() == TimestampResponse.class) {
                TimestampResponse response = (TimestampResponse) data;
                viewPanel.handleTimestamp(response);
            } else if (data.getClass() == EntryListResponse.class) {
                EntryListResponse response = (EntryListResponse) data;
                state.setChronoResponse(response);
                viewPanel.handleEntryList(response);
            } else if (data.getClass() == IncomingReferencesResponse.class) {
                IncomingReferencesResponse response = (IncomingReferencesResponse) data;
                state.setIncomingResponse(response);
                viewPanel.handleIncoming(response);
            } else if (data.getClass() == OutgoingReferencesResponse.class) {
                OutgoingReferencesResponse response = (OutgoingReferencesResponse) data;
                state.setOutgoingResponse(response);
                viewPanel.handleOutgoing(response);
            } else if (data.getClass() == ObjectListResponse.class) {
                // New objects are appended to the cache, and their string labels are resolved
                // before the UpdateListTask runs.
                List internalSet = state.appendObjects((ObjectListResponse) data);
                resolveLabelsThen(internalSet, new UpdateListTask(this, internalSet));
            } else if (data.getClass() == ModelUpdate.class) {
                viewPanel.handleModelUpdate((ModelUpdate) data);
            } else if (data.getClass() == DeepSizeResponse.class) {
                DeepSizeResponse response = (DeepSizeResponse) data;
                // Sizes are written into the cached set, and the summary line is rebuilt so the
                // new retained and deep sizes appear.
                if (response.isOutOfMemory()) {
                    FrontendUtil.showOutOfMemoryError();
                } else {
                    state.getSnapshot().setDeepSize(response.getDeepSize());
                    state.getSnapshot().setRetainedSize(response.getRetainedSize());
                    showObjectSetSummary();
                    viewPanel.refreshCurrentView();
                }
            } else if (data.getClass() == ListWrapperResponse.class) {
                List internalSet = ((ListWrapperResponse) data).getItems();
                // The biggest-objects model is built first, and the tree node is updated only
                // after the labels of the listed items are resolved.
                BiggestObjectsResult model = state.createBiggestObjects(internalSet);
                resolveLabelsThen(internalSet, new UpdateNodeTask(this, model));

            }
        }
    }

    /**
     * Examples: 5 instances of one class give "5 instances of Foo", and 1 gives "1 instance of
     * Foo". Mixed classes give "12 objects in 3 classes", arrays are appended after ", " as in ",
     * 4 arrays", and no instances or arrays give "no objects". The preamble adds the leading
     * sentence and a final period.
     */
    private String describeObjectSet(HeapDumpSetData set, boolean showPreamble) {
        StringBuilder builder = new StringBuilder();
        if(showPreamble)
        {
            builder.append("A new object set has been created. It consists of ");
        }
        int objectCount = set.getInstanceCount();
        if(objectCount > 0)
        {
            builder.append(objectCount);
            if(set.hasSingleClass())
            {
                builder.append(" instance");
                if(objectCount > 1)
                {
                    builder.append('s');
                }
                builder.append(" of ");
                builder.append(getSnapshotSession().findClass(set.getSingleClassId()).getClassName());
            }
            else
            {
                builder.append(" objects in ");
                builder.append(set.getClassCount());
                builder.append(" classes");
            }
        }
        int arrayCount = set.getArrayCount();
        if(arrayCount > 0)
        {
            if(objectCount > 0)
            {
                builder.append(", ");
            }
            builder.append(arrayCount);
            if(set.hasSingleArrayClass())
            {
                builder.append(" array");
                if(arrayCount > 1)
                {
                    builder.append('s');
                }
                builder.append(" of type ");
                builder.append(set.getSingleArrayClass().getName(getSnapshotSession().getIndex()));
            }
            else
            {
                builder.append(" arrays");
            }
        }
        if((objectCount == 0) && (arrayCount == 0))
        {
            builder.append("no objects");
        }
        if(showPreamble)
        {
            builder.append(".");
        }
        return builder.toString();
    }

    private boolean isAnalysisPending() {
        // Reads the option that controls the view dialog; it is false while the second session
        // object is missing.
        Session cfg = ((FrontendFrame) getSession()).getSession2();
        if (cfg != null) {
            return cfg.getSnapshotOptionsView().isShowHelperDialog();
        } else {
            return false;
        }
    }

    private void clearPendingAnalysis() {
        Session cfg = ((FrontendFrame) getSession()).getSession2();
        // Switches the dialog option off and saves the default configuration so the choice
        // persists.
        if (cfg != null) {
            cfg.getSnapshotOptionsView().setShowHelperDialog(false);
            ConfigStore.getInstance().saveDefault();
        }
    }

    /**
     * Discards all cached sets and undo history and installs a fresh AllObjectsSection as the root
     * step. snapshotSet and previousSet are not touched.
     */
    private void resetAll() {
        heapActions.clear();
        viewStates.clear();
        viewPanel.showInitialView();
        summary = new AllObjectsSection(deepDisabled, retainedDisabled, this);
        pendingAction = null;
        analyzing = false;
        selection = null;
        currentSet = null;
    }

    private void syncCheckState() {
        // Assumes the second session object exists.
        checkModel.setSelected(((FrontendFrame) getSession()).getSession2().getSnapshotOptionsView().isShowSelectionSteps());
    }

    private ProfilingSessionController getSessionControl() {
        return ((FrontendFrame) getSession()).getSessionControl();
    }

    /**
     * Handles exactly one queued step per call. An empty queue is set to null and the view card is
     * shown.
     */
    public final void processPendingLoads() {
        if (pendingLoads.size() == 0) {
            pendingLoads = null;
            showViewCard();
            return;
        }
        Object item = pendingLoads.removeFirst();
        if (item instanceof ClassOrPackageGrouping) {
            ClassOrPackageGrouping grouping = (ClassOrPackageGrouping) item;
            if (grouping.kind == GroupingType.PACKAGE) {
                // Package items are copied into a HeapItemSummary array for selectObjects.
                HeapItemSummary[] packages = new HeapItemSummary[grouping.items.length];
                System.arraycopy(grouping.items, 0, packages, 0, grouping.items.length);
                viewPanel.selectObjects(packages);
            } else {
                // For other kinds, the items array must have the runtime type HeapItemClass[] for
                // this cast. When no objects are found, the user is told, naming the class if
                // there is only one, and the rest of the queue is dropped.
                if (viewPanel.selectClasses((HeapItemClass[]) grouping.items) == false) {
                    String classNames;
                    if (grouping.items.length == 1) {
                        classNames = grouping.items[0].getName(getSnapshotSession().getIndex());
                    } else {
                        classNames = "the selected classes";
                    }
                    FrontendUtil.showMessage(((FrontendFrame) getSession()).getWindowHandle(),
                                             "No objects of " + classNames + "\n could be found in the heap snapshot.",
                                             JOptionPane.WARNING_MESSAGE);
                    pendingLoads = null;
                    showViewCard();
                }
            }
        } else if (item instanceof SelectableGrouping) {
            SelectableGrouping g = (SelectableGrouping) item;
            viewPanel.showHotspots(g.tree, g.kind, g.selectable);
        } else if (item instanceof ExpandableGrouping) {
            ExpandableGrouping g = (ExpandableGrouping) item;
            // Expanded groupings show the cumulated tree; the others show the plain tree.
            if (g.expandAll) {
                viewPanel.showCumulatedTree(g.tree, g.kind);
            } else {
                viewPanel.showTree(g.tree, g.kind);
            }
        } else if (item instanceof TimeRange) {
            TimeRange range = (TimeRange) item;
            // Loads the objects whose tags lie between the range's start and end, labelled with
            // the range name.
            viewPanel.requestItemsByTag(range.startTime, range.endTime, range.name);
        } else if (item instanceof TimeMarker) {
            TimeMarker range = (TimeMarker) item;
            // The marker's time field holds the monitor id set in showSelectedObjects. A miss
            // drops the rest of the queue and shows the view.
            if (!viewPanel.selectObjectById(range.time)) {
                FrontendUtil.showMessage(this,
                                         "Could not find monitor object in the heap snapshot.",
                                         JOptionPane.WARNING_MESSAGE);
                pendingLoads = null;
                showViewCard();
            }
        } else if (item instanceof ViewReference) {
            viewPanel.refreshCurrentView();
        }
    }

    public String resolveDisplayString(HeapItemDump item) {
        // Only string instances without a label trigger a synchronous lookup; the result may still
        // be null if no tag was returned.
        if (item.getDisplayString() == null && item.isStringInstance()) {
            resolveLabels(Collections.singletonList(item));
        }
        return item.getDisplayString();
    }

    public void resolveLabels(List dump) {
        resolveLabelsThen(dump, null);
    }

    /**
     * Collects the ids of string instances that have no label. With a callback, the lookup and the
     * callback are posted to the event thread through RunAfterUpdate. Without one, labels are
     * applied synchronously. When nothing needs a label, the callback runs at once on the calling
     * thread.
     */
    public void resolveLabelsThen(List objects, Runnable callback) {
        List items = new ArrayList();
        Map dpHolders = new HashMap(objects.size());
        for (Iterator iter = objects.iterator(); iter.hasNext(); ) {
            HeapItemDump item = (HeapItemDump) iter.next();
            if (item.isStringInstance() && item.getDisplayString() == null) {
                long id = item.getId();
                items.add(Long.valueOf(id));
                // The long id is boxed to a Long key, the same type as the entries added to the id
                // list.
                dpHolders.put(id, item);
            }
        }
        if (items.size() > 0) {
            if (callback != null) {
                SwingUtilities.invokeLater(new RunAfterUpdate(this, items, dpHolders, callback));
            } else {
                applyLabels(items, dpHolders);
            }
        } else if (callback != null) callback.run();
    }

    public void applyLabels(List items, Map dpHolders) {
        // Tags are matched back to items through the holder map; tags without a matching item are
        // ignored.
        Map tags = ((FrontendFrame) getSession()).getSessionControl().requestControlObjectTag(items);
        for (Iterator iter = tags.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry e = (Map.Entry) iter.next();
            HeapItemDump item = (HeapItemDump) dpHolders.get(e.getKey());
            if (item != null) {
                item.setDisplayString((String) e.getValue());
            }
        }
    }

    public void resetSnapshot() {
        // The stream is always closed. Only while a request is pending are the waiting view, the
        // step and the state rolled back.
        getSessionControl().closeStream();
        if (showingSummary) {
            viewPanel.resetWait(true);
            // Lets the step re-read its state (an inspection step resets its status).
            summary.refresh();
            resetState();
        }
    }

    public boolean isSnapshotOpen() {
        return getSessionControl().isPaused();
    }

    public void applyOptions(ProfileData data) {
        // Complete data turns analysis on and enables both size calculations. Otherwise each flag
        // comes from the data: isPaused disables retained sizes and isSealed disables deep sizes.
        offlineMode = data.isComplete();
        if (offlineMode) {
            setAnalyzing(true);
            retainedDisabled = false;
            deepDisabled = false;
        } else {
            setAnalyzing(data.isEnabled());
            retainedDisabled = data.isPaused();
            deepDisabled = data.isSealed();
        }
    }

    public String getObjectLabel(HeapItemDump dump) {
        return formatAddress(dump, true);
    }

    /**
     * With 8-byte pointers the full 64-bit id is shown. Otherwise only its low 32 bits are shown,
     * so id 0x1000000ff becomes "0xff". With round set, the address is wrapped in parentheses, as
     * in "(0x7f3a10)".
     */
    public String formatAddress(HeapItemDump dump, boolean round) {
        StringBuilder adr = new StringBuilder();
        if (round) adr.append('(');
        adr.append("0x");
        if (((FrontendFrame) getSession()).getSessionControl().getPointerSize() == 8) {
            adr.append(Long.toHexString(dump.getId()));
        } else {
            adr.append(Integer.toHexString((int) dump.getId()));
        }
        if (round) adr.append(')');
        return adr.toString();
    }

    @Override
    public ViewSettingsDialogBase createDataModel()
    {
        // Returns the same lazily created settings model as getActionModel, which may be null
        // before the second session object exists.
        return getActionModel();
    }
}
