/*
 * Write-only message carrying a name and two flags. Its read always throws
 * UnsupportedOperationException, so it only serves for sending.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

public class NamedFlags implements ProfileSerializable {
    private String name;
    private boolean firstFlag;
    private boolean secondFlag;

    public NamedFlags(final String name, final boolean firstFlag, final boolean secondFlag) {
        this.name = name;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public void write(final AgentDataOutput dataOutput, int agentVersion) throws IOException {
        // The order is fixed as name, then firstFlag, then secondFlag, and the receiving side must
        // read them in that order. agentVersion does not change the layout.
        dataOutput.writeUTF(name);
        dataOutput.writeBoolean(firstFlag);
        dataOutput.writeBoolean(secondFlag);
    }

    @Override
    public void read(final DataReader dataReader, int agentVersion) throws IOException {
        throw new UnsupportedOperationException();
    }
}
