/*
 * Extends the probe call tree with one boolean flag read after everything ProbeData reads.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.comm.AgentCommunication;

import java.io.IOException;

public abstract class FlaggedProbeData extends ProbeData {
    private boolean flagged;

    protected FlaggedProbeData(AgentCommunication type) {
        super(type);
    }

    @Override
    public void read(AgentDataInput in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        // The flag is read last, so this must follow super.read.
        flagged = in.readBoolean();
    }

    public boolean isFlagged() {
        return flagged;
    }
}
