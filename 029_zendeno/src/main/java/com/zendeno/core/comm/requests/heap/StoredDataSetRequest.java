package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Loads a set that was stored with the analysis, by its id.
 */
public class StoredDataSetRequest extends DataSetRequest {
    private long id;

    public StoredDataSetRequest(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        id = in.readLong();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeLong(id);
    }
}
