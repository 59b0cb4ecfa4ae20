package com.zendeno.core.util.collections.ids;

import com.zendeno.core.util.collections2.IntIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Object ids of a heap analysis in the order they were added, kept in a growing int array.
 * Duplicates are kept; callers that need each id once add each id once.
 */
public class IdSet {
    private int[] ids;
    private int size;

    public IdSet() {
        this(10);
    }

    public IdSet(int capacity) {
        ids = new int[Math.max(1, capacity)];
    }

    public boolean add(int id) {
        if (size == ids.length) {
            ids = Arrays.copyOf(ids, Math.max(ids.length * 2, size + 1));
        }
        ids[size++] = id;
        return true;
    }

    /**
     * Appends all ids of the other set, in its order; a null set adds nothing.
     */
    public boolean addAll(IdSet other) {
        if (other == null || other.size == 0) {
            return false;
        }
        if (size + other.size > ids.length) {
            ids = Arrays.copyOf(ids, Math.max(ids.length * 2, size + other.size));
        }
        System.arraycopy(other.ids, 0, ids, size, other.size);
        size += other.size;
        return true;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return ids[index];
    }

    /**
     * The id at the given position; the same as get.
     */
    public int idAt(int index) {
        return get(index);
    }

    /**
     * Removes the id at the given position and returns it; the ids after it move up by one, so
     * removing the last one, as a stack does, moves nothing.
     */
    public int removeAt(int index) {
        int id = get(index);
        System.arraycopy(ids, index + 1, ids, index, size - index - 1);
        size--;
        return id;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Keeps the allocated array, so the set can be filled again without growing.
     */
    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(ids, size);
    }

    /**
     * Iterates the ids in the order added; remove drops the id last returned.
     */
    public IntIterator cursor() {
        return new IntIterator() {
            private int next;
            private int last = -1;

            public boolean hasNext() {
                return next < size;
            }

            public int next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                last = next;
                return ids[next++];
            }

            public void remove() {
                if (last < 0) {
                    throw new IllegalStateException();
                }
                removeAt(last);
                next = last;
                last = -1;
            }
        };
    }

    public IntIterator openCursor() {
        return cursor();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(ids[i]);
        }
        return sb.append(']').toString();
    }
}
