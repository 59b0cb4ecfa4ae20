package com.zendeno.attach.jfr;

import com.zendeno.attach.AttachException;

import java.io.IOException;

/**
 * Wrapper class for a recording ID.
 */
public class JfrRecording {

    public static final long CHUNK_SECONDS = 3;
    public static final int MAX_CHUNK_SECONDS = 10;

    private final int recordingId;
    private final long recordingSeconds;    // total recording seconds
    private final long startNanos;

    /**
     * A condition that indicates that waiting should stop.
     */
    public interface StopCondition {
        /**
         * @return <code>true</code> if waiting should stop
         */
        public boolean shouldStop();
    }

    /**
     * Constructor.
     * @param recordingId the recording ID
     * @param recordingTime the recording time in seconds
     */
    public JfrRecording(int recordingId, long recordingTime) {
        this.recordingId = recordingId;
        this.recordingSeconds = recordingTime;
        startNanos = System.nanoTime();
    }

    /**
     * @return the recording ID
     */
    public int getRecordingId() {
        return recordingId;
    }

    /**
     * Waits for the remaining recording time in chunks of at most {@link #MAX_CHUNK_SECONDS} seconds and then
     * keeps waiting in chunks of {@link #CHUNK_SECONDS} seconds until the stop condition becomes true.
     * @param stopCondition the stop condition
     * @param progressListener listener for elapsed time
     * @throws CancelledException if the thread is interrupted or the progress listener returns false
     */
    public void waitUntil(StopCondition stopCondition, ProgressListener progressListener) throws IOException, AttachException, CancelledException {
        // The wait target is the recording time plus CHUNK_SECONDS of slack, waited in steps of at
        // most MAX_CHUNK_SECONDS. The remainder is recomputed after each step, so time lost
        // elsewhere is counted. Example: 25 s with no time lost gives 10, 10 and 8.
        long mainSeconds$ = remainingSeconds();
        for (;;) {
            if (mainSeconds$ <= 0) break;
            waitSeconds(mainSeconds$, progressListener);
            mainSeconds$ = remainingSeconds();
            // A stop condition met before the target ends the wait early.
            if (mainSeconds$ > 0 && stopCondition.shouldStop()) return;
        }

        // After the target, polling continues every CHUNK_SECONDS with no upper bound until the
        // condition holds or the wait is cancelled.
        while (!stopCondition.shouldStop()) {
            waitSeconds(CHUNK_SECONDS, progressListener);
        }
    }

    private void waitSeconds(long chunkSeconds, ProgressListener progressListener) throws CancelledException {
        for (int i = 0; i < chunkSeconds; i++) {
            // Both an interrupt flag set before the sleep and an interrupt during the sleep become
            // CancelledException.
            if (Thread.interrupted()) {
                throw new CancelledException();
            }
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException err) {
                throw new CancelledException();
            }
            if (progressListener != null) {
                // Reported progress is capped at maxSeconds because polling can run past the
                // target.
                long maxSeconds = recordingSeconds + CHUNK_SECONDS;
                if (!progressListener.progressPerformed(Math.min(elapsedSeconds(), maxSeconds), recordingSeconds, maxSeconds)) {
                    throw new CancelledException();
                }
            }
        }
    }

    private long elapsedSeconds() {
        // Truncates to whole seconds.
        return (System.nanoTime() - startNanos) / 1000 / 1000 / 1000;
    }

    private long remainingSeconds() {
        // Capped at MAX_CHUNK_SECONDS and negative once the target has passed.
        return Math.min(recordingSeconds + CHUNK_SECONDS - elapsedSeconds(), MAX_CHUNK_SECONDS);
    }

    @Override
    public String toString() {
        return "JfrRecording{" +
               "id=" + recordingId +
               ", recordingSeconds=" + recordingSeconds +
               ", startNanos=" + startNanos +
               '}';
    }
}
