package com.zendeno.core.protocol.heapwalker;

/**
 * Kinds of heap walker queries.
 */
public enum HeapQueryType {
    PRIMITIVE_VALUE,
    INSTANCE_OF,
    EXPRESSION_LIVE,
    EXPRESSION_DUMP
}
