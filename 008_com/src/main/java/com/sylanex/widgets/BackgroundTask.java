package com.sylanex.widgets;

import javax.swing.SwingUtilities;

/**
 * Runs long-running background task and schedules a callback to occur
 * to signal completion in Swing's event dispatch thread.
 */
public abstract class BackgroundTask {
    /**
     * Read and written under the task's monitor so the EDT sees the value stored by the worker
     * thread.
     */
    private Object result;
    private ThreadHolder threadHolder;

    /**
     * Called by the implementation to obtain the result
     * from the compute method.
     *
     * @return result computed by the compute method.
     */
    synchronized protected Object getResult() {
        return result;
    }

    /**
     * Sets the result of this task. This method is called after
     * the compute method returns so that other threads can obtain
     * the result through the getResult method.   
     *
     * @param result result of computation made by compute method.
     */
    private synchronized void setResult(Object result) {
        this.result = result;
    }

    /**
     * Subclass implements a time-consuming background task that this class
     * manages on a separate thread.
     *
     * @return result of the computation performed by the method.
     */
    public abstract Object compute();

    /**
     * Callback method invoked once the compute method completes. This method runs in
     * the event dispatch thread.
     */
    public void onFinished() {
    }

    /**
     * Interrupts and cancels the task if running.
     */
    public void cancel() {
        // After completion or cancel the holder is empty, so cancel is then a no-op apart from
        // clearing again.
        Thread t = threadHolder.getThread();
        if (t != null) {
            t.interrupt();
        }
        threadHolder.clearThread();
    }

    /**
     * Causes the calling thread to block until the background thread processing
     * this task terminates.
     *
     * @return result stored as a result of this task, or <code>null</code> if the
     *         waiting thread was interrupted.
     */
    public Object awaitResult() {
        // Loops until the holder is cleared, since the worker clears it in its finally block just
        // before exiting.
        while (true) {
            Thread t = threadHolder.getThread();
            if (t == null) {
                return getResult();
            }

            try {
                // Wait for task and cleanup to complete.
                t.join();
            } catch (InterruptedException e1) {
                // Restore the interrupt flag and give up waiting.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public BackgroundTask() {
        final Runnable finishCallback = new Runnable() {

            @Override
            public void run() {
                BackgroundTask.this.onFinished();
            }
        };

        final Runnable worker = new Runnable() {

            @Override
            public void run() {
                try {
                    // Store result of the compute method when done.
                    BackgroundTask.this.setResult(BackgroundTask.this.compute());
                } finally {
                    // If successfully run, or exception raised, clear the thread
                    // reference so that awaitResult no longer blocks.
                    threadHolder.clearThread();
                }

                // Schedule follow-up in event dispatch thread.
                SwingUtilities.invokeLater(finishCallback);
            }
        };

        // Prepare background thread to run the task.
        Thread thread = new Thread(worker);
        // One thread per task; start after completion or cancel does nothing because the holder is
        // empty.
        threadHolder = new ThreadHolder(thread);
    }

    /**
     * Starts the background thread processing the task. Code
     * may wait for the result using the awaitResult method.
     */
    public void start() {
        Thread t = threadHolder.getThread();
        if (t != null) {
            t.start();
        }
    }

    private static class ThreadHolder {
        private Thread thread;

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        synchronized Thread getThread() {
            return thread;
        }

        synchronized void clearThread() {
            thread = null;
        }
    }
}
