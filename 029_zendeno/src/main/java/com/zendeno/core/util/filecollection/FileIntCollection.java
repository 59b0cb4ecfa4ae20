/*
 * Base for int collections backed by a BlockStore: values go into a buffer of one block kept by a
 * subclass, and full blocks go to the store as a chain that starts at block id. intIterator
 * flushes first and then walks the chain in the file. allIterator can read without flushing: it
 * walks the chain for values already written, then reads the buffer. Once flushed, isClosed is
 * true and the collection can only be read.
 */
package com.zendeno.core.util.filecollection;

import it.unimi.dsi.fastutil.ints.AbstractIntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

public abstract class FileIntCollection extends AbstractIntCollection implements IntIterable {
    protected final BlockStore store;
    /**
     * Index of the first block in the chain; iteration always starts here.
     */
    protected final int id;
    protected int count;
    /**
     * Number of values in the current buffer; it is at most blockSize - 1 after add returns.
     */
    protected int position;
    /**
     * Index of the block the buffer will be written to; it changes each time a full block is
     * written.
     */
    protected int blockId;

    FileIntCollection(BlockStore store, int id) {
        this.store = store;
        this.id = id;
        this.blockId = id;
    }

    /**
     * Reads the pair written by writeTo; blockId and position stay zero.
     */
    FileIntCollection(BlockStore store, DataInput input) throws IOException {
        this.store = store;
        this.id = input.readInt();
        this.count = input.readInt();
    }

    public abstract void flush();

    abstract void free();

    protected abstract boolean isClosed();

    protected abstract int get(int index);

    public void writeTo(DataOutput output) throws IOException {
        // Flushing first puts every counted value in the file before the id and count are saved.
        this.flush();
        output.writeInt(this.id);
        output.writeInt(this.count);
    }

    @Override
    public int size() {
        return this.count;
    }

    @Override
    public IntIterator intIterator() {
        // Flushing releases the buffer, so the collection cannot buffer new values afterwards.
        this.flush();
        return this.blockIterator(this.count);
    }

    @Override
    public IntIterator allIterator() {
        // Example with 512-int blocks: after 1000 adds, 511 values are in the file and 489 in the
        // buffer, so count - position = 511 selects the part to read from the file.
        return this.isClosed() ? this.intIterator() : new ConcatIterator(this.blockIterator(this.count - this.position), this.bufferIterator());
    }

    private IntIterator bufferIterator() {
        return new IntIterator() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return this.index < FileIntCollection.this.position;
            }

            @Override
            public int nextInt() {
                if (!this.hasNext()) {
                    throw new IndexOutOfBoundsException();
                }
                return FileIntCollection.this.get(this.index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * limit counts values, not blocks; link slots are never returned because reaching one triggers
     * the next block read.
     */
    private IntIterator blockIterator(final int limit) {
        return new IntIterator() {
            int index = 0;
            int[] block;
            private int offset;

            @Override
            public boolean hasNext() {
                return this.index < limit;
            }

            @Override
            public int nextInt() {
                if (!this.hasNext()) {
                    throw new IndexOutOfBoundsException();
                }
                ++this.index;
                if (this.block == null) {
                    // The first call reads the first block of the chain, numbered id.
                    this.block = new int[FileIntCollection.this.store.getBlockSize()];
                    FileIntCollection.this.store.readBlock(this.block, FileIntCollection.this.id);
                } else if (this.offset == this.block.length - 1) {
                    // the last slot of a block holds the index of the next block
                    FileIntCollection.this.store.readBlock(this.block, this.block[this.offset]);
                    this.offset = 0;
                }
                return this.block[this.offset++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        return "FileIntCollection{size=" + this.count + ",finished=" + this.isClosed() + "}";
    }

    @Override
    public IntIterator iterator() {
        return this.intIterator();
    }

    private static class ConcatIterator
            implements IntIterator {
        private IntIterator current;
        private final IntIterator next;

        public ConcatIterator(IntIterator first, IntIterator second) {
            this.current = first;
            this.next = second;
        }

        @Override
        public boolean hasNext() {
            boolean has = this.current.hasNext();
            // The identity check stops the switch once the second iterator has been reached.
            if (!has && this.current != this.next) {
                this.current = this.next;
                has = this.current.hasNext();
            }
            return has;
        }

        @Override
        public int nextInt() {
            return this.current.nextInt();
        }

        @Override
        public void remove() {
            this.current.remove();
        }
    }
}
