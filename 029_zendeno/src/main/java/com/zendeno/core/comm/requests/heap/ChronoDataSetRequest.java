package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;

/**
 * Builds a set from the allocation times of the objects in the set at the index: the objects
 * whose time lies in one of the ranges, start and end included.
 */
public class ChronoDataSetRequest extends DataSetRequest {
    private int[] starts;
    private int[] ends;

    public ChronoDataSetRequest(int setIndex, int[] starts, int[] ends) {
        super(setIndex);
        this.starts = starts;
        this.ends = ends;
    }

    public int[] getStarts() {
        return starts;
    }

    public int[] getEnds() {
        return ends;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        int count = in.readInt();
        starts = new int[count];
        ends = new int[count];
        for (int i = 0; i < count; i++) {
            starts[i] = in.readInt();
            ends[i] = in.readInt();
        }
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(starts.length);
        for (int i = 0; i < starts.length; i++) {
            out.writeInt(starts[i]);
            out.writeInt(ends[i]);
        }
    }
}
