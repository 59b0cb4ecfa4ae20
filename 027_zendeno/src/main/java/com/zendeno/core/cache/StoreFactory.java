package com.zendeno.core.cache;

import com.zendeno.core.collections.api.store.LongStore;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.index.DefaultHeapIndex;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.util.primitive.sets.LongHashSet;
import com.zendeno.core.util.primitive.sets.LongSetView;

import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Creates the long stores of the heap reader. The width argument is the id size of the dump, 4 or
 * 8 bytes, which a file store uses as its entry size.
 */
public class StoreFactory {
    /**
     * Appends to a spill file are buffered in chunks of this many entries.
     */
    private static final int SPILL_BUFFER_ENTRIES = 4096;

    private StoreFactory() {
    }

    /**
     * A store that keeps its values in memory.
     */
    public static StoreBase createStore(int idSize) {
        return new MemoryStore();
    }

    /**
     * A store backed by a temporary file, for contents that have outgrown memory; threshold is the
     * size at which the caller spilled.
     */
    public static StoreBase createSpillStore(int idSize, int threshold) throws IOException {
        return new FileLongStore(idSize, SPILL_BUFFER_ENTRIES);
    }

    /**
     * A list of ids (an in-memory store) for the dump's id size.
     */
    public static StoreBase newList(int idSize) {
        return createStore(idSize);
    }

    /**
     * An empty id set for the dump's id size.
     */
    public static LongSetView create(int idSize) {
        return new LongHashSet();
    }

    /**
     * An empty id set sized for expected ids, at most limit of them kept presized.
     */
    public static LongSetView create(int idSize, int expected, long limit) {
        return new LongHashSet((int) Math.min(Math.min(expected, limit), 1 << 20));
    }

    public static LongSetView createSet(int idSize) {
        return create(idSize);
    }

    public static LongSetView createSetView(int idSize) {
        return create(idSize);
    }

    public static LongSetView newSet(int idSize) {
        return create(idSize);
    }

    public static LongSetView createLongSet(int idSize, int expected, long limit) {
        return create(idSize, expected, limit);
    }

    /**
     * An id set holding the given ids.
     */
    public static LongSetView newSetOf(int idSize, Collection<Long> ids) {
        LongSetView set = new LongHashSet(ids.size() * 4 / 3 + 1);
        for (Long id : ids) {
            set.add(id);
        }
        return set;
    }

    /**
     * An empty index of objects by id for the dump's id size.
     */
    public static <T> HeapIndex<T> createIndex(int idSize) {
        return new DefaultHeapIndex<T>();
    }

    private static final class MemoryStore extends LongStore {
        private long[] values = new long[16];
        private int size;

        public boolean add(long value) {
            if (size == values.length) {
                long[] grown = new long[size + (size >> 1)];
                System.arraycopy(values, 0, grown, 0, size);
                values = grown;
            }
            values[size++] = value;
            return true;
        }

        public long get(int index) {
            checkIndex(index);
            return values[index];
        }

        /**
         * Returns the value that was replaced.
         */
        public long set(int index, long value) {
            checkIndex(index);
            long old = values[index];
            values[index] = value;
            return old;
        }

        public int size() {
            return size;
        }

        public void clear() {
            size = 0;
        }

        public long removeAt(int index) {
            checkIndex(index);
            long value = values[index];
            System.arraycopy(values, index + 1, values, index, size - index - 1);
            size--;
            return value;
        }

        public LongIterator iterator() {
            return new LongIterator() {
                private int next;
                private int last = -1;

                public boolean hasNext() {
                    return next < size;
                }

                public long next() {
                    if (next >= size)
                        throw new NoSuchElementException();
                    last = next++;
                    return values[last];
                }

                public void remove() {
                    if (last < 0)
                        throw new IllegalStateException();
                    removeAt(last);
                    next = last;
                    last = -1;
                }
            };
        }

        private void checkIndex(int index) {
            if (index < 0 || index >= size)
                throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
