package com.zendeno.frontend.sections;

/**
 * Collects all the telemetry names that we check against in a central place.
 */
public interface TelemetryKeys {
    /**
     * Key values are compared as exact strings, so their case and spelling must stay stable.
     */
    String CPU = "cpu";
    String THREADS = "threads";
    String HEAP_USAGE = "heapUsage";
    String ALLOCATIONS = "allocations";
    String MONITOR_HISTORY = "monitorHistory";
    String PROBE_HOT_SPOTS = "probeHotSpots";
    String PROBE_CALL_TREE = "probeCallTree";
    String TELEMETRY = "telemetry";
    String PROBE_TELEMETRIES = "probeTelemetries";
    String PROBE_TIMELINE = "probeTimeLine";
    String MBEAN_DATA = "mbeanData";

    String JAVASCRIPT = "javaScript";

    /**
     * Returns whether the given key is supported.
     */
    boolean supportsKey(String key);
}
