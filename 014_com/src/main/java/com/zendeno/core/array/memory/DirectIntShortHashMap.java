/*
 * Maps int keys to short values in an open-addressing table spread over three parallel native
 * arrays: keys, values, and a per-slot state byte marking the slot empty, full or removed. Every
 * lookup, insert and removal hashes the key through hashFunction and HashMix.mix and starts at
 * that value modulo the table length. On a collision it steps backwards by a second stride derived
 * from the same hash, wrapping at zero. Removal leaves a removed marker so later probe chains stay
 * intact. put counts newly used slots and calls rehash, which rebuilds larger arrays holding only
 * full slots. The key-set, values and entry views walk the state array directly and can remove
 * through it.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.collections2.IntSetBase;
import com.zendeno.core.util.collections2.checks.CollectionChecks;
import com.zendeno.core.util.collections2.checks.HashMix;
import com.zendeno.core.util.collections2.hashing.Capacity;
import com.zendeno.core.util.collections2.hashing.HashFunction;
import com.zendeno.core.util.collections2.hashing.Hashing;
import com.zendeno.core.util.collections2.maps.AbstractIntMap;
import com.zendeno.core.util.collections2.maps.IntMap;
import com.zendeno.core.util.collections2.maps.NoValue;
import com.zendeno.core.util.collections2.maps.PairCursor;
import com.zendeno.core.util.collections2.sets.AbstractIntSet;
import com.zendeno.core.util.collections2.sets.IntSet;

/**
 * Open addressing hash table from {@code int} keys to {@code short} values with double hashing and automatic
 * rehashing. Keys, values and slot states are kept in native memory arrays.
 */
public class DirectIntShortHashMap extends AbstractIntMap implements IntMap, AutoCloseable {
    /**
     * Growth modes chosen by the constructors. In fixed mode, rehash multiplies the table length
     * by (1 + growthFactor); in chunked mode it adds growthChunk slots.
     */
    private static final int MODE_FIXED = 0;
    private static final int MODE_CHUNKED = 1;

    /**
     * The default growth mode (i.e., {@link #MODE_FIXED}).
     */
    private static final int MODE_DEFAULT = MODE_FIXED;

    // Constants
    public static final double DEFAULT_GROWTH_FACTOR = 1.0d;
    /**
     * Read only in chunked mode, which only the constructors taking an int growthChunk select.
     */
    public static final int DEFAULT_GROWTH_CHUNK = 10;
    /**
     * Passed through Capacity.tableSize before allocation, so the real table length can differ
     * from this number.
     */
    public static final int DEFAULT_CAPACITY = 11;
    public static final double DEFAULT_LOAD_FACTOR = 0.75d;

    /**
     * rehash uses this same function, so each key is placed with the function it will later be
     * looked up with.
     */
    private HashFunction hashFunction;

    /**
     * Counts full slots only. Removals decrement it, unlike usedSlots.
     */
    private int size; // number of occupied slots
    private transient IntArray keys;
    private transient DirectShortArray values;
    /**
     * One byte per slot holding STATE_EMPTY, STATE_FULL or STATE_REMOVED. The key and value at a
     * slot mean something only while its state is full.
     */
    private transient ByteArray states;
    private static final byte STATE_EMPTY = 0;
    private static final byte STATE_FULL = 1;
    private static final byte STATE_REMOVED = 2;

    /**
     * Slots that have left the empty state since the last rehash or clear, that is, full plus
     * removed slots. rehash compares this, not size, with threshold, so removed markers also push
     * the table toward growth.
     */
    private transient int usedSlots;

    private int growthMode;
    private double growthFactor;
    private int growthChunk;
    private double loadFactor;
    /**
     * The usedSlots count at which put triggers a rehash: round(loadFactor * table length), e.g.
     * round(0.75 * 11) = 8 for an 11-slot table.
     */
    private int threshold;
    private transient IntSet keySetView;
    private transient IntSequence valuesView;

    /**
     * Result cache written only by containsKey and read by lastValue.
     */
    private transient boolean lastFound;
    private transient int lastValue;

    /**
     * Validates each numeric parameter through CollectionChecks before any native memory is
     * allocated. The capacity is normalised by Capacity.tableSize first, and both the threshold
     * and the three arrays use the normalised length.
     */
    private DirectIntShortHashMap(HashFunction hashFunction, int initialCapacity, int growthMode, double growthFactor,
                                  int growthChunk, double loadFactor) {
        // checks
        if (hashFunction == null)
            CollectionChecks.nullArgument("hash function");
        // Zero is not rejected here and is left to Capacity.tableSize; only negative capacities
        // are refused.
        if (initialCapacity < 0)
            CollectionChecks.negativeArgument("capacity", String.valueOf(initialCapacity));
        if (growthFactor <= 0.0d)
            CollectionChecks.nonPositiveArgument("growthFactor", String.valueOf(growthFactor));
        if (growthChunk <= 0)
            CollectionChecks.nonPositiveArgument("growthChunk", String.valueOf(growthChunk));
        if (loadFactor <= 0.0d)
            CollectionChecks.nonPositiveArgument("loadFactor", String.valueOf(loadFactor));

        this.hashFunction = hashFunction;
        initialCapacity = Capacity.tableSize(initialCapacity);
        keys = new IntArray(initialCapacity);
        values = new DirectShortArray(initialCapacity);
        states = new ByteArray(initialCapacity);
        size = 0;
        threshold = (int)Math.round(loadFactor * initialCapacity);
        usedSlots = 0;
        this.growthMode = growthMode;
        this.growthFactor = growthFactor;
        this.growthChunk = growthChunk;
        this.loadFactor = loadFactor;
        // lastValue() has nothing to return until a containsKey call finds its key.
        lastFound = false;
    }

    /**
     * Used by the public constructors that take no hash function; they get Hashing.DEFAULT.
     */
    private DirectIntShortHashMap(int initialCapacity, int growthMode, double growthFactor, int growthChunk, double loadFactor) {
        this(Hashing.DEFAULT, initialCapacity, growthMode, growthFactor, growthChunk, loadFactor);
    }

    /**
     * Constructor.
     *
     * @see #DEFAULT_CAPACITY
     * @see #DEFAULT_GROWTH_FACTOR
     * @see #DEFAULT_LOAD_FACTOR
     */
    public DirectIntShortHashMap() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructor that creates this map from an existing {@link IntMap}.
     *
     * @param source
     *            the {@link IntMap} from which to read
     */
    public DirectIntShortHashMap(IntMap source) {
        this();
        putAll(source);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity
     *            initial capacity of this map
     * @see #DEFAULT_GROWTH_FACTOR
     * @see #DEFAULT_LOAD_FACTOR
     */
    public DirectIntShortHashMap(int initialCapacity) {
        this(initialCapacity, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructor.
     *
     * @param loadFactor
     *            load factor of this map
     * @see #DEFAULT_CAPACITY
     * @see #DEFAULT_GROWTH_FACTOR
     */
    public DirectIntShortHashMap(double loadFactor) {
        this(DEFAULT_CAPACITY, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity
     *            initial capacity of this map
     * @param loadFactor
     *            load factor of this map
     * @see #DEFAULT_GROWTH_FACTOR
     */
    public DirectIntShortHashMap(int initialCapacity, double loadFactor) {
        this(initialCapacity, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity
     *            initial capacity of this map
     * @param loadFactor
     *            load factor of this map
     * @param growthFactor
     *            growth factor of this map
     */
    public DirectIntShortHashMap(int initialCapacity, double loadFactor, double growthFactor) {
        this(initialCapacity, MODE_DEFAULT, growthFactor, DEFAULT_GROWTH_CHUNK, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity
     *            initial capacity of this map
     * @param loadFactor
     *            load factor of this map
     * @param growthChunk
     *            growth chunk size of this map
     */
    public DirectIntShortHashMap(int initialCapacity, double loadFactor, int growthChunk) {
        // This and the hash-function variant below are the only constructors that select
        // MODE_CHUNKED.
        this(initialCapacity, MODE_CHUNKED, DEFAULT_GROWTH_FACTOR, growthChunk, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param hashFunction hash function that's used to hash the int keys
     * @see #DEFAULT_CAPACITY
     * @see #DEFAULT_GROWTH_FACTOR
     * @see #DEFAULT_LOAD_FACTOR
     */
    public DirectIntShortHashMap(HashFunction hashFunction) {
        this(hashFunction, DEFAULT_CAPACITY, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructor.
     *
     * @param hashFunction hash function that's used to hash the int keys
     * @param initialCapacity
     *            initial capacity of this map
     * @see #DEFAULT_GROWTH_FACTOR
     * @see #DEFAULT_LOAD_FACTOR
     */
    public DirectIntShortHashMap(HashFunction hashFunction, int initialCapacity) {
        this(hashFunction, initialCapacity, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructor.
     *
     * @param hashFunction hash function that's used to hash the int keys
     * @param loadFactor
     *            load factor of this map
     * @see #DEFAULT_CAPACITY
     * @see #DEFAULT_GROWTH_FACTOR
     */
    public DirectIntShortHashMap(HashFunction hashFunction, double loadFactor) {
        this(hashFunction, DEFAULT_CAPACITY, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param hashFunction hash function that's used to hash the int keys
     * @param initialCapacity
     *            initial capacity of this map
     * @param loadFactor
     *            load factor of this map
     * @see #DEFAULT_GROWTH_FACTOR
     */
    public DirectIntShortHashMap(HashFunction hashFunction, int initialCapacity, double loadFactor) {
        this(hashFunction, initialCapacity, MODE_DEFAULT, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param hashFunction hash function that's used to hash the int keys
     * @param initialCapacity
     *            initial capacity of this map
     * @param loadFactor
     *            load factor of this map
     * @param growthFactor
     *            growth factor of this map
     */
    public DirectIntShortHashMap(HashFunction hashFunction, int initialCapacity, double loadFactor, double growthFactor) {
        this(hashFunction, initialCapacity, MODE_DEFAULT, growthFactor, DEFAULT_GROWTH_CHUNK, loadFactor);
    }

    /**
     * Constructor.
     *
     * @param hashFunction hash function that's used to hash the int keys
     * @param initialCapacity
     *            initial capacity of this map
     * @param loadFactor
     *            load factor of this map
     * @param growthChunk
     *            growth chunk size of this map
     */
    public DirectIntShortHashMap(HashFunction hashFunction, int initialCapacity, double loadFactor, int growthChunk) {
        this(hashFunction, initialCapacity, MODE_CHUNKED, DEFAULT_GROWTH_FACTOR, growthChunk, loadFactor);
    }

    /**
     * Returns at once while used is below threshold. Otherwise it computes a new length, allocates
     * fresh arrays and reinserts only full slots, so removed markers disappear and usedSlots ends
     * equal to the number of live entries.
     */
    private void rehash(int used) {
        if (used < threshold)
            return;

        int newLength;
        if (growthMode == MODE_FIXED) {
            // In fixed mode an 11-slot table with growth factor 1.0 becomes (int)(11 * 2.0) = 22;
            // in chunked mode with chunk 10 it becomes 21. Both results go through
            // Capacity.tableSize afterwards.
            newLength = (int) ((int)keys.getLength() * (1.0 + growthFactor));
        } else {
            newLength = (int)(keys.getLength() + growthChunk);
        }

        // If the grown length would still leave the used slots over the load factor, the length is
        // sized from used directly. For example, with 30 used slots and load factor 0.75 it
        // becomes round(30 / 0.75) = 40 before tableSize.
        if (newLength * loadFactor < used) {
            newLength = (int)Math.round(used / loadFactor);
        }

        newLength = Capacity.tableSize(newLength);
        threshold = (int)Math.round(loadFactor * newLength);
        IntArray tmpKeys = new IntArray(newLength);
        DirectShortArray tmpValues = new DirectShortArray(newLength);
        ByteArray tmpStates = new ByteArray(newLength);

        usedSlots = 0;

        int k;
        // Reads from the old arrays while writing into the new ones. Each entry is placed with the
        // same hash and stride formula the lookups use, but modulo the new length.
        for (int i = 0; i < (int)keys.getLength(); i++) {
            if (states.getByte(i) == STATE_FULL) {
                usedSlots++;
                k = keys.getInt(i);
                short value = values.get(i);
                int slot = HashMix.mix(hashFunction.hash(k));
                int j = slot % newLength;

                // The new table has no removed slots, so probing only has to reach an empty slot,
                // unlike put.
                if (tmpStates.getByte(j) == STATE_FULL) {
                    // For a non-negative slot the stride lies between 1 and newLength - 2, so it
                    // is never zero and the probe always moves.
                    int addend = 1 + (slot % (newLength - 2));

                    do {
                        j -= addend;
                        if (j < 0) {
                            j += newLength;
                        }
                    } while (tmpStates.getByte(j) != STATE_EMPTY);
                }

                tmpStates.setByte(j, STATE_FULL);
                tmpValues.set(j, value);
                tmpKeys.setInt(j, k);
            }
        }

        // The fields are swapped only after the loop, because the loop reads every entry from the
        // old arrays.
        keys = tmpKeys;
        values = tmpValues;
        states = tmpStates;
    }

    @Override
    public IntSet keySet() {
        // Created on first use and cached, so repeated calls return the same view bound to this
        // map's current arrays.
        if (keySetView == null) {
            keySetView = new DirectIntKeySet();
        }
        return keySetView;
    }

    @Override
    public int lastValue() {
        // Valid only after a containsKey call that found its key; a miss clears lastFound.
        if (!lastFound) CollectionChecks.noLastValue();
        return lastValue;
    }

    @Override
    public int put(int key, int value) {
        // The narrowing cast keeps the low 16 bits, so 70000 is stored as 4464. The old value
        // returned is the stored short widened back to int.
        short v = (short) value;
        int slot = HashMix.mix(hashFunction.hash(key));
        int index = slot % (int)keys.getLength();

        // If the home slot already holds the key, the value is overwritten in place. size and
        // usedSlots stay unchanged and no rehash runs.
        if (states.getByte(index) == STATE_FULL) {
            if (keys.getInt(index) == key) {
                short old = values.get(index);
                values.set(index, v);
                return old;
            }

            // Same stride formula as the lookups. put and the lookups must agree on it, or
            // inserted keys become unreachable.
            int addend = 1 + (slot % ((int)keys.getLength() - 2));

            do {
                index -= addend;
                if (index < 0) {
                    index += keys.getLength();
                }

                // The first empty or removed slot along the chain ends the search and becomes the
                // insert position.
                if (states.getByte(index) == STATE_EMPTY || states.getByte(index) == STATE_REMOVED) { // empty or removed slot found -> insert here
                    break;
                }

                if (states.getByte(index) == STATE_FULL && keys.getInt(index) == key) {
                    short old = values.get(index);
                    values.set(index, v);
                    return old;
                }
            } while (true);
        }

        // Only turning an empty slot full uses up a new slot. Reusing a removed slot leaves
        // usedSlots alone, because that slot was already counted.
        if (states.getByte(index) == STATE_EMPTY) { // a previously unused slot is taken
            usedSlots++;
        }

        states.setByte(index, STATE_FULL);
        keys.setInt(index, key);
        values.set(index, v);
        size++;
        // Called after the entry is written, so the new entry is carried into the grown table.
        rehash(usedSlots);
        // A key that was not present returns the NoValue sentinel instead of an old value.
        return NoValue.get();
    }

    @Override
    public IntSequence values() {
        if (valuesView == null) {
            valuesView = new DirectShortValues();
        }
        return valuesView;
    }

    @Override
    public PairCursor entries() {
        return new PairCursor() {
            int nextIndex = findNext(0);
            int lastIndex = -1;

            int findNext(int nextIndex) {
                // Skips empty and removed slots. Returning keys.getLength() marks the end for
                // hasNext.
                while (nextIndex < (int)keys.getLength() && states.getByte(nextIndex) != STATE_FULL) {
                    nextIndex++;
                }
                return nextIndex;
            }

            @Override
            public boolean hasNext() {
                return nextIndex < (int)keys.getLength();
            }

            @Override
            public void advance() {
                if (!hasNext()) {
                    CollectionChecks.noSuchElement();
                }
                lastIndex = nextIndex;
                nextIndex = findNext(nextIndex+1);
            }

            @Override
            public void remove() {
                if (lastIndex == -1) {
                    CollectionChecks.noElementToRemove();
                }
                // Removes by marking the current slot removed, as map remove does. usedSlots is
                // unchanged, so the slot still counts toward the next rehash. Resetting lastIndex
                // forbids a second remove until the next advance.
                states.setByte(lastIndex, STATE_REMOVED);
                size--;
                lastIndex = -1;
            }

            @Override
            public int key() {
                if (lastIndex == -1) {
                    CollectionChecks.noCurrentElement();
                }
                return keys.getInt(lastIndex);
            }

            @Override
            public int value() {
                if (lastIndex == -1) {
                    CollectionChecks.noCurrentElement();
                }
                return values.get(lastIndex);
            }
        };
    }

    @Override
    public void close() {
        // Each array is closed once and then nulled, so a second close does nothing. Every other
        // method reads these fields, so the map must not be used after close.
        if (keys != null) {
            keys.close();
            keys = null;
        }
        if (states != null) {
            states.close();
            states = null;
        }
        if (values != null) {
            values.close();
            values = null;
        }
    }

    @Override
    public String toString() {
        return "DirectIntKeyShortOpenHashMap{size=" + size + '}';
    }

    /**
     * Key view backed by the map. contains, remove, clear and size go to the enclosing map, and
     * its iterator walks the state array like the entry cursor.
     */
    private class DirectIntKeySet extends AbstractIntSet {
        @Override
        public void clear() {
            DirectIntShortHashMap.this.clear();
        }

        @Override
        public boolean contains(int value) {
            return DirectIntShortHashMap.this.containsKey(value);
        }

        @Override
        public IntIterator iterator() {
            return new IntIterator() {
                // Starts at the first full slot; each next returns that slot's key and moves to
                // the following full slot.
                int nextIndex = findNext(0);
                int lastIndex = -1;

                int findNext(int nextIndex) {
                    while (nextIndex < (int)keys.getLength() && states.getByte(nextIndex) != STATE_FULL) {
                        nextIndex++;
                    }
                    return nextIndex;
                }

                @Override
                public boolean hasNext() {
                    return nextIndex < (int)keys.getLength();
                }

                @Override
                public int next() {
                    if (!hasNext()) {
                        CollectionChecks.noSuchElement();
                    }
                    lastIndex = nextIndex;
                    nextIndex = findNext(nextIndex+1);
                    return keys.getInt(lastIndex);
                }

                @Override
                public void remove() {
                    if (lastIndex == -1) {
                        CollectionChecks.noElementToRemove();
                    }
                    states.setByte(lastIndex, STATE_REMOVED);
                    size--;
                    lastIndex = -1;
                }
            };
        }

        @Override
        public boolean remove(int key) {
            // Checks first so the boolean result says whether a key was present, since map remove
            // returns a value rather than a presence flag.
            boolean removed = DirectIntShortHashMap.this.containsKey(key);
            if (removed) {
                DirectIntShortHashMap.this.remove(key);
            }
            return removed;
        }

        @Override
        public int size() {
            return size;
        }
    }

    /**
     * Values view. contains scans every slot through containsValue, and the iterator yields each
     * full slot's short widened to int, so a value appears once for each entry that stores it.
     */
    private class DirectShortValues extends IntSetBase {
        @Override
        public void clear() {
            DirectIntShortHashMap.this.clear();
        }

        @Override
        public boolean contains(int value) {
            return DirectIntShortHashMap.this.containsValue(value);
        }

        @Override
        public IntIterator iterator() {
            return new IntIterator() {
                int nextIndex = findNext(0);
                int lastIndex = -1;

                int findNext(int nextIndex) {
                    while (nextIndex < (int)keys.getLength() && states.getByte(nextIndex) != STATE_FULL) {
                        nextIndex++;
                    }
                    return nextIndex;
                }

                @Override
                public boolean hasNext() {
                    return nextIndex < (int)keys.getLength();
                }

                @Override
                public int next() {
                    if (!hasNext()) {
                        CollectionChecks.noSuchElement();
                    }
                    lastIndex = nextIndex;
                    nextIndex = findNext(nextIndex+1);
                    return values.get(lastIndex);
                }

                @Override
                public void remove() {
                    if (lastIndex == -1) {
                        CollectionChecks.noElementToRemove();
                    }
                    states.setByte(lastIndex, STATE_REMOVED);
                    size--;
                    lastIndex = -1;
                }
            };
        }

        @Override
        public int size() {
            return size;
        }
    }

    @Override
    public void clear() {
        // Keys and values stay in native memory untouched, and the table length and threshold are
        // kept. Only the state bytes decide which slots hold entries.
        states.clear();
        size = 0;
        usedSlots = 0;
    }

    @Override
    public boolean containsKey(int key) {
        int slot = HashMix.mix(hashFunction.hash(key));
        int index = slot % (int)keys.getLength();
        // An empty home slot proves the key is absent. A removed slot, or a full one holding
        // another key, means the key may lie further along the chain.
        if (states.getByte(index) != STATE_EMPTY) {
            if (states.getByte(index) == STATE_FULL && keys.getInt(index) == key) {
                lastFound = true;
                lastValue = values.get(index);
                return true;
            }

            int addend = 1 + (slot % ((int)keys.getLength() - 2));

            do {
                index -= addend;
                if (index < 0) {
                    index += keys.getLength();
                }

                // Only an empty slot ends the chain; removed slots are stepped over. This is why
                // removal marks slots removed instead of empty: an empty mark would cut off keys
                // placed further along.
                if (states.getByte(index) == STATE_EMPTY) { // empty slot found -> key is not in this map
                    lastFound = false;
                    return false;
                }
            } while (states.getByte(index) != STATE_FULL || keys.getInt(index) != key);
            lastFound = true;
            lastValue = values.get(index);
            return true;
        }
        lastFound = false;
        return false;
    }

    @Override
    public boolean containsValue(int value) {
        // Linear scan over every slot, because values are not indexed. The cost grows with the
        // table length, not with size.
        for (int i = 0; i < states.length; i++) {
            if (states.getByte(i) == STATE_FULL && values.get(i) == value) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int get(int key) {
        // Same probe as containsKey, but it leaves the lastValue cache alone. A missing key
        // returns NoValue.get(), which callers must tell apart from a stored value.
        int slot = HashMix.mix(hashFunction.hash(key));
        int index = slot % (int)keys.getLength();
        if (states.getByte(index) != STATE_EMPTY) {
            if (states.getByte(index) == STATE_FULL && keys.getInt(index) == key) {
                return values.get(index);
            }

            int addend = 1 + (slot % ((int)keys.getLength() - 2));

            do {
                index -= addend;
                if (index < 0) {
                    index += keys.getLength();
                }

                if (states.getByte(index) == STATE_EMPTY) {
                    return NoValue.get();
                }
            } while (states.getByte(index) != STATE_FULL || keys.getInt(index) != key);
            return values.get(index);
        }
        return NoValue.get();
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int remove(int key) {
        // Same probe as get. On a hit the slot becomes removed rather than empty and size drops,
        // while usedSlots keeps counting the slot until the next rehash.
        int slot = HashMix.mix(hashFunction.hash(key));
        int index = slot % (int)keys.getLength();
        if (states.getByte(index) != STATE_EMPTY) {
            if (states.getByte(index) == STATE_FULL && keys.getInt(index) == key) {
                short result = values.get(index);
                states.setByte(index, STATE_REMOVED); // mark slot as removed
                size--;
                return result;
            }

            int addend = 1 + (slot % ((int)keys.getLength() - 2));

            do {
                index -= addend;
                if (index < 0) {
                    index += keys.getLength();
                }

                if (states.getByte(index) == STATE_EMPTY) // empty slot found -> key is not in this map
                    return NoValue.get();

            } while (states.getByte(index) != STATE_FULL || keys.getInt(index) != key);
            short result = values.get(index);
            states.setByte(index, STATE_REMOVED); // mark slot as removed
            size--;
            return result;
        }
        return NoValue.get();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int getOrFail(int key) {
        // Same probe as get, but a missing key, either at an empty home slot or at the end of the
        // chain, is reported through CollectionChecks.keyNotFound with the key as a string instead
        // of a sentinel.
        int slot = HashMix.mix(hashFunction.hash(key));
        int index = slot % (int)keys.getLength();
        if (states.getByte(index) != STATE_EMPTY) {
            if (states.getByte(index) == STATE_FULL && keys.getInt(index) == key) {
                return values.get(index);
            }

            int addend = 1 + (slot % ((int)keys.getLength() - 2));

            do {
                index -= addend;
                if (index < 0) {
                    index += keys.getLength();
                }

                if (states.getByte(index) == STATE_EMPTY) {
                    CollectionChecks.keyNotFound((Object) String.valueOf(key));
                }
            } while (states.getByte(index) != STATE_FULL || keys.getInt(index) != key);
            return values.get(index);
        }
        CollectionChecks.keyNotFound((Object) String.valueOf(key));
        throw new RuntimeException(); // for compiler
    }
}
