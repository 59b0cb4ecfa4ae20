package com.zendeno.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.Deflater;

/**
 * Writes a file of deflate-compressed frames. The bytes written go into the current frame, which
 * finishFrame compresses and appends as: stamp (long), uncompressed length (int), compressed
 * length (int), compressed bytes. compact drops the older half of the frames.
 */
public class CompressedFileOutputStream extends OutputStream {
    private static final int FRAME_HEADER = 16;

    private final RandomAccessFile file;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    private final byte[] deflateBuffer = new byte[65536];

    /**
     * With append false an existing file is emptied first.
     */
    public CompressedFileOutputStream(File file, boolean append) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        if (!append) {
            this.file.setLength(0);
        }
        this.file.seek(this.file.length());
    }

    @Override
    public void write(int b) {
        frame.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        frame.write(b, off, len);
    }

    /**
     * The uncompressed bytes written to the current frame so far.
     */
    public long getFrameBytes() {
        return frame.size();
    }

    /**
     * Compresses and appends the current frame with the given stamp and returns the file's length
     * after it.
     */
    public long finishFrame(long stamp) throws IOException {
        if (frame.size() > 0) {
            byte[] data = frame.toByteArray();
            frame.reset();
            deflater.reset();
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(data.length / 2 + 16);
            while (!deflater.finished()) {
                int count = deflater.deflate(deflateBuffer);
                compressed.write(deflateBuffer, 0, count);
            }
            file.writeLong(stamp);
            file.writeInt(data.length);
            file.writeInt(compressed.size());
            file.write(compressed.toByteArray());
        }
        return file.getFilePointer();
    }

    /**
     * Drops the older half of the finished frames, moving the rest to the start of the file.
     * Returns the file's new length, or -1 when there was nothing to drop.
     */
    public long compact() throws IOException {
        long length = file.length();
        long offset = 0;
        // find the first frame that starts in the second half of the file
        while (offset < length / 2) {
            file.seek(offset + 12);
            offset += FRAME_HEADER + file.readInt();
        }
        if (offset == 0 || offset >= length) {
            file.seek(length);
            return -1;
        }
        byte[] buffer = new byte[65536];
        long read = offset;
        long write = 0;
        while (read < length) {
            file.seek(read);
            int count = file.read(buffer, 0, (int)Math.min(buffer.length, length - read));
            file.seek(write);
            file.write(buffer, 0, count);
            read += count;
            write += count;
        }
        file.setLength(write);
        file.seek(write);
        return write;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws IOException {
        deflater.end();
        file.close();
    }
}
