package com.zendeno.core.engine.storage.array;

/**
 * A first-in first-out queue of int values for breadth-first walks over the heap: poll returns
 * the value added earliest. Kept in a ring buffer that doubles when full. Closing releases the
 * buffer; the queue is empty afterwards.
 */
public class IntQueue implements AutoCloseable {
    private int[] data;
    private int head;
    private int count;

    public IntQueue() {
        this(16);
    }

    public IntQueue(int initialCapacity) {
        data = new int[Math.max(initialCapacity, 1)];
    }

    public void add(int value) {
        if (count == data.length) {
            // The ring is unrolled into a buffer of twice the size, oldest value first.
            int[] grown = new int[data.length << 1];
            int firstPart = Math.min(count, data.length - head);
            System.arraycopy(data, head, grown, 0, firstPart);
            System.arraycopy(data, 0, grown, firstPart, count - firstPart);
            data = grown;
            head = 0;
        }
        data[(head + count) % data.length] = value;
        count++;
    }

    /**
     * Removes and returns the oldest value. An empty queue throws NoSuchElementException.
     */
    public int poll() {
        if (count == 0) {
            throw new java.util.NoSuchElementException();
        }
        int value = data[head];
        head = (head + 1) % data.length;
        count--;
        return value;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public void close() {
        data = new int[1];
        head = 0;
        count = 0;
    }
}
