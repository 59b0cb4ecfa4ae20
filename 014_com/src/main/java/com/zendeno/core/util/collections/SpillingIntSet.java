/*
 * Holds non-negative ints in an in-memory delegate until that delegate throws
 * BoundedIntSet.OverflowException on put or add. It then copies every value into a new
 * SpilledIntSet and retries the call there. All other operations forward to whichever delegate is
 * current. Negative inputs are dropped by put and add and reported as absent by contains and
 * remove. Close the set so the current delegate is closed too.
 */
package com.zendeno.core.util.collections;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;

/**
 * A {@link IntFilter} that delegates to an in-memory delegate until it overflows and then
 * migrates all data to a {@link SpilledIntSet}. Negative values are ignored.
 */
public class SpillingIntSet implements IntFilter, AutoCloseable {
    /**
     * Replaced by migrate; isSpilled reports whether the current delegate is the spilled kind.
     */
    private IntFilter delegate;

    public SpillingIntSet(int maxCapacity) {
        synchronized (this) {
            delegate = new IntCollector().collect(x -> x < maxCapacity / 42);
        }
    }

    @Override
    public void put(int x) {
        if (x < 0) {
            return;
        }
        try {
            delegate.put(x);
        } catch (BoundedIntSet.OverflowException e1) {
            migrate();
            // The retry goes to the new delegate, so the value that caused the overflow is kept.
            delegate.put(x);
        }
    }

    @Override
    public boolean add(int x) {
        if (x < 0) {
            return false;
        }
        try {
            return delegate.add(x);
        } catch (BoundedIntSet.OverflowException e) {
            migrate();
            return delegate.add(x);
        }
    }

    /**
     * Runs under the instance lock. The old delegate is closed in finally even if copying fails.
     */
    private synchronized void migrate() {
        IntFilter old = delegate;
        try {
            delegate = new SpilledIntSet();
            for (IntIterator it = old.intIterator(); it.hasNext(); ) {
                delegate.put(it.next());
            }
        } finally {
            closeQuietly(old);
        }
    }

    @Override
    public boolean addAll(IntSequence other) {
        for (IntIterator it = other.intIterator(); it.hasNext(); ) {
            put(it.next());
        }
        // Returns true whether or not any value was new.
        return true;
    }

    @Override
    public boolean addAll(int[] other) {
        for (int i : other) {
            put(i);
        }
        return true;
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public boolean contains(int x) {
        if (x < 0) {
            return false;
        }
        return delegate.contains(x);
    }

    @Override
    public boolean containsAll(IntSequence other) {
        for (IntIterator it = other.intIterator(); it.hasNext(); ) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public IntIterator intIterator() {
        return delegate.intIterator();
    }

    @Override
    public boolean remove(int x) {
        if (x < 0) {
            return false;
        }
        return delegate.remove(x);
    }

    @Override
    public boolean removeAll(IntSequence other) {
        for (IntIterator it = other.intIterator(); it.hasNext(); ) {
            // Negative values are skipped by remove, so they never reach the delegate.
            remove(it.next());
        }
        return true;
    }

    @Override
    public boolean retainAll(IntSequence other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public int[] toArray() {
        return delegate.toArray();
    }

    @Override
    public int[] toArray(int[] ints) {
        return delegate.toArray(ints);
    }

    @Override
    public void compact() {
        delegate.compact();
    }

    public boolean isSpilled() {
        return delegate instanceof SpilledIntSet;
    }

    @Override
    public synchronized void close() {
        closeQuietly(delegate);
    }

    /**
     * Any failure here is rethrown wrapped in RuntimeException, including a delegate that is not
     * AutoCloseable and fails the cast.
     */
    private static void closeQuietly(IntFilter set) {
        try {
            ((AutoCloseable) set).close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A variant that closes itself when it is finalized.
     */
    public static class FinalizingSpillingIntSet extends SpillingIntSet {
        public FinalizingSpillingIntSet(int maxCapacity) {
            super(maxCapacity);
        }

        /**
         * Lets garbage collection close the current delegate if close was not called first.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }
    }
}
