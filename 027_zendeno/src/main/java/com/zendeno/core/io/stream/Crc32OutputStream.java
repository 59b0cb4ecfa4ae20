/*
 * Forwards writes to the wrapped stream and feeds the same bytes into a CRC-32, whose value getCrc
 * returns for every byte written since construction or the last resetCrc.
 */
package com.zendeno.core.io.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class Crc32OutputStream extends FilterOutputStream {

    private CRC32 crc = new CRC32();

    public Crc32OutputStream(OutputStream out) {
        super(out);
        crc.reset();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        crc.update(b, off, len);
    }

    public void write(int b) throws IOException {
        out.write(b);
        // Only the low eight bits of b enter the checksum, the same byte the stream writes.
        crc.update(b);
    }

    public void resetCrc() {
        crc.reset();
    }

    public long getCrc() {
        return crc.getValue();
    }
}
