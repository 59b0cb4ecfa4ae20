/*
 * Declares string identifiers for the profiler's views, each a short key, plus one check,
 * isValidView, through which an implementer says whether it accepts a given view identifier.
 */
package com.zendeno.frontend.views;

public interface QuickSearchHandler {
    String THREADS = "threads";
    String MONITOR_CURRENT = "monitorCurrent";
    String MONITOR_HISTORY = "monitorHistory";
    String CPU = "cpu";
    String CPU_INVOCATION = "cpuInvocation";
    String CPU_HOTSPOTS = "cpuHotspots";
    String HEAP_USAGE = "heapUsage";
    String ALL_OBJECTS = "allObjects";
    String TELEMETRY = "telemetry";
    String ALLOCATIONS = "allocations";
    String PROBE_HOT_SPOTS = "probeHotSpots";
    String PROBE_TELEMETRIES = "probeTelemetries";
    String PROBE_TIME_LINE = "probeTimeLine";

    boolean isValidView(String id);
}
