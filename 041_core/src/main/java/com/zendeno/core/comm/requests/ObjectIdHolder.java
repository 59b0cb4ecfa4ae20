package com.zendeno.core.comm.requests;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * An object named in a request by its heap item id. Before the request is passed on, the analysis
 * resolves the id to the object's address in the dump; the address is what gets sent.
 */
public class ObjectIdHolder {
    private final long id;
    private long address;
    private boolean resolved;

    public ObjectIdHolder(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public boolean isResolved() {
        return resolved;
    }

    public long getAddress() {
        return address;
    }

    public void setAddress(long address) {
        this.address = address;
        this.resolved = true;
    }

    public void write(AgentDataOutput out) throws IOException {
        out.writeId(id);
        out.writeBoolean(resolved);
        out.writeId(address);
    }

    public static ObjectIdHolder read(DataReader in) throws IOException {
        ObjectIdHolder holder = new ObjectIdHolder(in.readId());
        boolean resolved = in.readBoolean();
        long address = in.readId();
        if (resolved) {
            holder.setAddress(address);
        }
        return holder;
    }
}
