package com.zendeno.core.util;

/**
 * Simple count-down gate, similar to the {@link java.util.concurrent.CountDownLatch} class.
 */
public class CountGate {

    private int count;

    public CountGate(int count) {
        // A count of zero is allowed and makes await return at once.
        if (count < 0) throw new IllegalArgumentException("count < 0");
        this.count = count;
    }

    /**
     * Causes the current thread to wait until the latch has counted down to
     * zero, unless the thread is {@linkplain Thread#interrupt interrupted}.
     *
     * <p>If the current count is zero then this method returns immediately.
     *
     * <p>If the current count is greater than zero then the current
     * thread becomes disabled for thread scheduling purposes and lies
     * dormant until one of two things happen:
     * <ul>
     * <li>The count reaches zero due to invocations of the
     * {@link #countDown} method; or
     * <li>Some other thread {@linkplain Thread#interrupt interrupts}
     * the current thread.
     * </ul>
     *
     * <p>If the current thread:
     * <ul>
     * <li>has its interrupted status set on entry to this method; or
     * <li>is {@linkplain Thread#interrupt interrupted} while waiting,
     * </ul>
     * then {@link InterruptedException} is thrown and the current thread's
     * interrupted status is cleared.
     *
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting
     */
    public void await() throws InterruptedException {
        // Checks the interrupt flag first, so an interrupted thread throws even if the count is
        // already zero.
        if (Thread.interrupted()) throw new InterruptedException();
        synchronized (this) {
            while (count > 0) wait();
        }
    }

    /**
     * Decreases the count of the latch, releasing all waiting threads if
     * the count reaches zero.
     *
     * <p>If the current count is greater than zero then it is decremented.
     * If the new count is zero then all waiting threads are re-enabled for
     * thread scheduling purposes.
     *
     * <p>If the current count equals zero then nothing happens.
     */
    public synchronized void countDown() {
        // Further calls after reaching zero do nothing, so the count never goes negative.
        if (count == 0) return;

        if (--count == 0) {
            notifyAll();
        }
    }

    /**
     * Returns the current count.
     *
     * @return the current count
     */
    public long getCount() {
        // Read without the lock, so another thread may see an outdated count.
        return count;
    }

    /**
     * Returns a string identifying this latch, as well as its state.
     * The state, in brackets, includes the String {@code "Count ="}
     * followed by the current count.
     *
     * @return a string identifying this latch, as well as its state
     */
    @Override
    public String toString() {
        return super.toString() + "[Count = " + getCount() + "]";
    }

}
