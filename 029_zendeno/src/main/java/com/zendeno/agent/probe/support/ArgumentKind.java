package com.zendeno.agent.probe.support;

/**
 * Kind of a value that a probe hook takes or returns: nothing, an int, an object, or one of the
 * task types whose instances the probe wraps.
 */
public enum ArgumentKind {
    VOID,
    INT,
    OBJECT,
    RUNNABLE,
    CALLABLE,
    SUPPLIER,
    FUNCTION,
    CONSUMER
}
