package com.zendeno.agent.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the stored state of a heap dump analysis. The format version is read first and set, so
 * that the readers of later sections can follow it.
 */
public class AnalysisDataInput extends DataInputStream {

    private int version;

    public AnalysisDataInput(InputStream in) {
        super(in);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Reads a long written by {@link AnalysisDataOutput#writeVarLong}: seven bits a byte, the
     * lowest first, the high bit set on every byte but the last.
     */
    public long readVarLong() throws IOException {
        long value = 0;
        int shift = 0;
        while (true) {
            int b = readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
    }
}
