/*
 * Enumerates the top-level views, each tying a display title to the panel class that shows it and
 * an optional data key. TopLevelView reads these three values through the getters, and the enum
 * holds no other state. Titles are looked up once, when the enum class is initialized, so they
 * reflect the message text available at that moment.
 */
package com.zendeno.frontend.sections;

import com.zendeno.core.datafeed.TelemetryType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.sections.cpu.calltree.CallTreeView;
import com.zendeno.frontend.view.calltree.HotSpotsView;
import com.zendeno.frontend.sections.cpu.complexity.ComplexityView;
import com.zendeno.frontend.sections.cpu.graph.CallGraphView;
import com.zendeno.frontend.cpu.view.javascript.JavaScriptXhrView;
import com.zendeno.frontend.sections.cpu.outliers.OutlierDetectionView;
import com.zendeno.frontend.hiddenelements.CallTracerView;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.sections.jfr.JfrEventsView;
import com.zendeno.frontend.sections.mbeans.MBeansView;
import com.zendeno.frontend.liveness2.AllObjectsView;
import com.zendeno.frontend.liveness2.RecordingOptionsView;
import com.zendeno.frontend.allocation.view.AllocationHotSpotsView;
import com.zendeno.frontend.allocation.view.AllocationTreeView;
import com.zendeno.frontend.sections.memory.tracker.ClassTrackerView;
import com.zendeno.frontend.lockgraph.CurrentLockingGraphPanel;
import com.zendeno.frontend.lockgraph.LockingHistoryGraphView;
import com.zendeno.frontend.monitor.usage.MonitorUsageView;
import com.zendeno.frontend.monitors2.CurrentMonitorsView;
import com.zendeno.frontend.monitors2.MonitorHistoryView;
import com.zendeno.frontend.sections.threads.ThreadDumpsView;
import com.zendeno.frontend.sections.threads.ThreadHistoryView;
import com.zendeno.frontend.sections.threads.ThreadMonitorView;

public enum TopLevelViewType {
    /**
     * ALL_OBJECTS and JFR_LIVE_OBJECTS share the same panel class and the "AllObjects" data key,
     * so only their titles tell them apart.
     */
    ALL_OBJECTS(FrontendMessages.getMessage("top.level.view.type.all.objects"),
            AllObjectsView.class, "AllObjects"),
    JFR_LIVE_OBJECTS(FrontendMessages.getMessage("top.level.view.type.jfr.live.objects"),
            AllObjectsView.class, "AllObjects"),
    /**
     * Uses RecordingOptionsView as its panel class while its data key is "RecordedObjects".
     */
    RECORDED_OBJECTS(FrontendMessages.getMessage("top.level.view.type.recorded.objects"),
            RecordingOptionsView.class, "RecordedObjects"),

    ALLOCATION_CALL_TREE(FrontendMessages.getMessage("top.level.view.type.allocation.call.tree"),
            AllocationTreeView.class, "AllocationTree"),
    ALLOCATION_HOT_SPOTS(FrontendMessages.getMessage("top.level.view.type.allocation.hot.spots"),
            AllocationHotSpotsView.class, "AllocationHotSpots"),

    /**
     * The only constant whose title and data key come from TelemetryType rather than from
     * FrontendMessages or a literal, so both follow what the CLASS_TRACKER telemetry type reports.
     */
    CLASS_TRACKER(TelemetryType.CLASS_TRACKER.getTitle(),
            ClassTrackerView.class, TelemetryType.CLASS_TRACKER.getTrackerName()),
    /**
     * HEAP_WALKER, CALL_GRAPH, CALL_TRACER, JAVASCRIPT_XHR, THREAD_DUMPS, CURRENT_LOCKING_GRAPH,
     * LOCKING_HISTORY_GRAPH, MBEANS and JFR_EVENTS all pass null as data key, so getDataKey
     * returns null for these nine.
     */
    HEAP_WALKER(FrontendMessages.getMessage("top.level.view.type.heap.walker"),
            HeapWalkerView.class, null),

    CALL_TREE(FrontendMessages.getMessage("top.level.view.type.call.tree"),
            CallTreeView.class, "CallTree"),
    HOT_SPOTS(FrontendMessages.getMessage("top.level.view.type.hot.spots"), HotSpotsView.class, "HotSpots"),

    CALL_GRAPH(FrontendMessages.getMessage("top.level.view.type.call.graph"), CallGraphView.class, null),

    OUTLIER_DETECTION(FrontendMessages.getMessage("top.level.view.type.outlier.detection"),
            OutlierDetectionView.class, "OutlierDetection"),
    /**
     * The data key is the shortened "Complexity" rather than a form of the constant name.
     */
    COMPLEXITY_ANALYSIS(FrontendMessages.getMessage("top.level.view.type.complexity.analysis"),
            ComplexityView.class, "Complexity"),
    CALL_TRACER(FrontendMessages.getMessage("top.level.view.type.call.tracer"), CallTracerView.class, null),

    JAVASCRIPT_XHR(FrontendMessages.getMessage("top.level.view.type.javascript.xhr"),
            JavaScriptXhrView.class, null),

    THREAD_HISTORY(FrontendMessages.getMessage("top.level.view.type.thread.history"),
            ThreadHistoryView.class, "ThreadHistory"),
    THREAD_MONITOR(FrontendMessages.getMessage("top.level.view.type.thread.monitor"),
            ThreadMonitorView.class, "ThreadMonitor"),
    THREAD_DUMPS(FrontendMessages.getMessage("top.level.view.type.thread.dumps"),
            ThreadDumpsView.class, null),
    CURRENT_LOCKING_GRAPH(FrontendMessages.getMessage("top.level.view.type.current.locking.graph"),
            CurrentLockingGraphPanel.class, null),

    /**
     * The monitor views use data keys that differ from their constant names, such as
     * "CurrentMonitorUsage" and "MonitorUsageHistory", so a key cannot be derived from the enum
     * name.
     */
    CURRENT_MONITORS(FrontendMessages.getMessage("top.level.view.type.current.monitors"),
            CurrentMonitorsView.class, "CurrentMonitorUsage"),
    LOCKING_HISTORY_GRAPH(FrontendMessages.getMessage("top.level.view.type.locking.history.graph"),
            LockingHistoryGraphView.class, null),
    MONITOR_HISTORY(FrontendMessages.getMessage("top.level.view.type.monitor.history"),
            MonitorHistoryView.class, "MonitorUsageHistory"),
    MONITOR_USAGE_STATISTICS(FrontendMessages.getMessage("top.level.view.type.monitor.usage.statistics"),
            MonitorUsageView.class, "MonitorUsageStatistics"),

    MBEANS(FrontendMessages.getMessage("top.level.view.type.mbeans.2"), MBeansView.class, null),

    JFR_EVENTS(FrontendMessages.getMessage("top.level.view.type.jfr.events"), JfrEventsView.class, null),;

    /// The visible name of the view
    private final String title;

    /// View panel class
    private final Class<? extends ViewPanel<FrontendFrame>> viewClass;

    /// Data key of the view, may be null
    private final String dataKey;

    /**
     * Values are stored as given without checks; a null dataKey is allowed, and the title is
     * whatever string the constant's declaration resolved.
     */
    TopLevelViewType(String title, Class<? extends ViewPanel<FrontendFrame>> viewClass,
                           String dataKey) {
        this.title = title;
        this.viewClass = viewClass;
        this.dataKey = dataKey;
    }

    public String getTitle() {
        return title;
    }

    public Class<? extends ViewPanel<FrontendFrame>> getViewClass() {
        return viewClass;
    }

    /**
     * Null for views declared without a data key, which TopLevelView.getDataKey passes straight on
     * to its callers.
     */
    public String getDataKey() {
        return dataKey;
    }
}
