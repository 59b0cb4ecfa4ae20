/*
 * Memory view that shows heap, object and class data as tabs and handles three session results.
 * Recorded heap usage replaces the new and freed id sets and refreshes the object chart. Total
 * heap usage replaces the selected id set and refreshes the memory chart. Each RefreshResult feeds
 * heap values and limits into the HeapChart placed in the status bar. Panels read the id sets
 * through the getters. On show, the memory chart tab is removed for a JVMPI agent and restored
 * otherwise, with chartsEnabled tracking which state it is in.
 */
package com.zendeno.frontend.views;

import com.common.util.text.MemoryUtil;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.TotalHeapUsageResponse;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions.MemoryViewAction;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.views.memory.MemoryChart;
import com.zendeno.frontend.views.memory.ObjectChart;
import com.zendeno.frontend.views.memory.heap.HeapChart;
import com.zendeno.frontend.views.memory.monitor.MemoryMonitor;
import com.zendeno.frontend.views.memory.panels.ClassPanel;
import com.zendeno.frontend.views.memory.panels.HeapPanelView;
import com.zendeno.frontend.views.memory.panels.ObjectPanel;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class MemoryView extends AbstractView implements MessageListener {

	private static final String VIEW_ID = "zendeno.views.memory";

	private MemoryChart memoryChart;
	private ObjectChart objectChart;
	private ObjectPanel objectPanel;
	private ClassPanel classPanel;
	private MemoryMonitor memoryMonitor;

	/**
	 * Each set is reassigned to the set carried by an incoming result. onHide also empties newIds
	 * and freedIds in place.
	 */
	private Set<ClassHeapStats> selectedIds = new HashSet<ClassHeapStats>();
	private Set<ClassHeapStats> newIds = new HashSet<ClassHeapStats>();
	private Set<ClassHeapStats> freedIds = new HashSet<ClassHeapStats>();

	private HeapChart heapChart;
	private HeapWalkerView heapWalkerView;
	private HeapPanelView heapPanelView;

	/**
	 * True while the memory chart tab is present. onShow flips it so the tab is removed or
	 * restored only once per change of agent interface.
	 */
	private boolean chartsEnabled = true;

	public MemoryView(MainWindow window, MemoryViewAction owner, HeapWalkerView heapWalkerView) {
		super(window, owner, DEFAULT_OPTIONS);
		this.heapWalkerView = heapWalkerView;
		initLayout();

		SessionController session = window.getSession();
		session.registerHandler(RecordedHeapUsageData.class, this);
		session.registerHandler(TotalHeapUsageResponse.class, this);
		session.registerHandler(RefreshResult.class, this);
	}

	@Override
	public String getViewId() {
		return VIEW_ID;
	}

	/**
	 * Created lazily on first request, which is why onHide checks it for null before resetting it.
	 */
	public HeapPanelView getHeapPanelView() {
		if (heapPanelView == null)
			heapPanelView = new HeapPanelView(getWindow());
		return heapPanelView;
	}

	public HeapChart getHeapChart() {
		return heapChart;
	}

	public HeapWalkerView getHeapWalkerView() {
		return heapWalkerView;
	}

	public ObjectPanel getObjectPanel() {
		return objectPanel;
	}

	public ClassPanel getClassPanel() {
		return classPanel;
	}

	public MemoryMonitor getMemoryMonitor() {
		return memoryMonitor;
	}

	@Override
	public void onSample(AnalysisSettings snapshotSettings) {
		memoryMonitor.onSample(snapshotSettings);
	}

	@Override
	public void onSampleSaved(AnalysisSettings snapshotSettings) {
		memoryMonitor.onSampleSaved(snapshotSettings);
	}

	/**
	 * After the page reset, empties the new and freed sets but keeps selectedIds, and clears the
	 * heap chart.
	 */
	@Override
	public void onHide() {
		super.onHide();

		newIds.clear();
		freedIds.clear();

		heapChart.clear();

		if(heapPanelView != null)
			heapPanelView.reset();
	}

	/**
	 * The heap chart is enabled unless a snapshot is loading, and records only if the settings
	 * allow memory recording. With a JVMPI agent, tab 0 is removed the first time; if the memory
	 * chart was showing, the object chart is selected in its place. Any other agent restores the
	 * memory chart once.
	 */
	@Override
	public void onShow() {
		super.onShow();

		MainWindow window = getWindow();
		heapChart.setEnabled(!window.getSession().isLoadingSnapshot());
		heapChart.setRecording(window.getSettings().isMemoryAllowed());

		if (window.getSession().getJvmtiVersion() == AgentInterface.JVMPI) {
			if (chartsEnabled) {
				boolean lastActive = memoryChart.isShowing();
				removeTab(0);
				chartsEnabled = false;

				if (lastActive)
					objectChart.select();
			}
		} else {
			if (!chartsEnabled) {
				chartsEnabled = true;
				restoreTab(memoryChart);
			}
		}
	}

	@Override
	public void onDisable() {
		super.onDisable();
		heapChart.setEnabled(false);
		heapChart.setRecording(false);
	}

	/**
	 * Switches session allocation recording back on only if the heap chart was recording.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();

		if(heapChart.isRecording())
			getWindow().getSession().setAllocRecording(true);
	}

	public Set<ClassHeapStats> getSelectedIds() {
		return selectedIds;
	}

	public Set<ClassHeapStats> getNewIds() {
		return newIds;
	}

	public Set<ClassHeapStats> getFreedIds() {
		return freedIds;
	}

	/**
	 * Both panels re-read their data on the Swing event thread via invokeLater, so callers on
	 * other threads can use this.
	 */
	public void refreshPanels() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				objectPanel.refreshData();
				classPanel.refreshData();
			}
		});
	}

	/**
	 * Synchronized, so results replace the id sets one at a time. Any other result type is
	 * ignored.
	 */
	@Override
	public synchronized void onEvent(Message event) {
		CommResult result = event.getResult();
		if (result instanceof RecordedHeapUsageData)
			refreshObjects((RecordedHeapUsageData) result);
		else if (result instanceof TotalHeapUsageResponse)
			refreshClasses((TotalHeapUsageResponse) result);
		else if (result instanceof RefreshResult)
			refreshHeap((RefreshResult) result);
	}

	/**
	 * When both incoming sets are empty, the previous new and freed ids are kept, but the object
	 * chart is still refreshed.
	 */
	private void refreshObjects(RecordedHeapUsageData data) {
		if (data.getRefs().size() > 0 || data.getHeapRefs().size() > 0) {
			newIds = data.getRefs();
			freedIds = data.getHeapRefs();
		}

		objectChart.refreshData();
	}

	private void refreshClasses(TotalHeapUsageResponse data) {
		selectedIds = data.getRefs();
		memoryChart.refreshData();
	}

	private void refreshHeap(RefreshResult refresh) {
		heapChart.update(refresh.getHeapValues(), refresh.getHeapLimits());
	}

	@Override
	protected void createPanels() {
		super.createPanels();
		heapChart = new HeapChart(this);
		getWindow().getStatusBar().addHeapChart(heapChart);
	}

	/**
	 * All five models become session trigger listeners.
	 */
	@Override
	protected void createModels() {
		super.createModels();

		objectPanel = new ObjectPanel(this);
		classPanel = new ClassPanel(this);
		objectChart = new ObjectChart(this);
		memoryChart = new MemoryChart(this);
		memoryMonitor = new MemoryMonitor(this);

		SessionController session = getWindow().getSession();
		session.addTriggerListener(objectChart);
		session.addTriggerListener(memoryChart);
		session.addTriggerListener(memoryMonitor);
		session.addTriggerListener(objectPanel);
		session.addTriggerListener(classPanel);
	}

	/**
	 * memoryChart is added first. Only the monitor's tab title is passed through MemoryUtil.toKey.
	 */
	@Override
	protected void registerTabs() {
		super.registerTabs();

		addTab(memoryChart.getName(), memoryChart);
		addTab(objectChart.getName(), objectChart);
		addTab(objectPanel.getName(), objectPanel);
		addTab(classPanel.getName(), classPanel);
		addTab(MemoryUtil.toKey(memoryMonitor.getName()), memoryMonitor);
	}

	public void resetPanels() {
		objectPanel.reset();
		classPanel.reset();
	}

	/**
	 * Refreshes only the panels whose tabs are currently showing.
	 */
	public void refreshShowingPanels() {
		if(objectPanel.isShowing())
			objectPanel.refresh();

		if(classPanel.isShowing())
			classPanel.refresh();
	}
}
