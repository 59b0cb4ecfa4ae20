/*
 * String keys naming the profiler's views, plus isViewEnabled for asking whether the view with a
 * given key is enabled. TelemetryView casts every telemetry page to this type when registering it
 * as a trigger listener.
 */
package com.zendeno.frontend.views;

public interface ViewKeys
{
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

    boolean isViewEnabled(String viewKey);
}
