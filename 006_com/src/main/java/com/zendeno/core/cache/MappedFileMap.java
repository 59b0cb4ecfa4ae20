package com.zendeno.core.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Hash index whose records live in a memory mapped file.
 *
 */
class MappedFileMap extends FileBackedMap {
    private MappedByteBuffer mapped;

    /**
     * Constructor for the MappedFileMap.
     * @param maxInstances Max Instances
     * @param keyWidth The Key Size
     * @param valueWidth The Value Size
     * @param pointerWidth The Pointer Size
     * @param recordSize The Record Size
     * @param file The File to use.
     * @throws IOException
     */
    public MappedFileMap(final int maxInstances, final int keyWidth, final int valueWidth, final int pointerWidth, final int recordSize, final File file) throws IOException {
        super(maxInstances, keyWidth, valueWidth, pointerWidth, recordSize, file);
    }

    @Override
    protected void initMapping(final RandomAccessFile r) throws IOException {
        // get the channel of the file
        final FileChannel fc = r.getChannel();

        // get the memory mapped file
        mapped = fc.map(FileChannel.MapMode.READ_WRITE, 0, byteSize);
        // Zeroes a newly created file through the file pointer, which is still at position 0.
        preallocate(r);

        // close and release resources
        fc.close();
        r.close();
    }


    @Override
    public int readInt(final int currentEntry, final int offset) throws IOException {
        return this.mapped.getInt((int) slotOffset(currentEntry, offset));
    }

    @Override
    public long readLong(final int currentEntry, final int offset) throws IOException {
        return this.mapped.getLong((int) slotOffset(currentEntry, offset));
    }

    @Override
    public void writeInt(final int currentEntry, final int offset, final int v) throws IOException {
        this.mapped.putInt((int) slotOffset(currentEntry, offset), v);
    }

    @Override
    public void writeLong(final int currentEntry, final int offset, final long v) throws IOException {
        this.mapped.putLong((int) slotOffset(currentEntry, offset), v);
    }

    @Override
    protected long maxBytes() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    public byte readByte(final int currentEntry, final int offset) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeByte(final int currentEntry, final int offset, final byte b) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refresh() {
        if (this.mapped != null) {
            // Dropping the buffer and requesting GC lets the mapping be released so the temporary
            // file can be deleted.
            this.mapped = null;
            System.gc();
        }
        super.refresh();
    }

    @Override
    public File getFile() throws IOException {
        // copy the mapped records to the user file
        try {
            // Writes the mapped records in 512 KiB blocks into the user file. Errors are only
            // printed.
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(userFile));
            final int BLOCK_SIZE = 1024 * 512;
            final byte[] buf = new byte[BLOCK_SIZE];
            int read;
            for (int i = 0; i < byteSize; i += read) {
                mapped.position(i);
                // The last block is shortened to the bytes remaining. For example, 600 KiB are
                // written as 512 KiB and then 88 KiB.
                read = (int) Math.min(BLOCK_SIZE, (long) byteSize - i);
                mapped.get(buf, 0, read);
                out.write(buf, 0, read);
            }
            out.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return super.getFile();
    }

}
