package com.zendeno.agent.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the stored state of a heap dump analysis; read back with {@link AnalysisDataInput}.
 */
public class AnalysisDataOutput extends DataOutputStream {

    private int version;

    public AnalysisDataOutput(OutputStream out) {
        super(out);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Writes a long in seven-bit groups, the lowest first; small values take one byte.
     */
    public void writeVarLong(long value) throws IOException {
        while ((value & ~0x7fL) != 0) {
            writeByte((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        writeByte((int) value);
    }
}
