package com.zendeno.core.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * Passes the written bytes on and keeps a checksum of them, so that equal contents can be found
 * by their checksum first.
 */
public class ChecksumStream extends FilterOutputStream {
    private final Checksum checksum;

    public ChecksumStream(OutputStream out, Checksum checksum) {
        super(out);
        this.checksum = checksum;
    }

    public void write(int b) throws IOException {
        out.write(b);
        checksum.update(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        checksum.update(b, off, len);
    }

    /**
     * The checksum of the bytes written since the last reset.
     */
    public long getChecksum() {
        return checksum.getValue();
    }

    public void resetChecksum() {
        checksum.reset();
    }
}
