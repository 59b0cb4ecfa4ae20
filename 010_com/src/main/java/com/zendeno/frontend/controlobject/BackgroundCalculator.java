package com.zendeno.frontend.controlobject;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.task.ProgressMonitor;
import com.zendeno.core.util.progress.ProgressPublisher;
import com.zendeno.core.util.progress.ProgressStatus;
import com.zendeno.core.util.progress.ProgressUpdate;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Runs one calculation at a time on a SwingWorker, with a cooldown after each finished calculation
 * and an optional wait dialog.
 */
public abstract class BackgroundCalculator<R> implements ProgressMonitor {
    private static boolean debug = false;

    /**
     * Cooldown after a finished calculation in which calls that are not immediate are ignored.
     */
    private static final int COOLDOWN_MS = 2000; // ms.
    /**
     * Wait between finish and the flushes of the event thread, and the delay before a wait dialog
     * appears.
     */
    private static final long POLL_MS = 100;

    public interface ItemCalculator<R> {
        public R calculateItems(ProgressPublisher publisher, ProgressMonitor progressMonitor);
    }

    private boolean running = false;

    public interface ItemUpdater<R> {
        void updateItems(R result);
    }

    private long lastFinishedAt = 0;

    private long startedAt;
    private boolean immediate;
    private WaitDialog waitDialog;
    /**
     * Volatile because the worker thread reads it while the event thread sets it from the dialog.
     */
    private volatile boolean cancelled;

    private SwingWorker<R, ProgressUpdate> worker;
    private boolean partialUpdates;

    /**
     * Cancels the execution of the calculation.
     */

    public void cancel() {
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
    }

    @Override
    public boolean isCanceled() {
        return cancelled;
    }

    /**
     * Waits until the background task has finished.
     */

    public void waitForCompletion() {
        if (worker != null && !worker.isDone()) {
            try {
                // The two sleep and flush rounds let done() and queued event-thread work run
                // before this returns.
                worker.get();
                Thread.sleep(POLL_MS);
                GuiUtils.runOnEdtAndWait(() -> { });
                Thread.sleep(POLL_MS);
                GuiUtils.runOnEdtAndWait(() -> { });
            }
            catch (Exception ex) {
                // Any failure, including interruption, is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Triggers the background computation if no computation is in progress and passes the result to the updater.
     *
     * @param calculator - the calculator object.
     * @param immediate  - if true, the computation is triggered even if the cooldown period since the last computation has not
     *                   elapsed.
     * @param updater    - the updater object.
     */

    public void calculate(ItemCalculator<R> calculator, ItemUpdater<R> updater, boolean immediate) {
        startCalculation(calculator, updater, immediate, false);
    }

    /**
     * Triggers a background calculation if the background calculator is not already running.
     *
     * @param calculator     the calculator that runs in the background
     * @param updater        the updater that is invoked on the event thread when the calculation is complete
     * @param immediate      if true, the background calculation is started even within the cooldown period
     *                       of {@link #COOLDOWN_MS} milliseconds and a wait dialog may be shown.
     * @param partialUpdates if true and a previous calculation has finished, no progress is shown while the
     *                       calculation is in progress.
     */

    public void startCalculation(ItemCalculator<R> calculator, ItemUpdater<R> updater, boolean immediate,
                                 boolean partialUpdates) {
        // Must run on the event thread because the state below is not synchronized.
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException();
        }
        // A new run starts when idle, or when an immediate request arrives while a run that is not
        // immediate is going; that old worker keeps running.
        if (!running || (immediate && !this.immediate)) {
            // Second condition permits switching to immediate calculation
            // if we weren't immediate before
        }
        else {
            logMessage("already running");
            return;
        }
        long now = System.currentTimeMillis();
        // Example: finishing at 10000 ms and asking again at 11500 ms without immediate is
        // ignored, since 1500 is below 2000.
        if (!immediate && now - lastFinishedAt < COOLDOWN_MS) {
            logMessage("in cooldown");
            return;
        }

        this.startedAt = System.currentTimeMillis();
        this.immediate = immediate;
        this.cancelled = false;
        // Partial updates apply only after at least one finished calculation.
        this.partialUpdates = partialUpdates && lastFinishedAt > 0;

        if (waitDialog != null && waitDialog.isOpen()) {
            waitDialog.close();
        }

        runWorker(calculator, updater);
    }

    private void runWorker(ItemCalculator<R> calculator, ItemUpdater<R> updater) {
        running = true;
        worker = new SwingWorker<>() {
            @Override
            protected R doInBackground() throws Exception {
                logMessage("start calculation");
                return calculator.calculateItems(s -> publish(s), BackgroundCalculator.this);
            }

            @Override
            protected void process(List<ProgressUpdate> updates) {
                // Progress that arrives after completion is dropped.
                if (isDone()) {
                    return;
                }
                if (partialUpdates) {
                    return;
                }
                try {
                    if (!updates.isEmpty()) {
                        ProgressUpdate latest = updates.getLast();

                        if (waitDialog != null && waitDialog.isVisible()) {
                            ProgressStatus status = latest.getStatus();
                            waitDialog.setMessage(status.getText());
                            waitDialog.setProgress(latest.getProgress());
                        }
                        else if (!cancelled && (waitDialog == null || !waitDialog.isOpen()) && immediate
                                 && System.currentTimeMillis() - startedAt > POLL_MS) {
                            showWaitDialog(latest);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void done() {
                try {
                    if (waitDialog != null && waitDialog.isVisible()) {
                        waitDialog.setVisible(false);
                    }
                    // Exceptions from the calculation, including cancellation, are printed and the
                    // updater is skipped; a null result is skipped too.
                    R result = get();
                    if (result != null) {
                        showResult(result, " in " + (System.currentTimeMillis() - startedAt) + " ms");
                        updater.updateItems(result);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    // Runs on every outcome, so the cooldown begins and later calls are not
                    // blocked by the running flag.
                    lastFinishedAt = System.currentTimeMillis();
                    running = false;
                }
            }
        };

        worker.execute();
        if (immediate) {
            // If the run is still going after 100 ms, an indeterminate dialog is shown.
            Timer timer = new Timer((int) POLL_MS, e -> {
                if (!worker.isDone() && !partialUpdates) {
                    showWaitDialog((ProgressUpdate) null);
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    private void showWaitDialog(ProgressUpdate latest) {
        if (FrontendApplication.getApplication().isShuttingDown()) {
            return;
        }
        String title = latest != null ? latest.getStatus().getText() : HeapWalkerMessages.getString("calculating.label");
        // The dialog is created once and reused.
        if (waitDialog == null) {
            waitDialog = new WaitDialog(BaseFrame.getCurrentWindow(), Messages.getString("please.wait.title"), false, title, null, true, null, null);
        }
        // Indeterminate when there is no progress update yet.
        waitDialog.setIndeterminate(latest == null);
        waitDialog.setVisible(true);
        waitDialog.setCancelAction(() -> cancelled = true);
    }

    protected abstract void showResult(R result, String elapsed);

    protected void logMessage(String msg) {
        if (debug) {
            System.err.println(msg);
        }
    }
}
