package com.zendeno.agent.util;

import java.io.OutputStream;

/**
 * Keeps the CRC32 of the bytes written since the last reset, to compare with the CRC the agent
 * sends after a transferred file.
 */
public class CrcOutputStream extends ChecksumOutputStream {

    public CrcOutputStream(OutputStream out) {
        super(out);
    }

    public long getCrc() {
        return getChecksum();
    }
}
