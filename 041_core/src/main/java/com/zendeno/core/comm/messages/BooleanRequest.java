/*
 * Request carrying one boolean that can be written through CommandWriter or through
 * AgentDataOutput, with the same one-boolean layout either way. Only writing is supported: both
 * read methods throw UnsupportedOperationException.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class BooleanRequest implements Request, ProfileSerializable {

    private boolean value;

    public BooleanRequest(boolean value) {
        this.value = value;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeBoolean(this.value);
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeBoolean(this.value);
    }

}
