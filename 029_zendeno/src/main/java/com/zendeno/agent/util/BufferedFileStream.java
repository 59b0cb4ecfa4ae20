package com.zendeno.agent.util;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffered output for the large snapshot, index and store files, written with a 64 KiB buffer.
 */
public class BufferedFileStream extends BufferedOutputStream {

    private static final int BUFFER_SIZE = 64 * 1024;

    public BufferedFileStream(OutputStream out) {
        super(out, BUFFER_SIZE);
    }
}
