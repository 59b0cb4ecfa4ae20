package com.zendeno.core.heap2;

/**
 * What the values of one recorded telemetry row measure.
 */
public enum SampleKind {
    MEMORY_HEAP_COMMITTED,
    MEMORY_HEAP_USED,
    MEMORY_NON_HEAP_COMMITTED,
    MEMORY_NON_HEAP_USED,
    GC_ACTIVITY
}
