/*
 * Keeps a LIFO stack of ints in a native IntNativeArray, with count marking the top. push doubles
 * the array through resize when it is full, and resize hands the existing block to the new array
 * object. close frees the native memory.
 */
package com.zendeno.core.offheap;

public class IntStack implements AutoCloseable {
    private IntNativeArray elements;
    private int count;

    public IntStack() {
        this(16);
    }

    public IntStack(int size) {
        synchronized (this) {
            elements = new IntNativeArray(size);
        }
    }

    /**
     * Only lowers count; the popped slot is left unchanged.
     */
    public final int pop() {
        if (count <= 0)
            throw new IndexOutOfBoundsException();
        return elements.getInt(--count);
    }

    public final void push(int value) {
        // The new length is twice the old one. The old array object gives up its memory to the
        // returned one, so only the new reference is kept.
        if (count == elements.getLength()) {
            synchronized (this) {
                elements = (IntNativeArray) elements.resize(elements.getLength() << 1);
            }
        }
        elements.setInt(count++, value);
    }

    public final int peek() {
        if (count <= 0)
            throw new IndexOutOfBoundsException();
        return elements.getInt(count - 1);
    }

    public final int size() {
        return count;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final long capacity() {
        return elements.getLength();
    }

    @Override
    public synchronized void close() {
        elements.close();
    }
}
