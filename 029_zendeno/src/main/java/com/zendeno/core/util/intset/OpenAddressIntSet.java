package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.AbstractIntSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.offheap.IntNativeArray;

import java.util.NoSuchElementException;

/**
 * Hash table based implementation of the {@link it.unimi.dsi.fastutil.ints.IntSet},
 * based on an open address hash table.
 * <p>
 * Note, that the storage is stored off-heap and the {@link RehashPolicy} can be
 * set to reject resizing.
 * <p>
 * An instance of this class contains two tuning
 * parameters that affect performance and space requirements: The
 * <em>load factor</em> and the <em>growth policy</em>
 * .  Larger load factor values and smaller growth
 * factors uses less space, but increases the time to look up
 * elements.   Lower load factor values and/or more aggressive growth policy thus tends to offer better
 * performance of random lookups.
 */
public class OpenAddressIntSet extends AbstractIntSet implements AutoCloseable {

    private static final int GROWTH_MODE_FACTOR = 0;
    private static final int GROWTH_MODE_CHUNK = 1;
    private static final int GROWTH_MODE_NONE = 0;

    /**
     * Factor mode multiplies the capacity by 1 + growthFactor, so the default doubles it before
     * prime rounding.
     */
    public static final double DEFAULT_GROWTH_FACTOR = 1.0;
    public static final int DEFAULT_GROWTH_CHUNK = 10;
    public static final int DEFAULT_CAPACITY = 11;
    public static final double DEFAULT_LOAD_FACTOR = 0.75;

    /**
     * A slot holding 0 is empty. This is why the value 0 is stored as Integer.MIN_VALUE and
     * Integer.MIN_VALUE itself cannot be held.
     */
    private transient IntNativeArray table;
    private int count;
    /**
     * round(capacity * loadFactor): 11 slots at 0.75 give 8.25, rounded to 8. The table grows when
     * count + 1 reaches this.
     */
    private int threshold;
    private int growthMode;
    private double growthFactor;
    private int growthChunk;
    private double loadFactor;
    private RehashPolicy rehashPolicy;

    private OpenAddressIntSet(final int initialCapacity,
                              int growthMode, double growthFactor, int growthChunk, final double loadFactor) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("capacity " + initialCapacity);
        if (growthFactor <= 0) {
            throw new IllegalArgumentException("growthFactor " + growthFactor);
        }
        if (growthChunk <= 0) {
            throw new IllegalArgumentException("growthChunk " + growthChunk);
        }
        if (loadFactor <= 0) {
            throw new IllegalArgumentException("loadFactor " + loadFactor);
        }

        // Probe steps range from 1 to length - 2. With a prime length every step is coprime to it,
        // so the probe sequence can reach every slot.
        final int sanitizedCapacity = Primes.nextPrime(initialCapacity);

        // The table reference is swapped under the instance lock, as in rehash and close.
        synchronized (this) {
            table = new IntNativeArray(sanitizedCapacity);
        }
        // Uses the rounded capacity, not the requested one.
        this.threshold = (int) Math.round(sanitizedCapacity * loadFactor);
        this.count = 0;

        this.growthMode = growthMode;
        this.growthFactor = growthFactor;
        this.growthChunk = growthChunk;

        this.loadFactor = loadFactor;
    }

    /**
     * Constructs a new {@link OpenAddressIntSet} with the default initial capacity ( 11 elements) and
     * the default load factor (0.75) and default growth settings (grow by factor of 2x).
     */
    public OpenAddressIntSet() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Constructs a new {@link OpenAddressIntSet} with the specified elements and the
     * default load factor (0.75) and default growth settings (grow by factor of 2x).
     *
     * @param set the set whose elements are to be placed into this set.
     * @throws NullPointerException if the specified collection is null.
     */
    public OpenAddressIntSet(final it.unimi.dsi.fastutil.ints.IntSet set) {
        // Presized so that copying does not rehash: 300 values give 300 / 0.75 + 100 = 500 slots
        // before prime rounding, with a threshold around 375.
        this((int) (set.size() / DEFAULT_LOAD_FACTOR + 100));
        for (final IntIterator it = set.iterator(); it.hasNext(); ) {
            add(it.nextInt());
        }
    }

    /**
     * Constructs a new {@link OpenAddressIntSet} with the specified initial
     * capacity and the default load factor (0.75) and default growth settings (grow by factor of 2x).
     *
     * @param initialCapacity the initial capacity.
     * @throws IllegalArgumentException if the initial capacity is less
     *                                  than zero.
     */
    public OpenAddressIntSet(final int initialCapacity) {
        this(initialCapacity,
                GROWTH_MODE_FACTOR, DEFAULT_GROWTH_FACTOR,
                DEFAULT_GROWTH_CHUNK,
                DEFAULT_LOAD_FACTOR);
    }

    /**
     * Allows to set a policy to reject rehashing under special conditions.
     *
     * @param policy the policy to consult, or {@code null} to always allow rehashing
     */
    public void setRehashPolicy(RehashPolicy policy) {
        rehashPolicy = policy;
    }

    /**
     * Increases the capacity of and internally reorganizes this
     * tableset, in order to accommodate and access its entries more
     * efficiently.  This method is called automatically when the
     * number of keys in the tableset exceeds this tableset's capacity
     * and load factor.
     */
    private synchronized void rehash(int minSize) {
        // add passes count + 1, so with threshold 8 the table grows on the insert that would bring
        // count to 8. Count therefore stays below the threshold.
        if (minSize >= this.threshold) {
            // Resize and rehash

            int newCapacity;

            if (growthMode == GROWTH_MODE_FACTOR) {
                // 11 slots grow to 22 before prime rounding.
                newCapacity = (int) (table.getLength() * (1.0 + growthFactor));
            } else {
                newCapacity = (int) (table.getLength() + growthChunk);
            }
            // Ensures the new threshold covers minSize even when one growth step is not enough.
            if (newCapacity * loadFactor < minSize) {
                // growth step too small for the required size
                newCapacity = (int) Math.round(minSize / loadFactor);
            }

            final int sanitizedNewCapacity = Primes.nextPrime(newCapacity);

            // consult optional rehash policy before the main action
            if (rehashPolicy != null && !rehashPolicy.shouldRehash(sanitizedNewCapacity)) {
                throw new RehashRejectedException();
            }

            // Reached only after the policy accepted. A rejection leaves table, threshold and
            // count untouched, and the value is not inserted.
            threshold = (int) Math.round(sanitizedNewCapacity * loadFactor);

            IntNativeArray newTable = new IntNativeArray(sanitizedNewCapacity);

            for (int i = 0; i < table.getLength(); ++i) {
                final int element = table.getInt(i);
                // Stored values are already encoded and are copied without decoding.
                if (element != 0) {
                    final int hashCode = Primes.spread(Integer.hashCode(element));
                    // This must be the same hash and probe sequence as add and contains, or moved
                    // elements could not be found.
                    int index = hashCode % sanitizedNewCapacity;

                    // Elements are unique, so only a free slot is searched for, with no equality
                    // check.
                    if (newTable.getInt(index) != 0) {
                        final int offset = 1 + (hashCode % (sanitizedNewCapacity - 2));
                        do {
                            index -= offset;
                            if (index < 0) index += sanitizedNewCapacity;
                        } while (newTable.getInt(index) != 0);
                    }
                    newTable.setInt(index, element);
                }
            }
            // The old off-heap table is not garbage collected and must be freed explicitly.
            table.close();
            table = newTable;
        }
    }

    @Override
    public boolean add(final int value) {
        // Hashing the encoded form keeps add and contains in agreement for the value 0.
        final int encoded = encodeKey(value);
        // ensure we have enough space to fit this value
        rehash(count + 1);
        // Read after rehash, which may have replaced the table.
        final int tableLength = (int) table.getLength();

        final int hashCode = Primes.spread(Integer.hashCode(encoded));
        int index = hashCode % tableLength;

        final int element = table.getInt(index);
        if (element == 0) {
            table.setInt(index, encoded);
        } else {
            if (element == encoded) {
                // Duplicate
                return false;
            }
            // probe with double hashing until an empty slot or the element itself is found
            final int offset = 1 + (hashCode % (tableLength - 2));
            // Growth keeps count below the threshold, which is below the capacity for load factors
            // under 1, so an empty slot exists and the loop ends.
            while (true) {
                index -= offset;
                if (index < 0) index += tableLength;
                final int next = table.getInt(index);
                if (next == 0) {
                    // insert into empty slot
                    table.setInt(index, encoded);
                    break;
                } else if (next == encoded) {
                    // duplicate
                    return false;
                }
            }
        }
        // Only new values are counted.
        count++;
        return true;
    }

    // encode 0 as an int MIN_VALUE to make it work in our collection
    private static int encodeKey(int element) {
        // Integer.MIN_VALUE is reserved as the stored form of 0.
        if (element == Integer.MIN_VALUE) throw new IllegalArgumentException("cannot hold -2147483648");
        if (element == 0) return Integer.MIN_VALUE;
        return element;
    }

    // decode back from an int MIN_VALUE to 0
    private static int decodeKey(int element) {
        if (element == Integer.MIN_VALUE) return 0;
        return element;
    }

    /**
     * Returns an iterator over the elements in this set.
     *
     * @return an iterator over the elements in this set
     */
    @Override
    public IntIterator iterator() {
        return new IntIterator() {

            // Elements come out in slot order, not insertion or numeric order.
            int limit = (int) table.getLength();

            int next = nextOccupied(0);
            int last = -1;

            int nextOccupied(int start) {
                int i;
                for (i = start; i < limit; i++) {
                    int element = table.getInt(i);
                    if (element == 0) continue;
                    return i;
                }
                // Returns limit when no occupied slot remains, which hasNext treats as the end.
                return i;
            }

            @Override
            public boolean hasNext() {
                return next < limit;
            }

            @Override
            public int nextInt() {
                if (!hasNext())
                    throw new NoSuchElementException();
                last = next;
                next = nextOccupied(next+1);
                // Turns the stored Integer.MIN_VALUE back into 0.
                return decodeKey(table.getInt(last));
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns the number of elements in this set
     *
     * @return the number of elements in this set
     */
    @Override
    public int size() {
        return count;
    }

    /**
     * Removes all of the elements from this collection (all by resetting).
     */
    @Override
    public void clear() {
        // Capacity and threshold stay as they were.
        count = 0;
        table.clear();
    }

    @Override
    public boolean contains(int value) {
        // contains(Integer.MIN_VALUE) throws IllegalArgumentException rather than returning false.
        final int encoded = encodeKey(value);
        final int tableLength = (int) table.getLength();

        final int hashCode = Primes.spread(Integer.hashCode(encoded));
        int index = hashCode % tableLength;

        final int element = table.getInt(index);
        // An empty slot ends the search. Elements are never removed, so probe chains have no gaps.
        if (element == 0) {
            return false;
        } else {
            if (element == encoded) {
                // found it
                return true;
            }
            // probe with double hashing until an empty slot or the element itself is found
            final int offset = 1 + (hashCode % (tableLength - 2));
            while (true) {
                index -= offset;
                if (index < 0) index += tableLength;
                final int next = table.getInt(index);
                if (next == 0) {
                    return false;
                } else if (next == encoded) {
                    // found it
                    return true;
                }
            }
        }
    }

    /**
     * Returns the hash code value for this set
     *
     * @return the hash code value for this set
     */
    @Override
    public int hashCode() {
        // Sums the stored encoded values with int wrap-around; a stored 0 contributes
        // Integer.MIN_VALUE.
        int ret = 0;
        final int tableLength = (int) table.getLength();

        for (int i = 0; i < tableLength; i++) {
            if (table.getInt(i) != 0) {
                ret += table.getInt(i);
            }
        }
        return ret;
    }

    @Override
    public boolean remove(int intToRemove) {
        // Emptying a slot would cut the probe chains that add and contains follow until they reach
        // an empty slot.
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] toArray(int[] into) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void close() {
        // Closing twice is harmless, but any other use after close fails on the null table.
        if (table != null) {
            table.close();
            table = null;
        }
    }

    /**
     * Thrown when a rehash due to growth is rejected by the
     * configured {@link RehashPolicy}.
     */
    public static class RehashRejectedException extends RuntimeException {
    }

    /**
     * A policy that controls the decision if an {@link OpenAddressIntSet}
     * is allowed to grow and rehash.
     */
    public interface RehashPolicy {

        /**
         * Returns true, if the given {@link OpenAddressIntSet}
         * is allow to grow to the given capacity.
         *
         * @param newCapacity the new desired capacity
         * @return a flag indicating if {@code newCapacity} is acceptable.
         */
        boolean shouldRehash(int newCapacity);
    }
}
