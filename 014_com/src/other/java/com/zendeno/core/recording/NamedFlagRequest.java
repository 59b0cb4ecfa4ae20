/*
 * Writes a text and a boolean after whatever the base serializable writes. The constructor stores
 * its persistent argument as the flag. Reading is unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.BaseSerializable;

import java.io.IOException;

public class NamedFlagRequest extends BaseSerializable {
    private String text;
    private boolean flag;

    public NamedFlagRequest(String text, boolean persistent) {
        this.text = text;
        this.flag = persistent;
    }

    @Override
    public void readFrom(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(AgentDataOutput out, int protocolVersion) throws IOException {
        // Calling super.writeTo first keeps the base output ahead of the text and the flag.
        super.writeTo(out, protocolVersion);
        out.writeUTF(text);
        out.writeBoolean(flag);
    }
}
