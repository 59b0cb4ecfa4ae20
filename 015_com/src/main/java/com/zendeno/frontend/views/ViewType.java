/*
 * Lists the view types the frontend can open, each pairing a display title, the view class to show
 * and an anchor string. ViewTab reads all three: the title and class go to its base tab, and the
 * anchor is what its getTitle returns. Several types are declared without an anchor and keep null.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.data.telemetry.TrackerType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.framework.view.GraphContainer;
import com.zendeno.frontend.views.cpu.callgraph.CallGraphView;
import com.zendeno.frontend.views.cpu.calltree.CallTreeView;
import com.zendeno.frontend.j.hotspot.HotSpotView;
import com.zendeno.frontend.views.cpu.complexity.ComplexityAnalysisView;
import com.zendeno.frontend.j.b.javascript.JavaScriptXhrView;
import com.zendeno.frontend.outlier.OutlierDetectionView;
import com.zendeno.frontend.views.cpu.tracer.CallTracerView;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.mbeans.MBeansView;
import com.zendeno.frontend.aggregation.AllObjectsView;
import com.zendeno.frontend.views.memory.LiveObjectsView;
import com.zendeno.frontend.views.memory.RecordedObjectsView;
import com.zendeno.frontend.allocation.CallTreeTab;
import com.zendeno.frontend.allocation.HotSpotsTab;
import com.zendeno.frontend.classtracker.ClassTrackerView;
import com.zendeno.frontend.lockinggraph.CurrentLockingGraph;
import com.zendeno.frontend.lockinggraph.LockingHistoryGraph;
import com.zendeno.frontend.monitor.usage.MonitorUsageStatistics;
import com.zendeno.frontend.views.monitors.usage.CurrentMonitorsView;
import com.zendeno.frontend.monitorhistory.MonitorHistoryPage;
import com.zendeno.frontend.views.threads.ThreadDumpsView;
import com.zendeno.frontend.views.threads.ThreadHistoryView;
import com.zendeno.frontend.views.threads.ThreadMonitorView;

/** Enumeration of all view types */
public enum ViewType
{
    /**
     * All Objects and Live Objects are given the same anchor string, so anchors do not identify a
     * type uniquely and cannot serve as a reverse lookup key.
     */
    ALL_OBJECTS("All Objects", AllObjectsView.class, "AllObjects"),
    JFR_LIVE_OBJECTS("Live Objects", LiveObjectsView.class, "AllObjects"),
    RECORDED_OBJECTS("Recorded Objects", RecordedObjectsView.class, "RecordedObjects"),
    ALLOCATION_CALL_TREE("Allocation Call Tree", CallTreeTab.class, "AllocationTree"),
    ALLOCATION_HOT_SPOTS("Allocation Hot Spots", HotSpotsTab.class, "AllocationHotSpots"),
    /**
     * The class tracker takes both its title and its anchor from the matching tracker type instead
     * of literals, so changing them there changes them here.
     */
    CLASS_TRACKER(TrackerType.CLASS_TRACKER.getTitle(), ClassTrackerView.class, TrackerType.CLASS_TRACKER.getAnchor()),
    /**
     * A null anchor means a ViewTab built for this type answers null from getTitle.
     */
    HEAP_WALKER("Current Object Set", HeapWalkerView.class, null), 
    CALL_TREE("Call Tree", CallTreeView.class, "CallTree"),
    HOT_SPOTS("Hot Spots", HotSpotView.class, "HotSpots"),
    CALL_GRAPH("Call Graph", CallGraphView.class, null),
    OUTLIER_DETECTION("Outlier Detection", OutlierDetectionView.class, "OutlierDetection"),
    COMPLEXITY_ANALYSIS("Complexity Analysis", ComplexityAnalysisView.class, "Complexity"),
	CALL_TRACER("Call Tracer", CallTracerView.class, null),
    JAVA_SCRIPT_XHR("JavaScript XHR", JavaScriptXhrView.class, null),
    THREAD_HISTORY("Thread History", ThreadHistoryView.class, "ThreadHistory"),
    THREAD_MONITOR("Thread Monitor", ThreadMonitorView.class, "ThreadMonitor"),
    THREAD_DUMPS("Thread Dumps", ThreadDumpsView.class, null),
    CURRENT_LOCKING_GRAPH("Current Locking Graph", CurrentLockingGraph.class, null),
    CURRENT_MONITORS("Current Monitors", CurrentMonitorsView.class, "CurrentMonitorUsage"),
    LOCKING_HISTORY_GRAPH("Locking History Graph", LockingHistoryGraph.class, null),
    MONITOR_HISTORY("Monitor History", MonitorHistoryPage.class, "MonitorUsageHistory"),
    MONITOR_USAGE_STATISTICS("Monitor Usage Statistics", MonitorUsageStatistics.class, "MonitorUsageStatistics"),
    MBEANS("MBeans", MBeansView.class, null);
    
    /**
     * Text handed to the tab base class as the tab's title.
     */
    private final String title;
    /**
     * Class of the view opened for this type; the bound makes every entry a GraphContainer over
     * FrontendContext.
     */
    private final Class<? extends GraphContainer<FrontendContext>> viewClass;
    /**
     * Optional anchor string, null for several types and shared by some.
     */
    private final String anchor;

    /**
     * Stores the three values unchanged; the constants are built once when the enum loads.
     */
    ViewType(String title,
             Class<? extends GraphContainer<FrontendContext>> viewClass,
             String anchor)
    {
        this.title = title;
        this.viewClass = viewClass;
        this.anchor = anchor;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public Class<? extends GraphContainer<FrontendContext>> getViewClass()
    {
        return viewClass;
    }
    
    public String getAnchor()
    {
        return anchor;
    }
}
