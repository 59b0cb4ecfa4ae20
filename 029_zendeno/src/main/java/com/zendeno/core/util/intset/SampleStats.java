package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.AbstractIntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.util.filecollection.BlockStore;
import com.zendeno.core.util.filecollection.FileIntCollection;
import com.zendeno.core.util.filecollection.IntIterable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Int collection that starts as an in-memory IntList and moves its contents into a collection from
 * the block store once its size reaches the configured threshold.
 */
public class SampleStats extends AbstractIntCollection implements IntIterable {
    private it.unimi.dsi.fastutil.ints.IntCollection set;
    private StatsOptions storage;

    /**
     * Used when reading from an input.
     */
    public SampleStats(StatsOptions statsOptions, DataInput in) throws IOException {
        this.storage = statsOptions;
        // The backing set stays null until readFrom assigns it.
        readFrom(in);
    }

    public SampleStats(StatsOptions statsOptions) {
        this.storage = statsOptions;
        set = new IntArrayList();
    }

    /**
     * Returns an iterator over the stored ints.
     *
     * @return the iterator.
     */
    @Override
    public IntIterator iterator() {
        return set.iterator();
    }

    @Override
    public IntIterator allIterator() {
        // Uses the backing set's own allIterator when it has one; the in-memory list falls back to
        // the plain iterator.
        if (set instanceof IntIterable) {
            return ((IntIterable) set).allIterator();
        } else {
            return iterator();
        }
    }

    /**
     * Adds an int to the stored values. Once the number of stored values reaches the threshold, they are moved
     * to a collection provided by the block store.
     *
     * @param intToAdd the int to add.
     * @return the result of adding to the underlying set
     */
    @Override
    public boolean add(int intToAdd) {
        // The move happens on the add that would take the size past the threshold. With threshold
        // 3, the fourth add copies the three held values into the store collection and then adds
        // the fourth. A threshold of 0 moves on the first add.
        if (set.size() == storage.threshold) {
            try {
                it.unimi.dsi.fastutil.ints.IntCollection fileBack = storage.getStore().newCollection();
                fileBack.addAll(set);
                set = fileBack;
            } catch (IOException e) {
                // add cannot throw IOException, so store failures surface unchecked.
                throw new RuntimeException(e);
            }
        }
        return set.add(intToAdd);
    }

    @Override
    public int size() {
        return set.size();
    }

    public void readFrom(DataInput in) throws IOException {
        // The flag comes first, as written by writeTo; both methods must keep this order.
        if (in.readBoolean()) {
            set = storage.getStore().readCollection(in);
        } else {
            set = IntSetIo.readSet(in);
        }
    }

    /**
     * Writes the stored set to a sink, preceded by a flag telling whether the set is file-backed.
     *
     * @param out the sink to write to.
     * @throws IOException if writing fails.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Format is a boolean flag, then either the store collection's own encoding or IntSetIo's
        // count-and-ints form.
        if (set instanceof FileIntCollection) {
            out.writeBoolean(true);
            ((FileIntCollection) set).writeTo(out);
        } else {
            out.writeBoolean(false);
            IntSetIo.writeSet(set, out);
        }
    }

    /**
     * Flushes the underlying set if it is file-backed.
     */
    public void compact() {
        // Does nothing while the values are still in memory.
        if (set instanceof FileIntCollection) {
            ((FileIntCollection) set).flush();
        }
    }


    /**
     * Underlying storage configuration of the IntSet.
     *
     * Once the stored number of ints reaches the {@link #threshold}, the values are moved to a collection
     * provided by the BlockStore. Closing these options closes the BlockStore as well.
     */
    public static class StatsOptions implements AutoCloseable {
        private final BlockStore store;
        /**
         * Package-private and not final, so classes in this package can change it after
         * construction.
         */
        int threshold;

        /**
         * @param threshold number of items at which the store is used. Set to zero to always use a store collection.
         * @param store the store that provides the file-backed collections
         */
        public StatsOptions(int threshold, BlockStore store) {
            this.threshold = threshold;
            this.store = store;
        }

        /**
         * Declares IOException although it only returns the field.
         */
        public synchronized BlockStore getStore() throws IOException {
            return store;
        }

        @Override
        public void close() throws IOException {
            // A null store is tolerated here; closing then does nothing.
            if (store != null)
                store.close();
        }
    }
}
