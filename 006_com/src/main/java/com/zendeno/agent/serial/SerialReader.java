package com.zendeno.agent.serial;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data input for the analysis files written by {@link SerialWriter}. Opening the reader reads
 * the stream header, the format version written by {@link SerialWriter#writeVersion(int)}.
 */
public class SerialReader extends DataInputStream implements DataReader {

    private int version;

    public SerialReader(InputStream in) throws IOException {
        super(in);
        this.version = readInt();
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public long readId() throws IOException {
        return readLong();
    }

    @Override
    public long readId(int size) throws IOException {
        return size == 4 ? readInt() & 0xffffffffL : readLong();
    }

    @Override
    public int getIdSize() {
        return 8;
    }
}
