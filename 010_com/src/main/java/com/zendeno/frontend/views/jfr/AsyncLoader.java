package com.zendeno.frontend.views.jfr;

import com.zendeno.frontend.export.ViewBase;
import com.zendeno.frontend.ui.browser.loading.ViewStateHandler;
import com.zendeno.frontend.views.jfr.browser.AsyncCalculation;
import com.zendeno.frontend.Frontend;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * View state handler that shows a loading state while an async calculation runs and delivers its
 * result to the GUI thread.
 */
public class AsyncLoader extends ViewStateHandler<Frontend>
{
    /**
     * One shared thread runs lengthy deliveries in order, so the event dispatch thread stays free.
     */
    private static Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * When set, release is ignored so the handler stays in effect.
     */
    private boolean waiting;

    public static AsyncLoader create(ViewBase<Frontend> browser) {
        return createWith(browser, "enabled");
    }

    public static AsyncLoader createWith(ViewBase<Frontend> browser, String trigger) {
        AsyncLoader loader = new AsyncLoader(browser, trigger);
        browser.addStateHandler(loader, "wait");
        return loader;
    }

    public static AsyncLoader createAndWait(ViewBase<Frontend> browser) {
        return create(browser).setWaiting(true);
    }

    public static AsyncLoader createAndWaitWith(ViewBase<Frontend> browser, String trigger) {
        return createWith(browser, trigger).setWaiting(true);
    }

    private AsyncLoader(ViewBase<Frontend> browser, String trigger) {
        super(browser, trigger);
    }

    public AsyncLoader setWaiting(boolean waiting) {
        this.waiting = waiting;
        return this;
    }

    /**
     * Starts disabled, so the loading state only appears when a calculation is pending.
     */
    public boolean isInitiallyEnabled() {
        return false;
    }

    public <T> void load(AsyncCalculation<T, ?> snapshot, Consumer<T> consumer) {
        loadAsync(snapshot, null, consumer, null);
    }

    /**
     * Start the calculation and call the sync function when the result is there.
     *
     * @param resultProducer Something that produces a {@link AsyncCalculation#getFuture() future} representing the
     * result of the calculation.
     * @param retain A function to be called on the calculated value before the sync function. If nothing needs
     * to be done, null can be passed.
     * @param sync A function to be called on the calculated value. The code will run on the GUI thread. If this
     * isn't needed, null can be passed.
     * @param lengthyEval Predicate to evaluate as to whether the action performed after load is potentially lengthy and should be performed asynchronously.
     */
    public <T> void loadAsync(AsyncCalculation<T, ?> resultProducer, Consumer<T> retain, Consumer<T> sync, Predicate<T> lengthyEval) {
        CompletableFuture<T> task = resultProducer.getFuture();
        // remember whether the calculation was still pending
        boolean actuallyLoading = !task.isDone();
        if (actuallyLoading) {
            start();
            resultProducer.addHandler(this);
        }

        task.thenAccept(result -> {
            final Runnable syncOp = () -> deliver(retain, sync, result);
            // A lengthy result completed on the dispatch thread is handed to the executor and the
            // view shows the wait state meanwhile.
            if (EventQueue.isDispatchThread() && lengthyEval != null && lengthyEval.test(result)) {
                getView().activateState("wait");
                EXECUTOR.execute(syncOp);
            } else {
                syncOp.run();
            }
        }).exceptionally(t -> {
            // Don't spam the log on cancellation.
            if (!task.isCancelled()) {
                t.printStackTrace();
            }
            return null;
        });

        // cancel the calculation if the view has no window
        if (actuallyLoading && resultProducer.getView().getWindow() == null) {
            resultProducer.cancel();
        }
    }

    /**
     * retain runs on the calling thread; finish and sync always run later on the event dispatch
     * thread.
     */
    private <T> void deliver(Consumer<T> retain, Consumer<T> sync, T data) {
        if (retain != null) {
            // A retain function marks the session as loaded before it runs.
            JfrSession.getInstance().setLoaded(true);
            retain.accept(data);
        }

        EventQueue.invokeLater(
                () -> {
                    finish();
                    if (sync != null) {
                        sync.accept(data);
                    }
                });
    }

    @Override
    public void release() {
        if (!waiting) super.release();
    }
}
