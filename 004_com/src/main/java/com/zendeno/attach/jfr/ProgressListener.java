package com.zendeno.attach.jfr;

/**
 * AgentResult calls this after each one-second sleep while waiting. Returning false aborts the
 * wait with RecordingInterruptedException.
 */
public interface ProgressListener {
    /**
     * @param currentProgressSeconds the elapsed progress seconds, at most maxProgressSeconds
     * @param totalProgressSeconds the recording seconds
     * @param maxProgressSeconds the maximum value of currentProgressSeconds
     * @return {@code false} to stop waiting
     */
    boolean progressPerformed(long currentProgressSeconds, long totalProgressSeconds, long maxProgressSeconds);
}
