/*
 * Runs one unit of work and lets other threads wait for it to reach a stage, in the order
 * BLOCKING, DOMINATOR_TREE, STORING, FINISHED. The work reports progress with setProgress and
 * advances with setStage. While the stage is BLOCKING, progress goes straight to the snapshot;
 * after that it is parked in volatile fields that awaitStage passes on while it polls. doneLatch
 * opens on the first tracked stage change or when run ends, and a failure is recorded in error and
 * failedStage rather than thrown.
 */
package com.zendeno.core.storage;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.events.ProgressState;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatefulTask implements Runnable {
    private AbstractHeapAnalysis snapshot;
    private final boolean trackStages;
    private final Callable<Object> work;
    private ProgressState lastPhase;
    private int lastPercent;
    /**
     * Volatile because waiting threads poll it while the worker thread changes it.
     */
    private volatile TaskStage stage = TaskStage.BLOCKING;
    private volatile Throwable error;
    private volatile ProgressState pendingPhase;
    private volatile int pendingPercent;
    private volatile TaskStage failedStage = TaskStage.BLOCKING;
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    private AtomicBoolean started = new AtomicBoolean();
    /**
     * Taken at construction, so the printed benchmark times include the time before run starts.
     */
    private long startNanos = System.nanoTime();

    private static final boolean benchmarkEnabled = Boolean.getBoolean("zendeno.benchmark");

    public StatefulTask(AbstractHeapAnalysis snapshot, boolean trackStages, Callable<Object> work) {
        this.snapshot = snapshot;
        this.trackStages = trackStages;
        this.work = work;
    }

    public void setProgress(ProgressState phase, long percent) {
        // The long percent is cast to int.
        setProgress(phase, (int) percent);
    }

    public void setProgress(ProgressState phase, int percent) {
        // Repeating the same phase and percent does nothing, so repeated calls do not send
        // duplicate reports.
        if (phase != lastPhase || percent != lastPercent) {
            lastPhase = phase;
            lastPercent = percent;
            if (stage == TaskStage.BLOCKING) {
                snapshot.reportProgress(phase, percent);
            } else {
                // Stored for awaitStage to report from the waiting thread.
                pendingPhase = phase;
                pendingPercent = percent;
            }
        }
    }

    public Throwable getError() {
        return error;
    }

    public TaskStage getFailedStage() {
        return failedStage;
    }

    /**
     * start() runs first, so writeInitialStatistics fires before any stage change is seen. If trackStages
     * is false, the stage stays BLOCKING until run finishes. The latch has a count of one, so
     * later countDowns do nothing.
     */
    public void setStage(TaskStage stage) throws IOException {
        start();
        if (trackStages) {
            this.stage = stage;

            if (benchmarkEnabled && stage == TaskStage.DOMINATOR_TREE) {
                System.out.println("BLOCKING TIME: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            }

            doneLatch.countDown();
        }
    }

    public void awaitStage(TaskStage desiredStage) {
        // Waiting for BLOCKING means waiting on the latch, which opens at the first tracked stage
        // change or when run ends; an interrupt is rethrown wrapped in a RuntimeException.
        if (desiredStage == TaskStage.BLOCKING) {
            try {
                doneLatch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            boolean waited = false;
            // Loops until the stage is strictly past the desired one, polling every 100 ms. For
            // example, awaitStage(DOMINATOR_TREE) returns only once the stage is STORING or
            // FINISHED.
            while (stage.ordinal() <= desiredStage.ordinal()) {
                waited = true;

                if (pendingPhase != null)
                    snapshot.reportProgress(pendingPhase, pendingPercent);

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop keeps waiting.
                    e.printStackTrace();
                }
            }

            // Only DOMINATOR_TREE or STORING can reach this check, and the progress reset happens
            // only if the loop actually waited.
            if (waited && desiredStage.ordinal() <= TaskStage.STORING.ordinal())
                snapshot.reportProgress(ProgressState.COLLECTING_DATA, 0);
        }
    }

    @Override
    public void run() {
        try {
            work.call();
        } catch (Throwable e) {
            error = e;
            // The stage at the moment of failure is kept, so callers can tell how far the work
            // got; nothing is rethrown, and callers must check getError.
            failedStage = stage;
        } finally {
            // Runs on success and on failure, so the stage becomes FINISHED and the latch opens in
            // both cases.
            stage = TaskStage.FINISHED;

            if (benchmarkEnabled) {
                System.out.println("TOTAL TIME: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            }

            doneLatch.countDown();
        }
    }

    /**
     * Ends the tracked stages early when nothing is left to store; waiters are released at once.
     */
    public void finish() throws IOException {
        setStage(TaskStage.FINISHED);
    }

    public void start() throws IOException {
        // compareAndSet makes writeInitialStatistics fire only once, even if setStage and start race.
        if (started.compareAndSet(false, true)) {
            snapshot.writeInitialStatistics();
        }
    }

    /**
     * awaitStage compares ordinals, so the order of these constants defines the progression.
     */
    public enum TaskStage {
        BLOCKING("blocking"),
        DOMINATOR_TREE("biggest object calculation"),
        STORING("analysis storage"),
        FINISHED("finished");

        private final String label;

        TaskStage(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
