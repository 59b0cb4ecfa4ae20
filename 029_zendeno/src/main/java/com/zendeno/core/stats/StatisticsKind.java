package com.zendeno.core.stats;

/**
 * The kinds of statistics diagrams.
 */
public enum StatisticsKind {
    CLASS_STATISTICS,
    HEAP_STATISTICS,
    OBJECT_STATISTICS,
    GC_STATISTICS,
    THREAD_STATISTICS,
    RECORDED_THROUGHPUT,
    PROBE_TELEMETRY,
    PROBE_TRACKER
}
