package com.zendeno.core.analysis;

/**
 * Thrown when the analysis of a heap snapshot fails; the comparison wizards and the command line
 * analysis report its message.
 */
public class AnalysisException extends Exception {

    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }
}
