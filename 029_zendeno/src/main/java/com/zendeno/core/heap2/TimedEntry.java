/*
 * Base of the two entry kinds stored in a timeline, identified and ordered by timestamp. read
 * picks the concrete kind from the stream. From version 69, a leading type byte selects BinaryBlob
 * for TYPE_BINARY and ThreadDump for any other value. Older streams hold only ThreadDump entries
 * with no type byte. BinaryBlob.write emits its own tag so that read can dispatch on it.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public sealed abstract class TimedEntry implements NamedEntry, Comparable permits BinaryBlob, ThreadDump {

    protected static final byte TYPE_TEXT = 1;
    protected static final byte TYPE_BINARY = 2;

    public static TimedEntry read(DataInput in, ReadContext ctx, int version) throws IOException {
        TimedEntry entry;
        if (version >= 69) {
            byte flag = in.readByte();
            if (flag == TYPE_BINARY) {
                entry = new BinaryBlob(in, version);
            }
            else {
                entry = new ThreadDump(in, ctx, version);
            }
        }
        else {
            entry = new ThreadDump(in, ctx, version);
        }
        return entry;
    }

    protected long timestamp;
    protected String name = "";

    protected TimedEntry() {

    }

    protected TimedEntry(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Two entries are equal only when they are the same class with the same timestamp; names are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedEntry that = (TimedEntry) o;

        if (timestamp != that.timestamp) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timestamp);
    }

    /**
     * Orders by timestamp; on a tie a BinaryBlob sorts before a ThreadDump, and two entries of the
     * same kind compare as 0.
     */
    public int compareEntries(TimedEntry entry) {
        if (timestamp - entry.timestamp > 0) {
            return 1;
        }
        else if (timestamp - entry.timestamp < 0) {
            return -1;
        }
        else if (entry instanceof ThreadDump && this instanceof BinaryBlob) {
            return -1;
        }
        else if (entry instanceof BinaryBlob && this instanceof ThreadDump) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public abstract void write(DataOutput out) throws IOException;

    @Override
    public int compareTo(Object o) {
        return compareEntries((TimedEntry)o);
    }
}
