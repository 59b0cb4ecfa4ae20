/*
 * Drives the heap walker view: it asks the profiling session for a heap dump or a derived object
 * set, remembers which request is pending, and turns each matching response into view state and
 * panel updates. Every query method stores the new request id in pendingRequest under the shared
 * lock, and responseReceived and profilingDataAvailable drop anything carrying another id.
 * Matching responses go to the wait card or, on the Swing thread, to the lazily built
 * WalkerViewPanel. Each object set gets a ViewState in setStates, and the first set of a dump
 * becomes the history root. Selections sent from other views are queued in pendingSelections and
 * replayed one at a time as responses complete.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.DialogOption;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.ExceptionDialog;
import com.welneria.framework.gui.Lazy;
import com.welneria.framework.gui.bars.ActionBarBuilder;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkSet;
import com.welneria.framework.gui.docking.DockingContainer;
import com.welneria.framework.gui.docking.DockingManager;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.heapdump.HeapDump;
import com.zendeno.settings3.Feature;
import com.zendeno.core.analysis.ProgressMonitor;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.DumpMarker;
import com.zendeno.core.events.HeapIdentity;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapNode2;
import com.zendeno.core.events.HeapPackage;
import com.zendeno.core.events.MarkerType;
import com.zendeno.core.events.TraversalMode;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.SnapshotStatus;
import com.zendeno.core.protocol.listeners.DataEvent;
import com.zendeno.core.protocol.listeners.ProfilingDataListener;
import com.zendeno.core.protocol.listeners.ResponseEvent;
import com.zendeno.core.protocol.listeners.ResponseListener;
import com.zendeno.core.protocol.requests.MergeConfig;
import com.zendeno.core.protocol.requests.SelectionKind;
import com.zendeno.core.protocol.requests.queries.IdFilter;
import com.zendeno.core.protocol.requests.queries.ObjectSetRequest;
import com.zendeno.core.protocol.requests.queries.TreeRequest;
import com.zendeno.core.protocol.requests.queries.TypeFilter;
import com.zendeno.core.protocol.requests.queries.ViewRequest;
import com.zendeno.core.protocol.responses.ActionResponse;
import com.zendeno.core.protocol.responses.DataRequest;
import com.zendeno.core.protocol.responses.GroupResponse;
import com.zendeno.core.protocol.responses.InspectionResult;
import com.zendeno.core.protocol.responses.ItemListResponse;
import com.zendeno.core.protocol.responses.ObjectListResult;
import com.zendeno.core.protocol.responses.ProbeResponse;
import com.zendeno.core.protocol.responses.RangeResponse;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.responses.StatusResponse;
import com.zendeno.core.protocol.responses.SummaryResponse;
import com.zendeno.core.protocol.responses.TableResponse;
import com.zendeno.core.protocol.responses.TreeResponse;
import com.zendeno.core.protocol.responses.objects.GcResponse;
import com.zendeno.core.protocol.responses.objects.HeapResponse;
import com.zendeno.core.protocol.responses.objects.MonitorResponse;
import com.zendeno.core.protocol.responses.objects.ThreadResponse;
import com.zendeno.core.util.collections.maps.LongKeyHashMap;
import com.zendeno.core.util.collections.maps.LongKeyMap;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.frontend.BusyIndicator;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendIcons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.DisplayTarget;
import com.zendeno.frontend.display.base.views.AbstractView;
import com.zendeno.frontend.display.base.views.ViewContent;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.HeapWalkerSettings;
import com.zendeno.frontend.views.ViewCallbacks;
import com.zendeno.frontend.views.ViewDecoration;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.external.ExternalSelectRequest;
import com.zendeno.frontend.views.external.model.AllocationSite;
import com.zendeno.frontend.heapwalker.actions.HomeAction;
import com.zendeno.frontend.heapwalker.actions.SelectionStepsAction;
import com.zendeno.frontend.heapwalker.actions.SnapshotAction;
import com.zendeno.frontend.views.heapwalker.details.references.cache.ReferenceViewCache;
import com.zendeno.frontend.views.heapwalker.details.references.kinds.GroupKind;
import com.zendeno.frontend.biggestobjects.grouping.GroupingOptions;
import com.zendeno.frontend.views.heapwalker.panel.ViewContext;
import com.zendeno.frontend.views.heapwalker.panel.WaitPanel;
import com.zendeno.frontend.views.heapwalker.panel.WalkerViewPanel;
import com.zendeno.frontend.views.heapwalker.panel.filters.FilterView;
import com.zendeno.frontend.views.heapwalker.panel.filters.GroupFilterView;
import com.zendeno.frontend.views.heapwalker.panel.filters.TreeFilterView;
import com.zendeno.frontend.views.heapwalker.tree.DetailsCallback;
import com.zendeno.frontend.heapwalker.tree.GenerationItems;
import com.zendeno.frontend.views.heapwalker.tree.ObjectTreeModelImpl;
import com.zendeno.frontend.threaddump.ThreadsPanel;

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

public class HeapWalkerView extends AbstractView<MainWindow> implements ResponseListener, ProfilingDataListener, ViewCallbacks
{
    public static final String WAITING_LABEL = FrontendMessages.getMessage("waiting.for.object.set.label");

    /**
     * Scales by powers of 1000, not 1024, and truncates at each division. For example, 0 gives
     * "n/a", 12,345,678 gives 12345678/1000/1000 = 12 MB, 9,999,999 stays below the MB bound and
     * gives 9999 kB, and 9,999 is printed as bytes. The digits are grouped by
     * FrontendApplication.formatNumber.
     */
    static public String formatSize(long p_nSize)
    {
        if (p_nSize == 0)
        {
            return "n/a";
        }
        else if (p_nSize >= 10000000)
        {
            return FrontendApplication.formatNumber(p_nSize / 1000 / 1000) + " MB";
        }
        else if (p_nSize >= 10000)
        {
            return FrontendApplication.formatNumber(p_nSize / 1000) + " kB";
        }
        else
        {
            return FrontendApplication.formatNumber(p_nSize) + " bytes";
        }
    }

    /**
     * Names of the two cards registered in addCards. isOnViewCard and onDeactivate compare
     * getCurrentCard against VIEW_CARD to tell whether a finished dump is on screen or the wait
     * panel is still showing.
     */
    private static final String WAIT_CARD = "waitCard";
    private static final String VIEW_CARD = "viewCard";

    private static final String NO_OBJECTS_LABEL = FrontendMessages.getMessage("no.objects.displayed.label");

    private HeapWalkerSettings          analysisPanel;
    private NavigationPanel             navigationPanel;
    /**
     * The set on display. It is null before the first set arrives and after resetState, and then
     * getCurrentSetState falls back to rootSetState and refreshHeader does nothing.
     */
    private ObjectListResult            currentSet;
    private ObjectListResult            previousSet;
    private InspectionResult            previousObjects;
    private InspectionResult            currentObjects;
    /**
     * The model behind the navigation bar. setModelState swaps in a new model before a derived
     * request, and clearPendingState puts back the model stored in the current set's ViewState
     * when that request fails or is abandoned.
     */
    private ObjectTreeModel             selectionState;
    /**
     * True from setModelState until the new set or inspection is shown or clearPendingState runs.
     * reloadCurrentSet uses it to tell an unfinished swap from a settled set.
     */
    private boolean                     restoring = false;
    /**
     * One ViewState per object set received for the current dump. An empty map is how handleNewSet
     * recognises the first set of a dump, which becomes historySet. resetState clears the map.
     */
    private Map<ObjectListResult,ViewState> setStates = new HashMap<ObjectListResult, ViewState>();
    private ObjectListResult            historySet;
    private ViewState                   rootSetState;
    private FilterView                  currentFilterView;
    private SnapshotAction              refreshAction;
    private HomeAction                  newSetAction;
    private SelectionStepsAction        backAction;
    /**
     * Toggle model of the selection-steps menu item, created in buildToolBar and shared with the
     * popup menu so both items show one state. isAutoRefreshOn reads it and syncSelectionModel
     * writes it from the heap dump settings.
     */
    private ButtonModel                 selectedModel;
    private WaitPanel                   waitPanel;
    /**
     * Built on first get(). Callers that must not force creation, such as stopSession and
     * resetState, go through ifCreated instead.
     */
    private Lazy<WalkerViewPanel>       viewDeck;
    private boolean                     pending;
    private SelectionOptions            selectionOptions;
    private boolean                     filtered;
    private boolean                     preAnalyzed;
    private NewObjectSetPanel           subTreeHelper;
    /**
     * Id of the only request whose responses are processed. It starts at -1 and is set back to -1
     * by stopSession, so a reply to an older request never updates the view.
     */
    private int                         pendingRequest = -1;
    /**
     * Null when no external selection is in progress. Otherwise it is a queue of ClassSelection,
     * ReferrerSelection, ReferenceSelection, ExternalSelection and ShowSelectedMarker entries,
     * taken from the front by processPendingSelections. While it is non-null, showViewCard and the
     * filter-view chooser dialog are held back.
     */
    private LinkedList<Object>               pendingSelections;
    /**
     * Set by beginQuery, either from the snapshot timestamp or from the frame context counter,
     * which also gets a heap dump marker.
     */
    private int                         heapDumpId;
    /**
     * Becomes true once the set or inspection answering an external selection has been handled.
     * Only after that does a later plain response trigger the next queued selection.
     */
    private boolean                     selectionDone;
    /**
     * Notification work prepared by reportSnapshotError. onDeactivate runs it once and then clears
     * it.
     */
    private Runnable                    afterLoad;
    /**
     * Thread panel docked by reloadSet for HPROF snapshots that carry thread data. It answers
     * getReferenceRecords, and resetSession disposes it and removes it from docking.
     */
    private ThreadsPanel                monitorPanel;
    private ViewLifecycle               contentDisposer;

    public HeapWalkerView(ViewHost p_heapWalkerHost)
    {
        super(p_heapWalkerHost);
        navigationPanel = new NavigationPanel(this);
        rootSetState = new ViewState();
        setViewType(ViewType.HEAP_WALKER);
    }

    public ViewHost getHeapWalkerHost()
    {
        return (ViewHost) super.getDisplayTarget();
    }


    /**
     * Prefers the history offered by the current panel for this mouse event. When the panel
     * returns null, the view-level navigation panel is used.
     */
    @Override
    public NavigationHistory getNavigationHistory(MouseEvent p_evt)
    {
        NavigationHistory history = getCurrentView().getNavigationHistory(p_evt);
        return history != null ? history : navigationPanel;
    }

    /**
     * Makes two checks in order and stops at the first one that fails, showing an explanatory
     * dialog and returning false. The first is whether the profiled JVM's interface offers
     * primitive data at all; the second is whether this session actually recorded it.
     */
    public boolean canUsePrimitiveData()
    {
        ProfilingSession session = ((MainWindow) getOwner()).getSession();
        if (! session.getJvmInfo().supportsPrimitiveData())
        {
            DialogUtil.showMessage(this,
                                       FrontendMessages.getMessage("java.6.required.alert"),
                                       FrontendMessages.getText("java.6.required.message",
                                                                    "The profiling interface of the profiled JVM does not give access to primitive data.\n" +
                                                                    "Please use a more recent HotSpot JVM (1.6+) for profiling."),
                                       2);
            return false;
        }

        if (! session.hasPrimitiveData())
        {
            // PHD snapshots never carry primitive data, so they get their own message instead of
            // the hint to take a new dump.
            if (session.getSnapshotFormat() == SnapshotFormat.PHD)
            {
                DialogUtil.showMessage(this,
                                           FrontendMessages.getMessage("not.supported.for.phd.alert"),
                                           FrontendMessages.getText("not.supported.for.phd.message",
                                                                        "This action needs access to primitive data which is is not available in PHD files."),
                                           2);
            }
            else
            {
                DialogUtil.showMessage(this,
                                           FrontendMessages.getMessage("no.primitive.data.available.alert"),
                                           FrontendMessages.getText("no.primitive.data.available.message",
                                                                        "No primitive data has been recorded, either due to an explicit heap dump option, or because\n" +
                                                                        "a 1.5 JVM was used for profiling.\n\n" +
                                                                        "Please take a heap dump that includes primitive data in order to use this functionality."),
                                           2);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false and shows a dialog when the session is a snapshot; returns true otherwise
     * without any UI.
     */
    public boolean requireLiveSession()
    {
        if (((MainWindow) getOwner()).getSession().isSnapshot())
        {
            DialogUtil.showMessage(this,
                                       FrontendMessages.getMessage("live.session.required.alert"),
                                       FrontendMessages.getText("live.session.required.message",
                                                                    "This functionality does not work for snapshots, it requires a live session\n\n" +
                                                                    "This is because the actual objects that would be used in the script\n" +
                                                                    "cannot be recreated from a snapshot."),
                                       2);
            return false;
        }
        return true;
    }

    /**
     * Activating turns the home action on only when the view is not already at the history root.
     * Deactivating turns navigation and the home action off whatever the position.
     */
    public void setSessionActive(boolean p_bSessionActive)
    {
        getCurrentView().setSessionActive(p_bSessionActive);
        refreshAction.setEnabled(p_bSessionActive);
        backAction.setEnabled(p_bSessionActive);
        if (p_bSessionActive)
        {
            navigationPanel.enableNavigation();
            newSetAction.setEnabled(! isAtHistoryRoot());
        }
        else
        {
            navigationPanel.disableNavigation();
            newSetAction.setEnabled(false);
        }
    }

    @Override
    protected ViewDecoration.Level getDecorationLevel()
    {
        return ViewDecoration.Level.SECTION;
    }

    public ObjectListResult getCurrentSet()
    {
        return currentSet;
    }

    public ObjectListResult getHistorySet()
    {
        return historySet;
    }

    public boolean isFiltered()
    {
        return filtered;
    }

    /**
     * Switches to a set already known to this view. If a ViewState is stored for it, its model
     * becomes the current classifier; if not, the current model is kept. No navigation entry is
     * added.
     */
    public void showSet(ObjectListResult p_incomingSet)
    {
        currentSet = p_incomingSet;
        ViewState state = setStates.get(p_incomingSet);
        if (state != null)
        {
            selectionState = state.getModel();
        }
        WalkerViewPanel view = getCurrentView();
        view.setLoading(false);
        view.refreshCurrentSet();
    }


    /**
     * setModelState must run first so that the previous set and objects are saved and the
     * navigation bar shows busy before handleNewSet fills in the new set.
     */
    public void showSetWithModel(ObjectListResult p_set, ObjectTreeModel p_classifier)
    {
        setModelState(p_classifier);
        handleNewSet(p_set);
    }

    public void showInspectionWithModel(InspectionResult p_inspection, ObjectTreeModel p_classifier)
    {
        setModelState(p_classifier);
        applyInspection(p_inspection);
    }

    public ObjectListResult getPreviousSet()
    {
        return previousSet;
    }

    public boolean isRestoring()
    {
        return restoring;
    }

    public boolean isPending()
    {
        return pending;
    }

    public void setPending(boolean p_bPending)
    {
        pending = p_bPending;
    }

    public int getHeapDumpId()
    {
        return heapDumpId;
    }

    public NavigationPanel getNavigationPanel()
    {
        return navigationPanel;
    }

    public HeapDump getHeapDumpInfo()
    {
        return getViewSettings().getHeapDump();
    }

    /**
     * Only events whose source id equals the id of the heap dump in the view settings cause a
     * refresh; other sources and a missing heap dump are ignored.
     */
    @Override
    public void dataUpdated(UpdateEvent p_evt)
    {
        synchronized (getLock())
        {
            HeapDump hd = getHeapDumpInfo();
            if (hd != null &&
                p_evt.getSourceId().equals(hd.getId()))
            {
                getCurrentView().refresh();
            }
        }
    }

    /**
     * For the matching heap dump, the auto-refresh toggle is re-read from the settings before the
     * panel takes the replaced data and repaints.
     */
    @Override
    public void dataReplaced(UpdateEvent p_evt)
    {
        super.dataReplaced(p_evt);
        synchronized (getLock())
        {
            HeapDump hd = getHeapDumpInfo();
            if (hd != null &&
                p_evt.getSourceId().equals(hd.getId()))
            {
                syncSelectionModel();
                WalkerViewPanel view = getCurrentView();
                view.updateData(p_evt);
                view.refresh();
            }
        }
    }

    /**
     * When the wait card is still showing, the settings panel is removed because it belongs to the
     * finished view. Any deferred notification from reportSnapshotError is then run once.
     */
    @Override
    public void onDeactivate()
    {
        super.onDeactivate();
        if (! getCurrentCard().equals(VIEW_CARD))
        {
            setSettingsPanel((AbstractSettingsDialog) null);
        }
        if (afterLoad != null)
        {
            afterLoad.run();
            afterLoad = null;
        }
    }

    public void showAction(Action p_action)
    {
        setContextAction(p_action);
    }

    public void showDefaultAnalysis()
    {
        setSettingsPanel(getAnalysisPanel());
    }

    /**
     * Passing null clears the panel's inspection; a non-null value is shown without a filter view.
     */
    public void setCurrentObjects(InspectionResult p_objects)
    {
        currentObjects = p_objects;
        WalkerViewPanel view = getCurrentView();
        if (p_objects != null)
        {
            view.showInspection(p_objects, null);
        }
        else
        {
            view.clearInspection();
        }
    }

    public InspectionResult getCurrentObjects()
    {
        return currentObjects;
    }

    public InspectionResult getPreviousObjects()
    {
        return previousObjects;
    }

    /**
     * Progress and status events go to the wait panel while the dump is being taken, and to the
     * object view once the view card is up.
     */
    @Override
    public void responseReceived(ResponseEvent p_evt)
    {
        if (p_evt.getRequest().getId() != pendingRequest)
        {
            return;
        }

        if (waitPanel.isShowing())
        {
            waitPanel.responseReceived(p_evt);
        }
        else
        {
            getCurrentView().responseReceived(p_evt);
        }
    }

    /**
     * The id check runs on the calling thread under the lock so that stale data is not queued onto
     * the Swing thread at all. The real handling follows on the event thread.
     */
    @Override
    public void profilingDataAvailable(DataEvent p_evt)
    {
        final ProfilingData resp = p_evt.getResponse();
        synchronized (getLock())
        {
            if (resp.getRequestId() != pendingRequest)
            {
                return;
            }
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                synchronized (getLock())
                {
                    // Uses ifCreated so that a response arriving before the panel exists does not
                    // build it just to hide a progress bar.
                    viewDeck.ifCreated(WalkerViewPanel::hideProgress);

                    if (resp instanceof ObjectListResult)
                    {
                        ObjectListResult result = (ObjectListResult) resp;
                        handleNewSet(result);
                        selectionDone = true;
                    }
                    else if (resp instanceof InspectionResult)
                    {
                        applyInspection((InspectionResult) resp);
                        selectionDone = true;
                    }
                    else
                    {
                        handleResponse(resp);
                        // A non-set response finishing after the selection's set or inspection has
                        // been handled moves the external selection queue on by one entry. It is
                        // deferred again so that the current response is fully shown before the
                        // next selection request is sent.
                        if (pendingSelections != null && selectionDone)
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    processPendingSelections();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds the inspection to the current model before looking at the outcome. An error shows an
     * alert, a cancel just ends busy mode, and an empty group list shows the server message or
     * NO_OBJECTS_LABEL. Each of these, and a declined filter-view choice, ends with
     * clearPendingState.
     */
    private void applyInspection(InspectionResult p_inspection)
    {
        selectionState.addInspection(p_inspection);
        if (p_inspection.isError())
        {
            showErrorAlert(p_inspection, FrontendMessages.getMessage("heap.walker.grouping.creation.error.alert"));
            clearPendingState();
        }
        else if (p_inspection.isCancelled())
        {
            BusyIndicator.setBusy(false);
            clearPendingState();
        }
        else
        {
            if (p_inspection.getGroups().size() == 0)
            {
                String msg = p_inspection.getMessage();
                if (msg == null)
                {
                    msg = NO_OBJECTS_LABEL;
                }
                DialogUtil.showMessage(getParentComponent(), msg, null, 1);
                clearPendingState();
            }
            else
            {
                // The chooser is offered a text such as the localized "created 3 groups of
                // objects" built from the group count, and a null answer means no view was picked.
                FilterView   view  = chooseFilterView(describeGroups(p_inspection));
                if (view != null)
                {
                    currentObjects = p_inspection;
                    WalkerViewPanel listView = getCurrentView();
                    listView.getNavigationBar().setModel(selectionState);
                    listView.showInspection(currentObjects, view);
                }
                else
                {
                    clearPendingState();
                }
            }
        }
    }

    private String describeGroups(InspectionResult p_inspection)
    {
        return FrontendMessages.getMessage("inspection.created.0.groups.of.objects", p_inspection.getGroups().size());
    }

    /**
     * Deferred to the event thread so that options are refreshed from the current heap dump
     * settings before the dump request is built. The request is not live and does not ask for
     * restore.
     */
    public void reloadLater()
    {
        SwingUtilities.invokeLater(new Runnable() { public void run()
        {
            ensureOptions();
            beginQuery(false, false);
        }});
    }

    /**
     * Registers a ViewState for the set only when none exists yet, so returning to a known set
     * keeps its stored groups and results. The navigation entry records the set together with any
     * inspection currently shown.
     */
    public void showCurrentSet(ObjectListResult p_set)
    {
        selectionState.addSet(p_set);

        if (! setStates.containsKey(p_set))
        {
            setStates.put(p_set, new ViewState(p_set, selectionState, this));
        }
        currentSet = p_set;
        refreshHeader();

        WalkerViewPanel listView = getCurrentView();
        listView.setLoading(false);
        listView.showCurrentSet();

        navigationPanel.addEntry(currentSet, currentObjects);

        restoring = false;
    }

    /**
     * Handles every object set response. An empty setStates map marks the first set of a dump,
     * which becomes historySet and is shown with the default view under the action name "history".
     * Later sets go through chooseFilterView, and the chosen view is started with "newDataSet".
     * Script errors, error sets and empty derived sets end with clearPendingState and no state
     * change.
     */
    public void handleNewSet(ObjectListResult p_incomingSet)
    {
        WalkerViewPanel listView = getCurrentView();

        synchronized (getLock())
        {
            if (p_incomingSet.getScriptError() != null)
            {
                showScriptError(p_incomingSet.getScriptError());
                clearPendingState();
                return;
            }

            boolean isError = p_incomingSet.isError();

            // history set?
            if (setStates.size() == 0)
            {
                if (isError)
                {
                    if (p_incomingSet.getErrorDetail() != null)
                    {
                        getProfilerService().reportError(null, p_incomingSet.getErrorDetail(), null, true);
                    }
                    else
                    {
                        DialogUtil.showMessage(getParentComponent(), FrontendMessages.getMessage("error.taking.heap.snapshot.alert"),
                                                   FrontendMessages.getText("error.taking.heap.snapshot.message",
                                                                                "The heap snapshot could not be taken due to a JVM error.\n" +
                                                                                "Please try again at a later time."),
                                                   0);
                    }
                }
                else
                {
                    reportSnapshotError(p_incomingSet);
                }
            }
            else if (isError)
            {
                showErrorAlert(p_incomingSet, FrontendMessages.getMessage("data.set.creation.alert"));
                clearPendingState();
                return;
            }

            // isLive holds the session's isSnapshot result, and the checks below depend on that
            // value.
            boolean isLive = getProfilerService().isSnapshot();

            // The empty-result dialog is skipped during an external selection and when isLive is
            // true. For a derived set the request then ends here, while for a first set execution
            // continues so the history root is still set up.
            if (! isError && pendingSelections == null && p_incomingSet.getObjectCount() == 0 && ! isLive)
            {
                EventQueue.invokeLater(new Runnable() {
                    public void run()
                    {
                        DialogUtil.showMessage(getParentComponent(), NO_OBJECTS_LABEL, null, 1);
                    }});
                if (setStates.size() > 0)
                {
                    clearPendingState();
                    return;
                }
            }

            FilterView firstView = null;
            String actionName = "newDataSet";

            // history set?
            if (setStates.size() == 0)
            {
                refreshAction.setEnabled(! isLive);
                if (isError || (p_incomingSet.getObjectCount() == 0 && isLive))
                {
                    showEmptyView();
                    pendingSelections = null;
                    restoring = false;
                    return;
                }
                historySet = p_incomingSet;
                pending = true;
                firstView = listView.getDefaultView();
                actionName = "history";
            }

            selectionState.addSet(p_incomingSet);

            // Derived sets go through the chooser, which may show a dialog; the first set already
            // has the panel's default view.
            if (firstView == null)
            {
                firstView = chooseFilterView(describeSet(p_incomingSet, true));
            }
            if (firstView != null)
            {
                listView.clearInspection();
                currentObjects = null;
                setStates.put(p_incomingSet, new ViewState(p_incomingSet, selectionState, this));
                currentSet = p_incomingSet;
                refreshHeader();
                listView.getNavigationBar().setModel(selectionState);
                // The filter view starts its own query for the new set. currentFilterView is
                // cleared afterwards so the next chooser call starts with no preselected view.
                firstView.actionPerformed(new ActionEvent(this, 0, actionName));
                navigationPanel.addEntry(currentSet, null);
                currentFilterView = null;
            }
            else if (currentSet != null)
            {
                clearPendingState();
                return;
            }
            listView.getNavigationBar().setBusy(false);
            restoring = false;
        }
    }

    public void showScriptError(String p_strMessage)
    {
        ExceptionDialog errorDialog = new ExceptionDialog(getParentComponent());
        errorDialog.setTitle(FrontendMessages.getMessage("script.execution.error.title"));
        errorDialog.setHeader(FrontendMessages.getMessage("script.thrown.exception"));
        errorDialog.setDetails(p_strMessage);
        errorDialog.setFooter(FrontendMessages.getMessage("script.operation.not.completed"));
        errorDialog.setVisible(true);
    }

    /**
     * Runs the error display directly on the event thread, and otherwise queues it there, so
     * callers on any thread can use it.
     */
    public void showErrorAlert(final ProfilingData p_resp, final String p_strContext)
    {
        Runnable run = new Runnable()
        {
            public void run()
            {
                getProfilerService().showError(p_strContext, p_resp.getMessage(), null, true);
            }
        };
        if (EventQueue.isDispatchThread())
        {
            run.run();
        }
        else
        {
            EventQueue.invokeLater(run);
        }
    }


    /**
     * Returns the filter view for a new set or inspection, or null when the user cancels the
     * chooser dialog. The dialog is shown only when the view chooser setting is on and no external
     * selection is running. Otherwise the last chosen view is reused, or the panel default when
     * there is none.
     */
    private FilterView chooseFilterView(String p_strDescription)
    {
        WalkerViewPanel listView = getCurrentView();

        // In offline sessions a remembered group or tree view is swapped for the panel's fallback
        // view.
        if (getProfilerService().isOffline() &&
            (currentFilterView instanceof GroupFilterView || currentFilterView instanceof TreeFilterView))
        {
            currentFilterView = listView.getFallbackView();
        }

        FilterView firstView;
        if (isInspectionEnabled() && pendingSelections == null)
        {
            if (subTreeHelper == null)
            {
                subTreeHelper = new NewObjectSetPanel(listView);
            }
            subTreeHelper.setAvailableViews(listView.getAvailableViews());
            subTreeHelper.setRecentViews(listView.getRecentViews());
            subTreeHelper.setSelectedView(currentFilterView);
            subTreeHelper.setDescription(p_strDescription);
            subTreeHelper.setShowOptions(true);

            // A null result means the dialog was cancelled, so the panel's waiting state is reset.
            // On success the chosen view takes over the options set in the dialog.
            firstView = subTreeHelper.showDialog();
            if (firstView != null)
            {
                firstView.applyOptions(subTreeHelper);
            }
            else
            {
                listView.resetWaiting();
            }
            // Ticking the do-not-ask box switches the chooser setting off and saves the
            // configuration at once, so later sets skip the dialog.
            if (subTreeHelper.isDoNotAskAgain())
            {
                disableAnalysisFlag();
            }
        }
        else
        {
            firstView = currentFilterView != null ? currentFilterView : listView.getDefaultView();
        }
        return firstView;
    }

    /**
     * Queues at most one of two load-time dialogs: the snapshot error text, or, when there is none
     * and the snapshot was pre-analyzed or the session is offline, a note that the analysis had to
     * be recalculated. Independently of that, a saved-analysis status prepares a notification for
     * afterLoad.
     */
    private void reportSnapshotError(final ObjectListResult p_resp)
    {
        if (p_resp.getSnapshotError() != null)
        {
            ProfilingSession s = ((MainWindow) getOwner()).getSession();
            s.runAfterLoad(new Runnable()
            {
                public void run()
                {
                    DialogUtil.showMessage(HeapWalkerView.this, FrontendMessages.getMessage("snapshot.error.alert"),
                                               p_resp.getSnapshotError(), 2);
                }
            });
        }
        else
        {
            if ((preAnalyzed || getProfilerService().isOffline()) &&
                getProfilerService().isAnalysisRecalculated())
            {
                ProfilingSession s = ((MainWindow) getOwner()).getSession();
                s.runAfterLoad(new Runnable()
                {
                    public void run()
                    {
                        FrontendUi.showMessageWithInfo(HeapWalkerView.this, FrontendMessages.getMessage("snapshot.not.pre.analyzed.alert"),
                                                   FrontendMessages.getText("snapshot.not.pre.analyzed.message",
                                                                                "This snapshot did not have its heap dump analysis cached next to the snapshot file.\n\n" +
                                                                                "You can use the \"jpanalyze\" command line utility to pre-analyze snapshots\n" +
                                                                                "that were taken in offline mode in order to open them more quickly."),
                                                   1, Feature.JPANALYZE_INFO);
                    }
                });
            }
        }

        // The notification text starts with the status, adds the backup file location when one
        // exists, and ends with the line about the new analysis. The text is shown only when the
        // notification action is used.
        final SnapshotStatus status = p_resp.getSnapshotStatus();
        if (status != null)
        {
            final StringBuilder sb = new StringBuilder();
            sb.append(status.toString());
            File backupFile = p_resp.getBackupFile();
            if (backupFile != null)
            {
                sb.append(" A backup was created in\n\n");
                sb.append(backupFile);
            }
            sb.append("\n\n");
            sb.append("A new heap dump analysis was calculated.");

            // Stored instead of shown, so the notification is added when onDeactivate next runs
            // afterLoad.
            afterLoad = new Runnable()
            {
                public void run()
                {
                    String message = FrontendMessages.getMessage("saved.heap.dump.analysis.not.used.label");
                    ((MainWindow) getOwner()).getNotificationArea().
                                       addNotification(message,
                                         new AbstractAction()
                                         {
                                            {
                                                putValue(SMALL_ICON, FrontendIcons.SMALL_ICON);
                                            }

                                            @Override
                                            public void actionPerformed(ActionEvent e)
                                            {
                                                FrontendUi.showMessageLater(((MainWindow) getOwner()).getFrame(),
                                                                                FrontendMessages.getMessage("error.reading.heap.analysis.alert"),
                                                                                sb.toString(), 2);
                                            }
                                         });
                }
            };
        }
    }

    /**
     * Ends a pending request without a new result: the model stored for currentSet replaces any
     * model swapped in by setModelState, the busy state ends, and the panel's view context gets
     * its saved state back and becomes interactive again.
     */
    private void clearPendingState()
    {
        ViewState state = setStates.get(currentSet);
        if (state != null)
        {
            selectionState = state.getModel();
        }

        restoring = false;
        WalkerViewPanel view = getCurrentView();
        view.getNavigationBar().setBusy(false);
        ViewContext listViewContext = view.getViewContext();
        if (listViewContext != null)
        {
            listViewContext.restoreState();
            listViewContext.setInteractive(true);
        }
    }

    /**
     * Compares by reference, so this is true only when the shown set is the same object as
     * historySet and no inspection is displayed.
     */
    public boolean isAtHistoryRoot()
    {
        return currentSet == historySet && currentObjects == null;
    }

    private void resetViewState()
    {
        getCurrentView().prepareRequest();
    }

    /**
     * Like the other query methods below, prepares the panel for a request and stores the id the
     * session returns, under the lock, so that only that request's responses are processed.
     * Starting a new query therefore silently supersedes any unanswered one.
     */
    public void queryObjects(ObjectListResult p_set, boolean p_bNewSet)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestObjects(p_set, p_bNewSet);
        }
    }

    public void queryRelated(ObjectListResult p_set, int p_nMode, int p_nIndex, CallTreeNode2 p_parent,
                             List<CallTreeNode2> p_relatives, MergeConfig p_config)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestRelatedObjects(p_set, p_nMode, p_nIndex, p_parent, p_relatives, p_config);
        }
    }

    public void querySelection(ObjectListResult p_set, int p_nMode, boolean p_bIncoming,
                               MergeConfig p_config, List<Long> p_childIds)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestSelection(p_set, p_nMode, p_bIncoming, p_config, p_childIds);
        }
    }

    public void queryCount(ObjectListResult p_set)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestObjectCount(p_set);
        }
    }

    /**
     * The classes flag passed to the session is true only for GroupKind.CLASSES; every other kind
     * passes false. Sorting comes from the inspection settings.
     */
    public void queryClassified(ObjectListResult p_set, GroupKind p_kind)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestClassification(p_set, isSortingEnabled(), p_kind == GroupKind.CLASSES);
        }
    }

    public void queryFilteredByGroup(ObjectListResult p_set, GroupKind p_kind)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestGroupFilter(p_set, isSortingEnabled(), p_kind == GroupKind.CLASSES);
        }
    }

    public void queryOutgoing(ObjectListResult p_set)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestOutgoing(p_set, isSortingEnabled());
        }
    }

    public void queryIncoming(ObjectListResult p_set)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestIncoming(p_set, isSortingEnabled());
        }
    }

    private boolean isSortingEnabled()
    {
        return getViewSettings().getInspectionSettings().isSortingEnabled();
    }

    public void queryReferences(ObjectListResult p_set, boolean p_bDirection,
                                int p_nMaxDepth, TraversalMode p_mode, boolean p_bExcludeLoaders)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestReferences(p_set, p_bDirection,
                                                           p_nMaxDepth, p_mode, p_bExcludeLoaders);
        }
    }

    /**
     * Requests an existing set by its numeric id instead of deriving one from a set.
     */
    public void queryById(int p_nId)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestSet(p_nId);
        }
    }

    public void queryFilter(ViewRequest p_request)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestFilter(p_request);
        }
    }

    /**
     * Only the set's id is sent, along with the grouping mode and the inverted flag from the
     * options.
     */
    public void queryGrouped(ObjectListResult p_set, GroupingOptions p_options)
    {
        synchronized (getLock())
        {
            resetViewState();
            pendingRequest = getProfilerService().requestGrouping(p_set.getId(), p_options.getGroupingMode(), p_options.isInverted());
        }
    }

    /**
     * Filters on one object id, and the DetailsCallback model becomes the classifier for the
     * result.
     */
    public void showObjectDetails(int p_nId)
    {
        queryFiltered(new IdFilter(p_nId, null), new DetailsCallback(this));
    }

    /**
     * The package flag goes both to the type filter and to the GenerationItems model that will
     * classify the result.
     */
    public void queryTypeFilter(int p_nTypeId, boolean p_bPackage)
    {
        queryFiltered(new TypeFilter(p_nTypeId, p_bPackage), new GenerationItems(this, p_bPackage));
    }

    /**
     * Returns rootSetState while no set is shown, and otherwise the state stored for currentSet,
     * which may be null if none was registered.
     */
    public ViewState getCurrentSetState()
    {
        if (currentSet == null)
        {
            return rootSetState;
        }
        else
        {
            return setStates.get(currentSet);
        }
    }

    public ViewState getSetState(ObjectListResult p_set)
    {
        return setStates.get(p_set);
    }

    /**
     * Setting pendingRequest back to -1 after the empty view is shown makes responses to requests
     * sent before the stop ignored.
     */
    @Override
    public void stopSession()
    {
        super.stopSession();
        viewDeck.ifCreated(WalkerViewPanel::stopSession);

        showEmptyView();
        pendingRequest = -1;
    }

    /**
     * Resets actions, the toggle state, the docked thread panel, all per-dump state and the
     * reference view cache, leaving the empty view ready for a new session.
     */
    @Override
    public void resetSession()
    {
        super.resetSession();
        newSetAction.setEnabled(false);
        backAction.setEnabled(false);
        syncSelectionModel();
        if (monitorPanel != null)
        {
            monitorPanel.dispose();
            getFrameContext().getDockingManager().removeView(monitorPanel);
            monitorPanel = null;
        }
        resetState();
        showEmptyView();
        ReferenceViewCache.release(this);
    }

    @Override
    public void startSession()
    {
        super.startSession();
        viewDeck.ifCreated(WalkerViewPanel::startSession);
        contentDisposer.activate();
    }

    @Override
    public void dispose()
    {
        super.dispose();

        if (analysisPanel != null)
        {
            analysisPanel.dispose();
        }
    }

    /**
     * Created lazily and only after the view has been initialized, so this can return null before
     * initialization.
     */
    public HeapWalkerSettings getAnalysisPanel()
    {
        if (analysisPanel == null &&
            isInitialized())
        {
            analysisPanel = new HeapWalkerSettings((MainWindow) getOwner());
        }
        return analysisPanel;
    }

    public HomeAction getNewSetAction()
    {
        return newSetAction;
    }

    /**
     * Forces the panel to be created on first use.
     */
    public WalkerViewPanel getCurrentView()
    {
        return viewDeck.get();
    }

    public boolean isAutoRefreshOn()
    {
        return selectedModel.isSelected();
    }

    public ObjectTreeModel getCurrentClassifier()
    {
        return selectionState;
    }

    /**
     * Queued class or package selection from another view. A PACKAGE request is downgraded to
     * CLASS as soon as any element is not a HeapPackage, so a mixed array is always selected as
     * classes.
     */
    private class ClassSelection extends SelectionBase
    {
        private HeapNode2[] classes;

        private ClassSelection(SelectionKind p_kind, HeapNode2[] p_classes)
        {
            super(p_kind);

            if (p_kind == SelectionKind.PACKAGE)
            {
                for (HeapNode2 c : p_classes)
                {
                    if (! (c instanceof HeapPackage))
                    {
                        kind = SelectionKind.CLASS;
                        break;
                    }
                }
            }
            
            classes = p_classes;
        }
    }

    /**
     * Queued request to select referrers inside the given allocation site view. Its flag is passed
     * unchanged to selectReferrers.
     */
    private class ReferrerSelection extends FilteredSelection
    {
        private AllocationSite view;
        private boolean flag;

        private ReferrerSelection(SelectionKind p_kind, MergeConfig p_filter, AllocationSite p_view, boolean p_bFlag)
        {
            super(p_kind, p_filter);
            view = p_view;
            flag = p_bFlag;
        }
    }

    /**
     * Queued reference selection. processPendingSelections treats a true flag as outgoing
     * references and false as incoming ones.
     */
    private class ReferenceSelection extends FilteredSelection
    {
        private AllocationSite view;
        private boolean flag;

        private ReferenceSelection(SelectionKind p_kind, MergeConfig p_filter, AllocationSite p_view, boolean p_bFlag)
        {
            super(p_kind, p_filter);
            view = p_view;
            flag = p_bFlag;
        }
    }

    /**
     * Queued selection of one object found by id, with its type id and a description shown by the
     * panel.
     */
    private static class ExternalSelection
    {
        private long objectId;
        private long typeId;
        private String description;

        private ExternalSelection(long p_nObjectId, long p_nTypeId, String p_strDescription)
        {
            objectId = p_nObjectId;
            typeId = p_nTypeId;
            description = p_strDescription;
        }
    }

    /**
     * Holds a fresh MergeConfig filled by copyFrom instead of keeping the caller's instance.
     */
    private abstract class FilteredSelection extends SelectionBase
    {
        protected final MergeConfig filter;

        public FilteredSelection(SelectionKind p_kind, MergeConfig p_filter)
        {
            super(p_kind);
            filter = new MergeConfig().copyFrom(p_filter);
        }
    }

    private static class SelectionBase
    {
        protected SelectionKind kind;

        private SelectionBase(SelectionKind p_kind)
        {
            kind = p_kind;
        }
    }

    /**
     * Chooses where the selection should appear, fills pendingSelections with one entry per part
     * of the request in a fixed order (classes, referrers, references, monitor object, control
     * object, show-selected marker), and then either takes a new dump or replays the queue against
     * the current one.
     */
    public void showSelectionFromRemote(ExternalSelectRequest p_request)
    {
        final HeapDumpTarget target;

        // A snapshot cannot take a new dump, so the current one is always used. A live session
        // already showing a dump asks the user, and one without a dump must take a new dump.
        if (getProfilerService().isSnapshot())
        {
            target = HeapDumpTarget.CURRENT;
        }
        else if (isOnViewCard())
        {
            // A null answer means the dialog was dismissed, and nothing is queued.
            target = (HeapDumpTarget) FrontendUi.showCommandLinkDialog(
                this,
                new CommandLinkSet(
                    Arrays.asList(new CommandLink[]{
                        new CommandLink(HeapDumpTarget.CURRENT).
                            asDefault(true).
                            withDescription(FrontendMessages.getHtml("heap.walker.heap.dump.current",
                                                           "Selected objects were created <b>after</b> the heap dump was taken will not be found in the current heap dump.")),
                        new CommandLink(HeapDumpTarget.NEW).
                            withDescription(FrontendMessages.getHtml("heap.walker.heap.dump.new",
                                                           "If you select this option, the current heap dump will be discarded.<p>" +
                                                           "Selected objects that have already been garbage collected will not be found in the new heap dump.</p>"))
                    })).
                    withTitle(FrontendMessages.getMessage("heap.walker.heap.dump.show.selected")).
                    withMessage(FrontendMessages.getHtml("heap.walker.heap.dump.show.selected",
                                                         "Where do you want to show the selected objects?")),
                    true);
            if (target == null)
            {
                return;
            }
        }
        else
        {
            target = HeapDumpTarget.NEW;
        }

        // Resetting selectionDone here makes the first plain response wait until the set or
        // inspection answering this selection has been handled.
        selectionDone = false;
        pendingSelections = new LinkedList<Object>();
        if (p_request.getClasses() != null)
        {
            ClassSelection classSelection = new ClassSelection(p_request.getKind(), p_request.getClasses());
            pendingSelections.add(classSelection);
        }

        if (p_request.getReferrerView() != null)
        {
            ReferrerSelection referrerSelection = new ReferrerSelection(p_request.getKind(),
                                                                        p_request.getFilter(),
                                                                        p_request.getReferrerView(),
                                                                        p_request.isReferrerFlag());
            pendingSelections.add(referrerSelection);
        }

        if (p_request.getReferenceView() != null)
        {
            ReferenceSelection referenceSelection = new ReferenceSelection(p_request.getKind(),
                                                                           p_request.getFilter(),
                                                                           p_request.getReferenceView(),
                                                                           p_request.isReferenceFlag());
            pendingSelections.add(referenceSelection);
        }

        if (p_request.getMonitor() != null)
        {
            int classId = p_request.getMonitor().getClassId();
            long objectId = getProfilerService().findMonitorObject(classId);
            // An object id of 0 means the monitor object was not found. The rest of the request is
            // dropped, and the deferred task clears the queue before showViewCard so that the card
            // is actually shown.
            if (objectId == 0)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        DialogUtil.showMessage(((MainWindow) getOwner()).getFrame(), FrontendMessages.getMessage("monitor.object.not.found.alert"), null, 2);
                        pendingSelections = null;
                        showViewCard();
                    }
                });
                return;
            }
            pendingSelections.add(new ExternalSelection(objectId, classId, "External selection from monitor views"));
        }

        if (p_request.getControlTarget() != null)
        {
            ExternalSelectRequest.ControlTarget controlTarget = p_request.getControlTarget();
            final int classId = controlTarget.getType().getId();
            long objectId = getProfilerService().findControlObject(classId, controlTarget.getObjectKey());
            if (objectId == 0)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        DialogUtil.showMessage(((MainWindow) getOwner()).getFrame(), FrontendMessages.getMessage("control.object.not.found.alert"), null, 2);
                        pendingSelections = null;
                        showViewCard();
                    }
                });
                return;
            }
            pendingSelections.add(new ExternalSelection(objectId, classId, "External selection of " + controlTarget.getDescription()));
            // The marker is queued after the object so that the selection panel is opened only
            // once the object has been selected.
            if (controlTarget.isShowSelected())
            {
                pendingSelections.add(new ShowSelectedMarker());
            }
        }

        ensureOptions();
        selectionOptions.setSelectionContext(p_request.getContext());

        // A new dump replays the queue once the resulting set arrives. With the current dump,
        // forward history is cleared because the selections start new navigation steps.
        if (target == HeapDumpTarget.NEW)
        {
            reloadSet(false);
        }
        else
        {
            navigationPanel.clearForwardHistory();
            getHeapWalkerHost().activate();
            processPendingSelections();
        }
    }

    /**
     * Targets offered in the command link dialog. toString returns the localized label so that the
     * dialog can show it.
     */
    private static enum HeapDumpTarget
    {
        CURRENT(FrontendMessages.getMessage("selection.target.current")),
        NEW(FrontendMessages.getMessage("selection.target.new"));
        
        private String label;
        HeapDumpTarget(String p_strLabel)
        {
            label = p_strLabel;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * Queue entry with no data that tells processPendingSelections to open the selection panel.
     */
    private static class ShowSelectedMarker
    {
    }

    public boolean isOnViewCard()
    {
        return getCurrentCard().equals(VIEW_CARD);
    }

    public void confirmAndRefresh()
    {
        reloadSet(true);
    }

    /**
     * Live sessions confirm and configure on the event thread before requesting a new dump, and
     * either cancel drops any queued external selection. Snapshot sessions request the dump
     * immediately and may dock a thread panel.
     */
    private void reloadSet(boolean p_bConfirm)
    {
        if (! getProfilerService().isSnapshot())
        {
            getHeapWalkerHost().activate();

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Discarding a dump needs confirmation only when asked for and when a dump is
                    // actually shown. Cancelling the confirmation or the options dialog leaves the
                    // current view unchanged.
                    if (p_bConfirm &&
                        isOnViewCard() &&
                        (DialogOption) FrontendUi.showEnumDialog(getParentComponent(),
                                                               FrontendMessages.getMessage("confirm.discard.alert"),
                                                               FrontendMessages.getMessage("confirm.discard.snapshot.message"),
                                                               DialogOption.OK, DialogOption.CANCEL, 3)
                                                               == DialogOption.CANCEL)
                    {
                        pendingSelections = null;
                        return;
                    }

                    ensureOptions();
                    selectionOptions.showDialog(true);
                    if (selectionOptions.isCancelled())
                    {
                        pendingSelections = null;
                        return;
                    }
                    filtered = selectionOptions.isFilterObjects();

                    refreshAction.setEnabled(false);

                    beginQuery(false, true);
                }
            });
        }
        else
        {
            // In a snapshot session the first argument is true, so prepareHeapDump is consulted
            // and every option flag in the request is false.
            beginQuery(true, true);
            boolean hprof = getProfilerService().getSnapshotFormat() == SnapshotFormat.HPROF;
            // The thread panel is added only for HPROF snapshots with thread data. It is docked
            // into the container that holds ViewHost views and then reset and started as a fresh
            // session.
            if (hprof &&
                getProfilerService().hasThreadData())
            {
                monitorPanel = new ThreadsPanel(getHeapWalkerHost(), null);
                DockingManager frame = getFrameContext().getDockingManager(); 
                DockingContainer container = frame.findContainer(ViewHost.class);
                frame.addView(monitorPanel, container);
                monitorPanel.resetSession();
                monitorPanel.startSession();
            }
        }
    }

    /**
     * Creates the options object once and refreshes it from the host's heap dump settings on every
     * call, so later edits to those settings are picked up.
     */
    private void ensureOptions()
    {
        if (selectionOptions == null)
        {
            selectionOptions = new SelectionOptions((MainWindow) getOwner());
        }
        selectionOptions.applySettings(getHeapWalkerHost().getHeapDumpSettings());
    }

    /**
     * Shows the wait card, clears all per-dump state and sends the heap dump request. With p_bLive
     * true the request carries no GC, filtering, retained-size, primitive-data or class and
     * package options, and the whole call stops early if prepareHeapDump returns false.
     */
    private void beginQuery(boolean p_bLive, boolean p_bRestore)
    {
        if (p_bLive && ! getProfilerService().prepareHeapDump())
        {
            return;
        }

        synchronized (getLock())
        {
            waitPanel.reset();
            showCard(WAIT_CARD);
            setContextAction((Action) null);
            // resetState runs before the request is sent, so the first set that arrives finds
            // setStates empty and is treated as the history root.
            resetState();

            ObjectSetRequest request = new ObjectSetRequest(p_bLive ? false : selectionOptions.isRunGarbageCollection(),
                                                            p_bLive ? false : selectionOptions.isFilterObjects(),
                                                            p_bLive ? false : selectionOptions.isCalculateRetainedSizes(),
                                                            p_bLive ? false : selectionOptions.isRecordPrimitiveData(),
                                                            p_bRestore);
            if (! p_bLive)
            {
                request.includeClasses(selectionOptions.getIncludedClasses())
                       .excludeClasses(selectionOptions.getExcludedClasses())
                       .includePackages(selectionOptions.getIncludedPackages())
                       .excludePackages(selectionOptions.getExcludedPackages());
            }
            pendingRequest = getProfilerService().requestHeapDump(request);

            // With p_bLive true the id comes from the snapshot timestamp divided by 10000 and cast
            // to int, for example 250000 gives 25. Otherwise the frame context supplies the next
            // id and records a heap dump marker for it.
            if (p_bLive)
            {
                heapDumpId = (int) (getProfilerService().getSnapshotTimestamp() / 10000);
            }
            else
            {
                FrameContext context = getFrameContext();
                heapDumpId = context.nextHeapDumpId();
                context.addMarker(new DumpMarker(MarkerType.HEAP_DUMP, heapDumpId), this);
            }
        }
    }

    /**
     * Returns to the history root set with no inspection and opens the classes view there, so the
     * home action is pointless and is disabled.
     */
    public void showClassesView(ClassesViewOptions p_options)
    {
        currentObjects = null;
        showSet(historySet);
        newSetAction.setEnabled(false);

        WalkerViewPanel listView = getCurrentView();
        listView.clearInspection();
        listView.showView("classes", true, false, p_options);
    }

    @Override
    protected boolean isSnapshotMode()
    {
        return ((MainWindow) getOwner()).getSession().isSnapshot();
    }

    /**
     * Does nothing while external selections are queued, so the view card appears only once the
     * queue is empty or has been dropped.
     */
    public void showViewCard()
    {
        if (pendingSelections == null)
        {
            showCard(VIEW_CARD);
            getCurrentView().activate();
            backAction.setEnabled(true);
        }
    }

    public void setCurrentFilterView(FilterView p_view)
    {
        currentFilterView = p_view;
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        refreshAction      = new SnapshotAction(this);
        newSetAction       = new HomeAction(navigationPanel);
        backAction         = new SelectionStepsAction(this);
    }

    @Override
    protected void buildToolBar(ActionBarBuilder p_bar)
    {
        super.buildToolBar(p_bar);

        p_bar.addAction(refreshAction, ActionBarBuilder.VIEW_GROUP);
        p_bar.addSeparator(ActionBarBuilder.VIEW_GROUP);
        p_bar.addAction(navigationPanel.getBackAction(), ActionBarBuilder.VIEW_GROUP);
        p_bar.addAction(navigationPanel.getForwardAction(), ActionBarBuilder.VIEW_GROUP);
        p_bar.addSeparator(ActionBarBuilder.VIEW_GROUP);
        p_bar.addAction(newSetAction, ActionBarBuilder.VIEW_GROUP);

        JMenuItem stepsItem = backAction.createMenuItem();
        p_bar.addMenuItem(stepsItem, ActionBarBuilder.VIEW_GROUP);
        // Keeps the menu item's toggle model so that buildPopupMenu can share it; the popup relies
        // on this method having run first.
        selectedModel = stepsItem.getModel();
    }

    @Override
    protected void buildPopupMenu(MenuBuilder p_popup)
    {
        super.buildPopupMenu(p_popup);

        p_popup.addAction(refreshAction, MenuBuilder.PRIORITY_NORMAL + 50);
        p_popup.addAction(((MainWindow) getOwner()).getExportAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        p_popup.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);

        p_popup.addAction(navigationPanel.getBackAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        p_popup.addAction(navigationPanel.getForwardAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        p_popup.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        p_popup.addAction(newSetAction, MenuBuilder.PRIORITY_NORMAL + 50);
        JMenuItem item = p_popup.addToggleAction(backAction, MenuBuilder.PRIORITY_NORMAL + 50);
        // Sharing the model keeps the toolbar and popup toggles in step.
        item.setModel(selectedModel);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        waitPanel = new WaitPanel(this);
        // Only the supplier is stored; the panel itself is built on the first getCurrentView call.
        viewDeck = new Lazy<WalkerViewPanel>(() -> new WalkerViewPanel(this));
    }

    @Override
    protected void addCards()
    {
        super.addCards();
        addCard(waitPanel, WAIT_CARD);
        addCard(viewDeck, VIEW_CARD);
    }

    /**
     * Registers this view for every response type that handleResponse or the panels handle, plus
     * the general profiling data callback. All of them are filtered by pendingRequest.
     */
    @Override
    protected void registerListeners()
    {
        super.registerListeners();

        ProfilingSession s = getProfilerService();
        s.addResponseListener(ObjectListResult.class, this);
        s.addResponseListener(StatusResponse.class, this);
        s.addResponseListener(InspectionResult.class, this);
        s.addResponseListener(GroupResponse.class, this);
        s.addResponseListener(TreeResponse.class, this);
        s.addResponseListener(TableResponse.class, this);
        s.addResponseListener(ProbeResponse.class, this);
        s.addResponseListener(ThreadResponse.class, this);
        s.addResponseListener(GcResponse.class, this);
        s.addResponseListener(MonitorResponse.class, this);
        s.addResponseListener(HeapResponse.class, this);
        s.addResponseListener(RangeResponse.class, this);
        s.addResponseListener(ActionResponse.class, this);
        s.addResponseListener(ItemListResponse.class, this);
        s.addResponseListener(SummaryResponse.class, this);
        s.addProfilingDataListener((ProfilingDataListener)this);
    }

    /**
     * The returned ViewLifecycle is also kept so that startSession can activate it.
     */
    @Override
    protected ViewContent createContent()
    {
        contentDisposer = new ViewLifecycle(this, refreshAction,
                                             ((MainWindow) getOwner()).getSessionAction(),
                                             ((MainWindow) getOwner()).getExportAction());
        return contentDisposer;
    }

    public FrameContext getFrameContext()
    {
        return ((MainWindow) getOwner()).getFrameContext();
    }

    /**
     * Handle a response to a heap walker query.
     * @param p_resp the response.
     */
    private void handleResponse(final ProfilingData p_resp)
    {
        // A failed response is reported, but processing continues so that the panel still receives
        // it.
        if (p_resp.isFailed())
        {
            showErrorAlert(p_resp, FrontendMessages.getMessage("heap.walker.calculation.error.alert"));
        }

        synchronized (getLock())
        {
            final ViewState setState = setStates.get(currentSet);
            if (setState == null)
            {
                return;
            }
            final WalkerViewPanel listView = getCurrentView();
            // Responses are matched by exact class, so a subclass of one of these types matches
            // none of the branches. Group responses return early, and all other kinds are stored
            // in the ViewState where it has a store method, then shown.
            if (p_resp.getClass() == GroupResponse.class)
            {
                GroupResponse groupResponse = (GroupResponse) p_resp;
                setState.storeGroups(groupResponse);
                listView.showGroups(groupResponse);
                return;
            }

            if (p_resp.getClass() == TreeResponse.class)
            {
                listView.showTree((TreeResponse) p_resp);
            }
            else if (p_resp.getClass() == TableResponse.class)
            {
                listView.showTable((TableResponse) p_resp);
            }
            else if (p_resp.getClass() == ProbeResponse.class)
            {
                ProbeResponse probeResponse = (ProbeResponse) p_resp;
                setState.storeProbe(probeResponse);
                listView.showProbe(probeResponse);
            }
            else if (p_resp.getClass() == ThreadResponse.class)
            {
                ThreadResponse threadResponse = (ThreadResponse) p_resp;
                setState.storeThreads(threadResponse);
                listView.showThreads(threadResponse);
            }
            else if (p_resp.getClass() == MonitorResponse.class)
            {
                MonitorResponse monitorResponse = (MonitorResponse) p_resp;
                setState.storeMonitors(monitorResponse);
                listView.showMonitors(monitorResponse);
            }
            else if (p_resp.getClass() == HeapResponse.class)
            {
                HeapResponse heapResponse = (HeapResponse) p_resp;
                setState.storeHeap(heapResponse);
                listView.showHeap(heapResponse);
            }
            else if (p_resp.getClass() == GcResponse.class)
            {
                GcResponse gcResponse = (GcResponse) p_resp;
                setState.storeGc(gcResponse);
                listView.showGc(gcResponse);
            }
            else if (p_resp.getClass() == RangeResponse.class)
            {
                final RangeResponse response = (RangeResponse) p_resp;
                final List<HeapItem> list = setState.storeRange(response);
                // Items from the range are labelled first; the panel receives them, with the range
                // offset and total count, only after the labels are applied.
                resolveLabelsThen(list, new Runnable()
                {
                    public void run()
                    {
                        listView.showRange(list, response.getOffset(), response.getTotalCount());
                    }
                });
            }
            else if (p_resp.getClass() == SummaryResponse.class)
            {
                SummaryResponse response = (SummaryResponse) p_resp;
                listView.showSummary(response);
            }
            else if (p_resp.getClass() == ActionResponse.class)
            {
                ActionResponse actionResponse = (ActionResponse) p_resp;
                if (actionResponse.isCancelled())
                {
                    BusyIndicator.setBusy(false);
                }
                else
                {
                    // The action result updates the set's count and size, and the header is
                    // rebuilt so the new numbers show.
                    setState.getSetInfo().setCount(actionResponse.getCount());
                    setState.getSetInfo().setSize(actionResponse.getSize());
                    refreshHeader();
                    listView.actionCompleted();
                }
            }
            else if (p_resp.getClass() == ItemListResponse.class)
            {
                ItemListResponse response = (ItemListResponse) p_resp;
                final List<HeapItem> list = response.getItems();
                // The plan is built right away from the unlabelled items; only its display waits
                // for label resolution.
                final ViewState.ViewPlan plan = setState.createPlan(list);
                resolveLabelsThen(list, new Runnable()
                {
                    public void run()
                    {
                        listView.showPlan(plan);
                    }
                });
            }
        }
    }

    public void refreshHeader()
    {
        if (currentSet == null)
        {
            return;
        }

        updateHeader(selectionState, currentSet);
    }

    /**
     * Writes the set description and a details line into the model. The line holds the number of
     * selection steps, never below 1, and the shallow size, plus retained and deep sizes joined by
     * ≤ when the deep size is not -1.
     */
    private void updateHeader(ObjectTreeModel p_classifier, ObjectListResult p_set)
    {
        p_classifier.setDescription(describeSet(p_set, false));

        // A navigation bar with no steps still reports one step.
        int pathCount = Math.max(1, getCurrentView().getNavigationBar().getStepCount());
        long nDeepSize = p_set.getDeepSize();
        // A deep size of -1 means none was calculated, so the retained and deep parts are left out
        // and the model is told deep size is unavailable.
        String deepString = nDeepSize > - 1 ? " \u2264 " + FrontendMessages.getMessage("0.retained.size.label", formatSize(p_set.getRetainedSize())) +
                                           " \u2264 " + FrontendMessages.getMessage("0.deep.size.label", formatSize(p_set.getDeepSize())) : "";
        p_classifier.setDetails(FrontendMessages.getMessage("0.selection.steps.label", pathCount) + ", " +
                     FrontendMessages.getMessage("0.shallow.size.label", formatSize(p_set.getShallowSize())) + deepString);
        p_classifier.setDeepSizeAvailable(nDeepSize > -1);
    }

    /**
     * Builds text such as "New set created: 1,234 instances of Foo" when all objects share one
     * class, or a count of objects and classes otherwise. The prefix is added only for new sets, a
     * zero count gives the no-objects text, and a negative count adds nothing after the prefix.
     */
    private String describeSet(ObjectListResult p_incomingSet, boolean p_bNewSet)
    {
        StringBuilder sb = new StringBuilder();
        if (p_bNewSet)
        {
            sb.append(FrontendMessages.getMessage("new.set.created.label"));
            sb.append(' ');
        }

        int count = p_incomingSet.getObjectCount();
        if (count > 0)
        {
            String formattedCount = FrontendApplication.formatNumber(count);
            ClassRecord c = p_incomingSet.getClassDescriptor();
            if (c != null)
            {
                String classLabel = c.getDisplayName();
                sb.append(p_bNewSet ?
                          FrontendMessages.getMessage("object.set.instances.description.label",
                                                        formattedCount, count, classLabel) :
                          FrontendMessages.getMessage("object.set.instances.label",
                                                        formattedCount, count, classLabel));
            }
            else
            {
                int size = p_incomingSet.getClassCount();
                String formattedSize = FrontendApplication.formatNumber(size);
                sb.append(p_bNewSet ?
                          FrontendMessages.getMessage("object.set.objects.description.label",
                                                        formattedCount, count, formattedSize, size) :
                          FrontendMessages.getMessage("object.set.objects.label",
                                                        formattedCount, count, formattedSize, size));
            }
        }
        else if (count == 0)
        {
            sb.append(p_bNewSet ?
                      FrontendMessages.getMessage("object.set.no.objects.description.label") :
                      FrontendMessages.getMessage("object.set.no.objects"));
        }

        return sb.toString();
    }

    /**
     * The chooser dialog setting is stored on the heap dump settings of this view.
     */
    private boolean isInspectionEnabled()
    {
        return getViewSettings().getHeapDump().isShowViewChooser();
    }

    private void disableAnalysisFlag()
    {
        getViewSettings().getHeapDump().setShowViewChooser(false);
        ConfigManager.getInstance().saveConfig();
    }

    /**
     * Drops navigation, all set states and panel contents, and starts a fresh model built with the
     * current filtered flag. Sets and pending flags go back to their empty values, but historySet
     * and pendingRequest are kept.
     */
    private void resetState()
    {
        navigationPanel.clear();
        setStates.clear();
        viewDeck.ifCreated(WalkerViewPanel::clear);
        selectionState = new ObjectTreeModelImpl(filtered, this);
        currentFilterView = null;
        pending = false;
        currentObjects = null;
        currentSet = null;
    }

    private void syncSelectionModel()
    {
        selectedModel.setSelected(getViewSettings().getHeapDump().isAutoRefresh());
    }

    private ProfilingSession getProfilerService()
    {
        return ((MainWindow) getOwner()).getSession();
    }

    /**
     * Takes one queued selection and asks the panel to perform it; its response later calls this
     * method again. An empty queue ends the selection and reveals the view card. A class selection
     * that finds no objects drops the rest of the queue.
     */
    private void processPendingSelections()
    {
        if (pendingSelections.size() == 0)
        {
            pendingSelections = null;
            showViewCard();
            return;
        }

        WalkerViewPanel view = getCurrentView();
        Object first = pendingSelections.removeFirst();
        if (first instanceof ClassSelection)
        {
            ClassSelection selection = (ClassSelection) first;
            if (selection.kind == SelectionKind.PACKAGE)
            {
                // The package array is copied into a HeapIdentity array because selectPackages
                // takes that type.
                HeapIdentity[] identities = new HeapIdentity[selection.classes.length];
                System.arraycopy(selection.classes, 0, identities, 0, selection.classes.length);
                view.selectPackages(identities);
            }
            else if (! view.selectClasses(selection.classes))
            {
                // With exactly one class the message names it in the frame's class name format;
                // with several a general message is used.
                String msg = selection.classes.length == 1 ?
                             FrontendMessages.buildText("no.objects.of.type.0.found.alert",
                                                    "No objects of type {0}\ncould be found in the heap snapshot.")
                                                    .format(selection.classes[0].getDisplayName(getFrameContext().getClassNameFormat())) :
                             FrontendMessages.getMessage("no.objects.of.selected.classes.found.alert");
                DialogUtil.showMessage(((MainWindow) getOwner()).getFrame(), msg, null, 2);
                pendingSelections = null;
                showViewCard();
            }
        }
        else if (first instanceof ReferrerSelection)
        {
            ReferrerSelection selection = (ReferrerSelection) first;
            view.selectReferrers(selection.view, selection.kind, selection.filter, selection.flag);
        }
        else if (first instanceof ReferenceSelection)
        {
            ReferenceSelection selection = (ReferenceSelection) first;
            if (selection.flag)
            {
                view.selectOutgoingReferences(selection.view, selection.kind, selection.filter);
            }
            else
            {
                view.selectIncomingReferences(selection.view, selection.kind, selection.filter);
            }
        }
        else if (first instanceof ExternalSelection)
        {
            ExternalSelection selection = (ExternalSelection) first;
            view.selectObject(selection.objectId, selection.typeId, selection.description);
        }
        else if (first instanceof ShowSelectedMarker)
        {
            view.getSelectionPanel().showSelection();
        }
    }

    /**
     * Resolves the label on the calling thread, so this may block on the session for one item.
     */
    public String getObjectLabel(HeapItem p_item)
    {
        if (p_item.getLabel() == null && p_item.needsLabel())
        {
            resolveLabels(Collections.singletonList(p_item));
        }
        return p_item.getLabel();
    }

    public void resolveLabels(List<HeapItem> p_items)
    {
        resolveLabelsThen(p_items, null);
    }

    /**
     * Collects the items that need a label and have none, keyed by id. With a callback, resolution
     * and then the callback run later on the event thread, the callback under the lock. Without
     * one, resolution happens immediately on the calling thread.
     */
    public void resolveLabelsThen(List<HeapItem> p_items, Runnable p_then)
    {
        final LongSet p_ids = new LongHashSet();
        final LongKeyMap<HeapItem> p_map = new LongKeyHashMap<HeapItem>(p_items.size());

        for (HeapItem i : p_items)
        {
            if (i.needsLabel() && i.getLabel() == null)
            {
                long id = i.getId();
                p_ids.add(id);
                p_map.put(id, i);
            }
        }

        if (p_ids.size() > 0)
        {
            if (p_then != null)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        applyLabels(p_ids, p_map);
                        synchronized (getLock())
                        {
                            p_then.run();
                        }
                    }
                });
            }
            else
            {
                applyLabels(p_ids, p_map);
            }
        }
        else
        {
            // When no item needs a label, the callback runs at once on the calling thread and does
            // not take the lock.
            if (p_then != null)
            {
                p_then.run();
            }
        }
    }

    /**
     * Asks the session for labels of all collected ids and sets each returned label on the item
     * stored for that id. Ids in the result with no stored item are skipped.
     */
    private void applyLabels(LongSet p_ids, LongKeyMap<HeapItem> p_map)
    {
        ProfilingSession session = ((MainWindow) getOwner()).getSession();
        session.resolveObjectLabels(p_ids).forEach((p_nId, p_strLabel) ->
        {
            HeapItem item = p_map.get(p_nId);
            if (item != null)
            {
                item.setLabel(p_strLabel);
            }
        });
    }

    /**
     * Flushes the session caches first. A reload during an unfinished model swap reloads that
     * model and returns to the stored one; otherwise the current set's state, or the root state
     * when no set is shown, reloads.
     */
    public void reloadCurrentSet()
    {
        getProfilerService().flushCaches();
        if (restoring)
        {
            getCurrentView().resetWaiting();
            selectionState.reload();
            clearPendingState();
        }
        else
        {
            ViewState state = getCurrentSetState();
            state.reload();
        }
    }

    public boolean isAnalysisReady()
    {
        return getProfilerService().isHeapDumpAvailable();
    }

    /**
     * A pre-analyzed dump is always treated as pending and unfiltered. Otherwise both flags come
     * from the progress monitor.
     */
    public void onProgress(ProgressMonitor p_progress)
    {
        preAnalyzed = p_progress.isPreAnalyzed();
        if (preAnalyzed)
        {
            setPending(true);
            filtered = false;
        }
        else
        {
            setPending(p_progress.isPending());
            filtered = p_progress.isFiltered();
        }
    }

    public String getObjectAddress(HeapItem p_item)
    {
        return formatObjectAddress(p_item, true);
    }

    /**
     * An id of -1 gives an empty string. Other ids are printed in hex, in full for 8-byte
     * addresses and as the low 32 bits otherwise; for example, id 0x1000000ff with 4-byte
     * addresses gives "(0xff)" when parentheses are requested.
     */
    public String formatObjectAddress(HeapItem p_item, boolean p_bParens)
    {
        long nId = p_item.getId();
        if (nId == -1)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        if (p_bParens)
        {
            sb.append('(');
        }
        sb.append("0x");
        if (((MainWindow) getOwner()).getSession().getAddressSize() == 8)
        {
            sb.append(Long.toHexString(nId));
        }
        else
        {
            sb.append(Integer.toHexString((int) nId));
        }
        if (p_bParens)
        {
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Returns null when no thread panel is docked.
     */
    public List<FrameLocation> getReferenceRecords(long p_id, int p_nType)
    {
        return monitorPanel != null ? monitorPanel.findReferenceRecords(p_id, p_nType) : null;
    }

    /**
     * The given model becomes the classifier before the request is sent, so the result is
     * classified by it.
     */
    public void queryFiltered(TreeRequest p_request, ObjectTreeModel p_model)
    {
        resetViewState();
        synchronized (getLock())
        {
            setModelState(p_model);
            pendingRequest = getProfilerService().requestFiltered(p_request);
        }
    }

    /**
     * Saves the shown set and inspection as the previous ones so they can be returned to, installs
     * the new model, and marks the view as restoring with a busy navigation bar. clearPendingState
     * or a successful result must follow to end that state.
     */
    private void setModelState(ObjectTreeModel p_model)
    {
        previousSet = currentSet;
        previousObjects = currentObjects;
        selectionState = p_model;
        restoring = true;
        getCurrentView().getNavigationBar().setBusy(true);
    }

    /**
     * Accepts every option except snapshot-only ones.
     */
    @Override
    public boolean acceptsOption(DataRequest.Option p_option)
    {
        return ! p_option.isSnapshotOnly();
    }

    @Override
    public AbstractSettingsDialog getSettingsPanel()
    {
        return getAnalysisPanel();
    }

    @Override
    public DisplayTarget getDisplayTarget()
    {
        return getHeapWalkerHost();
    }
}
