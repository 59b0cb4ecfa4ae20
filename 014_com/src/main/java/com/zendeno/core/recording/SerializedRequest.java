/*
 * Base for requests whose body is written by a subclass. Subclasses implement only writeBody.
 * write runs it against an in-memory output and sends the result as an int byte count followed by
 * the bytes. Reading is unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class SerializedRequest implements AgentSerializable {
    protected abstract void writeBody(AgentDataOutput out) throws IOException;

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    // the body is buffered first so that it can be written with a length prefix
    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        AgentOutput tmp = new AgentOutput(buffer);
        // The temporary output takes the outer output's context, so writeBody sees the same
        // settings as a direct write would.
        tmp.setContext(out.getContext());
        writeBody(tmp);
        byte[] bytes = buffer.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
