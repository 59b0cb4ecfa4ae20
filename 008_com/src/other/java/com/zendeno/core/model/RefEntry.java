/*
 * Carries two ids and a signed index, read either from the profiler stream with packed ids or from
 * a compact fixed-width form whose ids pass through an IdMapper; writing is supported only in the
 * compact form.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.agent.util.util.IdMapper;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RefEntry implements ResponseVisitor {

    private long firstId;
    private long secondId;
    private long index;

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        firstId = in.readPackedLong();
        secondId = in.readPackedLong();
        index = in.readLong();
    }

    public long getFirstId() {
        return firstId;
    }

    public long getSecondId() {
        return secondId;
    }

    /**
     * The sign of the stored index acts as a separate flag: for a stored -5, isNegative is true
     * and getIndex returns 5.
     */
    public boolean isNegative() {
        return index < 0;
    }

    public long getIndex() {
        return index < 0 ? -index : index;
    }
    
    @Override
    public void write(CommMessage out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readCompact(DataInput input, IdMapper mapper, int version) throws IOException {
        // A null input returns at once and leaves the fields unchanged.
        if (input == null) {
            return;
        }
        firstId = mapper.map(input.readLong());
        secondId = mapper.map(input.readLong());
        index = input.readLong();
    }

    public void writeCompact(DataOutput output) throws IOException {
        output.writeLong(firstId);
        output.writeLong(secondId);
        output.writeLong(index);
    }
}
