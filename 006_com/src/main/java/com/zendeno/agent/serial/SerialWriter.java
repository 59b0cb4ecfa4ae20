package com.zendeno.agent.serial;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data output for the analysis files. A file starts with its format version, written by
 * {@link #writeVersion(int)}; {@link SerialReader} reads it back when it is opened. Object ids
 * are written as 8-byte values.
 */
public class SerialWriter extends DataOutputStream implements DataWriter {

    private int version;

    public SerialWriter(OutputStream out) {
        super(out);
    }

    public SerialWriter(OutputStream out, int version) {
        super(out);
        this.version = version;
    }

    /**
     * Writes the stream header: the format version of the data that follows.
     */
    public void writeVersion(int version) throws IOException {
        this.version = version;
        writeInt(version);
    }

    /**
     * Writes a marker value that separates sections of the stream.
     */
    public void writeMarker(long marker) throws IOException {
        writeLong(marker);
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void writeId(long value) throws IOException {
        writeLong(value);
    }

    @Override
    public int getIdSize() {
        return 8;
    }
}
