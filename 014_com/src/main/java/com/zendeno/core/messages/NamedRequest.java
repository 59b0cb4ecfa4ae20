/*
 * Writes the CollectionRequest entries, followed by a UTF name, the integer code of the filter
 * kind, and the enabled flag.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.recording.FilterType;

import java.io.IOException;

public class NamedRequest extends CollectionRequest {

    private String name;
    private FilterType kind;
    private boolean enabled;

    public NamedRequest(String name, FilterType kind, boolean enabled) {
        this.name = name;
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        super.write(dataOutput, id);
        dataOutput.writeUTF(this.name);
        // kind must be set, since its code is read here; a null kind throws NullPointerException
        // partway through write.
        dataOutput.writeInt(this.kind.getCode());
        dataOutput.writeBoolean(this.enabled);
    }
}
