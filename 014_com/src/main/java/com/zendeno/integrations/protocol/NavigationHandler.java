package com.zendeno.integrations.protocol;

/**
 * Opens the source of a class or method that the profiler asks the IDE to show.
 */
public interface NavigationHandler {
    boolean navigateTo(NavigationRequest request);
}
