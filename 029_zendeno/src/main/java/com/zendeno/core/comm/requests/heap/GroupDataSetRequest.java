package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Builds a set of the objects of one group of the last grouping.
 */
public class GroupDataSetRequest extends DataSetRequest {
    private int group;

    public GroupDataSetRequest(int setIndex, int group) {
        super(setIndex);
        this.group = group;
    }

    public int getGroup() {
        return group;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        group = in.readInt();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(group);
    }
}
