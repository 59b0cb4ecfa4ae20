/*
 * Reads a package node followed by one integer count, then binds it into a CountedSetResponse that
 * holds the class references filtered through the registry together with that count.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataInput;

import java.io.IOException;

public class CountedResponse extends PackageNode {
    private int count;

    public CountedResponse() {
    }

    @Override
    public ProfilingData bindContext(HeapObjectTable heapObjectTable, ClassRegistry classRegistry) {
        // The count is the value set by read; it is zero if read was never called.
        return new CountedSetResponse(this.getFilteredObjects(classRegistry), this.count);
    }

    @Override
    public void read(AgentDataInput ois, int protocolVersion) throws IOException {
        super.read(ois, protocolVersion);
        // The count comes after the base package node fields on the stream.
        this.count = ois.readInt();
    }
}
