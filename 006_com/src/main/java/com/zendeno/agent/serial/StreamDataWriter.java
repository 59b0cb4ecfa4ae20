package com.zendeno.agent.serial;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data output for the agent's stream, the counterpart of {@link StreamDataReader}. The id 1 is a
 * marker written as the agent's placeholder id value, which the reader swaps back.
 */
public class StreamDataWriter extends DataOutputStream implements DataWriter {

    private int idSize;
    private long position;

    public StreamDataWriter(OutputStream out) {
        super(out);
    }

    public void setIdSize(int idSize) {
        this.idSize = idSize;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * The id size must be set to 4 or 8 first, since the default 0 throws. A 4-byte write keeps the
     * low 32 bits.
     */
    @Override
    public void writeId(long id) throws IOException {
        if (id == 1L) {
            id = position;
        }
        if (idSize == 4) {
            writeInt((int) id);
        } else if (idSize == 8) {
            writeLong(id);
        } else {
            throw new IOException("unsupported id size");
        }
    }

    @Override
    public int getIdSize() {
        return idSize;
    }
}
