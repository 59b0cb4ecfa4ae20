/*
 * Holds static logic shared by TelemetryView, TelemetryPanel and OverviewView, so that each gets
 * the same bus registration, refresh gating, feature check, menu and toolbar items and border.
 * registerListeners and unregisterListeners form a pair: a chart registered by the first stays on
 * its owner's event bus until the second is called with the same chart. The refresh-pending flag
 * lives on the bus, so every panel of one owner shares it.
 */
package com.zendeno.frontend.probeview;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.AggregationListener;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.TelemetryChart;
import com.zendeno.frontend.settings.session.SessionSettingsView;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ViewHost;

public class TelemetryHelper {

	private TelemetryHelper() {

	}

	/**
	 * The TelemetryData listener is the chart's series, not the chart itself; the cast requires
	 * the chart to implement FeatureKeys.
	 */
	public static void registerListeners(
			final DataFeedChart<FrontendContext, ?> chart) {
		EventBus bus = chart.getOwner().getEventBus();
		bus.addDataListener(TelemetryData.class, chart.getTelemetry());
		bus.register((FeatureKeys)chart);
	}

	public static void unregisterListeners(
			final DataFeedChart<FrontendContext, ?> chart) {
		EventBus bus = chart.getOwner().getEventBus();
		bus.removeDataListener(TelemetryData.class, chart.getTelemetry());
		bus.unregister((FeatureKeys)chart);
	}

	public static void refreshPanel(
			final PopupChartPanel<FrontendContext, ?> panel) {
		EventBus eventBus = panel.getOwner().getEventBus();

		// only reload when a refresh is pending and refreshing is not suspended
		if (!eventBus.isRefreshPending() || eventBus.isRefreshSuspended())
			return;

		// Reloading comes before the flag is cleared. The first panel that refreshes clears it, so
		// other panels on the same bus skip reloading until the flag is set again.
		panel.reload();
		eventBus.clearRefreshPending();
	}

	public static void onFirstShow(
			final DataFeedChart<FrontendContext, ?> chart) {
		MetricSeries telemetry = chart.getTelemetry();

		// The series is updated only when refreshing is not suspended, but the chart is redrawn
		// either way.
		if (!chart.getOwner().getEventBus().isRefreshSuspended()) {
			telemetry.update();
		}

		((TelemetryChart)chart.getPanel()).updateChart();
	}

	public static int getSessionState(
			final PopupChartPanel<FrontendContext, ?> panel) {
		return panel.getOwner().getSessionState();
	}

	public static void attachTo(
			final TelemetryChart<?> self,
			final DataFeedChart<FrontendContext, ?> originator) {
		// The cast requires self to be an AggregationListener.
		originator.getOwner().addAggregationListener((AggregationListener)self);
	}

	public static void registerView(
			final TelemetryChart<FrontendContext> chart) {
		chart.getContext().addChart(chart);
	}

	public static boolean hasSessionConf(
			final TelemetryChart<FrontendContext> chart) {
		return chart.getContext().getSessionConf() != null;
	}

	public static int getOptionCount(
			final TelemetryChart<FrontendContext> chart) {
		return chart.getContext().
				getNavigation().getOptionCount();
	}

	public static boolean isTelemetryTab(
			final String feature, final PopupChartPanel<FrontendContext, ?> panel) {
		// Matches only the exact name "telemetry"; a null name throws.
		return feature.equals("telemetry") &&
				(panel.isShowing() || panel.isFloating());
	}

	public static void addMenuItems(
			final MenuBuilder builder, final ViewHost model) {
		builder.addSeparator(MenuBuilder.PRIORITY_LOWEST);
		// A separator, the chart actions and then the options action are added, all at the lowest
		// priority.
		builder.add(model.getChartActions().createMenuItems(),
				MenuBuilder.PRIORITY_LOWEST);
		builder.add(model.getOptionsAction(),
				MenuBuilder.PRIORITY_LOWEST);
	}

	public static void addToolBarItems(
			final ToolBarBuilder builder, final ViewHost model) {
		builder.addSeparator(ToolBarBuilder.PRIORITY_LAST);
		builder.add(model.getChartActions().createItems(true),
				ToolBarBuilder.PRIORITY_LAST);
		// The options action goes through addLast, unlike the chart items.
		builder.addLast(model.getOptionsAction(),
				ToolBarBuilder.PRIORITY_LAST);
	}

	public static GraphTypeSettings getSessionConfig() {
		// Comes from the global probe configuration, not from any chart.
		return ConfigManager.getInstance().getProbeConfig().getGraphTypeSettings();
	}

	public static SessionSettingsView createTableModel(
			final DataFeedChart<FrontendContext, ?> chart) {
		return new SessionSettingsView(chart.getOwner());
	}

	public static void setBorderCentered(
			final DataFeedChart<FrontendContext, ?> chart,
			final boolean centered) {
		// Centered charts get a CENTER edge border, others a TOP one.
		chart.setBorder(SwingUtils.createBorder(
				centered ? Edge.CENTER : Edge.TOP));
	}

}
