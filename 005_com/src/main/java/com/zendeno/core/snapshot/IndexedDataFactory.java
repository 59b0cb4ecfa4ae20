/*
 * Reads histogram fields and then a depth int from an agent event, and adapts them into an
 * IndexedEntry of the histogram's instances indexed by that depth.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;

public class IndexedDataFactory extends AbstractHistogram {
    private int depth;

    @Override
    public ProfilingData adapt(final MethodDescStore methodDescStore, final ClassDescRegistry classDescRegistry) {
        return new IndexedEntry(this.getInstances(classDescRegistry), this.depth);
    }

    @Override
    public void read(final AgentEvent agentEvent, final int n) throws IOException {
        // Parent fields precede the depth in the stream, so this call must come first.
        super.read(agentEvent, n);
        this.depth = agentEvent.readInt();
    }
}
