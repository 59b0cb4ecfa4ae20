/*
 * Last-in-first-out stack of ints on a native IntArray. push writes at count, pop and peek read
 * the top element, and the array doubles its length when full.
 */
package com.zendeno.core.array.memory;

public class IntQueue implements AutoCloseable {
    private IntArray data;
    private int count;

    public IntQueue() {
        this(16);
    }

    public IntQueue(int initialCapacity) {
        synchronized(this) {
            this.data = new IntArray(initialCapacity);
        }
    }

    public final int pop() {
        if (this.count <= 0) {
            throw new IndexOutOfBoundsException();
        } else {
            // The pre-decrement returns the top element and shrinks count in one step. The slot's
            // content stays in memory.
            return this.data.getInt(--this.count);
        }
    }

    public final void push(int value) {
        // When full, the array is resized to twice its length, e.g. 16 to 32, and the result
        // replaces data before the write.
        if (count == data.getLength()) {
            synchronized(this) {
                data = (IntArray) data.resize(data.getLength() << 1);
            }
        }

        this.data.setInt(count++, value);
    }

    public final int peek() {
        if (count <= 0) {
            throw new IndexOutOfBoundsException();
        } else {
            return this.data.getInt(this.count - 1);
        }
    }

    public final int size() {
        return this.count;
    }

    public final boolean isEmpty() {
        return this.count == 0;
    }

    public final long capacity() {
        return this.data.getLength();
    }

    @Override
    public synchronized void close() {
        this.data.close();
    }

    /**
     * The no-argument constructor falls back to IntQueue(), so its capacity is 16. finalize closes
     * the native array.
     */
    public static class FinalizingIntStack extends IntQueue {
        public FinalizingIntStack() {
        }

        public FinalizingIntStack(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            this.close();
        }
    }
}
