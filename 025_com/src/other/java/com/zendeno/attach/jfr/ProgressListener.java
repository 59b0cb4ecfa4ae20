package com.zendeno.attach.jfr;

/**
 * Listener for progress.
 */
public interface ProgressListener {

    /**
     * Called to indicate the current progress, once for each second waited.
     * @param elapsedSeconds the elapsed seconds, at most <code>maxSeconds</code>
     * @param totalSeconds the total recording seconds
     * @param maxSeconds the maximum seconds up to which the recording may be extended
     * @return <code>true</code> if waiting should continue
     */
    public boolean progressPerformed(long elapsedSeconds, long totalSeconds, long maxSeconds);
}
