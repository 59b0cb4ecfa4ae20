package com.zendeno.core.util.primitive.sets;

import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.collections.api.sets.AbstractLongSet;
import com.zendeno.core.util.collections2.LongIterator;

import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * An open-addressing hash set of longs held in memory. Zero marks a free slot, so the value zero
 * is kept aside in a flag.
 */
public class LongHashSet extends AbstractLongSet implements LongSetView {
    private long[] slots;
    private int size;
    private boolean hasZero;

    public LongHashSet() {
        this(16);
    }

    public LongHashSet(int capacity) {
        int n = 16;
        while (n < capacity) {
            n <<= 1;
        }
        slots = new long[n];
    }

    public LongHashSet(Collection<Long> values) {
        this(values.size());
        for (Long value : values) {
            add(value);
        }
    }

    public LongHashSet(LongCollection values) {
        this(values.size());
        addAll(values);
    }

    public boolean add(long value) {
        if (value == 0L) {
            if (hasZero) {
                return false;
            }
            hasZero = true;
            size++;
            return true;
        }
        int i = find(slots, value);
        if (slots[i] == value) {
            return false;
        }
        slots[i] = value;
        size++;
        if ((size - (hasZero ? 1 : 0)) * 4 > slots.length * 3) {
            grow();
        }
        return true;
    }

    public boolean contains(long value) {
        if (value == 0L) {
            return hasZero;
        }
        return slots[find(slots, value)] == value;
    }

    public boolean remove(long value) {
        if (value == 0L) {
            if (!hasZero) {
                return false;
            }
            hasZero = false;
            size--;
            return true;
        }
        int i = find(slots, value);
        if (slots[i] != value) {
            return false;
        }
        slots[i] = 0L;
        size--;
        // Reinsert the rest of the cluster so later lookups do not stop at the freed slot.
        int mask = slots.length - 1;
        for (int j = (i + 1) & mask; slots[j] != 0L; j = (j + 1) & mask) {
            long moved = slots[j];
            slots[j] = 0L;
            slots[find(slots, moved)] = moved;
        }
        return true;
    }

    public void clear() {
        java.util.Arrays.fill(slots, 0L);
        hasZero = false;
        size = 0;
    }

    public int size() {
        return size;
    }

    /**
     * Walks the values the set held when the walk began; remove() takes the last value out of the set.
     */
    public LongIterator iterator() {
        final long[] values = new long[size];
        int n = 0;
        if (hasZero) {
            values[n++] = 0L;
        }
        for (long v : slots) {
            if (v != 0L) {
                values[n++] = v;
            }
        }
        return new LongIterator() {
            private int next;
            private boolean canRemove;

            public boolean hasNext() {
                return next < values.length;
            }

            public long next() {
                if (next >= values.length) {
                    throw new NoSuchElementException();
                }
                canRemove = true;
                return values[next++];
            }

            public void remove() {
                if (!canRemove) {
                    throw new IllegalStateException();
                }
                canRemove = false;
                LongHashSet.this.remove(values[next - 1]);
            }
        };
    }

    private static int find(long[] table, long value) {
        int mask = table.length - 1;
        int i = (int) (mix(value) & mask);
        while (table[i] != 0L && table[i] != value) {
            i = (i + 1) & mask;
        }
        return i;
    }

    private static long mix(long value) {
        long h = value * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 32);
    }

    private void grow() {
        long[] old = slots;
        slots = new long[old.length * 2];
        for (long v : old) {
            if (v != 0L) {
                slots[find(slots, v)] = v;
            }
        }
    }
}
