/*
 * Named byte blob loaded either from a whole file or from a stream record of name, int length and
 * raw bytes; write emits that same record, so a written entry reads back through the DataInput
 * constructor.
 */
package com.zendeno.agent.bundle;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BundleEntry {
    private final String name;
    private final byte[] data;

    public BundleEntry(DataInput in) throws IOException {
        name = in.readUTF();
        int dataLength = in.readInt();
        // The length comes from the stream; readFully throws EOFException if fewer bytes remain.
        data = new byte[dataLength];
        in.readFully(data);
    }

    public BundleEntry(File file) throws IOException {
        name = file.getName();
        // The file length is narrowed to int before allocating the buffer.
        data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            try {
                // A failure to close is ignored so it cannot mask an exception thrown by
                // readFully.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        // Returns the internal array itself, so changes by callers alter this entry.
        return data;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
    }
}
