/*
 * Builds the CPU section of the main frame from one shared call tree data source, seven lazily
 * created subviews and four toolbar actions, which createActions, createModels and createViewItems
 * set up. Lifecycle callbacks from the base view (hidden, refreshed, cleared, started, stopped,
 * shown) switch the data source on and off and reset the actions. Status events from the frame's
 * event bus are replayed on the event dispatch thread. There they invalidate or refresh subviews
 * and turn reported ids into pending method filters. collectFilters and showFilterDialog share
 * those pending filters under a lock on pendingEntries, and the dialog lets the user add them to
 * the saved session filters.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyHolder;
import com.welneria.framework.gui.registry.ViewRegistry;
import com.zendeno.core.heap.CallInfo;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.ProfileSource.Marker;
import com.zendeno.core.session.commands.NameFormat;
import com.zendeno.core.session.commands.RecordCpuCommand;
import com.zendeno.core.session.commands.ThreadStateKind;
import com.zendeno.core.session.events.SessionEvent;
import com.zendeno.core.session.events.StatusEvent;
import com.zendeno.core.session.listeners.EventHolder;
import com.zendeno.core.session.listeners.EventSink;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.core.util.collections.counters.Counter;
import com.zendeno.core.util.collections.counters.IntCounter;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.threads.ThreadSelection;
import com.zendeno.frontend.cpu.view.OverheadHotSpotsDialog;
import com.zendeno.frontend.cpu.view.action.CpuRecordingAction;
import com.zendeno.frontend.sections.cpu.callgraph.CallGraphView;
import com.zendeno.frontend.sections.cpu.calltree.CallTreeView;
import com.zendeno.frontend.view.calltree.HotSpotsView;
import com.zendeno.frontend.sections.cpu.complexity.ComplexityView;
import com.zendeno.frontend.sections.cpu.complexity.actions.XhrToggleAction;
import com.zendeno.frontend.sections.cpu.outliers.OutlierDetectionView;
import com.zendeno.frontend.hiddenelements.CallTracerView;
import com.zendeno.frontend.hiddenelements.actions.CallTracerToggleAction;
import com.zendeno.frontend.cpu.view.javascript.JavaScriptXhrView;
import com.zendeno.frontend.analysis.view.AsyncExecutionNode;
import com.zendeno.frontend.sections.shared.calltree.AbstractCallTreeView;
import com.zendeno.frontend.sections.shared.calltree.CallTreeDataSource;
import com.zendeno.frontend.sections.shared.calltree.CallTreeListener;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.tree.actions.ResetCallTreeRootAction;
import com.zendeno.frontend.sections.shared.calltree.columns.ColumnSet;
import com.zendeno.frontend.sections.shared.tree.ThreadTreeView;
import com.zendeno.model.Configuration;
import com.zendeno.model.SessionConfig;
import com.zendeno.model.filters.MethodFilter;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class CpuView extends BaseView implements EventSink, CallTreeListener {
	
	/**
	 * Title of the CPU views section
	 */
	public static final String sectionTitle = Messages.get("cpu.views.section.title");

	private static final String VIEW_ID = "zendeno.cpu";
	
	private static final Icon cpuIcon = Resources.getIcon("cpu_16.png");
	private static final Icon cpuLargeIcon = Resources.getIcon("cpu_32.png");
	
	// model and views
	private LazyHolder<CallTreeView> callTreeHolder;
	/**
	 * Each holder is built in createModels with a factory that passes this view to the subview
	 * constructor; the subview is reached through get, apply, applyIfCreated or applyOrDefault.
	 */
	private LazyHolder<HotSpotsView> hotSpotsHolder;
	private LazyHolder<CallGraphView> callGraphHolder;
	private LazyHolder<OutlierDetectionView> outlierHolder; 
	private LazyHolder<CallTracerView> callTracerHolder;
	private LazyHolder<ComplexityView> complexityHolder;	
	private LazyHolder<JavaScriptXhrView> xhrHolder;

	private CallTreeDataSource dataSource;
	
	// toolbars
	private CpuRecordingAction recordingPanel;
	private ResetCallTreeRootAction refreshTask;
	private CallTracerToggleAction tracerPanel;	
	private XhrToggleAction xhrPanel;
	
	// pending filters
	private final List<MethodFilter> pendingEntries = new ArrayList<MethodFilter>();
	/**
	 * Holds the ids that the latest collectFilters call with a non-empty counter could not resolve
	 * to call info; each such call replaces it with a fresh counter.
	 */
	private Counter pendingItems = new IntCounter();
	/**
	 * Created on the first showFilterDialog call that finds pending entries, then reused.
	 */
	private OverheadHotSpotsDialog filterDialog;
	/**
	 * Null until onDataLoaded builds the nodes; clearState unregisters the non-persistent ones and
	 * empties the list.
	 */
	private List<AsyncExecutionNode> listeners;
	
	
	/**
	 * Marker returned by the last SET_RECORD_CPU command; volatile so a write in setRecordingCpu
	 * is visible to getRecordingCall on any thread.
	 */
	private volatile Marker recordingCall;
	
	/**
	 * Static because it runs as an argument to the superclass constructor, before any instance
	 * state exists.
	 */
	private static ViewDataProvider<MainFrame> createProvider() {
		ViewAvailability dp = new ViewAvailability();
		dp.setHeapDumpFlag(true);
		dp.setMethodCallsFlag(true);
		return dp;
	}
	
	/**
	 * Construct the view for the given frame with a given 
	 * configuration.
	 * @param fFrame the <code>MainFrame</code> this view will be part of
	 * @param fMode the view configuration mode
	 */
	public CpuView(MainFrame fFrame, ViewMode fMode) {
		super(fFrame, createProvider(), fMode);
		setTitle(sectionTitle);	
		// Only StatusEvent is registered, and onEvent checks the type again before handling it.
		fFrame.getEventBus().register(StatusEvent.class, this);
	}
	
	@Override
	public Icon getIcon(boolean fExpanded) {
		return fExpanded ? cpuLargeIcon : cpuIcon;
	}

	@Override
	public String getId() {
		return VIEW_ID;
	}

	@Override
	public void setThreadSelection(ThreadSelection fSelection) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		callTreeHolder.apply((callTree) -> callTree.setSelection(fSelection));
		hotSpotsHolder.apply((hotSpots) -> hotSpots.setSelection(fSelection));
		// Refreshes without forcing and without hidden views, so only showing views reload.
		refreshViews(false, false);
	}

	@Override
	public void onFilterChanged() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// A filter change forces the reload, while onFilterReset below refreshes without forcing.
		refreshViews(true, false);
		resetColumns();
	}
	
	@Override
	public void onFilterReset() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		refreshViews(false, false);
		resetColumns();
	}
	
	public CallGraphView getCallGraphView() {
		return callGraphHolder.get();
	}
	
	public CallTracerView getCallTracerView() {
		return callTracerHolder.get();
	}

	public CallTreeView getCallTreeView() {
		return callTreeHolder.get();
	}

	public ComplexityView getComplexityView() {
		return complexityHolder.get();
	}

	public ProfileSource.Marker getComplexityData() {
		// Passes null as the fallback value when no complexity data can be taken from the view.
		return complexityHolder.applyOrDefault(null, ComplexityView::getData);
	}

	public void refreshCallGraph() {
		getCallGraphView().refresh();
	}

	public void refreshHotSpots() {
		hotSpotsHolder.get().refresh();
	}
	
	// getters for toolbar controls

	public CpuRecordingAction getRecordingPanel() {
		return recordingPanel;
	}
	
	public ResetCallTreeRootAction getOutlierPanel() {
		return refreshTask;
	}

	public CallTracerToggleAction getTracerPanel() {
		return tracerPanel;
	}

	public XhrToggleAction getXhrPanel() {
		return xhrPanel;
	}
	
	public CallTreeDataSource getDataSource() {
		return dataSource;
	}

	public void refreshCallTree(CallInfo fEntryMethod) {
		// A null entry method leaves any earlier pending call site in place and only refreshes.
		if (fEntryMethod != null) {
			callTreeHolder.get().setPendingCallSite(fEntryMethod);
		}
		callTreeHolder.get().refresh();
	}

	public void refreshCallGraphData(long fFilterTime, ViewFilter fFilter) {
		// The thread set comes from the data source's selection; getCallTreeData and
		// getCallTreeOptions both call callTreeHolder.get().
		refreshData(fFilterTime, dataSource.getSource(), getSessionInfo().getThreads(), dataSource.getNameFormat(), dataSource.getStateKind(), getCallTreeData(), getCallTreeOptions(), fFilter);
	}
	
	public void refreshData(
			long fFilterTime, 
			Object fSource, 
			Set<ThreadSnapshot> fSelection, 
			NameFormat fFormat, 
			ThreadStateKind fThreadState,
			List<MethodInfo> fSelectedMethods,
			ColumnSet fOptions,
			ViewFilter fFilter) {
		callGraphHolder.get().refreshData(fFilterTime, fSource, fSelection, fFormat, fThreadState, fSelectedMethods, fOptions, fFilter);
	}

	/**
	 * Stops all activity in this view and resets views to their
	 * default state.
	 */
	@Override
	public void notifyViewsHidden() {
		super.notifyViewsHidden();
		// Both toggle actions are released before clearState, which then resets the data source
		// and the recording action.
		tracerPanel.release();
		xhrPanel.release();
		clearState();
	}
	
	/**
	 * Shared by notifyViewsHidden and notifyViewsStarted: deactivates the data source, drops
	 * pending filters and updates the status bar count.
	 */
	private void clearState() {
		dataSource.reset();
		dataSource.setActive(false);
		recordingPanel.release();
		pendingEntries.clear();
		updatePendingCount();
		
		if (listeners != null) {
			ViewRegistry registry = getFrame().getViewManager().getRegistry();
			for (AsyncExecutionNode listener : listeners) {
				// Persistent nodes stay in the registry, but the list is emptied either way.
				if (!listener.isPersistent()) {
					registry.remove(listener);
				}
			}
			listeners.clear();
		}
	}
	
	@Override
	public void notifyViewsRefreshed() {
		super.notifyViewsRefreshed();
		MainFrame frame = getFrame();
		dataSource.setActive(true);

		// When offline, the three actions are disabled and the recording flag is not taken from
		// the session configuration.
		boolean offline = frame.getEventBus().isOffline();
		recordingPanel.setEnabled(!offline);
		tracerPanel.setEnabled(!offline);
		xhrPanel.setEnabled(!offline);
		if (!offline) {
			recordingPanel.setRecordingFlag(frame.getSessionConf().isRecordOnStart());
		}
		// Runs after setActive(true).
		dataSource.refresh();
	}
	
	@Override
	public void notifyViewsCleared() {
		super.notifyViewsCleared();
		tracerPanel.clear();
		xhrPanel.clear();
		recordingPanel.clear();
		dataSource.setActive(false);
	}
	
	@Override
	public void notifyViewsStarted() {
		super.notifyViewsStarted();
		clearState();
	}
	
	@Override
	public void notifyViewsStopped() {
		super.notifyViewsStopped();
		// Unlike notifyViewsRefreshed, the refresh here runs before the source is activated.
		dataSource.refresh();
		dataSource.setActive(true);
		
		// If the recording action was on, its flag is cleared, then a SET_RECORD_CPU command with
		// true is sent through setRecordingCpu.
		if (recordingPanel.isRecording()) {
			recordingPanel.setRecordingFlag(false);
			setRecordingCpu(true);
		}
	}
	
	public Marker getRecordingCall() {
		return recordingCall;
	}
	
	public void setRecordingCpu(boolean r) {
		// The command's marker replaces recordingCall; only enabling triggers a non-forced refresh
		// of the showing views.
		recordingCall = getFrame().getSource().execute(CommandType.SET_RECORD_CPU, new RecordCpuCommand(r));
		if (r) {
			refreshViews(false, false);
		}
	}

	@Override
	public void onDataUpdate(SessionState fCopyDiff) {
		complexityHolder.apply((complexity) -> complexity.onDataUpdate(fCopyDiff));
		callTracerHolder.apply((tracer) -> tracer.onDataUpdate(fCopyDiff));
		callTreeHolder.apply((callTree) -> callTree.onDataUpdate(fCopyDiff));
	}
	
	@Override
	public void onDataLoaded(SessionState fCopyDiff, ZendeNoSource fSource) {
		complexityHolder.applyIfCreated((complexity) -> complexity.onSessionLoaded(fCopyDiff));
		callTracerHolder.applyIfCreated((tracer) -> tracer.onSessionLoaded(fCopyDiff));
		// Replaces listeners with nodes built from the loaded state's async records.
		listeners = AsyncExecutionNode.createNodes(fCopyDiff.getAsyncRecords(), this);
	}
	
	public ThreadSelection getSessionInfo() {
		return dataSource.getSelection();
	}
	
	@Override
	public synchronized void onEvent(EventHolder fEvent) {
		SessionEvent evt = fEvent.getEvent();
		if (getFrame().getSessionConf().isReadOnly()) {
			return;
		}
		if (evt instanceof StatusEvent) {
			handleStatus((StatusEvent) evt);
		}
	}

	// applies the status update on the event dispatch thread
	private void handleStatus(StatusEvent fEvent) {
		EdtRunner.runLater(() -> {
			Counter items = fEvent.getCounter();
			if (getFrame().getSessionConf().isCpuSession()) {
				// Earlier unresolved ids are retried before the ids from this event, and only in
				// CPU sessions.
				collectFilters(pendingItems);
				collectFilters(items);
			}
			recordingPanel.onRecordingChanged(fEvent);
			// Each changed flag refreshes its own view, so one event can touch several views.
			if (fEvent.isCallTreeChanged()) {
				callTreeHolder.apply(AbstractCallTreeView::invalidateCallTree);
			}
			if (fEvent.isTracerChanged()) {
				getCallTracerView().refreshTracerData();
			}
			xhrPanel.onRecordingChanged(fEvent);
			if (fEvent.isComplexityChanged()) {
				getComplexityView().refreshComplexityData();
			}			
		});
	}
		
	// ids that cannot be resolved yet are kept for the next status update
	private void collectFilters(Counter fItems) {
		// An empty counter returns early and leaves pendingItems as it was.
		if (fItems.isEmpty()) {
			return; 
		}
		synchronized (pendingEntries) {
			IntCounter newPending = new IntCounter();
			// The session's current filters, used so that an id whose method is already filtered
			// adds nothing.
			List<?> filters = getFrame().getSessionConf().getFilterSettings().getFilters();
			fItems.forEach((id) -> {
				CallInfo e = ((MainFrame) getFrame()).getViewManager().findCallInfo(id);
				if (e != null) {
					MethodFilter f = new MethodFilter(e);
					// Duplicate checks rely on MethodFilter equality. Example: ids 7 and 9 arrive;
					// 7 resolves to a method not yet filtered and is added; 9 has no call info, so
					// it goes into newPending and becomes the new pendingItems.
					if (!pendingEntries.contains(f) && !filters.contains(f)) {
						pendingEntries.add(f);
					}
				} else {
					newPending.add(id);
				}
			});
			updatePendingCount();
			pendingItems = newPending;
		}
	}
	
	private void updatePendingCount() {
		// The size is read when the runnable runs on the dispatch thread, not when it is posted.
		EdtRunner.runLater(() -> {((MainFrame) getFrame()).getStatusBar().setPendingCount(pendingEntries.size());});
	}
	
	public boolean showFilterDialog(boolean fForce) {
		MainFrame frame = getFrame();
		SessionConfig session = frame.getSessionConf();
		// Only for CPU sessions; in test mode the dialog appears only when forced.
		if (session != null && session.isCpuSession() && (!FrontendApplication.isTestMode() || fForce)) {
			synchronized (pendingEntries) {
				if (pendingEntries.isEmpty()) {
					return false;
				}
				if (filterDialog == null) {
					filterDialog = new OverheadHotSpotsDialog(frame);
				}
				// The lock is released before setVisible, so the dialog is shown outside it.
				filterDialog.setHotSpots(pendingEntries);
			}
			filterDialog.setVisible(true);
			// A cancelled dialog keeps pendingEntries, so the same proposals can be shown again.
			if (filterDialog.wasCancelled()) {
				return false;
			}
			synchronized (pendingEntries) {
				// Once accepted, all pending entries are dropped, whether the user picked any or
				// not.
				pendingEntries.clear();
				updatePendingCount();
			}
			
			List<MethodFilter> filters = filterDialog.getIgnoredMethods();
			boolean autoTuneOff = filterDialog.isDisableAutoTuning();
			// With nothing ignored and auto tuning left on, nothing is saved and no refresh
			// happens.
			if (filters.isEmpty() && !autoTuneOff) {
				return false;
			}
			// The chosen filters are appended to the session, the configuration is saved, and the
			// frame refresh then applies them.
			session.getFilterSettings().getFilters().addAll(filters);
			if (autoTuneOff) {
				session.setAutoTuning(false);
			}
			Configuration.get().save();
			frame.refresh(frame.getSession(), true);
			return true;
		}
		return false;
	}
	
	public void refreshViews(boolean fForce, boolean fIncludeHidden) {
		// Nothing refreshes while the event bus is not attached.
		if (!getFrame().getEventBus().isAttached()) {
			return;
		}
		LinkedList tasks = new LinkedList<>();
		// The tasks are collected per holder and run together by runAll.
		schedule(callTreeHolder, tasks, () -> {refreshCallTreeView(fForce, fIncludeHidden);});
		schedule(hotSpotsHolder, tasks, () -> {refreshHotSpotsView(fForce, fIncludeHidden);});
		runAll(tasks);
	}
	
	protected void refreshHotSpotsView(boolean fForce, boolean fIncludeHidden) {
		// Hot spots are skipped while the call tree is refreshing; this check calls
		// callTreeHolder.get().
		if (!callTreeHolder.get().isRefreshing() && (fIncludeHidden || hotSpotsHolder.get().isShowing())) {
			hotSpotsHolder.get().recalculate(fForce);
		}
	}

	protected void refreshCallTreeView(boolean fForce, boolean fIncludeHidden) {
		if (!callTreeHolder.get().isRefreshing() && (fIncludeHidden || callTreeHolder.get().isShowing())) {
			// Reloads only when no refresh is running and the tree is showing, or when hidden
			// views are included.
			callTreeHolder.get().reload(fForce, false);
		}
	}
	
	public void resetColumns() {
		// Despite its name, resetColumns clears the selection in both thread tree views.
		callTreeHolder.apply(ThreadTreeView::clearSelection);
		hotSpotsHolder.apply(ThreadTreeView::clearSelection);
	}
	
	// actions
	/**
	 * Creates the actions for the cpu view toolbar buttons. 
	 */
	@Override
	protected void createActions() {
		super.createActions();
		recordingPanel = new CpuRecordingAction(getFrame());
		// Resetting the call tree root triggers a non-forced refresh of the showing views.
		refreshTask = new ResetCallTreeRootAction() {
			@Override
			protected void onReset() {
				CpuView.this.refreshViews(false, false);
			}
		};
		tracerPanel = new CallTracerToggleAction(this);
		xhrPanel = new XhrToggleAction(this);
	}
	
	@Override
	protected void createModels() {
		super.createModels();
		// The data source watches RUNNING threads and stays inactive until notifyViewsRefreshed,
		// notifyViewsStopped or notifyViewsShown switches it on.
		dataSource = new CallTreeDataSource(getFrame(), ThreadStateKind.RUNNING, true);
		dataSource.setListener(this);
		dataSource.setActive(false);
		callTreeHolder = new LazyHolder<CallTreeView>((b) -> new CallTreeView(this, b));
		hotSpotsHolder = new LazyHolder<HotSpotsView>((b) -> new HotSpotsView(this, b));
		callGraphHolder = new LazyHolder<CallGraphView>((b) -> new CallGraphView(this, b));
		outlierHolder = new LazyHolder<OutlierDetectionView>((b) -> new OutlierDetectionView(this, b));
		complexityHolder = new LazyHolder<ComplexityView>((b) -> new ComplexityView(this, b));
		callTracerHolder = new LazyHolder<CallTracerView>((b) -> new CallTracerView(this, b));
		xhrHolder = new LazyHolder<JavaScriptXhrView>((b) -> new JavaScriptXhrView(this, b));
	}
	
	@Override
	protected void createViewItems() {
		super.createViewItems();
		addView(new TopLevelView(TopLevelViewType.CALL_TREE, callTreeHolder));
		addView(new TopLevelView(TopLevelViewType.HOT_SPOTS, hotSpotsHolder));
		addView(new TopLevelView(TopLevelViewType.CALL_GRAPH, callGraphHolder));
		// For JFR data only the call tree, hot spots and call graph views are added; the other
		// four holders are never added here.
		if (!isJfr()) {
			addView(new TopLevelView(TopLevelViewType.OUTLIER_DETECTION, outlierHolder));
			addView(new TopLevelView(TopLevelViewType.COMPLEXITY_ANALYSIS, complexityHolder));
			addView(new TopLevelView(TopLevelViewType.CALL_TRACER, callTracerHolder));
			addView(new TopLevelView(TopLevelViewType.JAVASCRIPT_XHR, xhrHolder));
		}
	}

	/**
	 * Sets listeners back up when views are shown.
	 */
	@Override
	public void notifyViewsShown() {
		super.notifyViewsShown();
		// Re-activates the data source with this view.
		dataSource.activate(this);
	}
	
	@Override
	public void expanded() {
		super.expanded();
		ViewRegistry registry = getFrame().getViewManager().getRegistry();
		// Removes whatever entry the registry holds for CallTreeView each time the section
		// expands.
		registry.remove(registry.get(CallTreeView.class));
	}
	
	public List<MethodInfo> getCallTreeData() {
		return callTreeHolder.get().getSelectedMethods();
	}
	
	public ColumnSet getCallTreeOptions() {
		return callTreeHolder.get().getOptions().getColumns();
	}
	
	public ProfileModel getCallTreeModel() {
		return callTreeHolder.get();
	}
	
	public void refreshXhrView() {
		xhrHolder.apply(JavaScriptXhrView::refreshXhrData);
	}	
}
