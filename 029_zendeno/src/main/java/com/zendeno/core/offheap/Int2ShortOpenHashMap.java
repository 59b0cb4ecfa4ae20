/*
 * Maps int keys to short values with open addressing and linear probing over two native arrays
 * that share slot positions. Key 0 marks an empty slot, so the key 0 itself is kept apart in the
 * extra slot at index capacity and tracked by hasZeroKey. Lookups hash with HashCommon.mix masked
 * to the table size and walk forward until they hit the key or an empty slot. Inserts grow the
 * table through rehash once count passes maxFill, and removals close gaps with shiftKeys and may
 * halve the table. Callers must call close to free the native memory.
 */
package com.zendeno.core.offheap;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.AbstractInt2ShortMap;
import it.unimi.dsi.fastutil.ints.Int2ShortMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.fastutil.shorts.ShortCollection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class Int2ShortOpenHashMap extends AbstractInt2ShortMap implements Hash, AutoCloseable {
    private static final boolean DEBUG = false;
    protected transient IntNativeArray keys;
    // the slot at index capacity holds the value of key 0
    protected transient ShortNativeArray values;
    /**
     * Capacity is always a power of two, so hash & mask is the hash modulo capacity and pos + 1 &
     * mask wraps from the last slot back to 0.
     */
    protected transient int mask;
    /**
     * When true, the key 0 is present and its value sits in the slot at index capacity; the slot
     * itself carries no marker.
     */
    protected transient boolean hasZeroKey;
    protected transient int capacity;
    /**
     * Entry count at which the next insert triggers a rehash, derived from capacity and
     * loadFactor.
     */
    protected transient int maxFill;
    /**
     * Lower bound for shrinking: removals never halve the table back below the size chosen at
     * construction.
     */
    protected final transient int initialCapacity;
    /**
     * Counts every entry including the key 0, so it is one more than the number of occupied
     * ordinary slots when hasZeroKey is set.
     */
    protected int count;
    protected final float loadFactor;

    /**
     * With the default 16 and 0.75, arraySize gives nextPowerOfTwo(ceil(16 / 0.75)) = 32, so
     * maxFill is 24 and each native array has 33 slots.
     */
    public Int2ShortOpenHashMap(int expected, float f) {
        if (!(f <= 0.0F) && !(f >= 1.0F)) {
            if (expected < 0) {
                throw new IllegalArgumentException("The expected number of elements must be nonnegative");
            } else {
                this.loadFactor = f;
                this.capacity = HashCommon.arraySize(expected, f);
                this.initialCapacity = this.capacity;
                this.mask = this.capacity - 1;
                this.maxFill = HashCommon.maxFill(this.capacity, f);
                // One slot more than capacity, so the zero-key slot sits past the probed range and
                // probing never reaches it.
                this.keys = new IntNativeArray(this.capacity + 1);
                this.values = new ShortNativeArray(this.capacity + 1);
            }
        } else {
            throw new IllegalArgumentException("Load factor must be greater than 0 and smaller than 1");
        }
    }

    public Int2ShortOpenHashMap(int expected) {
        this(expected, 0.75F);
    }

    public Int2ShortOpenHashMap() {
        this(16, 0.75F);
    }

    public Int2ShortOpenHashMap(Map<? extends Integer, ? extends Short> m, float f) {
        this(m.size(), f);
        this.putAll(m);
    }

    public Int2ShortOpenHashMap(Map<? extends Integer, ? extends Short> m) {
        this(m, 0.75F);
    }

    public Int2ShortOpenHashMap(Int2ShortMap m, float f) {
        this(m.size(), f);
        this.putAll(m);
    }

    public Int2ShortOpenHashMap(Int2ShortMap m) {
        this(m, 0.75F);
    }

    public Int2ShortOpenHashMap(int[] k, short[] v, float f) {
        this(k.length, f);
        if (k.length != v.length) {
            throw new IllegalArgumentException("The key array and the value array have different lengths (" + k.length + " and " + v.length + ")");
        } else {
            for(int i = 0; i < k.length; ++i) {
                this.put(k[i], v[i]);
            }

        }
    }

    public Int2ShortOpenHashMap(int[] k, short[] v) {
        this(k, v, 0.75F);
    }

    /**
     * Number of nonzero keys stored in the table proper; rehash uses it to know how many occupied
     * slots to move.
     */
    private int realSize() {
        return this.hasZeroKey ? this.count - 1 : this.count;
    }

    public void ensureCapacity(int capacity) {
        int needed = HashCommon.arraySize(capacity, this.loadFactor);
        if (needed > this.capacity) {
            this.rehash(needed);
        }

    }

    /**
     * Example: 100 entries at load factor 0.75 need ceil(133.3) = 134, rounded up to 256. The
     * result is clamped to between 2 and 2^30 slots.
     */
    private void ensureCapacityFor(long required) {
        int newCapacity = (int)Math.min(1073741824L, Math.max(2L, HashCommon.nextPowerOfTwo((long)Math.ceil(required / this.loadFactor))));
        if (newCapacity > this.capacity) {
            this.rehash(newCapacity);
        }

    }

    /**
     * Shrinks to half size only when the table has grown past its initial capacity, is larger than
     * 16, and holds fewer than a quarter of maxFill entries.
     */
    private short removeAt(int pos) {
        short oldValue = this.values.getShort((long)pos);
        --this.count;
        this.shiftKeys(pos);
        if (this.capacity > this.initialCapacity && this.count < this.maxFill / 4 && this.capacity > 16) {
            this.rehash(this.capacity / 2);
        }

        return oldValue;
    }

    /**
     * Only the flag and the count change; the old value stays in the slot until it is overwritten.
     */
    private short removeZeroKey() {
        this.hasZeroKey = false;
        short oldValue = this.values.getShort((long)this.capacity);
        --this.count;
        if (this.capacity > this.initialCapacity && this.count < this.maxFill / 4 && this.capacity > 16) {
            this.rehash(this.capacity / 2);
        }

        return oldValue;
    }

    @Override
    public void putAll(Map<? extends Integer, ? extends Short> m) {
        // Sizes the table once for the incoming entries so that super.putAll, which inserts one by
        // one, does not rehash repeatedly.
        if (this.loadFactor <= 0.5F) {
            this.ensureCapacity(m.size());
        } else {
            this.ensureCapacityFor((long)(this.size() + m.size()));
        }

        super.putAll(m);
    }

    // returns the slot of k, or -(insertion slot + 1) if k is absent
    private int findIndex(int k) {
        if (k == 0) {
            return this.hasZeroKey ? this.capacity : -(this.capacity + 1);
        } else {
            IntNativeArray keys = this.keys;
            int curr;
            int pos;
            // Starts at the hashed slot; an empty slot (key 0) ends the probe and is where an
            // absent key would be inserted.
            if ((curr = keys.getInt((long)(pos = HashCommon.mix(k) & this.mask))) == 0) {
                return -(pos + 1);
            } else if (k == curr) {
                return pos;
            } else {
                do {
                    if ((curr = keys.getInt((long)(pos = pos + 1 & this.mask))) == 0) {
                        return -(pos + 1);
                    }
                } while(k != curr);

                return pos;
            }
        }
    }

    /**
     * pos comes from findIndex's negative result. The value capacity means the key is 0, and the
     * flag is set so later lookups see it.
     */
    private void insert(int pos, int k, short v) {
        if (pos == this.capacity) {
            this.hasZeroKey = true;
        }

        this.keys.setInt((long)pos, k);
        this.values.setShort((long)pos, v);
        // The old count is compared, so with maxFill 24 the rehash fires when count goes from 24
        // to 25. It grows to arraySize(26, 0.75) = 64.
        if (this.count++ >= this.maxFill) {
            this.rehash(HashCommon.arraySize(this.count + 1, this.loadFactor));
        }

    }

    @Override
    public short put(int k, short v) {
        int pos = this.findIndex(k);
        if (pos < 0) {
            this.insert(-pos - 1, k, v);
            return this.defRetValue;
        } else {
            short oldValue = this.values.getShort((long)pos);
            this.values.setShort((long)pos, v);
            return oldValue;
        }
    }

    private short addToAt(int pos, short incr) {
        short oldValue = this.values.getShort((long)pos);
        this.values.setShort((long)pos, (short)(oldValue + incr));
        return oldValue;
    }

    /**
     * Adds incr to the value of k, treating a missing key as defRetValue. It returns the value
     * before the addition, which is defRetValue for a new key. The sum wraps in short arithmetic.
     */
    public short addTo(int k, short incr) {
        int pos;
        if (k == 0) {
            if (this.hasZeroKey) {
                return this.addToAt(this.capacity, incr);
            }

            pos = this.capacity;
            // The flag is set before the value is written; the shared tail then stores k = 0 and
            // the value at slot capacity.
            this.hasZeroKey = true;
        } else {
            IntNativeArray key = this.keys;
            int curr;
            if ((curr = key.getInt((long)(pos = HashCommon.mix(k) & this.mask))) != 0) {
                if (curr == k) {
                    return this.addToAt(pos, incr);
                }

                while((curr = key.getInt((long)(pos = pos + 1 & this.mask))) != 0) {
                    if (curr == k) {
                        return this.addToAt(pos, incr);
                    }
                }
            }
        }

        this.keys.setInt((long)pos, k);
        // A new key starts from the default return value, so the stored value is defRetValue +
        // incr.
        this.values.setShort((long)pos, (short)(this.defRetValue + incr));
        if (this.count++ >= this.maxFill) {
            this.rehash(HashCommon.arraySize(this.count + 1, this.loadFactor));
        }

        return this.defRetValue;
    }

    // closes the gap left at pos by moving following entries of the probe sequence back
    protected final void shiftKeys(int pos) {
        IntNativeArray keys = this.keys;
        ShortNativeArray values = this.values;

        do {
            // last is the gap to fill. The scan looks forward for the first entry whose home slot
            // does not lie cyclically within (last, pos], because only such an entry may move back
            // into the gap without breaking its probe chain.
            int last = pos;
            pos = pos + 1 & this.mask;

            int curr;
            while((curr = keys.getInt((long)pos)) != 0) {
                int slot = HashCommon.mix(curr) & this.mask;
                // The two branches handle the non-wrapped and the wrapped range between last and
                // pos.
                if (last <= pos) {
                    if (last >= slot || slot > pos) {
                        break;
                    }
                } else if (last >= slot && slot > pos) {
                    break;
                }

                pos = pos + 1 & this.mask;
            }

            // Reaching an empty slot means nothing further belongs before the gap, so the gap is
            // marked empty and the shift ends.
            if (curr == 0) {
                keys.setInt((long)last, 0);
                return;
            }

            // Moves the entry into the gap; the loop then repeats with the vacated slot at pos as
            // the new gap.
            keys.setInt((long)last, curr);
            values.setShort((long)last, values.getShort((long)pos));
        } while(!DEBUG);

    }

    @Override
    public short remove(int k) {
        // Key 0 is handled through the flag. Other keys probe like findIndex, return defRetValue
        // when absent, and otherwise hand the slot to removeAt.
        if (k == 0) {
            return this.hasZeroKey ? this.removeZeroKey() : this.defRetValue;
        } else {
            IntNativeArray keys = this.keys;
            int curr;
            int pos;
            if ((curr = keys.getInt((long)(pos = HashCommon.mix(k) & this.mask))) == 0) {
                return this.defRetValue;
            } else if (k == curr) {
                return this.removeAt(pos);
            } else {
                do {
                    if ((curr = keys.getInt((long)(pos = pos + 1 & this.mask))) == 0) {
                        return this.defRetValue;
                    }
                } while(k != curr);

                return this.removeAt(pos);
            }
        }
    }

    @Override
    public short get(int k) {
        // Probes from the hashed slot until the key or an empty slot is found; absent keys,
        // including 0 without the flag, give defRetValue.
        if (k == 0) {
            return this.hasZeroKey ? this.values.getShort((long)this.capacity) : this.defRetValue;
        } else {
            IntNativeArray keys = this.keys;
            int curr;
            int pos;
            if ((curr = keys.getInt((long)(pos = HashCommon.mix(k) & this.mask))) == 0) {
                return this.defRetValue;
            } else if (k == curr) {
                return this.values.getShort((long)pos);
            } else {
                do {
                    if ((curr = keys.getInt((long)(pos = pos + 1 & this.mask))) == 0) {
                        return this.defRetValue;
                    }
                } while(k != curr);

                return this.values.getShort((long)pos);
            }
        }
    }

    @Override
    public boolean containsKey(int k) {
        if (k == 0) {
            return this.hasZeroKey;
        } else {
            IntNativeArray keys = this.keys;
            int curr;
            int pos;
            if ((curr = keys.getInt((long)(pos = HashCommon.mix(k) & this.mask))) == 0) {
                return false;
            } else if (k == curr) {
                return true;
            } else {
                do {
                    if ((curr = keys.getInt((long)(pos = pos + 1 & this.mask))) == 0) {
                        return false;
                    }
                } while(k != curr);

                return true;
            }
        }
    }

    @Override
    public boolean containsValue(short v) {
        IntNativeArray keys = this.keys;
        ShortNativeArray values = this.values;
        if (this.hasZeroKey && values.getShort((long)this.capacity) == v) {
            return true;
        } else {
            for(int pos = this.capacity; pos-- != 0; ) {
                if (keys.getInt((long)pos) != 0 && values.getShort((long)pos) == v) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int size() {
        return this.count;
    }

    @Override
    public boolean isEmpty() {
        return this.count == 0;
    }

    @Override
    public void forEach(java.util.function.BiConsumer<? super Integer, ? super Short> consumer) {
        throw new UnsupportedOperationException();
    }

    public Int2ShortMap.FastEntrySet fastEntrySet() {
        throw new UnsupportedOperationException();
    }

    public IntSet intKeySet() {
        throw new UnsupportedOperationException();
    }

    public ShortCollection shortValues() {
        throw new UnsupportedOperationException();
    }

    /**
     * Shrinks toward the smallest table that still fits the current entries.
     */
    public boolean trim() {
        return this.tryTrim(this.count);
    }

    /**
     * Example: n = 10 at 0.75 gives nextPowerOfTwo(14) = 16. A 64-slot table holding 10 entries is
     * rehashed to 16 slots because 10 is within maxFill(16) = 12. It returns true when no shrink
     * is needed.
     */
    public boolean tryTrim(int n) {
        int needed = HashCommon.nextPowerOfTwo((int)Math.ceil(n / this.loadFactor));
        if (needed < this.capacity && this.count <= HashCommon.maxFill(needed, this.loadFactor)) {
            try {
                this.rehash(needed);
                return true;
            } catch (OutOfMemoryError e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds new zero-filled native arrays of newCapacity + 1 slots and reinserts each nonzero key
     * by linear probing with the new mask.
     */
    protected void rehash(int newCapacity) {
        IntNativeArray keys = this.keys;
        ShortNativeArray values = this.values;
        int mask = newCapacity - 1;
        IntNativeArray newKey = new IntNativeArray(newCapacity + 1);
        ShortNativeArray newValue = new ShortNativeArray(newCapacity + 1);
        int i = this.capacity;
        int pos = this.realSize();

        // Moves exactly realSize entries. i walks down from the top of the old table, and the
        // inner loop skips empty slots until the next occupied one.
        while(pos-- != 0) {
            do {
            } while(keys.getInt((long)(--i)) == 0);

            int pos1;
            if (newKey.getInt((long)(pos1 = HashCommon.mix(keys.getInt((long)i)) & mask)) != 0) {
                while(newKey.getInt((long)(pos1 = pos1 + 1 & mask)) != 0) {
                }
            }

            newKey.setInt((long)pos1, keys.getInt((long)i));
            newValue.setShort((long)pos1, values.getShort((long)i));
        }

        // The zero-key slot is copied whether or not hasZeroKey is set, so the flag stays valid
        // without reinserting.
        newValue.setShort((long)newCapacity, values.getShort((long)this.capacity));
        this.capacity = newCapacity;
        this.mask = mask;
        this.maxFill = HashCommon.maxFill(this.capacity, this.loadFactor);
        // The fields point at the new arrays before the old ones are closed, so the old memory is
        // freed only once nothing here refers to it.
        this.keys = newKey;
        this.values = newValue;
        keys.close();
        values.close();
    }

    private void checkTable() {
    }

    @Override
    public void close() {
        if (this.keys != null) {
            this.keys.close();
            this.keys = null;
        }

        if (this.values != null) {
            this.values.close();
            this.values = null;
        }

    }

    @Override
    public ObjectSet int2ShortEntrySet() {
        return this.fastEntrySet();
    }

    @Override
    public ShortCollection values() {
        return this.shortValues();
    }

    @Override
    public IntSet keySet() {
        return this.intKeySet();
    }

}
