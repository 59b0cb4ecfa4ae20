/*
 * Telemetry view that keeps one chart per SnapshotSession kind, in insertion order, and registers
 * each chart as a session trigger listener and as a tab. Each TelemetryResponse runs every refresh
 * task on the Swing thread. Sampling a snapshot copies each chart's series into the settings'
 * metric array by kind ordinal. A saved snapshot either copies stored metrics back into the charts
 * or reinitialises live metrics. A BookmarkPanel is appended to the tab list that getTabs returns.
 */
package com.zendeno.frontend.views;

import com.common.util.text.MemoryUtil;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.model.MessageType;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.Series;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.core.statistics2.SnapshotSession;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions.TelemetryViewAction;
import com.zendeno.frontend.framework.tabs.BaseView;
import com.zendeno.frontend.framework.tabs.RefreshTask;
import com.zendeno.frontend.framework.tabs.charts.ChartBinding;
import com.zendeno.frontend.views.common.bookmarks.BookmarkPanel;
import com.zendeno.frontend.views.telemetry.GcActivityChart;
import com.zendeno.frontend.views.telemetry.StatisticsChart;
import com.zendeno.frontend.views.telemetry.TelemetryChart;
import com.zendeno.frontend.views.telemetry.ThroughputChart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class TelemetryView extends AbstractView implements MessageListener {

	private static final String VIEW_ID = "zendeno.views.telemetry";

	/**
	 * Keyed by each chart source's kind. A later chart of the same kind would replace the earlier
	 * one while keeping its insertion position.
	 */
	private Map<SnapshotSession,ChartBinding<MainWindow,?>> chartsByType = new LinkedHashMap<SnapshotSession, ChartBinding<MainWindow, ?>>(SnapshotSession.values().length);
	private List<RefreshTask> refreshTasks = new ArrayList<RefreshTask>();

	private BookmarkPanel telemetryTable;

	public TelemetryView(MainWindow window, TelemetryViewAction owner) {
		super(window, owner, DEFAULT_OPTIONS);
		initLayout();
		getWindow().getSession().registerHandler(TelemetryResponse.class, this);
	}

	@Override
	public String getViewId() {
		return VIEW_ID;
	}

	/**
	 * The message content is not inspected. Every task runs on the event thread, which is also
	 * where the task list is read.
	 */
	@Override
	public void onEvent(Message message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (RefreshTask task : refreshTasks) {
					task.refresh();
				}
			}
		});
	}

	/**
	 * Writes each chart's series into the slot for its kind's ordinal; for example, a chart whose
	 * kind has ordinal 3 fills metrics[3]. Slots with no chart keep whatever the settings already
	 * held.
	 */
	@Override
	public void onSample(AnalysisSettings snapshotSettings) {
		Metric[] metrics = snapshotSettings.getMetrics();

		for (ChartBinding chart : chartsByType.values()) {
			Metric metric = chart.getSeries();

			metrics[metric.getKind().ordinal()] = metric;
		}
	}

	/**
	 * Slot i is paired with the SnapshotSession constant at index i, matching onSample, and slots
	 * whose kind has no chart are skipped. For live settings, only series that are Metric
	 * instances are reinitialised. Otherwise the stored metric is copied into the chart's series
	 * and the chart is updated.
	 */
	@Override
	public void onSampleSaved(AnalysisSettings snapshotSettings) {
		Metric[] metrics = snapshotSettings.getMetrics();

		for (int i = 0; i < metrics.length; i++) {
			Metric metric = metrics[i];
			ChartBinding chart = chartsByType.get(SnapshotSession.values()[i]);
			if (chart != null) {
				Series chartMetric = chart.getSeries();

				if (snapshotSettings.isLive()) {
					if (chartMetric instanceof Metric)
						((Metric) chartMetric).initialize();
				} else {
					chartMetric.copyFrom(metric);
					chart.update();
				}
			}
		}
	}

	/**
	 * Adds the bookmark table after the chart tabs from super; registerTabs adds only the charts.
	 */
	@Override
	public List<BaseView<MainWindow>> getTabs(boolean fromCache) {
		List<BaseView<MainWindow>> tabs = super.getTabs(fromCache);
		tabs.add(telemetryTable);
		return tabs;
	}

	/**
	 * The object statistics and recorded throughput charts get an options object that allows
	 * removal. The class statistics, thread statistics and CPU load charts use DEFAULT_OPTIONS.
	 * Only the GC activity and CPU load charts get refresh tasks.
	 */
	@Override
	protected void createModels() {
		super.createModels();

		ViewOptions options = new ViewOptions();
		options.setAllowRemove(true);

		SessionController session = getWindow().getSession();
		addChart(new TelemetryChart(this));
		addChart(new StatisticsChart(this, SnapshotSession.OBJECT_STATISTICS.create(session), options));
		addChart(new ThroughputChart(this, SnapshotSession.RECORDED_THROUGHPUT.create(session), options));
		addChartWithTask(new GcActivityChart(this), new ShowMessageAction(MessageType.GC_ACTIVITY));
		addChart(new StatisticsChart(this, SnapshotSession.CLASS_STATISTICS.create(session), DEFAULT_OPTIONS));
		addChart(new StatisticsChart(this, SnapshotSession.THREAD_STATISTICS.create(session), DEFAULT_OPTIONS));
		addChartWithTask(new ThroughputChart(this, SnapshotSession.CPU_LOAD.create(session), DEFAULT_OPTIONS), new ShowMessageAction(MessageType.CPU_USAGE));

		telemetryTable = new BookmarkPanel(this);
	}

	private void addChart(ChartBinding<MainWindow, ?> chart) {
		addChartWithTask(chart, null);
	}

	/**
	 * The task index is the map size minus one right after insertion. For example, the GC activity
	 * chart, the fourth added, gets index 3 when all earlier kinds differ.
	 */
	private void addChartWithTask(ChartBinding<MainWindow, ?> chart, RefreshTask<MainWindow> refreshTask) {
		SessionController session = getWindow().getSession();
		session.addTriggerListener((TriggerListener) chart);

		chartsByType.put(chart.getSource().getKind(), chart);

		if (refreshTask != null) {
			refreshTask.setChart(chart);
			refreshTask.setIndex(chartsByType.size() - 1);
			refreshTasks.add(refreshTask);
		}
	}

	@Override
	protected void registerTabs() {
		super.registerTabs();

		for (ChartBinding chart : chartsByType.values()) {
			addTab(MemoryUtil.toKey(chart.getName()), chart);
		}
	}

	/**
	 * Refresh task that is enabled only while the session has an active subscription for its
	 * message type.
	 */
	private static class ShowMessageAction extends RefreshTask<MainWindow> {

		private MessageType message;

		private ShowMessageAction(MessageType message) {
			super(Action.SHOW_MESSAGE);
			this.message = message;
		}

		@Override
		protected boolean isEnabled() {
			SessionController session = getView().getWindow().getSession();
			return session.hasActiveSubscription(message);
		}
	}
}
