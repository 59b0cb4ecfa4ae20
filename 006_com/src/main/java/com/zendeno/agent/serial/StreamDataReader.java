package com.zendeno.agent.serial;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data input for the agent's stream. The id size and the agent's placeholder id value are read in
 * the handshake; an id equal to the placeholder comes back as 1, the marker the agent swapped for it.
 */
public class StreamDataReader extends DataInputStream implements DataReader {

    private int idSize;
    private long position;

    public StreamDataReader(InputStream in) {
        super(in);
    }

    public void setIdSize(int idSize) {
        this.idSize = idSize;
    }

    /**
     * Reads the agent's placeholder id value from the stream.
     */
    public long getPosition() throws IOException {
        return readLong();
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public long readId() throws IOException {
        return readId(idSize);
    }

    /**
     * A 4-byte id is sign-extended, so 0xFFFFFFFF reads as -1. The id size must be set to 4 or 8
     * first, since the default 0 throws.
     */
    @Override
    public long readId(int size) throws IOException {
        long id;
        if (size == 4) {
            id = readInt();
        } else if (size == 8) {
            id = readLong();
        } else {
            throw new IOException("unsupported id size");
        }
        if (id == position) {
            return 1L;
        }
        return id;
    }

    @Override
    public int getIdSize() {
        return idSize;
    }
}
