package com.zendeno.core.model.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Asks for a merged reference tree of the set with the id: sized by retained or shallow size,
 * and merged transitively or over direct references only.
 */
public class ReferenceRequest implements ProfileSerializable {
    private int id;
    private boolean useRetainedSize;
    private boolean transitive;

    public ReferenceRequest() {
    }

    public ReferenceRequest(int id, boolean useRetainedSize, boolean transitive) {
        this.id = id;
        this.useRetainedSize = useRetainedSize;
        this.transitive = transitive;
    }

    public int getId() {
        return id;
    }

    public boolean isUseRetainedSize() {
        return useRetainedSize;
    }

    public boolean isTransitive() {
        return transitive;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        id = in.readInt();
        useRetainedSize = in.readBoolean();
        transitive = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(id);
        out.writeBoolean(useRetainedSize);
        out.writeBoolean(transitive);
    }
}
