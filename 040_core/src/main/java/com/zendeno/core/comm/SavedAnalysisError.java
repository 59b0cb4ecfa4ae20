package com.zendeno.core.comm;

/**
 * An enum for the types of errors that can occur when a saved analysis is used.
 */
public enum SavedAnalysisError {
    WRONG_SNAPSHOT("The saved heap dump analysis belonged to a different snapshot."),
    INCOMPLETE("The saved heap dump analysis was incomplete."),
    OLD_ZENDENO_VERSION("The saved heap dump analysis was from an older ZendeNo version.");

    private String message;

    private SavedAnalysisError(String message) {
        this.message = message;
    }

    /**
     * Returns the user-facing message, so name() is needed to get the constant's identifier.
     */
    public String toString() {
        return message;
    }
}
