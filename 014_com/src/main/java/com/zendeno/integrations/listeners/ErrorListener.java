package com.zendeno.integrations.listeners;

/**
 * Listener interface for showing an error.
 */
public interface ErrorListener {

    /**
     * Show the given error message and an associated exception.
     *
     * @param errorMessage the error message
     * @param e            an associated exception
     */
    void showError(String errorMessage, Exception e);
}
