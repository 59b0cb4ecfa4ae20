package com.zendeno.integrations.settings;

/**
 * An IDE integration that shows errors to its user.
 */
public interface ProfilerIntegration {
    void showError(String message, Throwable t);
}
