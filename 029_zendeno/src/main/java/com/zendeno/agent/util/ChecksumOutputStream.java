package com.zendeno.agent.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Passes the bytes on and keeps a checksum (CRC32 unless another is given) and a count of the
 * bytes written since the last reset.
 */
public class ChecksumOutputStream extends FilterOutputStream {

    private final Checksum checksum;
    private long byteCount;

    public ChecksumOutputStream(OutputStream out) {
        this(out, new CRC32());
    }

    public ChecksumOutputStream(OutputStream out, Checksum checksum) {
        super(out);
        this.checksum = checksum;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        checksum.update(b);
        byteCount++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        checksum.update(b, off, len);
        byteCount += len;
    }

    public long getChecksum() {
        return checksum.getValue();
    }

    public long getByteCount() {
        return byteCount;
    }

    /**
     * Starts a new checksum and byte count; the stream stays open.
     */
    public void reset() {
        checksum.reset();
        byteCount = 0;
    }
}
