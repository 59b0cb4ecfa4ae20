/*
 * Shared string ids for the views, plus a query that implementers answer for a given id.
 */
package com.zendeno.frontend.view;

/**
 *  Ids of the various views.
 */
public interface ViewNames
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

    /**
     * DockableView's own implementation returns false for every id.
     */
    boolean hasView(String view);
}
