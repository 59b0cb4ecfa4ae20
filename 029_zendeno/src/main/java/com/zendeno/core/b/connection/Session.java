package com.zendeno.core.b.connection;

import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.EventKind;
import com.zendeno.core.config.DebugFlags;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.MethodDescRegistry;
import com.zendeno.core.comm.data.ProfilingBuffer;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.engine.AnalysisOptions;

import java.util.EnumSet;

/** Connects with the profiler agent. */
public interface Session {
    /**
     * Connection to the agent, plus the registries and buffer it exposes.
     */
    boolean isAvailable();

    /**
     * Sends a command and returns the agent's reply for it.
     */
    ProfilingData execute(CommandType type, ProfileSerializable command);

    MethodDescRegistry getStore();

    ClassRegistry getClassRegistry();

    DebugFlags getAgent();

    ProfilingBuffer getBuffer();

    int getSessionId();

    /**
     * The options the heap analyses of this session are built with.
     */
    AnalysisOptions getSessionOptions();

    /**
     * The kinds of recorded events a flight recording of this session is read for.
     */
    EnumSet<EventKind> getEventKinds();
}
