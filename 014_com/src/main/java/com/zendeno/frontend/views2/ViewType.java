/*
 * Lists the profiler views, each with a tab title, the view class to build and a key, which may be
 * null where a view has none. ViewTab2 reads these to build tabs, and declaration order fixes each
 * constant's ordinal.
 */
package com.zendeno.frontend.views2;

import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views2.cpu.callgraph.CallGraphView;
import com.zendeno.frontend.calltrace.CallTracerView;
import com.zendeno.frontend.calltree3.HotSpotsView;
import com.zendeno.frontend.calltree3.InvocationTreeView;
import com.zendeno.frontend.complexity.ComplexityTab;
import com.zendeno.frontend.j.b.xhr.JavaScriptXhrView;
import com.zendeno.frontend.methodstatistics.MethodStatisticsPanel;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.locking.CurrentLockingGraphMonitor;
import com.zendeno.frontend.locking.LockingHistoryMonitor;
import com.zendeno.frontend.views2.locking.monitors.CurrentMonitorsView;
import com.zendeno.frontend.views2.locking.monitors.MonitorHistoryView;
import com.zendeno.frontend.monitorstats.MonitorUsageStatisticsTab;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.views2.recordedobjects.AllObjectsView;
import com.zendeno.frontend.recordedobjects.RecordedObjectsView;
import com.zendeno.frontend.allocation2.AllocationListProvider;
import com.zendeno.frontend.allocation2.AllocationTreeProvider;
import com.zendeno.frontend.classtracker.ClassTrackerView;
import com.zendeno.frontend.threaddump.ThreadDumpView;
import com.zendeno.frontend.threaddump.ThreadHistoryPanel;
import com.zendeno.frontend.threaddump.ThreadStackPanel;

public enum ViewType {
  ALL_OBJECTS("All Objects", AllObjectsView.class, "AllObjects"),
  RECORDED_OBJECTS(
    "Recorded Objects",
    RecordedObjectsView.class,
    "RecordedObjects"),
  ALLOCATION_CALL_TREE(
    "Allocation Call Tree",
    AllocationTreeProvider.class,
    "AllocationTree"),
  ALLOCATION_HOT_SPOTS(
    "Allocation Hot Spots",
    AllocationListProvider.class,
    "AllocationHotSpots"),
  /**
   * Takes both title and key from ComparisonType.CLASS_TRACKER, so a change there changes this tab
   * too.
   */
  CLASS_TRACKER(ComparisonType.CLASS_TRACKER.getLabel(),
                ClassTrackerView.class,
                ComparisonType.CLASS_TRACKER.getConfigKey()),
  /**
   * A null key means the view has none, and getKey, and thus ViewTab2.getKey, then returns null;
   * the same holds for CALL_GRAPH, CALL_TRACER, JAVA_SCRIPT_XHR, THREAD_DUMPS, both locking graphs
   * and MBEANS.
   */
  HEAP_WALKER("Current Object Set", HeapWalkerView.class, null),
  CALL_TREE(
    "Call Tree",
    InvocationTreeView.class,
    "CallTree"),
  HOT_SPOTS(
    "Hot Spots",
    HotSpotsView.class,
    "HotSpots"),
  CALL_GRAPH(
    "Call Graph",
    CallGraphView.class,
    null),
  METHOD_STATISTICS(
    "Method Statistics",
    MethodStatisticsPanel.class,
    "MethodStatistics"),
  COMPLEXITY_ANALYSIS(
    "Complexity Analysis",
    ComplexityTab.class,
    "Complexity"),
  CALL_TRACER(
    "Call Tracer",
    CallTracerView.class,
    null),
  JAVA_SCRIPT_XHR(
    "JavaScript XHR",
    JavaScriptXhrView.class,
    null),
  /**
   * THREAD_MONITOR and THREAD_DUMPS back the lazily built tabs in ThreadsView, while the
   * ThreadHistoryPanel is added there directly rather than through this enum.
   */
  THREAD_HISTORY("Thread History", ThreadHistoryPanel.class, "ThreadHistory"),
  THREAD_MONITOR("Thread Monitor", ThreadStackPanel.class, "ThreadMonitor"),
  THREAD_DUMPS("Thread Dumps", ThreadDumpView.class, null),
  CURRENT_LOCKING_GRAPH("Current Locking Graph", CurrentLockingGraphMonitor.class, null),
  CURRENT_MONITORS("Current Monitors", CurrentMonitorsView.class,
                   "CurrentMonitorUsage"),
  LOCKING_HISTORY_GRAPH("Locking History Graph", LockingHistoryMonitor.class, null),
  MONITOR_HISTORY("Monitor History", MonitorHistoryView.class,
                  "MonitorUsageHistory"),
  MONITOR_USAGE_STATISTICS("Monitor Usage Statistics", MonitorUsageStatisticsTab.class,
                           "MonitorUsageStatistics"),
  MBEANS("MBeans", MBeanBrowser.class, null);

  private final String title;
  /**
   * Bounded so every listed class is an AutoUpdatable over SessionFrame, matching the holder type
   * that ViewTab2 accepts.
   */
  private final Class<? extends AutoUpdatable<SessionFrame>> viewClass;

  /**
   * Key string or null; no uniqueness check is made here.
   */
  private final String key;

  /**
   * Stores the arguments unchanged, with no null check on any of them.
   */
  ViewType(String title,
           Class<? extends AutoUpdatable<SessionFrame>> viewClass,
           String key)
  {
    this.title = title;
    this.viewClass = viewClass;
    this.key = key;
  }

  /**
   * Passed by ViewTab2 to its superclass as the tab title.
   */
  public String getTitle() {
    return title;
  }

  public Class<? extends AutoUpdatable<SessionFrame>> getViewClass() {
    return viewClass;
  }

  /**
   * Returns null for the constants declared with a null key.
   */
  public String getKey() {
    return key;
  }
}
