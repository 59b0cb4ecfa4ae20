package com.zendeno.core.store;

import com.zendeno.core.io.stream.RafInputStream;
import com.zendeno.core.io.stream.RafOutputStream;
import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.Refreshable;
import com.zendeno.core.util.collections2.AbstractLongCollection;
import com.zendeno.core.util.collections2.LongIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of long values kept in one file named "dat" plus a number: an entrySize of 4 is read and
 * written as int, anything else as long. Appends are buffered (bufferEntries entries); count
 * includes entries still in the write buffer.
 */
public class FileLongStore extends AbstractLongCollection implements FileProvider, Refreshable, Closeable {
    public static final String FILE_PREFIX = "dat";

    private static int fileCounter;

    protected File file;
    private DataOutputStream writer;
    private RandomAccessFile raf;
    private int count;
    private final int entrySize;
    private final int bufferEntries;
    private boolean seekedToEnd;

    public static synchronized String nextFileName() {
        return FILE_PREFIX + fileCounter++;
    }

    /**
     * A null file name takes the next free "dat" number. An existing file is reopened with the
     * entries it holds.
     */
    public FileLongStore(int entrySize, int bufferEntries, File dir, String fileName) throws IOException {
        this.entrySize = entrySize;
        this.bufferEntries = bufferEntries;
        this.file = new File(dir, fileName == null ? nextFileName() : fileName);
        if (file.exists()) {
            this.count = (int) (file.length() / entrySize());
        }
        // Opens the file and positions at its end so add appends.
        seekTo(-1);
    }

    private int entrySize() {
        return entrySize == 4 ? 4 : 8;
    }

    @Override
    public boolean add(long value) {
        // count includes entries still buffered in writer.
        count++;
        try {
            seekTo(-1);
            if (entrySize == 4) {
                writer.writeInt((int) value);
            } else {
                writer.writeLong(value);
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size() {
        return count;
    }

    /**
     * Entries removed through the iterator are taken out of the file when the iteration reaches
     * the end.
     */
    @Override
    public LongIterator iterator() {
        try {
            // Flushes pending appends so the reader sees them.
            seekTo(0);
            final DataInputStream in = new DataInputStream(new BufferedInputStream(new RafInputStream(raf)));
            return new LongIterator() {
                int read;
                final List<Integer> deletedEntries = new ArrayList<Integer>();

                public boolean hasNext() {
                    if (read < count) {
                        return true;
                    }
                    try {
                        // The run after deleted index i moves left by i + 1 slots; the indices are
                        // ascending.
                        for (int i = 0; i < deletedEntries.size(); i++) {
                            int start = deletedEntries.get(i) + 1;
                            int end = i < deletedEntries.size() - 1 ? deletedEntries.get(i + 1) : count;
                            if (end - start > 0) {
                                seekTo(start);
                                byte[] buf = new byte[(end - start) * entrySize()];
                                raf.readFully(buf);
                                seekTo(start - i - 1);
                                raf.write(buf);
                            }
                        }
                        count -= deletedEntries.size();
                        raf.setLength((long) entrySize() * count);
                        deletedEntries.clear();
                        return false;
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                public long next() {
                    try {
                        read++;
                        return entrySize == 4 ? in.readInt() : in.readLong();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                public void remove() {
                    deletedEntries.add(read - 1);
                }
            };
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void seekTo(int entryNo) throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(file, "rw");
            seekedToEnd = false;
            writer = null;
        }
        if (writer == null) {
            writer = new DataOutputStream(new BufferedOutputStream(new RafOutputStream(raf), bufferEntries * entrySize()));
        }
        // -1 means the append position; the flag skips re-seeking between consecutive appends.
        if (entryNo == -1) {
            if (!seekedToEnd) {
                raf.seek(raf.length());
                seekedToEnd = true;
            }
        } else {
            // Buffered appends must reach the file before the pointer moves.
            if (seekedToEnd) {
                writer.flush();
            }
            raf.seek((long) entryNo * entrySize());
            seekedToEnd = false;
        }
    }

    /**
     * Closing flushes buffered entries, so the file length matches the count.
     */
    @Override
    public File getFile() {
        close();
        return file;
    }

    /**
     * Releases the file; the next access reopens it.
     */
    @Override
    public void refresh() {
        close();
    }

    @Override
    public void close() {
        if (raf != null) {
            try {
                seekTo(-1);
                if (writer != null) {
                    writer.close();
                }
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            raf = null;
            writer = null;
        }
    }
}
