package com.zendeno.integrations.protocol;

/**
 * Shows the errors that the connection to the profiler reports in the IDE.
 */
public interface ZendeNoErrorHandler {
    void showError(String message, Exception e);
}
