/*
 * Drives the CPU section. A ProbeRunControl holds the thread selection, aggregation level and
 * thread status that feed the call tree, hot spots and call graph, and four actions track CPU
 * recording, call tracing, method statistics and complexity. Lifecycle overrides first let the
 * base class notify visible sections, then reset the actions or switch them and the run control
 * between live and snapshot mode. Incoming ProbeSettings update those actions and, with
 * auto-tuning on, collect methods that showConfigDialog offers for exclusion before restarting the
 * session.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.lazy.LazyValue;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.model.events.ProfilingEvent;
import com.zendeno.core.model.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeListener;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.views2.common.calltree.model.TreeNodeModel;
import com.zendeno.frontend.views2.common.calltree.support.RefreshAction;
import com.zendeno.frontend.threadtree.AbstractTimeView;
import com.zendeno.frontend.views3.OverheadHotSpotsDialog;
import com.zendeno.frontend.views2.cpu.callgraph.CallGraphView;
import com.zendeno.frontend.calltrace.CallTracerView;
import com.zendeno.frontend.views2.cpu.calltrace.actions.CallTracerStartStopAction;
import com.zendeno.frontend.calltree3.HotSpotsView;
import com.zendeno.frontend.calltree3.InvocationTreeView;
import com.zendeno.frontend.complexity.ComplexityTab;
import com.zendeno.frontend.fit.action.ComplexityStartStopAction;
import com.zendeno.frontend.methodstatistics.MethodStatisticsPanel;
import com.zendeno.frontend.methodstatistics.actions.RecordStatsToggleAction;
import com.zendeno.frontend.views.cpu.CpuAction;
import com.zendeno.frontend.j.b.xhr.JavaScriptXhrView;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.viewfilter.method.MethodSignature;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

/**
 * CPU section that hosts the call tree, hot spots, call graph, method statistics, complexity, call
 * tracer and XHR tabs. Every tab is created lazily through a LazyValue.
 */
@SuppressWarnings("serial") // $NON-NLS-1$
public class CpuView extends CpuViewBase implements ProfilingListener, CallTreeListener {

    public static final String TITLE = "CPU views"; //$NON-NLS-1$

    private static final String CPU_ID = "zendeno.cpu"; //$NON-NLS-1$
    private static final Icon ICON_SMALL = IconLoader.getIcon("cpu_16.png"); //$NON-NLS-1$
    private static final Icon ICON_LARGE = IconLoader.getIcon("cpu_32.png"); //$NON-NLS-1$

    private LazyValue<InvocationTreeView> callTree;
    private LazyValue<HotSpotsView> hotSpots;
    private LazyValue<CallGraphView> callGraph;
    private LazyValue<MethodStatisticsPanel> methodStatistics;
    private LazyValue<CallTracerView> callTracer;
    private LazyValue<ComplexityTab> complexity;
    private LazyValue<JavaScriptXhrView> jsXhr;

    private ProbeRunControl snapshotData;

    private CpuAction summary;
    private RefreshAction autoRefresh;
    private CallTracerStartStopAction treeView;
    private RecordStatsToggleAction listView;
    private ComplexityStartStopAction graphView;
    /**
     * Methods proposed for exclusion by auto-tuning; guarded by its own monitor because profiling
     * events fill it and showConfigDialog drains it.
     */
    private final List<MethodSignature> selectedItems = new ArrayList<MethodSignature>();

    /**
     * Created on first use in showConfigDialog and reused afterwards.
     */
    private OverheadHotSpotsDialog filterDialog;

    /**
     * Only detached and callRecording are set, so the section is refused for disabled call
     * recording but not for remote sessions, and live stays true so snapshots are not refused
     * either.
     */
    private static ViewColumn<SessionFrame> createConfig() {
        ViewAvailability result = new ViewAvailability();
        result.setDetached(true);
        result.setCallRecording(true);
        return result;
    }

    public CpuView(SessionFrame panel) {
        super(panel, createConfig());
        setTitle(TITLE);
        // Registers for ProbeSettings data, which arrives in profilingDataAvailable.
        panel.getController().addDataListener(ProbeSettings.class, this);
    }

    @Override
    public Icon getIcon(boolean large) {
        return large ? ICON_LARGE : ICON_SMALL;
    }

    @Override
    public String getId() {
        return CPU_ID;
    }

    @Override
    public void selectNode(ThreadSelection selection) {
        // get() builds both views if they do not exist yet; the wait cursor is set but not reset
        // in this method.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.callTree.get().setThreadSelection(selection);
        this.hotSpots.get().setThreadSelection(selection);
        refreshViews(false, false);
    }

    @Override
    public void reload() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // reload forces the refresh whereas dispose does not; both then rebuild the trees of views
        // already created.
        refreshViews(true, false);
        refreshAll();
    }

    @Override
    public void dispose() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        refreshViews(false, false);
        refreshAll();
    }

    public CallGraphView callGraphView() {
        return callGraph.get();
    }

    public CallTracerView callTracerView() {
        return callTracer.get();
    }

    public MethodStatisticsPanel methodStatisticsView() {
        return methodStatistics.get();
    }

    public ComplexityTab complexityView() {
        return complexity.get();
    }

    public void refreshCallGraph() {
        callGraphView().activate();
    }

    public void selectCallTreeNode(MethodInfo2 node) {
        // A null node keeps the current selection but still activates the call tree.
        if (node != null) {
            this.callTree.get().restoreSelection(node);
        }

        this.callTree.get().activate();
    }

    public void refreshHotSpots() {
        hotSpots.get().activate();
    }

    public CpuAction getCpuRecordingAction() {
        return summary;
    }

    public RefreshAction getRefreshAction() {
        return autoRefresh;
    }

    public CallTracerStartStopAction getCallTracerAction() {
        return treeView;
    }

    public RecordStatsToggleAction getMethodStatisticsAction() {
        return listView;
    }

    public ComplexityStartStopAction getComplexityAction() {
        return graphView;
    }

    public ProbeRunControl getRunControl() {
        return snapshotData;
    }

    /**
     * Collects run-control state and the call tree's filters and options for dispatchData; this
     * builds the call tree if needed.
     */
    public void refreshData(long time, ClassSelection classes) {
        dispatchData(time, snapshotData.getSelectedObject(), getThreadSelection().getThreadIds(),
                snapshotData.getAggregationLevel(), snapshotData.getThreadStatus(),
                getCallTreeItems(), getCallTreeOptions(), classes);
    }

    public void dispatchData(long time, Object info, Set<Long> threads, AggregationLevel mode,
            ThreadStatus2 status, List<ObjectLocation> filter, TreeNodeModel options,
            ClassSelection classes) {
        // Only the call graph receives this data, and get() builds it on first use.
        callGraph.get().showGraph(time, info, threads, mode, status, filter, options, classes);
    }

    /**
     * Sections are notified through super before the three start/stop actions are reset and
     * clearAll drops the rest of the state.
     */
    @Override
    public void onSessionStopped() {
        super.onSessionStopped();

        treeView.reset();
        listView.reset();
        graphView.reset();

        clearAll();
    }

    /**
     * Shared by session stop and snapshot close: puts the run control back to non-live, resets the
     * CPU action, empties the pending list and updates the menu count to 0.
     */
    private void clearAll() {
        snapshotData.reset();
        snapshotData.setLive(false);
        summary.reset();
        selectedItems.clear();
        updatePendingCount();
    }

    @Override
    public void onSessionStarted() {
        super.onSessionStarted();

        SessionFrame panel = getFrame();
        snapshotData.setLive(true);
        // In a snapshot session all four actions are disabled; record-on-start is copied from the
        // session config only for a live connection.
        boolean liveConnection = !panel.getController().isSnapshot();
        summary.setEnabled(liveConnection);
        treeView.setEnabled(liveConnection);
        listView.setEnabled(liveConnection);
        graphView.setEnabled(liveConnection);

        if (liveConnection) {
            summary.setRecordOnStart(panel.getSessionConf().isRecordCpuOnStart());
        }
    }
    
    @Override
    public void onSnapshotLoaded() {
        super.onSnapshotLoaded();

        // All four actions enter snapshot mode, but the pending auto-tuning list is not cleared
        // here.
        treeView.enterSnapshotMode();
        listView.enterSnapshotMode();
        graphView.enterSnapshotMode();
        summary.enterSnapshotMode();
        
        snapshotData.setLive(false);
    }
    
    @Override
    public void onSnapshotClosed() {
        super.onSnapshotClosed();

        clearAll();
    }
    
    @Override
    public void onSessionChanged() {
        super.onSessionChanged();
        
        snapshotData.setLive(true);

        // A start already requested on the CPU action is forwarded to the controller as a
        // recording request.
        if (summary.isStartRequested()) {
            getFrame().getController().setRecordingRequested(true);
        }
    }

    @Override
    public void onProfilingEvent(DataSet result) {
        complexity.ifPresent(c -> c.processData(result));
        callTracer.ifPresent(c -> c.processData(result));
    }

    @Override
    public void onProfilingEventData(DataSet result, LoadConnection connection) {
        complexity.addListener(c -> c.processLoadedData(result));
        callTracer.addListener(c -> c.processLoadedData(result));
    }

    public ThreadSelection getThreadSelection() {
        return snapshotData.getThreadSelection();
    }

    @Override
    public synchronized void profilingDataAvailable(ProfilingEvent event) {
        // Synchronized on the view, so ProbeSettings are handled one at a time; nothing happens
        // while method call recording is disabled in the session config.
        ProfilingData data = event.getData();

        SessionFrame panel = getFrame();
        if (panel.getSessionConf().isMethodCallRecordingDisabled()) {
            return;
        }

        if (data instanceof ProbeSettings) {
            handleProfilingData((ProbeSettings) data);
        }
    }

    private void handleProfilingData(ProbeSettings data) {
        SessionConfig sessionConf = getFrame().getSessionConf();

        // Collection needs a non-empty collector and auto-tuning. Each method is resolved to a
        // MethodInfo2, unresolved ones are skipped, and a signature is added only if neither
        // pending nor ignored. Example: collector m1, m2 with m2 already ignored and nothing
        // pending leaves a pending count of 1.
        if (data.getCollector().size() > 0) {
            if (sessionConf.isAutoTuning()) {
                synchronized (selectedItems) {
                    List<MethodSignature> activeItems = sessionConf.getFilterSettings().getIgnoredMethods();
                    data.getCollector().forEach(m -> {
                        SessionFrame panel = getFrame();
                        MethodInfo2 node = panel.getMainPanel().getMethodInfo(m);
                        if (node != null) {
                            MethodSignature info = new MethodSignature(node);
                            if (!selectedItems.contains(info) && !activeItems.contains(info)) {
                                selectedItems.add(info);
                            }
                        }
                    });
                    updatePendingCount();
                }
            }
        }

        // The remaining flags route to actions and tabs: callTree is refreshed only if created,
        // while callTracerView, methodStatisticsView and complexityView build their tab when
        // called.
        summary.updateState(data.isEventsEnabled(), data.isLockTracked());

        if (data.isMonitorTracked()) {
            callTree.ifCreated(c -> c.refreshColumnData());
        }

        if (data.isAllocationTracked()) {
            callTracerView().requestRefresh();
        }

        listView.updateState(data.isStale(), data.isThreadTracked());

        if (data.isThreadTracked()) {
            methodStatisticsView().toggleSession();
        }

        graphView.updateState(data.isFullTrace(), data.isVerbose());

        if (data.isVerbose()) {
            complexityView().clearData();
        }
    }

    private void updatePendingCount() {
        // The list size is read when the posted task runs, not when it is queued.
        SwingLafUtils.invokeLater(() -> getFrame().createMenus().setOverheadCount(selectedItems.size()));
    }

    /**
     * Returns true only when the session was restarted. Runs only with auto-tuning on and, in
     * quiet mode, only on a manual request; an empty pending list returns false without showing
     * the dialog, and a canceled dialog keeps the list.
     */
    public boolean showConfigDialog(boolean manual) {
        SessionFrame panel = getFrame();

        SessionConfig sessionConf = panel.getSessionConf();
        if ((sessionConf != null) && sessionConf.isAutoTuning()
                && (!FrontendApplication.isQuietMode() || manual)) {
            List<MethodSignature> items;
            synchronized (selectedItems) {
                if (selectedItems.size() == 0) {
                    return false;
                }
                if (filterDialog == null) {
                    filterDialog = new OverheadHotSpotsDialog(panel);
                }
                // Items are handed over under the lock, but the dialog is shown outside it so
                // profiling events are not blocked meanwhile.
                filterDialog.setItems(selectedItems);
            }
            filterDialog.setVisible(true);

            if (filterDialog.isCanceled()) {
                return false;
            }

            synchronized (selectedItems) {
                selectedItems.clear();
                updatePendingCount();
            }
            items = filterDialog.getLayoutConstraints();

            boolean resetPrevious = filterDialog.isAutoTuningDisabled();

            // Example: an empty list from getLayoutConstraints with auto-tuning left on returns
            // false with no restart, although the pending list was already emptied.
            if ((items.size() == 0) && !resetPrevious) {
                return false;
            }

            // Chosen methods join the ignored list, and turning off auto-tuning also clears the
            // config signature; the config is saved asynchronously and the session restarted so
            // the change takes effect.
            sessionConf.getFilterSettings().getIgnoredMethods().addAll(items);
            if (resetPrevious) {
                sessionConf.setAutoTuning(false);
                sessionConf.setConfigSignature(""); //$NON-NLS-1$
            }
            ProfilerConfig.getInstance().saveAsync();

            panel.restartSession(panel.getFrame(), true);

            return true;
        }

        return false;
    }

    public void refreshViews(boolean force, boolean refreshAll) {
        // With an inactive controller nothing is refreshed; otherwise only tabs already created
        // get a task, ordered by queueRunnable.
        if (!getFrame().getController().isActive()) {
            return;
        }

        LinkedList<Runnable> lwRunnables = new LinkedList<Runnable>();

        runWhenLoaded(callTree, lwRunnables, () -> refreshCallGraphIfShowing(force, refreshAll));
        runWhenLoaded(hotSpots, lwRunnables, () -> refreshHotSpotsIfShowing(force, refreshAll));

        runQueued(lwRunnables);
    }

    protected void refreshHotSpotsIfShowing(boolean force, boolean forceAll) {
        // Skipped while the call tree is updating; forceAll refreshes even when the tab is not
        // showing.
        if (!callTree.get().isUpdating()) {
            if (forceAll || hotSpots.get().isShowing()) {
                hotSpots.get().requestHotSpots(force);
            }
        }
    }

    protected void refreshCallGraphIfShowing(boolean force, boolean forceAll) {
        // Same gating as for hot spots, here refreshing the call tree with false as refresh's
        // second argument.
        if (!callTree.get().isUpdating()) {
            if (forceAll || callTree.get().isShowing()) {
                callTree.get().refresh(force, false);
            }
        }
    }

    /**
     * Unlike refreshViews, this rebuilds the trees of created views whatever the controller state.
     */
    public void refreshAll() {
        callTree.ifCreated(AbstractTimeView::refreshTree);
        hotSpots.ifCreated(AbstractTimeView::refreshTree);
    }

    @Override
    protected void createActions() {
        super.createActions();

        summary = new CpuAction(getFrame());

        // Auto refresh reuses the non-forced refresh of showing tabs.
        autoRefresh = new RefreshAction() {
            @Override
            protected void refresh() {
                refreshViews(false, false);
            }
        };
        treeView = new CallTracerStartStopAction(this);
        listView = new RecordStatsToggleAction(this);
        graphView = new ComplexityStartStopAction(this);
    }

    @Override
    protected void createViews() {
        super.createViews();

        // Starts with RUNNING thread status and not live, with this view registered as its
        // listener.
        snapshotData = new ProbeRunControl(getFrame(), ThreadStatus2.RUNNING);
        snapshotData.addListener(this);

        snapshotData.setLive(false);

        // Only the suppliers are stored; no tab is built until its first get(), which the getters
        // and several handlers call.
        callTree = new LazyValue<InvocationTreeView>(() -> new InvocationTreeView(this));
        hotSpots = new LazyValue<HotSpotsView>(() -> new HotSpotsView(this));
        callGraph = new LazyValue<CallGraphView>(() -> new CallGraphView(this));
        methodStatistics = new LazyValue<MethodStatisticsPanel>(() -> new MethodStatisticsPanel(this));
        complexity = new LazyValue<ComplexityTab>(() -> new ComplexityTab(this));
        callTracer = new LazyValue<CallTracerView>(() -> new CallTracerView(this));
        jsXhr = new LazyValue<JavaScriptXhrView>(() -> new JavaScriptXhrView(this));
    }

    @Override
    protected void addTabs() {
        super.addTabs();

        addTab(new ViewTab2(ViewType.CALL_TREE, callTree));
        addTab(new ViewTab2(ViewType.HOT_SPOTS, hotSpots));
        addTab(new ViewTab2(ViewType.CALL_GRAPH, callGraph));
        addTab(new ViewTab2(ViewType.METHOD_STATISTICS, methodStatistics));
        addTab(new ViewTab2(ViewType.COMPLEXITY_ANALYSIS, complexity));
        addTab(new ViewTab2(ViewType.CALL_TRACER, callTracer));
        addTab(new ViewTab2(ViewType.JAVA_SCRIPT_XHR, jsXhr));
    }

    /**
     * This getter and the two below build the call tree on first call.
     */
    public List<ObjectLocation> getCallTreeItems() {
        return callTree.get().getFilterItems();
    }

    public TreeNodeModel getCallTreeOptions() {
        return callTree.get().getViewSettings().getNodeModel();
    }

    public CallTreeContext getCallTreeView() {
        return callTree.get();
    }

}
