package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Names one heap item by its id.
 */
public class SingleItemRequest implements ProfileSerializable {
    private long id;

    public SingleItemRequest(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        id = in.readId();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeId(id);
    }
}
