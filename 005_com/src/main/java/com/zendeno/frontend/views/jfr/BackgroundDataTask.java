/*
 * Wait card added to a view that shows a calculating message while a CompletableFuture runs, then
 * switches the view to a done state once the result arrives. The factory methods build the panel
 * and register it on the view under the WAIT card name. whenComplete shows WAIT if the future is
 * unfinished. On completion it runs an optional finish consumer, moving it to a shared background
 * thread when the predicate asks. It then always applies the done state and the complete consumer
 * on the Swing event thread. Progress events feed the progress model, and autoFinish suppresses
 * the inherited refresh.
 */
package com.zendeno.frontend.views.jfr;

import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.WaitPanel;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class BackgroundDataTask extends WaitPanel<FrontendContext> implements ProgressListener {
    public static final String WAIT = "wait";
    /**
     * Shared by every task, and single-threaded, so background deliveries from different views run
     * one after another.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    public static BackgroundDataTask create(ViewPanel<FrontendContext> view) {
        // Without an explicit done state the view switches to the "enabled" card when finished.
        return create(view, "enabled");
    }

    public static BackgroundDataTask create(ViewPanel<FrontendContext> view, String doneState) {
        BackgroundDataTask task = new BackgroundDataTask(view, doneState);
        view.addCard(task, WAIT);
        return task;
    }

    public static BackgroundDataTask createEnabled(ViewPanel<FrontendContext> view) {
        return create(view).setAutoFinish(true);
    }

    public static BackgroundDataTask createEnabled(ViewPanel<FrontendContext> view, String doneState) {
        return create(view, doneState).setAutoFinish(true);
    }

    private BackgroundDataTask(ViewPanel<FrontendContext> view, String doneState) {
        super(view, JfrMessages.getString("calculating.data.label"));
        this.doneState = doneState;
    }

    private String doneState;
    private boolean autoFinish;

    public BackgroundDataTask setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
        return this;
    }

    @Override
    public boolean shouldRefresh() {
        return false;
    }

    public <T> void whenDone(CompletableFuture<T> future, Consumer<T> complete) {
        whenComplete(future, null, complete, null);
    }

    public <T> void whenComplete(CompletableFuture<T> future, Consumer<T> finish, Consumer<T> complete, Predicate<T> onBackground) {
        // Only an unfinished future switches to WAIT here; an already-completed one is delivered
        // without showing the wait card.
        boolean running = !future.isDone();
        if (running) {
            getStatusPanel().setStatus(WAIT);
        }
        future.thenAccept((value) -> {
            Runnable deliver = () -> deliver(finish, complete, value);
            // results completed on the event thread are handed to the background executor if requested
            if (EventQueue.isDispatchThread() && onBackground != null && onBackground.test(value)) {
                // WAIT is shown again because the delivery, including the finish consumer, now
                // runs off the event thread.
                getStatusPanel().setStatus(WAIT);
                executor.execute(deliver);
            } else {
                deliver.run();
            }
        }).exceptionally((e1) -> {
            // Failures are printed unless the future was cancelled; returning null ends the chain
            // without rethrowing.
            if (!future.isCancelled()) {
                e1.printStackTrace();
            }
            return null;
        });
    }

    /**
     * finish runs on the current thread and marks the progress model complete first; the status
     * change and the complete consumer are posted to the event thread afterwards, so complete
     * never runs before finish.
     */
    private <T> void deliver(Consumer<T> finish, Consumer<T> complete, T value) {
        if (finish != null) {
            progressPanel.getModel().setCompleted(true);
            finish.accept(value);
        }
        EventQueue.invokeLater(() -> {
            getStatusPanel().setStatus(doneState);
            if (complete != null) {
                complete.accept(value);
            }
        });
    }

    @Override
    public void progressAvailable(ProgressInfo event) {
        progressPanel.getModel().setProgress(event.getProgress());
    }

    @Override
    public void refresh() {
        // With autoFinish set, the inherited refresh is skipped entirely.
        if (!autoFinish) {
            super.refresh();
        }
    }
}
