package com.zendeno.core.connection;

import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.comm.AgentChannel;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SymbolResolver;

/**
 * Synchronous view of an agent session: each request blocks until the agent answers or the
 * connection fails.
 */
public interface Session2 {
    boolean isReady();

    /**
     * Returns null when the agent is not alive or when a connection error released the wait before
     * any data arrived.
     */
    ProfilingData sendRequest(CommandType command, AgentSerializable request);

    HeapObjectTable getObjectStore();

    ClassRegistry getClassRepository();

    AgentChannel getAgent();

    SymbolResolver getMetadata();
}
