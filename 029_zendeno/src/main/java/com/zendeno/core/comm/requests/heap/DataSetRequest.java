package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * A heap dump request about one object set, named by its index in the analysis' list of sets.
 * Subclasses describe how a new set is built from it and write their own fields after the index.
 */
public class DataSetRequest implements ProfileSerializable {
    private int setIndex;

    public DataSetRequest() {
    }

    public DataSetRequest(int setIndex) {
        this.setIndex = setIndex;
    }

    public int getSetIndex() {
        return setIndex;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        setIndex = in.readInt();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(setIndex);
    }
}
