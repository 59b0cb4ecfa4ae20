/*
 * Lists the top-level views, each with a localized title, the display class that implements it,
 * and a page name that may be null. ViewItem passes the title and class to its superclass and
 * reports the page name as its title. The constants fall into groups for memory, CPU, threads,
 * monitors and MBeans. Titles are resolved once, when the enum class initializes.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.data.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayItem;
import com.zendeno.frontend.views.cpu.calltracer.CallTracerView;
import com.zendeno.frontend.calltree.view.CallSiteTreePanel;
import com.zendeno.frontend.views.cpu.calltree.HotSpotsView;
import com.zendeno.frontend.views.cpu.complexity.CurveFitView;
import com.zendeno.frontend.graph.MethodGraphView;
import com.zendeno.frontend.views.cpu.javascript.JavascriptXhrView;
import com.zendeno.frontend.views.cpu.outliers.OutlierDetectionView;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.mbeans.MBeanBrowserView;
import com.zendeno.frontend.views.memory.AllObjectsView;
import com.zendeno.frontend.views.memory.JfrLiveObjectsView;
import com.zendeno.frontend.views.memory.RecordedObjectsView;
import com.zendeno.frontend.allocation.AllocationCallTreeView;
import com.zendeno.frontend.allocation.AllocationHotSpotsView;
import com.zendeno.frontend.views.memory.classtracker.ClassTrackerView;
import com.zendeno.frontend.views.monitors.graph.CurrentLockingGraphView;
import com.zendeno.frontend.views.monitors.graph.LockingHistoryGraphView;
import com.zendeno.frontend.monitorusage.MonitorUsageTab;
import com.zendeno.frontend.views.monitors.usage.CurrentMonitorsView;
import com.zendeno.frontend.views.monitors.usage.MonitorHistoryView;
import com.zendeno.frontend.views.threads.ThreadHistoryPanel;
import com.zendeno.frontend.threaddump.ThreadTableView;
import com.zendeno.frontend.threaddump.ThreadsPanel;

public enum ViewType
{
    /**
     * ALL_OBJECTS and JFR_LIVE_OBJECTS share the page name "AllObjects", so page names do not
     * identify a constant uniquely.
     */
    ALL_OBJECTS(FrontendMessages.getMessage("top.level.view.type.all.objects"),
            AllObjectsView.class, "AllObjects"),
    JFR_LIVE_OBJECTS(FrontendMessages.getMessage("top.level.view.type.jfr.live.objects"),
            JfrLiveObjectsView.class, "AllObjects"),
    RECORDED_OBJECTS(FrontendMessages.getMessage("top.level.view.type.recorded.objects"),
            RecordedObjectsView.class, "RecordedObjects"),
    ALLOCATION_CALL_TREE(FrontendMessages.getMessage("top.level.view.type.allocation.call.tree"),
            AllocationCallTreeView.class, "AllocationTree"),
    ALLOCATION_HOT_SPOTS(FrontendMessages.getMessage("top.level.view.type.allocation.hot.spots"),
            AllocationHotSpotsView.class, "AllocationHotSpots"),
    /**
     * Title and page name come from TelemetryType.CLASS_TRACKER rather than the message bundle, so
     * they follow that constant.
     */
    CLASS_TRACKER(TelemetryType.CLASS_TRACKER.getTitle(), ClassTrackerView.class, TelemetryType.CLASS_TRACKER.getPageName()),
    /**
     * HEAP_WALKER is one of eight constants with a null page name, along with CALL_GRAPH,
     * CALL_TRACER, JAVASCRIPT_XHR, THREAD_DUMPS, CURRENT_LOCKING_GRAPH, LOCKING_HISTORY_GRAPH and
     * MBEANS.
     */
    HEAP_WALKER(FrontendMessages.getMessage("top.level.view.type.heap.walker"),
            HeapWalkerView.class, null),

    CALL_TREE(FrontendMessages.getMessage("top.level.view.type.call.tree"),
            CallSiteTreePanel.class, "CallTree"),
    HOT_SPOTS(FrontendMessages.getMessage("top.level.view.type.hot.spots"),
            HotSpotsView.class, "HotSpots"),
    CALL_GRAPH(FrontendMessages.getMessage("top.level.view.type.call.graph"),
            MethodGraphView.class, null),
    OUTLIER_DETECTION(FrontendMessages.getMessage("top.level.view.type.outlier.detection"),
            OutlierDetectionView.class, "OutlierDetection"),
    COMPLEXITY_ANALYSIS(FrontendMessages.getMessage("top.level.view.type.complexity.analysis"),
            CurveFitView.class, "Complexity"),
    CALL_TRACER(FrontendMessages.getMessage("top.level.view.type.call.tracer"),
            CallTracerView.class, null),
    JAVASCRIPT_XHR(FrontendMessages.getMessage("top.level.view.type.javascript.xhr"),
            JavascriptXhrView.class, null),

    THREAD_HISTORY(FrontendMessages.getMessage("top.level.view.type.thread.history"),
            ThreadHistoryPanel.class, "ThreadHistory"),
    /**
     * ThreadsView wraps THREAD_MONITOR and THREAD_DUMPS in ViewItems around its lazily built
     * panels.
     */
    THREAD_MONITOR(FrontendMessages.getMessage("top.level.view.type.thread.monitor"),
            ThreadTableView.class, "ThreadMonitor"),
    THREAD_DUMPS(FrontendMessages.getMessage("top.level.view.type.thread.dumps"),
            ThreadsPanel.class, null),
    CURRENT_LOCKING_GRAPH(FrontendMessages.getMessage("top.level.view.type.current.locking.graph"),
            CurrentLockingGraphView.class, null),
    CURRENT_MONITORS(FrontendMessages.getMessage("top.level.view.type.current.monitors"),
            CurrentMonitorsView.class, "CurrentMonitorUsage"),
    LOCKING_HISTORY_GRAPH(FrontendMessages.getMessage("top.level.view.type.locking.history.graph"),
            LockingHistoryGraphView.class, null),
    MONITOR_HISTORY(FrontendMessages.getMessage("top.level.view.type.monitor.history"),
            MonitorHistoryView.class, "MonitorUsageHistory"),
    MONITOR_USAGE_STATISTICS(FrontendMessages.getMessage("top.level.view.type.monitor.usage.statistics"),
            MonitorUsageTab.class, "MonitorUsageStatistics"),

    MBEANS(FrontendMessages.getMessage("top.level.view.type.mbeans"),
            MBeanBrowserView.class, null);

    /**
     * Resolved by FrontendMessages when the constant is constructed; later changes to the message
     * source do not affect it.
     */
    private final String title;
    /**
     * Bounded to DisplayItem<MainWindow>, matching the class that ViewItem hands to its
     * superclass.
     */
    private final Class<? extends DisplayItem<MainWindow>> viewClass;
    private final String pageName;

    /**
     * Stores the arguments as given, without null checks; the null page names above pass through
     * unchanged.
     */
    private ViewType(String aTitle, Class<? extends DisplayItem<MainWindow>> aViewClass, String aPageName)
    {
        title = aTitle;
        viewClass = aViewClass;
        pageName = aPageName;
    }

    public String getTitle()
    {
        return title;
    }

    public Class<? extends DisplayItem<MainWindow>> getViewClass()
    {
        return viewClass;
    }

    public String getPageName()
    {
        return pageName;
    }
}
