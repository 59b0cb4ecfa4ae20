/*
 * Names of features that callers can ask about through isFeatureEnabled. Each constant is the
 * exact string passed in, so changing a value changes which feature it refers to, and
 * implementations must compare against the same strings.
 */
package com.zendeno.frontend.sections;

public interface FeatureKeys {
    /**
     * The argument is meant to be one of the keys below, but the interface itself does not
     * restrict it.
     */
    boolean isFeatureEnabled(String feature);

    public static final String threadsKey = "threads";
    public static final String javaScriptKey = "javaScript";
    public static final String monitorCurrentKey = "monitorCurrent";
    public static final String monitorHistoryKey = "monitorHistory";
    public static final String cpuKey = "cpu";
    public static final String heapUsageKey = "heapUsage";
    public static final String allObjectsKey = "allObjects";
    public static final String telemetryKey = "telemetry";
    public static final String allocationsKey = "allocations";
    public static final String probeHotSpotsKey = "probeHotSpots";
    public static final String probeCallTreeKey = "probeCallTree";
    public static final String probeTelemetriesKey = "probeTelemetries";
    public static final String probeTimeLineKey = "probeTimeLine";
    public static final String mbeanDataKey = "mbeanData";

}
