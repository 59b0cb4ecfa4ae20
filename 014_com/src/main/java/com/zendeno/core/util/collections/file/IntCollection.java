package com.zendeno.core.util.collections.file;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSetBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An append-only collection of integers that writes its data to a {@link IntBlockFile}.
 */
public abstract class IntCollection extends IntSetBase implements IntIterable {
    protected final IntBlockFile store;
    protected final int startBlock;
    protected int size;
    protected int blockPos;
    protected int currentBlock;

    IntCollection(IntBlockFile store, int startBlock) {
        this.store = store;
        this.startBlock = startBlock;
        this.currentBlock = startBlock;
    }

    /**
     * Restores a collection written by writeTo; the same two ints must be read in the same order
     * they were written.
     */
    IntCollection(IntBlockFile store, DataInput in) throws IOException {
        this.store = store;
        this.startBlock = in.readInt();
        this.size = in.readInt();
    }

    /**
     * Flushes all data from memory to disk.
     */
    public abstract void flush();

    /**
     * Releases all memory associated with this collection.
     */
    abstract void release();

    protected abstract boolean isReleased();

    protected abstract int readAt(int idx);

    /**
     * Writes the start block and the size of the collection to an output that allows later retrieval of the collection.
     * @param out the stream to write into
     * @throws IOException any error thrown during writing
     */
    public void writeTo(DataOutput out) throws IOException {
        // Flushes first so the recorded size matches what is actually on disk.
        flush();
        out.writeInt(startBlock);
        out.writeInt(size);
    }

    /**
     * @return the number of elements in this collection
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * @return an iterator over the stored blocks after flushing this collection
     */
    public IntIterator intIterator() {
        // Flushing releases the in-memory buffer, so no more values can be added afterwards.
        flush();
        return storedIterator(size);
    }

    /**
     * @return an iterator that does not cause flushing. The implementation is not thread-safe. If a write operation happens
     * in another thread, the result is undefined.
     */
    @Override
    public IntIterator iterator() {
        if (isReleased()) {
            return intIterator();
        } else {
            // Values already written to disk come first, then the ones still in the current block;
            // size - blockPos is the count already on disk.
            return new ChainedIterator(storedIterator(size - blockPos), unflushedIterator());
        }
    }

    private IntIterator unflushedIterator() {
        return new IntIterator() {
            int idx = 0;

            @Override
            public boolean hasNext() {
                return idx < blockPos;
            }

            @Override
            public int next() {
                if (!hasNext()) throw new IndexOutOfBoundsException();
                return readAt(idx++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Follows the block chain from startBlock, reading the next block id from the last slot of
     * each block; end limits how many values are read.
     */
    private IntIterator storedIterator(int end) {
        return new IntIterator() {
            int idx = 0;
            int[] block;
            private int position;

            @Override
            public boolean hasNext() {
                return idx < end;
            }

            @Override
            public int next() {
                if (!hasNext()) throw new IndexOutOfBoundsException();
                idx++;
                if (block == null) {
                    block = new int[store.getBlockLength()];
                    store.readBlock(block, startBlock);
                } else if (position == block.length - 1) {
                    store.readBlock(block, block[position]);
                    position = 0;
                }
                return block[position++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        return "FileIntCollection{size=" + size + ",finished=" + isReleased() + "}";
    }

    private static class ChainedIterator implements IntIterator {
        private IntIterator first;
        private final IntIterator second;

        public ChainedIterator(IntIterator first, IntIterator second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean hasNext() {
            boolean has = first.hasNext();
            // Moves to the second iterator once the first is used up, only once.
            if (!has && first != second) {
                first = second;
                has = first.hasNext();
            }
            return has;
        }

        @Override
        public int next() {
            return first.next();
        }

        @Override
        public void remove() {
            first.remove();
        }
    }
}
