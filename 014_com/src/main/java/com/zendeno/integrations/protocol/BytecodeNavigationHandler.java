package com.zendeno.integrations.protocol;

/**
 * Shows the bytecode of a class or method that the profiler asks the IDE to show.
 */
public interface BytecodeNavigationHandler {
    boolean navigateToBytecode(NavigationRequest request);
}
