/*
 * CPU view that builds the call tree, hot spot, load, sampler and thread panels as tabs and
 * listens for RefreshResult messages from the session. Each refresh passes thread times and load
 * values to the CpuMonitor shown in the status bar. While a filter is active, it also gathers
 * method signatures for the reported thread ids into ignoredMethods, whose size is shown as the
 * status-bar thread count. showThreadDialog lets the user move these signatures into the filter's
 * excluded methods and then refreshes the current view. Thread selection and aggregation changes
 * from ThreadSelector re-drive the trees through refreshCharts.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.threads.ThreadState;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions.CpuViewAction;
import com.zendeno.frontend.framework.tabs.TableRowSource;
import com.zendeno.frontend.framework.tabs.trees.ExpansionState;
import com.zendeno.frontend.views.common.selection.SelectionListener;
import com.zendeno.frontend.calltree.ThreadSelector;
import com.zendeno.frontend.threads.panels.OverheadHotSpotsDialog;
import com.zendeno.frontend.invocationtree.CallTreeView;
import com.zendeno.frontend.invocationtree.HotSpotsView;
import com.zendeno.frontend.views.cpu.load.CpuLoadPanel;
import com.zendeno.frontend.views.cpu.monitor.CpuMonitor;
import com.zendeno.frontend.views.cpu.sampling.CpuSampler;
import com.zendeno.frontend.invocationtree.tracer.CpuThreadPanel;
import com.zendeno.model.FilterSettings;
import com.zendeno.interception.hook.MethodSignature;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

public class CpuView extends AbstractView implements MessageListener, SelectionListener {

	private static final String VIEW_ID = "zendeno.views.cpu";

	/**
	 * Builds a fresh ViewOptions that allows closing, in place of the shared DEFAULT_OPTIONS the
	 * other views pass; it goes where the constructor expects a TableRowSource.
	 */
	private static TableRowSource<MainWindow> createOptions() {
		ViewOptions options = new ViewOptions();
		options.setAllowClose(true);
		return options;
	}

	private CallTreeView callTreeView;
	private HotSpotsView hotSpotsView;
	private CpuLoadPanel cpuLoadPanel;
	private CpuSampler cpuSampler;
	private CpuThreadPanel cpuThreadPanel;
	private ThreadSelector threadSelector;

	private CpuMonitor cpuMonitor;

	/**
	 * Holds signatures gathered from refresh results that the filter does not already exclude.
	 * Writers lock on the list itself, and its size is what the status bar shows as the thread
	 * count.
	 */
	private final List<MethodSignature> ignoredMethods = new ArrayList<MethodSignature>();
	private OverheadHotSpotsDialog overheadDialog;

	/**
	 * Registers only for RefreshResult, so onEvent sees no other result types from this
	 * registration.
	 */
	public CpuView(MainWindow window, CpuViewAction owner) {
		super(window, owner, createOptions());
		initLayout();
		window.getSession().registerHandler(RefreshResult.class, this);
	}

	@Override
	public String getViewId() {
		return VIEW_ID;
	}

	/**
	 * Applies the chosen thread state to both tree views, then refreshes without a clean rebuild
	 * and only the trees whose tabs are showing (force is false).
	 */
	@Override
	public void onThreadSelected(ExpansionState threadId) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		callTreeView.applyRefreshState(threadId);
		hotSpotsView.applyRefreshState(threadId);

		refreshCharts(false, false);
	}

	/**
	 * Requests a clean rebuild (clean true), then clears both tree views right after issuing the
	 * request.
	 */
	@Override
	public void onAggregationChanged() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		refreshCharts(true, false);
		clearCharts();
	}

	@Override
	public void onStatusChanged() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		refreshCharts(false, false);
		clearCharts();
	}

	public void resetLoadChart() {
		cpuLoadPanel.reset();
	}

	public void resetCpuChart() {
		callTreeView.reset();
	}

	public void resetUsageChart() {
		hotSpotsView.reset();
	}

	public CpuMonitor getCpuMonitor() {
		return cpuMonitor;
	}

	public ThreadSelector getCpuModel() {
		return threadSelector;
	}

	public void selectThread(Long selection) {
		cpuLoadPanel.selectThread(selection);
	}

	/**
	 * super first resets every page, then resetState drops the selection, the monitor data and the
	 * gathered signatures.
	 */
	@Override
	public void onHide() {
		super.onHide();
		resetState();
	}

	/**
	 * Shared by onHide and onReset. The closing updateThreadCount pushes the now-empty count to
	 * the status bar.
	 */
	private void resetState() {
		threadSelector.reset();
		threadSelector.setPanelsEnabled(false);
		cpuMonitor.clear();

		ignoredMethods.clear();
		updateThreadCount();
	}

	/**
	 * The monitor is enabled only when no snapshot is loading, and it records only if the settings
	 * allow CPU recording.
	 */
	@Override
	public void onShow() {
		super.onShow();

		MainWindow window = getWindow();
		threadSelector.setPanelsEnabled(true);
		cpuMonitor.setEnabled(!window.getSession().isLoadingSnapshot());
		cpuMonitor.setRecording(window.getSettings().isCpuRecordingAllowed());
	}

	@Override
	public void onDisable() {
		super.onDisable();
		cpuMonitor.setEnabled(false);
		cpuMonitor.setRecording(false);
		threadSelector.setPanelsEnabled(false);
	}

	@Override
	public void onReset() {
		super.onReset();
		resetState();
	}

	/**
	 * Switches session CPU recording back on after the page refresh, but only if the monitor was
	 * still recording.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();

		threadSelector.setPanelsEnabled(true);
		if(cpuMonitor.isRecording())
			getWindow().getSession().setCpuRecording(true);
	}

	@Override
	public void onSample(AnalysisSettings snapshotSettings) {
		cpuThreadPanel.update(snapshotSettings);
	}

	@Override
	public void onSampleSaved(AnalysisSettings snapshotSettings) {
		cpuThreadPanel.updateSaved(snapshotSettings);
	}

	public ExpansionState getSelectedRange() {
		return threadSelector.getSelection();
	}

	/**
	 * Synchronized on the view, so refresh results are handled one at a time. In read-only mode
	 * the result is fetched but ignored.
	 */
	@Override
	public synchronized void onEvent(Message event) {
		CommResult result = event.getResult();
		if (getWindow().getSettings().isReadOnly())
			return;

		if (result instanceof RefreshResult)
			refreshCpuData((RefreshResult) result);
	}

	/**
	 * Gathers signatures only when the refresh names at least one thread id and the filter is
	 * active. Ids with no ClassInfo in the model are skipped, and a signature is added only if it
	 * is neither already gathered nor already excluded. For example, if id 4's signature is in the
	 * excluded list, nothing is added for it. The monitor update and the optional summary reset
	 * run on every refresh.
	 */
	private void refreshCpuData(RefreshResult refresh) {
		FilterSettings filterSettings = getWindow().getSettings();
		if (refresh.getThreadIds().size() > 0 && filterSettings.isFilterActive()) {
			synchronized(ignoredMethods) {
				List<MethodSignature> filteredMethods = filterSettings.getFilterSet().getExcludedMethods();
				for (Long id : refresh.getThreadIds()) {
					ClassInfo classInfo = getWindow().getModel().getClassInfo(id);
					if (classInfo == null)
						continue;

					MethodSignature signature = new MethodSignature(classInfo);
					if (!ignoredMethods.contains(signature) && !filteredMethods.contains(signature))
						ignoredMethods.add(signature);
				}

				updateThreadCount();
			}
		}

		cpuMonitor.update(refresh.getThreadTimes(), refresh.getLoadValues());

		if (refresh.isResetNeeded())
			callTreeView.resetSummary();
	}

	/**
	 * Defers the status-bar write to the event thread. The list size is read when the runnable
	 * runs, not when it is posted.
	 */
	private void updateThreadCount() {
		GuiHelper.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				getWindow().getStatusBar().setThreadCount(ignoredMethods.size());
			}
		});
	}

	/**
	 * Returns without showing anything when there are no settings, the filter is off, the app is
	 * in test mode or no signatures were gathered. The dialog is created once and reused, and it
	 * receives the current list while the lock is held.
	 */
	public void showThreadDialog() {
		MainWindow window = getWindow();
		FilterSettings filterSettings = window.getSettings();
		if (filterSettings == null || !filterSettings.isFilterActive() || FrontendApplication.isTestMode())
			return;

		synchronized (ignoredMethods) {
			if (ignoredMethods.size() == 0)
				return;

			if (overheadDialog == null)
				overheadDialog = new OverheadHotSpotsDialog(window);
			overheadDialog.setIgnoredMethods(ignoredMethods);
		}

		// The dialog is shown outside the lock. On any outcome other than cancel, the gathered
		// list is emptied before the user's selection is read.
		overheadDialog.setVisible(true);
		if (overheadDialog.isCancelled())
			return;

		synchronized (ignoredMethods) {
			ignoredMethods.clear();
			updateThreadCount();
		}

		List<MethodSignature> selectedSignatures = overheadDialog.getIgnoredMethods();
		boolean disableAutoTuning = overheadDialog.isAutoTuningDisabled();

		// Nothing more to do when the user selected no signatures and kept auto-tuning.
		if (selectedSignatures.size() == 0 && !disableAutoTuning)
			return;

		// Appends the selection directly to the filter's excluded list. Disabling auto-tuning also
		// blanks the filter pattern, and the current view is then refreshed.
		List<MethodSignature> filteredMethods = filterSettings.getFilterSet().getExcludedMethods();
		filteredMethods.addAll(selectedSignatures);

		if (disableAutoTuning) {
			filterSettings.setAutoTuning(false);
			filterSettings.setFilterPattern("");
		}

		window.refreshCurrentView(window.getCurrentView(), true);
	}

	/**
	 * Returns at once when the session is not connected. Each tree refreshes only if the call tree
	 * has no pending path keys and either force is set or that tree's tab is showing; both checks
	 * test callTreeView's keys. clean goes to refreshTree and to setSamplingActive.
	 */
	public void refreshCharts(boolean clean, boolean force) {
		SessionController session = getWindow().getSession();
		if(!session.isConnected())
			return;

		if (!callTreeView.hasPendingPathKeys() && (force || callTreeView.isShowing()))
			callTreeView.refreshTree(clean, false);

		if (!callTreeView.hasPendingPathKeys() && (force || hotSpotsView.isShowing()))
			hotSpotsView.setSamplingActive(clean);
	}

	public void clearCharts() {
		callTreeView.clear();
		hotSpotsView.clear();
	}

	/**
	 * Also creates the CpuMonitor and places it in the status bar.
	 */
	@Override
	protected void createPanels() {
		super.createPanels();
		cpuMonitor = new CpuMonitor(this);
		getWindow().getStatusBar().addCpuMonitor(cpuMonitor);
	}

	/**
	 * The selector starts with its panels disabled; onShow and onRefresh enable them. The tree,
	 * load and thread panels become session trigger listeners, but cpuSampler does not.
	 */
	@Override
	protected void createModels() {
		super.createModels();

		threadSelector = new ThreadSelector(getWindow(), ThreadState.RUNNING);
		threadSelector.addListener(this);
		threadSelector.setPanelsEnabled(false);

		callTreeView = new CallTreeView(this);
		hotSpotsView = new HotSpotsView(this);
		cpuLoadPanel = new CpuLoadPanel(this);
		cpuSampler = new CpuSampler(this);
		cpuThreadPanel = new CpuThreadPanel(this);

		SessionController session = getWindow().getSession();
		session.addTriggerListener(callTreeView);
		session.addTriggerListener(hotSpotsView);
		session.addTriggerListener(cpuLoadPanel);
		session.addTriggerListener(cpuThreadPanel);
	}

	@Override
	protected void registerTabs() {
		super.registerTabs();

		addTab(callTreeView.getName(), callTreeView);
		addTab(hotSpotsView.getName(), hotSpotsView);
		addTab(cpuLoadPanel.getName(), cpuLoadPanel);
		addTab(cpuSampler.getName(), cpuSampler);
		addTab(cpuThreadPanel.getName(), cpuThreadPanel);
	}
}
