/*
 * Sends a single flag telling whether the given probe configuration is enabled, supplied through
 * the writeContent hook of BaseFlagRequest; read always throws.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.agent.probe.impl.config.ProbeConfig;

import java.io.IOException;

public class ProbeFlagRequest extends BaseFlagRequest {
    
    public ProbeFlagRequest(ProbeConfig probe) {
        this.probe = probe;
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void writeContent(ProtocolOutput out) throws IOException {
        // The stored reference is passed to ProbeConfig.isEnabled at write time, so the enabled
        // state is taken then and not at construction.
        out.writeBoolean(ProbeConfig.isEnabled(probe));
    }
    
    private final ProbeConfig probe;
}
