/*
 * Catalog of the top-level profiler views. Each constant ties together a localized display name,
 * the view class that implements it and an optional settings name. ViewDescriptor reads all three
 * when it builds a tab and uses the settings name as its text. The display names are looked up
 * once, while the enum's constants are created, and are stored as plain strings from then on.
 */
package com.zendeno.frontend.sections;

import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.complexity.ComplexityAnalysisPanel;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.advancedcpu.javascript.JavaScriptXhrView;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;
import com.zendeno.frontend.sections.cpu.tracer.CallTracerView;
import com.zendeno.frontend.callsites.CallSiteTreeView;
import com.zendeno.frontend.sections.cpu.trees.HotSpotsView;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.sections.mbeans.MBeanView;
import com.zendeno.frontend.allocation2.AllObjectsView;
import com.zendeno.frontend.allocation2.JfrObjectListView;
import com.zendeno.frontend.allocation2.RecordingView;
import com.zendeno.frontend.allocation3.AllocationCallTreeView;
import com.zendeno.frontend.allocation3.AllocationHotSpotsView;
import com.zendeno.frontend.sections.memory.classes.ClassTrackerView;
import com.zendeno.frontend.lockgraph.CurrentLockGraphTab;
import com.zendeno.frontend.lockgraph.LockingHistoryPanel;
import com.zendeno.frontend.monitor.usage.MonitorUsagePage;
import com.zendeno.frontend.monitor.stack.CurrentMonitorsView;
import com.zendeno.frontend.monitor.stack.MonitorHistoryView;
import com.zendeno.frontend.threaddump.ThreadDumpController;
import com.zendeno.frontend.threaddump.ThreadHistoryView;
import com.zendeno.frontend.threaddump.ThreadMonitorView;
import com.zendeno.frontend.ui.view.AbstractView;

public enum ViewType {
    ALL_OBJECTS(FrontendMessages.getMessage("top.level.view.type.all.objects"), //$NON-NLS-1$
            AllObjectsView.class, "AllObjects"), //$NON-NLS-1$
    /**
     * Shares the "AllObjects" settings name with ALL_OBJECTS, so anything keyed by the settings
     * name treats these two views alike.
     */
    JFR_LIVE_OBJECTS(FrontendMessages.getMessage("top.level.view.type.jfr.live.objects"), //$NON-NLS-1$
            JfrObjectListView.class, "AllObjects"), //$NON-NLS-1$
    RECORDED_OBJECTS(FrontendMessages.getMessage("top.level.view.type.recorded.objects"), //$NON-NLS-1$
            RecordingView.class, "RecordedObjects"), //$NON-NLS-1$
    ALLOCATION_CALL_TREE(FrontendMessages.getMessage("top.level.view.type.allocation.call.tree"), //$NON-NLS-1$
            AllocationCallTreeView.class, "AllocationTree"), //$NON-NLS-1$
    ALLOCATION_HOT_SPOTS(FrontendMessages.getMessage("top.level.view.type.allocation.hot.spots"), //$NON-NLS-1$
            AllocationHotSpotsView.class, "AllocationHotSpots"), //$NON-NLS-1$
    /**
     * Unlike the other constants, both the display name and the settings name come from the
     * class-tracker telemetry type, not from a message key.
     */
    CLASS_TRACKER(TelemetryType.CLASS_TRACKER.getDisplayName(), ClassTrackerView.class, TelemetryType.CLASS_TRACKER.getFeedName()),
    /**
     * There is no settings name here. The same holds for CALL_GRAPH, CALL_TRACER, JAVASCRIPT_XHR,
     * THREAD_DUMPS, CURRENT_LOCKING_GRAPH, LOCKING_HISTORY_GRAPH, MBEANS and JFR_EVENTS, so any
     * caller of getSettingsName must allow for null.
     */
    HEAP_WALKER(FrontendMessages.getMessage("top.level.view.type.heap.walker"), //$NON-NLS-1$
            DescriptionContext.class, null),
    CALL_TREE(FrontendMessages.getMessage("top.level.view.type.call.tree"), CallSiteTreeView.class, //$NON-NLS-1$
            "CallTree"), //$NON-NLS-1$
    HOT_SPOTS(FrontendMessages.getMessage("top.level.view.type.hot.spots"), HotSpotsView.class, //$NON-NLS-1$
            "HotSpots"), //$NON-NLS-1$
    CALL_GRAPH(FrontendMessages.getMessage("top.level.view.type.call.graph"), CallGraphView.class, null), //$NON-NLS-1$
    OUTLIER_DETECTION(FrontendMessages.getMessage("top.level.view.type.outlier.detection"), //$NON-NLS-1$
            OutlierDetectionPanel.class, "OutlierDetection"), //$NON-NLS-1$
    /**
     * Settings names are written out, not derived from the constant names. Examples are
     * "Complexity" here and "CurrentMonitorUsage" for CURRENT_MONITORS. Renaming a constant keeps
     * its settings name, but editing one of these strings changes it.
     */
    COMPLEXITY_ANALYSIS(FrontendMessages.getMessage("top.level.view.type.complexity.analysis"), //$NON-NLS-1$
            ComplexityAnalysisPanel.class, "Complexity"), //$NON-NLS-1$
    CALL_TRACER(FrontendMessages.getMessage("top.level.view.type.call.tracer"), CallTracerView.class, //$NON-NLS-1$
            null),
    JAVASCRIPT_XHR(FrontendMessages.getMessage("top.level.view.type.javascript.xhr"), //$NON-NLS-1$
            JavaScriptXhrView.class, null),
    THREAD_HISTORY(FrontendMessages.getMessage("top.level.view.type.thread.history"), //$NON-NLS-1$
            ThreadHistoryView.class, "ThreadHistory"), //$NON-NLS-1$
    THREAD_MONITOR(FrontendMessages.getMessage("top.level.view.type.thread.monitor"), //$NON-NLS-1$
            ThreadMonitorView.class, "ThreadMonitor"), //$NON-NLS-1$
    /**
     * ThreadsView adds this type and THREAD_MONITOR as tabs around its own thread history view.
     */
    THREAD_DUMPS(FrontendMessages.getMessage("top.level.view.type.thread.dumps"), //$NON-NLS-1$
            ThreadDumpController.class, null),
    CURRENT_LOCKING_GRAPH(FrontendMessages.getMessage("top.level.view.type.current.locking.graph"), //$NON-NLS-1$
            CurrentLockGraphTab.class, null),
    CURRENT_MONITORS(FrontendMessages.getMessage("top.level.view.type.current.monitors"), //$NON-NLS-1$
            CurrentMonitorsView.class, "CurrentMonitorUsage"), //$NON-NLS-1$
    LOCKING_HISTORY_GRAPH(FrontendMessages.getMessage("top.level.view.type.locking.history.graph"), //$NON-NLS-1$
            LockingHistoryPanel.class, null),
    MONITOR_HISTORY(FrontendMessages.getMessage("top.level.view.type.monitor.history"), //$NON-NLS-1$
            MonitorHistoryView.class, "MonitorUsageHistory"), //$NON-NLS-1$
    MONITOR_USAGE_STATISTICS(FrontendMessages.getMessage("top.level.view.type.monitor.usage.statistics"), //$NON-NLS-1$
            MonitorUsagePage.class, "MonitorUsageStatistics"), //$NON-NLS-1$
    MBEANS(FrontendMessages.getMessage("top.level.view.type.mbeans"), //$NON-NLS-1$
            MBeanView.class, null),
    JFR_EVENTS(FrontendMessages.getMessage("top.level.view.type.jfr.events"), //$NON-NLS-1$
            JfrEventBrowserView.class, null),
    /**
     * The lone semicolon ends the constant list; new constants go before it.
     */
    ;

    private final String displayName;
    /**
     * Restricted to views over FrontendContext, matching the view holder type that ViewDescriptor
     * accepts.
     */
    private final Class<? extends AbstractView<FrontendContext>> viewClass;
    /**
     * Null for nine of the constants; see HEAP_WALKER.
     */
    private final String settingsName;

    /**
     * Runs once per constant while the enum is initialized, and that is when every
     * FrontendMessages and telemetry lookup above happens.
     */
    private ViewType(String displayName,
            Class<? extends AbstractView<FrontendContext>> viewClass, String settingsName) {
        this.displayName = displayName;
        this.viewClass = viewClass;
        this.settingsName = settingsName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Class<? extends AbstractView<FrontendContext>> getViewClass() {
        return viewClass;
    }

    public String getSettingsName() {
        return settingsName;
    }
}
