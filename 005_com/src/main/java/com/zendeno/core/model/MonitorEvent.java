/*
 * Holds one monitor record: an object id, a timestamp and a signed count. It is filled either from
 * an agent event stream or from a stored DataInput, and writeTo emits the same three longs in the
 * order the DataInput reader expects. The sign of the count carries the release flag, while
 * getCount returns its magnitude.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MonitorEvent
implements ObjectReadable {
    private long objectId;
    private long timestamp;
    private long count;

    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
        this.objectId = input.readLong();
        this.timestamp = input.readTimestamp();
        this.count = input.readLong();
    }

    public long getObjectId() {
        return this.objectId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    // a negative count marks a release
    public boolean isReleased() {
        return this.count < 0L;
    }

    /**
     * For example, a stored count of -3 gives isReleased true and getCount 3.
     */
    public long getCount() {
        return this.count < 0L ? -this.count : this.count;
    }

    @Override
    public void writeTo(DataCursor output, int linkCount) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * A null input leaves the fields unchanged. Object ids stored before version 66 are passed
     * through the context's translateId, and timestamps always are.
     */
    public void readFrom(DataInput input, ReadContext map, int version) throws IOException {
        if (input == null) {
            return;
        }
        this.objectId = input.readLong();
        if (version < 66) {
            this.objectId = map.translateId(this.objectId);
        }
        this.timestamp = map.translateId(input.readLong());
        this.count = input.readLong();
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeLong(this.objectId);
        output.writeLong(this.timestamp);
        output.writeLong(this.count);
    }
}
