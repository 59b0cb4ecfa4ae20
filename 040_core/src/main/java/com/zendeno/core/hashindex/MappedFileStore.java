/*
 * Keeps the index in memory-mapped regions of the data file, and reads through a small heap window
 * for any region that could not be mapped. open maps the file in equal regions and keeps the file
 * handle only when a mapping failed. Every read and write turns (index, offset) into a byte offset
 * with toOffset, selectBuffer picks the region or refills the window, and offsetIn turns the
 * offset into a position in whatever selectBuffer chose. selectBuffer and offsetIn share the
 * current field, so each access must call them in that order. A changed window is written back
 * only when it moves or on export.
 */
package com.zendeno.core.hashindex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class MappedFileStore extends FileHashIndex {

    private RandomAccessFile file;
    private ByteBuffer[] buffers;
    private long bufferSize;
    private ByteBuffer fallback;
    private long windowStart = -1;
    private boolean dirty;
    private ByteBuffer current;

    public MappedFileStore(int fixedWidth, int secondWidth, int firstWidth, int thirdWidth, int recordSize, File keyFile) throws IOException {
        super(fixedWidth, secondWidth, firstWidth, thirdWidth, recordSize, keyFile);
    }

    protected void open(RandomAccessFile raf) throws IOException {
        FileChannel fileChannel = raf.getChannel();


        boolean is64Bit = "64".equals(System.getProperty("sun.arch.data.model"));

        // size of each mapped region, larger on a 64 bit VM
        bufferSize = 1000 * (long)entrySize * (is64Bit ? 32000 : 500);

        // The region count rounds up: with entrySize 16 on a 64-bit VM a region is 512,000,000
        // bytes, so dataSize 1,200,000,000 gives three regions, the last 176,000,000 bytes long.
        buffers = new MappedByteBuffer[(int)((dataSize + bufferSize - 1) / bufferSize)];
        System.gc();
        try {
            for(int i = 0; i < buffers.length; i++) {
                long offset = i * (long)bufferSize;
                long length = Math.min(bufferSize, dataSize - offset);
                buffers[i] = fileChannel.map(FileChannel.MapMode.READ_WRITE, offset, length);
            }
        } catch (IOException e) {
            // regions that could not be mapped are read through a small window buffer
            this.file = raf;
            // The window holds ten entries. Regions mapped before the failure stay in use, and the
            // rest stay null, which sends them to this window in selectBuffer.
            fallback = ByteBuffer.allocate((int)entrySize * 10);
        }
        zeroFill(raf);

        // When every region was mapped, the channel and file are closed and file stays null; a
        // mapping stays valid after its channel is closed.
        if(file == null) {
            fileChannel.close();
            raf.close();
        }
    }

    public int readInt(int index, int offset) throws IOException {
        long realOffset = toOffset(index, offset);
        ByteBuffer map = selectBuffer(realOffset, false);
        return map.getInt(offsetIn(realOffset));
    }

    public long readLong(int index, int offset) throws IOException {
        long realOffset = toOffset(index, offset);
        ByteBuffer map = selectBuffer(realOffset, false);
        return map.getLong(offsetIn(realOffset));
    }

    public void writeInt(int index, int offset, int value) throws IOException {
        long realOffset = toOffset(index, offset);
        ByteBuffer map = selectBuffer(realOffset, true);
        map.putInt(offsetIn(realOffset), value);
    }

    public void writeLong(int index, int offset, long l) throws IOException {
        long realOffset = toOffset(index, offset);
        ByteBuffer map = selectBuffer(realOffset, true);
        map.putLong(offsetIn(realOffset), l);
    }

    public byte readByte(int index, int offset) throws IOException {
        long realOffset = toOffset(index, offset);
        ByteBuffer map = selectBuffer(realOffset, false);
        return map.get(offsetIn(realOffset));
    }

    public void writeByte(int index, int offset, byte b) throws IOException {
        long realOffset = toOffset(index, offset);
        ByteBuffer map = selectBuffer(realOffset, true);
        map.put(offsetIn(realOffset), b);
    }

    private ByteBuffer selectBuffer(long realOffset, boolean writing) throws IOException {
        // The region number is the offset divided by the region size; a null slot means that
        // region is served by the window.
        int index = (int)(realOffset / bufferSize);
        current = buffers[index];
        if(current == null) {
            current = fallback;
            byte[] array = fallback.array();

            // A miss, including the first use when windowStart is -1, writes back a dirty window
            // and reloads it from the entry boundary at or below the offset: with entrySize 16,
            // offset 1000 loads from 992. The read stops at dataSize.
            if(realOffset < windowStart || realOffset >= windowStart + array.length) {
                flushBuffer();

                windowStart = realOffset / entrySize * entrySize;
                try {
                    file.seek(windowStart);
                    file.readFully(array, 0, (int)Math.min(array.length, dataSize - windowStart));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only writes mark the window dirty; flushBuffer then writes the whole window back at
            // windowStart.
            if(writing) {
                dirty = true;
            }
        }
        return current;
    }

    private int offsetIn(long realOffset) {
        // Inside the window the position is relative to windowStart; inside a mapped region it is
        // the offset modulo the region size.
        return current == fallback ? (int)(realOffset - windowStart) : (int)(realOffset % bufferSize);
    }

    /**
     * True only when no file handle was kept, that is, when every region was mapped.
     */
    public boolean isClosed() {
        return file == null;
    }

    public void close() {
        // A mapping is released only when its buffer is collected, so the array is dropped and a
        // collection is requested before the file is closed.
        boolean needsGc = buffers != null;
        buffers = null;

        if(needsGc) {
            System.gc();
        }

        if(file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.close();
    }

    /**
     * Copies the whole index to exportTarget one region at a time. Mapped regions go through a 512
     * KiB array, and unmapped ones are read from the file at the region start. The window is
     * flushed first so that the file holds its latest writes. I/O errors are printed, not thrown.
     */
    public File getKeyFile() throws IOException {
        try {
            flushBuffer();

            OutputStream os = new BufferedOutputStream(new FileOutputStream(exportTarget));
            byte[] b = new byte[0x80000];
            for(int i = 0; i < buffers.length; i++) {
                if(buffers[i] != null) {
                    int length = (int)Math.min(bufferSize, dataSize - bufferSize * i);
                    for(int j = 0; j < length; j += b.length) {
                        int l = Math.min(b.length, length - j);
                        buffers[i].position(j);
                        buffers[i].get(b, 0, l);
                        os.write(b, 0, l);
                    }
                } else {
                    int length = (int)Math.min(bufferSize, dataSize - bufferSize * i);
                    file.seek(i * bufferSize);
                    for(int j = 0; j < length; j += b.length) {
                        int l = Math.min(b.length, length - j);
                        file.read(b, 0, l);
                        os.write(b, 0, l);
                    }
                }
            }

            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return super.getKeyFile();
    }

    private void flushBuffer() throws IOException {
        if(dirty) {
            file.seek(windowStart);
            file.write(fallback.array());
            dirty = false;
        }
    }
}
