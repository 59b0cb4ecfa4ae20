package com.zendeno.agent.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffered input for the large snapshot, index and store files, read with a 64 KiB buffer.
 */
public class BufferedReadStream extends BufferedInputStream {

    private static final int BUFFER_SIZE = 64 * 1024;

    public BufferedReadStream(InputStream in) {
        super(in, BUFFER_SIZE);
    }
}
