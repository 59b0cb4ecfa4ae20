package com.zendeno.agent.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the bytes on and keeps the position, the number of bytes written so far, so that writers
 * can note where each chunk starts.
 */
public class ChunkOutputStream extends FilterOutputStream {

    private long position;

    public ChunkOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
    }

    public long getPosition() {
        return position;
    }
}
