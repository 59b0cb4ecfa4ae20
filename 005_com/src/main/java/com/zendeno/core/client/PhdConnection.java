/*
 * Passes every constructor argument unchanged to SessionConnection and overrides only the reported
 * profiler type.
 */
package com.zendeno.core.client;

import java.io.File;

/**
 * This is the same as {@link com.zendeno.core.client.SessionConnection} except that it will return {@link com.zendeno.core.base.AgentType#PHD}
 * as the type.
 */
public class PhdConnection extends SessionConnection {
    public PhdConnection(com.zendeno.core.events.AgentConfig config,
                         boolean visualMode,
                         File outputPath,
                         com.zendeno.core.base.TraceOptions traceOptions,
                         com.zendeno.core.profile.GcSnapshot gcSnapshot,
                         File heapDump,
                         String host,
                         boolean loadingOnError,
                         com.zendeno.core.mapping.ObfuscatorType mappingType,
                         File mappingFile) {

        super(config, visualMode, outputPath, traceOptions, gcSnapshot, heapDump, host, loadingOnError, mappingType, mappingFile);
    }

    /**
     * Callers that branch on the profiler type see PHD; in ProfilingTask.acceptsType that type is
     * accepted without any file check.
     */
    @Override
    public com.zendeno.core.base.AgentType getProfilerType() {
        return com.zendeno.core.base.AgentType.PHD;
    }
}
