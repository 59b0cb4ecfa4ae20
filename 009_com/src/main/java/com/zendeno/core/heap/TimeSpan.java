/*
 * Holds a time interval (start and end) plus a signed delta. It can be filled from a snapshot
 * input or from a plain `DataInput`, and only `writeTo` can write it back out. `readFields` takes
 * the end through `readTimestamp`, while start and delta are read as raw longs. `readFrom` always
 * maps the end through the `TimeMapper`, but maps the start only for versions below 66.
 * `writeFields` throws, so `writeTo` is the only way to serialize this type.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.conversion.time.TimeMapper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TimeSpan implements com.zendeno.agent.io.SnapshotSerializable {
    private long startTime;
    private long endTime;
    private long delta;

    @Override
    public void readFields(com.zendeno.agent.io.SnapshotInput in, int version) throws IOException {
        this.startTime = in.readLong();
        this.endTime = in.readTimestamp();
        this.delta = in.readLong();
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public boolean isNegative() {
        return this.delta < 0L;
    }

    public long getAbsDelta() {
        // Yields the magnitude, for example 5 for a delta of -5. `Long.MIN_VALUE` has no positive
        // counterpart in a long, so negating it returns the same negative value.
        return this.delta < 0L ? -this.delta : this.delta;
    }

    @Override
    public void writeFields(com.zendeno.agent.io.SnapshotOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataInput in, TimeMapper timeMapper, int version) throws IOException {
        // A null stream leaves all three fields at their previous values, and no mapping happens.
        if (in != null) {
            this.startTime = in.readLong();
            // Older formats store the start time unmapped
            if (version < 66) {
                this.startTime = timeMapper.mapTime(this.startTime);
            }

            // Unlike the start, the end is mapped for every version. Fields are read in the order
            // start, end, delta, which is the same order `writeTo` writes them.
            this.endTime = timeMapper.mapTime(in.readLong());
            this.delta = in.readLong();
        }
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(this.startTime);
        out.writeLong(this.endTime);
        out.writeLong(this.delta);
    }
}
