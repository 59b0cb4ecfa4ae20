package com.zendeno.core.heap.index;

import com.zendeno.core.engine.backref.entries.BackRefEntry;
import com.zendeno.core.engine.backref.entries.BackRefVisitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The back reference entries of all heap items, one fixed-size record of three ints per item
 * index, kept in a memory-mapped file of the analysis directory. A file of the right size is
 * reused with its contents; otherwise it is created with all slots empty (-1). Entries returned
 * by getEntry write through to the file.
 */
public class IdMapFile {
    private static final int ENTRY_SIZE = 12;
    private static final int ENTRIES_PER_CHUNK = 1 << 20;

    private final int size;
    private final RandomAccessFile file;
    private final MappedByteBuffer[] chunks;

    public IdMapFile(int size, File mapFile) throws IOException {
        this.size = size;
        long length = (long) size * ENTRY_SIZE;
        boolean reuse = mapFile.isFile() && mapFile.length() == length;
        file = new RandomAccessFile(mapFile, "rw");
        if (!reuse) {
            file.setLength(0);
            file.setLength(length);
        }
        FileChannel channel = file.getChannel();
        int chunkCount = (int) ((size + (long) ENTRIES_PER_CHUNK - 1) / ENTRIES_PER_CHUNK);
        chunks = new MappedByteBuffer[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            long start = (long) i * ENTRIES_PER_CHUNK * ENTRY_SIZE;
            chunks[i] = channel.map(FileChannel.MapMode.READ_WRITE, start, Math.min((long) ENTRIES_PER_CHUNK * ENTRY_SIZE, length - start));
            if (!reuse) {
                ByteBuffer chunk = chunks[i];
                for (int pos = 0; pos < chunk.limit(); pos += 4) {
                    chunk.putInt(pos, -1);
                }
            }
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * The entry of the item index, or null for an index outside the map.
     */
    public BackRefEntry getEntry(int index) throws IOException {
        if (index < 0 || index >= size) {
            return null;
        }
        return new StoredEntry(chunks[index / ENTRIES_PER_CHUNK], (index % ENTRIES_PER_CHUNK) * ENTRY_SIZE);
    }

    /**
     * Visits all entries in index order and reports the progress each percent.
     */
    public void forEachEntry(BackRefVisitor visitor) throws IOException {
        int lastPercent = -1;
        for (int index = 0; index < size; index++) {
            visitor.visit(index, getEntry(index));
            int percent = (int) (index * 100L / size);
            if (percent != lastPercent) {
                visitor.progress(percent);
                lastPercent = percent;
            }
        }
        visitor.progress(100);
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }

    private static class StoredEntry extends BackRefEntry {
        private final ByteBuffer chunk;
        private final int offset;

        StoredEntry(ByteBuffer chunk, int offset) {
            this.chunk = chunk;
            this.offset = offset;
        }

        @Override
        public int getFirst() {
            return chunk.getInt(offset);
        }

        @Override
        public int getSecond() {
            return chunk.getInt(offset + 4);
        }

        @Override
        public int getThird() {
            return chunk.getInt(offset + 8);
        }

        @Override
        public void setFirst(int first) {
            chunk.putInt(offset, first);
        }

        @Override
        public void setSecond(int second) {
            chunk.putInt(offset + 4, second);
        }

        @Override
        public void setThird(int third) {
            chunk.putInt(offset + 8, third);
        }
    }
}
