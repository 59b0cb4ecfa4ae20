/*
 * Reads a flag-delimited sequence of entries, each holding a timestamp, a replaceable label and an
 * opaque payload. An Entry can write itself back in the same layout, and it can decode its payload
 * into EntryData.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.heap2.NamedEntry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntryList extends ProfilingData {

    private final List<Entry> entries = new ArrayList<>();

    @Override
    public void read(final DataReader dataReader, int agentVersion) throws IOException {
        // Each entry is preceded by a true flag and the list ends at the first false, so an empty
        // list is a single false. Entries are appended to any already read.
        while (dataReader.readBoolean()) {
            final Entry entry = new Entry(dataReader, agentVersion);
            entries.add(entry);
        }
    }

    public List<Entry> getEntries() {
        // Returns the live list, not a copy.
        return entries;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public static class Entry implements NamedEntry {
        private final long timestamp;
        private final byte[] payload;
        /**
         * Volatile because the label can be replaced through setName from another thread.
         */
        private volatile String label;

        /**
         * The layout is a long timestamp, a modified-UTF label, an int payload length and then the
         * payload bytes. writeTo emits the same order, so its output can be read back here.
         */
        public Entry(final DataInput dataInput, int agentVersion) throws IOException {
            timestamp = dataInput.readLong();
            label = dataInput.readUTF();
            // A negative length throws NegativeArraySizeException. readFully throws EOFException
            // if the input holds fewer bytes than the stated length.
            payload = new byte[dataInput.readInt()];
            dataInput.readFully(payload);
        }

        public void writeTo(final DataOutput dataOutput) throws IOException {
            dataOutput.writeLong(timestamp);
            // Writes the current label, so a name given through setName replaces the one that was
            // read.
            dataOutput.writeUTF(label);
            dataOutput.writeInt(payload.length);
            dataOutput.write(payload);
        }

        public long getTime() {
            return timestamp;
        }

        @Override
        public String getName() {
            return label;
        }

        @Override
        public void setName(String label) {
            this.label = label;
        }

        public byte[] getPayload() {
            return payload;
        }

        /**
         * Decoding errors are printed and an empty EntryData is returned, so callers never see an
         * IOException here.
         */
        public EntryData decodePayload() {
            try {
                return new EntryData(payload);
            } catch (IOException e) {
                e.printStackTrace();
                return new EntryData();
            }
        }

        @Override
        public String toString() {
            return "Entry{" +
                "time=" + timestamp +
                ", label='" + label + '\'' +
                ", dataLength=" + payload.length +
                '}';
        }
    }
}
