/*
 * Holds a pair of ids and a signed delta, whose sign gives the direction and whose magnitude is
 * read separately. Records load either from a DataReader or from a DataInput with an id remapping
 * table. writeTo emits the three longs in the order readFrom reads them.
 */
package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SampleRecord implements com.zendeno.agent.io.ProfileSerializable {

    private long firstId;
    private long secondId;
    private long delta;

    @Override
    public void read(com.zendeno.agent.io.DataReader input, int formatVersion) throws IOException {
        firstId = input.readLong();
        secondId = input.readId();
        delta = input.readLong();
    }

    public long getFirstId() {
        return firstId;
    }

    public long getSecondId() {
        return secondId;
    }

    public boolean isReversed() {
        return delta < 0;
    }

    public long getAbsDelta() {
        return delta < 0 ? -delta : delta;
    }

    @Override
    public void write(AgentDataOutput dataOutput, int formatVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * A null input leaves all fields unchanged. The second id is always remapped, while the first
     * is remapped only for format versions below 66. An id missing from the remapper yields that
     * map's default return value.
     */
    public void readFrom(DataInput in, Long2LongMap remapper, int version) throws IOException {
        if (in == null) {
            return;
        }
        firstId = in.readLong();
        if (version < 66) {
            firstId = remapper.get(firstId);
        }
        secondId = remapper.get(in.readLong());
        delta = in.readLong();
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(firstId);
        out.writeLong(secondId);
        out.writeLong(delta);
    }
}
