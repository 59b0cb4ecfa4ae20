package com.zendeno.core.protocol.heapwalker;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Filter that a heap walker request applies to the objects it returns.
 */
public interface HeapFilter {

    void write(AgentDataOutput out) throws IOException;

    /**
     * Writes whether a filter is set and then the filter itself, so a request without a filter is
     * read as unfiltered.
     */
    static void write(HeapFilter filter, AgentDataOutput out) throws IOException {
        out.writeBoolean(filter != null);
        if (filter != null) {
            filter.write(out);
        }
    }
}
