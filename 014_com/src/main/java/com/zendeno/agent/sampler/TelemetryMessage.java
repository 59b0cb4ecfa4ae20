/*
 * Data packet carrying a list of telemetry definitions. Each definition names a telemetry, its
 * line, a class name and an optional object name. On the wire, an int count comes first, then each
 * entry's fields in a fixed order.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.mbean.ValueCodec;
import com.zendeno.agent.protocol.AbstractDataPacket;
import com.zendeno.agent.io.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TelemetryMessage extends AbstractDataPacket {
    private List<TelemetryEntry> entries = new ArrayList<TelemetryEntry>();

    /**
     * The given list is kept as the entries, not copied.
     */
    public TelemetryMessage(List<TelemetryEntry> telemetryList) {
        this.entries = telemetryList;
    }

    public TelemetryMessage() throws IOException {
    }

    @Override
    protected void write(DataOutput out) throws IOException {
        // The count goes first so read knows how many entries follow.
        out.writeInt(entries.size());
        for (TelemetryEntry entry : entries) {
            entry.write(out);
        }
    }

    @Override
    public void read(DataReader in, int classVersion) throws IOException {
        // The list is replaced rather than cleared, so a list passed to the constructor or
        // returned earlier by getEntries is not changed.
        entries = new ArrayList<TelemetryEntry>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            entries.add(new TelemetryEntry(in));
        }
    }

    public List<TelemetryEntry> getEntries() {
        return entries;
    }

    public static class TelemetryEntry {
        private final String telemetryName;
        private final String lineName;
        private final String className;
        private final String objectName;

        public TelemetryEntry(String telemetryName, String lineName, String className, String objectName) {
            this.telemetryName = telemetryName;
            this.lineName = lineName;
            this.className = className;
            this.objectName = objectName;
        }

        /**
         * The first three fields use readUTF, so they cannot be null. objectName is the only field
         * that may be null, through the optional-string encoding of ValueCodec.
         */
        public TelemetryEntry(DataInput in) throws IOException {
            telemetryName = in.readUTF();
            lineName = in.readUTF();
            className = in.readUTF();
            objectName = ValueCodec.readOptionalString(in);
        }

        /**
         * The field order must mirror the reading constructor.
         */
        public void write(DataOutput out) throws IOException {
            out.writeUTF(telemetryName);
            out.writeUTF(lineName);
            out.writeUTF(className);
            ValueCodec.writeOptionalString(out, objectName);
        }

        public String getTelemetryName() {
            return telemetryName;
        }

        public String getLineName() {
            return lineName;
        }

        public String getClassName() {
            return className;
        }

        public String getObjectName() {
            return objectName;
        }
    }
}
