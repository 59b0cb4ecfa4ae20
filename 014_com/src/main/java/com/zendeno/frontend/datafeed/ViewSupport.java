/*
 * Static helpers shared by this package's telemetry views and chart panels. Each helper reads
 * state through a view's or panel's SessionFrame and its ProfilingController. Views call listener
 * registration and removal as a pair, at construction and at clean-up. Activation and refresh
 * check whether the controller is connected and whether a snapshot is open. A missing session
 * config yields shared empty settings or a false check.
 */
package com.zendeno.frontend.datafeed;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.base.widgets.AcceptsUpdates;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.ChartHost;
import com.zendeno.frontend.base.widgets.chart.ChartPanel;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.viewsettings.VmTelemetrySettings;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.GraphTypeSettings;

public class ViewSupport {

    /**
     * Fallback that getSessionData returns whenever the frame has no session config; every such
     * caller receives this same instance.
     */
    private static final GraphTypeSettings EMPTY_CONF = new GraphTypeSettings(null);

    private ViewSupport() {}

    public static void registerListeners(BaseTrackerView<SessionFrame, ?> view) {
        ProfilingController controller = view.getFrame().getController();
        // The metric itself receives ProfilingData commands; unregisterListeners must remove the
        // same metric and view.
        controller.addCommandListener(ProfilingData.class, view.getMetric());
        // The view must implement FeatureSupport, or this cast throws ClassCastException.
        controller.addTriggerListener((FeatureSupport)view);
    }

    public static void unregisterListeners(BaseTrackerView<SessionFrame, ?> view) {
        ProfilingController controller = view.getFrame().getController();
        controller.removeCommandListener(ProfilingData.class, view.getMetric());
        controller.removeTriggerListener((FeatureSupport)view);
    }

    public static void activate(ChartHost<SessionFrame, ?> chartHost) {
        ProfilingController controller = chartHost.getFrame().getController();
        // Only a live connection with no open snapshot triggers the chart reset and a new
        // telemetry request.
        if (controller.isConnected() && !controller.isSnapshotOpen()) {
            chartHost.resetChart();
            controller.requestTelemetryData();
        }
    }

    public static void refreshData(BaseTrackerView<SessionFrame, ?> view) {
        MetricBase metric = view.getMetric();

        // With a snapshot open the metric is left as is, but the chart is still updated.
        if (!view.getFrame().getController().isSnapshotOpen()) {
            metric.refresh();
        }

        ((ChartPanel)view.getChart()).update();
    }

    public static int getSessionIndex(ChartHost<SessionFrame, ?> host) {
        return host.getFrame().getSessionThreadCount();
    }

    public static void attachTo(ChartPanel<?> tabContent, BaseTrackerView<SessionFrame, ?> base) {
        // The panel must implement AcceptsUpdates, or the cast throws ClassCastException.
        base.getFrame().addUpdateTarget((AcceptsUpdates)tabContent);
    }

    public static boolean hasSessionConf(ChartPanel<SessionFrame> tabContent) {
        return tabContent.getOwnerFrame().getSessionConf() != null;
    }

    public static int getSessionLevel(ChartPanel<SessionFrame> tabContent) {
        return tabContent.getOwnerFrame().getMainPanel().getLevel();
    }

    public static boolean isTelemetryShowing(String topic, ChartHost<SessionFrame, ?> host) {
        // True only for the topic "telemetry", and only while the host is showing or detached.
        return topic.equals("telemetry") && (host.isShowing() || host.isDetached());
    }

    public static void configureToolbar(MenuBuilder menuBuilder, TelemetriesView container) {
        // The separator, the telemetry actions button and the options action all share priority
        // PRIORITY_NORMAL + 50.
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        menuBuilder.add(container.getTelemetryActions().createToolbarButton(), MenuBuilder.PRIORITY_NORMAL + 50);
        menuBuilder.add(container.getOptionsAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    }

    public static void configureMenu(ToolBarBuilder buttonList, TelemetriesView container) {
        // A spacer, then the telemetry actions menu item and the options action, all in
        // GROUP_VIEW.
        buttonList.addSpacer(ToolBarBuilder.GROUP_VIEW);
        buttonList.add(container.getTelemetryActions().createMenuItem(true), ToolBarBuilder.GROUP_VIEW);
        buttonList.addAction(container.getOptionsAction(), ToolBarBuilder.GROUP_VIEW);
    }

    public static GraphTypeSettings getSessionData(BaseTrackerView<SessionFrame, ?> view) {
        SessionConfig sessionConf = view.getFrame().getSessionConf();
        if (sessionConf == null) {
            return EMPTY_CONF;
        } else {
            return sessionConf.getTelemetryViewSettings();
        }
    }

    public static FilterModel createDataSource(BaseTrackerView<SessionFrame, ?> view) {
        // Builds a new settings object from the frame on each call.
        return new VmTelemetrySettings(view.getFrame());
    }

}
