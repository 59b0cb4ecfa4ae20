/*
 * Lists the telemetry kinds, each with a display name, the metric class to instantiate and a
 * telemetry name. createStatistics builds the metric by reflection, toString returns the display
 * name, and supportsVersion tells whether a data version can carry a given kind.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ChartHost;

public enum TelemetryType {

    HEAP_STATISTICS      ("Memory",            MemoryStatistics.class,       "TelemetryHeap"),
    OBJECT_STATISTICS    ("Recorded Objects",  ObjectStatistics.class,       "TelemetryObjects"),
    RECORDED_THROUGHPUT  ("Recorded Throughput", ThroughputStatistics.class,   "TelemetryThroughput"),
    CLASS_STATISTICS     ("Classes",           ClassCountMetrics.class,      "TelemetryClasses"),
    THREAD_STATISTICS    ("Threads",           ThreadStatistics.class,       "TelemetryThreads"),
    GC_STATISTICS        ("GC Activity",       GcStatistics.class,           "TelemetryGC"),
    CPU_LOAD             ("CPU Load",          CpuLoadMetrics.class,         "TelemetryCPU"),
    CLASS_TRACKER        ("Class Tracker",     NamedMetric.class,            "ClassTracker"),
    PROBE_TRACKER        ("Probe Tracker",     NamedMetric.class,            "ProbeTracker"),
    PROBE_TELEMETRY      ("Probe Telemetry",   NamedMetric.class,            "ProbeTelemetry");


    public static TelemetryType[] standardTypes() {
        // Returns seven of the ten constants; the class tracker, probe tracker and probe telemetry
        // kinds, all backed by NamedMetric, are left out.
        return new TelemetryType[] {
                HEAP_STATISTICS,
                OBJECT_STATISTICS,
                RECORDED_THROUGHPUT,
                CLASS_STATISTICS,
                THREAD_STATISTICS,
                GC_STATISTICS,
                CPU_LOAD
        };
    }


    private String displayName;
    /**
     * Must have a public constructor taking only a ChartHost, because createStatistics looks that
     * constructor up reflectively.
     */
    private Class<? extends MetricBase> statisticsClass;
    private String telemetryName;


    TelemetryType(String displayName, Class<? extends MetricBase> statisticsClass, String telemetryName) {
        this.displayName = displayName;
        this.statisticsClass = statisticsClass;
        this.telemetryName = telemetryName;
    }


    public String getDisplayName() {
        return displayName;
    }


    public String getTelemetryName() {
        return telemetryName;
    }


    /**
     * The class needs a public constructor taking only a ChartHost; failures are rethrown
     * unchecked.
     */
    public MetricBase createStatistics(ChartHost eventHandler) {
        try {
            return statisticsClass.getConstructor(ChartHost.class).newInstance(eventHandler);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    public String toString() {
        return displayName;
    }


    public boolean supportsVersion(int version) {
        // GC activity and CPU load need version 14 or later, so version 13 returns false for them;
        // every other kind accepts any version.
        if(this == GC_STATISTICS || this == CPU_LOAD) {
            return version >= 14;
        }

        return true;
    }
}
