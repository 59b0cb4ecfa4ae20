/*
 * Presents a sequence of ints stored in linked pages of a FilePageStore as an IntCollection.
 * Values are read page by page starting at startIndex, and the last slot of each page holds the
 * index of the next page. While the collection is not finished, valuesIterator returns size minus
 * readyCount values from the pages, then the readyCount values reached through valueAt, so callers
 * can read before finish. write and the DataInput constructor store and restore only startIndex
 * and size, in the same order.
 */
package com.zendeno.core.util.fileint;

import com.zendeno.agent.data.ints.IntCollection;
import com.zendeno.agent.data.ints.IntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public abstract class FileIntCollection extends IntCollection implements IntCollectionView {

    /**
     * Source of the pages, shared with every iterator, which reads from it lazily on its first
     * nextInt.
     */
    protected final FilePageStore store;

    /**
     * Index of the first page; the paged iterator always starts reading here.
     */
    protected final int startIndex;
    
    protected int size;
    /**
     * Number of values reached through valueAt rather than from pages while the collection is
     * unfinished.
     */
    protected int readyCount;
    
    protected int position;

    FileIntCollection(FilePageStore store, int startIndex) {
        this.store = store;
        this.startIndex = startIndex;
        position = startIndex;
    }

    /**
     * Restores from data written by write, startIndex first and then size; position is left at
     * zero.
     */
    FileIntCollection(FilePageStore store, DataInput is) throws IOException {
        this.store = store;
        this.startIndex = is.readInt();
        size = is.readInt();
    }

    public abstract void ensureLoaded();

    abstract void finish();

    protected abstract boolean isFinished();

    protected abstract int valueAt(int index);

    public void write(DataOutput os) throws IOException {
        ensureLoaded();
        os.writeInt(startIndex);
        os.writeInt(size);
    }

    @Override
    public int size() {
        return size;
    }
    
    @Override
    public IntIterator intIterator() {
        ensureLoaded();
        return pagedIterator(size);
    }

    @Override
    public IntIterator valuesIterator() {
        if (isFinished()) return intIterator();
        // Example: size 10 with readyCount 3 gives 7 values from pages, followed by valueAt(0) to
        // valueAt(2).
        return new ChainedIntIterator(pagedIterator(size - readyCount), linearIterator());
    }

    private IntIterator linearIterator() {
        return new IntIterator() {
            
            int index;

            @Override
            public boolean hasNext() {
                return index < readyCount;
            }

            @Override
            public int nextInt() {
                if (!hasNext()) throw new IndexOutOfBoundsException();
                return valueAt(index++);
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private IntIterator pagedIterator(final int count) {
        return new IntIterator() {
            
            int index;
        
            /**
             * Current page. The last slot holds the link to the next page.
             */
            int[] buffer;

            private int bufferPos;
            
            @Override
            public boolean hasNext() {
                return index < count;
            }

            @Override
            public int nextInt() {
                if (!hasNext()) throw new IndexOutOfBoundsException();
                index++;
                // The first call reads the start page; with count zero hasNext is false and no
                // page is ever read.
                if (buffer == null) {
                    buffer = new int[store.getPageSize()];
                    store.readPage(buffer, startIndex);
                } else {
                    // Example: a page size of 4 holds three values in slots 0 to 2. After the
                    // third value bufferPos is 3, so the link in slot 3 is followed into the same
                    // buffer and reading restarts at slot 0.
                    if (bufferPos == buffer.length - 1) {
                        store.readPage(buffer, buffer[bufferPos]);
                        bufferPos = 0;
                    } 
                }
                return buffer[bufferPos++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FileIntCollection").append('{').append("size=").append(size).append(',')
                                                    .append("finished=").append(isFinished()).append('}');
        return buf.toString();
    }

    @Override
    public Iterator iterator() {
        return intIterator();
    }

    /**
     * Reads current until it is exhausted, then switches once to tail. The switch happens only in
     * hasNext, so nextInt must follow a hasNext call to cross over.
     */
    private static class ChainedIntIterator implements IntIterator {

        private IntIterator current;

        private final IntIterator tail;

        public ChainedIntIterator(IntIterator current, IntIterator tail) {
            this.current = current;
            this.tail = tail;
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = current.hasNext();
            if (!hasNext && current != tail) {
                current = tail;
                hasNext = current.hasNext();
            }
            return hasNext;
        }

        @Override
        public int nextInt() {
            return current.nextInt();
        }

        @Override
        public void remove() {
            current.remove();
        }
    }
}
