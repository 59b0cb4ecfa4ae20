package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommandWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes commands and analysis files in the big-endian data format; object ids take the id size of
 * the stream, 4 bytes until it is set.
 */
public class SnapshotWriter extends DataOutputStream implements CommandWriter {
    private int idSize;

    public SnapshotWriter(OutputStream out) {
        this(out, 4);
    }

    public SnapshotWriter(OutputStream out, int idSize) {
        super(out);
        this.idSize = idSize;
    }

    public void setIdSize(int idSize) {
        this.idSize = idSize;
    }

    /**
     * Starts a file with its version, which is also the id size of the ids that follow; a reader
     * takes it back with setVersion.
     */
    public void writeVersion(int version) throws IOException {
        writeInt(version);
        setIdSize(version == 8 ? 8 : 4);
    }

    public void writeId(long id) throws IOException {
        if (idSize == 8) {
            writeLong(id);
        } else {
            writeInt((int) id);
        }
    }

    public void writeLongId(long id) throws IOException {
        writeLong(id);
    }

    public void writeLongValue(long value) throws IOException {
        writeLong(value);
    }
}
