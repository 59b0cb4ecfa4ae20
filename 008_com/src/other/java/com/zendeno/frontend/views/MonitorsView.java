/*
 * Monitor view with overview, thread, heap, monitor list and monitor table tabs, plus a
 * MonitorPanel and two FreezeAction controls that are not tabs. Each RefreshResult from the
 * session passes its values and totals to the MonitorPanel. Show, disable and refresh switch the
 * panel and the two chart actions on or off according to snapshot loading and recording state.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions.MonitorViewAction;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.frontend.views.monitors.MonitorTable;
import com.zendeno.frontend.monitor.HeapPanel;
import com.zendeno.frontend.monitor.OverviewPanel;
import com.zendeno.frontend.views.monitors.recording.MonitorPanel;
import com.zendeno.frontend.views.monitors.threads.MonitorList;
import com.zendeno.frontend.views.monitors.threads.ThreadMonitor;

public class MonitorsView extends AbstractView implements MessageListener {

	private static final String VIEW_ID = "zendeno.views.monitors";

	private OverviewPanel overviewPanel;
	private HeapPanel chartPanel;
	private ThreadMonitor threadMonitor;
	private MonitorList monitorList;
	private MonitorTable monitorTable;

	private MonitorPanel monitorPanel;

	/**
	 * Created in createPanels and replaceable through the setters. onShow and onDisable act on
	 * whichever instances are set at that time.
	 */
	private FreezeAction leftChart;
	private FreezeAction rightChart;

	public MonitorsView(MainWindow window, MonitorViewAction owner) {
		super(window, owner, DEFAULT_OPTIONS);
		initLayout();
		window.getSession().registerHandler(RefreshResult.class, this);
	}

	public HeapPanel getChartPanel() {
		return chartPanel;
	}

	public MonitorList getMonitorList() {
		return monitorList;
	}

	public FreezeAction getLeftChart() {
		return leftChart;
	}

	public void setLeftChart(FreezeAction leftChart) {
		this.leftChart = leftChart;
	}

	public FreezeAction getRightChart() {
		return rightChart;
	}

	public void setRightChart(FreezeAction rightChart) {
		this.rightChart = rightChart;
	}

	@Override
	public String getViewId() {
		return VIEW_ID;
	}

	public MonitorPanel getMonitorPanel() {
		return monitorPanel;
	}

	/**
	 * Synchronized; any result other than RefreshResult is ignored.
	 */
	@Override
	public synchronized void onEvent(Message event) {
		CommResult result = event.getResult();
		if (result instanceof RefreshResult)
			refreshValues((RefreshResult) result);
	}

	private void refreshValues(RefreshResult refresh) {
		monitorPanel.update(refresh.getValues(), refresh.getTotals());
	}

	@Override
	public void onHide() {
		super.onHide();
		monitorPanel.clear();
	}

	/**
	 * The panel and both chart actions are enabled only when no snapshot is loading, and each
	 * chart action then reapplies its freeze appearance.
	 */
	@Override
	public void onShow() {
		super.onShow();

		boolean loading = getWindow().getSession().isLoadingSnapshot();
		monitorPanel.setEnabled(!loading);
		leftChart.setEnabled(!loading);
		leftChart.applyFreezeAppearance();
		rightChart.setEnabled(!loading);
		rightChart.applyFreezeAppearance();
	}

	/**
	 * Besides disabling everything, stops the panel's recording. onRefresh reads that flag when
	 * deciding whether to restart session monitor recording.
	 */
	@Override
	public void onDisable() {
		super.onDisable();
		leftChart.setEnabled(false);
		rightChart.setEnabled(false);
		monitorPanel.setEnabled(false);
		monitorPanel.setRecording(false);
	}

	/**
	 * Restarts session monitor recording only if the panel is still recording.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();

		if(monitorPanel.isRecording())
			getWindow().getSession().setMonitorRecording(true);
	}

	@Override
	protected void createPanels() {
		super.createPanels();

		monitorPanel = new MonitorPanel(this);
		leftChart = new FreezeAction(this);
		rightChart = new FreezeAction(this);
	}

	/**
	 * monitorTable becomes a tab but, unlike the other four models, is not registered as a session
	 * trigger listener.
	 */
	@Override
	protected void createModels() {
		super.createModels();

		overviewPanel = new OverviewPanel(this);
		chartPanel = new HeapPanel(this);
		threadMonitor = new ThreadMonitor(this);
		monitorList = new MonitorList(this);
		monitorTable = new MonitorTable(this);

		SessionController session = getWindow().getSession();
		session.addTriggerListener(overviewPanel);
		session.addTriggerListener(chartPanel);
		session.addTriggerListener(threadMonitor);
		session.addTriggerListener(monitorList);
	}

	@Override
	protected void registerTabs() {
		super.registerTabs();

		addTab(overviewPanel.getName(), overviewPanel);
		addTab(threadMonitor.getName(), threadMonitor);
		addTab(chartPanel.getName(), chartPanel);
		addTab(monitorList.getName(), monitorList);
		addTab(monitorTable.getName(), monitorTable);
	}
}
