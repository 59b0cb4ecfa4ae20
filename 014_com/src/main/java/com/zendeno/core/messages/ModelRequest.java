/*
 * Wraps one snapshot model that getModel returns unchanged. Both read and write throw
 * UnsupportedOperationException, so it cannot be sent through an AgentDataOutput.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.heap.snapshot.model.SnapshotModel;

import java.io.IOException;

public class ModelRequest implements AgentSerializable {
    private final SnapshotModel model;

    public ModelRequest(SnapshotModel model) {
        // The model is stored as given, with no copy and no null check.
        this.model = model;
    }

    public SnapshotModel getModel() {
        return model;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        throw new UnsupportedOperationException();
    }
}
