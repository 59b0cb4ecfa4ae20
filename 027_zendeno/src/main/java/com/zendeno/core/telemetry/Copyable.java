package com.zendeno.core.telemetry;

/**
 * State that can be taken over from another object of the same class.
 */
public interface Copyable {

    void copyFrom(Copyable from);
}
