package com.zendeno.core.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data stream the agent's answers are read from.
 */
public class CommInputStream extends DataInputStream implements DataReader {

    public CommInputStream(InputStream in) {
        super(in);
    }

    /**
     * Ids travel as full longs on this stream.
     */
    public long readId() throws IOException {
        return readIdOfSize(8);
    }

    public long readIdOfSize(int idSize) throws IOException {
        if (idSize == 4)
            return readInt();
        else if (idSize == 8)
            return readLong();
        throw new IOException("unsupported id size " + idSize);
    }
}
