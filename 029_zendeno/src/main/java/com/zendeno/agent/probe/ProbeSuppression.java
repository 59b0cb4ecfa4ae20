package com.zendeno.agent.probe;

/**
 * Marks the time in which probes are switched off for the calling process, for instance while a
 * session configuration is being exported, so that the export itself is not recorded.
 */
public class ProbeSuppression {
    private static volatile boolean suppressed;

    private ProbeSuppression() {
    }

    public static void setSuppressed(boolean suppressed) {
        ProbeSuppression.suppressed = suppressed;
    }
}
