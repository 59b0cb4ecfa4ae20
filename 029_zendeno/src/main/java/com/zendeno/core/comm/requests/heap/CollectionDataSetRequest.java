package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Builds a set of the contents of one collection object: its keys, its values, or both. Lists and
 * sets only have values.
 */
public class CollectionDataSetRequest extends DataSetRequest {
    private long objectId;
    private boolean keys;
    private boolean values;

    public CollectionDataSetRequest(long objectId, boolean keys, boolean values) {
        this.objectId = objectId;
        this.keys = keys;
        this.values = values;
    }

    public long getObjectId() {
        return objectId;
    }

    public boolean isKeys() {
        return keys;
    }

    public boolean isValues() {
        return values;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        objectId = in.readId();
        keys = in.readBoolean();
        values = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeId(objectId);
        out.writeBoolean(keys);
        out.writeBoolean(values);
    }
}
