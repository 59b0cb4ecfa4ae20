/*
 * Tracks one started recording by its id, its length and a monotonic start time, and blocks the
 * calling thread until the recording is done. waitUntil sleeps in one-second steps through
 * waitSeconds, reporting progress to an optional listener after each step. It first covers the
 * recording time plus WAIT_CHUNK_SECONDS of grace, in chunks of at most MAX_CHUNK_SECONDS, and
 * then polls the caller's StopCondition every WAIT_CHUNK_SECONDS. An interrupt, or a listener
 * returning false, ends the wait with RecordingInterruptedException.
 */
package com.zendeno.attach.jfr;

import com.zendeno.attach.proxy.attach.AttachNotSupportedException;

import java.io.IOException;

public class AgentResult {
    /**
     * Used both as the grace period added to the recording time and as the polling interval after
     * it.
     */
    public static final long WAIT_CHUNK_SECONDS = 3;
    /**
     * Caps each wait chunk so that the stop condition is checked at least every 10 seconds during
     * the recording.
     */
    public static final int MAX_CHUNK_SECONDS = 10;
    private final int recordingId;
    private final long recordingSeconds;
    private final long startNanos;

    public AgentResult(int recordingId, long recordingSeconds) {
        startNanos = System.nanoTime();
        this.recordingId = recordingId;
        this.recordingSeconds = recordingSeconds;
    }

    public int getRecordingId() {
        return recordingId;
    }

    /**
     * For a 30-second recording, remainingSeconds gives min(33, 10) = 10, then 10, 10 and 3,
     * ending at about 33 s. An early stop is checked only between chunks while time remains; after
     * that, the second loop checks the condition before each 3-second wait.
     */
    public void waitUntil(StopCondition stopCondition, ProgressListener progressListener) throws IOException, AttachNotSupportedException, RecordingInterruptedException {
        // wait out the recording time in chunks, then wait until the stop condition holds
        long remainingSeconds = remainingSeconds();
        while(remainingSeconds > 0) {
            waitSeconds(remainingSeconds, progressListener);
            remainingSeconds = remainingSeconds();
            if(remainingSeconds > 0 && stopCondition.shouldStop()) {
                return;
            }
        }

        while(!stopCondition.shouldStop()) {
            waitSeconds(WAIT_CHUNK_SECONDS, progressListener);
        }
    }

    private void waitSeconds(long chunkSeconds, ProgressListener progressListener) throws RecordingInterruptedException {
        // Thread.interrupted clears the flag as it checks it, so an interrupt is turned into
        // RecordingInterruptedException exactly once.
        for (int i = 0; i < chunkSeconds; ++i) {
            if (Thread.interrupted()) {
                throw new RecordingInterruptedException();
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RecordingInterruptedException();
            }

            if(progressListener != null) {
                // Progress is capped at recording plus grace, for example 33 for 30 seconds, even
                // when the polling phase runs longer.
                long maxSeconds = recordingSeconds + WAIT_CHUNK_SECONDS;
                if(!progressListener.progressPerformed(Math.min(elapsedSeconds(), maxSeconds), recordingSeconds, maxSeconds)) {
                    throw new RecordingInterruptedException();
                }
            }
        }
    }

    private long elapsedSeconds() {
        // Integer division truncates to whole seconds, so 2.9 s counts as 2.
        return (System.nanoTime() - startNanos) / 1000 / 1000 / 1000;
    }

    private long remainingSeconds() {
        // Goes to zero or below once the grace period has passed, which ends the first loop in
        // waitUntil.
        return Math.min(recordingSeconds + WAIT_CHUNK_SECONDS - elapsedSeconds(), MAX_CHUNK_SECONDS);
    }

    @Override
    public String toString() {
        return "JfrRecording{" +
                "id=" + recordingId +
                ", recordingSeconds=" + recordingSeconds +
                ", startNanos=" + startNanos +
                '}';
    }

    public interface StopCondition {
        boolean shouldStop();
    }
}
