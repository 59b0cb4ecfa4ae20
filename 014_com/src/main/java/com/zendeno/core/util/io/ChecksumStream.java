package com.zendeno.core.util.io;

import com.zendeno.agent.util.ChecksumOutputStream;

import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * Passes the written bytes on and keeps a checksum of them, so that equal contents can be found
 * by their checksum first.
 */
public class ChecksumStream extends ChecksumOutputStream {

    public ChecksumStream(OutputStream out, Checksum checksum) {
        super(out, checksum);
    }

    public void resetChecksum() {
        reset();
    }
}
