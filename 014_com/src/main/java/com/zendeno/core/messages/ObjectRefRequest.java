/*
 * Holds one tree-model reference for getRef. It cannot be serialized, because read and write both
 * throw UnsupportedOperationException.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.calltree.BaseTreeModel;

import java.io.IOException;

public class ObjectRefRequest implements AgentSerializable {

    private BaseTreeModel ref;

    public ObjectRefRequest(BaseTreeModel model) {
        // The reference is kept as given, with no copy and no null check.
        this.ref = model;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        throw new UnsupportedOperationException();
    }

    public BaseTreeModel getRef() {
        return this.ref;
    }

}
