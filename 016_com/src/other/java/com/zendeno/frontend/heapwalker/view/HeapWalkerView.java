/*
 * Drives the heap walker section of a profiling session. It takes a new heap dump or reuses a
 * snapshot's dump, and turns each returned ObjectSet or InspectionResult into the current
 * selection. It then asks the server for per-set views, whose results are stored in a DataSetCache
 * and shown on the HeapWalkerDisplay. Requests leave through executeAsync, createDataSet or
 * startSelectionDisplay, and replies return through onCalculated or onResult, which move to the
 * event thread before touching view state. The selected set, inspection, current SelectionStep and
 * cacheBySet change under getLock(). External selections are queued in pendingSelections and
 * replayed one item at a time once the heap dump result has arrived.
 */
package com.zendeno.frontend.heapwalker.view;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.ExceptionDialog;
import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.LazyComponent;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkChoice;
import com.welneria.framework.gui.docking.DockingGroup;
import com.welneria.framework.gui.docking.DockingManager;
import com.welneria.framework.gui.history.NavigationHistory;
import com.welneria.framework.gui.menu.MenuBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.text.NumberText;
import com.zendeno.agent.protocol.CommandParameters;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.SessionType;
import com.zendeno.core.connection.SnapshotStatus;
import com.zendeno.core.comm.params.ControlObjectTagParams;
import com.zendeno.core.comm.params.MonitorTagParams;
import com.zendeno.core.comm.params.ObjectFilter;
import com.zendeno.core.comm.params.SelectionType;
import com.zendeno.core.comm.params.heap.AllocationHotspotsParams;
import com.zendeno.core.comm.params.heap.AllocationsParams;
import com.zendeno.core.comm.params.heap.BiggestObjectsParams;
import com.zendeno.core.comm.params.heap.ClassesParams;
import com.zendeno.core.comm.params.heap.ControlObjectParams;
import com.zendeno.core.comm.params.heap.HeapDumpParams;
import com.zendeno.core.comm.params.heap.HeapItemsParams;
import com.zendeno.core.comm.params.heap.IdParams;
import com.zendeno.core.comm.params.heap.MergedReferencesParams;
import com.zendeno.core.comm.params.heap.PathBetweenObjectsParams;
import com.zendeno.core.comm.params.heap.StringDataParams;
import com.zendeno.core.comm.params.heap.TagParams;
import com.zendeno.core.comm.progress.ProgressListener;
import com.zendeno.core.comm.result.AllocationHotspotsResult;
import com.zendeno.core.comm.result.AllocationsResult;
import com.zendeno.core.comm.result.BiggestObjectsResult;
import com.zendeno.core.comm.result.ChronoResult;
import com.zendeno.core.comm.result.ClassesResult;
import com.zendeno.core.comm.result.CommandResult;
import com.zendeno.core.comm.result.DeepSizeResult;
import com.zendeno.core.comm.result.HeapItemsResult;
import com.zendeno.core.comm.result.InspectionResult;
import com.zendeno.core.comm.result.ObjectSet;
import com.zendeno.core.comm.result.PathResult;
import com.zendeno.core.comm.result.ServerEvent;
import com.zendeno.core.comm.result.StringDataResult;
import com.zendeno.core.comm.result.TagResult;
import com.zendeno.core.comm.result.merged.IncomingDominatorsResult;
import com.zendeno.core.comm.result.merged.MergedIncomingResult;
import com.zendeno.core.comm.result.merged.MergedOutgoingResult;
import com.zendeno.core.comm.result.merged.ReverseDominatorsResult;
import com.zendeno.core.config.HeapWalkerConfig;
import com.zendeno.core.data.ClassInfo;
import com.zendeno.core.data.ClassOrPackage;
import com.zendeno.core.data.HeapItemOrder;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.PackageElement;
import com.zendeno.core.data.PackageNode;
import com.zendeno.core.data.PackageRef;
import com.zendeno.core.data.ReferenceNode;
import com.zendeno.core.data.SessionEvent;
import com.zendeno.core.data.SessionEventType;
import com.zendeno.core.util.collections.LongCollections;
import com.zendeno.core.util.collections.maps.LongHashMap;
import com.zendeno.core.util.collections.maps.LongMap;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.frontend.AbortNotice;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.SessionContext;
import com.zendeno.frontend.SessionManager;
import com.zendeno.frontend.framework.views.ViewModelSupport;
import com.zendeno.frontend.framework.views.ViewPanel;
import com.zendeno.frontend.framework.views.section.AbstractSectionView;
import com.zendeno.frontend.framework.views.section.SectionToolbarHandler;
import com.zendeno.frontend.heapwalker.HeapWalkerContext;
import com.zendeno.frontend.heapwalker.SessionPanel;
import com.zendeno.frontend.heapwalker.ViewDescriptor;
import com.zendeno.frontend.heapwalker.ViewType;
import com.zendeno.frontend.heapwalker.analysis.HeapDumpAnalysisView;
import com.zendeno.frontend.heapwalker.selection.ExternalSelection;
import com.zendeno.frontend.heapwalker.selection.model.SelectedClass;
import com.zendeno.frontend.heapwalker.view.actions.GoToStartAction;
import com.zendeno.frontend.heapwalker.view.actions.OptionToggleAction;
import com.zendeno.frontend.heapwalker.view.actions.TakeHeapDumpAction;
import com.zendeno.frontend.heapwalker.view.display.DisplayView;
import com.zendeno.frontend.heapwalker.view.display.HeapWalkerDisplay;
import com.zendeno.frontend.heapwalker.view.display.WaitPanel;
import com.zendeno.frontend.heapwalker.view.display.actions.AllocationHotspotsViewAction;
import com.zendeno.frontend.heapwalker.view.display.actions.AllocationsViewAction;
import com.zendeno.frontend.heapwalker.view.display.actions.ViewAction;
import com.zendeno.frontend.heapwalker.view.panels.objects.biggest.BiggestObjectsOptions;
import com.zendeno.frontend.heapwalker.view.panels.objects.graph.ReferenceGraphs;
import com.zendeno.frontend.heapwalker.view.panels.objects.merged.MergedPathMode;
import com.zendeno.frontend.heapwalker.view.steps.ControlObjectSelectionStep;
import com.zendeno.frontend.heapwalker.view.steps.InitialSelectionStep;
import com.zendeno.frontend.heapwalker.view.steps.TagSelectionStep;
import com.zendeno.frontend.model.views.HeapWalkerViewModel;
import com.zendeno.frontend.model.views.ViewModel;
import com.zendeno.session.GlobalSettings;
import com.zendeno.session.SettingsChangeEvent;
import com.zendeno.settings.MessageFlag;
import com.zendeno.session.settings.HeapWalkerSettings;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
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
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Acts as the HeapWalkerContext handed to the display, steps and actions. It keeps one
 * DataSetCache per ObjectSet, so returning to an earlier set can restore the SelectionStep stored
 * with it.
 */
public class HeapWalkerView extends AbstractSectionView<SessionContext> implements HeapWalkerContext
{
    public static final String WAITING_LABEL = Messages.get("waiting.for.object.set.label");

    /**
     * Names of the two cards: the wait panel shown while a heap dump is taken, and the display;
     * isViewCardShown and viewActivated compare the current card against VIEW_CARD.
     */
    private static final String WAIT_CARD = "waitCard";
    private static final String VIEW_CARD = "viewCard";
    private static final String NO_OBJECTS_LABEL = Messages.get("no.objects.displayed.label");

    private HeapWalkerNavigation navigation;

    /**
     * The SelectionStep for the selected set; prepareSelection replaces it before a request, while
     * cancelSelectionState and applySet put back the step stored with the selected set's cache
     * entry.
     */
    private SelectionStep cache;
    private ObjectSet selectedSet;
    private InspectionResult selection;
    private ObjectSet rootSet;
    /**
     * One entry per accepted set; an empty map means no heap dump result has been accepted yet,
     * which applyDataSet uses to treat the incoming set as the root.
     */
    private Map<ObjectSet, DataSetCache> cacheBySet = new HashMap<>();
    /**
     * previousSet and previousSelection are captured by prepareSelection before a new request
     * replaces selectedSet and selection, and are exposed through their getters.
     */
    private ObjectSet previousSet;
    private InspectionResult previousSelection;
    /**
     * Returned by getCurrentDataSet while no set is selected, so callers get a cache object
     * instead of null.
     */
    private DataSetCache emptyCache;
    private boolean recording;
    /**
     * True from prepareSelection until a result is applied or rolled back; refreshAll uses it to
     * choose between aborting the request and invalidating the current cache.
     */
    private boolean selectionPending = false;
    private boolean heapDumpSource;
    private boolean analyzedSnapshot;
    /**
     * Set by runCalculation: the dump size divided by 10000 for a reused dump, otherwise the id of
     * the HEAP_DUMP session event registered for a new dump.
     */
    private int progressValue;
    /**
     * Becomes true once onResult has handled a heap dump or data set reply; onCalculated only
     * advances pendingSelections after that.
     */
    private boolean gotResult;
    /**
     * Deferred notification queued by handleSetNotices; viewActivated runs it once and clears it.
     */
    private Runnable pendingRunnable;
    /**
     * Queue of external selection items built by startSelection and consumed front-first by
     * processPendingSelection. Null means no external selection is in progress, which also lets
     * applyDataSet show the empty-set message and getViewForLabel offer the chooser.
     */
    private LinkedList<Object> pendingSelections;

    private HeapDumpAnalysisView analysisHandler;
    private ViewAction activeView;
    private TakeHeapDumpAction menuCommands;
    private GoToStartAction toolbar;
    private OptionToggleAction viewMenu;

    /**
     * Model of the popup toggle item, which fillMenuBar also gives to the menu bar toggle;
     * syncSelectedState copies the stored view option into it.
     */
    private ButtonModel menuModel;

    private WaitPanel waitView;
    private LazyComponent<HeapWalkerDisplay> contentCards;
    private HeapDumpOptionsDialog selectionDialog;
    private InspectionViewChooser groupingView;
    private HeapWalkerToolbarHandler toolbarHandler;

    /**
     * Uses decimal units with truncating division. 12,999,999 gives 12999999/1000/1000 = 12 MB,
     * 9,999,999 falls to the kB branch as 9999 kB, and 9,999 stays in bytes. Zero is shown as n/a,
     * and negative values reach the bytes branch.
     */
    public static String formatSize(long size)
    {
        if (size == 0) return "n/a";
        else if (size >= 10_000_000) return NumberText.format(size / 1000 / 1000) + " MB";
        else if (size >= 10_000) return NumberText.format(size / 1000) + " kB";
        else return NumberText.format(size) + " bytes";
    }

    /**
     * Builds the set navigation bound to this view and the fallback cache used while no set is
     * selected.
     */
    public HeapWalkerView(SessionPanel session)
    {
        super(session);
        navigation = new HeapWalkerNavigation(this);
        emptyCache = new DataSetCache();
        setViewType(ViewType.HEAP_WALKER);
    }

    public SessionPanel getSession()
    {
        return (SessionPanel)super.getViewPanel();
    }

    /**
     * The display gets the first chance to supply a history for the mouse event; only when it
     * returns null does the view-level set navigation answer.
     */
    @Override public NavigationHistory getNavigationHistory(MouseEvent e)
    {
        NavigationHistory nav;

        nav = getDisplay().getNavigationHistory(e);
        if (nav != null) {
            return nav;
        }

        return navigation;
    }

    /**
     * Runs two checks before features that need primitive values: first whether the profiled VM
     * can provide them at all, then whether the current connection actually holds them. Each
     * failure shows its own dialog and returns false. A PHD session gets a dedicated message in
     * the second case.
     */
    public boolean checkPrimitiveData()
    {
        String msg;
        SessionManager manager;

        manager = getContext().getSessionManager();

        if (!manager.getVmCapabilities().supportsPrimitiveData()) {
            msg = Messages.getWithDefault("java.6.required.message",
                "The profiling interface of the profiled JVM does not give access to primitive data.\n" +
                "Please use a more recent HotSpot JVM (1.6+) for profiling.");
            Dialogs.showMessage(this, Messages.get("java.6.required.alert"), msg, 2);
            return false;
        }

        if (!manager.getConnection().hasPrimitiveData()) {
            if (manager.getSessionType() == SessionType.PHD) {
                msg = Messages.getWithDefault("not.supported.for.phd.message", "This action needs access to primitive data which is is not available in PHD files.");
                Dialogs.showMessage(this, Messages.get("not.supported.for.phd.alert"), msg, 2);
            }
            else {
                msg = Messages.getWithDefault("no.primitive.data.available.message",
                "No primitive data has been recorded, either due to an explicit heap dump option, or because\n" +
                "a 1.5 JVM was used for profiling.\n\n" +
                    "Please take a heap dump that includes primitive data in order to use this functionality.");
                Dialogs.showMessage(this, Messages.get("no.primitive.data.available.alert"), msg, 2);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false after an explanatory dialog when the session is a snapshot, because the
     * feature needs objects from a running VM.
     */
    public boolean checkLiveSession()
    {
        String msg;

        if (getContext().getSessionManager().isSnapshot()) {
            msg = Messages.getWithDefault("live.session.required.message",
                "This functionality does not work for snapshots, it requires a live session\n\n"+
                "This is because the actual objects that would be used in the script\n"+
                "cannot be recreated from a snapshot.");
            Dialogs.showMessage(this, Messages.get("live.session.required.alert"), msg, 2);
            return false;
        }

        return true;
    }

    /**
     * Enables the view's actions together with the display. The go-to-start action is enabled only
     * while something other than the bare root set is shown, and it is always disabled when the
     * view is inactive.
     */
    public void setActive(boolean active)
    {
        getDisplay().setActive(active);
        menuCommands.setEnabled(active);
        viewMenu.setEnabled(active);

        if (active) {
            navigation.enable();
            toolbar.setEnabled(!isRootSelected());
        }
        else {
            navigation.disable();
            toolbar.setEnabled(false);
        }
    }

    @Override protected ViewDescriptor.Kind getViewKind()
    {
        return ViewDescriptor.Kind.SECTION;
    }

    public ObjectSet getSelectedSet()
    {
        return selectedSet;
    }

    public ObjectSet getRootSet()
    {
        return rootSet;
    }

    public boolean isHeapDumpSource()
    {
        return heapDumpSource;
    }

    /**
     * Switches to an already loaded set without contacting the server. The stored step is restored
     * only when the set has a cache entry; otherwise the current step stays.
     */
    public void applySet(ObjectSet set)
    {
        selectedSet = set;

        DataSetCache cache;

        cache = cacheBySet.get(selectedSet);
        if (cache != null) {
            this.cache = cache.getStep();
        }

        HeapWalkerDisplay display;

        display = getDisplay();
        display.setPending(false);
        display.restoreView();
    }

    /**
     * Both entry points record the previous state and mark a selection as pending before applying
     * the result, so cancelSelectionState can fall back if the result is rejected.
     */
    public void selectSetAndCache(ObjectSet set, SelectionStep cache)
    {
        prepareSelection(cache);
        applyDataSet(set);
    }

    public void selectSelectionAndCache(InspectionResult selection, SelectionStep cache)
    {
        prepareSelection(cache);
        showSelection(selection);
    }

    public ObjectSet getPreviousSet()
    {
        return previousSet;
    }

    public boolean isSelectionActive()
    {
        return selectionPending;
    }

    public boolean isRecording()
    {
        return recording;
    }

    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    public int getProgressValue()
    {
        return progressValue;
    }

    public HeapWalkerNavigation getNavigation()
    {
        return navigation;
    }

    public HeapWalkerSettings getSnapshotData()
    {
        return getSessionSettings().getHeapWalkerSettings();
    }

    /**
     * Refreshes only when the changed settings are this session's heap walker settings, matched by
     * id; other settings changes are ignored.
     */
    @Override public void settingsModified(SettingsChangeEvent event) {
        synchronized (getLock()) {
            HeapWalkerSettings data = getSnapshotData();
            if (data != null && event.getSettingsId().equals(data.getId())) {
                getDisplay().refresh();
            }
        }
    }

    /**
     * On apply, also copies the stored view option into the toggle model and passes the event to
     * the display before refreshing.
     */
    @Override public void settingsApplied(SettingsChangeEvent event) {
        super.settingsApplied(event);
        synchronized (getLock()) {
            HeapWalkerSettings data = getSnapshotData();
            if (data != null && event.getSettingsId().equals(data.getId())) {
                syncSelectedState();
                HeapWalkerDisplay display = getDisplay();
                display.applySettings(event);
                display.refresh();
            }
        }
    }

    /**
     * While the wait card is up, the focus component is cleared so focus does not go to the hidden
     * display. A notification queued by handleSetNotices is shown on the first activation after it
     * was queued.
     */
    @Override public void viewActivated()
    {
        super.viewActivated();
        if (!getCurrentCard().equals(VIEW_CARD)) {
            setFocusComponent((LazyComponent)null);
        }

        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    public void addMenuAction(Action action)
    {
        setActiveAction(action);
    }

    public void reselect()
    {
        setActiveAction(getDefaultAction());
    }

    /**
     * Unlike showSelection, this installs an inspection, or clears it when given null, without
     * validation, step changes or view choice.
     */
    public void applySelection(InspectionResult selection)
    {
        this.selection = selection;

        HeapWalkerDisplay display = getDisplay();

        if (selection != null) {
            display.showInspection(selection, null);
        }
        else {
            display.clearInspection();
        }
    }

    public InspectionResult getSelectionCurrent()
    {
        return selection;
    }

    public InspectionResult getPreviousSelection()
    {
        return previousSelection;
    }

    /**
     * Records the inspection in the pending step, then rejects it in this order: server error,
     * user abort, and no groups. Each rejection restores the previous state through
     * cancelSelectionState. An empty result shows the server's message, or the generic no-objects
     * text when that message is null. Otherwise a view is chosen, possibly through the chooser
     * dialog, and declining there also cancels.
     */
    private void showSelection(InspectionResult selection)
    {
        String msg;

        cache.setInspection(selection);

        if (selection.hasError()) {
            msg = Messages.get("heap.walker.grouping.creation.error.alert");
            reportError(selection, msg);
            cancelSelectionState();
            return;
        }

        if (selection.isAborted()) {
            AbortNotice.show(false);
            cancelSelectionState();
            return;
        }

        if (selection.getGroups().size() == 0) {
            msg = selection.getMessage();
            if (msg == null) {
                msg = NO_OBJECTS_LABEL;
            }
            Dialogs.showMessage(getFrame(), msg, null, 1);
            cancelSelectionState();
            return;
        }

        ViewAction view = getViewForLabel(groupCountText(selection));

        if (view != null) {
            this.selection = selection;
            HeapWalkerDisplay display;

            display = getDisplay();
            display.getStepPanel().setStep(cache);
            display.showInspection(this.selection, view);
        }
        else {
            cancelSelectionState();
        }
    }

    /**
     * Builds the chooser message, with the number of groups, for example 3, filled into the
     * inspection.created text.
     */
    private String groupCountText(InspectionResult selection)
    {
        return Messages.get("inspection.created.0.groups.of.objects", selection.getGroups().size());
    }

    /**
     * Defers to the event queue and creates the options dialog if needed, because runCalculation
     * reads its options. It then takes a new heap dump with the stored options.
     */
    public void refreshLater()
    {
        SwingUtilities.invokeLater(() -> {
            ensureSelectionDialog();
            runCalculation(false, false);
        });
    }

    /**
     * Adds a cache entry only for a set not seen before, so an existing entry and its step survive
     * reopening. It then selects the set, rebuilds its description, shows it and records it in
     * navigation together with the current inspection.
     */
    public void openSet(ObjectSet set)
    {
        cache.setObjectSet(set);

        if (!cacheBySet.containsKey(set)) {
            cacheBySet.put(set, new DataSetCache(set, cache, this));
        }

        selectedSet = set;

        reloadCurrentSet();
        HeapWalkerDisplay display;

        display = getDisplay();
        display.setPending(false);
        display.showNewSet();

        navigation.add(selectedSet, selection);
        selectionPending = false;
    }

    /**
     * Central handler for a new ObjectSet, run under the lock. A script error always cancels.
     * While no set has been accepted yet (cacheBySet is empty), the set is the first heap dump: an
     * error is reported but processing goes on into the root branch, which resets the view;
     * without an error, snapshot notices are shown. For later sets, an error cancels.
     */
    public void applyDataSet(ObjectSet set)
    {
        String msg;

        HeapWalkerDisplay display = getDisplay();

        synchronized (getLock())
        {
            if (set.getScriptError() != null) {
                showScriptError(set.getScriptError());
                cancelSelectionState();
                return;
            }

            // refresh is true when the server flagged an error for this set; it does not request a
            // reload.
            boolean refresh = set.hasError();

            if (cacheBySet.size() == 0) {
                if (refresh) {
                    if (set.getError() != null) {
                        getSnapshotSource().showError(null, set.getError(), null, true);
                    }
                    else {
                        msg = Messages.getWithDefault("error.taking.heap.snapshot.message",
                            "The heap snapshot could not be taken due to a JVM error.\n" +
                            "Please try again at a later time.");
                        Dialogs.showMessage(getFrame(), Messages.get("error.taking.heap.snapshot.alert"),
                                msg, 0);
                    }
                }
                else {
                    handleSetNotices(set);
                }
            }
            else {
                if (refresh) {
                    msg = Messages.get("data.set.creation.alert");
                    reportError(set, msg);
                    cancelSelectionState();
                    return;
                }
            }

            // calculating is true for snapshot sessions, where a zero-object set does not trigger
            // the no-objects dialog.
            boolean calculating = getSnapshotSource().isSnapshot();

            // The empty-set message is skipped during external selection replay and for errored
            // sets. Once a root exists, an empty derived set is dropped and the previous state
            // kept; for the first set, processing continues.
            if (!refresh && (pendingSelections == null) && (set.getObjectCount() == 0) && !calculating) {
                EventQueue.invokeLater(() ->
                    Dialogs.showMessage(getFrame(), NO_OBJECTS_LABEL, null, 1));

                if (cacheBySet.size() > 0) {
                    cancelSelectionState();
                    return;
                }
            }

            ViewAction view = null;
            String ev = "newDataSet";
            // First result: the take-heap-dump action is enabled only for live sessions. An
            // errored set, or an empty set in a snapshot session, resets to the start state
            // instead of becoming the root. Otherwise the set becomes the root, recording is
            // switched on, and the default view is used without the chooser. The action command is
            // history instead of newDataSet.
            if (cacheBySet.size() == 0) {
                menuCommands.setEnabled(!calculating);

                if (refresh || (set.getObjectCount() == 0) && calculating) {
                    resetView();
                    pendingSelections = null;
                    selectionPending = false;
                    return;
                }

                // first heap dump
                rootSet = set;
                recording = true;
                view = display.getDefaultView();
                ev = "history";
            }

            cache.setObjectSet(set);

            if (view == null) {
                view = getViewForLabel(describeSet(set, true));
            }

            // Accepting the set drops any inspection, registers a fresh cache entry (replacing one
            // stored for an equal key) and makes the set selected. The chosen view is fired with
            // the event command before navigation records the set. activeView is cleared, so the
            // next choice starts with no preselected view.
            if (view != null) {
                display.clearInspection();
                selection = null;
                cacheBySet.put(set, new DataSetCache(set, cache, this));
                selectedSet = set;
                reloadCurrentSet();

                display.getStepPanel().setStep(cache);
                view.actionPerformed(new ActionEvent(this, 0, ev));
                navigation.add(selectedSet, null);
                activeView = null;
            }
            else {
                // When no view was chosen and a set is already selected, the request is rolled
                // back. When nothing is selected, the method falls through and only ends the
                // pending state.
                if (selectedSet != null) {
                    cancelSelectionState();
                    return;
                }
            }
            display.getStepPanel().setCalculating(false);
            selectionPending = false;
        }
    }

    /**
     * Shows the script's exception text in an ExceptionDialog with fixed title, header and footer
     * messages.
     */
    public void showScriptError(String message)
    {
        ExceptionDialog dialog;

        dialog = new ExceptionDialog(getFrame());
        dialog.setTitle(Messages.get("script.execution.error.title"));
        dialog.setHeader(Messages.get("script.thrown.exception"));
        dialog.setDetails(message);
        dialog.setFooter(Messages.get("script.operation.not.completed"));
        dialog.setVisible(true);
    }

    /**
     * Runs the error display on the event thread: directly when already there, otherwise through
     * invokeLater, so server callbacks can call it.
     */
    public void reportError(CommandResult response, String message)
    {
        Runnable r = () -> getSnapshotSource().showErrorWithTitle(message, response.getError(), null, true);
        if (EventQueue.isDispatchThread()) {
            r.run();
        }
        else {
            EventQueue.invokeLater(r);
        }
    }

    /**
     * Picks the view for a new set or inspection. Offline snapshots cannot use the allocation
     * views, so a remembered allocations or hotspots view is first replaced by the fallback view.
     * With grouping enabled and no external selection queued, the chooser asks the user,
     * preselecting the remembered view, and a null choice aborts the display's calculation.
     * Ticking don't-show-again turns grouping off in the saved settings.
     */
    private ViewAction getViewForLabel(String label)
    {
        HeapWalkerDisplay display = getDisplay();

        if (getSnapshotSource().isOfflineSnapshot()) {
            if ((activeView instanceof AllocationsViewAction) || (activeView instanceof AllocationHotspotsViewAction)) {
                activeView = display.getFallbackView();
            }
        }

        if (isGroupingEnabled() && (pendingSelections == null)) {
            if (groupingView == null) {
                groupingView = new InspectionViewChooser(display);
            }
            groupingView.setInspectionViews(display.getInspectionViews());
            groupingView.setGroupingViews(display.getGroupingViews());
            groupingView.setSelectedView(activeView);
            groupingView.setMessage(label);
            groupingView.setNewSet(true);
            ViewAction view;
            view = groupingView.chooseView();
            if (view != null) {
                view.setChooser(groupingView);
            }
            else {
                display.abortCalculation();
            }

            if (groupingView.isDontShowAgain()) {
                disableGrouping();
            }
            return view;
        }
        else {
            return activeView != null ? activeView : display.getDefaultView();
        }
    }

    /**
     * Notices for the first set. A snapshot error is shown once the session manager is ready;
     * failing that, a missing cached analysis is reported the same way for analyzed or offline
     * snapshots. A snapshot status also queues a status bar warning whose action opens the full
     * text.
     */
    private void handleSetNotices(ObjectSet set)
    {
        if (set.getSnapshotError() != null) {
            getContext().getSessionManager().invokeWhenReady(() -> {
                String msg2 = set.getSnapshotError();
                Dialogs.showMessage(this, Messages.get("snapshot.error.alert"),
                    msg2, 2);
            });
        }
        else if ((analyzedSnapshot || getSnapshotSource().isOfflineSnapshot()) && getSnapshotSource().isAnalysisMissing()) {
            getContext().getSessionManager().invokeWhenReady(() -> {
                String msg2 = Messages.getWithDefault("snapshot.not.pre.analyzed.message",
                    "This snapshot did not have its heap dump analysis cached next to the snapshot file.\n\n" +
                    "You can use the \"jpanalyze\" command line utility to pre-analyze snapshots\n" +
                    "that were taken in offline mode in order to open them more quickly.");
                Dialogs.showMessageWithFlag(this, Messages.get("snapshot.not.pre.analyzed.alert"),
                        msg2, 1, MessageFlag.JPANALYZE_INFO);
            });
        }

        SnapshotStatus status = set.getSnapshotStatus();

        // The detail text joins the status, an optional backup file path and a closing sentence.
        // It is built now and captured by the action, and pendingRunnable shows the notification
        // on the next viewActivated.
        final StringBuilder sb;
        if (status != null) {
            sb = new StringBuilder();
            sb.append(status);
            File backupFile = set.getBackupFile();
            if (backupFile != null) {
                sb.append(" A backup was created in\n\n");
                sb.append(backupFile);
            }
            sb.append("\n\n");
            sb.append("A new heap dump analysis was calculated.");
            pendingRunnable = () ->
                getContext().getStatusBar().showNotification(Messages.get("saved.heap.dump.analysis.not.used.label"), new AbstractAction() {
                    {
                        putValue(SMALL_ICON, Icons.WARNING);
                    }

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        Dialogs.showDetailMessage(getContext().getMainFrame(),
                            Messages.get("error.reading.heap.analysis.alert"),
                            sb.toString(), 2);
                    }
                });
        }
    }

    /**
     * Rolls back after a rejected or aborted request. The step of the still-selected set is
     * restored from its cache entry, and the pending flag and calculating indicator are cleared.
     * The current tree view gets its earlier selection back and accepts input again.
     */
    private void cancelSelectionState()
    {
        HeapWalkerDisplay display;

        DataSetCache cache;

        cache = cacheBySet.get(selectedSet);
        if (cache != null) {
            this.cache = cache.getStep();
        }

        selectionPending = false;

        display = getDisplay();
        display.getStepPanel().setCalculating(false);
        DisplayView treeView = display.getCurrentView();
        if (treeView != null) {
            treeView.restoreSelection();
            treeView.setInteractive(true);
        }
    }

    /**
     * Identity comparison: true only when the root set object itself is selected with no
     * inspection on top. It is also true when both sets are null and there is no inspection.
     */
    public boolean isRootSelected() {
        return selectedSet == rootSet && selection == null;
    }

    private void clearView()
    {
        HeapWalkerDisplay display = getDisplay();
        display.prepareCalculation();
    }

    /**
     * Every per-set query goes through here. Under the lock, the display is prepared for a
     * calculation and the command is sent. The reply goes to onCalculated together with the
     * updater that stores and shows it.
     */
    private <T extends CommandResult> void executeAsync(Command type, CommandParameters params, Class<T> resultClass, CacheUpdater<T> cacheUpdater)
    {
        synchronized (getLock()) {
            clearView();
            getServerConnectionSync().execute(type, params, resultClass, result -> this.onCalculated(result, cacheUpdater), createProgressHandler());
        }
    }

    /**
     * Each progress update goes to the wait panel while it is showing, and to the display
     * otherwise; the check is repeated per update.
     */
    private ProgressListener createProgressHandler() {
        return progress -> {
            if (waitView.isShowing()) {
                waitView.setProgress(progress);
            }
            else {
                getDisplay().setProgress(progress);
            }
        };
    }

    private boolean isSortByClass()
    {
        return getSessionSettings().getReferenceSettings().isSortByClass();
    }

    /**
     * The updater lambdas below receive the DataSetCache of the set selected when the reply
     * arrives, which is looked up in onCalculated, not the set passed in here.
     */
    public void loadClassData(ObjectSet set, boolean delta)
    {
        executeAsync(Command.HEAP_DUMP_DATA_CLASSES, new ClassesParams(set.getId(), delta), ClassesResult.class, (result, cache) -> {
            cache.setClasses(result);
            getDisplay().showClasses(result);
        });
    }

    public void loadAllocations(ObjectSet set, int start, int splitCount, PackageNode pkg, List<PackageNode> packages, ObjectFilter instanceFilter)
    {
        AllocationsParams params;

        params = new AllocationsParams(set.getId(), start, 0, splitCount, pkg, packages).setFilter(instanceFilter);

        // Allocation results, like the hotspot results below, are shown but not stored in the
        // cache.
        executeAsync(Command.HEAP_DUMP_DATA_ALLOCATIONS, params, AllocationsResult.class, (result, cache) -> getDisplay().showAllocations(result));
    }

    public void loadAllocationHotspots(ObjectSet set, int backtraceID, boolean withBackTrace, ObjectFilter filter, List<Long> objectIDs)
    {
        AllocationHotspotsParams params = new AllocationHotspotsParams(set.getId(), backtraceID, withBackTrace, objectIDs).setFilter(filter);

        executeAsync(Command.HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS, params, AllocationHotspotsResult.class, (result, cache) -> getDisplay().showAllocationHotspots(result));
    }

    public void loadChrono(ObjectSet set)
    {
        executeAsync(Command.HEAP_DUMP_DATA_CHRONO, new IdParams(set.getId()), ChronoResult.class, (result, cache) -> {
            cache.setChrono(result);
            getDisplay().showChrono(result);
        });
    }

    public void loadMergedIncoming(ObjectSet set, MergedPathMode mode)
    {
        // MergedPathMode.CLASSES sets the third constructor flag; the two dominator queries below
        // always pass true for it.
        MergedReferencesParams params = new MergedReferencesParams(set.getId(), isSortByClass(), mode == MergedPathMode.CLASSES);
        executeAsync(Command.HEAP_DUMP_MERGED_INCOMING, params, MergedIncomingResult.class, (result, cache) -> {
            cache.setMergedIncoming(result);
            getDisplay().showMergedIncoming(result);
        });
    }

    public void loadMergedOutgoing(ObjectSet set, MergedPathMode mode)
    {
        MergedReferencesParams params = new MergedReferencesParams(set.getId(), isSortByClass(), mode == MergedPathMode.CLASSES);
        executeAsync(Command.HEAP_DUMP_MERGED_OUTGOING, params, MergedOutgoingResult.class, (result, cache) -> {
            cache.setMergedOutgoing(result);
            getDisplay().showMergedOutgoing(result);
        });
    }

    public void loadIncomingDominators(ObjectSet set)
    {
        MergedReferencesParams params = new MergedReferencesParams(set.getId(), isSortByClass(), true);
        executeAsync(Command.HEAP_DUMP_MERGED_INCOMING_DOMINATORS, params, IncomingDominatorsResult.class, (result, cache) -> {
            cache.setIncomingDominators(result);
            getDisplay().showIncomingDominators(result);
        });
    }

    public void loadReverseDominators(ObjectSet set)
    {
        MergedReferencesParams params = new MergedReferencesParams(set.getId(), isSortByClass(), true);
        executeAsync(Command.HEAP_DUMP_REVERSE_INCOMING_DOMINATORS, params, ReverseDominatorsResult.class, (result, cache) -> {
            cache.setReverseDominators(result);
            getDisplay().showReverseDominators(result);
        });
    }

    public void loadHeapItems(ObjectSet set, boolean first, int offset, HeapItemOrder orderProperty, boolean ascending)
    {
        // first selects the initial or the follow-up command for the same params. The cache merges
        // the page and returns the list to show, and string names are resolved before the display
        // gets the list with the page's start index and total count.
        executeAsync(first ? Command.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA : Command.HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA, new HeapItemsParams(set.getId(), offset, orderProperty, ascending), HeapItemsResult.class,
                (result, cache) -> {
                    List heapItems = cache.addHeapItems(result);
                    loadNames(heapItems, () -> getDisplay().showHeapItems(heapItems, result.getStartIndex(), result.getTotalCount()));
                });
    }

    public void loadDeepSize(int objectID)
    {
        // On success the sizes are written onto the cached object set. reloadCurrentSet then
        // rebuilds the step details, so the retained and deep sizes appear.
        executeAsync(Command.HEAP_DUMP_DATA_DEEP_SIZE_SET, new IdParams(objectID), DeepSizeResult.class, (result, cache) -> {
            if (result.isAborted()) {
                AbortNotice.show(false);
            }
            else {
                cache.getObjectSet().setRetainedSize(result.getRetainedSize());
                cache.getObjectSet().setDeepSize(result.getDeepSize());
                reloadCurrentSet();
                getDisplay().updateSizes();
            }
        });
    }

    public void loadPathBetween(PathBetweenObjectsParams params)
    {
        executeAsync(Command.HEAP_DUMP_PATH_BETWEEN_OBJECTS, params, PathResult.class, (result, cache) -> getDisplay().showPath(result));
    }

    public void loadBiggestObjects(ObjectSet set, BiggestObjectsOptions bSelection)
    {
        // Limit and threshold come from the options; object names are loaded before the cached
        // list is displayed.
        BiggestObjectsParams params = new BiggestObjectsParams(set.getId(), bSelection.getLimit(), bSelection.getThreshold());
        executeAsync(Command.HEAP_DUMP_DATA_BIGGEST_OBJECTS, params, BiggestObjectsResult.class, (result, cache) -> {
            List heapItems = result.getObjects();
            DataSetCache.BiggestObjects item = cache.createBiggestObjects(heapItems);
            loadNames(heapItems, () -> getDisplay().showBiggestObjects(item));
        });
    }

    public void loadTagObject(int tag)
    {
        // Tag and control-object lookups create a new derived set on the server. The step passed
        // along becomes current through prepareSelection in createDataSet.
        createDataSet(new TagParams(tag, null), new TagSelectionStep(this));
    }

    public void loadControlObject(int id, boolean bySearch)
    {
        createDataSet(new ControlObjectParams(id, bySearch), new ControlObjectSelectionStep(this, bySearch));
    }

    /**
     * emptyCache stands in while nothing is selected; a selected set without an entry yields null.
     */
    public DataSetCache getCurrentDataSet()
    {
        if (selectedSet == null) {
            return emptyCache;
        }
        return cacheBySet.get(selectedSet);
    }

    public DataSetCache getSetCache(ObjectSet set)
    {
        return cacheBySet.get(set);
    }

    @Override public void sessionStopped()
    {
        super.sessionStopped();
        // ifCreated notifies the display only if it already exists, instead of building it just
        // for this call.
        contentCards.ifCreated(HeapWalkerDisplay::sessionStopped);
        resetView();
    }

    /**
     * A new session discards the previous dump's state. Toggles are disabled and resynced, any
     * analysis dockable from the last snapshot is disposed and removed, and caches, navigation and
     * reference graphs are cleared.
     */
    @Override public void sessionStarted()
    {
        super.sessionStarted();
        toolbar.setEnabled(false);
        viewMenu.setEnabled(false);
        syncSelectedState();
        if (analysisHandler != null) {
            analysisHandler.dispose();
            getFrontendContext().getDockingManager().removeDockable(analysisHandler);
            analysisHandler = null;
        }
        resetState();
        resetView();
        ReferenceGraphs.clear(this);
    }

    @Override public void sessionStartCompleted()
    {
        super.sessionStartCompleted();
        contentCards.ifCreated(HeapWalkerDisplay::sessionStartCompleted);
        toolbarHandler.update();
    }

    public HeapWalkerViewModel getViewModel()
    {
        return (HeapWalkerViewModel)super.getModel();
    }

    @Override public ViewModelSupport.Factory<HeapWalkerViewModel> getModelFactory()
    {
        return () -> new HeapWalkerViewModel(getContext());
    }

    public GoToStartAction getToolbar()
    {
        return toolbar;
    }

    public HeapWalkerDisplay getDisplay()
    {
        return contentCards.getContent();
    }

    public boolean isCheckboxSelected()
    {
        return menuModel.isSelected();
    }

    public SelectionStep getCurrentCache()
    {
        return cache;
    }

    /**
     * Entry point for showing objects chosen elsewhere. In a snapshot, the current dump is always
     * used. In a live session with a dump on screen, the user picks the current or a new dump, and
     * closing that choice aborts. With no dump shown, a new one is taken.
     */
    public void startSelection(ExternalSelection selector)
    {
        SelectionTarget target = SelectionTarget.NEW;
        if (getSnapshotSource().isSnapshot()) {
            target = SelectionTarget.CURRENT;
        } else if (isViewCardShown()) {
            target = (SelectionTarget) Dialogs.showCommandLinks(this,
                    new CommandLinkChoice(Arrays.asList(
                            new CommandLink(SelectionTarget.CURRENT)
                                    .setDefault(true)
                                    .setDescription(Messages.get("heap.walker.heap.dump.current", "Selected objects were created <b>after</b> the heap dump was taken will not be found in the current heap dump.")),
                            new CommandLink(SelectionTarget.NEW)
                                    .setDescription(Messages.get("heap.walker.heap.dump.new", "If you select this option, the current heap dump will be discarded.<p>Selected objects that have already been garbage collected will not be found in the new heap dump.</p>"))
                    ))
                            .setTitle(Messages.get("heap.walker.heap.dump.show.selected"))
                            .setMessage(Messages.get("heap.walker.heap.dump.show.selected", "Where do you want to show the selected objects?")), true);
            if (target == null) {
                return;
            }
        }

        gotResult = false;

        // Items are queued in a fixed order: class or package selection, instance view, type view,
        // monitor highlight, control object highlight, then the references marker;
        // processPendingSelection replays them in that order.
        pendingSelections = new LinkedList<>();

        if (selector.getClasses() != null) {
            PackageSelection item = new PackageSelection(selector.getSelectionType(), selector.getClasses());
            pendingSelections.add(item);
        }
        if (selector.getInstanceClass() != null) {
            InstanceSelection item = new InstanceSelection(selector.getSelectionType(), selector.getFilter(), selector.getInstanceClass(), selector.isInstanceDetails());
            pendingSelections.add(item);
        }
        if (selector.getTypeClass() != null) {
            TypeSelection item = new TypeSelection(selector.getSelectionType(), selector.getFilter(), selector.getTypeClass(), selector.isTypeDetails());
            pendingSelections.add(item);
        }
        if (selector.getMonitor() != null) {
            int id = selector.getMonitor().getId();
            long tag;
            tag = findMonitorTag(id);
            // A tag of 0 means the monitor was not found. The message is shown later on the event
            // thread, the queue is dropped, and showViewIfDone brings back the view card.
            if (tag == 0) {
                SwingUtilities.invokeLater(() -> {
                    Dialogs.showMessage(getContext().getMainFrame(),
                            Messages.get("monitor.object.not.found.alert"), null, 2);
                    pendingSelections = null;
                    showViewIfDone();
                });
                return;
            }
            String label = Messages.get("external.selection.monitor.views");
            Highlight item = new Highlight(tag, id, label);
            pendingSelections.add(item);
        }
        if (selector.getControlObjects() != null) {
            ExternalSelection.ControlObjectSelection cl = selector.getControlObjects();
            int[] controlIds = cl.getIds();
            ObjectTag[] tags;
            tags = resolveControlObjects(controlIds, cl.getClassName());
            // Lookups that return tag 0 are filtered out, so a shorter array means some ids were
            // not found. For example, 3 ids with 2 tags gives the not-all-found message with 2 and
            // 3.
            if (tags.length != controlIds.length) {
                final String msg;
                msg = buildNotFoundMessage(controlIds.length, tags.length);
                SwingUtilities.invokeLater(() -> {
                    Dialogs.showMessage(getContext().getMainFrame(), msg, null,
                            2);
                    pendingSelections = null;
                    showViewIfDone();
                });
                return;
            }

            String label;

            if (tags.length == 1) {
                label = Messages.get("external.selection.of.0", cl.getName());
            }
            else {
                label = Messages.get("external.selection.of.multiple.0", cl.getPluralName());
            }
            Highlight item = new Highlight(tags, label);
            pendingSelections.add(item);

            // The marker makes the replay open the references view after the highlight.
            if (cl.isShowReferences()) {
                Object marker = new ExternalSelectionMarker();
                pendingSelections.add(marker);
            }
        }

        // The options dialog is created if needed, so the origin can be set before either path
        // below.
        ensureSelectionDialog();
        selectionDialog.setOrigin(selector.getOrigin());

        // NEW takes a fresh heap dump and replays the queue after its result. CURRENT marks
        // navigation, brings the session forward and starts the replay at once.
        if (target == SelectionTarget.NEW) {
            requestSelection(false);
        }
        else {
            navigation.markExternalSelection();
            getSession().bringToFront();
            processPendingSelection();
        }
    }

    /**
     * Worked cases: 3 required and 0 found gives the none-found text; 3 required and 2 found gives
     * the count message; a single id gives the singular not-found text.
     */
    private String buildNotFoundMessage(int allRequired, int foundCount)
    {
        if (allRequired > 1) {
            if (foundCount == 0) {
                return Messages.get("control.object.none.found.alert");
            }
            return Messages.get("control.objects.not.all.found.alert", foundCount, allRequired);
        }
        return Messages.get("control.object.not.found.alert");
    }

    /**
     * Synchronous server round trip that returns 0 when there is no response; callers treat 0 as
     * not found.
     */
    private long findMonitorTag(int monitorID)
    {
        TagResult response;
        long tag;

        tag = 0L;

        response = getServerConnectionSync().executeSync(Command.GET_MONITOR_TAG, new MonitorTagParams(monitorID), TagResult.class);
        if (response != null) {
            tag = response.getTag();
        }

        return tag;
    }

    private ObjectTag[] resolveControlObjects(int[] ids, String controlClassName)
    {
        // Each id costs one synchronous lookup, and the resulting ObjectTag keeps the id as its
        // index.
        return Arrays.stream(ids).
                mapToObj(id -> new ObjectTag(findControlObjectTag(id, controlClassName), id)).
                filter(item -> item.tag != 0L).
                toArray(ObjectTag[]::new);
    }

    private long findControlObjectTag(int controlID, String controlClassName)
    {
        TagResult response;
        long tag;

        tag = 0L;
        response = getServerConnectionSync().executeSync(Command.GET_CONTROL_OBJECT_TAG, new ControlObjectTagParams(controlClassName, controlID), TagResult.class);
        if (response != null) {
            tag = response.getTag();
        }

        return tag;
    }

    public boolean isViewCardShown()
    {
        return getCurrentCard().equals(VIEW_CARD);
    }

    public void showWaitCard()
    {
        requestSelection(true);
    }

    /**
     * Live sessions: after the session is brought forward, an event-thread task first asks before
     * discarding a shown dump (only when forNewSelection is true), then shows the options dialog.
     * Cancelling either one drops pending selections. startSelection passes false because its own
     * choice already covers discarding. Snapshot sessions skip the dialog and reuse the stored
     * dump, and an HPROF snapshot whose connection supports it also gets the analysis view docked
     * into the session's group.
     */
    private void requestSelection(boolean forNewSelection)
    {
        if (!getSnapshotSource().isSnapshot()) {
            getSession().bringToFront();
            SwingUtilities.invokeLater(() -> {
                if (forNewSelection && isViewCardShown()) {
                    DialogOption rc = (DialogOption) Dialogs.showOptionDialog(getFrame(), Messages.get("confirm.discard.alert"),
                            Messages.get("confirm.discard.snapshot.message"), DialogOption.OK, DialogOption.CANCEL, 3);
                    if (rc == DialogOption.CANCEL) {
                        pendingSelections = null;
                        return;
                    }
                }

                ensureSelectionDialog();

                selectionDialog.showDialog(true);
                if (selectionDialog.isCanceled()) {
                    pendingSelections = null;
                    return;
                }
                heapDumpSource = selectionDialog.isHeapDumpSource();
                menuCommands.setEnabled(false);

                runCalculation(false, true);
            });
        }
        else {
            runCalculation(true, true);

            if ((getSnapshotSource().getSessionType() == SessionType.HPROF) && getServerConnectionSync().supportsAnalysisView()) {
                analysisHandler = new HeapDumpAnalysisView(getSession(), null);
                DockingManager dock;

                dock = getFrontendContext().getDockingManager();

                DockingGroup sessionNavigator;

                sessionNavigator = dock.getGroupFor(SessionPanel.class);
                dock.addDockable(analysisHandler, sessionNavigator);
                analysisHandler.sessionStarted();
                analysisHandler.sessionStartCompleted();
            }
        }
    }

    /**
     * Creates the options dialog once, and reattaches it to the session window on every call.
     */
    private void ensureSelectionDialog()
    {
        if (selectionDialog == null) {
            selectionDialog = new HeapDumpOptionsDialog(getContext());
        }
        selectionDialog.setOwnerWindow(getSession().getWindow());
    }

    private void runCalculation(boolean sameDump, boolean checkLiveness)
    {
        // With sameDump, the dump held by the connection is reused, and nothing happens if there
        // is none. Under the lock, the wait card is shown and state is reset. Every dialog option
        // is then forced false for a reused dump, and filters and limits apply only to a new one;
        // checkLiveness is passed through unchanged.
        if (!sameDump || getServerConnectionSync().hasHeapDump()) {
            synchronized (getLock()) {
                waitView.reset();
                showCard(WAIT_CARD);
                setActiveAction((Action)null);
                resetState();

                HeapDumpParams params;

                params = new HeapDumpParams(!sameDump && selectionDialog.isFullGc(),
                        !sameDump && selectionDialog.isHeapDumpSource(),
                        !sameDump && selectionDialog.isCalculateRetainedSizes(),
                        !sameDump && selectionDialog.isRecordPrimitiveData(),
                        checkLiveness);

                if (!sameDump) {
                    params.setClassFilter(selectionDialog.getClassFilter()).
                            setPackageFilter(selectionDialog.getPackageFilter()).
                            setObjectLimit(selectionDialog.getObjectLimit()).
                            setDepthLimit(selectionDialog.getDepthLimit());
                }

                startSelectionDisplay(params);

                // Example: a reused dump of size 25,000,000 gives progressValue 2500; a new dump
                // uses a fresh event id and registers a HEAP_DUMP session event under it.
                if (sameDump) {
                    progressValue = (int)(getServerConnectionSync().getHeapDumpSize() / 10000L);
                }
                else {
                    FrontendContext frontendContext;

                    frontendContext = getFrontendContext();
                    progressValue = frontendContext.nextEventId();
                    frontendContext.addEvent(new SessionEvent(SessionEventType.HEAP_DUMP, progressValue), this);
                }
            }
        }
    }

    private void startSelectionDisplay(HeapDumpParams params)
    {
        getSnapshotSource().takeHeapDump(params, this::onResult, createProgressHandler());
    }

    /**
     * Replies to heap dumps and createDataSet arrive here. On the event thread, the display's
     * calculation is finished and the result is dispatched by type; gotResult is set afterwards
     * whatever the type.
     */
    private void onResult(CommandResult result)
    {
        GuiHelper.runOnEventThread(() -> {
            getDisplay().calculationFinished();
            if (result instanceof ObjectSet) {
                ObjectSet set = (ObjectSet)result;
                applyDataSet(set);
            }
            else if (result instanceof InspectionResult) {
                InspectionResult selection = (InspectionResult)result;
                showSelection(selection);
            }
            gotResult = true;
        });
    }

    /**
     * Returns to the root set with no inspection and disables go-to-start, since the root is now
     * shown. It then opens the classes view with the given criteria.
     */
    public void showClassSelection(ClassViewCriteria criteria)
    {
        selection = null;
        applySet(rootSet);
        toolbar.setEnabled(false);
        HeapWalkerDisplay display;

        display = getDisplay();
        display.clearInspection();
        display.showView("classes", true, false, criteria);
    }

    /**
     * Switches from the wait card to the display only when no external selection is still being
     * replayed.
     */
    public void showViewIfDone()
    {
        if (pendingSelections == null) {
            showCard(VIEW_CARD);
            getDisplay().activate();
            viewMenu.setEnabled(true);
        }
    }

    public void setActiveView(ViewAction activeView)
    {
        this.activeView = activeView;
    }

    /**
     * Shares the lock with executeAsync; the reply goes to onResult, which treats it as a new set
     * or as an inspection.
     */
    public void createDataSet(IdParams filter, SelectionStep cache)
    {
        synchronized (getLock()) {
            clearView();
            prepareSelection(cache);
            getServerConnectionSync().execute(Command.HEAP_DUMP_CREATE_DATASET, filter, CommandResult.class, this::onResult, createProgressHandler());
        }
    }

    /**
     * Must run before the request is sent. It saves the current set and inspection as previous,
     * installs the new step, and marks the selection pending with the calculating indicator on.
     */
    private void prepareSelection(SelectionStep cache)
    {
        previousSet = selectedSet;
        previousSelection = selection;
        this.cache = cache;
        selectionPending = true;
        getDisplay().getStepPanel().setCalculating(true);
    }

    public void reloadCurrentSet()
    {
        if (selectedSet == null) {
            return;
        }

        fillSelectionText(cache, selectedSet);
    }

    /**
     * Writes the short description and a details line into the step. The step count shown is at
     * least 1. A deep size above -1 marks sizes as calculated and appends retained and deep sizes
     * after the shallow one, giving shallow, then ≤ retained, then ≤ deep. Otherwise only the
     * shallow size appears.
     */
    private void fillSelectionText(SelectionStep cache, ObjectSet set)
    {
        String msg = describeSet(set, false);

        cache.setDescription(msg);

        String deepSize;

        int objectCount;

        objectCount = Math.max(1, getDisplay().getStepPanel().getStepCount());

        boolean sizesAvailable = set.getDeepSize() > -1;

        if (sizesAvailable) {
            deepSize = " \u2264 " + Messages.get("0.retained.size.label", formatSize(set.getRetainedSize()))
                + " \u2264 " + Messages.get("0.deep.size.label", formatSize(set.getDeepSize()));
        }
        else {
            deepSize = "";
        }
        cache.setDetails(Messages.get("0.selection.steps.label", objectCount) +
               ", " + Messages.get("0.shallow.size.label", formatSize(set.getShallowSize())) + deepSize);
        cache.setSizesAvailable(sizesAvailable);
    }

    @Override protected boolean isSnapshotSession()
    {
        return getContext().getSessionManager().isSnapshot();
    }

    /**
     * The three actions are created here; setActive, the menus and the toolbar handler use them.
     */
    @Override protected void createActions()
    {
        super.createActions();

        menuCommands = new TakeHeapDumpAction(this);
        toolbar = new GoToStartAction(navigation);
        viewMenu = new OptionToggleAction(this);
    }

    @Override protected void fillPopupMenu(MenuBuilder popupMenu)
    {
        super.fillPopupMenu(popupMenu);

        JMenuItem item;

        // menuModel is captured from the popup item below. fillMenuBar hands the same model to the
        // menu bar toggle, so it depends on this method having run first.
        popupMenu.addAction(menuCommands, MenuBuilder.PRIORITY_NORMAL);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        popupMenu.addAction(navigation.getBackAction(), MenuBuilder.PRIORITY_NORMAL);
        popupMenu.addAction(navigation.getForwardAction(), MenuBuilder.PRIORITY_NORMAL);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        popupMenu.addAction(toolbar, MenuBuilder.PRIORITY_NORMAL);
        item = viewMenu.createMenuItem();
        popupMenu.addItem(item, MenuBuilder.PRIORITY_NORMAL);
        menuModel = item.getModel();
    }

    @Override protected void fillMenuBar(MenuBarBuilder menuBar)
    {
        super.fillMenuBar(menuBar);

        menuBar.addAction(menuCommands, MenuBarBuilder.VIEW_MENU);
        menuBar.addAction(getContext().getExportAction(), MenuBarBuilder.VIEW_MENU);
        menuBar.addSeparator(MenuBarBuilder.VIEW_MENU);
        menuBar.addAction(navigation.getBackAction(), MenuBarBuilder.VIEW_MENU);
        menuBar.addAction(navigation.getForwardAction(), MenuBarBuilder.VIEW_MENU);
        menuBar.addSeparator(MenuBarBuilder.VIEW_MENU);
        menuBar.addAction(toolbar, MenuBarBuilder.VIEW_MENU);
        menuBar.addToggleAction(viewMenu, MenuBarBuilder.VIEW_MENU).setModel(menuModel);
    }

    @Override protected void createComponents()
    {
        // The display is built through a LazyComponent supplier. Code that must not create it uses
        // ifCreated, while getDisplay goes through getContent.
        super.createComponents();

        waitView = new WaitPanel(this);
        contentCards = new LazyComponent<>(() -> new HeapWalkerDisplay(this));
    }

    @Override protected void setupCards()
    {
        super.setupCards();
        addCard(waitView, WAIT_CARD);
        addCard(contentCards, VIEW_CARD);
    }

    @Override protected SectionToolbarHandler createToolbarHandler()
    {
        // The handler is kept in a field so sessionStartCompleted can update it.
        return toolbarHandler = new HeapWalkerToolbarHandler(this, menuCommands, getContext().getViewSettingsAction(), getContext().getExportAction());
    }

    public FrontendContext getFrontendContext()
    {
        return getContext().getFrontendContext();
    }

    /**
     * Common completion path for executeAsync. On the event thread, an error is reported, but the
     * updater still runs whenever the selected set has a cache entry. While an external selection
     * is replaying and the heap dump result has arrived, the next queued item is scheduled, so
     * each completed query advances the queue by one.
     */
    private <T extends CommandResult> void onCalculated(T result, CacheUpdater<T> cacheUpdater)
    {
        GuiHelper.runOnEventThread(() -> {
            getDisplay().calculationFinished();
            if (result.hasError()) {
                String msg = Messages.get("heap.walker.calculation.error.alert");
                reportError(result, msg);
            }

            synchronized (getLock()) {
                DataSetCache cache = cacheBySet.get(selectedSet);

                if (cache != null) {
                    cacheUpdater.applyToCache(result, cache);
                }
            }

            if ((pendingSelections != null) && gotResult) {
                SwingUtilities.invokeLater(this::processPendingSelection);
            }
        });
    }

    /**
     * Builds the set text used both as the chooser message (asNewSet) and as the step description.
     * A positive count uses the instances label when the set is tied to one class, otherwise the
     * objects-and-classes label. A count of zero uses the no-objects label. A negative count adds
     * nothing, leaving only the optional prefix.
     */
    private String describeSet(ObjectSet set, boolean asNewSet)
    {
        StringBuilder sb = new StringBuilder();

        if (asNewSet) {
            sb.append(Messages.get("new.set.created.label"));
            sb.append(" ");
        }

        int objectCount = set.getObjectCount();
        if (objectCount > 0) {
            String countString = NumberText.format(objectCount);
            ClassInfo selectedClass;

            selectedClass = set.getSelectedClass();
            if (selectedClass != null) {
                String className = selectedClass.getName();
                if (asNewSet) {
                    sb.append(Messages.get("object.set.instances.description.label", countString,
                            objectCount, className));

                }
                else {
                    sb.append(Messages.get("object.set.instances.label", countString,
                            objectCount, className));
                }
            }
            else {
                int classCount = set.getClassCount();
                String classCountString = NumberText.format(classCount);
                if (asNewSet) {
                    sb.append(Messages.get("object.set.objects.description.label", countString,
                            objectCount, classCountString, classCount));
                }
                else {
                    sb.append(Messages.get("object.set.objects.label", countString,
                            objectCount, classCountString, classCount));
                }
            }
        }
        else if (objectCount == 0) {
            if (asNewSet) {
                sb.append(Messages.get("object.set.no.objects.description.label"));
            }
            else {
                sb.append(Messages.get("object.set.no.objects"));
            }
        }

        return sb.toString();
    }

    private boolean isGroupingEnabled()
    {
        return getSessionSettings().getHeapWalkerSettings().isGroupingEnabled();
    }

    /**
     * Turns grouping off in the session's heap walker settings and saves global settings
     * immediately, so the chooser is no longer offered.
     */
    private void disableGrouping()
    {
        getSessionSettings().getHeapWalkerSettings().setGroupingEnabled(false);
        GlobalSettings.getInstance().save();
    }

    /**
     * rootSet, heapDumpSource and pendingSelections are left unchanged; the new initial step is
     * built from the current heapDumpSource.
     */
    private void resetState()
    {
        navigation.clear();
        cacheBySet.clear();
        contentCards.ifCreated(HeapWalkerDisplay::clear);
        cache = new InitialSelectionStep(heapDumpSource, this);
        activeView = null;
        recording = false;
        selection = null;
        selectedSet = null;
    }

    /**
     * Requires menuModel, which is set in fillPopupMenu.
     */
    private void syncSelectedState() {
        menuModel.setSelected(getSessionSettings().getHeapWalkerSettings().isViewOptionSelected());
    }

    private SessionManager getSnapshotSource()
    {
        return getContext().getSessionManager();
    }

    private AgentConnection getServerConnectionSync()
    {
        return getSnapshotSource().getConnection();
    }

    /**
     * Takes one item per call, and an empty queue ends the replay and shows the view card. Package
     * selections are copied into a PackageElement array. A class selection that finds nothing
     * shows a message and ends the replay. Other kinds go to the matching display method, whose
     * calculation later reaches onCalculated, which schedules the next item.
     */
    private void processPendingSelection()
    {
        if (pendingSelections.size() == 0) {
            pendingSelections = null;
            showViewIfDone();
            return;
        }

        HeapWalkerDisplay display = getDisplay();
        final Object itemToProcess = pendingSelections.removeFirst();

        if (itemToProcess instanceof PackageSelection) {
            PackageSelection selection = (PackageSelection)itemToProcess;
            if (selection.type == SelectionType.PACKAGE) {
                PackageElement[] packages;

                packages = new PackageElement[selection.objectClasses.length];
                System.arraycopy(selection.objectClasses, 0, packages, 0, selection.objectClasses.length);
                display.selectPackages(packages);
            }
            else {
                boolean selected;

                selected = display.selectClasses(selection.objectClasses);
                if (!selected) {
                    String msg;

                    if (selection.objectClasses.length == 1) {
                        msg = Messages.getFormat("no.objects.of.type.0.found.alert", "No objects of type {0}\ncould be found in the heap snapshot.")
                                .format(selection.objectClasses[0].getDisplayName(getFrontendContext()));
                    }
                    else {
                        msg = Messages.get("no.objects.of.selected.classes.found.alert");
                    }
                    Dialogs.showMessage(getContext().getMainFrame(), msg, null, 2);
                    pendingSelections = null;
                    showViewIfDone();
                }
            }
        }
        else if (itemToProcess instanceof InstanceSelection) {
            InstanceSelection selection = (InstanceSelection)itemToProcess;
            display.selectInstances(selection.classRef, selection.type, selection.filter, selection.withDetails);
        }
        else if (itemToProcess instanceof TypeSelection) {
            TypeSelection selection = (TypeSelection)itemToProcess;
            if (selection.withDetails) {
                display.selectTypeWithDetails(selection.classRef, selection.type, selection.filter);
            }
            else {
                display.selectType(selection.classRef, selection.type, selection.filter);
            }
        }
        else if (itemToProcess instanceof Highlight) {
            Highlight item = (Highlight)itemToProcess;
            display.selectObjects(item.items, item.label);
        }
        else if (itemToProcess instanceof ExternalSelectionMarker) {
            display.getReferencesView().showReferences();
        }
    }

    public String getObjectName(HeapObject object)
    {
        // A string whose value is not yet known is fetched synchronously first; the returned value
        // is null when there is none.
        if ((object.getStringValue() == null) && object.isString()) {
            loadNames(Collections.singletonList(object));
        }

        return object.getStringValue();
    }

    public void loadNames(List<HeapObject> items)
    {
        loadNames(items, null);
    }

    /**
     * Collects string objects that have no value yet: an unnamed string with id 5, a non-string
     * and a named string give ids {5}. With runAfter, fetching is deferred to the event queue and
     * runAfter then runs under the lock; without it, names are fetched on the calling thread. If
     * nothing needs fetching, runAfter runs at once on the caller's thread, outside the lock. Two
     * items sharing an id keep only the last in the map, so only that one is named.
     */
    public void loadNames(List<HeapObject> items, Runnable runAfter)
    {
        LongSet ids;

        ids = new LongHashSet();
        LongMap<HeapObject> itemByStringID;

        itemByStringID = new LongHashMap<>(items.size());

        long id;

        for (HeapObject item : items) {
            if (item.isString() && (item.getStringValue() == null)) {
                id = item.getId();
                ids.add(id);
                itemByStringID.put(id, item);
            }
        }

        if (ids.size() > 0) {
            if (runAfter != null) {
                SwingUtilities.invokeLater(() -> {
                    applyNames(ids, itemByStringID);
                    synchronized (getLock()) {
                        runAfter.run();
                    }
                });
            }
            else {
                applyNames(ids, itemByStringID);
            }
        }
        else if (runAfter != null) {
            runAfter.run();
        }
    }

    /**
     * Only ids with a returned name are applied; the other objects keep a null value.
     */
    private void applyNames(LongSet ids, LongMap<HeapObject> itemByStringID)
    {
        fetchNames(ids).forEach((stringID, name) -> {
            HeapObject item;
            item = itemByStringID.get(stringID);
            if (item != null) {
                item.setStringValue(name);
            }
        });
    }

    /**
     * Without primitive data, no request is made and an empty map is returned. Otherwise there is
     * one synchronous string request per id, and null values are skipped.
     */
    private synchronized LongMap<String> fetchNames(LongSet ids)
    {
        if (!getServerConnectionSync().hasPrimitiveData()) {
            return LongCollections.emptyMap();
        }
        final LongHashMap<String> result = new LongHashMap<>();
        ids.forEach(id -> {
            StringDataResult nameResult;
            nameResult = getServerConnectionSync().executeSync(Command.HEAP_DUMP_DATA_STRING_DATA, new StringDataParams(id), StringDataResult.class);
            String name = nameResult.getValue();
            if (name != null) {
                result.put(id, name);
            }
        });
        return result;
    }

    /**
     * Cancels any server calculation. A pending selection is then rolled back: the display is
     * aborted, the step cancelled and the state restored. With nothing pending, the current set's
     * cache is invalidated instead.
     */
    public void refreshAll()
    {
        getServerConnectionSync().cancelCalculation();
        if (selectionPending) {
            getDisplay().abortCalculation();
            cache.cancel();
            cancelSelectionState();
        }
        else {
            getCurrentDataSet().invalidate();
        }
    }

    public boolean isLoaded()
    {
        return getServerConnectionSync().isHeapDumpLoaded();
    }

    public boolean isAnalyzed()
    {
        return getServerConnectionSync().hasPrimitiveData();
    }

    /**
     * An analyzed snapshot forces recording on and heapDumpSource off; otherwise both come from
     * the config.
     */
    public void applyStatus(HeapWalkerConfig config) {
        analyzedSnapshot = config.isAnalyzedSnapshot();
        if (analyzedSnapshot) {
            setRecording(true);
            heapDumpSource = false;
        }
        else {
            setRecording(config.isRecording());
            heapDumpSource = config.isHeapDumpSource();
        }
    }

    public String getObjectLabel(HeapObject object)
    {
        return formatObjectId(object, true);
    }

    /**
     * An id of -1 yields an empty string. With 8-byte pointers the full id is printed; otherwise
     * it is cut to its low 32 bits. So 0x1234 becomes (0x1234) either way, while an id above 32
     * bits loses its high part.
     */
    public String formatObjectId(HeapObject object, boolean withParentheses)
    {
        long id = object.getId();
        if (id == -1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (withParentheses) {
            sb.append('(');
        }
        sb.append("0x");
        if (getContext().getVmInfo().getPointerSize() == 8) {
            sb.append(Long.toHexString(id));
        }
        else {
            sb.append(Integer.toHexString((int)id));
        }
        if (withParentheses) {
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Delegates to the analysis view, which requestSelection creates only for HPROF snapshots;
     * without it, returns null.
     */
    public List<ReferenceNode> getNodesFor(long vmID, int objectID)
    {
        if (analysisHandler != null) {
            return analysisHandler.getNodes(vmID, objectID);
        }
        return null;
    }

    /**
     * Only non-global server events are routed to this view.
     */
    @Override public boolean isInterestedIn(ServerEvent.Kind message) {
        return !message.isGlobal();
    }

    @Override public ViewModel getModel()
    {
        return getViewModel();
    }

    @Override public ViewPanel getViewPanel()
    {
        return getSession();
    }

    /**
     * Base of the queued selection kinds: a selection type that processPendingSelection reads
     * together with each kind's own data.
     */
    private static class SelectionBase
    {
        protected SelectionType type;

        private SelectionBase(SelectionType type)
        {
            this.type = type;
        }
    }

    private class PackageSelection extends SelectionBase
    {
        private ClassOrPackage[] objectClasses;

        /**
         * A PACKAGE request is downgraded to CLASS as soon as one element is not a PackageRef; for
         * example, two packages and one class become a CLASS selection.
         */
        private PackageSelection(SelectionType type, ClassOrPackage[] objectClasses)
        {
            super(type);
            if (type == SelectionType.PACKAGE) {
                for (ClassOrPackage element : objectClasses) {
                    if (!(element instanceof PackageRef)) {
                        this.type = SelectionType.CLASS;
                        break;
                    }
                }
            }
            this.objectClasses = objectClasses;
        }
    }

    private abstract class ClassSelectionBase extends SelectionBase
    {
        protected final ObjectFilter filter;

        /**
         * Keeps the result of copyFrom called on a newly created ObjectFilter, not the caller's
         * filter object.
         */
        public ClassSelectionBase(SelectionType type, ObjectFilter filter)
        {
            super(type);
            this.filter = new ObjectFilter().copyFrom(filter);
        }
    }

    private class TypeSelection extends ClassSelectionBase
    {
        private SelectedClass classRef;
        private boolean withDetails;

        private TypeSelection(SelectionType type, ObjectFilter filter, SelectedClass classRef, boolean withDetails)
        {
            super(type, filter);
            this.classRef = classRef;
            this.withDetails = withDetails;
        }
    }

    private class InstanceSelection extends ClassSelectionBase
    {
        private SelectedClass classRef;
        private boolean withDetails;

        private InstanceSelection(SelectionType type, ObjectFilter filter, SelectedClass classRef, boolean withDetails)
        {
            super(type, filter);
            this.classRef = classRef;
            this.withDetails = withDetails;
        }
    }

    /**
     * Objects to highlight plus the label shown with them; the second constructor wraps one
     * monitor tag and the monitor id.
     */
    private static class Highlight
    {
        private ObjectTag[] items;
        private String label;

        private Highlight(ObjectTag[] items, String label)
        {
            this.items = items;
            this.label = label;
        }

        private Highlight(long tag, int index, String label)
        {
            this(new ObjectTag[] {new ObjectTag(tag, index) }, label);
        }
    }

    /**
     * Queue entry with no data; it only tells processPendingSelection to open the references view.
     */
    private static class ExternalSelectionMarker
    {
    }

    /**
     * Choice offered in startSelection; toString returns the label looked up when the enum is
     * initialized.
     */
    private enum SelectionTarget
    {
        CURRENT(Messages.get("selection.target.current")),
        NEW(Messages.get("selection.target.new"));
        private final String label;

        SelectionTarget(String label)
        {
            this.label = label;
        }

        @Override public String toString()
        {
            return label;
        }
    }

    /**
     * Pairs a server-side tag with the id it was requested for; resolveControlObjects drops
     * entries whose tag is 0.
     */
    public static class ObjectTag
    {
        private final long tag;
        private final int index;

        public ObjectTag(long tag, int index)
        {
            this.tag = tag;
            this.index = index;
        }

        public long getTag()
        {
            return tag;
        }

        public int getIndex()
        {
            return index;
        }
    }

    /**
     * Callback used by the load methods: stores a typed result in the selected set's DataSetCache
     * and shows it.
     */
    @FunctionalInterface
    private interface CacheUpdater<T extends CommandResult>
    {
        void applyToCache(T result, DataSetCache cache);
    }
}
